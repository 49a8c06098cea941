/*
 * Battle scene whose map depends on stage; painting, leaving and updating go straight to
 * BattleScene.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class StatusScreen extends BattleScene
{
    public static byte stage;

    public StatusScreen()
    {
    }

    protected final void onPaint(Graphics g)
    {
        super.render(g);
    }
    
    protected final void onLeave()
    {
        super.unload(true);
    }

    protected final void onLoad()
        throws IOException
    {
        // Coming back from screen 6 keeps the previous stage; otherwise the stage is taken from
        // UiHelper.animPos[0].
        stage = (byte)(MainScreen.previousScreen == 6 ? stage : UiHelper.animPos[0]);
        // Stages 0 and 1 give 68 and 209, and stage 2 and up give 69 and 228.
        super.loadMap(68 + (stage >= 2 ? 1 : 0), stage >= 2 ? 228 : 209, 1, false);
    }
    
    protected final void onUpdate()
    {
        super.updateState();
    }
    
}
