package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The targets of the first area: the food box, the art box, the gate and the trap. */
public class BattleTargetTest
{
    @Test
    public void boxesDropItemsTakenStandingStillGateTakesFiveHitsTrapStrikes() throws Exception
    {
        Battle b = Battle.start();
        Emulator e = b.e;
        // The spear reaches both boxes from the start: the food box drops food or wine, the art
        // box two magic arts.
        Object food = b.target(2);
        Object arts = b.target(3);
        for (int i = 0; i < 10 && (Battle.flag(food, "active") || Battle.flag(arts, "active")); i++) {
            e.hold('5', 600);
        }
        e.waitUntil("the boxes to break", () -> !Battle.flag(food, "active") && !Battle.flag(arts, "active"));
        e.waitUntil("three items", () -> b.activeItems() == 3);
        Object item = null;
        Object art = null;
        for (Object o : b.items(0)) {
            if (Battle.flag(o, "active")) {
                // Types up to 5 are food or wine and from 17 up are arts: no item is expected
                // between.
                if (Battle.of(o, "type") <= 5) {
                    item = o;
                } else {
                    assertTrue(Battle.of(o, "type") >= 17);
                    art = o;
                }
            }
        }
        int type = Battle.of(item, "type");
        // Below full hp, so that food's healing can show.
        Battle.set(b.hero(), "hp", 100);
        // Rage counts each full stage as 1000: gauge 900 on stage 1 is 1900, so a filled charge is
        // not read as a loss.
        int before = b.hero("gauge") + 1000 * e.getInt(Battle.HERO, "currentStage");
        b.goTo(Battle.of(item, "posX") >> 3, Battle.of(item, "row"));
        Object taken = item;
        e.waitUntil("the pickup", () -> !Battle.flag(taken, "active"));
        if (type <= 3) {
            assertTrue(b.hero("hp") > 100); // food heals
        } else {
            assertTrue(b.hero("gauge") + 1000 * e.getInt(Battle.HERO, "currentStage") > before); // wine adds rage
        }
        byte[] stock = (byte[]) e.get(Battle.HERO, "artStock");
        // Type 17 is art 0, so type 19 is art 2.
        int kind = Battle.of(art, "type") - 17;
        b.goTo(Battle.of(art, "posX") >> 3, Battle.of(art, "row"));
        e.waitUntil("the art picked up", () -> stock[kind] > 0);
        // Five hits break the gate and free its cells.
        b.goTo(17, 26);
        e.hold(Emulator.RIGHT, 800);
        assertEquals(20, b.column());
        Object gate = b.target(0);
        byte[] cells = (byte[]) e.get(Battle.SCENE, "mapData");
        // The map holds 60 cells per row from row offsetY: with offsetY 20, row 26 column 22 is
        // cell 6 * 60 + 22 = 382.
        int cell = (26 - e.getInt(Battle.SCENE, "offsetY")) * 60 + 22;
        // The cell only becomes 20 once the gate is gone.
        assertTrue(cells[cell] != 20);
        int lives = 5;
        for (int i = 0; i < 30 && lives > 0; i++) {
            // Short holds so each read sees at most one life lost.
            e.hold('5', 100);
            int now = Battle.of(gate, "lives");
            assertTrue(now == lives || now == lives - 1);
            lives = now;
        }
        assertEquals(0, lives);
        e.waitUntil("the gate to go", () -> !Battle.flag(gate, "active"));
        assertEquals(20, cells[cell]);
        // The trap past the gate charges while the hero stays near, then strikes him (chapter 0:
        // savedLevel * 100 = no damage, but the knock and the rage of a hit).
        b.goTo(26, 26);
        Object trap = b.target(6);
        int rage = b.hero("gauge") + 1000 * e.getInt(Battle.HERO, "currentStage");
        e.waitUntil("the trap to charge", () -> Battle.of(trap, "state") > 0);
        e.waitUntil("the trap to strike", () -> b.hero("actionType") == 9);
        // The strike adds at least 100 rage over the value read before it.
        assertTrue(b.hero("gauge") + 1000 * e.getInt(Battle.HERO, "currentStage") >= rage + 100);
    }
}
