/*
 * Drives the game through Phone from a fresh start and checks the unattended demo. The splash
 * hands over to a match with autoPlay set to 1, and the ball, one player, the HUD camera and the
 * clock must each change. A clock cut short then ends the match and returns to the splash state
 * (14). A second test shows that FIRE during the demo also goes back to the splash.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DemoMatchTest {

    @Test
    public void theSplashLeftAlonePlaysADemoMatchToItsEnd() {
        GameCanvas canvas = Phone.start();
        assertTrue(Phone.waitFor(() -> canvas.state == 18 && SoccerGame.gameState == 1, 60));
        SoccerGame game = canvas.game;
        assertEquals(1, game.autoPlay);
        // The starting values are captured once, before any wait, so each waitFor below compares
        // live fields against the values at the start of play.
        int ballX = game.ball.posX, ballY = game.ball.posY, cameraY = GameCanvas.hud.cameraY;
        Player2 player = game.players[0][3];
        int playerX = player.posX, playerY = player.posY;
        assertTrue("the ball moves", Phone.waitFor(() -> game.ball.posX != ballX || game.ball.posY != ballY, 10));
        assertTrue("players run", Phone.waitFor(() -> player.posX != playerX || player.posY != playerY, 10));
        assertTrue("the camera follows", Phone.waitFor(() -> GameCanvas.hud.cameraY != cameraY, 10));
        int timer = game.matchTimer;
        assertTrue("the clock runs down", Phone.waitFor(() -> game.matchTimer < timer, 5));
        // A small remaining time, instead of waiting out a whole demo, so the end of the match
        // comes within the 60 that the next wait allows.
        Phone.serially(() -> game.matchTimer = 13);
        assertTrue("the match ends", Phone.waitFor(() -> SoccerGame.gameState == 3, 60));
        assertTrue("back to the splash", Phone.waitFor(() -> canvas.state == 14, 10));
    }

    @Test
    public void fireDuringTheDemoGoesBackToTheSplash() {
        GameCanvas canvas = Phone.start();
        Phone.splash();
        assertTrue(Phone.waitFor(() -> canvas.state == 18, 30));
        Phone.fire();
        assertTrue(Phone.waitFor(() -> canvas.state == 14, 10));
    }
}
