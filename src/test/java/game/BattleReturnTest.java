package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Areas keep their state: broken targets, taken and left items, opened exits. */
public class BattleReturnTest
{
    @Test
    public void anAreaKeepsItsBrokenTargetsAndItemsWhenTheHeroComesBack() throws Exception
    {
        Battle b = Battle.start();
        Emulator e = b.e;
        // Strikes from the start break both boxes: food or wine plus two arts.
        for (int i = 0; i < 10 && b.activeItems() < 3; i++) {
            e.hold('5', 600);
        }
        e.waitUntil("three items", () -> b.activeItems() == 3);
        Object taken = null;
        Object left = null;
        for (Object o : b.items(0)) {
            if (Battle.flag(o, "active")) {
                // Types from 17 up are arts. With two arts, the last one found is taken.
                if (Battle.of(o, "type") >= 17) {
                    taken = o;
                } else {
                    left = o; // the food or wine, two rows below the hero's way
                }
            }
        }
        Object art = taken;
        b.goTo(Battle.of(art, "posX") >> 3, Battle.of(art, "row"));
        e.waitUntil("the art picked up", () -> !Battle.flag(art, "active"));
        b.goTo(6, 26);
        b.breakGate();
        b.fight(() -> b.exits(0) != 0);
        // Read just before leaving, since the hero may pick the item up on the way out.
        boolean leftActive = Battle.flag(left, "active");
        // Through the exit to area 1 (the last one down may fall with the hero already on it).
        b.down(Emulator.RIGHT);
        // The area's index changes before its map is loaded and the hero placed.
        e.waitUntil("area 1", () -> b.stage() == 1 && b.column() < 12);
        b.up(Emulator.RIGHT);
        // Area 1 is taken as cleared, its way back open: only area 0's state is looked at.
        ((byte[]) e.get(Battle.SCENE, "openExits"))[1] = 1 << 3;
        b.down(Emulator.LEFT);
        e.waitUntil("area 0", () -> b.stage() == 0 && b.column() > 45);
        b.up(Emulator.LEFT);
        assertTrue(b.column() > 45); // at the entry of its exit to area 1
        assertFalse(b.facingRight());
        // The exit opened by the clear stays open.
        assertEquals(1 << 1, b.exits(0));
        // Target kinds 0, 2 and 3 are the gate, the food box and the art box.
        assertFalse(Battle.flag(b.target(0), "active"));
        assertFalse(Battle.flag(b.target(2), "active"));
        assertFalse(Battle.flag(b.target(3), "active"));
        assertFalse(Battle.flag(taken, "active"));
        assertEquals(leftActive, Battle.flag(left, "active"));
        // The broken gate no longer stops him, and the cleared area spawns nobody.
        b.goTo(26, 26);
        // Walking left from column 26 passes column 22, where the gate's wall stood.
        e.hold(Emulator.LEFT, 1500);
        assertTrue(b.column() < 20);
        assertEquals(0, b.activeUnits());
    }
}
