package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** The closing general down: the results, the save, the next chapter unlocked and the chapter list. */
public class StoryClearTest
{
    @Test
    public void resultsThenSaveThenTheChapterList() throws Exception
    {
        Battle b = clear();
        Emulator e = b.e;
        // Waits until at least 20 result rows are drawn before the pixels are checked.
        e.waitUntil("all the result rows", () -> ((int[]) e.get("game.UiHelper", "counts"))[1] >= 20);
        // the results over a black screen, with the top bar
        b.waitForColour("the top bar", 0x804806, 4, 0, 4, 0);
        // A point below the bar is black.
        assertEquals(0, b.pixel(120, 250));
        int mp = e.getInt(Battle.HERO, "mp");
        e.press(Emulator.SELECT);
        e.waitFor("game.MainScreen", "currentScreen", 4);
        e.toScreen(6);
        assertEquals(2, e.getInt("game.MainMenuScreen", "unlockLevel"));
        // Going back to the menus leaves the hero's spirit as the clear left it.
        assertEquals(mp, e.getInt(Battle.HERO, "mp"));
        e.assertNoException();
    }

    /** Each chapter's last area, loaded as the hub's start loads it, spawns one closing general with HP. */
    @Test
    public void everyChaptersLastAreaHasAClosingGeneralWithHp() throws Exception
    {
        Emulator e = Emulator.start(false);
        e.toMainMenu(Emulator.RIGHT_SOFT);
        e.set("app.engine.core.PaySession", "paid", true); // the chapters past the trial
        Object screens = e.get("app.engine.core.GameCanvas", "mainScreen");
        // The number of areas in each of the nine chapters; the last one has index areas[ch] - 1.
        int[] areas = {6, 8, 9, 12, 8, 12, 12, 12, 12};
        for (int ch = 0; ch < areas.length; ch++) {
            // This packs the chapter into the high bits and the area into the low four. For
            // example, chapter 2 with 9 areas gives 2 << 4 | 8 = 40.
            int here = ch << 4 | areas[ch] - 1;
            e.set("game.MainMenuScreen", "savedLevel", (byte) ch);
            e.set(Battle.SCENE, "stageIndex", (byte) (areas[ch] - 1));
            e.call("game.MainScreen", "requestScreen", 5);
            e.waitUntil("the last area", () -> e.get(Battle.SCENE, "stageEventData") != null);
            // The low four bits hold the area, so 40 & 15 = 8.
            assertEquals(here & 15, e.getInt(Battle.SCENE, "stageIndex"));
            byte[] records = (byte[]) e.get(Battle.SCENE, "stageEventData");
            int generals = 0;
            // Each record is 9 bytes. Byte 8 holds the packed chapter and area, and byte 3 holds
            // the role type, where 7 and up marks a general.
            for (int i = 0; i < records.length; i += 9) {
                if ((records[i + 8] & 0xff) == here && records[i + 3] >= 7) {
                    // The class is loaded through the game's class loader so the instance is the
                    // emulator's Enemy, not a copy loaded by the test's class loader.
                    Object general = Class.forName("game.Enemy", true, screens.getClass().getClassLoader()).newInstance();
                    Battle.set(general, "roleType", records[i + 3]);
                    Battle.set(general, "roleFeature", records[i + 4]);
                    // getHPValue is declared on Enemy's superclass and may not be public.
                    Method hp = general.getClass().getSuperclass().getDeclaredMethod("getHPValue");
                    hp.setAccessible(true);
                    assertTrue(((Integer) hp.invoke(general)).intValue() > 0);
                    generals++;
                }
            }
            // Exactly one closing general is expected per last area.
            assertEquals(1, generals);
            // Returning to the menus first lets the next requestScreen(5) load the next chapter
            // afresh.
            e.call("game.MainScreen", "requestScreen", 4);
            e.waitUntil("the menus", () -> String.valueOf(e.get(screens, "currentView")).startsWith("game.MainMenuScreen"));
        }
        e.assertNoException();
    }

    /**
     * Chapter 0's last area with 1234 spirit: its waves fought, then its closing general,
     * his HP lowered, brought down by the hero's attacks.
     */
    static Battle clear() throws Exception
    {
        Battle b = Battle.start(1204, 0, 1220, 0, 1236, 4, 1252, -46);
        Emulator e = b.e;
        // Area 0's left exit, opened, leads to the last area; the area change itself is the game's.
        ((byte[]) e.get(Battle.SCENE, "exits"))[3 * 3] = 5;
        ((byte[]) e.get(Battle.SCENE, "openExits"))[0] = 1 << 3;
        b.down(Emulator.LEFT);
        e.waitUntil("the last area", () -> b.stage() == 5);
        b.up(Emulator.LEFT);
        b.fight(() -> general(b) != null);
        Object general = general(b);
        assertEquals(0, Battle.of(general, "roleFeature"));
        // With 1 HP, a single hit brings him down.
        Battle.set(general, "hp", 1);
        b.fight(() -> e.getInt(Battle.SCENE, "ending") != 0);
        // Ending 2 marks the clear; the lose screen in StoryLoseTest waits for ending 1.
        assertEquals(2, e.getInt(Battle.SCENE, "ending"));
        assertEquals(1, e.getInt(Battle.HERO, "generalsSlain")); // his fall counts him among the generals slain
        int gained = Battle.of(b.hero(), "spiritGained");
        assertTrue(gained > 0);
        assertEquals(gained, e.getInt(Battle.SCENE, "earnedMp"));
        assertEquals(1234 + gained, e.getInt(Battle.HERO, "mp"));
        assertEquals(2, e.stored(65));
        assertEquals(1234 + gained, e.stored(1204));
        return b;
    }

    /** The active unit of the boss type 7, or null. */
    private static Object general(Battle b) throws Exception
    {
        for (Object u : b.units()) {
            if (Battle.flag(u, "active") && Battle.of(u, "roleType") == 7) {
                return u;
            }
        }
        return null;
    }
}
