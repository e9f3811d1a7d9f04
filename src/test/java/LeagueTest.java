/*
 * Plays league mode (newMatch(2)) and checks the table after the first round and at the season's
 * end. Each team's points must equal 5 per goal scored, 100 per win and 20 per draw, and rankOrder
 * must list teams by falling points. A final won round with team 0 in front reaches the
 * congratulations screen (12), whose rating index depends on points.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LeagueTest {

    @Test
    public void eachRoundScoresTheOtherFixturesAndSortsTheTableAndTheWinnerIsCongratulated() {
        SpeedballMenu menu = Phone.newMatch(2);
        Phone.playOut(3, 0);
        Phone.fire();
        assertEquals(8, menu.menuState);
        int played = 0;
        for (int team = 0; team < 11; team++) {
            played += menu.gamesPlayed[team];
            // With the 3-0 win, team 0 has 5 * 3 + 100 = 115, which is checked below.
            assertEquals(5 * menu.goalsFor[team] + 100 * menu.wins[team] + 20 * menu.draws[team], menu.leaguePoints[team]);
            if (team > 0) {
                assertTrue(menu.leaguePoints[menu.rankOrder[team - 1]] >= menu.leaguePoints[menu.rankOrder[team]]);
            }
        }
        // Across the 11 teams, 10 games played means five two-team fixtures in the round, with one
        // team sitting out.
        assertEquals("five fixtures", 10, played);
        assertEquals(115, menu.leaguePoints[0]);
        Phone.fire();
        assertEquals("the table", 7, menu.menuState);
        Phone.fire();
        assertEquals("the next round", 4, menu.menuState);
        assertEquals(1, menu.roundIndex);
        // Jumps ahead to round 9, so the next round played leads to the season's end.
        menu.roundIndex = 9;
        Phone.fire();
        Phone.fire();
        Phone.playOut(20, 0);
        Phone.fire();
        Phone.fire();
        Phone.fire();
        assertEquals("congratulations", 12, menu.menuState);
        assertEquals(0, menu.rankOrder[0]);
        // 3 + 20 = 23 goals times 5, plus two wins at 100 each: 115 + 200 = 315.
        assertEquals("each round's goals once", 5 * 23 + 200, menu.leaguePoints[0]);
        assertEquals(0, menu.ratingIndex());
        Phone.serially(() -> menu.leaguePoints[0] = 2000);
        assertEquals("the best season", menu.ratingNames.length - 1, menu.ratingIndex());
        Phone.down();
        Phone.fire();
        assertEquals(13, menu.menuState);
    }
}
