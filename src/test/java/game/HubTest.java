/*
 * Walks from main menu entry 0 through screens 5, 6 and 7 to the hub, screen 8, with unlockLevel
 * set to 2 before the choice on screen 5. It then buys a weapon, fills treasure slots and starts
 * the story battle, checking each result in the record store through stored(key).
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pre-battle hub: weapons, treasures and "start", each change saved (诸葛亮's block, keys + 912). */
public class HubTest
{
    private static final String HERO = "game.BattleScreen";

    @Test
    public void weaponsTreasuresAndStartAreSaved() throws Exception
    {
        Emulator e = Emulator.start(false);
        e.toMainMenu(Emulator.RIGHT_SOFT);
        e.press(Emulator.SELECT);
        e.toScreen(5);
        e.set("game.MainMenuScreen", "unlockLevel", (byte) 2);
        e.press(Emulator.RIGHT, Emulator.SELECT);
        e.toScreen(6);
        e.press(Emulator.RIGHT, Emulator.SELECT);
        e.toScreen(7);
        e.press(Emulator.SELECT);
        e.toScreen(8);
        // The hub opens with its cursor on entry 2; two UPs then reach entry 0, the weapons.
        assertEquals(2, e.cursor(0));

        // weapons: weapon 1 costs 800 spirit and needs material bit 1
        e.set(HERO, "mp", 799);
        // mp 799 is one short of the 800 cost, so the first buy must leave weaponFlags at 17 and
        // mp unchanged.
        e.set(HERO, "unlockedFlags", (byte) 2);
        e.press(Emulator.UP, Emulator.UP, Emulator.SELECT);
        e.toScreen(9);
        e.press(Emulator.RIGHT, Emulator.SELECT);
        assertEquals(17, e.getInt(HERO, "weaponFlags"));
        assertEquals(799, e.getInt(HERO, "mp"));
        e.set(HERO, "mp", 1000);
        // Now the mp is enough but unlockedFlags lacks bit 1 (value 2), so the buy is refused
        // again.
        e.set(HERO, "unlockedFlags", (byte) 1);
        e.press(Emulator.SELECT);
        assertEquals(17, e.getInt(HERO, "weaponFlags"));
        assertEquals(1000, e.getInt(HERO, "mp"));
        e.set(HERO, "unlockedFlags", (byte) 2);
        e.press(Emulator.SELECT);
        // Both conditions hold: key 2033, one byte at offset 127, becomes 0x23, and key 2116, four
        // big-endian bytes at offset 132, holds 200, which is 1000 minus the 800 cost.
        assertEquals(0x23, e.stored(2033));
        assertEquals(200, e.stored(2116));
        e.press(Emulator.LEFT, Emulator.SELECT);
        // LEFT then SELECT chooses weapon 0, which turns the byte into 0x13.
        assertEquals(0x13, e.stored(2033));

        // treasures: only owned ones (level > 0) go into a slot, and one at most once
        e.press(Emulator.RIGHT_SOFT);
        e.toScreen(8);
        ((byte[]) e.get(HERO, "equipLevels"))[2] = 1;
        e.press(Emulator.DOWN, Emulator.SELECT);
        e.toScreen(10);
        e.press(Emulator.SELECT, Emulator.RIGHT, Emulator.RIGHT, Emulator.SELECT);
        // Key 2321 is the first slot, one byte at offset 145, and now holds treasure 2.
        assertEquals(2, e.stored(2321));
        e.press(Emulator.RIGHT, Emulator.SELECT, Emulator.RIGHT, Emulator.SELECT);
        // Treasure 2 already fills a slot, so the second slot stays empty (-1).
        assertEquals(-1, ((byte[]) e.get(HERO, "equipped"))[1]);
        e.press(Emulator.SELECT, Emulator.LEFT, Emulator.SELECT);
        // Moving the treasure empties the first slot and puts 2 in the second, key 2337 at offset
        // 146.
        assertEquals(-1, e.stored(2321));
        assertEquals(2, e.stored(2321 + 16));

        // start: saves the hero and the chapter and requests the story battle
        e.press(Emulator.RIGHT_SOFT);
        e.toScreen(8);
        e.assertNoException();
        e.press(Emulator.DOWN, Emulator.SELECT);
        // Either screen field may show 5, since the switch can still be pending when read.
        e.waitUntil("the story battle", () -> e.getInt("game.MainScreen", "currentScreen") == 5
                || e.getInt("game.MainScreen", "pendingScreen") == 5);
        // Keys 33 and 49 are single bytes at offsets 2 and 3, and both hold 1 after the start.
        assertEquals(1, e.stored(33));
        assertEquals(1, e.stored(49));
        // Starting the story battle makes no platform request and does not quit.
        assertTrue(e.requests.isEmpty());
    }
}
