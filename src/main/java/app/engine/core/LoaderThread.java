package app.engine.core;

import game.MainScreen;

/** Runs one step of the loading screen's work off the game loop. */
public final class LoaderThread implements Runnable
{
    private final MainScreen screen;

    public LoaderThread(MainScreen screen)
    {
        this.screen = screen;
    }

    public final void run()
    {
        try {
            screen.runLoader();
        } finally {
            // Runs even when runLoader throws, so a failed step still clears the loader.
            MainScreen.resetLoader();
        }
    }
}
