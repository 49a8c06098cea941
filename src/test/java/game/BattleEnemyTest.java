package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first wave of chapter 0: spawned from the area's records, walking its lane, then chasing. */
public class BattleEnemyTest
{
    @Test
    public void enemiesSpawnFromTheRecordsWalkTheirLaneChaseAndHit() throws Exception
    {
        Battle b = Battle.start();
        Emulator e = b.e;
        b.breakGate();
        assertEquals(0, b.activeUnits()); // the spawn points are still far
        e.hold(Emulator.RIGHT, 1000);
        // The first wave is exactly two units.
        e.waitUntil("the first wave", () -> b.activeUnits() == 2);
        Object unit = b.nearest();
        assertEquals(2, Battle.of(unit, "roleType"));
        int x = Battle.of(unit, "posX");
        // Lane 1 leads left to column 40, then the unit chases the hero.
        e.waitUntil("the end of the lane", () -> Battle.of(unit, "moveType") == -1);
        assertTrue(Battle.of(unit, "posX") < x);
        int hp = b.hero("hp");
        e.waitUntil("a hit on the hero", () -> b.hero("hp") < hp);
        // A hit on the hero adds rage.
        assertTrue(b.hero("gauge") > 0);
        b.waitForColour("the rage gauge", Battle.RAGE, 10, 256, 64, 314);
        // At x 195 the full bar ends, so a lost hit point shows there first.
        e.waitUntil("the shorter HP bar", () -> b.pixel(195, 310) != Battle.HP);
        // The info panel shows the unit the hero hit last.
        assertEquals(-1, e.getInt("game.Enemy", "targetSlot"));
        // The hp of the first 13 unit slots, read before the fight.
        int[] before = new int[13];
        for (int i = 0; i < before.length; i++) {
            before[i] = Battle.of(b.units()[i], "hp");
        }
        b.fight(() -> e.getInt("game.Enemy", "targetSlot") >= 0);
        int slot = e.getInt("game.Enemy", "targetSlot");
        assertTrue(Battle.of(b.units()[slot], "hp") < before[slot]);
    }
}
