/*
 * Runs the player hero in battle: it keeps the hero's saved progress in static fields, derives
 * combat stats from that progress, drives the hero's per-frame action state machine from key
 * input, and draws the battle HUD. loadSave reads one of two separate sets of save keys, picked by
 * kongMing, and must run before the constructor, which reads artStock, weaponFlags and maxHp;
 * infoQueue must be allocated before tick, render or queueEvent run. Each frame, tick reads keys
 * and picks the next action through playAction. triggerEvent starts a new action through
 * changeAction and sets it up, advanceState maps actionType and frame to an animation id and
 * anchor, and applyAction sends hits to BattleScene units and tile objects. Pickups flow through
 * addArt, useItem, upgradeEquip and collectMaterial, and each one can post a line through
 * queueEvent that render shows for about 42 ticks. addProgress fills a 1000-unit gauge that turns
 * into stage pips, and the 7 and 9 keys spend those pips.
 */
package game;

import app.resource.BinaryResource;
import app.engine.core.GameCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * Fields such as hp, posX, frame, actionType, facingRight and row are not declared here, so they
 * come from Role, along with the attack, walk and hit helpers called through super.
 */
public final class BattleScreen extends Role
{
    /**
     * Picks which of the two heroes is in play: it selects the resource pack, the save keys, the
     * animation ids and the base stats, so it must be set before loadSave and before construction.
     */
    public static boolean kongMing;
    /**
     * Set each tick during melee actions: to defaultAction when UiHelper.chance(5) holds and the
     * action is not 13, and to 0 otherwise; skill actions also clear it.
     */
    public byte pendingAction;
    /**
     * Index 0..3 of the lowest set bit among bits 4..7 of weaponFlags, found in the constructor.
     */
    private byte defaultAction;
    /**
     * Gauge counted in units of 1000 per stage; addProgress leaves it at 999 or less, and render
     * draws it as four 250-unit quarters.
     */
    public short gauge;
    /**
     * Number of filled stage pips, from 0 up to maxStages(); loadSave cuts a larger saved value
     * down and writes it back, and the 7 and 9 keys spend one.
     */
    public static byte currentStage;
    /**
     * Index 0..9 into artStock of the kind shown in the art bar, or -1 once the last kind runs
     * out.
     */
    public static byte selectedArt;
    /**
     * Kind the selection moves to when the current slide finishes; tick works it out again on each
     * frame the bar is at rest.
     */
    private byte nextArt;
    /**
     * Stock per art kind: 10 kinds, each held at 0..9 by addArt.
     */
    public static byte[] artStock;
    /**
     * Number of kinds with nonzero stock; addArt accepts a new kind only while this is below 5.
     */
    private byte artKinds;
    /**
     * Slide counter for the art bar: the 1 or 3 key sets it to -4 or 4, tick moves it one step
     * toward 0, and selectedArt takes nextArt when it reaches 0. Its sign gives the slide
     * direction.
     */
    private byte slideOffset;
    /**
     * One-frame flag: drawTopBar shows tile 1 for it on screen 5 and then clears it.
     */
    public static boolean selectStart;
    /**
     * Derived from pStat[0] by getMaxHpValue rather than read from the save.
     */
    public static int maxHp;
    /**
     * Attack of the active weapon slot, from getWeaponAttack; rageAttackDamage multiplies it.
     */
    public static short weaponAttack;
    /**
     * Lowest of bits 4..7 of weaponFlags, as found by loadSave; it indexes weaponLevels and pEB.
     */
    public static byte weaponSlot;
    /**
     * Percent chance that damageTo doubles a hit.
     */
    public static byte critChance;
    /**
     * Percent scale for skill damage in damageFor, from getPowerValue.
     */
    public static short power;
    /**
     * Saved currency, shown in the screen-5 top bar.
     */
    public static int mp;
    /**
     * Bits 4..7 mark weapon slots; the lowest set bit becomes both weaponSlot and defaultAction.
     */
    public static byte weaponFlags;
    /**
     * collectMaterial sets bits 1..3 of this for material types 14..16.
     */
    public static byte unlockedFlags;
    public static byte[] weaponLevels;
    public static byte[] equipped;
    public static byte[] equipLevels;
    /**
     * Three stat levels, each limited to 20 by the preview getters: index 0 feeds maxHp, 1 feeds
     * power and 2 feeds critChance.
     */
    public static byte[] pStat;
    public static short[] pStat2;
    public static short[] pEB;
    public static short[] upgradeCosts;
    /**
     * Indexed by equipment kind; the indices read in this class are 0 (gauge gain), 1 (skill
     * damage), 3 (extra stages), 5 (heal on damage), 6 (hit damage) and 7 (price discount).
     */
    public static byte[] equipBonus;
    public static byte[] collectedFlags;
    /**
     * Per-battle counters cleared by the constructor and shown by drawTopBar on screen 6 and by
     * drawStats.
     */
    public static byte generalsSlain;
    public static short killCount;
    /**
     * Hits in the current chain; recordHit raises it and resetCombo clears it.
     */
    private short combo;
    /**
     * Ticks since the last counted hit; the chain ends once this passes 28.
     */
    private byte comboTimer;
    /**
     * Best chain this battle, capped at 999 by recordHit.
     */
    public static short maxCombo;
    /**
     * Per-battle totals listed by drawStats; rageGained counts the gauge actually added, including
     * any overflow carried into a new stage.
     */
    public int spiritGained;
    private int rageGained;
    public int hpLost;
    // each row: {slot index, remaining frames, item type}
    public static byte[][] infoQueue;
    /**
     * Next infoQueue row to write; queueEvent moves it round the ring, so the newest entry sits
     * just before it.
     */
    public static byte infoIndex;
    public static final int FRAME_COLOR = UiHelper.packRgb(128, 72, 6);
    public static final int FRAME_HIGHLIGHT = UiHelper.packRgb(223, 173, 33);
    /**
     * Screen positions of the seven stage pips; render draws maxStages() of them, so that count
     * must stay at seven or less.
     */
    private static final byte[] pipX = { 4, 9, 18, 29, 41, 51, 59 };
    private static final short[] pipY = { 277, 268, 261, 258, 258, 261, 268 };
    /**
     * Gauge geometry, one entry per 250-unit quarter: clip origin, signed clip width and height,
     * and the anchor used to draw the gauge image for that quarter. Quarter k covers gauge values
     * from k*250 to (k+1)*250.
     */
    private static final byte[] gaugeX = { 27, 0, 26, 52 };
    private static final byte[] gaugeY = { 50, 25, 0, 25 };
    private static final byte[] gaugeW = { -27, 26, 26, -20 };
    private static final byte[] gaugeH = { -25, -25, 25, 25 };
    private static final int[] gaugeAnchor = { 40, 36, 20, 24 };
    private static byte spacing = 32;
    /**
     * Upper bound for the camera's Y in updateCamera.
     */
    public short maxCameraY;
    /**
     * Set by recordHit at the first counted hit of a swing so later hits of that swing do not
     * count again; cleared when an attack action starts and on each active tick of action 13. It
     * enables canCounter and delays the return to idle by 4 ticks.
     */
    private boolean hitLanded;
    /**
     * Extra hit waves the current skill has fired; triggerEvent clears it when a skill starts.
     */
    private byte skillRepeat;
    /**
     * Created by render only during the attack lesson and released by update; render builds it
     * again whenever it is null.
     */
    private ImageGroup guideImage;
    
    /**
     * Sets up the hero for a new battle from the static progress that loadSave filled in: it picks
     * the pack and first idle pose for the hero, counts the stocked art kinds, finds
     * defaultAction, fills hp and clears the per-battle counters.
     */
    public BattleScreen() {
        super();
        try {
            this.active = true;
            if (BattleScreen.kongMing) {
                // Each hero has its own pack and starting animation id; 162 and 319 are the first
                // idle poses that advanceState uses for each hero.
                UiHelper.heroPack = new BinaryResource("aa", 85, 85);
                this.roleType = 0;
                this.actionId = 162;
            }
            else {
                UiHelper.heroPack = new BinaryResource("ab", 79, 79);
                this.roleType = 1;
                this.actionId = 319;
            }
            UiHelper.heroPack.closeStream();
            // Starts in action 30, the idle state in which tick reads keys.
            this.playAction((byte)30);
            this.effectTimer = 0;
            super.resetHitboxes();
            this.artKinds = 0;
            // artKinds counts the item kinds with a nonzero stock, and only on screen 5; on
            // other screens the item bar stays hidden.
            if (MainScreen.currentScreen == 5) {
                for (int i = 0; i < BattleScreen.artStock.length; ++i) {
                    if (BattleScreen.artStock[i] > 0) {
                        ++this.artKinds;
                    }
                }
            }
            this.slideOffset = 0;
            // The same lowest-set-bit scan over bits 4..7 as in loadSave. If no bit is set,
            // defaultAction stays 0.
            for (byte b = 0; b <= 3; ++b) {
                if ((BattleScreen.weaponFlags & 1 << b + 4) > 0) {
                    this.defaultAction = b;
                    break;
                }
            }
            // hp starts full, at the derived maxHp.
            this.hp = BattleScreen.maxHp;
            this.gauge = 0;
            BattleScreen.generalsSlain = 0;
            BattleScreen.killCount = 0;
            BattleScreen.maxCombo = 0;
            this.spiritGained = 0;
            this.rageGained = 0;
            this.hpLost = 0;
            // On screen 6 stages start empty instead of keeping the saved count.
            if (MainScreen.currentScreen == 6) {
                BattleScreen.currentStage = 0;
            }
            // resetCombo also places the camera over the starting position.
            this.resetCombo();
        }
        catch (Exception ex) {}
    }
    
    public final void resetCombo() {
        this.combo = 0;
        this.comboTimer = 0;
        this.updateCamera();
    }
    
    /**
     * Loads the current hero's progress from save storage and derives the dependent stats. The
     * arrays are allocated on the first call only and then overwritten in place, so flipping
     * kongMing and calling again reloads the other hero into the same arrays.
     */
    public static final void loadSave() {
        if (BattleScreen.pStat == null) {
            BattleScreen.pStat = new byte[3];
            BattleScreen.pStat2 = new short[3];
            BattleScreen.pEB = new short[4];
            BattleScreen.upgradeCosts = new short[4];
            BattleScreen.weaponLevels = new byte[4];
            BattleScreen.equipLevels = new byte[8];
            BattleScreen.equipped = new byte[4];
            BattleScreen.equipBonus = new byte[8];
            BattleScreen.artStock = new byte[10];
            BattleScreen.collectedFlags = new byte[6];
        }
        // Every save key comes in two versions, chosen by kongMing, so the two heroes keep separate
        // progress.
        BattleScreen.mp = GameCanvas.readValue(BattleScreen.kongMing ? 2116 : 1204, 0);
        for (int i = 0; i < 10; ++i) {
            BattleScreen.artStock[i] = (byte)GameCanvas.readValue(BattleScreen.kongMing ? 1841 : 929, i);
        }
        BattleScreen.selectedArt = GameCanvas.readByte(BattleScreen.kongMing ? 2001 : 1089);
        BattleScreen.currentStage = GameCanvas.readByte(BattleScreen.kongMing ? 2017 : 1105);
        for (int i = 0; i < 3; ++i) {
            BattleScreen.pStat[i] = (byte)GameCanvas.readValue(BattleScreen.kongMing ? 2385 : 1473, i);
        }
        for (int i = 0; i < 3; ++i) {
            BattleScreen.pStat2[i] = (short)GameCanvas.readValue(BattleScreen.kongMing ? 2434 : 1522, i);
        }
        BattleScreen.weaponFlags = GameCanvas.readByte(BattleScreen.kongMing ? 2033 : 1121);
        BattleScreen.unlockedFlags = GameCanvas.readByte(BattleScreen.kongMing ? 2177 : 1265);
        for (int i = 0; i < 4; ++i) {
            BattleScreen.weaponLevels[i] = (byte)GameCanvas.readValue(BattleScreen.kongMing ? 2049 : 1137, i);
        }
        for (int i = 0; i < 8; ++i) {
            BattleScreen.equipLevels[i] = (byte)GameCanvas.readValue(BattleScreen.kongMing ? 2193 : 1281, i);
        }
        for (int i = 0; i < 4; ++i) {
            BattleScreen.equipped[i] = (byte)GameCanvas.readValue(BattleScreen.kongMing ? 2321 : 1409, i);
        }
        // equipBonus[i] holds equipLevels[i] only when index i is one of the four equipped slots, and 0
        // otherwise. Every bonus read from equipBonus[] therefore counts only equipped items.
        for (byte b8 = 0; b8 < BattleScreen.equipBonus.length; ++b8) {
            BattleScreen.equipBonus[b8] = 0;
            for (byte b9 = 0; b9 < BattleScreen.equipped.length; ++b9) {
                if (b8 == BattleScreen.equipped[b9]) {
                    BattleScreen.equipBonus[b8] = BattleScreen.equipLevels[b8];
                }
            }
        }
        // A saved stage count above what the equipped bonus allows is cut down and saved back at
        // once.
        if (BattleScreen.currentStage > maxStages()) {
            BattleScreen.currentStage = maxStages();
            UiHelper.saveCurrentStage();
            GameCanvas.commitSave();
        }
        for (int i = 0; i < 6; ++i) {
            BattleScreen.collectedFlags[i] = (byte)GameCanvas.readValue(BattleScreen.kongMing ? 2657 : 1745, i);
        }
        // These run only after pStat is loaded, since both read it; resetWeaponAttack and
        // updateCost below also need weaponSlot, so the order of these steps matters.
        resetAttack();
        resetCritChance();
        // Takes the lowest of bits 4..7 of weaponFlags. If none is set this stays -1, and the pEB
        // write below then indexes -1 and throws.
        byte weaponSlot = -1;
        for (byte b11 = 0; b11 < 4; ++b11) {
            if ((BattleScreen.weaponFlags & 1 << b11 + 4) > 0) {
                weaponSlot = b11;
                break;
            }
        }
        BattleScreen.weaponSlot = weaponSlot;
        // Only the active slot's pEB entry is read; the other three keep whatever they already
        // held.
        BattleScreen.pEB[BattleScreen.weaponSlot] = (short)GameCanvas.readValue(BattleScreen.kongMing ? 2530 : 1618, BattleScreen.weaponSlot);
        resetWeaponAttack();
        for (int i = 0; i < 4; ++i) {
            updateCost(i);
        }
        // maxHp is recomputed from pStat[0] rather than loaded, so it always matches the current stat
        // level.
        BattleScreen.maxHp = getMaxHpValue(false);
    }
    
    /**
     * Draws the hero HUD each frame: lesson guides, the pickup message list, the combo counter,
     * the art bar, the HP bar, the gauge, the stage pips, the target marker and the sliding
     * banner. Besides drawing, it creates guideImage on demand, advances UiHelper.bannerTimer and,
     * through drawTopBar, clears selectStart.
     */
    public final void render(final Graphics graphics) {
        UiHelper.fillColorRect(true, 2759946, 0, 320, 240, -48);
        drawTopBar(false);
        // Movement lesson: four direction images sit 32 pixels above, below, right and left of a
        // point 28 pixels above the hero, each with its tile label a further 7 or 8 pixels out.
        if (BattleScene.isMovementLesson()) {
            final int n = this.posY - 28;
            UiHelper.pack12.getImageRaw(0);
            UiHelper.drawImage(false, UiHelper.pack12.image, this.posX, n - 32, 33);
            UiHelper.drawImageAligned(false, UiHelper.pack12.image, this.posX, n + 32, 17, 3);
            UiHelper.drawImageAligned(false, UiHelper.pack12.image, this.posX + 32, n, 6, 5);
            UiHelper.drawImageAligned(false, UiHelper.pack12.image, this.posX - 32, n, 10, 6);
            UiHelper.pack12.getImageRaw(1);
            UiHelper.drawTileImage(false, UiHelper.pack12.image, 0, 8, 10, this.posX, n - 32 - 7, 33, 0);
            UiHelper.drawTileImage(false, UiHelper.pack12.image, 1, 8, 10, this.posX + 32 + 8, n, 6, 0);
            UiHelper.drawTileImage(false, UiHelper.pack12.image, 2, 8, 10, this.posX, n + 32 + 7, 17, 0);
            UiHelper.drawTileImage(false, UiHelper.pack12.image, 3, 8, 10, this.posX - 32 - 8, n, 10, 0);
        }
        else if (BattleScene.isAttackLesson()) {
            // The guide frame flips between 21 and 22 every two actionTimer ticks.
            if (this.guideImage == null) this.guideImage = new ImageGroup(115, (byte)1, null, null);
            this.guideImage.drawOffset(false, false, false, false, this.posX, this.posY - 64, 33, 0, 21 + (BattleScene.actionTimer >> 1 & 0x1));
        }
        // The three newest messages are drawn bottom-up: aq starts one slot before infoIndex and
        // steps backward round the ring, and each line sits 18 pixels above the last, starting
        // from y 233. A cleared slot, with index -1, is skipped but still takes one of the three
        // places.
        int shown = 0;
        int aq = UiHelper.wrapIndex(false, BattleScreen.infoIndex, 0, BattleScreen.infoQueue.length - 1, -1);
    Label_0487:
        while (shown < 3) {
            if (BattleScreen.infoQueue[aq][0] >= 0) {
                String s = "";
                final byte b = BattleScreen.infoQueue[aq][2];
                // The item type's range picks a colour, and that colour then doubles as the key
                // for the label switch. Types 0..5, 6..13, 14..16 and 17..26 each get one label,
                // and any other type, such as the 27 queued by addArt, gets its own message.
                final int n2 = UiHelper.isInRange(b, 0, 5) ? 16711680
                        : (UiHelper.isInRange(b, 6, 13) ? 65280
                        : (UiHelper.isInRange(b, 14, 16) ? 9000864
                        : (UiHelper.isInRange(b, 17, 26) ? 41193 : 386798)));
                switch (n2) {
                    case 41193:
                        s = "\u5f02\u672f";
                        break;
                    case 65280:
                        s = "\u88c5\u5907";
                        break;
                    case 386798:
                        // This message line replaces the normal label and name, and breaking out
                        // of the loop leaves any older entries undrawn for this frame.
                        UiHelper.drawOutlinedText(true, "\u5f02\u672f\u680f\u5df2\u6ee1", n2, 0, 2, 233 - shown * 18, 36);
                        break Label_0487;
                    case 9000864:
                        s = "\u539f\u6599";
                        break;
                    case 16711680:
                        s = "\u9053\u5177";
                        break;
                    default:
                        break;
                }
                // The whole line is drawn in the type colour, then the prefix alone is drawn over
                // it in a fixed colour at the same bottom-left anchor, so only the item name keeps
                // the type colour.
                String prefix = new StringBuffer().append("\u83b7\u53d6").append(s).append(":").toString();
                StringBuffer stringBuffer = new StringBuffer().append(prefix);
                final byte foodType = BattleScreen.infoQueue[aq][2];
                String name;
                // Names are looked up by the same type value, 0..26; any other value gets a
                // fallback name.
                switch (foodType) {
                    case 0:
                        name = "\u679c\u7bee";
                        break;
                    case 1:
                        name = "\u5305\u5b50";
                        break;
                    case 2:
                        name = "\u9e21\u817f";
                        break;
                    case 3:
                        name = "\u70e4\u7f8a";
                        break;
                    case 4:
                        name = "\u9152\u58f6";
                        break;
                    case 5:
                        name = "\u9152\u575b";
                        break;
                    case 6:
                        name = "\u5fa1\u9152";
                        break;
                    case 7:
                        name = "\u9041\u7532\u5929\u4e66";
                        break;
                    case 8:
                        name = "\u51cc\u6ce2\u6b65\u4e91\u5c65";
                        break;
                    case 9:
                        name = "\u76f8\u5370";
                        break;
                    case 10:
                        name = "\u7075\u7389";
                        break;
                    case 11:
                        name = "\u8840\u7ea2\u80c6";
                        break;
                    case 12:
                        name = "\u864e\u7b26";
                        break;
                    case 13:
                        name = "\u8f6f\u7532";
                        break;
                    case 14:
                        name = "\u7cbe\u94a2";
                        break;
                    case 15:
                        name = "\u9668\u94c1";
                        break;
                    case 16:
                        name = "\u8f69\u8f95\u77f3";
                        break;
                    case 17:
                        name = "\u6444\u9b42\u9635";
                        break;
                    case 18:
                        name = "\u795e\u5251\u95ea\u534e";
                        break;
                    case 19:
                        name = "\u706b\u7bad\u5929\u88ad";
                        break;
                    case 20:
                        name = "\u547c\u98ce\u5524\u96e8";
                        break;
                    case 21:
                        name = "\u6c34\u9f99\u8ba1";
                        break;
                    case 22:
                        name = "\u96f7\u51fb\u95ea";
                        break;
                    case 23:
                        name = "\u516b\u9635\u56fe";
                        break;
                    case 24:
                        name = "\u5206\u8eab\u65a9";
                        break;
                    case 25:
                        name = "\u6eda\u6728\u96f7\u77f3";
                        break;
                    case 26:
                        name = "\u4e03\u661f\u706f";
                        break;
                    default:
                        new StringBuffer().append("Warning: U.getInfoFoodName() - Unassigned foodType:").append(foodType).toString();
                        name = "\u963f\u6597";
                        break;
                }
                UiHelper.drawOutlinedText(true, stringBuffer.append(name).toString(), n2, 0, 2, 233 - shown * 18, 36);
                UiHelper.drawOutlinedText(true, prefix, 16777215, 0, 2, 233 - shown * 18, 36);
            }
            ++shown;
            aq = UiHelper.wrapIndex(false, aq, 0, BattleScreen.infoQueue.length - 1, -1);
        }
        // The counter shows from a chain of 3 hits, for the 5 ticks after each hit. On the tick of
        // the hit (comboTimer 0) it uses the larger digit strip from image 34, and after that the
        // smaller strip from image 35.
        if (this.combo >= 3 && this.comboTimer <= 4) {
            UiHelper.clipRect.set(281, 0, -41, 26);
            UiHelper.drawClipImage(true, UiHelper.pack12.getImageRaw(34), UiHelper.clipRect, 238, 63, 10, 0);
            switch (this.comboTimer) {
                case 0:
                    UiHelper.drawNumber(true, UiHelper.pack12.getImageRaw(34), this.combo, 24, 26, 196, 63, 10, 1);
                    break;
                default:
                    UiHelper.drawNumber(true, UiHelper.pack12.getImageRaw(35), this.combo, 21, 23, 195, 63, 10, 1);
                    break;
            }
        }
        UiHelper.drawImage(true, UiHelper.pack12.getImageRaw(12), 135, 320, 33);
        // The art bar appears only while at least one kind is stocked; its backing uses image 14
        // while the slide is at offset 2 or 3 and image 15 otherwise.
        if (this.artKinds > 0) {
            UiHelper.pack12.getImageRaw(UiHelper.isInRange(Math.abs(this.slideOffset), 2, 3) ? 14 : 15);
            UiHelper.drawImage(true, UiHelper.pack12.image, 135, 320, 33);
            // Arrows appear only with two or more kinds. During a slide, the arrow on the left for
            // a negative offset, or on the right for a positive one, is drawn recoloured, and a
            // plain arrow is drawn only on a side that is not highlighted.
            if (this.artKinds > 1) {
                if (this.slideOffset != 0) {
                    ObjectGroup.loadPalette(10);
                    ObjectGroup.loadPalette(11);
                    UiHelper.pack12.getImageRecolored(42, (short)10, (short)11);
                    drawArrow(this.slideOffset < 0);
                }
                UiHelper.pack12.getImageRaw(42);
                if (this.slideOffset >= 0) drawArrow(true);
                if (this.slideOffset <= 0) drawArrow(false);
            }
            // At offsets 2 and 3, two icons sit 33 pixels either side of x 135, one showing
            // selectedArt and the other nextArt; the XOR swaps their sides with the slide
            // direction. Otherwise one centred icon shows selectedArt with its stock digit.
            switch (Math.abs(this.slideOffset)) {
                case 2:
                case 3: {
                    for (int n3 = -1; n3 <= 1; n3 += 2) {
                        UiHelper.drawImage(true, UiHelper.menuPack.getImageRaw(4), 135 + n3 * 33, 295, 3);
                        UiHelper.drawImage(true, UiHelper.pack12.getImageRaw(43 + (((this.slideOffset > 0 ? 1 : 0) ^ (n3 < 0 ? 1 : 0)) != 0 ? BattleScreen.selectedArt : this.nextArt)), 135 + n3 * 33, 295, 3);
                    }
                    break;
                }
                default: {
                    UiHelper.drawImage(true, UiHelper.menuPack.getImageRaw(4), 135, 283, 3);
                    UiHelper.drawImage(true, UiHelper.pack12.getImageRaw(43 + BattleScreen.selectedArt), 135, 283, 3);
                    // The stock tile is artStock[selectedArt]-1, so a stock of 1..9 maps to tiles 0..8.
                    // This relies on the selected kind having stock, which handleActionKeys keeps true
                    // by moving the selection or setting it to -1.
                    UiHelper.drawTileImage(true, UiHelper.pack12.getImageRaw(56), BattleScreen.artStock[BattleScreen.selectedArt] - 1, 4, 5, 147, 295, 36, 0);
                    break;
                }
            }
        }
        // Image 13 sits at x 160 while the bar is at rest and moves to 204 while a slide is
        // running.
        UiHelper.drawImage(true, UiHelper.pack12.getImageRaw(13), (this.slideOffset == 0) ? 160 : 204, 296, 36);
        // The selected kind's name tile and image 53 show only while the bar is at rest.
        if (this.artKinds > 0 && this.slideOffset == 0) {
            UiHelper.drawTileImage(true, UiHelper.pack12.getImageRaw(54), BattleScreen.selectedArt, 49, 13, 172, 291, 36, 0);
            UiHelper.drawImage(true, UiHelper.pack12.getImageRaw(53), 135, 266, 33);
        }
        UiHelper.drawImage(true, UiHelper.pack12.getImageRaw(9), 0, 320, 36);
        UiHelper.drawImage(true, UiHelper.pack12.getImageRaw(BattleScreen.kongMing ? 29 : 33), 36, 265, 17);
        Role.drawHpBar(graphics, UiHelper.pack12.getImageRaw(36), 52, 313, 36, this.hp, BattleScreen.maxHp, 145);
        UiHelper.pack12.getImageRaw(17);
        UiHelper.drawTileImage(true, UiHelper.pack12.image, 1, 16, 16, 2, 318, 36, 0);
        // On screen 5 this corner tile blinks between tiles 2 and 3 every two actionTimer ticks;
        // on other screens it is tile 0.
        UiHelper.drawTileImage(true, UiHelper.pack12.image, MainScreen.currentScreen == 5 ? (2 + ((BattleScene.actionTimer % 4 < 2) ? 0 : 1)) : 0, 16, 16, 238, 318, 40, 0);
        // Full quarters are drawn first: the loop draws quarter k while gauge exceeds (k+1)*250,
        // so aq2 ends on the partly filled quarter. Because addProgress leaves the gauge at 999 or
        // less, aq2 stays within 0..3. With gauge 600, quarters 0 and 1 are drawn full, and aq2 is
        // 2 with 100 units in it.
        if (this.gauge > 0) {
            int aq2;
            for (aq2 = 0; aq2 < 4 && this.gauge > (aq2 + 1) * 250; ++aq2) {
                UiHelper.clipRect.set(BattleScreen.gaugeX[aq2], BattleScreen.gaugeY[aq2], BattleScreen.gaugeW[aq2], BattleScreen.gaugeH[aq2]);
                UiHelper.drawClipImage(true, UiHelper.pack12.getImageRaw(55), UiHelper.clipRect, 10 + BattleScreen.gaugeX[aq2], 261 + BattleScreen.gaugeY[aq2], BattleScreen.gaugeAnchor[aq2], 0);
            }
            final Rect clip = UiHelper.clipRect;
            final byte clipX = BattleScreen.gaugeX[aq2];
            final byte clipY = BattleScreen.gaugeY[aq2];
            // The partial clip scales the quarter's signed width and height by the units inside
            // it: 100 units in quarter 2 give a width of 100*26/250 = 10 and a height of
            // 100*25/250 = 10.
            final int width = (this.gauge - aq2 * 250) * BattleScreen.gaugeW[aq2] / 250;
            int minWidth = 0;
            // The minimum sizes keep a small fill visible as a sliver; each one has the same sign
            // as that quarter's width or height, so the sliver grows in the same direction as the
            // fill.
            switch (aq2) {
                case 0:
                    minWidth = -1;
                    break;
                case 1:
                    minWidth = 3;
                    break;
                case 2:
                    minWidth = 1;
                    break;
                case 3:
                    minWidth = -3;
                    break;
                default:
                    break;
            }
            final int clipWidth = Math.abs(width) < Math.abs(minWidth) ? minWidth : width;
            final int height = (this.gauge - aq2 * 250) * BattleScreen.gaugeH[aq2] / 250;
            int minHeight = 0;
            switch (aq2) {
                case 0:
                    minHeight = -2;
                    break;
                case 1:
                    minHeight = -1;
                    break;
                case 2:
                    minHeight = 2;
                    break;
                case 3:
                    minHeight = 1;
                    break;
                default:
                    break;
            }
            clip.set(clipX, clipY, clipWidth, Math.abs(height) < Math.abs(minHeight) ? minHeight : height);
            UiHelper.drawClipImage(true, UiHelper.pack12.getImageRaw(55), UiHelper.clipRect, 10 + BattleScreen.gaugeX[aq2], 261 + BattleScreen.gaugeY[aq2], BattleScreen.gaugeAnchor[aq2], 0);
        }
        else if (BattleScreen.currentStage >= maxStages()) {
            UiHelper.drawImage(true, UiHelper.pack12.getImageRaw(55), 10, 261, 20);
        }
        // One empty pip is drawn per available stage; filled pips blink between two tiles every
        // two actionTimer ticks.
        final byte stages = maxStages();
        for (int j = 0; j < stages; ++j) {
            UiHelper.drawImage(true, UiHelper.pack12.getImageRaw(10), BattleScreen.pipX[j] - 1, BattleScreen.pipY[j] + 1, 36);
            if (j < BattleScreen.currentStage) {
                UiHelper.drawTileImage(true, UiHelper.pack12.getImageRaw(8), ((BattleScene.actionTimer % 4 < 2) ? 0 : 1), 5, 9, BattleScreen.pipX[j], BattleScreen.pipY[j], 36, 0);
            }
        }
        Enemy.drawTarget(graphics);
        // The banner runs while bannerTimer is 0 or more: each render advances it, and after 22 it
        // goes back to -1. Its x is -25 for steps 1..3 and 25 for 4..6, holds at 112 for 7..13,
        // then moves to 190, 240 and 265 in groups of three steps, so the banner slides in, holds
        // and slides out.
        if (UiHelper.bannerTimer < 0) return;
        if (++UiHelper.bannerTimer > 22) {
            UiHelper.bannerTimer = -1;
            return;
        }
        int n4;
        switch (UiHelper.bannerTimer) {
            case 1:
            case 2:
            case 3: {
                n4 = -25;
                break;
            }
            case 4:
            case 5:
            case 6: {
                n4 = 25;
                break;
            }
            case 14:
            case 15:
            case 16: {
                n4 = 190;
                break;
            }
            case 17:
            case 18:
            case 19: {
                n4 = 240;
                break;
            }
            case 20:
            case 21:
            case 22: {
                n4 = 265;
                break;
            }
            default: {
                n4 = 112;
                break;
            }
        }
        UiHelper.drawImage(true, UiHelper.pack12.getImageRaw(67), n4, 63, 3);
    }
    
    /**
     * Draws the top frame and, on screens 5 and 6, a centred header. On screen 5, setting b shows
     * BattleScene.earnedMp in place of the saved mp.
     */
    public static final void drawTopBar(final boolean b) {
        UiHelper.fillColorRect(true, BattleScreen.FRAME_COLOR, 0, 0, 240, 3);
        UiHelper.drawColorLine(true, BattleScreen.FRAME_HIGHLIGHT, 0, 1, 240, 1);
        UiHelper.menuPack.getImageRaw(26);
        UiHelper.drawImage(true, UiHelper.menuPack.image, 0, 0, 20);
        UiHelper.drawImageAligned(true, UiHelper.menuPack.image, 240, 0, 24, 2);
        switch (MainScreen.currentScreen) {
            case 5: {
                UiHelper.menuPack.getImageRaw(0);
                UiHelper.drawImage(true, UiHelper.menuPack.image, 120, 0, 24);
                UiHelper.drawImageAligned(true, UiHelper.menuPack.image, 120, 0, 20, 2);
                UiHelper.drawNumber(true, UiHelper.menuPack.getImageRaw(29), b ? BattleScene.earnedMp : BattleScreen.mp, 7, 10, 120, 5, 17, 1);
                UiHelper.drawTileImage(true, UiHelper.menuPack.getImageRaw(5), BattleScreen.selectStart ? 1 : 0, 22, 22, 120, 30, 3, 0);
                BattleScreen.selectStart = false;
                return;
            }
            case 6: {
                UiHelper.pack12.getImageRaw(16);
                UiHelper.drawImage(true, UiHelper.pack12.image, 120, 0, 24);
                UiHelper.drawImageAligned(true, UiHelper.pack12.image, 120, 0, 20, 2);
                short n = 0;
                // Screen 6 shows one figure, chosen by StatusScreen.stage: 0 kills, 1 best chain,
                // 2 waves withstood, 3 generals slain.
                switch (StatusScreen.stage) {
                    case 0: {
                        n = BattleScreen.killCount;
                        break;
                    }
                    case 1: {
                        n = BattleScreen.maxCombo;
                        break;
                    }
                    case 2: {
                        n = BattleScene.wavesWithstood;
                        break;
                    }
                    case 3: {
                        n = BattleScreen.generalsSlain;
                        break;
                    }
                    default:
                        break;
                }
                int n2 = n;
                switch (StatusScreen.stage) {
                    case 0:
                    case 1: {
                        // The label tiles and digits are centred on x 120. The width starts at the
                        // 34 pixels of two 17-pixel label tiles and grows by 9 per digit, counting
                        // one digit for 0. For 123 the width is 61, so n4 = 120 + 30 - 34 = 116;
                        // the digits end at 116 and the labels start there.
                        final int frame = StatusScreen.stage == 0 ? 2 : 5;
                        int width = 34;
                        do {
                            width += 9;
                        } while ((n2 /= 10) > 0);
                        final int n4 = 120 + ((width >> 1) - 34);
                        UiHelper.pack12.getImageRaw(18);
                        for (int i = 0; i < 2; ++i) {
                            UiHelper.drawTileImage(true, UiHelper.pack12.image, frame + i, 17, 18, n4 + i * 17, 15, 6, 0);
                        }
                        UiHelper.drawNumber(true, UiHelper.pack12.getImageRaw(57), n, 9, 14, n4, 15, 10, 1);
                        return;
                    }
                    case 2: {
                        UiHelper.pack12.getImageRaw(18);
                        // The two label tiles sit either side of the centred number: offset is
                        // 9<<0>>1 = 4 for one digit and 9<<1>>1 = 9 for two or more.
                        final int offset = 9 << ((n2 > 9) ? 1 : 0) >> 1;
                        for (int j = 0; j < 2; ++j) {
                            UiHelper.drawTileImage(true, UiHelper.pack12.image, j, 17, 18, 120 + ((j == 0) ? -1 : 1) * offset, 15, (j == 0) ? 10 : 6, 0);
                        }
                        UiHelper.drawNumber(true, UiHelper.pack12.getImageRaw(57), n, 9, 14, 120, 15, 3, 1);
                        return;
                    }
                    case 3: {
                        // Tiles 3 and 4 run leftward from x 120, tile 2 starts at 138, and the
                        // number is centred at 129 in the 18-pixel gap between them.
                        UiHelper.pack12.getImageRaw(18);
                        for (int k = 0; k < 2; ++k) {
                            UiHelper.drawTileImage(true, UiHelper.pack12.image, k + 3, 17, 18, 120 - k * 17, 15, 10, 0);
                        }
                        UiHelper.drawTileImage(true, UiHelper.pack12.image, 2, 17, 18, 138, 15, 6, 0);
                        UiHelper.drawNumber(true, UiHelper.pack12.getImageRaw(57), n, 9, 14, 129, 15, 3, 1);
                        return;
                    }
                    default:
                        return;
                }
            }
            default:
                break;
        }
    }
    
    /**
     * Draws one art-bar arrow from whatever image pack12 currently holds, so callers load image 42
     * first, either raw or recoloured. true places the arrow left of x 135, anchored on its right
     * edge; false places it to the right, anchored on its left edge. Each arrow is drawn from two
     * clips of that image.
     */
    private static void drawArrow(final boolean b) {
        UiHelper.clipRect.set(b ? 0 : 6, 0, 6, 13);
        UiHelper.drawClipImage(true, UiHelper.pack12.image, UiHelper.clipRect, 135 + 20 * (b ? -1 : 1), 267, b ? 40 : 36, 0);
        UiHelper.clipRect.set(12, 0, 12, 13);
        UiHelper.drawClipImage(true, UiHelper.pack12.image, UiHelper.clipRect, 135 + 26 * (b ? -1 : 1), 269, b ? 40 : 36, b ? 0 : 2);
    }
    
    /**
     * Issues this frame's attack for the current animation: for the listed animation ids, on the
     * listed frames, it calls attackAt with 21 plus a frame-based offset as the last argument;
     * every other case falls back to attackLocal. For kongMing, id 132 at frame 3 passes 21 + 3 -
     * 2 = 22; ids 134 and 299 add 2 more during action 7.
     */
    protected final void draw() {
        boolean b = false;
        if (BattleScreen.kongMing) {
            switch (this.actionId) {
                case 129: {
                    if (this.frame <= 3) {
                        b = true;
                        super.attackAt(true, 0, false, true, 21);
                        break;
                    }
                    break;
                }
                case 130: {
                    if (this.frame == 3) {
                        b = true;
                        super.attackAt(true, 0, false, true, 21);
                        break;
                    }
                    break;
                }
                case 131: {
                    if (this.frame == 80) {
                        b = true;
                        super.attackAt(true, 0, false, true, 21);
                        break;
                    }
                    break;
                }
                case 132:
                case 133: {
                    if (this.frame <= 3) {
                        b = true;
                        super.attackAt(true, 0, false, true, 21 + this.frame - 2);
                        break;
                    }
                    break;
                }
                case 134: {
                    if (this.frame <= 1) {
                        b = true;
                        super.attackAt(true, 0, false, true, 21 + this.frame + ((this.actionType == 7) ? 2 : 0));
                        break;
                    }
                    break;
                }
            }
        }
        else {
            switch (this.actionId) {
                case 292: {
                    if (this.frame == 2) {
                        b = true;
                        super.attackAt(true, 0, false, true, 21);
                        break;
                    }
                    break;
                }
                case 293: {
                    if (this.frame == 3) {
                        b = true;
                        super.attackAt(true, 0, false, true, 21);
                        break;
                    }
                    break;
                }
                case 294: {
                    if (this.frame == 3) {
                        b = true;
                        super.attackAt(true, 0, false, true, 21);
                        break;
                    }
                    break;
                }
                case 295: {
                    if (this.frame <= 2) {
                        b = true;
                        super.attackAt(true, 0, false, true, 21 + this.frame - 1);
                        break;
                    }
                    break;
                }
                case 296: {
                    if (this.frame <= 4) {
                        b = true;
                        super.attackAt(true, 0, false, true, 21 + this.frame - 3);
                        break;
                    }
                    break;
                }
                case 297: {
                    if (this.frame <= 3) {
                        b = true;
                        super.attackAt(true, 0, false, true, 21 + this.frame - 2);
                        break;
                    }
                    break;
                }
                case 298: {
                    if (this.frame <= 79) {
                        b = true;
                        super.attackAt(true, 0, false, true, 21 + this.frame - 78);
                        break;
                    }
                    break;
                }
                case 299: {
                    if (this.frame <= 1) {
                        b = true;
                        super.attackAt(true, 0, false, true, 21 + this.frame + ((this.actionType == 7) ? 2 : 0));
                        break;
                    }
                    break;
                }
            }
        }
        if (b) return;
        super.attackLocal(true, 0, false);
    }
    
    /**
     * Drops the lesson guide image; render builds it again on the next attack-lesson frame.
     */
    protected final void update() {
        if (this.guideImage != null) {
            this.guideImage.release();
            this.guideImage = null;
        }
    }
    
    /**
     * Per-frame hero logic: it ages the messages, runs the art-bar slide, handles prompts and the
     * combo timeout, then advances the current action by its type. stateTick is frame + 1, the
     * tick number within the current action.
     */
    protected final void tick() {
        // Every row loses one tick; once its count drops below 0, the row is cleared to index and
        // type -1, which render skips.
        for (int i = 0; i < BattleScreen.infoQueue.length; ++i) {
            if (--BattleScreen.infoQueue[i][1] < 0) {
                BattleScreen.infoQueue[i][0] = -1;
                BattleScreen.infoQueue[i][2] = -1;
            }
        }
        // A slide can start only from rest, outside action 10, with two or more kinds: key 1 sets
        // -4 and key 3 sets 4. nextArt is then found by stepping from selectedArt, forward for a
        // negative offset and backward otherwise, to the first stocked kind within ten steps. With
        // no key pressed it is still worked out, but it is only used once a slide ends.
        if (this.slideOffset == 0) {
            if (super.actionType != 10 && this.artKinds > 1) {
                if (UiHelper.isKeyNum1()) {
                    this.slideOffset = -4;
                }
                if (UiHelper.isKeyNum3()) {
                    this.slideOffset = 4;
                }
                this.nextArt = BattleScreen.selectedArt;
                for (int j = 0; j < 10; ++j) {
                    this.nextArt = (byte)UiHelper.wrapIndex(false, this.nextArt, 0, 9, (this.slideOffset < 0) ? 1 : -1);
                    if (BattleScreen.artStock[this.nextArt] > 0) {
                        break;
                    }
                }
            }
        }
        else {
            // The offset steps one toward zero per tick, so a slide from 4 shows 3, 2 and 1, then
            // takes nextArt at 0 on the fourth tick.
            this.slideOffset = (byte)UiHelper.clampDirection(this.slideOffset < 0, this.slideOffset, 1, 0);
            if (this.slideOffset == 0) {
                BattleScreen.selectedArt = this.nextArt;
            }
        }
        // While a prompt is pending, only idle and walking continue: if any of units 10..12 is on
        // screen, the hero goes idle and BattleScene waits for input. Every other action returns
        // here and does not advance this tick.
        if (BattleScene.pendingPrompt) {
            switch (super.actionType) {
                case 30:
                case 31: {
                    for (int k = 10; k < 13; ++k) {
                        if (BattleScene.units[k].isOnScreen()) {
                            BattleScene.waitingInput = true;
                            UiHelper.setCount(0, -1);
                            this.playAction((byte)30);
                            break;
                        }
                    }
                    break;
                }
                default: {
                    return;
                }
            }
        }
        // A chain lapses once 29 ticks pass without a counted hit.
        if (this.combo > 0 && ++this.comboTimer > 28) {
            this.resetCombo();
        }
        super.tickEffect();
        final int stateTick = this.frame + 1;
        switch (super.actionType) {
            // Actions 7 and 10 hand the tick to Role.updateState; action 9 goes back to idle after
            // tick 5.
            case 7:
            case 10: {
                super.updateState(stateTick);
                return;
            }
            case 9: {
                if (stateTick > 5) {
                    this.playAction((byte)30);
                    return;
                }
                return;
            }
            // Idle reads movement first, then the attack and item keys; walking keeps going while
            // the hero turns or a direction is held, and turns idle otherwise.
            case 30: {
                this.handleMoveKeys();
                this.handleActionKeys();
                return;
            }
            case 31: {
                if (!this.turnAround() && !this.tryMove()) {
                    this.playAction((byte)30);
                }
                this.handleActionKeys();
                return;
            }
            default: {
                // Skill actions clear pendingAction. Action 23 ends after tick 3, and the other
                // skills end after tick 3 once Mud.effectCount has reached 0.
                if (super.isSkillAction()) {
                    this.pendingAction = 0;
                    switch (super.actionType) {
                        case 23: {
                            if (stateTick > 3) {
                                this.playAction((byte)30);
                            }
                            return;
                        }
                        default: {
                            if (stateTick > 3) {
                                if (Mud.effectCount <= 0) {
                                    this.playAction((byte)30);
                                    return;
                                }
                                switch (super.actionType) {
                                    case 15: {
                                        // While Mud is paused, each tick fires one more wave at
                                        // every unit until the cap. Action 15 fires 9 waves, the
                                        // first 5 with value 6 and the rest with 5; 16 fires 6,
                                        // two with 11 then four with 7; 17 and 19 fire 15, eleven
                                        // with 6 then four with 5; 20 fires 3 with 5, and only
                                        // while effectCount is 7 or less.
                                        if (Mud.paused && this.skillRepeat < 9) {
                                            ++this.skillRepeat;
                                            for (int l = 0; l < BattleScene.units.length; ++l) {
                                                BattleScene.units[l].hitWith((this.skillRepeat < 6) ? (byte)6 : (byte)5, this.posX);
                                            }
                                        }
                                        return;
                                    }
                                    case 16: {
                                        if (Mud.paused && this.skillRepeat < 6) {
                                            ++this.skillRepeat;
                                            for (int n = 0; n < BattleScene.units.length; ++n) {
                                                BattleScene.units[n].hit((this.skillRepeat < 3) ? (byte)11 : (byte)7);
                                            }
                                        }
                                        return;
                                    }
                                    case 17:
                                    case 19: {
                                        if (Mud.paused && this.skillRepeat < 15) {
                                            ++this.skillRepeat;
                                            for (int n2 = 0; n2 < BattleScene.units.length; ++n2) {
                                                BattleScene.units[n2].hitWith((this.skillRepeat < 12) ? (byte)6 : (byte)5, this.posX);
                                            }
                                        }
                                        return;
                                    }
                                    case 20: {
                                        if (Mud.paused && Mud.effectCount <= 7 && this.skillRepeat < 3) {
                                            ++this.skillRepeat;
                                            for (int n3 = 0; n3 < BattleScene.units.length; ++n3) {
                                                BattleScene.units[n3].hitWith((byte)5, this.posX);
                                            }
                                        }
                                        return;
                                    }
                                    default:
                                        return;
                                }
                            }
                            return;
                        }
                    }
                }
                // For melee actions other than 13, pendingAction takes defaultAction when
                // UiHelper.chance(5) holds, and values 1 and 3 also register a Mud image;
                // otherwise it is 0.
                if (super.actionType != 13 && UiHelper.chance(5)) {
                    this.pendingAction = this.defaultAction;
                    switch (this.pendingAction) {
                        case 1: {
                            Mud.registerImage((byte)13, 173);
                            break;
                        }
                        case 3: {
                            Mud.registerImage((byte)12, 174);
                            break;
                        }
                    }
                }
                else {
                    this.pendingAction = 0;
                }
                // From here the two heroes differ only in timings, steps and hit values; both
                // branches end with the same chain and idle logic.
                if (BattleScreen.kongMing) {
                    switch (super.actionType) {
                        case 13: {
                            // With kongMing, during ticks 6..78 a panel shows every 4th tick.
                            // The normal branch below uses a 3-tick cadence and ends after tick 82
                            // instead of 80.
                            if (UiHelper.isInRange(stateTick, 6, 78) && (stateTick - 6) % 4 == 0) {
                                UiHelper.playSound(3);
                            }
                            if (stateTick > 80) {
                                this.playAction((byte)30);
                            }
                            // The hero can move during ticks 6..77; the hit value is 16 up to tick
                            // 5, 17 after tick 77 and 2 in between.
                            if (UiHelper.isInRange(stateTick, 6, 77)) {
                                this.tryMove();
                            }
                            this.applyAction((stateTick <= 5) ? (byte)16 : ((stateTick > 77) ? (byte)17 : (byte)2), stateTick);
                            return;
                        }
                        // For kongMing, 33 and 35 take no step; 34 steps 2 on tick 2 and 1 on tick
                        // 3, and 36 steps 1 on each of those ticks with the opposite walkOn flag.
                        case 33:
                        case 35:
                            break;
                        case 34:
                        case 36:
                        case 37: {
                            switch (super.actionType) {
                                case 34: {
                                    super.walkOn(false, UiHelper.isInRange(stateTick, 2, 3) ? (4 - stateTick) : 0);
                                    break;
                                }
                                case 36: {
                                    super.walkOn(true, UiHelper.isInRange(stateTick, 2, 3) ? 1 : 0);
                                    break;
                                }
                            }
                            break;
                        }
                        default:
                            return;
                    }
                    // A chain continues when a hit has landed and the attack key is held after the
                    // threshold, moving to the next of 33..37, and from 37 back to 33. Otherwise,
                    // once past the threshold, a held direction takes over through handleMoveKeys;
                    // failing that, the hero goes idle at once, or 4 ticks later when a hit has
                    // landed.
                    if (this.canCounter(stateTick)) {
                        this.playAction((byte)UiHelper.wrapIndex(false, super.actionType, 33, 37, 1));
                    }
                    else if (stateTick > this.counterThreshold() && !this.handleMoveKeys() && stateTick > this.counterThreshold() + (this.hitLanded ? 4 : 0)) {
                        this.playAction((byte)30);
                    }
                    // The hit value is 1 for action 37, 14 on tick 1 and 15 on ticks 2..3 of
                    // action 36, and 0 otherwise; applyAction sends it only on the action's active
                    // ticks.
                    this.applyAction((super.actionType == 37) ? (byte)1
                            : ((super.actionType == 36 && UiHelper.isInRange(stateTick, 1, 3)) ? ((stateTick == 1) ? (byte)14 : (byte)15) : (byte)0), stateTick);
                    return;
                }
                switch (super.actionType) {
                    case 13: {
                        if (UiHelper.isInRange(stateTick, 6, 77) && (stateTick - 6) % 3 == 0) {
                            UiHelper.playSound(3);
                        }
                        if (stateTick > 82) {
                            this.playAction((byte)30);
                        }
                        if (UiHelper.isInRange(stateTick, 6, 77)) {
                            this.tryMove();
                        }
                        // The hit value is 3 up to tick 5, 4 after tick 77 and 2 in between.
                        this.applyAction((stateTick <= 5) ? (byte)3 : ((stateTick > 77) ? (byte)4 : (byte)2), stateTick);
                        return;
                    }
                    case 33:
                    case 34:
                    case 37:
                        break;
                    case 35:
                    case 36: {
                        switch (super.actionType) {
                            case 35: {
                                // Action 35 steps 3 on ticks 2 and 3 and 1 on tick 4; action 36
                                // steps 1 on tick 2 and 2 on tick 3.
                                super.walkOn(false, UiHelper.isInRange(stateTick, 2, 4) ? ((stateTick == 4) ? 1 : 3) : 0);
                                break;
                            }
                            case 36: {
                                super.walkOn(true, (stateTick == 2) ? 1 : ((stateTick == 3) ? 2 : 0));
                                break;
                            }
                        }
                        break;
                    }
                    default:
                        return;
                }
                // For this hero's 33, with threshold 2: with no hit, idle comes at tick 3; with a
                // hit but no attack key held, it comes at tick 7.
                if (this.canCounter(stateTick)) {
                    this.playAction((byte)UiHelper.wrapIndex(false, super.actionType, 33, 37, 1));
                }
                else if (stateTick > this.counterThreshold() && !this.handleMoveKeys() && stateTick > this.counterThreshold() + (this.hitLanded ? 4 : 0)) {
                    this.playAction((byte)30);
                }
                // The hit value is 1 for action 37, 15 for action 36 after its first tick, and 0
                // otherwise.
                this.applyAction((super.actionType == 37) ? (byte)1 : ((super.actionType == 36 && stateTick > 1) ? (byte)15 : (byte)0), stateTick);
                return;
            }
        }
    }
    
    /**
     * Steps the current action's animation: idle and walking loop their frames, other actions
     * count frame upward, and each frame maps to an animation id for the current hero. The anchor
     * offsets for that id are then set and the camera follows.
     */
    public final void advanceState() {
        if (BattleScreen.kongMing) {
            switch (this.actionType) {
                case 30: {
                    // Idle loops frames 0..7, four frames per pose; walking loops frames 0..5,
                    // with one id per frame.
                    this.frame = (short)UiHelper.wrapIndex(false, this.frame, 0, 7, 1);
                    this.actionId = (short)((this.frame < 4) ? 162 : 163);
                    break;
                }
                case 31: {
                    this.frame = (short)UiHelper.wrapIndex(false, this.frame, 0, 5, 1);
                    this.actionId = (short)(156 + this.frame);
                    break;
                }
                default: {
                    ++this.frame;
                    switch (this.actionType) {
                        case 7: {
                            this.actionId = (short)((this.frame <= 1) ? 134 : 147);
                            break;
                        }
                        case 9: {
                            this.actionId = 134;
                            break;
                        }
                        case 10: {
                            this.actionId = 148;
                            break;
                        }
                        case 13: {
                            // Action 13 winds up with id 149 for frames up to 2 and 130 for frames
                            // 3..5, cycles the four ids 150..153 from frame 6, uses 154 at frame
                            // 78 and 131 after that.
                            this.actionId = (short)((this.frame <= 2) ? 149 : ((this.frame <= 5) ? 130 : ((this.frame == 78) ? 154 : ((this.frame > 78) ? 131 : (150 + (this.frame - 6) % 4)))));
                            break;
                        }
                        case 33: {
                            this.actionId = (short)((this.frame == 0) ? 135 : 132);
                            break;
                        }
                        case 34: {
                            this.actionId = (short)((this.frame <= 1) ? 136 : 129);
                            break;
                        }
                        case 35: {
                            this.actionId = (short)((this.frame <= 1) ? 137 : 133);
                            break;
                        }
                        case 36: {
                            this.actionId = (short)((this.frame == 0) ? 133 : ((this.frame >= 5) ? 142 : (138 + this.frame - 1)));
                            break;
                        }
                        case 37: {
                            this.actionId = (short)((this.frame <= 1) ? 143 : ((this.frame <= 3) ? (144 + this.frame - 2) : 146));
                            break;
                        }
                        default: {
                            // Skill actions share one pose id; any other unlisted type gets id 0.
                            this.actionId = (short)(super.isSkillAction() ? 155 : 0);
                            break;
                        }
                    }
                    break;
                }
            }
        }
        else {
            switch (this.actionType) {
                case 30: {
                    this.frame = (short)UiHelper.wrapIndex(false, this.frame, 0, 7, 1);
                    this.actionId = (short)((this.frame < 4) ? 319 : 320);
                    break;
                }
                case 31: {
                    this.frame = (short)UiHelper.wrapIndex(false, this.frame, 0, 5, 1);
                    this.actionId = (short)(313 + this.frame);
                    break;
                }
                default: {
                    ++this.frame;
                    switch (this.actionType) {
                        case 7: {
                            this.actionId = (short)((this.frame <= 1) ? 299 : 306);
                            break;
                        }
                        case 9: {
                            this.actionId = 299;
                            break;
                        }
                        case 10: {
                            this.actionId = 307;
                            break;
                        }
                        case 13: {
                            // This hero's action 13 uses 308 for frames up to 2 and 294 for frames
                            // 3..5, cycles the three ids 309..311 from frame 6, and uses 298 from
                            // frame 78 on.
                            this.actionId = (short)((this.frame <= 2) ? 308 : ((this.frame <= 5) ? 294 : ((this.frame >= 78) ? 298 : (309 + (this.frame - 6) % 3))));
                            break;
                        }
                        case 33: {
                            this.actionId = (short)((this.frame == 0) ? 300 : 295);
                            break;
                        }
                        case 34: {
                            this.actionId = (short)((this.frame <= 1) ? 301 : 292);
                            break;
                        }
                        case 35: {
                            this.actionId = (short)((this.frame == 2) ? 302 : ((this.frame > 2) ? 293 : 301));
                            break;
                        }
                        case 36: {
                            this.actionId = (short)((this.frame == 2) ? 304 : ((this.frame < 2) ? 303 : 296));
                            break;
                        }
                        case 37: {
                            this.actionId = (short)((this.frame <= 1) ? 305 : 297);
                            break;
                        }
                        default: {
                            this.actionId = (short)(super.isSkillAction() ? 312 : 0);
                            break;
                        }
                    }
                    break;
                }
            }
        }
        // Anchors start at 0 vertically and at a per-hero horizontal default, then each id's own
        // offsets replace them.
        super.anchorY = 0;
        if (BattleScreen.kongMing) {
            super.anchorX = 33;
            switch (super.actionId) {
                case 129: {
                    super.anchorX = 35;
                    break;
                }
                case 130: {
                    super.anchorX = 17;
                    super.anchorY = 1;
                    break;
                }
                case 131: {
                    super.anchorX = 58;
                    super.anchorY = -40;
                    break;
                }
                case 132: {
                    super.anchorX = 51;
                    super.anchorY = 2;
                    break;
                }
                case 133: {
                    super.anchorX = 54;
                    break;
                }
                case 134: {
                    super.anchorX = 38;
                    super.anchorY = 1;
                    break;
                }
                case 135: {
                    super.anchorX = 10;
                    super.anchorY = 2;
                    break;
                }
                case 136: {
                    super.anchorX = 23;
                    break;
                }
                case 137: {
                    super.anchorX = 25;
                    break;
                }
                case 138:
                case 139: {
                    super.anchorX = 53;
                    break;
                }
                case 140:
                case 147: {
                    super.anchorX = 30;
                    break;
                }
                case 141: {
                    super.anchorX = 56;
                    break;
                }
                case 142: {
                    super.anchorX = 11;
                    super.anchorY = 2;
                    break;
                }
                case 143: {
                    super.anchorX = 8;
                    super.anchorY = 2;
                    break;
                }
                case 144: {
                    super.anchorX = 113;
                    break;
                }
                case 145: {
                    super.anchorX = 76;
                    super.anchorY = 10;
                    break;
                }
                case 146: {
                    super.anchorX = 70;
                    super.anchorY = 2;
                    break;
                }
                case 148: {
                    super.anchorY = 11;
                    break;
                }
                case 149: {
                    super.anchorX = 8;
                    super.anchorY = 1;
                    break;
                }
                case 150:
                case 151: {
                    super.anchorX = 58;
                    super.anchorY = 1;
                    break;
                }
                case 152: {
                    super.anchorX = 58;
                    super.anchorY = -2;
                    break;
                }
                case 153: {
                    super.anchorX = 44;
                    super.anchorY = -2;
                    break;
                }
                case 154: {
                    super.anchorX = 25;
                    super.anchorY = -26;
                    break;
                }
                case 155: {
                    super.anchorX = 8;
                    super.anchorY = 1;
                    break;
                }
                case 156:
                case 160:
                case 163: {
                    super.anchorY = 1;
                    break;
                }
                // Ids 157 and 161 fall through into 159, so they take anchorY 1 and anchorX 32.
                case 157:
                case 161: {
                    super.anchorY = 1;
                }
                case 159: {
                    super.anchorX = 32;
                    break;
                }
                case 158: {
                    super.anchorX = 31;
                    break;
                }
                case 162: {
                    super.anchorX = 34;
                    super.anchorY = 1;
                    break;
                }
            }
        }
        else {
            super.anchorX = 24;
            switch (super.actionId) {
                case 292: {
                    super.anchorX = 88;
                    super.anchorY = 5;
                    break;
                }
                case 293: {
                    super.anchorX = 84;
                    break;
                }
                case 294: {
                    super.anchorX = 67;
                    super.anchorY = 2;
                    break;
                }
                case 295: {
                    super.anchorX = 78;
                    super.anchorY = 1;
                    break;
                }
                case 296: {
                    super.anchorX = 50;
                    super.anchorY = 1;
                    break;
                }
                case 297: {
                    super.anchorX = 82;
                    super.anchorY = 5;
                    break;
                }
                case 298: {
                    super.anchorX = 44;
                    break;
                }
                case 299: {
                    super.anchorX = 43;
                    super.anchorY = 2;
                    break;
                }
                case 300: {
                    super.anchorX = 36;
                    super.anchorY = 1;
                    break;
                }
                case 301: {
                    super.anchorX = 20;
                    super.anchorY = 5;
                    break;
                }
                case 302: {
                    super.anchorX = 44;
                    super.anchorY = 5;
                    break;
                }
                case 303: {
                    super.anchorX = 22;
                    break;
                }
                case 304: {
                    super.anchorX = 86;
                    break;
                }
                case 305: {
                    super.anchorX = 21;
                    super.anchorY = 2;
                    break;
                }
                case 306: {
                    super.anchorX = 63;
                    super.anchorY = -8;
                    break;
                }
                case 307: {
                    super.anchorX = 70;
                    super.anchorY = 21;
                    break;
                }
                case 308: {
                    super.anchorX = 37;
                    super.anchorY = 2;
                    break;
                }
                case 309: {
                    super.anchorX = 58;
                    break;
                }
                case 310: {
                    super.anchorX = 73;
                    break;
                }
                case 311: {
                    super.anchorX = 59;
                    super.anchorY = 1;
                    break;
                }
                case 312: {
                    super.anchorX = 10;
                    super.anchorY = 5;
                    break;
                }
                // Id 318 falls through and takes anchorX 25 and anchorY 1.
                case 318: {
                    super.anchorX = 25;
                }
                case 313:
                case 315: {
                    super.anchorY = 1;
                    break;
                }
                case 319: {
                    super.anchorY = 2;
                    break;
                }
                case 320: {
                    super.anchorX = 26;
                    super.anchorY = 3;
                    break;
                }
            }
        }
        this.updateCamera();
    }
    
    /**
     * Switches to action b through Role.changeAction, then sets up the new action. A skill in
     * progress ends the combo, attack actions 33..37 turn the hero toward a target and clear
     * recoil, and idle, actions 10 and 13, and skills each reset their own shared state.
     */
    protected final void triggerEvent(final byte b, final int n) {
        super.changeAction(b, n);
        if (super.inSkill) this.resetCombo();
        if (UiHelper.isInRange(super.actionType, 33, 37)) {
            switch (super.actionType) {
                // Sounds play on the first, third and fifth attacks of the chain.
                case 33:
                case 35:
                case 37: {
                    UiHelper.playSound(3);
                    break;
                }
            }
            // Each new swing can count one hit again.
            this.hitLanded = false;
            int i = 0;
            // i stops at the first unit reachable in front of the hero.
            while (i < BattleScene.units.length && !super.canReach(true, 0, BattleScene.units[i])) {
                ++i;
            }
            // nobody in front: turn around if someone is behind
            if (i >= BattleScene.units.length) {
                for (int j = 0; j < BattleScene.units.length; ++j) {
                    if (super.canReach(false, 0, BattleScene.units[j])) {
                        this.facingRight = !this.facingRight;
                        break;
                    }
                }
            }
            // For kongMing, attacks 34 and 37 open with one step.
            if (BattleScreen.kongMing) {
                switch (super.actionType) {
                    case 34: {
                        super.walkOn(false, 1);
                        break;
                    }
                    case 37: {
                        super.walkOn(true, 1);
                        break;
                    }
                }
            }
            // Clears recoil on every tile object of the current stage, when that stage has any.
            if (BattleScene.tileObjects[BattleScene.stageIndex] != null) {
                for (int k = 0; k < BattleScene.tileObjects[BattleScene.stageIndex].length; ++k) {
                    BattleScene.tileObjects[BattleScene.stageIndex][k].recoil = 0;
                }
            }
        }
        // Actions 10 and 13 tell Mud they are finished, idle stops the UI timer, and a new skill
        // restarts its wave count and sets the first Mud slot's sprite type to 0.
        switch (super.actionType) {
            case 10:
            case 13: {
                Mud.markFinished();
                return;
            }
            case 30: {
                UiHelper.stopTimer();
                return;
            }
            default: {
                if (super.isSkillAction()) {
                    this.skillRepeat = 0;
                    BattleScene.sprites[Mud.firstSlot].setType((byte)0);
                }
                return;
            }
        }
    }
    
    /**
     * Returns true when it changed the action: turning toward a held or pressed opposite direction
     * goes idle facing the other way, and any held direction starts walking after one move step.
     */
    private boolean handleMoveKeys() {
        if (this.turnAround()) {
            this.playAction((byte)30);
            return true;
        }
        if (UiHelper.isHeldLeft() || UiHelper.isHeldRight() || UiHelper.isHeldUp() || UiHelper.isHeldDown()) {
            this.tryMove();
            this.playAction((byte)31);
            return true;
        }
        return false;
    }
    
    /**
     * Reads the attack, art and stage keys in that order and acts on only the first one present.
     * The result is true only when an attack starts, and tick does not use it.
     */
    private boolean handleActionKeys() {
        if (BattleScene.pendingPrompt) return false;
        if (UiHelper.isHeldSelect()) {
            if (BattleScene.isAttackAllowed()) {
                this.playAction((byte)33);
                return true;
            }
        }
        else if (UiHelper.isKeyNum0()) {
            // Using an art plays action 14 plus its kind, so kinds 0..9 map to actions 14..23, and
            // spends one from its stock.
            if (this.artKinds > 0 && this.slideOffset == 0 && BattleScreen.artStock[BattleScreen.selectedArt] > 0) {
                this.playAction((byte)(14 + BattleScreen.selectedArt));
                if (--BattleScreen.artStock[BattleScreen.selectedArt] == 0) {
                    // When a kind runs out, the selection moves forward to the next stocked kind;
                    // if none remain it becomes -1, and the artKinds check above keeps that value
                    // from being used.
                    if (--this.artKinds != 0) {
                        for (int i = 0; i < 10; ++i) {
                            BattleScreen.selectedArt = (byte)UiHelper.wrapIndex(false, BattleScreen.selectedArt, 0, 9, 1);
                            if (BattleScreen.artStock[BattleScreen.selectedArt] > 0) {
                                return false;
                            }
                        }
                        return false;
                    }
                    BattleScreen.selectedArt = -1;
                }
            }
        }
        else if (UiHelper.isKeyNum7() || UiHelper.isKeyNum9()) {
            // The 7 and 9 keys spend one stage pip to start action 13, and do nothing when there
            // are none.
            if (BattleScreen.currentStage <= 0) return false;
            --BattleScreen.currentStage;
            this.playAction((byte)13);
        }
        return false;
    }
    
    /**
     * Keeps the hero 120 pixels from the view's left edge and 135 from its top, with the result
     * clamped to the camera bounds and to 0..maxCameraY.
     */
    private void updateCamera() {
        UiHelper.cameraRect.setX(UiHelper.clampValue(this.posX - 120, UiHelper.cameraMinX, UiHelper.cameraMaxX));
        UiHelper.cameraRect.setY(UiHelper.clampValue(this.posY - 135, 0, this.maxCameraY));
    }
    
    /**
     * Flips facingRight when the direction opposite to it is held or pressed, and reports whether
     * it did.
     */
    private boolean turnAround() {
        if (this.facingRight ? (UiHelper.isHeldLeft() || UiHelper.isKeyLeft()) : (UiHelper.isHeldRight() || UiHelper.isKeyRight())) {
            this.facingRight = !this.facingRight;
            return true;
        }
        return false;
    }
    
    /**
     * True when any active unit is within one row and its horizontal gap, after
     * UiHelper.shiftDown3, is at most 7 for kongMing or 10 otherwise.
     */
    public final boolean hitsTarget() {
        for (int i = 0; i < BattleScene.units.length; ++i) {
            if (BattleScene.units[i].active && Math.abs(this.row - BattleScene.units[i].row) <= 1 && Math.abs(UiHelper.shiftDown3(this.posX - BattleScene.units[i].posX)) <= (BattleScreen.kongMing ? 7 : 10)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * A chain can continue only after the threshold tick, with a counted hit and the attack key
     * held.
     */
    private boolean canCounter(final int n) {
        return this.hitLanded && UiHelper.isHeldSelect() && n > this.counterThreshold();
    }
    
    /**
     * Last active tick of each attack: applyAction deals hits from tick 1 or 2 up to this value,
     * and canCounter and the return to idle act only after it.
     */
    private int counterThreshold() {
        if (BattleScreen.kongMing) {
            switch (super.actionType) {
                case 33: {
                    return 2;
                }
                case 37:
                case 36: {
                    return 4;
                }
                default: {
                    return 3;
                }
            }
        }
        else {
            switch (super.actionType) {
                case 35:
                case 36: {
                    return 4;
                }
                case 37: {
                    return 3;
                }
                default: {
                    return 2;
                }
            }
        }
    }
    
    /**
     * Sends hit value b for tick n to every unit, from last to first, and to the current stage's
     * tile objects, but only on active ticks.
     */
    private void applyAction(final byte b, final int n) {
        switch (super.actionType) {
            case 13: {
                // Action 13 is active on ticks 3 and 4 and from tick 6 on: up to 80 for kongMing
                // with tick 78 left out, or up to 79 otherwise. Each active tick clears hitLanded,
                // so the next recordHit counts again.
                if (BattleScreen.kongMing) {
                    if (n == 5 || n < 3 || n == 78 || n > 80) return;
                }
                else if (n == 5 || n < 3 || n > 79) {
                    return;
                }
                this.hitLanded = false;
                break;
            }
            default: {
                // Attacks 33..37 hit from tick b2, which is 1 or 2, through counterThreshold; for
                // this hero's 35 that means ticks 2..4.
                if (UiHelper.isInRange(super.actionType, 33, 37)) {
                    byte b2;
                    if (BattleScreen.kongMing) {
                        switch (super.actionType) {
                            case 33:
                            case 36: {
                                b2 = 1;
                                break;
                            }
                            default: {
                                b2 = 2;
                                break;
                            }
                        }
                    }
                    else {
                        switch (super.actionType) {
                            case 33: {
                                b2 = 1;
                                break;
                            }
                            default: {
                                b2 = 2;
                                break;
                            }
                        }
                    }
                    if (UiHelper.isInRange(n, b2, this.counterThreshold())) {
                        break;
                    }
                }
                return;
            }
        }
        Enemy.targetPending = true;
        for (int i = BattleScene.units.length - 1; i >= 0; --i) {
            BattleScene.units[i].takePlayerHit(b);
        }
        if (BattleScene.tileObjects[BattleScene.stageIndex] != null) {
            for (int j = 0; j < BattleScene.tileObjects[BattleScene.stageIndex].length; ++j) {
                BattleScene.tileObjects[BattleScene.stageIndex][j].takeHit(b, n);
            }
        }
    }
    
    /**
     * Moves one step for the held key, checked in the order left, right, up, down, and returns
     * true whenever one is held, even when an up or down step is blocked. Sideways walking passes
     * a facing-based flag only during action 13, and false otherwise.
     */
    private boolean tryMove() {
        if (UiHelper.isHeldLeft()) {
            super.walk((super.actionType == 13) ? this.facingRight : false);
            return true;
        }
        if (UiHelper.isHeldRight()) {
            super.walk((super.actionType == 13) ? (!this.facingRight) : false);
            return true;
        }
        if (UiHelper.isHeldUp()) {
            if (!this.isBlockedUp()) {
                super.step((byte)0);
            }
            return true;
        }
        if (UiHelper.isHeldDown()) {
            if (!this.isBlockedDown()) {
                super.step((byte)2);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Adds n gauge units, scaled by equipBonus[0], and turns a full gauge into a stage. With the
     * gauge at 900 and a gain of 300, the gauge clamps at 1000 and adds 100 to rageGained;
     * currentStage then rises, and the 200 overflow becomes the new gauge and adds 200 more. If
     * that stage was the last one, the gauge goes to 0 instead, and once every stage is filled,
     * further gains are ignored.
     */
    public final void addProgress(final int n) {
        if (BattleScreen.currentStage >= maxStages()) return;
        // Boosts the gain by equipBonus[0]/5 of itself, rounded down; with n=100 and equipBonus[0]=2 the
        // gain is 100 + 200/5 = 140.
        final int n2 = n + n * BattleScreen.equipBonus[0] / 5;
        // Works out the overflow beyond one full gauge before the gauge is clamped. It is kept so
        // the remainder can carry into the next stage, short of a full gauge.
        final int clampDirection = Math.min(UiHelper.clampDirection(false, this.gauge + n2, 1000, 0), 999);
        final short gauge = this.gauge;
        this.gauge = (short)UiHelper.clampDirection(true, this.gauge, n2, 1000);
        this.rageGained += this.gauge - gauge;
        if (this.gauge >= 1000) {
            if (++BattleScreen.currentStage < maxStages()) {
                this.gauge = (short)clampDirection;
                this.rageGained += clampDirection;
                return;
            }
            this.gauge = 0;
        }
    }
    
    public final void addDamage(final int n) {
        // Healing from damage dealt is equipBonus[5] percent; 200 damage at equipBonus[5]=10 restores 20,
        // capped at maxHp.
        final int n2 = n * BattleScreen.equipBonus[5] / 100;
        this.hp = UiHelper.clampDirection(true, this.hp, n2, BattleScreen.maxHp);
    }
    
    public static int applyDiscount(final int n) {
        // Each point of equipBonus[7] takes 8% off the price; 100 at equipBonus[7]=2 costs 100*21/25 = 84.
        return n * (25 - (BattleScreen.equipBonus[7] << 1)) / 25;
    }
    
    /**
     * The stage count is 1 with kongMing or 2 otherwise, plus equipBonus[3]. pipX and pipY hold 7
     * entries, so the drawing loop in render only stays in bounds while this is at most 7.
     */
    private static byte maxStages() {
        return (byte)((BattleScreen.kongMing ? 1 : 2) + BattleScreen.equipBonus[3]);
    }
    
    /**
     * The base force is 500 when b is set; otherwise it is chosen by the current skill action
     * 15..22, and it is 0 for any other action.
     */
    public final int damageFor(final boolean b) {
        int force;
        if (b) {
            force = 500;
        }
        else {
            switch (super.actionType) {
                case 15: {
                    force = 380;
                    break;
                }
                case 16: {
                    force = 450;
                    break;
                }
                case 17: {
                    force = 1000;
                    break;
                }
                case 18: {
                    force = 800;
                    break;
                }
                case 19: {
                    force = 180;
                    break;
                }
                case 20: {
                    force = 1200;
                    break;
                }
                case 21: {
                    force = 1500;
                    break;
                }
                case 22: {
                    force = 1000;
                    break;
                }
                default: {
                    new StringBuffer().append("Warning: U.getMagicAttackForce() - Unassigned RoleAction:").append(super.actionType).toString();
                    force = 0;
                    break;
                }
            }
        }
        // power plus 50 per equipBonus[1] point scales the base force as a percentage; 500 at power 120
        // gives 600.
        return force * (BattleScreen.power + BattleScreen.equipBonus[1] * 50) / 100;
    }
    
    /**
     * With b set it previews the next level, returning -1 when pStat[1] is already 20. Each level
     * adds 20 to a base of 120 for kongMing or 80 otherwise, so level 3 gives 180 for kongMing and
     * previews 200.
     */
    public static final int getPowerValue(final boolean b) {
        if (b && BattleScreen.pStat[1] >= 20) {
            return -1;
        }
        return (BattleScreen.kongMing ? 120 : 80) + 20 * (BattleScreen.pStat[1] + (b ? 1 : 0));
    }
    
    public static final void resetAttack() {
        BattleScreen.power = (short)getPowerValue(false);
    }
    
    /**
     * Adds one art of pickup type b, where types 17..26 map to kinds 0..9. A new kind is accepted
     * only while fewer than 5 kinds are held, and the first one becomes selected; a kind already
     * held stacks up to 9. A refused pickup queues the type-27 full message unless one is already
     * in the ring, and returns false.
     */
    public final boolean addArt(final byte b) {
        final byte b2 = (byte)(b - 17);
        switch (BattleScreen.artStock[b2]) {
            case 0: {
                if (this.artKinds < 5) {
                    ++BattleScreen.artStock[b2];
                    if (this.artKinds++ == 0) {
                        BattleScreen.selectedArt = b2;
                    }
                    return true;
                }
                break;
            }
            default: {
                if (BattleScreen.artStock[b2] < 9) {
                    ++BattleScreen.artStock[b2];
                    return true;
                }
                break;
            }
        }
        boolean b5 = true;
        for (int i = 0; i < BattleScreen.infoQueue.length; ++i) {
            if (BattleScreen.infoQueue[i][2] == 27) {
                b5 = false;
            }
        }
        if (b5) {
            queueEvent((byte)27);
        }
        return false;
    }
    
    /**
     * Material types 14..16 set bits 1..3 of unlockedFlags; picking up the same type again changes
     * nothing.
     */
    public static boolean collectMaterial(final byte b) {
        BattleScreen.unlockedFlags |= 1 << b - 14 + 1;
        return true;
    }
    
    /**
     * Equipment types 6..13 raise equipLevels 0..7 by one.
     */
    public static boolean upgradeEquip(final byte b) {
        ++BattleScreen.equipLevels[b - 6];
        return true;
    }
    
    /**
     * Types 0..3 heal 15, 25, 40 or 100 percent of maxHp, capped at full; types 4 and 5 add 500 or
     * 1000 gauge units through addProgress; any other type adds no gauge.
     */
    public final boolean useItem(final byte b) {
        int n = 0;
        int n2 = 0;
        switch (b) {
            case 0: {
                n = 15;
                break;
            }
            case 1: {
                n = 25;
                break;
            }
            case 2: {
                n = 40;
                break;
            }
            case 3: {
                n = 100;
                break;
            }
            case 4: {
                n2 = 500;
                break;
            }
            case 5: {
                n2 = 1000;
                break;
            }
        }
        if (n > 0) {
            this.hp = UiHelper.clampDirection(true, this.hp, BattleScreen.maxHp * n / 100, BattleScreen.maxHp);
        }
        else {
            this.addProgress(n2);
        }
        return true;
    }
    
    public static final void resetHp() {
        BattleScreen.maxHp = getMaxHpValue(false);
    }
    
    /**
     * Reads weaponSlot, so loadSave sets weaponSlot before calling this.
     */
    public static final void resetWeaponAttack() {
        BattleScreen.weaponAttack = (short)getWeaponAttack(false, BattleScreen.weaponSlot);
    }
    
    public static final void resetCritChance() {
        BattleScreen.critChance = (byte)getCritChance(false);
    }
    
    /**
     * Same preview rule, on pStat[2]; each level adds 1 to a base of 5 or 10, so level 4 for the
     * non-kongMing hero gives 14.
     */
    public static final int getCritChance(final boolean b) {
        if (b && BattleScreen.pStat[2] >= 20) {
            return -1;
        }
        int n = BattleScreen.kongMing ? 5 : 10;
        final int steps = BattleScreen.pStat[2] + (b ? 1 : 0);
        for (int i = 1; i <= steps; ++i) {
            ++n;
        }
        return n;
    }
    
    public final int damageTo(final Role target) {
        // A critChance-percent chance doubles the hit before the equipBonus[6] bonus of 10% per point is
        // applied.
        return (super.calcDamage(target) << (UiHelper.percentChance(BattleScreen.critChance) ? 1 : 0)) * (10 + BattleScreen.equipBonus[6]) / 10;
    }
    
    /**
     * Rage damage is the weapon attack times 23 for kongMing or 21 otherwise.
     */
    public static int rageAttackDamage() {
        return BattleScreen.weaponAttack * (BattleScreen.kongMing ? 23 : 21);
    }
    
    /**
     * Same preview rule, on the slot's level. The base is 100 times the slot number counted from
     * 1, and each level adds its (4i+10) share times a factor: 1 for slot 0, 3 for slot 3 and 2
     * for the other slots.
     */
    public static final int getWeaponAttack(final boolean b, final int n) {
        if (b && BattleScreen.weaponLevels[n] >= 20) {
            return -1;
        }
        int n2 = 100 * (n + 1);
        int n3;
        switch (n) {
            case 0: {
                n3 = 1;
                break;
            }
            case 3: {
                n3 = 3;
                break;
            }
            default: {
                n3 = 2;
                break;
            }
        }
        for (int i = 1; i <= BattleScreen.weaponLevels[n] + (b ? 1 : 0); ++i) {
            // Each weapon level adds (4i+10) times the slot factor; slot 0 at level 2 gives
            // 100+14+18 = 132.
            n2 += (i * 4 + 10) * n3;
        }
        return n2;
    }
    
    /**
     * Same preview rule, on pStat[0]; level i adds (i+1)*50 to 1400 or 1800, so level 2 for the
     * non-kongMing hero gives 1800 + 100 + 150 = 2050.
     */
    public static final int getMaxHpValue(final boolean b) {
        if (b && BattleScreen.pStat[0] >= 20) {
            return -1;
        }
        int n = BattleScreen.kongMing ? 1400 : 1800;
        for (int i = 1; i <= BattleScreen.pStat[0] + (b ? 1 : 0); ++i) {
            n += (i + 1) * 50;
        }
        return n;
    }
    
    /**
     * Recursive cost of reaching level n2: each step is 100*n2*n2 minus the previous step's cost,
     * which works out to 50*n2*(n2+1), giving 100, 300 and 600 for levels 1, 2 and 3.
     */
    private static final int levelCost(final int n, final int n2) {
        if (n2 == 0) {
            return 0;
        }
        return n2 * 100 * n2 - levelCost(n, n2 - 1);
    }
    
    /**
     * Price of the next level for upgrade slot n; with pStat[0] at 2, slot 0 costs levelCost(0, 3)
     * = 600.
     */
    public static final void updateCost(final int n) {
        // Slot 2 prices the active weapon level and slot 3 uses pStat[2]. The result is cast to
        // short, so large levels overflow.
        BattleScreen.upgradeCosts[n] = (short)levelCost(n, ((n == 2) ? BattleScreen.weaponLevels[BattleScreen.weaponSlot] : BattleScreen.pStat[(n == 3) ? 2 : n]) + 1);
    }
    
    /**
     * Counts a hit into the chain at most once per swing, since hitLanded stays set until the next
     * swing or active tick clears it. It updates the battle best, capped at 999, and restarts the
     * lapse timer.
     */
    public final void recordHit() {
        if (this.hitLanded) {
            return;
        }
        if (++this.combo > BattleScreen.maxCombo) {
            BattleScreen.maxCombo = (short)Math.min(999, this.combo);
        }
        this.comboTimer = 0;
        this.hitLanded = true;
    }
    
    /**
     * Draws the end-of-battle tally, showing one more row for every 3 steps of UiHelper.counts[1],
     * up to six rows, and from step 18 a rank badge. At steps 18 and 19 everything shifts 2 pixels
     * down and then 2 up.
     */
    public final void drawStats() {
        int getPoint_mapFx = 0;
        switch (UiHelper.counts[1]) {
            case 18: {
                getPoint_mapFx = 2;
                break;
            }
            case 19: {
                getPoint_mapFx = -2;
                break;
            }
        }
        String s = "";
        String s2 = "";
        String s3 = "";
        for (int min = Math.min(UiHelper.counts[1] / 3, 6), i = 0; i < min; ++i) {
            switch (i) {
                case 0: {
                    s = "\u65a9\u5c06";
                    s2 = new StringBuffer().append(BattleScreen.generalsSlain).append("\u4eba").toString();
                    // Generals slain are shown as a percentage of BattleScene.getBossCount().
                    s3 = new StringBuffer().append(BattleScreen.generalsSlain * 100 / BattleScene.getBossCount()).append("%").toString();
                    break;
                }
                case 1: {
                    s = "\u6740\u654c";
                    s2 = new StringBuffer().append(BattleScreen.killCount).append("\u4eba").toString();
                    // Kills are shown as a percentage capped at 100.
                    s3 = new StringBuffer().append(Math.min(BattleScreen.killCount, 100)).append("%").toString();
                    break;
                }
                case 2: {
                    s = "\u6700\u9ad8\u8fde\u51fb";
                    s3 = String.valueOf(BattleScreen.maxCombo);
                    break;
                }
                case 3: {
                    s = "\u7075\u529b\u83b7\u5f97";
                    s3 = String.valueOf(this.spiritGained);
                    break;
                }
                case 4: {
                    s = "\u6012\u6c14\u83b7\u5f97";
                    s3 = String.valueOf(this.rageGained);
                    break;
                }
                case 5: {
                    s = "\u5931\u8840\u603b\u91cf";
                    s3 = String.valueOf(this.hpLost);
                    break;
                }
            }
            UiHelper.drawShadowText(true, s, MainMenuScreen.highlightTextColor, 10, 136 + i * 22 + getPoint_mapFx, 20);
            // Only the first two rows have a middle count column.
            if (i < 2) {
                UiHelper.drawShadowText(true, s2, MainMenuScreen.highlightTextColor, 120, 136 + i * 22 + getPoint_mapFx, 17);
            }
            UiHelper.drawShadowText(true, s3, MainMenuScreen.highlightTextColor, 230, 136 + i * 22 + getPoint_mapFx, 24);
        }
        UiHelper.clipRect.set(0, 0, BattleScreen.kongMing ? 104 : 120, 88);
        UiHelper.drawClipImage(true, UiHelper.pack12.getImageRaw(BattleScreen.kongMing ? 20 : 21), UiHelper.clipRect, 120, getPoint_mapFx + 30, 17, 0);
        if (UiHelper.counts[1] < 18) return;
        UiHelper.drawImage(true, UiHelper.pack12.getImageRaw(58), 120, 193, 3);
        // The rank score adds up to 60 for bosses, up to 10 for kills and up to 30 for HP kept: 2
        // of 4 bosses, 80 kills and no HP lost give 30 + 8 + 30 = 68, which is rank 3.
        final int n = BattleScreen.generalsSlain * 60 / BattleScene.getBossCount() + Math.min(100, BattleScreen.killCount) / 10 + Math.max(BattleScreen.maxHp - this.hpLost, 0) * 30 / BattleScreen.maxHp;
        int b = 0;
        // Scores 36..50, 51..65, 66..80 and 81..100 give ranks 1 to 4; any other score gives 0.
        if (UiHelper.isInRange(n, 36, 50)) {
            b = 1;
        }
        else if (UiHelper.isInRange(n, 51, 65)) {
            b = 2;
        }
        else if (UiHelper.isInRange(n, 66, 80)) {
            b = 3;
        }
        else if (UiHelper.isInRange(n, 81, 100)) {
            b = 4;
        }
        // Each hero has its own run of five rank images, starting at 37 or 60.
        final int base = BattleScreen.kongMing ? 37 : 60;
        UiHelper.drawImage(true, UiHelper.pack12.getImageRaw(b + base), 120, 193, 3);
    }
    
    /**
     * Writes message type b into the row at infoIndex with a life of 42 ticks and moves infoIndex
     * on, so a full ring overwrites its oldest row.
     */
    public static final void queueEvent(final byte b) {
        BattleScreen.infoQueue[BattleScreen.infoIndex][0] = BattleScreen.infoIndex;
        BattleScreen.infoQueue[BattleScreen.infoIndex][1] = 42;
        BattleScreen.infoQueue[BattleScreen.infoIndex][2] = b;
        BattleScreen.infoIndex = (byte)UiHelper.wrapIndex(false, BattleScreen.infoIndex, 0, BattleScreen.infoQueue.length - 1, 1);
    }
}
