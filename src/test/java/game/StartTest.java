/*
 * Drives the game from a cold start to the sound question, where the intro state is 0, and checks
 * what each soft key leaves behind. It looks at the saved value at slot 81, the canvas volume and
 * whether intro music is set. Both tests wait for the question before pressing anything.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start: the logos, then the sound question. */
public class StartTest
{
    /**
     * Class name passed to the emulator's reflective getters for the canvas fields.
     */
    private static final String CANVAS = "app.engine.core.GameCanvas";

    @Test
    public void leftSoftKeyStoresVolumeFourAndStartsTheIntroMusic() throws Exception
    {
        Emulator e = Emulator.start(false);
        e.waitUntil("the sound question", () -> e.introState() == 0);
        e.press(Emulator.LEFT_SOFT);
        e.waitUntil("the logo animation", () -> e.introState() > 0);
        // The left key stores 4 while the live canvas volume reads 80, so the saved value and the
        // volume differ in scale.
        assertEquals(4, e.saved(81));
        assertEquals(80, e.getInt(CANVAS, "soundVolume"));
        assertNotNull(e.get(CANVAS, "currentMusic"));
    }

    @Test
    public void rightSoftKeyStoresVolumeZeroAndStaysSilent() throws Exception
    {
        Emulator e = Emulator.start(false);
        e.waitUntil("the sound question", () -> e.introState() == 0);
        // A non-soft key such as UP does not answer the question, so the intro state stays 0.
        e.press(Emulator.UP);
        assertEquals(0, e.introState());
        e.press(Emulator.RIGHT_SOFT);
        e.waitUntil("the logo animation", () -> e.introState() > 0);
        assertEquals(0, e.saved(81));
        assertEquals(0, e.getInt(CANVAS, "soundVolume"));
        assertNull(e.get(CANVAS, "currentMusic"));
        // Slot 1 must hold a non-zero value after the answer, even though slot 81 is 0.
        assertTrue(e.saved(1) != 0);
    }
}
