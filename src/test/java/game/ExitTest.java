/*
 * Opens the exit dialog from the main menu and drives its soft keys, checked through the requests
 * list that the emulator's proxy fills. The right soft key returns to the menu; the left soft key
 * moves to the last page, where right soft quits and left soft requests a URL and then quits.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** Exit: 确认退出？ 是/否, then the last page, whose soft keys quit or open the URL and quit. */
public class ExitTest
{
    /**
     * Expects the main cursor on entry 0: LEFT wraps to entry 6, the exit. Returns the canvas's
     * mainScreen object, whose stage field the test reads.
     */
    private static Object exitDialog(Emulator e) throws Exception
    {
        e.press(Emulator.LEFT, Emulator.SELECT);
        e.toScreen(126);
        return e.get("app.engine.core.GameCanvas", "mainScreen");
    }

    @Test
    public void noReturnsToTheMenuYesThenRightSoftKeyQuits() throws Exception
    {
        Emulator e = Emulator.start(false);
        e.toMainMenu(Emulator.RIGHT_SOFT);
        exitDialog(e);
        e.press(Emulator.RIGHT_SOFT);
        e.toScreen(0);
        Object dialog = exitDialog(e);
        e.press(Emulator.LEFT_SOFT);
        // The first left soft key only moves the dialog to stage 1; nothing is requested until a
        // soft key is pressed on that page.
        assertEquals(1, ((Integer) e.get(dialog, "stage")).intValue());
        assertEquals(Collections.emptyList(), e.requests);
        e.press(Emulator.RIGHT_SOFT);
        assertEquals(Arrays.asList("quit"), e.requests);
        e.assertNoException();
    }

    @Test
    public void lastPageLeftSoftKeyOpensTheUrlAndQuits() throws Exception
    {
        Emulator e = Emulator.start(false);
        e.toMainMenu(Emulator.RIGHT_SOFT);
        exitDialog(e);
        // The first left soft key opens the last page and the second records the URL and then
        // "quit", in that order.
        e.press(Emulator.LEFT_SOFT, Emulator.LEFT_SOFT);
        assertEquals(Arrays.asList("http://games.example/go", "quit"), e.requests);
        e.assertNoException();
    }
}
