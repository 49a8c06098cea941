package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The areas of chapter 0: the first one with its HUD, and leaving a cleared area. */
public class BattleAreaTest
{
    @Test
    public void firstAreaLoadsAndDrawsWithItsHud() throws Exception
    {
        // A save with 1234 spirit (key 1204, 4 bytes).
        Battle b = Battle.start(1204, 0, 1220, 0, 1236, 4, 1252, -46);
        assertEquals(0, b.stage());
        assertEquals(60, b.e.getInt(Battle.SCENE, "areaColumns"));
        assertEquals(6, b.column());
        assertEquals(26, b.row());
        assertTrue(b.facingRight());
        assertEquals(b.e.getInt(Battle.HERO, "maxHp"), b.hero("hp"));
        assertEquals(1234, b.e.getInt(Battle.HERO, "mp"));
        assertEquals(0, b.hero("gauge"));
        b.waitForColour("the bottom panel", Battle.PANEL, 120, 290, 120, 290);
        // A full HP bar spans x 53..195, so x 198 is past its end.
        b.waitForColour("the HP bar at its left end", Battle.HP, 53, 310, 53, 310);
        b.waitForColour("the HP bar at its right end", Battle.HP, 195, 310, 195, 310);
        assertNotEquals(Battle.HP, b.pixel(198, 310));
        // The gauge starts at 0, so no rage colour is drawn yet.
        assertNotEquals(Battle.RAGE, b.pixel(30, 300));
        // The top bar with the spirit total, and the floor of the area above the HUD.
        b.waitForColour("the top bar", 0x804806, 4, 0, 4, 0);
        b.waitForColour("the floor", 0x821919, 120, 200, 120, 200);
    }

    @Test
    public void clearingTheAreaOpensItsExitAndWalkingOutLoadsTheNextArea() throws Exception
    {
        Battle b = Battle.start();
        b.breakGate();
        b.e.hold(Emulator.RIGHT, 1500);
        assertEquals(0, b.exits(0));
        b.fight(() -> b.exits(0) != 0);
        // Only the exit forward (right): area 0 has no area behind it.
        assertEquals(1 << 1, b.exits(0));
        assertTrue(b.e.getInt("game.UiHelper", "bannerTimer") >= 0);
        b.goTo(50, 26);
        // Held with down so the hero keeps walking while the next area loads.
        b.down(Emulator.RIGHT);
        // The area's index changes before its map is loaded and the hero placed.
        b.e.waitUntil("area 1", () -> b.stage() == 1 && b.column() < 12);
        b.up(Emulator.RIGHT);
        assertEquals(1, b.e.getInt(Battle.SCENE, "stageID"));
        assertEquals(0, b.exits(1));
        // It comes in through its back exit (left), facing into the area.
        assertTrue(b.column() < 12);
        assertTrue(b.facingRight());
    }
}
