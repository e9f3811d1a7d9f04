/*
 * Checks the soft keys during a match. The left key (-6) opens and closes PAUSED; the clock stays
 * still for half a second while paused and runs again after. The right key (-7) opens the menu
 * while still in the match state (18), and a second press leaves for the menu state (16).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    @Test
    public void theLeftSoftKeyPausesAndResumesAndTheRightOneLeavesTheMatchForTheMenu() throws Exception {
        GameCanvas canvas = Phone.start();
        Phone.newMatch(0);
        SoccerGame game = canvas.game;
        Phone.press(-6);
        assertTrue("PAUSED", canvas.menuOpen);
        int timer = game.matchTimer;
        Thread.sleep(500);
        assertEquals("the clock stops", timer, game.matchTimer);
        Phone.press(-6);
        assertFalse(canvas.menuOpen);
        assertTrue("and runs again", Phone.waitFor(() -> game.matchTimer < timer, 5));
        // The right soft key opens the menu without leaving the match state; only the next press
        // leaves.
        Phone.press(-7);
        assertTrue(canvas.menuOpen);
        assertEquals(18, canvas.state);
        Phone.press(-7);
        assertTrue(Phone.waitFor(() -> canvas.state == 16, 10));
    }
}
