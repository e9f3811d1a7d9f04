/*
 * Plays knockout mode (newMatch(1)) through Phone and forces each score with playOut, checking the
 * menu state between matches. A win leads to the bribe offer (6), the result (8), the next
 * opponent (4) with roundIndex and the opponent each one higher, the shop (5) and the next match.
 * A loss goes back to the splash. The other two tests use a 0-0 match to buy bribes, and set coins
 * directly to check shop prices and limits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class KnockoutTest {

    @Test
    public void aWonRoundLeadsThroughBribeResultAndShopToTheNextOpponentAndALostOneEndsTheRun() {
        GameCanvas canvas = Phone.start();
        SpeedballMenu menu = Phone.newMatch(1);
        assertEquals(1, menu.humanAndAiTeams[1]);
        Phone.playOut(2, 1);
        assertEquals("the bribe offer", 6, menu.menuState);
        Phone.fire();
        assertEquals("the round result", 8, menu.menuState);
        Phone.fire();
        assertEquals("the next opponent", 4, menu.menuState);
        assertEquals(1, menu.roundIndex);
        assertEquals(2, menu.humanAndAiTeams[1]);
        Phone.fire();
        assertEquals("the shop", 5, menu.menuState);
        Phone.fire();
        assertTrue(Phone.waitFor(() -> canvas.state == 18, 10));
        // A 0-1 loss; two FIREs then pass the screens, and the run ends at the splash.
        Phone.playOut(0, 1);
        Phone.fire();
        Phone.fire();
        assertTrue(Phone.waitFor(() -> canvas.state == 14, 10));
    }

    @Test
    public void theBribeBuysTimeOrAGoalForItsCoinsAndRefusesWithoutThem() {
        GameCanvas canvas = Phone.start();
        SpeedballMenu menu = Phone.newMatch(1);
        // Nine coins pay for both bribes below: the first costs 3 (9 to 6) and the second costs 5
        // (6 to 1), which leaves too few for a third.
        canvas.game.coins[0] = 9;
        Phone.playOut(0, 0);
        Phone.down();
        Phone.fire();
        assertEquals(6, canvas.game.coins[0]);
        // The row one DOWN from the top buys time; the match resumes with more than 700 on the
        // clock.
        assertTrue("the match goes on", Phone.waitFor(() -> canvas.state == 18 && canvas.game.matchTimer > 700, 10));
        Phone.playOut(0, 0);
        Phone.down();
        Phone.down();
        // Two DOWNs reach the goal row, which gives team 0 a goal for 5 coins.
        Phone.fire();
        assertEquals(1, canvas.game.coins[0]);
        assertEquals(1, canvas.game.scores[0]);
        // FIRE again on the goal row with 1 coin changes neither the score nor the coins.
        Phone.fire();
        assertEquals("refused", 1, canvas.game.scores[0]);
        assertEquals(1, canvas.game.coins[0]);
        Phone.action(Canvas.UP);
        Phone.action(Canvas.UP);
        // Two UPs return to the top row, whose FIRE leads to the result screen.
        Phone.fire();
        assertEquals(8, menu.menuState);
    }

    @Test
    public void theShopSellsWhatTheCoinsReachAndRefusesTheRestThenDoneStartsTheMatch() {
        GameCanvas canvas = Phone.start();
        SpeedballMenu menu = Phone.newMatch(1);
        Phone.playOut(1, 0);
        Phone.fire();
        Phone.fire();
        Phone.fire();
        assertEquals(5, menu.menuState);
        // Five coins are enough for the energy row, which costs 3 (5 to 2), but not for the row
        // after it.
        canvas.game.coins[0] = 5;
        int speed = SpeedballMenu.teamSpeed[0], energy = SpeedballMenu.teamEnergy[0];
        Phone.down();
        Phone.fire();
        // The speed read before the purchase is already 4, its limit, so the purchase is refused
        // and the coins stay at 5.
        assertEquals("at its limit", 4, speed);
        assertEquals(5, canvas.game.coins[0]);
        Phone.down();
        Phone.down();
        Phone.down();
        // Each energy purchase adds 30.
        Phone.fire();
        assertEquals(energy + 30, SpeedballMenu.teamEnergy[0]);
        assertEquals(2, canvas.game.coins[0]);
        Phone.down();
        Phone.fire();
        assertEquals("beyond the coins", 0, menu.aiEnergyMod);
        assertEquals(2, canvas.game.coins[0]);
        // With 4 coins, the next row lowers aiSkillMod to -1.
        canvas.game.coins[0] = 4;
        Phone.down();
        Phone.fire();
        assertEquals(-1, menu.aiSkillMod);
        // Six UPs reach the top row, whose FIRE starts the match.
        for (int i = 0; i < 6; i++) {
            Phone.action(Canvas.UP);
        }
        Phone.fire();
        assertTrue(Phone.waitFor(() -> canvas.state == 18, 10));
        // teamEnergy carries into the match as teamStats[0][0]. The opponent's tackle timers come
        // from SpeedballMenu.tackleTimers at its team number minus 1.
        assertEquals(energy + 30, canvas.game.teamStats[0][0]);
        assertEquals("a weaker team's timers", SpeedballMenu.tackleTimers[menu.humanAndAiTeams[1] - 1], canvas.game.tackleTimers[1]);
    }
}
