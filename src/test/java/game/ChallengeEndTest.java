package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The end of a challenge: the hero's HP runs out, the results show and the figure goes into the
 * mode's top 5 with the hero only if it beats an entry; a retry keeps the mode, and the records
 * screen shows the stored table.
 */
public class ChallengeEndTest
{
    private static final String MENU = "game.MainMenuScreen";

    /** Sets the run's kills, lets the enemies take the hero's last HP and waits for the results. */
    private static void fall(Battle b, int kills) throws Exception
    {
        Emulator e = b.e;
        e.waitUntil("the first wave", () -> b.activeUnits() == 4);
        // killCount is a short field, so a plain int would not pass the reflective set.
        e.set(Battle.HERO, "killCount", (short) kills);
        // With one HP left, the next enemy hit ends the run.
        Battle.set(b.hero(), "hp", 1);
        e.waitUntil("the results", () -> (Boolean) e.get(Battle.SCENE, "challengeOver"));
        // The results rows show over frames; counts[1] reaching 18 is taken as the rows being
        // done.
        e.waitUntil("the results' rows", () -> ((int[]) e.get("game.UiHelper", "counts"))[1] >= 18);
    }

    @Test
    public void theFigureEntersTheTableOnlyIfItBeatsAnEntry() throws Exception
    {
        Battle b = Battle.challenge(0);
        Emulator e = b.e;
        short[] table = (short[]) e.get(MENU, "killCounts");
        boolean[] heroes = (boolean[]) e.get(MENU, "recordByZhaoYun");
        // This is a full table with a gap between 8 and 6. 7 kills go in at index 2, pushing 6 and
        // 5 down and dropping 4.
        short[] before = {9, 8, 6, 5, 4};
        System.arraycopy(before, 0, table, 0, 5);
        // The flag is cleared so that the true after the fall comes from the new entry; the
        // shifted old flag lands at 3.
        heroes[2] = false;
        fall(b, 7);
        assertArrayEquals(new short[] {9, 8, 7, 6, 5}, table);
        assertTrue(heroes[2]);
        assertFalse(heroes[3]);
        // 130 + 64 = 194: two bytes from offset 12.
        assertEquals(7, e.stored(130 + (4 << 4)));
        e.assertNoException();

        // Retry: the same mode, a fresh run; 3 kills beat no entry.
        e.press(Emulator.LEFT_SOFT);
        // All three conditions must hold, so the checks below see the new run, not the ended one.
        e.waitUntil("the retry", () -> e.getInt("game.MainScreen", "previousScreen") == 6 && b.hero() != null
                && !(Boolean) e.get(Battle.SCENE, "challengeOver"));
        // The retry keeps mode 0 and resets the kill count.
        assertEquals(0, e.getInt("game.StatusScreen", "stage"));
        assertEquals(0, e.getInt(Battle.HERO, "killCount"));
        fall(b, 3);
        // 3 beats no entry, so the table is unchanged.
        assertArrayEquals(new short[] {9, 8, 7, 6, 5}, table);

        // Back to the challenge menu on that mode, then the records screen shows the stored table.
        e.press(Emulator.RIGHT_SOFT);
        e.waitFor("game.MainScreen", "currentScreen", 4);
        e.toScreen(13);
        // The challenge menu reopens with its cursor on the mode just played.
        assertEquals(0, e.cursor(0));
        e.press(Emulator.LEFT, Emulator.SELECT);
        e.toScreen(0);
        e.press(Emulator.RIGHT, Emulator.SELECT);
        e.toScreen(14);
        // The table is read afresh after the screen changes, so whichever array the records screen
        // uses must hold the same figures.
        assertArrayEquals(new short[] {9, 8, 7, 6, 5}, (short[]) e.get(MENU, "killCounts"));
        assertTrue(((boolean[]) e.get(MENU, "recordByZhaoYun"))[2]);
        e.assertNoException();
    }
}
