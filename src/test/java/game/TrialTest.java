/*
 * Takes the hub into chapter 1 behind the trial and drives MainScreen's screenState through the
 * activation screens with soft keys: 64, then 67, 68 and 66. The pay session answers unpaid unless
 * a test sets PaySession.paid first. Unpaid, retry goes round to 67, and back leaves for the menu
 * with no battle field left. Paid, it stores 1 at slot 2753 and continues into chapter 1 with
 * saved level 1.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Chapter 1 behind the trial: the activation screens 64, 67, 68, 65 and 66 over the hub. */
public class TrialTest
{
    private static final String MAIN = "game.MainScreen";

    @Test
    public void unpaidRetryGoesRoundAgainAndBackReturnsToTheMenu() throws Exception
    {
        Emulator e = toPurchase();
        e.press(Emulator.LEFT_SOFT);
        assertEquals(66, e.getInt(MAIN, "screenState"));
        e.press(Emulator.LEFT_SOFT); // 重试
        assertEquals(67, e.getInt(MAIN, "screenState"));
        // From 67, two LEFT presses go 68 then 66 again, and RIGHT there chooses back.
        e.press(Emulator.LEFT_SOFT, Emulator.LEFT_SOFT, Emulator.RIGHT_SOFT); // 返回
        e.waitFor(MAIN, "currentScreen", 4);
        e.toScreen(0);
        assertEquals(false, e.get("app.engine.core.GameCanvas", "dirty"));
        assertNull(e.get(Battle.SCENE, "battleField"));
        e.assertNoException();
    }

    @Test
    public void paidContinuesIntoTheBattleAndIsSaved() throws Exception
    {
        Emulator e = toPurchase();
        // Set before the next LEFT press so that submitting from the purchase page finds the
        // session paid.
        e.set("app.engine.core.PaySession", "paid", true);
        e.press(Emulator.LEFT_SOFT);
        assertEquals(66, e.getInt(MAIN, "screenState"));
        assertEquals(1, e.stored(2753));
        e.press(Emulator.LEFT_SOFT); // 继续
        e.waitUntil("chapter 1", () -> e.getInt(MAIN, "currentScreen") == 5 && e.get(Battle.SCENE, "battleField") != null);
        assertEquals(1, e.getInt("game.MainMenuScreen", "savedLevel"));
        e.assertNoException();
    }

    /** From the hub of chapter 1, "start", then the intro and the trial's end to the purchase page. */
    private static Emulator toPurchase() throws Exception
    {
        Emulator e = Emulator.start(false);
        e.toMainMenu(Emulator.RIGHT_SOFT);
        e.press(Emulator.SELECT);
        e.toScreen(5);
        // Unlock level 2 makes the second chapter selectable, which the RIGHT press below picks.
        e.set("game.MainMenuScreen", "unlockLevel", (byte) 2);
        e.press(Emulator.SELECT);
        e.toScreen(6);
        e.press(Emulator.RIGHT, Emulator.SELECT);
        e.toScreen(7);
        e.press(Emulator.SELECT);
        e.toScreen(8);
        e.press(Emulator.SELECT);
        // The intro counts as shown only once screenState is 64 and the canvas is marked dirty;
        // the current screen is then 4, not the battle.
        e.waitUntil("the activation intro", () -> e.getInt(MAIN, "screenState") == 64
                && e.get("app.engine.core.GameCanvas", "dirty") == Boolean.TRUE);
        assertEquals(4, e.getInt(MAIN, "currentScreen"));
        e.press(Emulator.LEFT_SOFT);
        assertEquals(67, e.getInt(MAIN, "screenState"));
        e.press(Emulator.LEFT_SOFT);
        assertEquals(68, e.getInt(MAIN, "screenState"));
        return e;
    }
}
