/*
 * Gathers the static services the screens share: resource packs and sound clips loaded by init,
 * save-store access, drawing helpers, key tests, random helpers, a camera step pattern, transition
 * bars and a text menu. Save methods write GameCanvas byte and value slots, and per-hero fields go
 * to one of two blocks chosen by BattleScreen.kongMing, while loadState reads everything back into
 * MainMenuScreen and BattleScreen. Drawing calls that honour HAS_CAMERA shift world coordinates by
 * cameraRect when it is false and draw at screen coordinates when it is true, with anchors
 * following the MIDP Graphics bits. Several methods reuse the static clipRect and reset the device
 * clip to the full 240 by 320 screen when done. Calls depend on order: init comes first, initAnim
 * before stepAnim, setTimerValue before tickTimer and drawTimer, and openMenu before
 * moveMenuCursor and drawMenu, with closeMenu dropping the loaded text.
 */
package game;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

import app.engine.core.GameCanvas;
import engine.base.core.SoundClip;
import engine.base.core.TextTable;
import app.resource.BinaryResource;

public final class UiHelper {

    /**
     * Frames of this pack feed the TextTable that openMenu builds.
     */
    private static BinaryResource rawPack;

    public static BinaryResource dataPack;

    public static BinaryResource heroPack;

    public static BinaryResource miscPack;

    public static BinaryResource pack4;

    public static BinaryResource pack5;

    public static BinaryResource pack6;

    public static BinaryResource pack7;

    public static BinaryResource pack8;

    public static BinaryResource pack9;

    public static BinaryResource pack10;

    public static BinaryResource pack11;

    public static BinaryResource pack12;

    /**
     * Images 27 and 28 of this pack form the transition bar drawn by drawTimer.
     */
    public static BinaryResource menuPack;

    /**
     * Scratch rectangle reused by drawTileImage, drawNumber, drawTimer and isRectVisible; any of
     * those calls overwrites whatever a caller left in it.
     */
    public static Rect clipRect;

    /**
     * World-space view: drawing calls with HAS_CAMERA false subtract its left and top, and
     * updateTimer drives it through raiseY.
     */
    public static Rect cameraRect;

    /**
     * Holds the screen area 0, 0, 240, 320 when isRectVisible tests against the screen instead of
     * the camera.
     */
    private static Rect tempRect;

    private static boolean soundOff;

    /**
     * Sized to slotCount (28) by init.
     */
    public static ObjectGroup[] objects;

    public static BinaryResource pltPack;

    /**
     * Two entries after init; resetCounts sets each to -1, and drawMenu shows kinds 1 and 4 only
     * once counts[0] is 2 or more.
     */
    public static int[] counts;

    private static int maxCounts = 2;

    private static int slotCount = 28;

    private static SoundClip[] sounds;

    public static boolean tutorialDone;

    public static BinaryResource palettePack;

    /**
     * Given 158 entries by loadPalette.
     */
    public static int[][] palettes;

    /**
     * Four-slot state for initAnim and stepAnim: animMax holds the last valid index of each slot
     * and animEnd its item count.
     */
    private static int[] animMax;

    private static byte[] animKinds;

    /**
     * animStep, animTop and animRows are single values shared by every slot, so only one grid
     * (kinds 4 and 5) can be tracked at a time; animTop is the current row and animRows the last
     * row index.
     */
    private static int animStep;

    private static int animTop;

    private static int animRows;

    private static boolean[] animLoop;

    public static int[] animPos;

    public static int[] animEnd;

    /**
     * One generator seeded from the clock at class load serves randomRange, randomStep, chance and
     * percentChance, and through chance the fresh-start flags in loadState.
     */
    private static Random rng;

    static {
        rng = new Random(System.currentTimeMillis());
    }

    /**
     * Horizontal scroll limits written by setScroll, which always resets cameraMinX to 0.
     */
    public static short cameraMinX;

    private static short scrollMax;

    public static short cameraMaxX;

    /**
     * Camera pattern state for updateTimer: timerMode picks a frame pattern and timerStep counts
     * frames within it.
     */
    private static boolean timerOn;

    private static byte timerMode;

    private static byte timerStep;

    /**
     * Per-slot state for the two transition bars: timerLeft counts down from 3 and timerValue is
     * the full bar height in pixels.
     */
    private static byte[] timerLeft;

    private static short[] timerValue;

    /**
     * Left edge of 5 items 18 pixels wide with 6-pixel gaps centred on 160: 160 - ((90 + 24) >> 1)
     * = 103.
     */
    public static final int blackAlpha = computeOffset(160, 5, 18, 6);

    /**
     * Colours of the two edge strips and their centre lines drawn by drawTimer.
     */
    private static final int dotColor = packRgb(128, 72, 6);

    private static final int lineColor = packRgb(223, 173, 33);

    /**
     * Loaded once by openMenu and kept until closeMenu, so later openMenu calls reuse it whatever
     * frame they ask for.
     */
    private static TextTable menuText;

    /**
     * menuTop is the first line (or, for kind 2, the first visible list row) and menuCount the
     * number of lines in view or in the section, depending on menuKind.
     */
    private static int menuTop;

    public static int menuCount;

    /**
     * Last body line of the section chosen by kinds 1 and 4.
     */
    private static int menuBottom;

    /**
     * Kind 0 scroll state: menuY is the y of the first line and starts at the bottom of the band
     * menuClipY to menuClipY + menuH.
     */
    private static int menuY;

    private static int menuH;

    private static int menuClipY;

    private static byte menuKind;

    /**
     * Set by kind 1 paging: menuWrap is true when the page began after a 'u' marker, and menuEnd
     * stays true unless a 'u' or 'e' marker opened the page.
     */
    public static boolean menuWrap;

    public static boolean menuEnd;

    /**
     * Line numbers of the section headers found by kind 2; kind 3 looks up the chosen header
     * through animPos[1].
     */
    private static short[] menuIdx;

    /**
     * Scroll bar geometry for kinds 2 and 3: visible rows, list height in pixels, whether a bar is
     * shown, thumb size, thumb travel and current thumb offset.
     */
    private static int menuVisible;

    private static int menuHeight;

    private static boolean menuScroll;

    private static int thumbSize;

    private static int trackLen;

    private static int thumbPos;

    /**
     * True while the header list (kind 2) is open and false once a section (kind 3) is opened;
     * menuSaved keeps the list's scroll row across that switch.
     */
    public static boolean menuFlag;

    public static int menuSaved;

    private static final int textGrey = packRgb(37, 0, 0);

    private static int scrollTrack = packRgb(220, 163, 49);

    private static int scrollThumb = packRgb(246, 205, 121);

    public static boolean flagF;

    public static byte byteG;

    public static int valueH;

    public static byte bannerTimer = -1;

    private static int colDefault = packRgb(73, 159, 208);

    private static int colBlue = packRgb(0, 144, 255);

    private static int colNavy = packRgb(17, 58, 163);

    private static int colWhite = packRgb(255, 255, 255);

    private static int colSky = packRgb(58, 98, 242);

    private static int colDeep = packRgb(17, 14, 201);

    private static int colOrange = packRgb(255, 111, 0);

    private static int colIndigo = packRgb(33, 62, 207);

    private static int colCyan = packRgb(79, 214, 255);

    public static final int colTeal = packRgb(0, 255, 246);

    /**
     * The ten colours above in declaration order, so index 9 is colTeal.
     */
    public static final int[] colorList = {
        colDefault, colBlue, colNavy, colWhite, colSky,
        colDeep, colOrange, colIndigo, colCyan, colTeal
    };

    /**
     * The parameter is the sound-on state: setSoundOff(true) clears soundOff, as init does.
     */
    public static final void setSoundOff(boolean on) {
        soundOff = !on;
    }

    /**
     * Every camera-relative draw adds this to y, so with sound off such drawing lands 2 pixels
     * lower.
     */
    public static final int getSoundState() {
        if (soundOff) {
            return 2;
        }
        return 0;
    }

    /**
     * Must run first: openMenu reads rawPack, drawTimer reads menuPack, setCount reads counts and
     * every camera-relative draw reads cameraRect, all created here.
     */
    public static final void init() throws IOException {
        counts = new int[maxCounts];

        rawPack = new BinaryResource("raw", 0, 0);
        rawPack.closeStream();
        dataPack = new BinaryResource("data");
        dataPack.closeStream();
        menuPack = new BinaryResource("menupub", 36, 36);
        menuPack.closeStream();
        miscPack = new BinaryResource("misc", 60, 60);
        miscPack.closeStream();

        clipRect = new Rect(0, 0, 0, 0);
        cameraRect = new Rect(clipRect);
        tempRect = new Rect(clipRect);
        objects = new ObjectGroup[slotCount];

        ObjectGroup.resetTypeCounts(false);

        ImageGroup.initCursors();
        ImageGroup.initArrays();

        ObjectGroup.minPos = new byte[3];
        ObjectGroup.maxPos = new byte[3];

        // Passing true turns sound on, so getSoundState starts at 0.
        setSoundOff(true);

        // Slot 4 is never created, so sound index 4 stays null for startMusic and playSound.
        sounds = new SoundClip[11];

        for (int i = 0; i < sounds.length; i++) {
            if (i == 4) {
                continue;
            }
            sounds[i] = new SoundClip("a" + String.valueOf(i));
        }
    }

    /**
     * Reads settings, stats and record flags from the store into MainMenuScreen and BattleScreen;
     * on the first run it writes defaults and commits them before reading. fresh decides whether
     * that first run also resets the stat tables and record flags.
     */
    public static final void loadState(boolean fresh) {
        // Byte 1 is set to 1 at once, so this default block runs only while it is still 0.
        if (GameCanvas.readByte(1) == 0) {
            GameCanvas.writeByte((byte) 1, 1);
            if (fresh) {
                for (int i = 0; i < 5; i++) {
                    GameCanvas.writeValue(0, 130, i);
                }
                for (int i = 0; i < 5; i++) {
                    GameCanvas.writeValue(0, 290, i);
                }
                for (int i = 0; i < 5; i++) {
                    GameCanvas.writeValue(0, 449, i);
                }
                for (int i = 0; i < 5; i++) {
                    GameCanvas.writeValue(0, 529, i);
                }
                // The records' hero flags are stored inverted: 0 means Zhao Yun. On a fresh start
                // each of the 20 is Zhao Yun with chance(2), about one in two.
                for (int i = 0; i < 20; i++) {
                    GameCanvas.writeValue(chance(2) ? 0 : 1, 609, i);
                }
            }
            // Defaults for the fields read back below: tutorial 0 at 17, mode 0 at 33, saved level
            // 0 at 49, unlocked level 1 at 65, volume 4 at 81, difficulty 0 at 97.
            GameCanvas.writeByte((byte) 0, 17);
            GameCanvas.writeByte((byte) 0, 33);
            GameCanvas.writeByte((byte) 0, 49);
            GameCanvas.writeByte((byte) 1, 65);
            GameCanvas.writeByte((byte) 4, 81);
            GameCanvas.writeByte((byte) 0, 97);
            GameCanvas.writeByte((byte) 0, 113);
            for (int i = 0; i < 10; i++) {
                GameCanvas.writeValue(0, 929, i);
            }
            // Offsets from 929 onward form one save block. The second block sits 912 higher and is
            // chosen by BattleScreen.kongMing in the save methods below.
            GameCanvas.writeByte((byte) -1, 1089);
            GameCanvas.writeByte((byte) 0, 1105);
            GameCanvas.writeByte((byte) 17, 1121);
            for (int i = 0; i < 4; i++) {
                GameCanvas.writeValue(1, 1137, i);
            }
            GameCanvas.writeValue(0, 1204, 0);
            GameCanvas.writeByte((byte) 0, 1265);
            for (int i = 0; i < 8; i++) {
                GameCanvas.writeValue(0, 1281, i);
            }
            for (int i = 0; i < 4; i++) {
                GameCanvas.writeValue(-1, 1409, i);
            }
            for (int i = 0; i < 3; i++) {
                GameCanvas.writeValue(0, 1473, i);
            }
            for (int i = 0; i < 3; i++) {
                GameCanvas.writeValue(0, 1522, i);
            }
            for (int i = 0; i < 4; i++) {
                GameCanvas.writeValue(0, 1618, i);
            }
            for (int i = 0; i < 6; i++) {
                GameCanvas.writeValue(0, 1745, i);
            }
            for (int i = 0; i < 10; i++) {
                GameCanvas.writeValue(0, 1841, i);
            }
            GameCanvas.writeByte((byte) -1, 2001);
            GameCanvas.writeByte((byte) 0, 2017);
            GameCanvas.writeByte((byte) 17, 2033);
            for (int i = 0; i < 4; i++) {
                GameCanvas.writeValue(1, 2049, i);
            }
            GameCanvas.writeValue(0, 2116, 0);
            GameCanvas.writeByte((byte) 0, 2177);
            for (int i = 0; i < 8; i++) {
                GameCanvas.writeValue(0, 2193, i);
            }
            GameCanvas.writeByte((byte) 0, 2321);
            for (int i = 0; i < 4; i++) {
                GameCanvas.writeValue(-1, 2321, i);
            }
            for (int i = 0; i < 3; i++) {
                GameCanvas.writeValue(0, 2385, i);
            }
            for (int i = 0; i < 3; i++) {
                GameCanvas.writeValue(0, 2434, i);
            }
            for (int i = 0; i < 4; i++) {
                GameCanvas.writeValue(0, 2530, i);
            }
            for (int i = 0; i < 6; i++) {
                GameCanvas.writeValue(0, 2657, i);
            }
            GameCanvas.commitSave();
        }
        // Reading runs on every call, so loadState also refreshes the in-memory copies from
        // whatever is stored.
        BattleScreen.kongMing = GameCanvas.readByte(33) == 1;
        MainMenuScreen.savedLevel = GameCanvas.readByte(49);
        MainMenuScreen.unlockLevel = GameCanvas.readByte(65);
        MainMenuScreen.volume = GameCanvas.readByte(81);
        MainMenuScreen.difficulty = GameCanvas.readByte(97);

        tutorialDone = 1 == GameCanvas.readByte(17);

        // The five arrays are allocated only once and refilled in place on later calls, so
        // references held elsewhere keep seeing current data.
        if (MainMenuScreen.killCounts == null) {
            MainMenuScreen.killCounts = new short[5];
            MainMenuScreen.comboCounts = new short[5];
            MainMenuScreen.waveCounts = new byte[5];
            MainMenuScreen.slainCounts = new byte[5];
            MainMenuScreen.recordByZhaoYun = new boolean[20];
        }
        for (int i = 0; i < 5; i++) {
            MainMenuScreen.killCounts[i] = (short) GameCanvas.readValue(130, i);
        }
        for (int i = 0; i < 5; i++) {
            MainMenuScreen.comboCounts[i] = (short) GameCanvas.readValue(290, i);
        }
        for (int i = 0; i < 5; i++) {
            MainMenuScreen.waveCounts[i] = (byte) GameCanvas.readValue(449, i);
        }
        for (int i = 0; i < 5; i++) {
            MainMenuScreen.slainCounts[i] = (byte) GameCanvas.readValue(529, i);
        }
        for (int i = 0; i < 20; i++) {
            MainMenuScreen.recordByZhaoYun[i] = 0 == GameCanvas.readValue(609, i);
        }
    }

    /**
     * GROUP must be 0..3. It writes that stats table and record heroes GROUP*5 to GROUP*5+4 of the 20
     * hero flags. A larger GROUP skips the table, but the hero loop still indexes past the array.
     */
    public static final void saveGroup(final int GROUP) {
        // Groups 0 to 3 pick the kill, combo, wave and slain tables at offsets 130, 290, 449 and
        // 529, the offsets loadState reads them from.
        switch (GROUP) {
            case 0:
                for (int i = 0; i < 5; i++) {
                    GameCanvas.writeValue(MainMenuScreen.killCounts[i], 130, i);
                }
                break;
            case 1:
                for (int i = 0; i < 5; i++) {
                    GameCanvas.writeValue(MainMenuScreen.comboCounts[i], 290, i);
                }
                break;
            case 2:
                for (int i = 0; i < 5; i++) {
                    GameCanvas.writeValue(MainMenuScreen.waveCounts[i], 449, i);
                }
                break;
            case 3:
                for (int i = 0; i < 5; i++) {
                    GameCanvas.writeValue(MainMenuScreen.slainCounts[i], 529, i);
                }
                break;
            default:
                break;
        }
        // Stored inverted, matching loadState: 0 = set by Zhao Yun, 1 = by Zhuge Liang.
        for (int i = GROUP * 5; i < (GROUP * 5) + 5; i++) {
            GameCanvas.writeValue(MainMenuScreen.recordByZhaoYun[i] ? 0 : 1, 609, i);
        }
    }

    public static final void saveTutorialDone() {
        GameCanvas.writeByte((byte) 1, 17);
    }

    /**
     * Writes the flag that picks which save block the other per-hero save methods address;
     * loadState reads it back from offset 33.
     */
    public static final void saveMode() {
        GameCanvas.writeByte((byte) (BattleScreen.kongMing ? 1 : 0), 33);
    }

    public static final void saveLevel() {
        GameCanvas.writeByte(MainMenuScreen.savedLevel, 49);
    }

    public static final void saveSettings() {
        GameCanvas.writeByte(MainMenuScreen.volume, 81);
        GameCanvas.writeByte(MainMenuScreen.difficulty, 97);
    }

    /**
     * These save methods only write values. Only loadState calls GameCanvas.commitSave.
     */
    public static final void saveCurrentStage() {
        // Each per-hero field sits at its base offset for one hero and 912 higher for the other,
        // so the stage goes to 1105 or 2017.
        GameCanvas.writeByte(BattleScreen.currentStage, (BattleScreen.kongMing ? 1105 + 912 : 1105));
    }

    public static final void saveWeaponFlags() {
        GameCanvas.writeByte(BattleScreen.weaponFlags, (BattleScreen.kongMing ? 1121 + 912 : 1121));
    }

    public static final void saveWeaponLevel() {
        // Writes only the entry for the current weaponSlot; other slots keep their stored value.
        GameCanvas.writeValue(BattleScreen.weaponLevels[BattleScreen.weaponSlot], (BattleScreen.kongMing ? 1137 + 912 : 1137), BattleScreen.weaponSlot);
    }

    public static final void saveMp() {
        GameCanvas.writeValue(BattleScreen.mp, (BattleScreen.kongMing ? 1204 + 912 : 1204), 0);
    }

    public static final void saveEquipped() {
        for (int i = 0; i < 4; i++) {
            GameCanvas.writeValue(BattleScreen.equipped[i], (BattleScreen.kongMing ? 1409 + 912 : 1409), i);
        }
    }

    public static final void saveWeaponStat(final int I) {
        GameCanvas.writeValue(BattleScreen.pStat[I], (BattleScreen.kongMing ? 1473 + 912 : 1473), I);
    }

    public static final void saveItemCount(final int POS) {
        GameCanvas.writeValue(BattleScreen.pStat2[POS], (BattleScreen.kongMing ? 1522 + 912 : 1522), POS);
    }

    public static final void saveAbilities() {
        GameCanvas.writeValue(BattleScreen.pEB[BattleScreen.weaponSlot], (BattleScreen.kongMing ? 1618 + 912 : 1618), BattleScreen.weaponSlot);
    }

    /**
     * Stores stage and mp only; other fields need saveInventory or their own save method.
     */
    public static final void saveQuick() {
        saveCurrentStage();
        saveMp();
    }

    /**
     * Writes savedLevel, unlockLevel and the per-hero art, flag, equip-level and collected tables;
     * equipped items, weapon levels, stats and item counts have their own save calls.
     */
    public static final void saveInventory() {
        saveLevel();
        GameCanvas.writeByte(MainMenuScreen.unlockLevel, 65);
        for (int i = 0; i < 10; i++) {
            GameCanvas.writeValue(BattleScreen.artStock[i], (BattleScreen.kongMing ? 929 + 912 : 929), i);
        }
        GameCanvas.writeByte(BattleScreen.selectedArt, (BattleScreen.kongMing ? 1089 + 912 : 1089));
        GameCanvas.writeByte(BattleScreen.unlockedFlags, (BattleScreen.kongMing ? 1265 + 912 : 1265));
        for (int i = 0; i < 8; i++) {
            GameCanvas.writeValue(BattleScreen.equipLevels[i], (BattleScreen.kongMing ? 1281 + 912 : 1281), i);
        }
        for (int i = 0; i < 6; i++) {
            GameCanvas.writeValue(BattleScreen.collectedFlags[i], (BattleScreen.kongMing ? 1745 + 912 : 1745), i);
        }
    }

    /**
     * Any exception is swallowed, so after a failure the remaining steps are skipped silently and
     * palettes may hold only some entries.
     */
    public static final void loadPalette() {
        try {
            palettePack = new BinaryResource("plt");
            palettePack.closeStream();
            palettes = new int[158][];
            for (int i = 0; i <= 3; i++) {
                ObjectGroup.loadPalette(i);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Every entry becomes -1, which keeps drawMenu's counts[0] test failing until setCount raises
     * it.
     */
    public static final void resetCounts(int unused) {
        for (int i = 0; i < counts.length; i++) {
            counts[i] = -1;
        }
    }

    /**
     * With the two entries made by init, setCount(1, 5) stores 5 and setCount(2, 5) changes
     * nothing.
     */
    public static final void setCount(final int INDEX, final int COUNT) {
        // Indexes outside 0..counts.length-1 are ignored. The message is built but not output.
        if (!isInRange(INDEX, 0, counts.length - 1)) {
            new StringBuffer().append("S.initCount() - Invalid index :").append(INDEX).toString();
            return;
        }
        counts[INDEX] = COUNT;
    }

    /**
     * Inclusive on both ends, with bounds in either order: isInRange(5, 9, 3) swaps to 3..9 and
     * returns true.
     */
    public static final boolean isInRange(int value, int a, int b) {
        if (a > b) {
            // XOR swap of the local copies; callers' values are untouched.
            a ^= b;
            b ^= a;
            a ^= b;
        }
        if (value > b || value < a) {
            return false;
        }
        return true;
    }

    /**
     * True when a lies between b and b + delta inclusive, whichever sign delta has: b 10 and delta
     * -3 accept 7..10, and delta 0 needs a == b.
     */
    public static final boolean isWithinStep(final int a, final int b, final int delta) {
        if (delta == 0) {
            if (a == b) {
                return true;
            }
            return false;
        }
        if (delta > 0) {
            if (a < b || a > b + delta) {
                return false;
            }
            return true;
        }
        if (a > b || a < b + delta) {
            return false;
        }
        return true;
    }

    /**
     * Draws image four times, mirrored about x 120 and about y h2, so one corner piece frames a
     * box; every copy is drawn with HAS_CAMERA true, that is in screen coordinates.
     */
    public static final void drawCornerImage(final boolean HAS_CAMERA, final Image image, final int X0, final int Y, final int anchor, final int RF, final int W, final int h2) {
        int rf1 = -1;
        int rf2 = -1;
        int rf3 = -1;
        // Each RF lists the transforms for the right, bottom and bottom-right copies; any RF other
        // than 0, 2 or 3 draws nothing and only builds a message.
        switch (RF) {
            case 0:
                rf1 = 2;
                rf2 = 1;
                rf3 = 3;
                break;
            case 2:
                rf1 = 0;
                rf2 = 3;
                rf3 = 1;
                break;
            case 3:
                rf1 = 1;
                rf2 = 2;
                rf3 = 0;
                break;
            default:
                new StringBuffer().append("Warning: S.drawCornerImage() - Unassigned rf:").append(RF).toString();
                return;
        }
        drawImageAligned(true, image, X0, Y, anchor, RF);
        // XOR with 0xC swaps the right and left anchor bits and 0x30 swaps bottom and top, so
        // anchor 20 becomes 24, 36 and 40 for the mirrored copies; 240 - X0 mirrors x about the
        // screen middle and 2 * h2 - Y mirrors y about h2.
        drawImageAligned(true, image, 240 - X0, Y, anchor ^ 0xC, rf1);
        drawImageAligned(true, image, X0, (h2 << 1) - Y, anchor ^ 0x30, rf2);
        drawImageAligned(true, image, 240 - X0, (h2 << 1) - Y, anchor ^ 0x3C, rf3);
    }

    public static final void drawImage(final boolean HAS_CAMERA, final Image image, final int X0, final int Y, final int ANCHOUR) {
        drawImageAligned(HAS_CAMERA, image, X0, Y, ANCHOUR, 0);
    }

    /**
     * Converts x0, y0 into a top-left corner and draws there with anchor 20; only bits 32
     * (bottom), 8 (right), 1 (horizontal centre) and 2 (vertical centre) move the point, so left
     * and top anchors leave it as given.
     */
    public static final void drawImageAligned(final boolean HAS_CAMERA, final Image image, int x0, int y0, final int anchor, final int rf) {
        // HAS_CAMERA false means x0, y0 are world coordinates and are shifted by the camera; true
        // means they are already screen coordinates.
        if (HAS_CAMERA == false) {
            x0 -= cameraRect.getLeft();
            y0 += getSoundState() - cameraRect.getTop();
        }
        int W = image.getWidth();
        int H = image.getHeight();
        switch (rf) {
            case 4:
            case 5:
            case 6:
            case 7:
                // rotated transforms swap width and height
                W ^= H;
                H ^= W;
                W ^= H;
                break;
        }
        // Offsets use the size after any swap, so a 10 by 30 image with a rotating transform and a
        // bottom anchor moves up 10.
        if ((anchor & 32) > 0) {
            y0 -= H;
        }
        if ((anchor & 8) > 0) {
            x0 -= W;
        }
        if ((anchor & 1) > 0) {
            x0 -= W >> 1;
        }
        if ((anchor & 2) > 0) {
            y0 -= H >> 1;
        }
        switch (rf) {
            case 0:
                GameCanvas.graphics.drawImage(image, x0, y0, 20);
                break;
            case 1:
                GameCanvas.drawImageFlipped(image, x0, y0, 20);
                break;
            case 2:
                GameCanvas.drawImageMirrored(image, x0, y0, 20);
                break;
            default:
                GameCanvas.drawImageTransformed(image, x0, y0, rf);
        }
    }

    /**
     * Draws only the CLIP region of image, with that region's top-left at x0, y0 after anchoring:
     * the device clip is set to the region's on-screen box and the whole image is drawn shifted by
     * -CLIP.left, -CLIP.top.
     */
    public static final void drawClipImage(final boolean HAS_CAMERA, final Image image, final Rect CLIP, int x0, int y0, final int anchor, final int rf) {
        if ((anchor & 32) > 0) {
            y0 -= CLIP.getHeight();
        }
        if ((anchor & 8) > 0) {
            x0 -= CLIP.getWidth();
        }
        if ((anchor & 1) > 0) {
            x0 -= CLIP.getWidth() >> 1;
        }
        if ((anchor & 2) > 0) {
            y0 -= CLIP.getHeight() >> 1;
        }
        // The clip uses the same camera shift that drawImageAligned applies to the draw, so both
        // stay aligned.
        GameCanvas.graphics.setClip(x0 - (HAS_CAMERA ? 0 : cameraRect.getLeft()), y0 + (HAS_CAMERA ? 0 : getSoundState() - cameraRect.getTop()), CLIP.getWidth(), CLIP.getHeight());
        int clipx = CLIP.getLeft();
        int clipy = CLIP.getTop();
        switch (rf) {
            case 0:
                break;
            case 2:
                // A mirrored image is read from the other side: width 100, clip left 10 and clip
                // width 20 give clipx 70.
                clipx = image.getWidth() - (CLIP.getLeft() + CLIP.getWidth());
                break;
            // Other transforms keep the unmirrored offsets; only a message is built.
            default:
                new StringBuffer().append("Warning: S.drawClip() - Unassigned RF:").append(rf).toString();
        }
        drawImageAligned(HAS_CAMERA, image, x0 - clipx, y0 - clipy, 20, rf);
        // The clip is always restored to the full screen, so a clip a caller set before this call
        // does not survive it.
        GameCanvas.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws cell INDEX of a sheet of SIZE_X by SIZE_Y cells numbered row by row: a 64-pixel-wide
     * sheet of 16-pixel cells has 4 columns, so INDEX 6 is column 2, row 1, source (32, SIZE_Y).
     * Indexes outside the sheet draw nothing, and clipRect is overwritten.
     */
    public static final void drawTileImage(final boolean HAS_CAMERA, final Image image, final int INDEX, final int SIZE_X, final int SIZE_Y, final int X0, final int Y, final int anchor, final int UNUSED) {
        final int IMG_WIDTH = image.getWidth();
        final int IMG_HEIGHT = image.getHeight();
        final int CLIP_COLS = IMG_WIDTH / SIZE_X;
        if (INDEX >= CLIP_COLS * (IMG_HEIGHT / SIZE_Y) || INDEX < 0 || SIZE_X <= 0 || SIZE_Y <= 0) {
            return;
        }
        clipRect.set((INDEX % CLIP_COLS) * SIZE_X, (INDEX / CLIP_COLS) * SIZE_Y, SIZE_X, SIZE_Y);
        drawClipImage(HAS_CAMERA, image, clipRect, X0, Y, anchor, 0);
    }

    /**
     * Draws the decimal digits of NUM from a strip of ten glyphs, right to left; the strip is read
     * across when the image holds more than one cell across and down otherwise. Digits are drawn
     * in screen coordinates, and a negative NUM draws nothing.
     */
    public static final void drawNumber(final boolean HAS_CAMERA, final Image image, int NUM, final int SIZE_X, final int SIZE_Y, int x0, final int y0, final int anchor, final int UNUSED) {
        if (NUM < 0 || SIZE_X <= 0 || SIZE_Y <= 0) {
            return;
        }
        final boolean bool1 = image.getWidth() / SIZE_X > 1;
        int length = 0;
        int div = 1;
        // Counts digits: 305 gives length 3 and 0 gives 1.
        do {
            length++;
            div *= 10;
        } while (NUM / div > 0);
        int voodooNum = 0;
        if (length < 1) {
            voodooNum = 1 - length;
            length = 1;
        }
        // x0 is moved to the last digit's cell: with NUM 305, SIZE_X 8 and a left anchor the
        // digits land at x0 + 16, x0 + 8 and x0.
        if ((anchor & 4) > 0) {
            x0 += (length - 1) * SIZE_X;
        }
        if ((anchor & 1) > 0) {
            x0 += (length - 1) * SIZE_X >> 1;
        }
        // NUM 0 still draws one zero because the loop body runs before the test.
        do {
            clipRect.set(bool1 ? (NUM % 10) * SIZE_X : 0, bool1 ? 0 : (NUM % 10) * SIZE_Y, SIZE_X, SIZE_Y);
            drawClipImage(true, image, clipRect, x0, y0, anchor, 0);
            x0 -= SIZE_X;
        } while ((NUM /= 10) > 0);
        if (voodooNum > 0) {
            clipRect.set(0, 0, SIZE_X, SIZE_Y);
            for (int i = 0; i < voodooNum; i++) {
                drawClipImage(true, image, clipRect, x0, y0, anchor, 0);
                x0 -= SIZE_X;
            }
        }
    }

    /**
     * Bounds may come in either order: clampValue(12, 10, 0) returns 10.
     */
    public static final int clampValue(int x, int min, int max) {
        if (min > max) {
            min ^= max;
            max ^= min;
            min ^= max;
        }
        if (x < min) {
            return min;
        }
        if (x > max) {
            return max;
        }
        return x;
    }

    /**
     * Fills CLIP with a STEP_X by STEP_Y grid of copies, SIZE_X and SIZE_Y apart, starting at x 0
     * and Y0; the grid is cut to CLIP and the clip is then reset to the whole screen.
     */
    public static final void drawTiledImage(final boolean HAS_CAMERA, final Image image, final Rect CLIP, final int STEP_X, final int STEP_Y, final int X0, final int Y0, final int SIZE_X, final int SIZE_Y, final int RF, final int ANCHOUR) {
        GameCanvas.graphics.setClip(CLIP.getLeft(), CLIP.getTop(), CLIP.getWidth(), CLIP.getHeight());
        // STEP_X and STEP_Y are the tile counts, SIZE_X and SIZE_Y the tile sizes
        for (int j = 0; j < STEP_Y; j++) {
            for (int i = 0; i < STEP_X; i++) {
                drawImageAligned(true, image, SIZE_X * i, Y0 + (SIZE_Y * j), 20, 0);
            }
        }
        GameCanvas.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Sets up slot INDEX (0..3) with MAX items at position 0; TYPE 0 or 1 is a list and TYPE above
     * 3 a grid of STEP columns, e.g. MAX 10 and STEP 4 give animMax 9 and animRows 2 (rows 0-3,
     * 4-7, 8-9).
     */
    public static final void initAnim(final int MAX, final byte TYPE, final int STEP, final boolean LOOP, final int INDEX) {
        // The arrays are created on first use only, so other slots keep their state across calls.
        if (animMax == null) {
            animMax = new int[4];
            animKinds = new byte[4];
            animLoop = new boolean[4];
            animPos = new int[4];
            animEnd = new int[4];
        }
        animMax[INDEX] = MAX - 1;
        animKinds[INDEX] = TYPE;
        // animStep is set for every type, replacing the value a grid slot was using.
        animStep = STEP;
        animLoop[INDEX] = LOOP;
        if (TYPE > 3) {
            animTop = 0;
            animRows = animMax[INDEX] / animStep;
        }
        animPos[INDEX] = 0;
        animEnd[INDEX] = animMax[INDEX] + 1;
    }

    /**
     * Moves slot INDEX by one step for the key pressed this frame. Returns false when no key that
     * applies to this kind is pressed. Kinds 0 and 1 are lists driven by left/right or up/down.
     * Kinds 4 and 5 are grids whose two key pairs move along a row or across rows. Other kinds do
     * nothing and return true.
     */
    public static final boolean stepAnim(final int INDEX, final boolean PLAY_SOUND) {
        switch (animKinds[INDEX]) {
            case 0:
            case 1:
                if (animKinds[INDEX] == 0) {
                    if (isKeyLeft()) {
                        // The click sound plays only when the move will not be clamped: always in
                        // loop mode, otherwise only when not already at that end.
                        if (PLAY_SOUND && (animLoop[INDEX] || animPos[INDEX] > 0)) {
                            playSound(1);
                        }
                        animPos[INDEX]--;
                    } else if (isKeyRight()) {
                        if (PLAY_SOUND && (animLoop[INDEX] || animPos[INDEX] < animMax[INDEX])) {
                            playSound(1);
                        }
                        animPos[INDEX]++;
                    } else {
                        return false;
                    }
                } else if (isKeyUp()) {
                    if (PLAY_SOUND && (animLoop[INDEX] || animPos[INDEX] > 0)) {
                        playSound(1);
                    }
                    animPos[INDEX]--;
                } else if (isKeyDown()) {
                    if (PLAY_SOUND && (animLoop[INDEX] || animPos[INDEX] < animMax[INDEX])) {
                        playSound(1);
                    }
                    animPos[INDEX]++;
                } else {
                    return false;
                }
                // Loop mode wraps between 0 and animMax; otherwise the position is held at the
                // ends.
                if (animPos[INDEX] < 0) {
                    animPos[INDEX] = animLoop[INDEX] ? animMax[INDEX] : 0;
                }
                if (animPos[INDEX] > animMax[INDEX]) {
                    animPos[INDEX] = animLoop[INDEX] ? 0 : animMax[INDEX];
                }
                break;
            case 4:
            case 5:
                // The outer test picks the along-row keys (left/right for kind 4, up/down for kind
                // 5); when those are not pressed, the cross-row keys are tried, and neither pair
                // gives false.
                if (!(animKinds[INDEX] == 4 && (isKeyLeft() || isKeyRight()) || animKinds[INDEX] == 5 && (isKeyUp() || isKeyDown()))) {
                    if (!(animKinds[INDEX] == 4 && (isKeyUp() || isKeyDown()) || animKinds[INDEX] == 5 && (isKeyLeft() || isKeyRight()))) {
                        return false;
                    }
                    // Moving back from the top row wraps to the last row in the same column, or
                    // the row above when the last row is short: with animMax 9 and step 4,
                    // position 1 goes to 9 and position 3 to 7.
                    if (isKeyLeft() || isKeyUp()) {
                        animPos[INDEX] -= animStep;
                        animTop--;
                        if (animPos[INDEX] < 0) {
                            animPos[INDEX] = animPos[INDEX] + (animStep * (animRows + 1));
                            animTop = animRows;
                            if (animPos[INDEX] > animMax[INDEX]) {
                                animPos[INDEX] -= animStep;
                                animTop--;
                            }
                        }
                    } else {
                        // Moving past the end returns to row 0 in the same column: from 7 (row 1)
                        // the step gives 11 with animTop 2, beyond 9, so 11 - 2 * 4 = 3.
                        animPos[INDEX] += animStep;
                        animTop++;
                        if (animPos[INDEX] > animMax[INDEX]) {
                            animPos[INDEX] -= (animTop * animStep);
                            animTop = 0;
                        }
                    }
                } else {
                    if (isKeyLeft() || isKeyUp()) {
                        animPos[INDEX]--;
                    } else {
                        animPos[INDEX]++;
                    }
                    // Within a row the position wraps between its first and last cells, and in a
                    // short last row the wrap stops at animMax: from 8 moving left gives 7, then
                    // 11, held at 9, and from 9 moving right gives 10, reset to 8.
                    if (animPos[INDEX] < animTop * animStep) {
                        animPos[INDEX] += animStep;
                        if (animPos[INDEX] > animMax[INDEX]) {
                            animPos[INDEX] = animMax[INDEX];
                        }
                    }
                    if (animPos[INDEX] >= (animTop + 1) * animStep) {
                        animPos[INDEX] -= animStep;
                    }
                    if (animPos[INDEX] > animMax[INDEX]) {
                        animPos[INDEX] = animTop * animStep;
                    }
                }
        }
        return true;
    }

    /**
     * Passes -1 as SHADOW, so text is drawn in COLOR alone, in screen coordinates.
     */
    public static final void drawShadowText(final boolean HAS_CAMERA, final String TEXT, final int COLOR, final int x0, final int y0, final int anchor) {
        drawOutlinedText(true, TEXT, COLOR, -1, x0, y0, anchor);
    }

    /**
     * Draws TEXT with a one-pixel outline in SHADOW (four offset copies) unless SHADOW is
     * negative; y is moved down one pixel first.
     */
    public static final void drawOutlinedText(final boolean HAS_CAMERA, final String TEXT, final int COLOR, final int SHADOW, int x0, int y0, int anchor) {
        y0++;
        if (HAS_CAMERA == false) {
            x0 -= cameraRect.getLeft();
            y0 += getSoundState() - cameraRect.getTop();
        }
        // MIDP drawString does not take the vertical-centre anchor, so it is swapped for top
        // (adding 14 turns bit 2 into bit 16, e.g. 6 into 20) and the text is raised 9 pixels.
        if ((anchor & 2) > 0) {
            y0 -= 9;
            anchor += 14;
        }
        if (SHADOW >= 0) {
            GameCanvas.graphics.setColor(SHADOW);
            GameCanvas.graphics.drawString(TEXT, x0 - 1, y0, anchor);
            GameCanvas.graphics.drawString(TEXT, x0 + 1, y0, anchor);
            GameCanvas.graphics.drawString(TEXT, x0, y0 - 1, anchor);
            GameCanvas.graphics.drawString(TEXT, x0, y0 + 1, anchor);
        }
        GameCanvas.graphics.setColor(COLOR);
        GameCanvas.graphics.drawString(TEXT, x0, y0, anchor);
    }

    /**
     * Draws the four characters of TEXT starting at XOFF, centred on x 120 with a top-centre
     * anchor, 8 pixels above y0; an outline is added when SHADOW is not negative.
     */
    public static final void drawWrappedText(final boolean HAS_CAMERA, final String TEXT, final int COLOR, final int SHADOW, final int XOFF, final int W, final int ANCHOUR, int y0, final int UNUSED) {
        y0++;
        y0 -= 9;
        if (SHADOW >= 0) {
            GameCanvas.graphics.setColor(SHADOW);
            GameCanvas.graphics.drawSubstring(TEXT, XOFF, 4, 120 - 1, y0, 17);
            GameCanvas.graphics.drawSubstring(TEXT, XOFF, 4, 120 + 1, y0, 17);
            GameCanvas.graphics.drawSubstring(TEXT, XOFF, 4, 120, y0 - 1, 17);
            GameCanvas.graphics.drawSubstring(TEXT, XOFF, 4, 120, y0 + 1, 17);
        }
        GameCanvas.graphics.setColor(COLOR);
        GameCanvas.graphics.drawSubstring(TEXT, XOFF, 4, 120, y0, 17);
    }

    /**
     * Negative sizes are flipped so x0, y0 become the top-left; the frame is drawn in screen
     * coordinates.
     */
    public static final void drawRectFrame(boolean HAS_CAMERA, final int COLOR, int x0, int y0, int w, int h) {
        if (w < 0) {
            x0 += w;
            w = -w;
        }
        if (h < 0) {
            y0 += h;
            h = -h;
        }
        GameCanvas.graphics.setColor(COLOR);
        // MIDP drawRect covers width + 1 pixels, so passing w - 1 makes the frame exactly w by h.
        GameCanvas.graphics.drawRect(x0, y0, w - 1, h - 1);
    }

    public static final void drawColorLine(boolean HAS_CAMERA, final int COLOR, final int X0, final int Y0, final int X1, final int Y1) {
        GameCanvas.graphics.setColor(COLOR);
        drawLine(HAS_CAMERA, X0, Y0, X1, Y1);
    }

    /**
     * Shortens each axis that differs by one pixel at its larger end, so the line covers a
     * half-open span: (0, 5) to (10, 5) draws x 0..9.
     */
    public static final void drawLine(final boolean HAS_CAMERA, int x0, int y0, int x1, int y1) {
        if (HAS_CAMERA == false) {
            x0 -= cameraRect.getLeft();
            y0 += getSoundState() - cameraRect.getTop();
            x1 -= cameraRect.getLeft();
            y1 += getSoundState() - cameraRect.getTop();
        }
        if (x0 != x1) {
            if (x0 < x1) {
                x1--;
            } else {
                x0--;
            }
        }
        if (y0 != y1) {
            if (y0 < y1) {
                y1--;
            } else {
                y0--;
            }
        }
        GameCanvas.graphics.drawLine(x0, y0, x1, y1);
    }

    public static final void fillColorRect(boolean HAS_CAMERA, final int COLOR, final int X0, final int Y0, final int W, final int H) {
        GameCanvas.graphics.setColor(COLOR);
        fillRectangle(HAS_CAMERA, X0, Y0, W, H);
    }

    /**
     * The camera shift comes before the sign fix, so a negative width extends left from the
     * shifted point.
     */
    public static final void fillRectangle(final boolean HAS_CAMERA, int x0, int y0, int w, int h) {
        if (HAS_CAMERA == false) {
            x0 -= cameraRect.getLeft();
            y0 += getSoundState() - cameraRect.getTop();
        }
        if (w < 0) {
            x0 += w;
            w = -w;
        }
        if (h < 0) {
            y0 += h;
            h = -h;
        }
        GameCanvas.graphics.fillRect(x0, y0, w, h);
    }

    /**
     * Puts text at the bottom corners, left-aligned at x 6 or right-aligned (anchor 8 with top) at
     * x 234, with its top at y 301 plus drawOutlinedText's one-pixel nudge.
     */
    public static final void drawSoftKeyLabel(final boolean alignRight, final String text, final int Y0, final int color) {
        int x = 6;
        int anchor = 4;
        if (alignRight) {
            x = 240 - 6;
            anchor = 4 + 4;
        }
        drawOutlinedText(true, text, color, -1, x, (320 - 19), anchor | 16);
    }

    /**
     * Adds step inside min..max and wraps once: min 0, max 4, current 3 and step 3 give 6, folded
     * to 0 + 6 - 4 - 1 = 1. A current outside the range jumps to min for a non-negative step and
     * to max for a negative one.
     */
    public static int wrapIndex(boolean UNUSED, int current, int min, int max, int step) {
        if (min > max) {
            min ^= max;
            max ^= min;
            min ^= max;
        }
        if (current < min || current > max) {
            if (step >= 0) {
                return min;
            }
            return max;
        }
        if ((current += step) > max) {
            return (min + current) - max - 1;
        }
        if (current < min) {
            return (max + current) - min + 1;
        }
        return current;
    }

    /**
     * The divisor comes first: ceilDiv(44, 240) is 6 (240 / 44 = 5, remainder 20); d must not be
     * 0.
     */
    public static final int ceilDiv(int d, int n) {
        return (n / d) + ((n % d == 0) ? 0 : 1);
    }

    /**
     * Returns false when either value is outside 0..3 or when centerY - centerX is 2 or more, and
     * true for every other pair in range: (0, 1) gives true, (0, 2) false, (3, 0) true.
     */
    public static final boolean isInBox(final int centerX, final int centerY, final int width, final int height) {
        if (!isInRange(centerX, 0, 3) || !isInRange(centerY, 0, 3)) {
            return false;
        }
        int dist;
        if ((dist = centerY - centerX) >= 0) {
            if (dist > 1) {
                return false;
            }
            return true;
        }
        if (Math.abs(dist) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Replaces each listed palette colour with COLOR and decodes the result; data is changed in
     * place.
     */
    public static final Image createImage(byte[] data, final int[] palette, final int COLOR) {
        return recolorImage(true, data, palette, null, COLOR);
    }

    /**
     * Maps palette[i] to recolors[i], so recolors needs at least palette.length entries.
     */
    public static final Image createRecoloredImage(byte[] data, final int[] palette, final int[] recolors) {
        return recolorImage(false, data, palette, recolors, -1);
    }

    /**
     * Turns every palette entry into the average of its channels (90, 120, 150 becomes 120),
     * rewrites the chunk CRC and decodes; data is changed in place and null comes back if decoding
     * throws.
     */
    public static final Image createGrayImage(byte[] data) {
        Image img = null;
        int[] index = {0, 0, 0};
        findPaletteChunk(data, index);
        int dataIndex = index[0];
        for (int j = 0; j < index[2]; j++) {
            int num = ((data[dataIndex] & 255) + (data[dataIndex + 1] & 255) + (data[dataIndex + 2] & 255)) / 3;
            for (int i = 0; i < 3; i++) {
                data[dataIndex + i] = (byte) num;
            }
            dataIndex += 3;
        }
        writeCrc(data, index);
        try {
            img = Image.createImage(data, 0, data.length);
        } catch (Exception ex) {
            new StringBuffer().append("getPalettedImage  &&  ").append(ex.toString()).toString();
        }
        return img;
    }

    /**
     * Searches the palette chunk for each colour in turn and rewrites only the first matching
     * entry; because rewrites happen in place and in list order, a new colour equal to a later
     * listed colour can be matched again by that later search.
     */
    private static final Image recolorImage(boolean SINGLE, byte[] data, final int[] palette, final int[] recolors, final int ALL_COLOR) {
        Image img = null;
        int[] index = {0, 0, 0};
        findPaletteChunk(data, index);
        for (int i = 0; i < palette.length; i++) {
            final int colToRep = palette[i];
            final int newColor = SINGLE ? ALL_COLOR : recolors[i];
            final byte R = (byte) (colToRep >> 16);
            final byte G = (byte) (colToRep >> 8);
            final byte B = (byte) colToRep;
            int dataIndex = index[0];
            for (int j = 0; j < index[2]; j++) {
                if (R == data[dataIndex] && G == data[dataIndex + 1] && B == data[dataIndex + 2]) {
                    data[dataIndex] = (byte) (newColor >> 16);
                    data[dataIndex + 1] = (byte) (newColor >> 8);
                    data[dataIndex + 2] = (byte) newColor;
                    break;
                }
                dataIndex += 3;
            }
        }
        // PNG stores a CRC after each chunk, so it is recomputed to match the edited entries
        // before decoding.
        writeCrc(data, index);
        try {
            img = Image.createImage(data, 0, data.length);
        } catch (Exception ex) {
            new StringBuffer().append("getPalettedImage  &&  ").append(ex.toString()).toString();
        }
        return img;
    }

    // locates the PLTE chunk of a PNG: out = {data start, crc offset, entry count}
    private static final void findPaletteChunk(byte[] data, int[] out) {
        // Scanning starts after the 8-byte PNG signature; each chunk is a 4-byte length, 4-byte
        // type, data and 4-byte CRC, so the next one starts length + 12 further on (a 13-byte
        // header chunk at 8 leads to 33). The data must contain the palette chunk or the scan runs
        // off the array.
        int index = 8;
        while (data[index + 4] != 80 || data[index + 5] != 76 || data[index + 6] != 84 || data[index + 7] != 69) {
            index += readInt(data, index) + 8 + 4;
        }
        final int chunkSize = readInt(data, index);
        out[2] = chunkSize / 3;
        out[0] = index + 8;
        out[1] = index + 8 + chunkSize;
    }

    /**
     * Big-endian 32-bit read; each byte is masked so sign extension does not spill into higher
     * bits.
     */
    private static final int readInt(byte[] data, final int OFFSET) {
        return ((data[OFFSET] & 255) << 24) | ((data[OFFSET + 1] & 255) << 16) | ((data[OFFSET + 2] & 255) << 8) | (data[OFFSET + 3] & 255);
    }

    /**
     * Computes the PNG CRC-32 (reflected polynomial 0xEDB88320, start value all ones, final
     * inversion) over the chunk type and the palette entries, and stores it big-endian at
     * offset[1].
     */
    private static final void writeCrc(final byte[] data, final int[] offset) {
        final int CRC_OFFSET = offset[1];
        final int INDEX_1 = offset[0] - 4;
        final int INDEX_2 = ((offset[2]) * 3) + 4;
        int crc = -1;
        // The 256-entry table is rebuilt on every call.
        int[] table = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 0x00000001) == 1) {
                    c = 0xEDB88320 ^ (c >>> 1);
                } else {
                    c = c >>> 1;
                }
            }
            table[n] = c;
        }
        for (int i = INDEX_1; i < INDEX_2 + INDEX_1; i++) {
            crc = table[(crc ^ data[i]) & 0x000000FF] ^ (crc >>> 8);
        }
        crc = ~crc;
        data[CRC_OFFSET] = (byte) (crc >>> 24);
        data[CRC_OFFSET + 1] = (byte) (crc >>> 16);
        data[CRC_OFFSET + 2] = (byte) (crc >>> 8);
        data[CRC_OFFSET + 3] = (byte) crc;
    }

    /**
     * Clears both held and pressed keys, so the key tests below report nothing until the canvas
     * records new input.
     */
    public static final void clearKeys() {
        GameCanvas.heldKey = GameCanvas.NONE;
        GameCanvas.pressedKey = GameCanvas.NONE;
    }

    public static final boolean isAnyKeyPressed() {
        if (GameCanvas.pressedKey != GameCanvas.NONE) {
            return true;
        }
        return false;
    }

    /**
     * Three codes count as confirm here; isHeldSelect accepts only two of them.
     */
    public static final boolean isKeyConfirm() {
        switch (GameCanvas.pressedKey) {
            case -6:
            case -5:
            case 53:// Num5
                return true;
            default:
                return false;
        }
    }

    public static final boolean isKeyUp() {
        switch (GameCanvas.pressedKey) {
            case -1:
            case 50:// Num2
                return true;
            default:
                return false;
        }
    }

    public static final boolean isKeyDown() {
        switch (GameCanvas.pressedKey) {
            case -2:
            case 56:// Num8
                return true;
            default:
                return false;
        }
    }

    public static final boolean isKeyLeft() {
        switch (GameCanvas.pressedKey) {
            case -3:
            case 52:// Num4
                return true;
            default:
                return false;
        }
    }

    public static final boolean isKeyRight() {
        switch (GameCanvas.pressedKey) {
            case -4:
            case 54:// Num6
                return true;
            default:
                return false;
        }
    }

    /**
     * The isHeld methods test the key currently held; the isKey methods test the key pressed this
     * frame.
     */
    public static final boolean isHeldNum5() {
        if (GameCanvas.heldKey == 53) {
            return true;
        }
        return false;
    }

    public static final boolean isHeldConfirm() {
        switch (GameCanvas.heldKey) {
            case -6:
            case -5:
            case 53:// Num5
                return true;
            default:
                return false;
        }
    }

    public static final boolean isHeldSelect() {
        switch (GameCanvas.heldKey) {
            case -5:
            case 53:// Num5
                return true;
            default:
                return false;
        }
    }

    public static final boolean isHeldLeft() {
        switch (GameCanvas.heldKey) {
            case -3:
            case 52:// Num4
                return true;
            default:
                return false;
        }
    }

    public static final boolean isHeldRight() {
        switch (GameCanvas.heldKey) {
            case -4:
            case 54:// Num6
                return true;
            default:
                return false;
        }
    }

    public static final boolean isHeldUp() {
        switch (GameCanvas.heldKey) {
            case -1:
            case 50:// Num2
                return true;
            default:
                return false;
        }
    }

    public static final boolean isHeldDown() {
        switch (GameCanvas.heldKey) {
            case -2:
            case 56:// Num8
                return true;
            default:
                return false;
        }
    }

    public static final boolean isKeyNum1() {
        if (GameCanvas.pressedKey == 49) {
            return true;
        }
        return false;
    }

    public static final boolean isKeyNum3() {
        if (GameCanvas.pressedKey == 51) {
            return true;
        }
        return false;
    }

    public static final boolean isKeyNum7() {
        if (GameCanvas.pressedKey == 55) {
            return true;
        }
        return false;
    }

    public static final boolean isKeyNum9() {
        if (GameCanvas.pressedKey == 57) {
            return true;
        }
        return false;
    }

    public static final boolean isKeyNum0() {
        if (GameCanvas.pressedKey == 48) {
            return true;
        }
        return false;
    }

    public static final boolean isKeyLeftSoft() {
        if (GameCanvas.pressedKey == -6) {
            return true;
        }
        return false;
    }

    public static final boolean isKeyRightSoft() {
        if (GameCanvas.pressedKey == -7) {
            return true;
        }
        return false;
    }

    public static final boolean isKeySelect() {
        if (GameCanvas.pressedKey == -5) {
            return true;
        }
        return false;
    }

    /**
     * Returns a value in a..b inclusive, bounds in either order: randomRange(3, 1) yields 1, 2 or
     * 3.
     */
    public static final int randomRange(int a, int b) {
        if (a > b) {
            a ^= b;
            b ^= a;
            a ^= b;
        }
        return Math.abs(rng.nextInt()) % ((b - a) + 1) + a;
    }

    /**
     * Walks from x0 through a..b one wrapped step at a time (forward when a <= b, backward
     * otherwise) and stops at each step with chance 1 over the steps left; the last step uses
     * chance(1), so -1 comes back only when a == b. With a 0, b 3 and x0 0 the result is 1, 2 or
     * 3, never 0.
     */
    public static final int randomStep(int x0, int a, int b) {
        int dist = 1;
        if (a > b) {
            a ^= b;
            b ^= a;
            a ^= b;
            dist = -1;
        }
        for (int dif = b - a; dif > 0; dif--) {
            x0 = wrapIndex(false, x0, a, b, dist);
            if (chance(dif)) {
                return x0;
            }
        }
        return -1;
    }

    /**
     * True with about one chance in MAX, since a negative nextInt has remainder 0 as often as a
     * positive one; MAX of 1 or less is always true.
     */
    public static final boolean chance(final int MAX) {
        if (MAX <= 1) {
            return true;
        }
        if (rng.nextInt() % MAX == 0) {
            return true;
        }
        return false;
    }

    /**
     * Draws 0..99 and accepts values below PERCENTAGE, so 25 accepts 0..24; below 1 is never true,
     * 100 or more always.
     */
    public static final boolean percentChance(int PERCENTAGE) {
        if (PERCENTAGE < 1) {
            return false;
        }
        if (PERCENTAGE >= 100) {
            return true;
        }
        return isInRange(Math.abs(rng.nextInt()) % 100, 0, PERCENTAGE - 1);
    }

    /**
     * Left edge of LENGTH items of SIZE pixels with SPACE-pixel gaps, centred on START.
     */
    public static final int computeOffset(final int START, final int LENGTH, final int SIZE, final int SPACE) {
        return START - ((SIZE * LENGTH + SPACE * (LENGTH - 1)) >> 1);
    }

    /**
     * Packs 0xRRGGBB; each channel is cut to 8 bits, so 256 becomes 0.
     */
    public static final int packRgb(final int r, final int g, final int b) {
        return (r & 255) << 16 | (g & 255) << 8 | (b & 255);
    }

    /**
     * x is not used. cameraMaxX is how far y exceeds 240: y 300 gives 60, and any y up to 240 gives
     * 0.
     */
    public static final void setScroll(int x, int y) {
        cameraMinX = 0;
        scrollMax = (short) y;
        cameraMaxX = (short) Math.max(0, scrollMax - 240);
    }

    /**
     * Rounds down to a multiple of 8 by arithmetic shift: 13 gives 8 and -13 gives -16.
     */
    public static final int snapDown8(final int N) {
        return N >> 3 << 3;
    }

    public static final int shiftDown3(final int N) {
        return N >> 3;
    }

    public static final int shiftUp3(final int N) {
        return N << 3;
    }

    public static final int square(final int N) {
        return N * N;
    }

    /**
     * Moves current one DELTA toward TARGET without passing it: (true, 95, 10, 100) gives 100. A
     * current already beyond TARGET in the given direction comes back as TARGET.
     */
    public static final int clampDirection(final boolean POSITIVE, int current, final int DELTA, final int TARGET) {
        if (POSITIVE) {
            if (current < TARGET) {
                current += DELTA;
            }
            if (current > TARGET) {
                return TARGET;
            }
            return current;
        }
        if (current > TARGET) {
            current -= DELTA;
        }
        if (current < TARGET) {
            return TARGET;
        }
        return current;
    }

    /**
     * Runs one frame of the pattern chosen by startTimer, passing 1 to cameraRect.raiseY on
     * selected frames and 0 on the rest.
     */
    public static final void updateTimer() {
        if (timerOn == false) {
            return;
        }
        switch (timerMode) {
            // Mode 0 passes 1 every other frame as timerStep toggles between 0 and 1.
            case 0:
                boolean dec = false;
                if (timerStep < 1) {
                    dec = true;
                }
                timerStep = (byte) wrapIndex(false, timerStep, 0, 1, 1);
                cameraRect.raiseY(dec ? 1 : 0);
                break;
            // Mode 1 passes 1 once every three frames.
            case 1:
                boolean inc = false;
                if (timerStep < 1) {
                    inc = true;
                }

                timerStep = (byte) wrapIndex(false, timerStep, 0, 2, 1);
                cameraRect.raiseY(inc ? 1 : 0);
                break;
            // Mode 2 passes 1 on its first frame and on its fourth, when the step reaches 4, hands
            // over to mode 1 from step 0.
            case 2:
                boolean inc2 = false;
                if (timerStep < 1) {
                    inc2 = true;
                }

                timerStep = (byte) wrapIndex(false, timerStep, 0, 4, 1);
                if (timerStep == 4) {
                    startTimer((byte) 1);
                }
                cameraRect.raiseY(inc2 ? 1 : 0);
                break;
            // Mode 3 passes 1 on its first, third and fourth frames and mode 4 on its first and
            // third; after that both pass 0 while timerStep keeps counting.
            case 3:
                boolean b = false;
                switch (timerStep++) {
                    case 0:
                    case 2:
                    case 3:
                        b = true;
                        break;
                }
                cameraRect.raiseY(b ? 1 : 0);
                break;
            case 4:
                boolean b3 = false;
                switch (timerStep++) {
                    case 0:
                    case 2:
                        b3 = true;
                        break;
                }
                cameraRect.raiseY(b3 ? 1 : 0);
                break;
            default:
                cameraRect.raiseY(0);
                break;
        }
    }

    /**
     * Restarts the pattern from step 0; updateTimer does nothing before this call or after
     * stopTimer.
     */
    public static final void startTimer(final byte MODE) {
        timerOn = true;
        timerMode = MODE;
        timerStep = 0;
    }

    public static final void stopTimer() {
        timerOn = false;
    }

    /**
     * Starts bar INDEX (0 or 1) at full height VALUE with a countdown of 3; it must run before
     * tickTimer, drawTimer or the isTimer tests, which read the arrays made here.
     */
    public static final void setTimerValue(final int INDEX, final short VALUE) {
        if (timerLeft == null) {
            timerLeft = new byte[2];
            timerValue = new short[2];
        }
        timerLeft[INDEX] = 3;
        timerValue[INDEX] = VALUE;
    }

    /**
     * Counts down to -1 and stays there.
     */
    public static final void tickTimer(final int INDEX) {
        if (timerLeft[INDEX] >= 0) {
            timerLeft[INDEX]--;
        }
    }

    /**
     * The bar grows as the countdown falls: VALUE 96 is drawn 12, 24, 48 and then 96 pixels tall.
     * It is centred on y 160: for 96, Y0 = 160 - 48 - 3 = 109, the tiled fill spans 112..207 and
     * the edge strips start at 109 and 208.
     */
    public static final void drawTimer(final int INDEX) {
        int value = timerValue[INDEX];
        if (timerLeft[INDEX] > 0) {
            value >>= timerLeft[INDEX];
        }
        final int Y0 = 160 - (value >> 1) - 3;
        clipRect.set(0, Y0 + 3, 240, value);
        // Tiles are 44 by 23, so ceilDiv gives enough columns and rows to cover the band; clipRect
        // is overwritten here.
        drawTiledImage(true, menuPack.getImageRaw(27), clipRect, ceilDiv(44, 240), ceilDiv(23, value), 0, Y0 + 3, 44, 23, 20, 0);
        for (int i = 0, o = Y0; i < 2; i++, o += (value + 3)) {
            fillColorRect(true, dotColor, 0, o, 240, 3);
            drawColorLine(true, lineColor, 0, o + 1, 240, o + 1);
        }
        // Corner pieces go at x 12 and 228 and at y Y0 and 320 - Y0, mirrored about the screen
        // centre.
        drawCornerImage(true, menuPack.getImageRaw(28), 12, Y0, 20, 0, 120, 160);
    }

    /**
     * True only after one tick beyond zero, one tick later than isTimerDone turns true.
     */
    public static final boolean isTimerNegative(int INDEX) {
        if (timerLeft[INDEX] < 0) {
            return true;
        }
        return false;
    }

    public static final boolean isTimerDone(final int INDEX) {
        if (timerLeft[INDEX] <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Calls update on each non-null entry before clearing its slot; the array itself stays
     * allocated.
     */
    public static final void releaseItems(Entity[] items) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                items[i].update();
                items[i] = null;
            }
        }
    }

    /**
     * Also clears each row reference after its entries.
     */
    public static final void releaseItemGrid(Entity[][] items) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                for (int j = 0; j < items[i].length; j++) {
                    if (items[i][j] != null) {
                        items[i][j].update();
                        items[i][j] = null;
                    }
                }
                items[i] = null;
            }
        }
    }

    public static final void releaseTiles(ImageGroup[] tiles) {
        if (tiles == null) {
            return;
        }
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i] != null) {
                tiles[i].release();
                tiles[i] = null;
            }
        }
    }

    /**
     * Tests CLIP against cameraRect in mode 0.
     */
    public static final boolean isOnCamera(boolean IN_RANGE, final Rect CLIP) {
        return isRectVisible(false, CLIP, 0);
    }

    /**
     * Modes 0..3 test CLIP as given and any other mode swaps its width and height first; IN_RANGE
     * true tests against the screen area in tempRect, false against cameraRect. clipRect is
     * overwritten.
     */
    public static final boolean isRectVisible(boolean IN_RANGE, final Rect CLIP, final int MODE) {
        switch (MODE) {
            case 0:
            case 1:
            case 2:
            case 3:
                clipRect.copy(CLIP);
                break;
            default:
                clipRect.set(CLIP.getLeft(), CLIP.getTop(), CLIP.getHeight(), CLIP.getWidth());
        }
        if (IN_RANGE) {
            tempRect.set(0, 0, 240, 320);
        }
        return clipRect.intersects(IN_RANGE ? tempRect : cameraRect, true);
    }

    /**
     * Opens section 0 of text frame 1 with the given kind.
     */
    public static final void openMenuSimple(final byte TYPE, final int START) {
        openMenu(TYPE, 1, 0, 0, 0);
    }

    /**
     * START picks the text frame only when no table is loaded yet.
     */
    public static final void openMenuAt(final byte TYPE, final int START, final int INDEX) {
        openMenu(TYPE, START, INDEX, 0, 0);
    }

    /**
     * Sections of the text table start at lines whose first character is '^', and INDEX counts
     * these headers from 0. Kinds 0, 1 and 4 read the first character of every line they scan, so
     * those lines need at least one character.
     */
    public static final void openMenu(final byte TYPE, int start, final int INDEX, final int Y, final int H) {
        // Loaded only when absent; closeMenu must run first to switch frames.
        if (menuText == null) {
            try {
                menuText = new TextTable(rawPack.openFrame(start));
            } catch (Exception ex) {
            }
        }
        menuKind = TYPE;
        switch (TYPE) {
            // Kind 0 scrolls a whole section, header included, upward through the band Y..Y+H,
            // starting just below it.
            case 0:
                int ix = 0;
                menuCount = -1;
                for (int i = 0; i < menuText.count; i++) {
                    if (menuText.getLine(i).substring(0, 1).equals("^")) {
                        if (ix == INDEX) {
                            menuTop = i;
                        }
                        if (ix++ == INDEX + 1) {
                            menuCount = i - menuTop;
                            break;
                        }
                    }
                }
                // No following header means the section runs to the last line.
                if (menuCount < 0) {
                    menuCount = menuText.count - menuTop;
                }
                menuClipY = Y;
                menuH = H;
                menuY = menuClipY + menuH;
                break;
            // Kinds 1 and 4 page through the body lines after header INDEX; moveMenuCursor then
            // loads the first page.
            case 1:
                int ix2 = 0;
                menuBottom = -1;
                for (int i = 0; i < menuText.count; i++) {
                    if (menuText.getLine(i).substring(0, 1).equals("^")) {
                        if (ix2 == INDEX) {
                            menuTop = i + 1;
                        }
                        if (ix2++ == INDEX + 1) {
                            menuBottom = i - 1;
                            break;
                        }
                    }
                }
                if (menuBottom < 0) {
                    menuBottom = menuText.count - 1;
                }
                menuCount = 0;
                moveMenuCursor();
                break;
            // Kind 2 lists every header and returns to the saved scroll row; up to 13 headers fit
            // in the scratch index.
            case 2:
                menuFlag = true;
                menuCount = 0;
                menuTop = menuSaved;
                final short[] index = new short[13];
                for (int i = 0; i < menuText.count; i++) {
                    if (menuText.getLine(i).length() > 0 && menuText.getLine(i).substring(0, 1).equals("^")) {
                        index[menuCount++] = (short) i;
                    }
                }
                // menuIdx is sized by the first call only, and later calls copy that many entries.
                if (menuIdx == null) {
                    menuIdx = new short[menuCount];
                }
                System.arraycopy(index, 0, menuIdx, 0, menuIdx.length);
                // 15 rows of 18 pixels give a 270-pixel list and track.
                menuVisible = 15;
                menuHeight = 18 * 15;
                if (menuScroll = menuCount > menuVisible) {
                    thumbSize = menuVisible * (menuHeight - 2) / menuCount;
                    if (thumbSize < 1) {
                        thumbSize = 1;
                    }
                    trackLen = menuHeight - 2 - thumbSize;
                    updateMenuScroll();
                }
                break;
            // Kind 3 opens the section of the header selected in the list (animPos[1]), saving the
            // list's scroll row in menuSaved for the next kind 2 call.
            case 3:
                menuSaved = menuTop;
                menuFlag = false;
                menuTop = menuIdx[animPos[1]] + 1;
                menuCount = -1;
                for (int i = menuTop; i < menuText.count; i++) {
                    if (menuText.getLine(i).length() > 0 && menuText.getLine(i).substring(0, 1).equals("^")) {
                        menuCount = i - menuTop;
                        break;
                    }
                }
                if (menuCount < 0) {
                    menuCount = menuText.count - menuTop;
                }
                // Thumb size is the visible share of the inner track: 30 lines, 15 visible and 268
                // pixels give a 134-pixel thumb and 134 pixels of travel.
                if (menuScroll = menuCount > menuVisible) {
                    thumbSize = menuVisible * (menuHeight - 2) / menuCount;
                    if (thumbSize < 1) {
                        thumbSize = 1;
                    }
                    trackLen = menuHeight - 2 - thumbSize;
                }
                break;
            case 4:
                int ix3 = 0;
                menuBottom = -1;
                for (int i = 0; i < menuText.count; i++) {
                    if (menuText.getLine(i).substring(0, 1).equals("^")) {
                        if (ix3 == INDEX) {
                            menuTop = i + 1;
                        }
                        if (ix3++ == INDEX + 1) {
                            menuBottom = i - 1;
                            break;
                        }
                    }
                }
                if (menuBottom < 0) {
                    menuBottom = menuText.count - 1;
                }
                menuCount = 0;
                moveMenuCursor();
                break;
        }
    }

    /**
     * Thumb offset is scrolled rows over scrollable rows times the travel: 15 of 15 rows with 134
     * pixels of travel puts it at 134. It is only called while menuScroll is true, so the divisor
     * is positive.
     */
    private static final void updateMenuScroll() {
        switch (menuKind) {
            case 2:
                thumbPos = menuTop * trackLen / (menuCount - menuVisible);
                break;
            case 3:
                thumbPos = (menuTop - (menuIdx[animPos[1]] + 1)) * trackLen / (menuCount - menuVisible);
                break;
        }
    }

    /**
     * Draws the open kind in screen coordinates; nothing is drawn when no table is loaded.
     */
    public static final void drawMenu() {
        if (menuText == null) {
            return;
        }
        switch (menuKind) {
            case 0:
                GameCanvas.graphics.setClip(0, menuClipY, 240, menuH);
                for (int i = 0; i < menuCount; i++) {
                    // The header line's first character is dropped, so the '^' marker is not
                    // shown.
                    drawShadowText(true, i == 0 ? menuText.getLine(menuTop).substring(1) : menuText.getLine(menuTop + i), MainMenuScreen.borderColor, 5 * 2, menuY + (i * 18), 4 + 16);
                }
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                break;
            case 1:
            case 4:
                // Kinds 1 and 4 stay hidden until counts[0] reaches 2.
                if (counts[0] < 2) {
                    return;
                }
                for (int i = 0; i < menuCount; i++) {
                    drawShadowText(true, menuText.getLine(menuTop + i), textGrey, 5 * 2, BattleScene.menuBottomY + (i * 18), 4 + 16);
                }
                break;
            case 2:
                for (int i = 0, row = menuTop; i < menuVisible && row < menuCount; i++, row++) {
                    // The row under animPos[1] gets the highlight colour; rows start at y 18, 18
                    // pixels apart.
                    drawShadowText(true, menuText.getLine(menuIdx[row]).substring(1), animPos[1] == row ? 16737041 : 16776290, 5 * 2, 18 + (i * 18), 4 + 16);
                }
                if (menuScroll) {
                    drawRectFrame(true, scrollTrack, 232, 18, 4, menuHeight);
                    fillColorRect(true, scrollThumb, 233, (18 + 1) + thumbPos, 2, thumbSize);
                }
                break;
            case 3:
                // row runs over absolute line numbers here, from menuTop to the section end.
                for (int i = 0, row = menuTop; i < menuVisible && row < menuCount + menuTop; i++, row++) {
                    drawShadowText(true, menuText.getLine(row), 16776290, 5 * 2, 18 + (i * 18), 4 + 16);
                }
                if (menuScroll) {
                    drawRectFrame(true, scrollTrack, 232, 18, 4, menuHeight);
                    fillColorRect(true, scrollThumb, 233, (18 + 1) + thumbPos, 2, thumbSize);
                }
                break;
        }
    }

    /**
     * Advances the open kind by one frame or one page and returns false when it has nothing more
     * to show.
     */
    public static final boolean moveMenuCursor() {
        switch (menuKind) {
            case 0:
                // Lines rise 1 pixel a call, 4 while isHeldNum5; false once the last line has
                // passed the top of the band, e.g. 10 lines and menuClipY 40 end when menuY
                // reaches -140.
                menuY -= (isHeldNum5() ? 4 : 1);
                if (menuY + (menuCount * 18) <= menuClipY) {
                    return false;
                }
                break;
            case 1:
                // Resumes after the lines shown last and collects up to 3 text lines: 'f' lines
                // set BattleScene.loaded, 'u' and 'e' lines end a page or open one when met first,
                // and a '^' line before any text ends the section with false.
                menuTop += menuCount;
                menuCount = 0;
                menuEnd = true;
                for (int i = menuTop; i < menuText.count && menuCount < 3; i++) {
                    if (menuText.getLine(i).substring(0, 1).equals("f")) {
                        BattleScene.loaded = true;
                    } else if (!menuText.getLine(i).substring(0, 1).equals("u") && !menuText.getLine(i).substring(0, 1).equals("e") && !menuText.getLine(i).substring(0, 1).equals("^")) {
                        if (menuCount++ <= 0) {
                            menuTop = i;
                        }
                    } else {
                        if (menuCount > 0) {
                            break;
                        }
                        if (menuText.getLine(i).substring(0, 1).equals("^")) {
                            return false;
                        }
                        menuEnd = false;
                        menuWrap = menuText.getLine(i).substring(0, 1).equals("u");
                    }
                }
                if (menuCount == 0) {
                    return false;
                }
                break;
            case 2:
                // Up from the first row scrolls to the bottom and down from the last row to the
                // top, to follow the selection when it wraps; otherwise the window shifts one row
                // toward its limit.
                if (menuScroll) {
                    if (isKeyUp()) {
                        if (animPos[1] == 0) {
                            menuTop = menuCount - menuVisible;
                        } else {
                            menuTop = clampDirection(false, menuTop, 1, 0);
                        }
                    } else if (isKeyDown()) {
                        if (animPos[1] == animEnd[1] - 1) {
                            menuTop = 0;
                        } else {
                            menuTop = clampDirection(true, menuTop, 1, menuCount - menuVisible);
                        }
                    }
                    updateMenuScroll();
                }
                // The selection moves after the scroll row is updated, so the tests above see the
                // row from before the key.
                stepAnim(1, false);
                break;
            case 3:
                if (menuScroll) {
                    // Held keys scroll one line per call, kept between the section's first line
                    // and the last full window.
                    if (isHeldUp()) {
                        menuTop = clampDirection(false, menuTop, 1, menuIdx[animPos[1]] + 1);
                    } else if (isHeldDown()) {
                        menuTop = clampDirection(true, menuTop, 1, menuIdx[animPos[1]] + 1 + menuCount - menuVisible);
                    }
                    updateMenuScroll();
                }
                break;
            case 4:
                // Same paging as kind 1 without markers: any line not starting with '^' is text,
                // and a '^' line ends the page or, before any text, the section.
                menuTop += menuCount;
                menuCount = 0;
                menuEnd = true;
                for (int i = menuTop; i < menuText.count && menuCount < 3; i++) {
                    if (menuText.getLine(i).substring(0, 1).equals("^")) {
                        if (menuCount > 0) {
                            break;
                        }
                        if (menuText.getLine(i).substring(0, 1).equals("^")) {
                            return false;
                        }
                        menuEnd = false;
                    } else {
                        if (menuCount++ <= 0) {
                            menuTop = i;
                        }
                    }
                }
                if (menuCount == 0) {
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Releases the table so the next openMenu loads a frame again.
     */
    public static final void closeMenu() {
        if (menuText != null) {
            menuText.release();
            menuText = null;
        }
    }

    /**
     * On screen 5 the saved difficulty applies; FIND 7..10 derive it from the wave (wave 40 gives
     * 2); anything else gives 2.
     */
    public static final int getDifficulty(final byte FIND) {
        if (MainScreen.currentScreen == 5) {
            return MainMenuScreen.difficulty;
        }
        if (FIND >= 0 && isInRange(FIND, 7, 10)) {
            return BattleScene.wave / 17;
        }
        return 2;
    }

    /**
     * Adds DX >> (3 - kind), since minus binds tighter than shift: DX 80 gives 80, 100, 120 and
     * 160 for kinds 0 to 3.
     */
    public static final int scaleByDifficulty(byte SIGN, final int DX) {
        final int kind = getDifficulty(SIGN);
        return DX + (kind == 0 ? 0 : DX >> 3 - kind);
    }

    /**
     * Adds the same bonus but capped at TARGET by clampDirection: INIT 80, kind 2 and TARGET 100
     * give 100.
     */
    public static final int scaleByDifficultyClamped(byte KIND, int INIT, final int TARGET) {
        final int kind = getDifficulty(KIND);
        return clampDirection(true, INIT, kind == 0 ? 0 : INIT >> 3 - kind, TARGET);
    }

    /**
     * Uses FIND -1, so outside screen 5 the kind is 2 and s grows by half, capped at 100: 60 gives
     * 90.
     */
    public static final int scaleNormal(final int s, final int index) {
        return scaleByDifficultyClamped((byte) -1, s, 100);
    }

    /**
     * INDEX must be 0..10 to stay inside sounds.
     */
    public static final void startMusic(final int INDEX) {
        GameCanvas.startMusic(sounds[INDEX]);
    }

    public static final void playSound(final int INDEX) {
        GameCanvas.playSound(sounds[INDEX]);
    }

    /**
     * valueH changes only when f is true; clearing the flag keeps the last index.
     */
    public static final void setFlagIndex(boolean f, final int ix) {
        flagF = f;
        if (f) {
            valueH = ix;
        }
    }
}
