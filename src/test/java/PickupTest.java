/*
 * Plays one exhibition match and checks each pickup type by planting it under the human captain,
 * then asserting what collecting it changed. underTheCaptain retries once per event-thread frame
 * until the match is in play with no goal pause and the captain is over 60 from the AI captain,
 * places the pickup in that same frame, then waits for pickupState to leave 1. The static game
 * must be set before any placement; SoundTest sets it too. The steps run in order on one match,
 * and the ball grab comes last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupTest {

    static SoccerGame game;

    static void underTheCaptain(int type) {
        underTheCaptain(type, () -> { });
    }

    /** Arranges the match and puts a pickup of the type under the human captain, in play and away from the other captain, in one frame. */
    static void underTheCaptain(int type, Runnable arrange) {
        // A one-element array, because the lambda cannot assign a local; the event thread writes
        // it and the test thread reads it after serially returns.
        final boolean[] placed = {false};
        Phone.waitFor(() -> {
            Phone.serially(() -> {
                Player2 captain = game.humanCaptain;
                if (SoccerGame.gameState == 1 && SoccerGame.goalPause == 0
                        && SoccerGame.approxDistance(captain.posX, captain.posY, game.aiCaptain.posX, game.aiCaptain.posY) > 60) {
                    // Arranging runs in the same frame as the placement, so the game cannot change
                    // the arranged values before the pickup is collected.
                    arrange.run();
                    // The pickup's box is 36 wide, centred on the captain: with the captain at
                    // (100, 200), pickupX 94 and left 82 give the horizontal span 82 to 118, and
                    // the vertical span is 182 to 218.
                    game.pickupX = captain.posX - 6;
                    game.pickupY = captain.posY - 6;
                    game.pickupLeft = game.pickupX - 12;
                    game.pickupRight = game.pickupLeft + 36;
                    game.pickupTop = game.pickupY - 12;
                    game.pickupBottom = game.pickupTop + 36;
                    game.pickupType = type;
                    // pickupState is set last, once every bound and the type are in place.
                    game.pickupState = 1;
                    placed[0] = true;
                }
            });
            return placed[0];
        }, 30);
        assertTrue("placed away from the other captain", placed[0]);
        // Collection is inferred only from pickupState leaving 1 within 5 seconds.
        assertTrue("collected", Phone.waitFor(() -> game.pickupState != 1, 5));
    }

    /**
     * Sets the energy of players 0 to 4 of the team, for use as underTheCaptain's arrange step.
     */
    static Runnable energy(int team, int value) {
        return () -> {
            for (int i = 0; i < 5; i++) {
                game.players[team][i].energy = value;
            }
        };
    }

    /**
     * For pickups with a lasting effect, collecting them should leave pickupState at 2 and
     * pickupTeam on the team it acts on.
     */
    static void timed(int type, int team) {
        underTheCaptain(type);
        assertEquals(2, game.pickupState);
        assertEquals(team, game.pickupTeam);
    }

    @Test
    public void pickupsAppearAndTheCaptainCollectsEachKindToItsEffectUntilItTimesOut() throws Exception {
        GameCanvas canvas = Phone.start();
        Phone.newMatch(0);
        game = canvas.game;
        assertTrue("a pickup appears", Phone.waitFor(() -> game.pickupState == 1, 30));
        // A pickup that spawns by itself must lie within x 24 to 204 and y 24 to 420.
        assertTrue(game.pickupX >= 24 && game.pickupX <= 204 && game.pickupY >= 24 && game.pickupY <= 420);

        int coins = game.coins[0];
        underTheCaptain(0);
        assertEquals(coins + 1, game.coins[0]);

        timed(1, 1);
        // The wait lets the freeze begin; one opponent's position is then sampled twice, 500 ms
        // apart, and must not change.
        Thread.sleep(1500);
        Player2 frozen = game.players[1][3];
        int x = frozen.posX, y = frozen.posY;
        Thread.sleep(500);
        assertTrue("the opponents are frozen", frozen.posX == x && frozen.posY == y);

        timed(2, 1);
        timed(3, 0);

        underTheCaptain(4, energy(0, 50));
        // Every player's energy starts at 50, and the test expects 70 on the own team and 30 on
        // the opponents.
        assertEquals(70, game.players[0][2].energy);
        underTheCaptain(5, energy(1, 50));
        assertEquals(30, game.players[1][2].energy);

        timed(6, 1);
        int discX = game.ball.discX[0], discY = game.ball.discY[0];
        assertTrue("the disc flies", Phone.waitFor(() -> game.ball.discX[0] != discX || game.ball.discY[0] != discY, 5));
        timed(7, 1);
        int lastX = game.ball.discX[7], lastY = game.ball.discY[7];
        assertTrue("eight discs fly", Phone.waitFor(() -> game.ball.discX[7] != lastX || game.ball.discY[7] != lastY, 5));

        timed(9, 0);
        // Setting the timer to 5 on the event thread makes the effect run out within the 5-second
        // wait.
        Phone.serially(() -> game.pickupTimer = 5);
        assertTrue("it times out", Phone.waitFor(() -> game.pickupState != 2, 5));

        // last: once the captain has the ball the other captain chases him
        underTheCaptain(8);
        assertTrue("grab ball", game.ball.holder != null && game.ball.holder.team == 0);
    }
}
