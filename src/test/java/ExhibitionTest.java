/*
 * Walks the exhibition path through the menu with simulated keys. Row 0 opens the difficulty
 * choice (menuState 9), where one DOWN and FIRE picks difficulty 1. Then come team choice (3), the
 * preview (4), a match with autoPlay 0, the result (8) and the splash. A second test starts
 * practice from row 3 and checks that only team 0 takes the pitch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExhibitionTest {

    @Test
    public void anExhibitionGoesFromDifficultyAndTeamThroughTheMatchToItsResult() {
        GameCanvas canvas = Phone.start();
        Phone.menuRow(0);
        SpeedballMenu menu = canvas.menu;
        assertEquals(9, menu.menuState);
        Phone.down();
        Phone.fire();
        assertEquals(1, menu.exhibitionDifficulty);
        assertEquals(3, menu.menuState);
        Phone.down();
        Phone.fire();
        assertEquals("the preview of both teams", 4, menu.menuState);
        assertEquals("LACERTA", SpeedballMenu.teamNames[0]);
        // The opponent is only pinned to the range 4..6, so the check accepts any of those three
        // teams.
        assertTrue(menu.humanAndAiTeams[1] >= 4 && menu.humanAndAiTeams[1] <= 6);
        Phone.fire();
        assertTrue(Phone.waitFor(() -> canvas.state == 18, 10));
        assertEquals(0, canvas.game.autoPlay);
        Phone.playOut(1, 2);
        assertEquals("the result", 8, menu.menuState);
        Phone.fire();
        assertTrue(Phone.waitFor(() -> canvas.state == 14, 10));
    }

    @Test
    public void practicePutsThePlayersTeamAloneOnThePitchThenGoesToTheSplash() {
        GameCanvas canvas = Phone.start();
        Phone.menuRow(3);
        assertTrue(Phone.waitFor(() -> canvas.state == 18, 10));
        assertFalse(SoccerGame.teamEnabled[1]);
        // Team 1's players stand beyond x 240, outside the 36..204 pitch width that GameDataTest
        // checks, while team 0's stay within it.
        assertTrue(canvas.game.players[1][2].posX > 240);
        assertTrue(canvas.game.players[0][2].posX <= 204);
        Phone.serially(() -> canvas.game.matchTimer = 2);
        assertTrue(Phone.waitFor(() -> canvas.state == 14, 60));
    }
}
