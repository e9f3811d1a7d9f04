/*
 * Checks how knockout and league matches are backed up in the record store and brought back. A
 * right soft key (-7) pauses the match and a second one leaves it, saving a record named after the
 * mode. Choosing that mode again asks RESTORE? (menuState 1): fire means yes and restores the
 * match, while down then fire means no and starts afresh; both delete the record. The store lives
 * in memory, so records left by one test are still there in the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class SaveRestoreTest {

    @Test
    public void leavingAKnockoutSavesItAndRestoreYesGoesBackToWhereItWas() {
        GameCanvas canvas = Phone.start();
        SpeedballMenu menu = Phone.newMatch(1);
        // The first -7 pauses the match and the second leaves it for the menu, state 16.
        Phone.press(-7);
        assertTrue("paused", canvas.menuOpen);
        Phone.press(-7);
        assertTrue(Phone.waitFor(() -> canvas.state == 16, 10));
        assertNotNull(GameUtils.loadRecord("KNOCKOUT"));
        Phone.press(-7);
        assertEquals(2, menu.menuState);
        int opponent = menu.humanAndAiTeams[1];
        // Overwriting the opponent proves that the restore brings the saved one back.
        menu.humanAndAiTeams[1] = 9;
        Phone.down();
        Phone.fire();
        assertEquals("RESTORE?", 1, menu.menuState);
        // Fire on the prompt picks yes.
        Phone.fire();
        assertEquals(4, menu.menuState);
        assertEquals(opponent, menu.humanAndAiTeams[1]);
        assertNull("the backup is deleted", GameUtils.loadRecord("KNOCKOUT"));
    }

    @Test
    public void restoreNoStartsAfreshAndDeletesTheBackup() {
        GameCanvas canvas = Phone.start();
        SpeedballMenu menu = Phone.newMatch(2);
        // The coins are set so that starting afresh can be seen to clear them.
        canvas.game.coins[0] = 4;
        Phone.press(-7);
        Phone.press(-7);
        assertTrue(Phone.waitFor(() -> canvas.state == 16, 10));
        Phone.press(-7);
        Phone.down();
        Phone.down();
        Phone.fire();
        assertEquals(1, menu.menuState);
        // Down moves to no.
        Phone.down();
        Phone.fire();
        assertEquals("team choice", 3, menu.menuState);
        assertEquals(0, canvas.game.coins[0]);
        assertNull(GameUtils.loadRecord("LEAGUE"));
    }

    @Test
    public void aBackupOfAnotherVersionIsRefused() throws Exception {
        GameCanvas canvas = Phone.start();
        Phone.splash();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A record that starts with a different header string; the league row then goes straight
        // to team choice, with no prompt.
        new DataOutputStream(bytes).writeUTF("Jordan SB V 1.5");
        GameUtils.saveRecord("LEAGUE", bytes);
        Phone.menuRow(2);
        assertEquals(3, canvas.menu.menuState);
    }

    @Test
    public void aMatchSavedWhenTheMIDletIsDestroyedIsReadBackIntoTheMatch() throws Exception {
        GameCanvas canvas = Phone.start();
        SpeedballMenu menu = Phone.newMatch(2);
        SoccerGame game = canvas.game;
        // The values are set in one frame, so the save sees all of them together.
        Phone.serially(() -> {
            game.scores[0] = 2;
            game.scores[1] = 1;
            game.coins[0] = 3;
            game.matchTimer = 500;
            menu.roundIndex = 4;
            menu.goalsFor[7] = 6;
        });
        Phone.serially(() -> {
            try {
                // destroyApp runs on the event thread, like every other call into the game.
                GameCanvas.engine.destroyApp(true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertNotNull(GameUtils.loadRecord("LEAGUE"));
        Phone.splash();
        Phone.serially(() -> { // what a restart would have lost
            game.scores[0] = 0;
            game.coins[0] = 0;
            game.matchTimer = 0;
            menu.roundIndex = 0;
            menu.goalsFor[7] = 0;
        });
        // Only the league record can bring the values back, so each assert below checks that it
        // was read.
        Phone.menuRow(2);
        assertEquals(1, menu.menuState);
        Phone.fire();
        assertTrue(Phone.waitFor(() -> canvas.state == 18, 10));
        assertEquals(2, game.scores[0]);
        assertEquals(1, game.scores[1]);
        assertEquals(3, game.coins[0]);
        assertEquals(500, game.matchTimer);
        assertEquals(4, menu.roundIndex);
        assertEquals(6, menu.goalsFor[7]);
    }
}
