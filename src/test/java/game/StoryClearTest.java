package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The last boss down: the results, the save, the next chapter unlocked and the chapter list. */
public class StoryClearTest
{
    @Test
    public void resultsThenSaveThenTheChapterList() throws Exception
    {
        Battle b = clear();
        Emulator e = b.e;
        e.waitUntil("all the result rows", () -> ((int[]) e.get("game.UiHelper", "counts"))[1] >= 20);
        // the results over a black screen, with the top bar
        b.waitForColour("the top bar", 0x804806, 4, 0, 4, 0);
        assertEquals(0, b.pixel(120, 250));
        e.press(Emulator.SELECT);
        e.waitFor("game.MainScreen", "currentScreen", 4);
        e.toScreen(6);
        assertEquals(2, e.getInt("game.MainMenuScreen", "unlockLevel"));
        assertEquals(1300, e.getInt(Battle.HERO, "mp"));
        e.assertNoException();
    }

    /** Chapter 0 with 1234 spirit, 66 more picked up, then its last boss down. */
    static Battle clear() throws Exception
    {
        Battle b = Battle.start(1204, 0, 1220, 0, 1236, 4, 1252, -46);
        b.e.set(Battle.HERO, "mp", 1300);
        Battle.set(b.hero(), "spiritGained", 66);
        b.call("startBattle");
        b.e.waitUntil("the results", () -> b.e.getInt(Battle.SCENE, "ending") == 2);
        assertEquals(66, b.e.getInt(Battle.SCENE, "earnedMp"));
        assertEquals(2, b.e.stored(65));
        assertEquals(1300, b.e.stored(1204));
        return b;
    }
}
