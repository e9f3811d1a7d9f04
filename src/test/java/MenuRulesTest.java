/*
 * Calls the menu's bookkeeping directly on a started game. It covers sortLeague's ranking and
 * position memory, setupKnockoutOrder and setupPlayoff taking each team once, pickUnpicked
 * skipping teams already taken, and isAtLimit for each shop row. Those limits are checked against
 * the human team's stats and the AI modifiers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuRulesTest {

    @Test
    public void theLeagueSortsByPointsKeepingTiesInTableOrderAndRemembersPositions() {
        SpeedballMenu menu = Phone.start().menu;
        Phone.serially(() -> {
            // Ties: teams 0 and 4 both have 120, and teams 1, 5, 6, 8 and 9 all have 0. Within
            // each tie, the expected rankOrder keeps index order.
            int[] points = {120, 0, 340, 20, 120, 0, 0, 5, 0, 0, 600};
            for (int i = 0; i < 11; i++) {
                menu.leaguePoints[i] = points[i];
                // lastPosition starts as 10 - i, so team 0 was last (10) and team 10 first (0).
                menu.lastPosition[i] = 10 - i;
            }
            menu.sortLeague();
        });
        assertArrayEquals(new int[] {10, 2, 0, 4, 3, 7, 1, 5, 6, 8, 9}, menu.rankOrder);
        // After sorting, lastPosition holds the new rank and previousPosition the old one: team 10
        // goes from 0 to 0, and team 0 from 10 to 2.
        assertEquals(0, menu.lastPosition[10]);
        assertEquals(0, menu.previousPosition[10]);
        assertEquals(2, menu.lastPosition[0]);
        assertEquals(10, menu.previousPosition[0]);
    }

    @Test
    public void fixturePicksTakeEveryTeamOnceInTheirTiers() {
        SpeedballMenu menu = Phone.start().menu;
        Phone.serially(() -> {
            menu.setupKnockoutOrder();
            // Each tier is the lowest team allowed at its slot. Slot 0 is team 0; tiers 1 and 4
            // reach up to two above themselves, and tier 7 reaches up to 10.
            int[] tiers = {0, 1, 4, 7, 1, 4, 7, 1, 4, 7, 7};
            boolean[] seen = new boolean[11];
            for (int i = 0; i < 11; i++) {
                int team = menu.playOrder[i];
                assertFalse(seen[team]);
                seen[team] = true;
                assertTrue(team >= tiers[i] && team <= (tiers[i] == 7 ? 10 : tiers[i] + 2));
            }
            // With opponent 6, setupPlayoff puts team 0 first and team 6 second, and no team
            // appears twice.
            menu.humanAndAiTeams[1] = 6;
            menu.setupPlayoff();
            assertEquals(0, menu.playoffOrder[0]);
            assertEquals(6, menu.playoffOrder[1]);
            seen = new boolean[11];
            for (int i = 0; i < 11; i++) {
                assertFalse(seen[menu.playoffOrder[i]]);
                seen[menu.playoffOrder[i]] = true;
            }
            menu.clearPicked();
            menu.teamPicked[4] = true;
            menu.teamPicked[6] = true;
            // With teams 4 and 6 taken, pickUnpicked(4, 6) returns 5, the only one left between
            // them.
            assertEquals("wraps to the one left", 5, menu.pickUnpicked(4, 6));
        });
    }

    @Test
    public void shopItemsReachTheirLimits() {
        SpeedballMenu menu = Phone.start().menu;
        int[] ai = Phone.canvas.game.teamStats[1];
        Phone.serially(() -> {
            // Rows 1, 2 and 4 are speed, skill and energy, with limits of 4, 9 and 300. Speed 2,
            // skill 8 and energy 270 stay under them, and row 0 is never at a limit here.
            SpeedballMenu.teamSpeed[0] = 2;
            SpeedballMenu.teamSkill[0] = 8;
            SpeedballMenu.teamEnergy[0] = 270;
            assertFalse(menu.isAtLimit(0));
            assertFalse(menu.isAtLimit(1));
            assertFalse(menu.isAtLimit(2));
            assertFalse(menu.isAtLimit(4));
            SpeedballMenu.teamSpeed[0] = 4;
            SpeedballMenu.teamSkill[0] = 9;
            SpeedballMenu.teamEnergy[0] = 300;
            assertTrue(menu.isAtLimit(1));
            assertTrue(menu.isAtLimit(2));
            assertTrue(menu.isAtLimit(4));
            // Rows 3, 5 and 6 weaken the AI. Against AI stats of 111, 5 and 5, modifiers of -2, -1
            // and -1 are still allowed, but -3, -2 and -2 reach the limit.
            ai[0] = 111;
            ai[1] = 5;
            ai[2] = 5;
            menu.aiSpeedMod = -2;
            menu.aiEnergyMod = -1;
            menu.aiSkillMod = -1;
            assertFalse(menu.isAtLimit(3));
            assertFalse(menu.isAtLimit(5));
            assertFalse(menu.isAtLimit(6));
            menu.aiSpeedMod = -3;
            menu.aiEnergyMod = -2;
            menu.aiSkillMod = -2;
            assertTrue(menu.isAtLimit(3));
            assertTrue(menu.isAtLimit(5));
            assertTrue(menu.isAtLimit(6));
        });
    }
}
