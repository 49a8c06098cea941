package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.engine.core.GameCanvas;
import app.resource.BinaryResource;

/**
 * Base of every scene that MainScreen shows: the menus, the story battle and the challenge
 * arena. The constructor runs onLoad(); MainScreen then calls onUpdate() and onPaint(g) each frame
 * and onLeave() when it leaves the scene. The static members are the battle world that the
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
    public static int areaColumns, areaRows;
    public static byte[] stageEventData;
    public static short[] patrolGoals;
    public static short[] waypoints;
    public static byte[] openExits;
    public static int actionTimer;
    public static boolean mirrored, typedLayout;
    public static boolean loaded;
    public static boolean needRedraw, drawingFront;
    public static boolean pendingPrompt, waitingInput;
    public static int wave;
    public static short wavesWithstood;
    public static byte troopsSpawned;
    public static int earnedMp;
    public static final int menuBottomY = 200;
    public static final int colorCursor = 0x804806;

    /** Cell codes of the collision grid; EXIT + d leads out in direction d (0 up .. 3 left). */
    private static final byte WALL = 1, GATE = 2, BOX = 3, FLOOR = 20, EXIT = 40;
    /** How near (columns) the player must come to a spawn point for its wave to start. */
    private static final int SPAWN_RANGE = 18;
    /** Generals per chapter. */
    private static final byte[] BOSSES = {3, 5, 8, 8, 6, 9, 8, 11, 12};
    /** Per direction of the current area: area step (0 no exit), entry column and row. */
    private static final byte[] exits = new byte[12];
    /** The area step of the exit the player just took, 0 on a fresh start. */
    private static byte arrival;
    /**
     * Challenge mode 3: role type and feature of each of the 17 generals Enemy names by wave % 17.
     */
    private static final byte[] GENERALS = {7, 0, 7, 1, 7, 2, 7, 3, 7, 4, 9, 0, 7, 5, 7, 6, 7, 7, 7, 8, 10, 0, 9, 0, 7, 9,
            10, 1, 7, 6, 7, 8, 9, 0};
    /** The challenge has ended: its results show until a key retries it or leaves. */
    private static boolean challengeOver;
    /** The art of the current area; its group holds the layers. */
    private ImageGroup area;
    /** The story's end: 0 while it is fought, 1 lost, 2 won (the results). */
    private static byte ending;
    /** The boss of the last area is down: the chapter is won once his fall has ended. */
    private static boolean bossDown;
    /** A general has come whose intro dialog has not been shown yet. */
    private static boolean promptOwed;
    /** The tutorial of the first area: -1 none, 0 the movement lesson, 1 the attack lesson. */
    private static byte tutorialStep = -1;

    /**
     * This runs before the subclass's field initializers, which then overwrite anything onLoad set
     * in those fields. An IOException raised before the art is loaded leaves area null, so render
     * and updateState do nothing.
     */
    protected BattleScene()
    {
        try {
            onLoad();
        } catch (IOException e) {
        }
    }

    protected abstract void onPaint(Graphics g);

    protected abstract void onUpdate();

    protected abstract void onLeave();

    protected abstract void onLoad() throws IOException;

    protected final void render(Graphics g)
    {
        if (area == null) {
            return;
        }
        // Everything is drawn again each frame, which is what a redraw request asks for.
        needRedraw = false;
        if (challengeOver) {
            GameCanvas.fillScreen(MainMenuScreen.backgroundColor);
            battleField.drawStats();
            BattleScreen.drawTopBar(true);
            MainMenuScreen.drawBottomButtons(true, (byte) 0);
            MainMenuScreen.drawBottomButtons(false, (byte) 1);
            return;
        }
        GameCanvas.fillScreen(0);
        int mirror = mirrored ? 2 : 0;
        area.drawPlain(0, 0, 0, mirror, 0);
        area.drawPlain(0, 0, 0, mirror, 1);
        // A layer without entries has no index table, and its paint methods would fail on it.
        boolean fixed = ImageGroup.resetCursor((byte) 2);
        boolean targets = ImageGroup.resetCursor((byte) 3);
        boolean front = ImageGroup.resetCursor((byte) 4);
        MapObject[] items = gates[stageIndex];
        // Rows go down the screen, so whatever stands lower is drawn over what stands higher.
        for (int row = 0; row <= areaRows; row++) {
            if (fixed) {
                area.paintLayer((byte) 2, row, 0, 0, mirror);
            }
            if (targets) {
                area.paintSprites(g, row);
            }
            // Markers of items, units and the hero go down before the bodies of the same row, so
            // bodies cover markers.
            for (int i = 0; i < items.length; i++) {
                if (items[i].active && items[i].row == row) {
                    items[i].render(true);
                }
            }
            for (int i = 0; i < units.length; i++) {
                if (units[i].active && units[i].row == row) {
                    units[i].drawSelection();
                }
            }
            if (battleField.row == row) {
                battleField.drawSelection();
            }
            for (int i = 0; i < items.length; i++) {
                if (items[i].active && items[i].row == row) {
                    items[i].render(false);
                }
            }
            for (int i = 0; i < units.length; i++) {
                if (units[i].active && units[i].row == row) {
                    units[i].draw();
                }
            }
            if (battleField.row == row) {
                battleField.draw();
            }
            for (int i = 0; i < sprites.length; i++) {
                // Effects on raised ground are skipped here and drawn after all rows, over
                // everything.
                if (sprites[i].active && sprites[i].row == row && !sprites[i].onElevation) {
                    sprites[i].paint(g);
                }
            }
            if (front) {
                area.paintLayer((byte) 4, row, 0, 0, mirror);
            }
        }
        // Effects on raised ground and those placed over the whole field, then the front parts of
        // types 2 and 3, which draw only those while drawingFront is set.
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].active && sprites[i].onElevation) {
                sprites[i].paint(g);
            }
        }
        // drawingFront is true only inside this loop. Types 2 and 3 are painted twice: the body in
        // their row, the front part here.
        drawingFront = true;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].active && (sprites[i].type == 2 || sprites[i].type == 3)) {
                sprites[i].paint(g);
            }
        }
        drawingFront = false;
        // Null when the area has no targets.
        if (tileObjects[stageIndex] != null) {
            for (int i = 0; i < tileObjects[stageIndex].length; i++) {
                tileObjects[stageIndex][i].drawIdle();
            }
        }
        // The exit arrows show only for the open exits (openExits).
        area.drawPlain(0, 0, 0, mirror, 5);
        battleField.render(g);
        if (MainScreen.currentScreen == 5) {
            drawStory();
        }
    }

    /** The general's dialog, the lose screen with its choices, or the results of a won chapter. */
    private static final void drawStory()
    {
        if (waitingInput) {
            UiHelper.drawMenu();
        }
        if (ending == 1) {
            UiHelper.drawShadowText(true, "战败", 0xffffff, 120, 140, Graphics.TOP | Graphics.HCENTER);
            UiHelper.drawShadowText(true, "重试", 0xffffff, 6, 301, Graphics.TOP | Graphics.LEFT);
            UiHelper.drawShadowText(true, "返回", 0xffffff, 234, 301, Graphics.TOP | Graphics.RIGHT);
        } else if (ending == 2) {
            GameCanvas.fillScreen(0);
            BattleScreen.drawTopBar(true);
            battleField.drawStats();
        }
    }

    /**
     * With false (a change of area) the player, the pickups and targets of every area and the
     * opened exits stay; with true (leaving the battle) everything is released.
     */
    protected final void unload(boolean all)
    {
        // Does nothing when no battle is loaded, so a second call is harmless.
        if (battleField == null) {
            return;
        }
        for (int i = 0; i < units.length; i++) {
            units[i].active = false;
        }
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].active = false;
        }
        Mud.release(false);
        Role.clearCache(false);
        if (area != null) {
            area.release();
            area = null;
        }
        UiHelper.closeMenu();
        if (!all) {
            return;
        }
        // The target and pickup images are kept across areas: the targets and pickups of an area
        // the player comes back to are not set up again.
        UiHelper.releaseTiles(Target.sprites);
        UiHelper.releaseTiles(MapObject.renderers);
        for (int i = 0; i < UiHelper.objects.length; i++) {
            UiHelper.objects[i] = null;
        }
        UiHelper.releaseItems(units);
        UiHelper.releaseItems(sprites);
        UiHelper.releaseItemGrid(gates);
        UiHelper.releaseItemGrid(tileObjects);
        Mud.release(true);
        Role.clearCache(true);
        battleField.update();
        battleField = null;
        // These must be the same packs loadMap opens when battleField is null.
        BinaryResource[] packs = {UiHelper.pack4, UiHelper.pack5, UiHelper.pack6, UiHelper.pack7, UiHelper.pack8,
                UiHelper.pack9, UiHelper.pack10, UiHelper.pack11, UiHelper.pack12, UiHelper.pltPack};
        for (int i = 0; i < packs.length; i++) {
            packs[i].release();
        }
        UiHelper.stopTimer();
        units = null;
        sprites = null;
        gates = null;
        tileObjects = null;
        openExits = null;
        mapData = null;
        stageEventData = null;
        stageIndex = stageID = 0;
        actionTimer = 0;
        pendingPrompt = waitingInput = false;
        Enemy.targetSlot = -1;
    }

    /**
     * Loads area stageIndex of a level of areaCount areas: its logic record logicId from "logic"
     * and its art, data record artId. The level's arrays and the battle's objects are made on the
     * first area.
     */
    protected final void loadMap(int logicId, int artId, int areaCount, boolean mirror) throws IOException
    {
        // gates null marks the first area of a level: the per-area arrays are sized by areaCount,
        // and a stageIndex left from a longer level falls back to 0.
        if (gates == null) {
            gates = new MapObject[areaCount][];
            tileObjects = new Target[areaCount][];
            MapObject.cycleIndex = new byte[areaCount];
            openExits = new byte[areaCount];
            Target.sprites = new ImageGroup[11];
            MapObject.renderers = new ImageGroup[18];
            if (stageIndex >= areaCount) {
                stageIndex = 0;
            }
        }
        stageID = stageIndex;
        // battleField null means a new battle. On an area change this block is skipped, so the
        // hero, the packs, the pools and the counters carry over.
        if (battleField == null) {
            UiHelper.pack4 = openPack("p4", 59);
            UiHelper.pack5 = openPack("p5", 77);
            UiHelper.pack6 = openPack("p6", 41);
            UiHelper.pack7 = openPack("p7", 38);
            UiHelper.pack8 = openPack("p8", 59);
            UiHelper.pack9 = openPack("p9", 1);
            UiHelper.pack10 = openPack("p10", 29);
            UiHelper.pack11 = openPack("p11", 28);
            UiHelper.pack12 = openPack("p12", 68);
            UiHelper.pltPack = openPack("pl", 1);
            Role.initTables();
            Mud.reset();
            sprites = new Mud[Mud.sizes[1]];
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = new Mud();
            }
            units = new Enemy[Mud.sizes[5]];
            for (int i = 0; i < units.length; i++) {
                units[i] = new Enemy();
            }
            Enemy.currentSlot = 0;
            // Generals go into slot 10, and storyFrame checks slots 10 to 12, so the units pool
            // needs at least 13 entries.
            Enemy.spawnSlot = 10;
            Enemy.waveCount = 0;
            Enemy.targetPending = false;
            BattleScreen.infoQueue = new byte[3][3];
            for (int i = 0; i < BattleScreen.infoQueue.length; i++) {
                BattleScreen.infoQueue[i][0] = BattleScreen.infoQueue[i][2] = -1;
            }
            BattleScreen.infoIndex = 0;
            Mud.markFinished();
            troopsSpawned = 0;
            earnedMp = 0;
            ending = 0;
            bossDown = false;
            promptOwed = false;
            wavesWithstood = 0;
            challengeOver = false;
            // The hero the menu chose (BattleScreen.kongMing), with the stats and items of the save.
            BattleScreen.loadSave();
            battleField = new BattleScreen();
        }
        mirrored = typedLayout = mirror;
        loaded = needRedraw = false;
        pendingPrompt = waitingInput = false;
        wave = 0;
        for (int i = 0; i < units.length; i++) {
            units[i].active = false;
        }
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].active = false;
        }
        Mud.effectCount = 0;
        Mud.paused = false;
        Enemy.troopCount = 0;
        Enemy.targetSlot = -1;

        BinaryResource logic = new BinaryResource("logic");
        // Record layout, in order: offsetX, offsetY, width and height (unsigned bytes),
        // width*height cell bytes, 4 patrol shorts, a waypoint pair count and its shorts, 12 exit
        // bytes, the start column and row, then an event count with 9 bytes per event.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(logic.getData(), logic.getOffset(logicId), logic.getLength(logicId)));
        offsetX = in.readUnsignedByte();
        offsetY = in.readUnsignedByte();
        mapWidth = in.readUnsignedByte();
        mapHeight = in.readUnsignedByte();
        mapData = new byte[mapWidth * mapHeight];
        in.readFully(mapData);
        patrolGoals = new short[4];
        for (int i = 0; i < patrolGoals.length; i++) {
            patrolGoals[i] = in.readShort();
        }
        // The count is of pairs: 3 gives 6 shorts.
        waypoints = new short[in.readUnsignedByte() << 1];
        for (int i = 0; i < waypoints.length; i++) {
            waypoints[i] = in.readShort();
        }
        in.readFully(exits);
        int x = in.readUnsignedByte();
        int y = in.readUnsignedByte();
        // Coming through an exit, the player stands at the entry of the exit that leads back.
        for (int d = 0; d < 4; d++) {
            // exits[d*3] is a signed area step. Leaving with step +1 lands at the entry of the new
            // area's exit whose step is -1.
            if (arrival != 0 && exits[d * 3] == -arrival) {
                x = exits[d * 3 + 1] & 0xff;
                y = exits[d * 3 + 2] & 0xff;
            }
        }
        // Cleared so that a later fresh load starts at the record's start cell.
        arrival = 0;
        stageEventData = new byte[in.readUnsignedByte() * 9];
        in.readFully(stageEventData);
        logic.release();

        // The area art must be the first group loaded after this: its classes build the layers,
        // and, the first time, the area's targets and pickup slots.
        ObjectGroup.resetTypeCounts(true);
        area = new ImageGroup(artId, (byte) 3, null, null);
        if (tileObjects[stageIndex] != null) {
            // Frees again the cells of the targets destroyed on an earlier visit.
            for (int i = 0; i < tileObjects[stageIndex].length; i++) {
                tileObjects[stageIndex][i].freeCells();
            }
        }
        // originX and originY serve as the area's pixel size here. An area 480 pixels wide has 60
        // columns.
        areaColumns = area.mapData.originX >> 3;
        areaRows = area.mapData.originY >> 3;
        UiHelper.cameraRect.set(0, 0, 240, 272);
        UiHelper.setScroll(0, area.mapData.originX);
        // The camera is 272 pixels high; an area shorter than that gets 0.
        battleField.maxCameraY = (short) Math.max(0, area.mapData.originY - 272);
        // Positions in the record are 8-pixel cells.
        battleField.posX = (short) (x << 3);
        battleField.posY = (short) (y << 3);
        battleField.updateRow();
        // Facing into the area (facingRight true faces +x).
        battleField.facingRight = x < areaColumns >> 1;
        battleField.playAction((byte) 30);
        battleField.resetCombo();
    }

    private static final BinaryResource openPack(String name, int count) throws IOException
    {
        BinaryResource pack = new BinaryResource(name, count, count);
        pack.closeStream();
        return pack;
    }

    /**
     * One frame: the player, the camera shake, the units, the effects, the targets and pickups,
     * then the spawner and the exits.
     */
    protected final void updateState()
    {
        if (area == null) {
            return;
        }
        if (challengeOver) {
            showResults();
            return;
        }
        actionTimer = UiHelper.wrapIndex(false, actionTimer, 0, 7, 1);
        // While the story holds the world, nothing else moves this frame.
        if (MainScreen.currentScreen == 5 && storyFrame()) {
            return;
        }
        battleField.tick();
        battleField.advanceState();
        UiHelper.updateTimer();
        boolean bossUp = false;
        for (int i = 0; i < units.length; i++) {
            units[i].tick();
            // Role types 7 and up count as bosses. A win waits until none is active, so the boss's
            // fall finishes first.
            bossUp |= units[i].active && units[i].roleType >= 7;
        }
        if (bossDown && !bossUp) {
            winChapter();
        }
        Enemy.updateWaveTimer();
        Enemy.updateTargetTimer();
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].tick();
        }
        if (tileObjects[stageIndex] != null) {
            for (int i = 0; i < tileObjects[stageIndex].length; i++) {
                tileObjects[stageIndex][i].tick();
            }
        }
        for (int i = 0; i < gates[stageIndex].length; i++) {
            gates[stageIndex][i].step();
        }
        // The story spawner stops once the area's exits have opened.
        if (MainScreen.currentScreen == 5 && openExits[stageIndex] == 0) {
            spawnNext();
        }
        if (MainScreen.currentScreen == 6) {
            spawnChallenge();
        }
        // An open exit under the player leads to the neighbouring area.
        int index = battleField.getGridIndex((byte) 0);
        // Cells 40 to 43 are exits; the direction is the cell value minus 40.
        if (index < 0 || mapData[index] < EXIT) {
            return;
        }
        int d = mapData[index] - EXIT;
        if ((openExits[stageIndex] & 1 << d) == 0) {
            return;
        }
        // stageIndex changes before unload(false) and onLoad, so loadMap reads the new area. If
        // loading fails, area is null and the battle stops updating.
        arrival = exits[d * 3];
        stageIndex = stageID = (byte) (stageIndex + arrival);
        unload(false);
        try {
            onLoad();
        } catch (IOException e) {
            area = null;
        }
    }

    /**
     * Spawns the next wave of the area's records once every unit is down and the player has come
     * within SPAWN_RANGE columns of one of its spawn points. With no wave left the exits that
     * lead to an area of this level open.
     */
    private static final void spawnNext()
    {
        for (int i = 0; i < units.length; i++) {
            if (units[i].active) {
                return;
            }
        }
        // The level is in the high nibble and the area in the low one. Level 2, area 1 matches
        // event byte 8 equal to 0x21.
        int here = MainMenuScreen.savedLevel << 4 | stageIndex;
        int column = UiHelper.shiftDown3(battleField.posX);
        boolean found = false;
        boolean near = false;
        // Event bytes: 0 wave, 3 type, 4 feature, 5 column, 6 row, 7 the value passed to spawn, 8
        // level and area.
        for (int i = 0; i < stageEventData.length; i += 9) {
            if ((stageEventData[i + 8] & 0xff) == here && stageEventData[i] == wave) {
                found = true;
                near |= Math.abs((stageEventData[i + 5] & 0xff) - column) <= SPAWN_RANGE;
            }
        }
        // No record for this wave means the area is cleared. Only exits whose step lands inside
        // the level open; with none, this check repeats each frame.
        if (!found) {
            int open = 0;
            for (int d = 0; d < 4; d++) {
                if (exits[d * 3] != 0 && UiHelper.isInRange(stageIndex + exits[d * 3], 0, gates.length - 1)) {
                    open |= 1 << d;
                }
            }
            if (open != 0) {
                openExits[stageIndex] = (byte) open;
                UiHelper.bannerTimer = 0;
            }
            return;
        }
        // All records of the wave spawn together once any one of them is near enough.
        if (!near) {
            return;
        }
        for (int i = 0; i < stageEventData.length; i += 9) {
            if ((stageEventData[i + 8] & 0xff) == here && stageEventData[i] == wave) {
                byte type = stageEventData[i + 3];
                Enemy unit;
                // Types up to 4 take troop slots. Other types take the general's slot and owe a
                // dialog.
                if (type <= 4) {
                    unit = units[Enemy.nextFreeTroopSlot()];
                    unit.initRole(type, stageEventData[i + 4]);
                } else {
                    unit = units[Enemy.spawnSlot];
                    unit.initWithSprite(type, stageEventData[i + 4], i);
                    promptOwed = true;
                }
                unit.spawn((stageEventData[i + 5] & 0xff) << 3, (stageEventData[i + 6] & 0xff) << 3, stageEventData[i + 7]);
            }
        }
        wave++;
    }

    /**
     * The challenge spawner, once every unit is down. Modes 0 to 2: a wave of troops, one from the
     * entry of each side of the arena (the arena has no exits) walking its lane, stronger every
     * other wave, with a general (types 5 and 6 count as troops there) from the second wave on in
     * mode 2, which counts the waves withstood. Mode 3: the next general of GENERALS, from one
     * side after another; wave names him and gives his tier (wave / 17).
     */
    private static final void spawnChallenge()
    {
        for (int i = 0; i < units.length; i++) {
            if (units[i].active) {
                return;
            }
        }
        if (StatusScreen.stage == 3) {
            // Sides cycle by wave. Example: wave 20 uses side 0 and general 3, with GENERALS[6]
            // and [7].
            int d = wave & 3;
            int g = wave % 17 << 1;
            Enemy unit = units[Enemy.spawnSlot];
            unit.initRole(GENERALS[g], GENERALS[g + 1]);
            unit.spawn((exits[d * 3 + 1] & 0xff) << 3, (exits[d * 3 + 2] & 0xff) << 3, (byte) -1);
            wave++;
            return;
        }
        // A wave counts as withstood when the next one starts, so the start of wave 0 adds
        // nothing.
        if (StatusScreen.stage == 2 && wave > 0) {
            wavesWithstood++;
        }
        // Wave / 2, capped at 9: waves 0 and 1 give 0; wave 18 and up give 9.
        byte feature = (byte) Math.min(wave >> 1, 9);
        for (int d = 0; d < 4; d++) {
            Enemy unit = units[Enemy.nextFreeTroopSlot()];
            // Role types cycle through 2, 3 and 4 by side and wave.
            unit.initRole((byte) (2 + (wave + d) % 3), feature);
            unit.spawn((exits[d * 3 + 1] & 0xff) << 3, (exits[d * 3 + 2] & 0xff) << 3, (byte) d);
        }
        if (StatusScreen.stage == 2 && wave > 0) {
            Enemy unit = units[Enemy.nextFreeTroopSlot()];
            unit.initRole((byte) (5 + (wave & 1)), feature);
            // exits[4] and [5] are the entry column and row of direction 1.
            unit.spawn((exits[4] & 0xff) << 3, (exits[5] & 0xff) << 3, (byte) -1);
        }
        wave++;
    }

    /**
     * The hero is down in a challenge: the run's figure goes into the mode's top 5 with the hero
     * (true for Zhao Yun) if it beats an entry, and is stored.
     */
    private static final void endChallenge()
    {
        int mode = StatusScreen.stage;
        int figure = mode == 0 ? BattleScreen.killCount : mode == 1 ? BattleScreen.maxCombo
                : mode == 2 ? BattleScene.wavesWithstood : BattleScreen.generalsSlain;
        for (int rank = 0; rank < 5; rank++) {
            // Strictly greater, so a tie does not enter. The lower entries shift down, the fifth
            // drops out, and only the first rank beaten takes the figure.
            if (figure > recordAt(mode, rank)) {
                for (int i = 4; i > rank; i--) {
                    setRecord(mode, i, recordAt(mode, i - 1));
                    MainMenuScreen.recordByZhaoYun[mode * 5 + i] = MainMenuScreen.recordByZhaoYun[mode * 5 + i - 1];
                }
                setRecord(mode, rank, figure);
                MainMenuScreen.recordByZhaoYun[mode * 5 + rank] = !BattleScreen.kongMing;
                UiHelper.saveGroup(mode);
                GameCanvas.commitSave();
                break;
            }
        }
        challengeOver = true;
        // Restarts the counter that showResults steps to 18.
        UiHelper.counts[1] = 0;
    }

    private static final int recordAt(int mode, int rank)
    {
        switch (mode) {
            case 0:
                return MainMenuScreen.killCounts[rank];
            case 1:
                return MainMenuScreen.comboCounts[rank];
            case 2:
                return MainMenuScreen.waveCounts[rank];
        }
        return MainMenuScreen.slainCounts[rank];
    }

    private static final void setRecord(int mode, int rank, int value)
    {
        switch (mode) {
            case 0:
                MainMenuScreen.killCounts[rank] = (short) value;
                break;
            case 1:
                MainMenuScreen.comboCounts[rank] = (short) value;
                break;
            case 2:
                MainMenuScreen.waveCounts[rank] = (byte) value;
                break;
            default:
                MainMenuScreen.slainCounts[rank] = (byte) value;
                break;
        }
    }

    /** The challenge results: the rows come in, then the left key retries and the right key leaves. */
    private static final void showResults()
    {
        // Keys are ignored for the first 18 frames while the rows come in.
        if (UiHelper.counts[1] < 18) {
            UiHelper.counts[1]++;
        } else if (UiHelper.isKeyConfirm()) {
            MainScreen.requestScreen(6);
        } else if (UiHelper.isKeyRightSoft()) {
            MainMenuScreen.resumeScreen = 13;
            MainScreen.requestScreen(4);
        }
    }

    /**
     * Player down (0), general down (1), boss down (2). Area progress does not wait for them: the
     * spawner sees the units go down. In the story the hero down loses the chapter, and a boss down
     * in its last area wins it once he has fallen (his fall counts him among the generals slain).
     */
    public static void triggerEvent(byte event)
    {
        if (MainScreen.currentScreen == 5) {
            if (event == 0) {
                end((byte) 1);
            } else if (event == 2 && stageIndex == gates.length - 1) {
                bossDown = true;
            }
        } else if (event == 0 && !challengeOver) {
            endChallenge();
        }
    }

    /** The strongest boss is down: the chapter is won. */
    public static void winChapter()
    {
        end((byte) 2);
    }

    /**
     * Ends the story battle; a won chapter saves the spirit and items at once and unlocks the next
     * chapter.
     */
    private static final void end(byte how)
    {
        // The first ending stands; later calls, such as a loss after a win, are ignored.
        if (ending != 0) {
            return;
        }
        ending = how;
        UiHelper.counts[1] = 0;
        UiHelper.closeMenu();
        pendingPrompt = waitingInput = promptOwed = false;
        if (how == 2) {
            earnedMp = battleField.spiritGained;
            // Never lowered, capped at 9. Example: savedLevel 3 unlocks at least 5.
            MainMenuScreen.unlockLevel = (byte) Math.min(9, Math.max(MainMenuScreen.unlockLevel, MainMenuScreen.savedLevel + 2));
            UiHelper.saveInventory();
            UiHelper.saveQuick();
            GameCanvas.commitSave();
        }
    }

    /**
     * The story's part of a frame: the end screens and the general's dialog hold the world (true);
     * otherwise a general's dialog is owed once the hero stands or walks, and the tutorial follows
     * the hero's actions.
     */
    private static final boolean storyFrame()
    {
        if (ending == 1) {
            if (UiHelper.isKeyLeftSoft()) {
                MainScreen.requestScreen(5);
            } else if (UiHelper.isKeyRightSoft()) {
                MainMenuScreen.resumeScreen = 6;
                MainScreen.requestScreen(4);
            }
            return true;
        }
        if (ending == 2) {
            // Confirm is accepted only after 20 frames.
            if (UiHelper.counts[1] < 20) {
                UiHelper.counts[1]++;
            } else if (UiHelper.isKeyConfirm()) {
                MainMenuScreen.resumeScreen = 6;
                MainScreen.requestScreen(4);
            }
            return true;
        }
        if (waitingInput) {
            // The hero's frame opened the prompt (counts[0] -1): the dialog's first page.
            if (pendingPrompt) {
                pendingPrompt = false;
                UiHelper.openMenuAt((byte) 1, 0, MainMenuScreen.savedLevel);
                UiHelper.counts[0] = 0;
            } else {
                UiHelper.counts[0]++;
                // Confirm turns the page; when moveMenuCursor returns false the dialog closes.
                if (UiHelper.isKeyConfirm() && !UiHelper.moveMenuCursor()) {
                    UiHelper.closeMenu();
                    waitingInput = false;
                }
            }
            return true;
        }
        int action = battleField.actionType;
        if (promptOwed && (action == 30 || action == 31)) {
            // None, if the general fell before the hero stood still.
            promptOwed = false;
            // Only slots 10 to 12 are checked.
            pendingPrompt = units[10].active || units[11].active || units[12].active;
        }
        if (tutorialStep == 0 && action == 31) {
            tutorialStep = 1;
        } else if (tutorialStep == 1 && action == 33) {
            tutorialStep = -1;
            UiHelper.tutorialDone = true;
            UiHelper.saveTutorialDone();
            GameCanvas.commitSave();
        }
        return false;
    }

    /** Before a story level: its first area, fresh per-area state and a fresh player. */
    public static void resetScene()
    {
        stageIndex = stageID = 0;
        arrival = 0;
        // Nulling gates and battleField makes the next loadMap rebuild the level arrays and the
        // battle.
        gates = null;
        tileObjects = null;
        openExits = null;
        battleField = null;
        wave = wavesWithstood = troopsSpawned = 0;
        earnedMp = 0;
        loaded = pendingPrompt = waitingInput = false;
        tutorialStep = (byte) (UiHelper.tutorialDone ? -1 : 0);
    }

    /** Walls, gates and boxes: cells that stop vertical moves and falling things. */
    public static boolean isSolid(int index)
    {
        // An index outside the grid, such as -1 from toTileIndex, is not solid.
        if (!UiHelper.isInRange(index, 0, mapData.length - 1)) {
            return false;
        }
        switch (mapData[index]) {
            case WALL:
            case GATE:
            case BOX:
                return true;
        }
        return false;
    }

    /**
     * True when the cell obstructs a sideways move, which is how Role.isBlockedSideways and Mud.isBlockedAt
     * read it. Boxes stop walkers but not shots (flag).
     */
    public static boolean isObstacle(int index, boolean flag)
    {
        // There is no range check here, so callers must pass an index inside the grid.
        switch (mapData[index]) {
            case WALL:
            case GATE:
                return true;
            case BOX:
                return !flag;
        }
        return false;
    }

    /** The grid index of a pixel position, or -1 outside the grid. */
    public static int toTileIndex(int px, int py)
    {
        int x = UiHelper.shiftDown3(px) - offsetX;
        int y = UiHelper.shiftDown3(py) - offsetY;
        if (!UiHelper.isInRange(x, 0, mapWidth - 1) || !UiHelper.isInRange(y, 0, mapHeight - 1)) {
            return -1;
        }
        // Row-major: column 5, row 2 in a grid 30 wide gives 65.
        return y * mapWidth + x;
    }

    /** A destroyed target's cell becomes floor; a broken gate opens its whole column. */
    public static void freeCell(boolean isGate, int index)
    {
        if (!UiHelper.isInRange(index, 0, mapData.length - 1)) {
            return;
        }
        if (!isGate) {
            if (mapData[index] == BOX) {
                mapData[index] = FLOOR;
            }
            return;
        }
        // Starts at the top cell of the index's column and steps a row at a time. Only gate cells
        // change; boxes stay.
        for (int i = index % mapWidth; i < mapData.length; i += mapWidth) {
            if (mapData[i] == GATE) {
                mapData[i] = FLOOR;
            }
        }
    }

    /** The generals of the level (the rating divides by it). */
    public static int getBossCount()
    {
        // A challenge always counts one general. The story takes BOSSES by chapter, so savedLevel
        // must be 0 to 8.
        return MainScreen.currentScreen == 6 ? 1 : BOSSES[MainMenuScreen.savedLevel];
    }

    /** The tutorial runs in the first area of the first story battle (UiHelper.tutorialDone false). */
    public static boolean isTutorialActive()
    {
        return tutorialStep >= 0 && stageIndex == 0 && MainScreen.currentScreen == 5;
    }

    /** The movement lesson: arrows around the hero. */
    public static boolean isMovementLesson()
    {
        return isTutorialActive() && tutorialStep == 0;
    }

    /** The attack lesson: the attack guide above the hero. */
    public static boolean isAttackLesson()
    {
        return isTutorialActive() && tutorialStep == 1;
    }

    /** False (the attack held back) only during the movement lesson. */
    public static boolean isAttackAllowed()
    {
        return !isMovementLesson();
    }
}
