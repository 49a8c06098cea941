/*
 * Walks the main menu into the chapter list with chapters unlocked by setting fields directly,
 * then moves the chapter cursor. It opens a chapter's story text and scrolls it. The saved level
 * set to 1 before entering puts the cursor at 1; after the story the saved level is 2, and the
 * list reopens with the cursor there.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Story: the hero, then an unlocked chapter, then the chapter's story text from the raw pack. */
public class StoryMenuTest
{
    private static final String MENU = "game.MainMenuScreen";

    @Test
    public void heroThenUnlockedChapterThenItsStory() throws Exception
    {
        Emulator e = Emulator.start(false);
        e.toMainMenu(Emulator.RIGHT_SOFT);
        e.press(Emulator.SELECT);
        e.toScreen(5);
        e.press(Emulator.RIGHT_SOFT);
        e.toScreen(0);
        e.press(Emulator.SELECT);
        e.toScreen(5);
        e.press(Emulator.RIGHT);
        // With unlock level 3, two RIGHT presses from cursor 1 end at 0, so the cursor wraps after
        // 2.
        e.set(MENU, "unlockLevel", (byte) 3);
        e.set(MENU, "savedLevel", (byte) 1);
        e.press(Emulator.LEFT_SOFT);
        e.toScreen(6);
        assertEquals(Boolean.TRUE, e.get("game.BattleScreen", "kongMing"));
        assertEquals(1, e.cursor(0));
        e.press(Emulator.RIGHT, Emulator.RIGHT);
        assertEquals(0, e.cursor(0));
        // LEFT from 0 wraps back to 2, and '5' opens that chapter's story, which stores 2 as the
        // saved level.
        e.press(Emulator.LEFT, '5');
        e.toScreen(7);
        assertEquals(2, e.getInt(MENU, "savedLevel"));
        assertEquals(6, e.getInt("game.UiHelper", "menuTop"));
        int y = e.getInt("game.UiHelper", "menuY");
        // Holding '5' for 800 ms must lower menuY by more than 24, scrolling the text up.
        e.hold('5', 800);
        assertTrue(y - e.getInt("game.UiHelper", "menuY") > 24);
        e.press(Emulator.RIGHT_SOFT);
        e.toScreen(6);
        assertEquals(2, e.cursor(0));
        e.assertNoException();
    }
}
