/*
 * Checks the tables and the file loading the game depends on. Every animation frame index must fit
 * both the player sprite sheet and the ball-offset table. Every grid target a player can be given
 * must stay on the pitch. Every pairing of contact place and facings must run through
 * resolveContact. A resource read through a stream that returns at most 16 bytes per read must
 * still come back whole. Each test calls Phone.start before touching the tables.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/** Every index the game makes into speed.dat's and anim.dat's tables stays inside them. */
public class GameDataTest {

    @Test
    public void everyFrameNamedIsOnThePlayerSheetAndHasABallOffset() {
        GameCanvas canvas = Phone.start();
        javax.microedition.lcdui.Image sheet = ((PitchRenderer) canvas.device).playerImages[0];
        // Frames are 24-pixel squares, so the count is whole columns times whole rows; for
        // example, a 96x48 sheet holds 4 * 2 = 8 frames.
        int frames = (sheet.getWidth() / 24) * (sheet.getHeight() / 24);
        assertEquals(Player2.stateTable.length, Player2.animFrames.length);
        for (int state = 0; state < Player2.stateTable.length; state++) {
            assertEquals(8, Player2.animFrames[state].length);
            for (int direction = 0; direction < 8; direction++) {
                short[] list = Player2.animFrames[state][direction];
                // A list may be longer than stateTable[state][0] but never shorter.
                assertTrue(list.length >= Player2.stateTable[state][0]);
                for (int i = 0; i < list.length; i++) {
                    assertTrue(list[i] >= 0 && list[i] < frames);
                    // ballOffsets holds an x,y pair per frame, so frame f reads entries 2f and
                    // 2f+1; frame 5 needs a table of at least 12 entries.
                    assertTrue(list[i] * 2 + 1 < TabData.ballOffsets.length);
                }
            }
        }
    }

    @Test
    public void gridTargetsStayOnThePitchForEveryCaptainPosition() {
        GameCanvas canvas = Phone.start();
        SoccerGame game = canvas.game;
        Phone.serially(() -> {
            for (int team = 0; team < 2; team++) {
                Player2 player = game.players[team][1];
                for (int spin = 0; spin < 3; spin++) {
                    // Each spin value 0, 1 and 2 is tried for player 1 of both teams, against all
                    // three grids.
                    game.spinAngles[team] = spin;
                    // Every whole position inside the box 36..204 by 36..420 is fed in. This is
                    // the same box onPitch demands of the result, so any input on the pitch must
                    // give a target on the pitch.
                    for (int x = 36; x <= 204; x++) {
                        for (int y = 36; y <= 420; y++) {
                            player.moveOnGrid(x, y, TabData.attackerGrid);
                            onPitch(player);
                            player.moveOnGrid(x, y, TabData.midfieldGrid);
                            onPitch(player);
                            player.snapToGrid(x, y, TabData.defenderGrid);
                            onPitch(player);
                        }
                    }
                }
            }
        });
    }

    /**
     * The bounds are inclusive on all four sides.
     */
    static void onPitch(Player2 p) {
        assertTrue(p.targetX >= 36 && p.targetX <= 204 && p.targetY >= 36 && p.targetY <= 420);
    }

    @Test
    public void everyContactFindsItsOutcomeAndSidestep() {
        GameCanvas canvas = Phone.start();
        SoccerGame game = canvas.game;
        Player2 first = game.players[0][1], second = game.players[1][1];
        Phone.serially(() -> {
            for (int place = 0; place < 8; place++) {
                for (int d1 = 0; d1 < 8; d1++) {
                    for (int d2 = 0; d2 < 8; d2++) {
                        // Both players go back to state 0 before each case, so a knockdown (state
                        // 5) from the previous contact cannot carry into the next one.
                        first.setState(0, true);
                        second.setState(0, true);
                        first.posX = 120;
                        first.posY = 228;
                        // The second player is put 10 times the chosen place's x,y offset away
                        // from the first, so all eight compass points around the first are
                        // covered.
                        second.posX = 120 + TabData.directionOffsets[place * 2] * 10;
                        second.posY = 228 + TabData.directionOffsets[place * 2 + 1] * 10;
                        first.direction = d1;
                        second.direction = d2;
                        first.sidestepTimer = 0;
                        second.sidestepTimer = 0;
                        // There is no assertion per case; the loop passes as long as no
                        // combination of place and facings throws, for example on an index into
                        // tackleOutcomes.
                        game.resolveContact(first, second);
                    }
                }
            }
        });
        // 64 is 8 x 8, the number of facing pairs the loops above cover.
        assertEquals(64, TabData.tackleOutcomes.length);
    }

    @Test
    public void aFileThatArrivesInPiecesIsReadWhole() throws Exception {
        // The game's classes again, in a loader whose resource streams hand out a few bytes a read, as a jar's may.
        ClassLoader pieces = new ClassLoader(GameDataTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Names with a dot, such as java.* classes, go to the parent loader. The game's
                // classes are in the default package, so they are defined again here and their
                // resource lookups come through this loader.
                if (name.indexOf('.') >= 0) {
                    return super.loadClass(name, resolve);
                }
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    byte[] code = GameUtils.readResource("/" + name + ".class", this);
                    loaded = defineClass(name, code, 0, code.length);
                }
                return loaded;
            }

            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(getParent().getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Caps every read at 16 bytes, so code that expects a single read to
                        // return a whole file would come back short.
                        return super.read(b, off, Math.min(len, 16));
                    }
                };
            }
        };
        Class<?> renderer = pieces.loadClass("SceneRenderer");
        // Unsafe.allocateInstance creates a SceneRenderer without running any constructor, so only
        // loadFileAsArray's own work takes part.
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        Object instance = unsafe.getType().getMethod("allocateInstance", Class.class).invoke(unsafe.get(null), renderer);
        Method load = renderer.getDeclaredMethod("loadFileAsArray", String.class, int.class);
        load.setAccessible(true);
        byte[] file = GameUtils.readResource("/player24image.dat", this);
        // The result for argument 0 must equal the file with its first 4 bytes dropped.
        assertArrayEquals(Arrays.copyOfRange(file, 4, file.length), (byte[]) load.invoke(instance, "player24image.dat", 0));
    }
}
