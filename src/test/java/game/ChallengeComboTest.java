package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Challenge mode 1: the top bar shows the best combo of the run, which a broken combo keeps. */
public class ChallengeComboTest
{
    @Test
    public void theBestComboOfTheRunStays() throws Exception
    {
        Battle b = Battle.challenge(1);
        Emulator e = b.e;
        e.waitUntil("the first wave", () -> b.activeUnits() == 4);
        b.fight(() -> e.getInt(Battle.HERO, "maxCombo") >= 2);
        int best = e.getInt(Battle.HERO, "maxCombo");
        // A broken combo resets only the running count; maxCombo must not drop below the best seen
        // before it.
        e.waitUntil("the combo to break", () -> b.hero("combo") == 0);
        assertTrue(e.getInt(Battle.HERO, "maxCombo") >= best);
        // The challenge mode is expected in StatusScreen.stage, here 1.
        assertEquals(1, e.getInt("game.StatusScreen", "stage"));
        e.assertNoException();
    }
}
