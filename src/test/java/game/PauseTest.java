/*
 * Answers the sound question with the left soft key so music plays, then calls pauseApp and checks
 * the pause screen. The canvas's current music moves into MainScreen.pausedMusic, the left soft
 * key neither resumes nor advances the intro, and the right soft key clears paused and restores
 * the same music object.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pause and resume: pauseApp shows the pause screen, the right soft key resumes the music. */
public class PauseTest
{
    private static final String CANVAS = "app.engine.core.GameCanvas";

    @Test
    public void rightSoftKeyResumesAndRestartsTheMusic() throws Exception
    {
        Emulator e = Emulator.start(false);
        e.waitUntil("the sound question", () -> e.introState() == 0);
        e.press(Emulator.LEFT_SOFT);
        e.waitUntil("the logo animation", () -> e.introState() > 0);
        Object music = e.get(CANVAS, "currentMusic");
        assertNotNull(music);
        e.pause();
        e.waitUntil("the pause screen", () -> ((Boolean) e.get(CANVAS, "paused")).booleanValue());
        // Kept to show that the left soft key changes nothing behind the pause screen.
        int state = e.introState();
        assertNull(e.get(CANVAS, "currentMusic"));
        assertSame(music, e.get("game.MainScreen", "pausedMusic"));
        e.press(Emulator.LEFT_SOFT);
        assertTrue(((Boolean) e.get(CANVAS, "paused")).booleanValue());
        assertEquals(state, e.introState());
        e.press(Emulator.RIGHT_SOFT);
        assertEquals(Boolean.FALSE, e.get(CANVAS, "paused"));
        assertSame(music, e.get(CANVAS, "currentMusic"));
    }
}
