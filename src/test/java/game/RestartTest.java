/*
 * Answers the sound question with the right soft key on an empty store, copies the save buffer and
 * ends the MIDlet. A second start that keeps the store must load the same buffer before the
 * question is asked again.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The sound answer and the other settings stay in the record store across a new start. */
public class RestartTest
{
    @Test
    public void settingsSurviveANewStart() throws Exception
    {
        Emulator first = Emulator.start(false);
        first.waitUntil("the sound question", () -> first.introState() == 0);
        first.press(Emulator.RIGHT_SOFT);
        first.waitUntil("the logo animation", () -> first.introState() > 0);
        byte[] flags = first.saveData().clone();
        first.stop();

        Emulator second = Emulator.start(true);
        second.waitUntil("the sound question", () -> second.introState() == 0);
        // saved(81) reads buffer byte 5 (81 >> 4); both it and the volume are 0 after that answer.
        assertEquals(0, second.saved(81));
        assertEquals(0, second.getInt("game.MainMenuScreen", "volume"));
        assertArrayEquals(flags, second.saveData());
    }
}
