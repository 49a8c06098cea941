/*
 * Checks main menu navigation: LEFT from entry 0 wraps to 6, the keypad's '6' and '4' step right
 * and left, and '5' confirms, here opening the challenge list. A second test checks the left soft
 * key on entry 3.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Main menu: left/right over the seven entries, confirm opens one; "more games" opens its URL. */
public class MenuTest
{
    @Test
    public void leftRightWrapOverSevenEntriesAndConfirmOpensTheEntry() throws Exception
    {
        Emulator e = Emulator.start(false);
        e.toMainMenu(Emulator.RIGHT_SOFT);
        e.press(Emulator.LEFT);
        assertEquals(6, e.cursor(0));
        // RIGHT from 6 wraps to 0, then '6', '6', '4' give 1, 2 and 1.
        e.press(Emulator.RIGHT, '6', '6', '4');
        assertEquals(1, e.cursor(0));
        e.press('5');
        e.toScreen(13);
        e.assertNoException();
    }

    @Test
    public void moreGamesRequestsTheChannelUrlAndKeepsRunning() throws Exception
    {
        Emulator e = Emulator.start(false);
        e.toMainMenu(Emulator.RIGHT_SOFT);
        e.press(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.LEFT_SOFT);
        // One URL is requested and no "quit" follows, so the MIDlet keeps running and still takes
        // the next key.
        assertEquals(Arrays.asList("http://games.example/gamecms/go/jpgd"), e.requests);
        e.press(Emulator.RIGHT);
        assertEquals(4, e.cursor(0));
        assertEquals(0, e.getInt("game.MainMenuScreen", "volume"));
        e.assertNoException();
    }
}
