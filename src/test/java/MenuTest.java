/*
 * Drives the main menu with key presses from the splash. FIRE opens the menu, its eight rows wrap,
 * and the right soft key (-7) backs out. Instructions page through five sections, and About shows
 * its logo. The SFX and music rows toggle their labels, whether the select sound plays, and two
 * ints in the SFX_MUSIC_Options record store. With music off, the intro is not marked as played.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {

    @Test
    public void fireOnTheSplashOpensTheMainMenuWhoseRowsWrapAndTheRightSoftKeyGoesBack() {
        GameCanvas canvas = Phone.start();
        Phone.splash();
        Phone.fire();
        assertTrue(Phone.waitFor(() -> canvas.state == 16, 10));
        SpeedballMenu menu = canvas.menu;
        assertEquals(2, menu.menuState);
        Phone.action(Canvas.UP);
        // UP from the top row wraps to row 7, the last; two DOWNs from there go to 0, then 1.
        assertEquals(7, menu.selectedItem);
        Phone.down();
        Phone.down();
        assertEquals(1, menu.selectedItem);
        Phone.press(-7);
        assertTrue(Phone.waitFor(() -> canvas.state == 14, 10));
    }

    @Test
    public void instructionsPageThroughEachSectionAndBack() {
        GameCanvas canvas = Phone.start();
        Phone.menuRow(4);
        SpeedballMenu menu = canvas.menu;
        assertEquals(10, menu.menuState);
        for (int section = 0; section < 5; section++) {
            // Section n is reached with n DOWNs, which relies on the list being back at its first
            // row each time.
            for (int i = 0; i < section; i++) {
                Phone.down();
            }
            Phone.fire();
            assertEquals(11, menu.menuState);
            assertEquals(section, menu.sectionIndex);
            // Pages are the section's lines divided by the visibleRows - 2 rows shown per page,
            // plus one. For example, 20 lines on 12 rows give 20 / 10 + 1 = 3 pages, reached with
            // DOWN as selectedItem 1 and 2.
            int pages = menu.allTextLines[section].length / (menu.visibleRows - 2) + 1;
            for (int page = 1; page < pages; page++) {
                Phone.down();
                assertEquals(page, menu.selectedItem);
            }
            Phone.fire();
            assertEquals(10, menu.menuState);
        }
        Phone.press(-7);
        assertEquals(2, menu.menuState);
    }

    @Test
    public void aboutShowsTheLogoAndCreditsAndGoesBack() {
        GameCanvas canvas = Phone.start();
        Phone.menuRow(7);
        SpeedballMenu menu = canvas.menu;
        assertEquals(13, menu.menuState);
        assertTrue(menu.aboutLogo.getWidth() > 2);
        Phone.press(-7);
        assertEquals(2, menu.menuState);
    }

    @Test
    public void sfxAndMusicToggleTheirLabelsAndAreKeptInTheRecordStore() throws Exception {
        GameCanvas canvas = Phone.start();
        Phone.menuRow(5);
        SpeedballMenu menu = canvas.menu;
        assertFalse(SpeedballMenu.sfxOn);
        assertEquals("SFX is off", menu.mainMenuLabels[5]);
        Phone.down();
        // soundReady is checked first, so a silent select can be put down to SFX being off.
        assertTrue(Phone.soundReady());
        assertFalse("no effect with SFX off", selectPlays());
        assertFalse(SpeedballMenu.musicOn);
        assertEquals("MUSIC IS OFF", menu.mainMenuLabels[6]);
        // The record holds ints in order: index 0 is music and index 1 is SFX, and both are 0
        // while off.
        assertEquals(0, stored(0));
        assertEquals(0, stored(1));
        Phone.fire();
        assertTrue(SpeedballMenu.musicOn);
        assertEquals(1, stored(0));
        Phone.action(Canvas.UP);
        Phone.fire();
        assertTrue(SpeedballMenu.sfxOn);
        assertEquals("SFX is on", menu.mainMenuLabels[5]);
        assertEquals(1, stored(1));
        assertTrue(Phone.soundReady());
        assertTrue("the select effect plays with SFX on", selectPlays());
    }

    /** Presses FIRE on the selected row and tells, at once, whether the select effect started. */
    static boolean selectPlays() {
        int fire = Phone.canvas.getKeyCode(Canvas.FIRE);
        // A one-element array lets the lambda hand out its result, since the locals it captures
        // must be effectively final.
        boolean[] playing = {false};
        Phone.serially(() -> {
            Phone.canvas.keyPressed(fire);
            playing[0] = SoundManager.instance.sounds[6].isPlaying();
        });
        Phone.serially(() -> Phone.canvas.keyReleased(fire));
        return playing[0];
    }

    @Test
    public void theIntroIsNotQueuedWithMusicOff() {
        GameCanvas canvas = Phone.start();
        Phone.menuRow(6);
        assertFalse(SpeedballMenu.musicOn);
        // introPlayed is cleared so the return to the splash shows whether the intro got started
        // with music off.
        SoundManager.instance.introPlayed = false;
        Phone.press(-7);
        // A frameCount above 4 gives the splash a few frames in which the intro could have
        // started.
        assertTrue(Phone.waitFor(() -> canvas.state == 14 && canvas.frameCount > 4, 10));
        assertFalse(SoundManager.instance.introPlayed);
        Phone.menuRow(6);
        assertTrue(SpeedballMenu.musicOn);
    }

    static int stored(int index) throws Exception {
        // With false, openRecordStore throws if the store does not already exist, so the toggles
        // must have created it.
        RecordStore store = RecordStore.openRecordStore("SFX_MUSIC_Options", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // Each option is a 4-byte int, so index n starts at byte 4n.
        in.skipBytes(index * 4);
        return in.readInt();
    }
}
