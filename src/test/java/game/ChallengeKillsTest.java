/*
 * Starts challenge mode 0 and checks the first wave: four active units, each with a roleType from
 * 2 to 4, whose moveType values cover all four lanes 0 to 3. Two kills must then each raise
 * killCount while the stage stays 0.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Challenge mode 0: a wave of troops, one from each of the four lanes; each kill counts on the top bar. */
public class ChallengeKillsTest
{
    @Test
    public void wavesFromTheFourLanesAndEachKillCounts() throws Exception
    {
        Battle b = Battle.challenge(0);
        Emulator e = b.e;
        e.waitUntil("the first wave", () -> b.activeUnits() == 4);
        boolean[] lanes = new boolean[4];
        for (Object u : b.units()) {
            if (Battle.flag(u, "active")) {
                assertTrue(Battle.of(u, "roleType") >= 2 && Battle.of(u, "roleType") <= 4);
                // moveType indexes the array directly, so a lane outside 0..3 throws and fails the
                // test.
                lanes[Battle.of(u, "moveType")] = true;
            }
        }
        assertTrue(lanes[0] && lanes[1] && lanes[2] && lanes[3]);
        assertEquals(0, e.getInt(Battle.HERO, "killCount"));
        b.fight(() -> e.getInt(Battle.HERO, "killCount") >= 1);
        b.fight(() -> e.getInt(Battle.HERO, "killCount") >= 2);
        assertEquals(0, e.getInt("game.StatusScreen", "stage"));
        e.assertNoException();
    }
}
