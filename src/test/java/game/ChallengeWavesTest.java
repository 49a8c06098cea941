/*
 * Starts challenge mode 2 and drops every unit of the four-unit first wave to 1 HP so the fight
 * clears it. It then checks that wavesWithstood becomes 1 and that the next wave has five active
 * units, at least one with roleType 5 or 6.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Challenge mode 2: once a wave is down the next comes, with a general, and the top bar counts it. */
public class ChallengeWavesTest
{
    @Test
    public void wavesKeepComingAndAreCounted() throws Exception
    {
        Battle b = Battle.challenge(2);
        Emulator e = b.e;
        e.waitUntil("the first wave", () -> b.activeUnits() == 4);
        assertEquals(0, e.getInt(Battle.SCENE, "wavesWithstood"));
        for (Object u : b.units()) {
            Battle.set(u, "hp", 1);
        }
        b.fight(() -> e.getInt(Battle.SCENE, "wavesWithstood") == 1);
        e.waitUntil("the second wave", () -> b.activeUnits() == 5);
        boolean general = false;
        for (Object u : b.units()) {
            // The |= keeps the flag once any active unit matches.
            general |= Battle.flag(u, "active") && Battle.of(u, "roleType") >= 5 && Battle.of(u, "roleType") <= 6;
        }
        assertTrue(general);
        assertEquals(1, e.getInt(Battle.SCENE, "wavesWithstood"));
        e.assertNoException();
    }
}
