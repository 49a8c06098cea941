/*
 * Starts challenge mode 3 and checks that wave 1 holds one unit with the expected display name,
 * that slaying it raises generalsSlain, and that wave 2 brings one new unit with another name.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Challenge mode 3: one general after another, named by wave % 17; each kill counts. */
public class ChallengeGeneralsTest
{
    @Test
    public void oneGeneralAfterAnother() throws Exception
    {
        Battle b = Battle.challenge(3);
        Emulator e = b.e;
        e.waitUntil("the first general", () -> b.activeUnits() == 1);
        Object general = b.nearest();
        assertEquals("\u590f\u4faf\u60c7", e.get(general, "displayName"));
        assertEquals(1, e.getInt(Battle.SCENE, "wave"));
        // At 1 HP a single hit slays the general, so the fight's wait ends quickly.
        Battle.set(general, "hp", 1);
        b.fight(() -> e.getInt(Battle.HERO, "generalsSlain") == 1);
        e.waitFor(Battle.SCENE, "wave", 2);
        assertEquals(1, b.activeUnits());
        assertEquals("\u66f9\u4ec1", e.get(b.nearest(), "displayName"));
        e.assertNoException();
    }
}
