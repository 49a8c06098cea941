/*
 * Plays the opening battle into area 1, where a general's intro dialog pauses the fight, then
 * pages through it and fights him. Battle helpers break the gate, fight until exit 0 opens, walk
 * toward it and hold RIGHT until the stage index is 1. The dialog is read through UiHelper's text
 * and top-line fields, and the final checks count the slain general and look for a type 6 item in
 * area 1.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Area 1's general 韩浩: his intro dialog holds the battle, page by page, then he fights and drops his treasure. */
public class StoryGeneralTest
{
    @Test
    public void theGeneralsDialogPagesThenHeFightsAndCounts() throws Exception
    {
        Battle b = Battle.start();
        Emulator e = b.e;
        b.breakGate();
        b.fight(() -> b.exits(0) != 0);
        b.goTo(50, 26);
        // Holding RIGHT for 2.5 seconds carries the hero through area 0's opened exit.
        e.hold(Emulator.RIGHT, 2500);
        e.waitUntil("area 1", () -> b.stage() == 1);
        b.fight(() -> e.get(Battle.SCENE, "waitingInput") == Boolean.TRUE);
        Object general = null;
        for (Object u : b.units()) {
            // Keeps the last active unit with role type 5 or more, so if several qualify the later
            // one in the list wins.
            general = Battle.flag(u, "active") && Battle.of(u, "roleType") >= 5 ? u : general;
        }
        assertTrue(general != null);
        // counts[0] reaching 2 marks the first page as shown before its line is read.
        e.waitUntil("the first page", () -> ((int[]) e.get("game.UiHelper", "counts"))[0] >= 2);
        assertEquals("敌军来袭！", line(e));
        Object held = general;
        int x = Battle.of(held, "posX");
        e.press('5');
        assertEquals("众将士，随我迎战！", line(e));
        assertTrue(e.get(Battle.SCENE, "waitingInput") == Boolean.TRUE);
        // Between pages the battle is held, so the general's x must not have changed since before
        // the first press.
        assertEquals(x, Battle.of(held, "posX"));
        e.press('5');
        // The second press ends the dialog and releases the battle.
        assertFalse(e.get(Battle.SCENE, "waitingInput") == Boolean.TRUE);
        b.fight(() -> b.exits(1) != 0);
        assertEquals(1, e.getInt(Battle.HERO, "generalsSlain"));
        // He drops his treasure, 御酒 (type 6), where he falls.
        boolean dropped = false;
        for (Object o : b.items(1)) {
            dropped |= Battle.of(o, "type") == 6;
        }
        assertTrue(dropped);
        e.assertNoException();
    }

    /** The first line of the dialog's page. */
    private static String line(Emulator e) throws Exception
    {
        Object text = e.get("game.UiHelper", "menuText");
        // Reads the line at index menuTop, the first line shown on the current page.
        return (String) text.getClass().getMethod("getLine", int.class).invoke(text, e.getInt("game.UiHelper", "menuTop"));
    }
}
