/*
 * Brings the hero down at once by triggering event 0 and waits for ending 1, the lose screen. It
 * then checks that holding RIGHT no longer moves the hero. From there each test presses one soft
 * key: the left one must build a new battle at stage 0 on screen 5, and the right one must pass
 * through screen 4 to screen 6.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/** The hero down: the lose screen, then retry the chapter (left soft key) or the menu (right). */
public class StoryLoseTest
{
    @Test
    public void retryStartsTheChapterAgain() throws Exception
    {
        Battle b = lose();
        Object hero = b.hero();
        b.e.press(Emulator.LEFT_SOFT);
        // A new battle is recognised by a hero object different from the one that fell.
        b.e.waitUntil("a new battle", () -> b.hero() != null && b.hero() != hero);
        assertNotSame(hero, b.hero());
        assertEquals(5, b.e.getInt("game.MainScreen", "currentScreen"));
        assertEquals(0, b.stage());
        assertEquals(0, b.e.getInt(Battle.SCENE, "ending"));
        b.e.assertNoException();
    }

    @Test
    public void backGoesToTheChapterList() throws Exception
    {
        Battle b = lose();
        b.e.press(Emulator.RIGHT_SOFT);
        b.e.waitFor("game.MainScreen", "currentScreen", 4);
        b.e.toScreen(6);
        b.e.assertNoException();
    }

    private static Battle lose() throws Exception
    {
        Battle b = Battle.start();
        b.e.call(Battle.SCENE, "triggerEvent", (byte) 0);
        b.e.waitUntil("the lose screen", () -> b.e.getInt(Battle.SCENE, "ending") == 1);
        int x = b.column();
        b.e.hold(Emulator.RIGHT, 600);
        assertEquals(x, b.column()); // the battle holds
        return b;
    }
}
