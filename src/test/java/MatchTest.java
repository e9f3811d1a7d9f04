/*
 * Plays one match from the human side with key presses. Arrow and number keys turn the captain,
 * key 5 throws a ball handed to him, and FIRE without the ball starts a slide. The captain role
 * passes to the best free player, tackles knock players down, and a timer set to 0 ends the match
 * on the result screen (menu state 8).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MatchTest {

    @Test
    public void theCaptainSteersThrowsAndSlidesAndTheMatchRunsToTheEndOfTheClock() {
        GameCanvas canvas = Phone.start();
        Phone.newMatch(0);
        SoccerGame game = canvas.game;
        Player2 firstCaptain = game.humanCaptain;

        Phone.action(Canvas.RIGHT);
        assertTrue("right", Phone.waitFor(() -> game.humanCaptain.direction == 2, 5));
        // 57 and 49 are the character codes of '9' and '1', which give directions 3 and 7; 53
        // below is '5'.
        Phone.press(57);
        assertTrue("9: down and right", Phone.waitFor(() -> game.humanCaptain.direction == 3, 5));
        Phone.press(49);
        assertTrue("1: up and left", Phone.waitFor(() -> game.humanCaptain.direction == 7, 5));

        Phone.serially(() -> game.ball.setHolder(game.humanCaptain)); // as the grab-ball pickup does
        Player2 thrower = game.humanCaptain;
        Phone.hold(53);
        // lastHolder still names the thrower after the ball has left him.
        assertTrue("5 throws the ball", game.ball.holder != thrower && game.ball.lastHolder == thrower);

        // Waits until the ball is loose, on the ground and past its release cooldown, so that the
        // FIRE below meets a captain without the ball.
        assertTrue(Phone.waitFor(() -> game.ball.releaseCooldown == 0 && game.ball.holder == null && game.ball.height == 0, 10));
        int key = canvas.getKeyCode(Canvas.FIRE);
        // Press and release go in separate serially calls, with the slide checked in between.
        Phone.serially(() -> canvas.keyPressed(key));
        assertTrue("fire without the ball slides", Phone.waitFor(() -> game.humanCaptain.state == 4, 5));
        Phone.serially(() -> canvas.keyReleased(key));

        // The new captain must differ from the first one and must be the player findBestFreePlayer
        // picks for team 0.
        assertTrue("the captain follows the ball", Phone.waitFor(() -> game.humanCaptain != firstCaptain
                && game.humanCaptain == game.findBestFreePlayer(game.players[0], 0), 30));
        assertTrue("tackles knock players down and cost energy", Phone.waitFor(() -> knockedDown(game), 60));

        int timer = game.matchTimer;
        assertTrue("the clock runs", Phone.waitFor(() -> game.matchTimer < timer, 5));
        Phone.serially(() -> game.matchTimer = 0);
        assertTrue("the match ends", Phone.waitFor(() -> canvas.state == 16, 30));
        assertEquals(8, canvas.menu.menuState);
    }

    static boolean knockedDown(SoccerGame game) {
        for (int team = 0; team < 2; team++) {
            for (int i = 0; i < 5; i++) {
                Player2 p = game.players[team][i];
                // A player in state 5 whose energy is below the team's starting energy,
                // teamStats[team][0], shows that a tackle both knocked him down and cost him
                // energy.
                if (p.state == 5 && p.energy < game.teamStats[team][0]) {
                    return true;
                }
            }
        }
        return false;
    }
}
