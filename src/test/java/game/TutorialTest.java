/*
 * Starts the tutorial battle and steps through its two lessons. An attack press during the
 * movement lesson must not set action type 33, and moving right advances tutorialStep to 1. A
 * second attack after the panel colour shows ends the lesson at -1. The finished tutorial is kept
 * both in saved slot 17 and in UiHelper's tutorialDone.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** The first story battle: the movement lesson holds the attack back, then the attack lesson. */
public class TutorialTest
{
    @Test
    public void moveThenAttackThenTheFlagIsSaved() throws Exception
    {
        Battle b = Battle.start(true);
        Emulator e = b.e;
        assertEquals(0, e.getInt(Battle.SCENE, "tutorialStep"));
        e.press('5');
        assertNotEquals(33, b.hero("actionType"));
        e.hold(Emulator.RIGHT, 400);
        assertEquals(1, e.getInt(Battle.SCENE, "tutorialStep"));
        b.waitForColour("the attack lesson, the HUD still drawn", Battle.PANEL, 120, 290, 120, 290);
        e.press('5');
        e.waitUntil("the lesson's end", () -> e.getInt(Battle.SCENE, "tutorialStep") == -1);
        assertEquals(1, e.stored(17));
        assertEquals(Boolean.TRUE, e.get("game.UiHelper", "tutorialDone"));
        e.assertNoException();
    }
}
