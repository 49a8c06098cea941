package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** The hero's attacks: the five-hit chain, musou and the magic arts. */
public class BattleAttackTest
{
    @Test
    public void holdingFireRunsTheFiveHitChainAndAKillLeavesSpirit() throws Exception
    {
        Battle b = Battle.start();
        Emulator e = b.e;
        b.breakGate();
        e.hold(Emulator.RIGHT, 1500);
        e.waitUntil("the first wave", () -> b.activeUnits() > 0);
        Object unit = b.nearest();
        int hp = Battle.of(unit, "hp");
        Set<Integer> actions = new TreeSet<>();
        long end = System.currentTimeMillis() + 60000;
        // Actions 33..37 are the five hits of the chain. Each press samples 40 × 25 ms, about one
        // second.
        while (!actions.containsAll(Set.of(33, 34, 35, 36, 37)) && System.currentTimeMillis() < end) {
            if (!b.approach(b.nearest())) {
                b.down('5');
                for (int i = 0; i < 40; i++) {
                    actions.add(b.hero("actionType"));
                    Thread.sleep(25);
                }
                b.up('5');
            }
        }
        assertTrue(actions.toString(), actions.containsAll(Set.of(33, 34, 35, 36, 37)));
        // The hit may have killed the unit before its hp was read again.
        assertTrue(Battle.of(unit, "hp") < hp || !Battle.flag(unit, "active"));
        assertTrue(e.getInt(Battle.HERO, "maxCombo") >= 3);
        b.fight(() -> e.getInt(Battle.HERO, "killCount") > 0);
        e.waitUntil("the spirit of the kill", () -> e.getInt(Battle.HERO, "mp") > 0);
        // A critical hit comes at the hero's level in percent: about half of the tries at 50.
        int hits = 0;
        for (int i = 0; i < 2000; i++) {
            hits += (Boolean) e.call("game.UiHelper", "percentChance", 50) ? 1 : 0;
        }
        // 800 of 2000 is 40%, leaving room for chance below the expected half.
        assertTrue(hits + " of 2000", hits > 800);
    }

    @Test
    public void musouSpendsAChargeAndArtsAreChosenAndCast() throws Exception
    {
        // A save with one musou charge (key 1105), arts 0 and 2 in stock (key 929) and art 0 chosen.
        Battle b = Battle.start(1105, 1, 929, 2, 929 + 32, 1, 1089, 0);
        Emulator e = b.e;
        // The array is kept, not copied here, so later reads see the casts use it up.
        byte[] stock = (byte[]) e.get(Battle.HERO, "artStock");
        e.press('9');
        assertEquals(13, b.hero("actionType"));
        assertEquals(0, e.getInt(Battle.HERO, "currentStage"));
        e.waitUntil("the end of musou", () -> b.hero("actionType") == 30);
        e.press('7');
        assertEquals(30, b.hero("actionType")); // no charge left
        e.press('3');
        e.waitUntil("art 2 chosen", () -> e.getInt(Battle.HERO, "selectedArt") == 2);
        e.press('1');
        e.waitUntil("art 0 chosen", () -> e.getInt(Battle.HERO, "selectedArt") == 0);
        e.press('0');
        // The action is 14 plus the art: art 2 gives 16 below.
        assertEquals(14, b.hero("actionType"));
        assertEquals(1, stock[0]);
        e.waitUntil("the end of the art", () -> b.hero("actionType") == 30);
        e.press('3');
        e.waitUntil("art 2 chosen", () -> e.getInt(Battle.HERO, "selectedArt") == 2);
        e.press('0');
        assertEquals(16, b.hero("actionType"));
        assertEquals(0, stock[2]);
        assertEquals(0, e.getInt(Battle.HERO, "selectedArt")); // the chosen art ran out
        // Wine worth 1000, with a rage bonus, on a high gauge fills a charge and carries the rest,
        // less than a full gauge.
        Battle.set(b.hero(), "gauge", (short) 900);
        ((byte[]) e.get(Battle.HERO, "equipBonus"))[0] = 1;
        // Item type 5, the top of the food and wine range.
        b.hero().getClass().getMethod("useItem", byte.class).invoke(b.hero(), (byte) 5);
        assertEquals(1, e.getInt(Battle.HERO, "currentStage"));
        assertTrue(b.hero("gauge") < 1000);
    }
}
