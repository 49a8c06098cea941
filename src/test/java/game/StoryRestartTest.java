/*
 * Clears chapter 0 through StoryClearTest, stops that emulator and starts a new one, then reaches
 * the chapter list and the second chapter's screens. The unlock level 2 and the hero's spirit must
 * match what the clear stored, so they come back from saved data.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A cleared chapter's progress stays in the record store across a new start. */
public class StoryRestartTest
{
    @Test
    public void theNextChapterAndTheSpiritSurviveANewStart() throws Exception
    {
        Battle b = StoryClearTest.clear();
        int mp = b.e.getInt(Battle.HERO, "mp");
        b.e.stop();
        Emulator e = Emulator.start(true);
        e.toMainMenu(Emulator.RIGHT_SOFT);
        e.press(Emulator.SELECT);
        e.toScreen(5);
        e.press(Emulator.SELECT);
        e.toScreen(6);
        assertEquals(2, e.getInt("game.MainMenuScreen", "unlockLevel"));
        e.press(Emulator.RIGHT);
        assertEquals(1, e.cursor(0));
        e.press(Emulator.SELECT);
        e.toScreen(7);
        e.press(Emulator.SELECT);
        e.toScreen(8);
        assertEquals(mp, e.getInt(Battle.HERO, "mp"));
        e.assertNoException();
    }
}
