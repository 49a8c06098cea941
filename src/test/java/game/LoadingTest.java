package game;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Loading: the bar fills while the packs load, the title shows, any key reaches the main menu. */
public class LoadingTest
{
    @Test
    public void loadingBarFillsThenTitleThenAnyKeyReachesTheMenu() throws Exception
    {
        Emulator e = Emulator.start(false);
        e.waitUntil("the sound question", () -> e.introState() == 0);
        e.press(Emulator.RIGHT_SOFT);
        e.waitFor("game.MainScreen", "currentScreen", 1);
        Object screen = e.get("app.engine.core.GameCanvas", "mainScreen");
        // loadProgress at 150 or more is taken as a full bar.
        e.waitUntil("the bar to fill", () -> ((Integer) e.get(screen, "loadProgress")).intValue() >= 150);
        assertNotNull(e.get("game.UiHelper", "menuPack"));
        assertNotNull(e.get("game.UiHelper", "palettes"));
        // A digit key shows that any key passes the title, not only select.
        e.passTitle('7');
        e.waitFor("game.MainMenuScreen", "currentScreen", 0);
    }
}
