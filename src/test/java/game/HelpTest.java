/*
 * Opens help from main menu entry 5 (two LEFTs from entry 0), opens the second of three topics,
 * backs out to the list and then to the menu.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Help: the topics of the raw pack's help table, each opening its page. */
public class HelpTest
{
    private static final String UI = "game.UiHelper";

    @Test
    public void topicListOpensTheChosenTopic() throws Exception
    {
        Emulator e = Emulator.start(false);
        e.toMainMenu(Emulator.RIGHT_SOFT);
        e.press(Emulator.LEFT, Emulator.LEFT, Emulator.SELECT);
        e.toScreen(12);
        assertEquals(3, e.getInt(UI, "menuCount"));
        e.press(Emulator.DOWN, Emulator.SELECT);
        assertEquals(Boolean.FALSE, e.get(UI, "menuFlag"));
        // Opening topic 1 clears menuFlag and switches the list to start at menuTop 6 with 2 rows.
        assertEquals(6, e.getInt(UI, "menuTop"));
        assertEquals(2, e.getInt(UI, "menuCount"));
        e.press(Emulator.RIGHT_SOFT);
        assertEquals(Boolean.TRUE, e.get(UI, "menuFlag"));
        // Back on the topic list, the cursor in slot 1 still marks topic 1.
        assertEquals(1, e.cursor(1));
        e.press(Emulator.RIGHT_SOFT);
        e.toScreen(0);
        // The main cursor returns on the help entry, 5.
        assertEquals(5, e.cursor(0));
        e.assertNoException();
    }
}
