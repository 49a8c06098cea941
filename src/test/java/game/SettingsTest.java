/*
 * Opens settings from main menu entry 4 and waits for each panel's opening band, which ends when
 * UiHelper.timerLeft for that panel turns negative. One test changes the volume and difficulty and
 * backs out, expecting both back at 0, then changes them again and confirms, expecting the store
 * and the canvas volume to follow. The other test seeds progress bytes, answers no to clearing the
 * records, then yes.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Settings: volume and difficulty, saved on confirm and restored on back; clearing the records. */
public class SettingsTest
{
    private static final String MENU = "game.MainMenuScreen";

    private static void toSettings(Emulator e) throws Exception
    {
        // Three LEFTs from entry 0 wrap round to entry 4, the settings.
        e.press(Emulator.LEFT, Emulator.LEFT, Emulator.LEFT, Emulator.SELECT);
        e.toScreen(11);
        opened(e, 0);
    }

    /** Waits for the opening band of the list (0) or of the confirmation (1) to end. */
    private static void opened(Emulator e, int panel) throws Exception
    {
        e.waitUntil("the panel", () -> ((byte[]) e.get("game.UiHelper", "timerLeft"))[panel] < 0);
    }

    @Test
    public void confirmSavesVolumeAndDifficultyBackRestoresThem() throws Exception
    {
        Emulator e = Emulator.start(false);
        e.toMainMenu(Emulator.RIGHT_SOFT);
        toSettings(e);
        e.press(Emulator.RIGHT, Emulator.RIGHT);
        // Two RIGHTs on the volume row change soundVolume to 40 at once, before any confirm.
        e.waitFor("app.engine.core.GameCanvas", "soundVolume", 40);
        e.press(Emulator.DOWN, Emulator.RIGHT, Emulator.RIGHT_SOFT);
        e.toScreen(0);
        // Backing out returns soundVolume, volume and difficulty to 0, and the main cursor to
        // entry 4.
        assertEquals(0, e.getInt("app.engine.core.GameCanvas", "soundVolume"));
        assertEquals(0, e.getInt(MENU, "volume"));
        assertEquals(0, e.getInt(MENU, "difficulty"));
        assertEquals(4, e.cursor(0));
        e.press(Emulator.SELECT);
        e.toScreen(11);
        opened(e, 0);
        e.press(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT);
        e.press(Emulator.DOWN, Emulator.LEFT, Emulator.SELECT);
        e.toScreen(0);
        // Five RIGHTs leave volume at 4 and LEFT on the difficulty row gives 2. Key 81 (offset 5)
        // stores 4, key 97 (offset 6) stores 2, and soundVolume reads 80, 20 per step as the
        // earlier 40 after two steps shows.
        assertEquals(4, e.stored(81));
        assertEquals(2, e.stored(97));
        assertEquals(80, e.getInt("app.engine.core.GameCanvas", "soundVolume"));
        e.assertNoException();
    }

    @Test
    public void clearRecordsAsksThenYesResetsTheProgressAndNoKeepsIt() throws Exception
    {
        Emulator e = Emulator.start(false);
        e.toMainMenu(Emulator.RIGHT_SOFT);
        // Seeds buffer bytes 4 (key 65) and 70 (key 1121) with values that a clear must replace.
        e.saveData()[65 >> 4] = 3;
        e.saveData()[1121 >> 4] = 0x33;
        toSettings(e);
        e.press(Emulator.UP, Emulator.SELECT);
        opened(e, 1);
        e.press(Emulator.DOWN, Emulator.SELECT);
        // DOWN then SELECT answers no: confirmDelete is false and the seeded byte at key 65 stays
        // 3.
        assertEquals(Boolean.FALSE, e.get(MENU, "confirmDelete"));
        assertEquals(3, e.saved(65));
        e.press(Emulator.UP, Emulator.SELECT);
        opened(e, 1);
        e.press(Emulator.SELECT);
        e.toScreen(0);
        // Yes stores 1 at key 65 and 0x11 (17) at key 1121, and sets unlockLevel back to 1.
        assertEquals(1, e.stored(65));
        assertEquals(17, e.stored(1121));
        assertEquals(1, e.getInt(MENU, "unlockLevel"));
        e.assertNoException();
    }
}
