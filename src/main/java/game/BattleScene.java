package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every scene that MainScreen shows: the menus, the story battle and the challenge
 * arena. The constructor runs onLoad(); MainScreen then calls onEnter() and onPaint(g) each frame
 * and onUpdate() when it leaves the scene. The static members are the battle world that the
 * player, the enemies, the effects and the targets share.
 */
public abstract class BattleScene
{
    public static BattleScreen battleField;
    public static Enemy[] units;
    public static Mud[] sprites;
    public static Target[][] tileObjects;
    public static MapObject[][] gates;
    public static byte stageIndex;
    public static byte stageID;
    public static byte[] mapData;
    public static int offsetX, offsetY, mapWidth, mapHeight;
    public static int viewX, viewY;
    public static byte[] stageEventData;
    public static short[] heroStats;
    public static short[] waypoints;
    public static byte[] bonusData;
    public static int actionTimer;
    public static boolean mirrored, typedLayout;
    public static boolean loaded;
    public static boolean needRedraw, drawingFront;
    public static boolean pendingPrompt, waitingInput;
    public static int wave;
    public static short countdown;
    public static byte killScore;
    public static int earnedMp;
    public static final int menuBottomY = 200;
    public static final int colorCursor = 0x804806;

    protected BattleScene()
    {
        try {
            onLoad();
        } catch (IOException e) {
        }
    }

    protected abstract void onPaint(Graphics g);

    protected abstract void onEnter();

    protected abstract void onUpdate();

    protected abstract void onLoad() throws IOException;

    protected final void render(Graphics g)
    {
    }

    protected final void unload(boolean all)
    {
    }

    protected final void loadMap(int logicId, int artId, int areaCount, boolean mirror) throws IOException
    {
    }

    protected final void updateState()
    {
    }

    public static void triggerEvent(byte event)
    {
    }

    public static void startBattle()
    {
    }

    public static void resetScene()
    {
    }

    public static boolean isSolid(int index)
    {
        return false;
    }

    public static boolean isPassable(int index, boolean flag)
    {
        return false;
    }

    public static int toTileIndex(int px, int py)
    {
        return -1;
    }

    public static void consumeSpawn(boolean isWall, int index)
    {
    }

    public static int getBossCount()
    {
        return 1;
    }

    public static boolean isTutorialActive()
    {
        return false;
    }

    public static boolean isTutorialSkillStep()
    {
        return false;
    }

    public static boolean isTutorialFinal()
    {
        return false;
    }

    public static boolean isTutorialBlocking()
    {
        return true;
    }
}
