/*
 * Opens records from main menu entry 2 and moves over tables 0 to 3: LEFT from 0 wraps to 3, and
 * two RIGHTs pass 0 to reach 1. Back returns the main cursor to entry 2.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Records: left/right over the four top-5 tables, back to the menu. */
public class RecordsTest
{
    @Test
    public void leftRightOverTheFourTables() throws Exception
    {
        Emulator e = Emulator.start(false);
        e.toMainMenu(Emulator.RIGHT_SOFT);
        e.press(Emulator.RIGHT, Emulator.RIGHT, Emulator.SELECT);
        e.toScreen(14);
        assertEquals(0, e.cursor(0));
        e.press(Emulator.LEFT);
        assertEquals(3, e.cursor(0));
        e.press(Emulator.RIGHT, Emulator.RIGHT);
        assertEquals(1, e.cursor(0));
        e.press(Emulator.RIGHT_SOFT);
        e.toScreen(0);
        assertEquals(2, e.cursor(0));
        e.assertNoException();
    }
}
