/*
 * Walks from the main menu into the mode list and out, back in to a mode's hero screen and out,
 * then picks mode 2 and a hero. Confirming the hero switches MainScreen to screen 6 with
 * StatusScreen.stage 2.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Challenge: one of the four modes, then the hero, which requests the challenge battle. */
public class ChallengeMenuTest
{
    @Test
    public void modeThenHeroRequestsTheChallengeBattle() throws Exception
    {
        Emulator e = Emulator.start(false);
        e.toMainMenu(Emulator.RIGHT_SOFT);
        e.press(Emulator.RIGHT, Emulator.SELECT);
        e.toScreen(13);
        e.press(Emulator.LEFT, Emulator.SELECT);
        e.toScreen(0);
        // Leaving the mode list keeps the main menu cursor on the challenge entry, 1.
        assertEquals(1, e.cursor(0));
        e.press(Emulator.SELECT);
        e.toScreen(13);
        e.press(Emulator.RIGHT_SOFT, Emulator.RIGHT, Emulator.RIGHT, Emulator.SELECT);
        e.toScreen(15);
        e.press(Emulator.RIGHT_SOFT);
        e.toScreen(13);
        e.press(Emulator.RIGHT, Emulator.RIGHT, Emulator.SELECT);
        e.toScreen(15);
        e.assertNoException();
        e.press(Emulator.RIGHT, Emulator.SELECT);
        e.waitFor("game.MainScreen", "currentScreen", 6);
        assertEquals(2, e.getInt("game.StatusScreen", "stage"));
        // stored(33) reads the single byte at record offset 2 (33 >> 4), since 33 & 15 is 1.
        assertEquals(1, e.stored(33));
    }
}
