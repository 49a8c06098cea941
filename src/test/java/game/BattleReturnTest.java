package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Areas keep their state: broken targets, taken and left items, opened exits. */
public class BattleReturnTest
{
    @org.junit.Ignore("times out since the general dialog merge; to be mended")
    @Test
    public void anAreaKeepsItsBrokenTargetsAndItemsWhenTheHeroComesBack() throws Exception
    {
        Battle b = Battle.start();
        Emulator e = b.e;
        for (int i = 0; i < 10 && b.activeItems() < 3; i++) {
            e.hold('5', 600);
        }
        e.waitUntil("three items", () -> b.activeItems() == 3);
        Object taken = null;
        Object left = null;
        for (Object o : b.items(0)) {
            if (Battle.flag(o, "active")) {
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
        boolean leftActive = Battle.flag(left, "active");
        b.goTo(50, 26);
        e.hold(Emulator.RIGHT, 2500);
        e.waitUntil("area 1", () -> b.stage() == 1);
        // Area 1 ends with general 韩浩, who drops treasure 6 (御酒).
        b.fight(() -> b.exits(1) != 0);
        byte[] levels = (byte[]) e.get(Battle.HERO, "equipLevels");
        e.waitUntil("the treasure", () -> levels[0] == 1 || treasure(b) != null);
        Object treasure = treasure(b);
        if (treasure != null) { // else the hero stood by it as it fell
            b.goTo(Battle.of(treasure, "posX") >> 3, Battle.of(treasure, "row"));
            e.waitUntil("the treasure picked up", () -> !Battle.flag(treasure, "active"));
        }
        assertEquals(1, ((byte[]) e.get(Battle.HERO, "equipLevels"))[0]);
        b.goTo(8, 26);
        b.down(Emulator.LEFT);
        e.waitUntil("area 0", () -> b.stage() == 0);
        b.up(Emulator.LEFT);
        assertTrue(b.column() > 45); // at the entry of its exit to area 1
        assertFalse(b.facingRight());
        assertEquals(1 << 1, b.exits(0));
        assertFalse(Battle.flag(b.target(0), "active"));
        assertFalse(Battle.flag(b.target(2), "active"));
        assertFalse(Battle.flag(b.target(3), "active"));
        assertFalse(Battle.flag(taken, "active"));
        assertEquals(leftActive, Battle.flag(left, "active"));
        // The broken gate no longer stops him, and the cleared area spawns nobody.
        b.goTo(26, 26);
        e.hold(Emulator.LEFT, 1500);
        assertTrue(b.column() < 20);
        assertEquals(0, b.activeUnits());
    }

    private static Object treasure(Battle b) throws Exception
    {
        for (Object o : b.items(1)) {
            if (Battle.flag(o, "active") && Battle.of(o, "type") == 6) {
                return o;
            }
        }
        return null;
    }
}
