/*
 * Calls the match rules directly, with hand-placed players and ball, instead of going through key
 * presses. It covers directionOf and approxDistance, resolveContact for tackles between two
 * players, Chaser.tick for the ball against walls, side gaps, goals and bumpers, and holdPosition
 * for an attacker. The static fields game, first and second are shared between the contact helper
 * and the tests. Changes to the live objects go through Phone.serially after Phone.start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchRulesTest {

    @Test
    public void directionsAreEightWaysClockwiseFromUpAndDistancesApproachTheStraightLine() {
        // Each row is dx, dy and the expected direction, with 0 as up and numbers rising
        // clockwise. The short offsets show where sectors split; for example, (4,-8) is still up
        // (0), while (5,-8) is already up-right (1).
        int[][] compass = {{0, -10, 0}, {10, -10, 1}, {10, 0, 2}, {10, 10, 3}, {0, 10, 4}, {-10, 10, 5}, {-10, 0, 6}, {-10, -10, 7},
                {4, -8, 0}, {5, -8, 1}, {8, 4, 3}, {8, 3, 2}, {-4, 8, 4}, {-5, 8, 5}};
        for (int i = 0; i < compass.length; i++) {
            assertEquals(compass[i][2], SoccerGame.directionOf(100, 100, 100 + compass[i][0], 100 + compass[i][1]));
        }
        // (3,4) gives 7 rather than 5, so small distances carry the approximation's full error.
        // (100,100) gives 141, close to 100 times the square root of 2.
        assertEquals("short: the sum of the sides", 7, SoccerGame.approxDistance(0, 0, 3, 4));
        assertEquals(50, SoccerGame.approxDistance(10, 20, 40, 60));
        assertEquals(100, SoccerGame.approxDistance(0, 100, 0, 0));
        assertEquals(141, SoccerGame.approxDistance(0, 0, 100, 100));
    }

    static SoccerGame game;
    static Player2 first, second;

    /** Two players of both teams in contact, the second placed towards the given direction from the first. */
    static void contact(int toward, int firstState, int secondState) {
        // The holder and any pickup are cleared so that an earlier case cannot change who wins.
        game.ball.holder = null;
        game.pickupState = 0;
        first.team = 0;
        second.team = 1;
        first.roleIndex = 1;
        second.roleIndex = 1;
        first.setState(firstState, true);
        second.setState(secondState, true);
        first.energy = 100;
        second.energy = 100;
        first.sidestepTimer = 0;
        second.sidestepTimer = 0;
        // The first faces up (0) and the second faces down (4); only the place of the second
        // varies between cases.
        first.direction = 0;
        second.direction = 4;
        first.posX = first.prevX = 120;
        first.posY = first.prevY = 228;
        // The second's previous position is twice as far out along the same line as its current
        // one, so it has just moved in toward the first, while the first has not moved.
        second.prevX = 120 + TabData.directionOffsets[toward * 2] * 20;
        second.prevY = 228 + TabData.directionOffsets[toward * 2 + 1] * 20;
        second.posX = 120 + TabData.directionOffsets[toward * 2] * 10;
        second.posY = 228 + TabData.directionOffsets[toward * 2 + 1] * 10;
    }

    @Test
    public void tacklesGoToTheSliderTheOneAheadThePickupsTeamAndTheGoalieButNotToTheBallCarrier() {
        game = Phone.start().game;
        first = game.players[0][1];
        second = game.players[1][1];
        Phone.serially(() -> {
            // State 4 is a slide and state 5 is knocked down, so a player "wins" below when the
            // other one ends in state 5.
            contact(2, 4, 0);
            game.resolveContact(first, second);
            assertEquals("the slider wins", 5, second.state);
            // The loser's energy drops by 10, from 100 to 90.
            assertEquals("and the loser's energy drops", 90, second.energy);
            assertEquals(2, first.state);

            contact(0, 0, 0);
            game.resolveContact(first, second);
            assertEquals("the one running at the other wins", 5, second.state);

            contact(4, 0, 0);
            game.resolveContact(first, second);
            assertEquals("the one from behind wins", 5, first.state);

            contact(2, 0, 0);
            game.resolveContact(first, second);
            assertTrue("side by side: nobody falls", first.state != 5 && second.state != 5);
            assertEquals("the other steps back", 140, second.posX);
            assertEquals("and the first sidesteps", 5, first.sidestepTimer);

            contact(1, 0, 2);
            game.resolveContact(first, second);
            assertEquals("on the diagonal the mover beats the one standing", 5, second.state);

            contact(0, 0, 0);
            // pickupState 2 with pickupType 3 for team 1 makes the second win, whatever the
            // facing.
            game.pickupState = 2;
            game.pickupType = 3;
            game.pickupTeam = 1;
            game.resolveContact(first, second);
            assertEquals("win all tackles", 5, first.state);

            contact(0, 0, 0);
            game.ball.holder = first;
            game.resolveContact(first, second);
            assertTrue("no tackle for the one with the ball", first.state != 5 && second.state != 5);

            contact(2, 0, 0);
            // roleIndex 0 makes the second the goalie, who takes the ball from the carrier instead
            // of being left alone.
            second.roleIndex = 0;
            game.ball.holder = first;
            game.resolveContact(first, second);
            assertEquals("the goalie takes the ball", 5, first.state);
            assertEquals(second, game.ball.holder);
        });
    }

    @Test
    public void theBallBouncesOffWallsAndBumpersWarpsThroughTheSideGapsAndScoresOnlyLowInAGoalMouth() {
        game = Phone.start().game;
        Chaser ball = game.ball;
        Phone.serially(() -> {
            for (int team = 0; team < 2; team++) {
                for (int i = 0; i < 5; i++) {
                    // Every player's distToBall is set to 1000, so the ball's path depends only on
                    // the pitch.
                    game.players[team][i].distToBall = 1000;
                }
            }
            game.pitchIndex = 0;
            game.pickupState = 0;
            SoccerGame.goalPause = 0;

            // From x 32, a move of -10 would reach 22; the ball is stopped at 28 with its x
            // velocity reversed.
            roll(ball, 32, 100, -10, 0, 0);
            assertEquals(28, ball.posX);
            assertTrue("off the side wall", ball.velX > 0);

            // At y 228, the same move carries the ball out on the left and back in on the right at
            // 212.
            roll(ball, 32, 228, -10, 0, 0);
            assertEquals("through the side gap", 212, ball.posX);
            // Height 3 stops the warp, and the ball bounces at 28 as it would off a plain wall.
            roll(ball, 32, 228, -10, 0, 3);
            assertEquals("but not high", 28, ball.posX);

            int scored = game.scores[0];
            roll(ball, 100, 32, 0, -10, 3);
            assertEquals("a high ball bounces off the goal", 28, ball.posY);
            assertEquals(scored, game.scores[0]);
            // x 60 is outside the goal mouth; x 100 is inside it.
            roll(ball, 60, 32, 0, -10, 0);
            assertEquals("wide of the mouth it bounces", 28, ball.posY);
            roll(ball, 100, 32, 0, -10, 0);
            assertEquals("a low ball in the mouth scores", scored + 1, game.scores[0]);
            int against = game.scores[1];
            // Cleared after the goal above, so the next roll is judged on its own.
            SoccerGame.goalPause = 0;
            // Moving +10 from y 424 enters the far goal, which counts for team 1.
            roll(ball, 100, 424, 0, 10, 0);
            assertEquals("and at the other end for the other team", against + 1, game.scores[1]);

            SoccerGame.goalPause = 0;
            short[] bumper = TabData.bungPositions[0][0];
            // Rolled down into pitch 0's first bumper, starting 12 right of and 6 above its stored
            // point.
            roll(ball, bumper[0] + 12, bumper[1] - 6, 0, 10, 0);
            assertTrue("off a bumper", ball.velY < 0 && ball.bounceCooldown > 0);
        });
    }

    @Test
    public void anAttackerHoldsItsPlaceInItsZoneAndHeadsForItsFarEndFromOutside() {
        game = Phone.start().game;
        Phone.serially(() -> {
            for (int team = 0; team < 2; team++) {
                Player2 attacker = game.players[team][3];
                attacker.team = team;
                attacker.posX = 100;
                // y 100 and y 356 mirror each other about the middle line at 228.
                attacker.posY = team == 0 ? 100 : 356;
                attacker.holdPosition(0, 0, 0);
                assertEquals("holds", attacker.posY, attacker.targetY);
                attacker.posY = 228;
                attacker.holdPosition(0, 0, 0);
                // From the middle (228), team 0's attacker aims at y 32 and team 1's at y 424.
                assertEquals("heads up the pitch", team == 0 ? 32 : 424, attacker.targetY);
            }
        });
    }

    /**
     * Resets the ball, gives it the position, velocity and height, and advances exactly one tick,
     * so each assertion sees a single step.
     */
    static void roll(Chaser ball, int x, int y, int velX, int velY, int height) {
        ball.resetState();
        ball.holder = null;
        ball.bounceCooldown = 0;
        ball.posX = x;
        ball.posY = y;
        ball.velX = velX;
        ball.velY = velY;
        ball.height = height;
        ball.tick();
    }
}
