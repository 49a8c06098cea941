/*
 * Runs one enemy unit of the battle, a Role subclass, from spawn to death. setRole, initRole or
 * initWithSprite set its kind, then spawn or spawnAt claims a BattleScene.units slot, builds frame
 * tables and starts an action. Each tick then advances the actionType state machine, moving toward
 * or attacking the hero in BattleScene.battleField, and ends by refreshing the sprite id and
 * anchor. Hits arrive through takePlayerHit and the hit* methods. Static fields are shared across
 * units: slot counters, troopCount, the clone bookkeeping pruned by updateWaveTimer, the direction
 * probe, and the info panel drawn by drawTarget.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * The switches below key on roleType 2 to 10 for the unit kind, and on roleFeature or its upper
 * part roleFeature >> 1 for the grade within a kind. Other types fall into default branches that
 * return 0 or leave values at their defaults.
 */
public final class Enemy extends Role {
    /**
     * Direction used by isMoveBlocked and canRetry. 0 and 2 change the row; 1 and 3 move
     * sideways relative to facingRight.
     */
    private byte moveMode;                      // 当前移动方向 (0-3)
    /**
     * chaseTarget only re-plans its direction while this is set. Starting action 31 in chase mode
     * sets it, and a patrol sets it on reaching its goal. chaseTarget clears it when an archer
     * backs off, and when a detour around a block does not head straight at the hero.
     */
    private boolean chasing;                    // 是否继续追击玩家
    /**
     * Shared by every regular unit. It advances 0..9 and wraps, so an eleventh spawn reuses slot 0
     * unless nextFreeTroopSlot has skipped active slots first.
     */
    public static byte currentSlot;             // 普通兵下一个可用编号
    /**
     * Next slot for units outside the troop pool, cycling 10, 11, 12. The clone split in tick sets
     * it to the slot after the caster before it spawns two clones.
     */
    public static byte spawnSlot;               // 其他单位下一个可用编号
    /**
     * Ticks left before nextAction plays. chooseNextAttack sets it to delay × getDelayFactor, and
     * the action-30 branch of tick counts it down. It goes back to -1 once the action starts or
     * the hero leaves reach.
     */
    private byte attackDelay;                   // 下次攻击前的等待计数
    private byte nextAction;                    // 等待结束后执行的动作
    /**
     * Number of live units from the split action. A fresh spawn that reaches the type-8 case sets
     * it to 1, each clone adds one, and updateWaveTimer lowers it as it removes clones.
     * chooseNextAttack only offers the split while it is 1.
     */
    public static byte waveCount;
    /**
     * Stays at -1 while idle. Frame 11 of the split starts it at 0, and updateWaveTimer then
     * counts it up on each call. It prunes clones after 214, restarts once only one unit is left,
     * and goes back to -1 after 428.
     */
    private static short waveTimer;
    private byte moveType;                      // 巡路目标索引，-1 为追击
    public static byte troopCount;              // 存活的普通兵数量
    /**
     * Id read from the stage event data. It is the bit index into BattleScreen.collectedFlags
     * (page roleId / 8, bit roleId % 8), it is passed to the gate when a drop is released, and it
     * picks between names in updateDisplayName.
     */
    private byte roleId;
    /**
     * Only values 6 to 16 are checked against the collected flags; any other value is kept as
     * read.
     */
    private byte dropItem;                      // 阵亡时掉落的物品，-1 为无
    /**
     * Ticks spent in action 31 since it last started. triggerEvent resets it, and tick compares it
     * against a randomised limit to fall back to action 30.
     */
    private byte stepCount;
    /**
     * Bit n is set when direction n was found blocked in the current probe. It is static because
     * only one unit probes at a time inside tick.
     */
    private static byte blockedDirs;            // 已尝试过的方向位标记
    /**
     * Budget for the direction probe. Each blocked direction found takes one off. Each free
     * direction offered takes one off after its value has been used as the UiHelper.chance
     * argument, so later candidates get a smaller argument.
     */
    private static byte triesLeft;
    /**
     * -1 hides the info panel. It is set by takePlayerHit and cleared by updateTargetTimer.
     */
    public static byte targetSlot;              // 当前显示信息面板的敌人
    /**
     * While set, the next unit the player lands a hit on becomes targetSlot and the flag is
     * cleared, so only one unit is picked each time it is raised.
     */
    public static boolean targetPending;
    /**
     * Name shown in the info panel for types without a fixed grade title. updateDisplayName sets
     * it, the split copies it to both clones, and update clears it.
     */
    private String displayName;
    /**
     * Ticks the info panel has been shown. takePlayerHit starts it at 0, and updateTargetTimer
     * hides the panel once it passes 42.
     */
    private static byte targetTimer;
    private static final int panelHeight = 31;      // 信息面板高度
    /**
     * Panel colours, packed once with UiHelper.packRgb, for the fill, the frames, the highlight,
     * the name text and the name box of drawTarget.
     */
    private static final int borderColor = UiHelper.packRgb(87, 53, 12);
    private static final int barColor = UiHelper.packRgb(158, 112, 4);
    private static final int highlightColor = UiHelper.packRgb(255, 236, 98);
    private static final int nameColor = UiHelper.packRgb(255, 235, 98);
    private static final int shadowColor = UiHelper.packRgb(94, 69, 21);
    /**
     * Derived offsets with panelHeight 31: nameBoxY 0, iconY 15, nameY 19, hpBarY 28.
     */
    private static final int panelBottom = panelHeight;
    private static final int nameBoxY = panelBottom - 12 - 19;
    private static final int iconY = panelHeight / 2;
    private static final int nameY = panelBottom - 12;
    private static final int hpBarY = panelBottom - 3;

    /**
     * Starts an action through Role.changeAction, then applies side effects that depend on the new
     * actionType. Case 7 falls into case 10, so 7 can only set the first sprite. 10 only sets the
     * second sprite, and only when hp is 0 or less. 11 can set both. Example: roleType 3 entering
     * 11 while facingRight differs from reversed sets sprite type 11 and then sprite type 102.
     */
    protected final void triggerEvent(byte actionId, int paramX) {
        super.changeAction(actionId, paramX);
        switch (actionType) {
            case 30:
                // Resetting groupIndex drops any 12 or 13 group. Such a group doubles
                // takePlayerHit damage and makes draw use drawAttackEffect.
                groupIndex = -1;
                break;

            case 31:
                // The step counter restarts so that each walk gets its own limit in tick.
                stepCount = 0;
                // In chase mode chasing is raised before chaseTarget runs, because its first check
                // needs it. This way a direction can be picked on the first tick of the walk.
                if (moveType == -1) {
                    chasing = true;
                    chaseTarget();
                    return;
                }
                break;

            case 7:
            case 11:
                // The first sprite is set only when facingRight and reversed differ, and only for
                // a launch (11) or a hit that left hp at 0 or less.
                if ((facingRight ^ reversed) && (actionType == 11 || hp <= 0)) {
                    BattleScene.sprites[Mud.firstSlot].setType((byte) 11, slotIndex);
                }
            case 10:
                // This test is reached directly for 10 and by fall-through from 7 and 11. The
                // actionType != 7 test keeps the fall-through from 7 out, and roleType 8 never
                // gets this sprite.
                if (roleType != 8 &&
                    actionType != 7 &&
                    (actionType == 11 || hp <= 0)) {
                    BattleScene.sprites[Mud.secondSlot].setType((byte) 102, slotIndex);
                }
                break;

            default:
                break;
        }
    }


    // ==================== 构造与初始化 ====================

    public final void initRole(byte type, byte feature) {
        // The name depends on the screen, level, stage, roleId and dropItem, so those must be set
        // before this call. initRole leaves roleId and dropItem as they were.
        setRole(type, feature);
        updateDisplayName();
    }

    public final void initWithSprite(byte type, byte feature, int posIdx) {
        // Reads the two bytes after posIdx in BattleScene.stageEventData, first roleId and then
        // the drop value. Because of the pre-increments, index posIdx itself is not read here.
        setRole(type, feature);

        roleId = BattleScene.stageEventData[++posIdx];

        // 已被标记的单位不再掉落物品
        byte spriteValue = BattleScene.stageEventData[++posIdx];
        if (UiHelper.isInRange(spriteValue, 6, 16)) {
            // Splits roleId into a byte page and a bit, the same way setFlag does: roleId 19 gives
            // page 2, bit 3.
            int pageIndex = 0;
            int col = roleId;
            while (col >= 8) {
                col -= 8;
                pageIndex++;
            }
            // A set bit means this drop was already collected, so the unit gets no drop (-1).
            if ((BattleScreen.collectedFlags[pageIndex] & (1 << col)) > 0) {
                spriteValue = -1;
            }
        }
        dropItem = spriteValue;

        // Runs last because several stage names are chosen by roleId or dropItem.
        updateDisplayName();
    }

    public final void setRole(byte type, byte feature) {
        // Only sets kind and grade and resets nothing else, so spawn or spawnAt has to follow
        // before the unit is ticked.
        roleType = type;
        roleFeature = feature;
    }

    public final void spawn(int x, int y, byte action) {
        // Plain spawn: not a clone, no HP override, and facing false until the action sets it.
        spawnAt(false, false, 0, x, y, action, false);
    }

    public final void spawn(int x, int y, byte action, boolean facingRight) {
        // Spawns in chase mode (-1) with the given facing. As a fresh unit it then calls
        // turnToPlayer(true), which can still flip it toward the hero.
        spawnAt(false, false, 0, x, y, (byte) -1, facingRight);
    }

    /**
     * isWave marks a clone made by the split action. Its HP comes from cloneHp instead of the
     * type default, and it skips the normal waveCount reset.
     */
    private void spawnAt(boolean isWave, boolean reversedFacing, int cloneHp,
                        int worldX, int worldY, byte action, boolean facingRight) {
        // Clears flags a previous occupant of this slot may have left. receiveHit ignores hits
        // while inSkill is set.
        this.active = true;
        this.inSkill = false;

        // 根据角色类型分配编号
        switch (roleType) {
            // Regular troops take a 0-9 slot and count toward troopCount. troopsSpawned is capped at
            // 30.
            case 2:
            case 3:
            case 4:
                // Takes currentSlot as it stands and moves the counter on, so 9 becomes 0.
                // nextFreeTroopSlot is what skips slots still in use.
                slotIndex = currentSlot;
                currentSlot = (byte) UiHelper.wrapIndex(false, currentSlot, 0, 9, 1);
                troopCount++;
                // troopsSpawned stops at 30, while troopCount keeps counting live troops.
                if (BattleScene.troopsSpawned < 30) BattleScene.troopsSpawned++;
                break;

            case 5:
            case 6:
                // Types 5 and 6 join the troop pool only on screen 6 at stage 2 or later, and they
                // do not raise troopsSpawned. tick lowers troopCount under the same test.
                if (MainScreen.currentScreen == 6 &&
                    StatusScreen.stage >= 2) {
                    slotIndex = currentSlot;
                    currentSlot = (byte) UiHelper.wrapIndex(false, currentSlot, 0, 9, 1);
                    troopCount++;
                    break;
                }

            case 8:
                // A fresh unit reaching this case restarts the clone bookkeeping, so waveCount
                // ends at 1 and waveTimer at -1. A clone skips the reset and only adds one, so a
                // split from one unit leaves waveCount at 3.
                if (!isWave) {
                    waveCount = 0;
                    waveTimer = -1;
                }
                waveCount++;

            default:
                // Example: with spawnSlot 12 the unit takes slot 12 and the counter wraps to 10.
                slotIndex = spawnSlot;
                spawnSlot = (byte) UiHelper.wrapIndex(false, spawnSlot, 10, 12, 1);
                break;
        }

        // 清理状态
        effectTimer = -1;
        // -1 tells chooseNextAttack to choose a new action on the next idle tick.
        attackDelay = -1;
        posX = (short) worldX;
        posY = (short) worldY;
        // -1 means chase. 0-3 index the BattleScene.patrolGoals entry used as the patrol goal.
        moveType = action;

        // 设置移动方向与朝向
        switch (action) {
            case -1:
                // A fresh chase unit then calls turnToPlayer(true), which rolls
                // UiHelper.chance(1). Clones skip that call and keep the caster's facing.
                this.facingRight = facingRight;
                if (!isWave) turnToPlayer(true);
                break;

            case 1:
                this.facingRight = false;
                // Spawning in lane 1 faces left and walks with moveMode 3. Lane 3 below is the
                // mirror.
                moveMode = 3;
                break;

            case 3:
                this.facingRight = true;
                moveMode = 1;
                break;

            default:
                // Other lanes get a random facing. Lane 0 walks with moveMode 2 and any other
                // value with moveMode 0. In tick, lane 0 is done at row >= goal and lane 2 at row
                // <= goal.
                this.facingRight = UiHelper.chance(2);
                switch (moveType) {
                    case 0:
                        moveMode = 2;
                        break;
                    default:
                        moveMode = 0;
                        break;
                }
                break;
        }

        // Recomputes row from the position just set; the chase and reach checks compare rows.
        super.updateRow();
        // moveState is a vertical lift that is subtracted from posY in isInView and
        // drawAttackEffect; it starts at 0.
        moveState = 0;

        // A clone inherits the caster's current hp, not the difficulty-scaled maximum that
        // drawTarget uses for the bar.
        hp = isWave ? cloneHp : UiHelper.scaleByDifficulty(roleType, getHPValue());

        // Clones start in 25, chase units in 30 and patrol units in 31, the action in which tick
        // steps the unit.
        playAction(isWave ? (byte) 25 : (moveType == -1 ? (byte) 30 : (byte) 31));

        // 初始化动画帧表
        int heightCode = 2;
        int spriteFrame = -1;
        short[] baseFrames3 = null;
        short[] attackFrames = null;
        short[] jumpFrames = null;
        switch (roleType) {
            default:
                break;

            case 2:
                // Type 2 layout: entries 0..4 hold 143..147 (attack 148..152). The loop writes
                // 62..66 into 5..9 and into 10..14, with attack values 67..71 and then 72..76.
                baseFrames3 = new short[15];
                attackFrames = new short[baseFrames3.length];
                int base2 = 0;
                fillFrames(baseFrames3, base2, 5, 143);
                fillFrames(attackFrames, base2, 5, 148);

                for (int i = 0; i < 2; i++) {
                    base2 = 5 + (i << 2) + i;  // 5 + i*5
                    fillFrames(baseFrames3, base2, 5, 62);
                    fillFrames(attackFrames, base2, 5, i == 0 ? 67 : 72);
                }

                break;

            case 3:
                // Type 3: entries 0..4 hold 133..137 (attack 138..142). The loop's four cases fill
                // fixed slots 5..11, so the result is one fixed sequence: base 55, 56, 66, 55, 66,
                // 57, 66 and attack 58, 60, 76, 59, 71, 61, 71.
                baseFrames3 = new short[12];
                attackFrames = new short[baseFrames3.length];
                int base3 = 0;
                fillFrames(baseFrames3, base3, 5, 133);
                fillFrames(attackFrames, base3, 5, 138);

                for (int i = 0; i < 4; i++) {
                    switch (i) {
                        case 0:
                            fillFrames(baseFrames3, 5, 2, 55);
                            fillFrames(baseFrames3, 7, 1, 66);
                            fillFrames(attackFrames, 5, 1, 58);
                            fillFrames(attackFrames, 6, 1, 60);
                            fillFrames(attackFrames, 7, 1, 76);
                            break;
                        case 1:
                            fillFrames(baseFrames3, 8, 1, 55);
                            fillFrames(baseFrames3, 9, 1, 66);
                            fillFrames(attackFrames, 8, 1, 59);
                            fillFrames(attackFrames, 9, 1, 71);
                            break;
                        case 2:
                            fillFrames(baseFrames3, 10, 1, 57);
                            fillFrames(attackFrames, 10, 1, 61);
                            break;
                        default:
                            fillFrames(baseFrames3, 11, 1, 66);
                            fillFrames(attackFrames, 11, 1, 71);
                            break;
                    }
                }

                break;

            case 4:
                // Type 4 has 13 entries. 0..2 hold 143..145 (attack 148..150), 3 holds 131 (132)
                // and 4 holds 147 (152). Then come two blocks of four starting at 5 and 9, each
                // three values from 62 plus 66, with attack 67..69 plus 71 and then 72..74 plus
                // 76.
                baseFrames3 = new short[13];
                attackFrames = new short[baseFrames3.length];
                int base4 = 0;
                fillFrames(baseFrames3, base4, 3, 143);
                fillFrames(attackFrames, base4, 3, 148);

                base4 = 3;
                fillFrames(baseFrames3, base4, 1, 131);
                fillFrames(attackFrames, base4, 1, 132);

                base4 = 4;
                fillFrames(baseFrames3, base4, 1, 147);
                fillFrames(attackFrames, base4, 1, 152);

                for (int i = 0; i < 2; i++) {
                    // i << 2 的作用 = i*4
                    base4 = 5 + (i << 2);
                    fillFrames(baseFrames3, base4, 3, 62);
                    fillFrames(baseFrames3, base4 + 3, 1, 66);
                    fillFrames(attackFrames, base4, 3, i == 0 ? 67 : 72);
                    fillFrames(attackFrames, base4 + 3, 1, i == 0 ? 71 : 76);
                }
                break;

            case 5:
                // Types 5, 6, 9 and 10 use plain runs of consecutive values. For example, type 6
                // puts 121..125 in 0..4 and 47..50 in 5..8, with attack values 126..130 and
                // 51..54.
                baseFrames3 = new short[10];
                attackFrames = new short[baseFrames3.length];
                int base5 = 0;
                fillFrames(baseFrames3, base5, 5, 111);
                fillFrames(attackFrames, base5, 5, 116);

                base5 = 5;
                fillFrames(baseFrames3, base5, 5, 37);
                fillFrames(attackFrames, base5, 5, 42);
                break;

            case 6:
                baseFrames3 = new short[9];
                attackFrames = new short[baseFrames3.length];
                int base6 = 0;
                fillFrames(baseFrames3, base6, 5, 121);
                fillFrames(attackFrames, base6, 5, 126);

                base6 = 5;
                fillFrames(baseFrames3, base6, 4, 47);
                fillFrames(attackFrames, base6, 4, 51);
                break;

            case 7:
                // Type 7 has 17 entries. 0..5 hold 91..96 (attack 97..102) and 6 holds 57 (61).
                // Then 7..11 and 12..16 both hold 14..18, with attack values 19..23 and 24..28.
                baseFrames3 = new short[17];
                attackFrames = new short[baseFrames3.length];
                int base7 = 0;
                fillFrames(baseFrames3, base7, 6, 91);
                fillFrames(attackFrames, base7, 6, 97);

                for (int i = 0; i < 3; i++) {
                    switch (i) {
                        case 0:
                            base7 = 6;
                            fillFrames(baseFrames3, base7, 1, 57);
                            fillFrames(attackFrames, base7, 1, 61);
                            break;

                        default:
                            base7 = 7 + (i - 1) * 5;
                            fillFrames(baseFrames3, base7, 5, 14);
                            fillFrames(attackFrames, base7, 5,
                                i == 1 ? 19 : 24);
                            break;
                    }
                }
                break;

            case 8:
                // Type 8 builds no base or attack table. It passes spriteFrame 13, three fixed
                // jump entries and heightCode 1.
                heightCode = 1;
                spriteFrame = 13;
                jumpFrames = new short[3];
                jumpFrames[0] = 3;
                jumpFrames[1] = 7;
                jumpFrames[2] = 8;
                break;

            case 9:
                baseFrames3 = new short[4];
                attackFrames = new short[baseFrames3.length];
                int base9 = 0;

                fillFrames(baseFrames3, base9, 4, 83);
                fillFrames(attackFrames, base9, 4, 87);
                break;

            case 10:
                baseFrames3 = new short[8];
                attackFrames = new short[baseFrames3.length];
                int base10 = 0;
                fillFrames(baseFrames3, base10, 4, 103);
                fillFrames(attackFrames, base10, 4, 107);

                base10 = 4;
                fillFrames(baseFrames3, base10, 4, 29);
                fillFrames(attackFrames, base10, 4, 33);
                break;
        }
        // Every case above keeps baseFrames3 and attackFrames the same length, and a new type
        // added to this switch has to do the same.
        super.initActionData(true, spriteFrame, -1, -1, baseFrames3, attackFrames, jumpFrames, (byte) heightCode);

        // 更新动画帧和碰撞箱
        updateFrameIndex();
        updateAnchor();

        // 波次单位生成后先移动几步
        if (isWave) {
            // Each clone takes three moveOrTurn and walk steps. One clone gets reversedFacing true
            // and the other false, so the two are moved with opposite arguments.
            for (int i = 0; i < 3; i++) {
                super.moveOrTurn(reversedFacing);
                super.walk(!reversedFacing);
            }
        }
        // groupIndex is cleared last, so no doubled-damage group (12 or 13) carries over from the
        // slot's last occupant.
        groupIndex = -1;
    }

    /**
     * Advances currentSlot past troop slots whose units are still active, at most ten times, and
     * returns it. With slots 4 and 5 active and currentSlot 4, it stops at 6. If all ten are
     * active, ten wraps bring it back to where it started.
     */
    public static final int nextFreeTroopSlot() {
        // 跳过仍在使用中的编号
        for (int i = 0; i < 10 && BattleScene.units[currentSlot].active; i++) {
            currentSlot = (byte) UiHelper.wrapIndex(false, currentSlot, 0, 9, 1);
        }
        return currentSlot;
    }

    /**
     * Writes count consecutive values (startValue, startValue + 1, ...) into frames, beginning at
     * startIdx. fillFrames(f, 5, 3, 62) sets f[5..7] to 62, 63, 64.
     */
    private static void fillFrames(short[] frames, int startIdx, int count, int startValue) {
        int addend = startValue;
        for (int i = 0; i < count; i++) {
            frames[startIdx + i] = (short) addend;
            addend++;
        }
    }


    // ==================== 伤害与攻击计算 ====================

    protected final void draw() {
        // Each frame, passes the current action frame to at most one Role routine (attackBox,
        // attackAt, attackSpan, attackQuick, attackTimed or attackArea) or to drawAttackEffect.
        // The first half builds the shared arguments; the second half picks the routine and the
        // frame id from actionType, roleType and frame.
        if (!active) return;

        // forceHit is set for actions 8 and 38 and is passed unchanged to whichever routine runs.
        boolean forceHit = false;
        // 127 is the value any level keeps when the levels switch below assigns nothing for this
        // type and grade.
        int atkLevelA = 127;
        int atkLevelB = 127;
        int atkLevelS = 127;
        int extraLevel = 127;
        byte baseFrame = 0;
        switch (actionType) {
            case 8:
            case 38:
                forceHit = true;
                break;
            default:
                break;
        }

        // atkLevelW and rightSide depend on kind and grade, but in actions 26 and 47 they stay at
        // 0 and false.
        int atkLevelW = 0;
        // group is roleFeature >> 1, so grades 0..9 pair into groups 0..4; for example, features 6
        // and 7 are both group 3.
        int group = roleFeature >> 1;
        boolean rightSide = false;
        switch (actionType) {
            case 26:
            case 47:
                break;
            default:
                switch (roleType) {
                    case 2:
                    case 4:
                        switch (group) {
                            case 0:
                            case 3:
                                rightSide = true;
                                break;
                            case 2:
                                atkLevelW = 2;
                                break;
                            default:
                                atkLevelW = 1;
                                break;
                        }
                        break;

                    case 3:
                        switch (group) {
                            case 0:
                                rightSide = true;
                                break;
                            default:
                                atkLevelW = group;
                                break;
                        }
                        break;

                    case 5:
                    case 6:
                        if (roleFeature < 5) {
                            rightSide = true;
                            break;
                        }
                        atkLevelW = 1;
                        break;

                    case 7:
                        switch (roleFeature) {
                            case 0:
                            case 1:
                                rightSide = true;
                                break;
                            case 2:
                                atkLevelW = 1;
                                break;
                            case 3:
                            case 4:
                            case 5:
                                atkLevelW = 2;
                                break;
                            default:
                                atkLevelW = 3;
                                break;
                        }
                        break;

                    case 9:
                        rightSide = true;
                        break;

                    case 10:
                        switch (roleFeature) {
                            case 0:
                                rightSide = true;
                                break;
                            case 1:
                                atkLevelW = 1;
                                break;
                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }
                break;
        }

        // Fall-through sets the levels in layers. Type 2: groups 0 and 1 give A 21; group 2 gives
        // B 23 and A 21; group 4 gives B 23 and falls into group 3's A 22. Type 3: group 0 gives A
        // 21; 1 gives B 24 and A 21; 3 gives B 24 and falls into A 22; 4 gives A 23.
        levels:
        switch (roleType) {
            case 2:
                switch (group) {
                    case 0:
                    case 1:
                        break;
                    case 2:
                        atkLevelB = 23;
                        break;
                    case 4:
                        atkLevelB = 23;
                    case 3:
                        atkLevelA = 22;
                        break levels;
                    default:
                        break levels;
                }
                atkLevelA = 21;
                break;

            case 3:
                switch (group) {
                    case 0:
                        break;
                    case 1:
                        atkLevelB = 24;
                        break;
                    case 3:
                        atkLevelB = 24;
                    case 2:
                        atkLevelA = 22;
                        break levels;
                    case 4:
                        atkLevelA = 23;
                        break levels;
                    default:
                        break levels;
                }
                atkLevelA = 21;
                break;

            // Type 4: group 2 gives A 21. Groups 3 and 4 give A 21 and B 22, except in actions 26
            // and 47, where B stays 127. Groups 0 and 1 keep the defaults.
            case 4:
                switch (group) {
                    case 2:
                        break;
                    case 3:
                    case 4:
                        switch (actionType) {
                            case 26:
                            case 47:
                                atkLevelB = 127;
                                break;
                            default:
                                atkLevelB = 22;
                                break;
                        }
                        break;
                    default:
                        break levels;
                }
                atkLevelA = 21;
                break;

            // Type 7 goes by roleFeature. Features 8, 19 and 16 first set extraLevel 27. Then 8
            // falls into 7's values (A 24, B 21), 19 falls into 9's values (A 26, B 22, S 23), and
            // 16 reaches the shared A 25, B 22, as 6 does.
            case 7:
                switch (roleFeature) {
                    case 0:
                    case 3:
                        atkLevelA = 26;
                        atkLevelB = 22;
                        break levels;
                    case 1:
                    case 4:
                        atkLevelA = 25;
                        atkLevelB = 21;
                        break levels;
                    case 2:
                    case 5:
                        atkLevelA = 24;
                        atkLevelB = 22;
                        atkLevelS = 23;
                        break levels;
                    case 6:
                        break;
                    case 8:
                        extraLevel = 27;
                    case 7:
                        atkLevelA = 24;
                        atkLevelB = 21;
                        break levels;
                    case 19:
                        extraLevel = 27;
                    case 9:
                        atkLevelA = 26;
                        atkLevelB = 22;
                        atkLevelS = 23;
                        break levels;
                    case 16:
                        extraLevel = 27;
                        break;
                    default:
                        break levels;
                }
                atkLevelA = 25;
                atkLevelB = 22;
                break;

            // Type 8 always gets A 30; B is 21 for feature 0 and 22 for feature 1.
            case 8:
                atkLevelA = 30;
                switch (roleFeature) {
                    case 0:
                        atkLevelB = 21;
                        break;
                    case 1:
                        atkLevelB = 22;
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }

        // The frame id passed on is a base for the action and type plus the current frame, so ids
        // go up by one as the frame advances. Any case that breaks out of this switch ends in the
        // attackArea call at the bottom.
        switch (actionType) {
            case 7:
                // With an effect group set, action 7 draws only the effect. Frame 0 uses 21, frame
                // 1 uses 22, and later frames alternate 23 and 24 (frame 2 gives 23, frame 3 gives
                // 24). Without a group it falls into case 11.
                if (drawAttackEffect(frame == 0 ? 21 : frame == 1 ? 22 : 23 + frame % 2)) {
                    return;
                }
            case 11:
                // From frame 2 on, only two types have their own calls. All other types, and type
                // 8 while alive, fall through to attackArea.
                if (frame >= 2) {
                    switch (roleType) {
                        case 8:
                            // A dying type 8 uses attackArea with id 25 and level 25 on frame 2.
                            // From frame 3 it uses attackTimed with id 23 + frame, so frame 3
                            // passes 26.
                            if (hp <= 0) {
                                switch (frame) {
                                    case 2:
                                        super.attackArea(rightSide, atkLevelW, forceHit, true, 23 + frame, atkLevelA, atkLevelB, 25);
                                        return;
                                    default:
                                        super.attackTimed(rightSide, atkLevelW, forceHit, 30, true, 26 + frame - 3);
                                        return;
                                }
                            }
                            break;
                        case 9:
                            // Type 9 frames 2..4 map to ids 21..23.
                            if (frame <= 4) {
                                super.attackAt(rightSide, atkLevelW, forceHit, true, 21 + frame - 2);
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (actionType != 11 && hp > 0 || !(facingRight ^ reversed)) {
                    switch (roleType) {
                        case 2:
                        case 3:
                        case 4:
                            super.attackBox(rightSide, atkLevelW, forceHit, true,
                                    (roleType == 2 ? 26 : roleType == 3 ? 27 : 25) + frame, atkLevelA, atkLevelB);
                            return;
                        case 5:
                        case 6:
                        case 9:
                        case 10:
                            super.attackAt(rightSide, atkLevelW, forceHit, true, 23 + frame);
                            return;
                        case 7:
                            super.attackSpan(rightSide, atkLevelW, forceHit, true, 28 + frame,
                                    atkLevelA, atkLevelB, atkLevelS, extraLevel);
                            return;
                        case 8:
                            // Type 8 breaks out of this switch but still returns below, so it also
                            // skips attackArea.
                            super.attackBox(rightSide, atkLevelW, forceHit, true, 23 + frame, atkLevelA, atkLevelB);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;

            case 9:
                // Frames 0 and 1 of action 9 use the same routines with lower bases: 24, 25 and 23
                // for types 2, 3 and 4, and 21 for types 5, 6, 9 and 10.
                if (frame <= 1) {
                    switch (roleType) {
                        case 2:
                        case 3:
                        case 4:
                            super.attackBox(rightSide, atkLevelW, forceHit, true,
                                    (roleType == 2 ? 24 : roleType == 3 ? 25 : 23) + frame, atkLevelA, atkLevelB);
                            return;
                        case 5:
                        case 6:
                        case 9:
                        case 10:
                            super.attackAt(rightSide, atkLevelW, forceHit, true, 21 + frame);
                            return;
                        case 7:
                            super.attackSpan(rightSide, atkLevelW, forceHit, true, 28 + frame,
                                    atkLevelA, atkLevelB, atkLevelS, extraLevel);
                            return;
                        case 8:
                            super.attackBox(rightSide, atkLevelW, forceHit, true, 23 + frame, atkLevelA, atkLevelB);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;

            case 10:
                // When a group is set, action 10 draws only the effect, alternating ids 25 and 26.
                if (drawAttackEffect(25 + frame % 2)) {
                    return;
                }
                break;

            case 24:
                // Frames 0 and 2 of action 24 each make one attackQuick call with mode 0.
                switch (frame) {
                    case 0:
                    case 2:
                        super.attackQuick(0, true, atkLevelA, atkLevelB);
                        return;
                    default:
                        break;
                }
                break;

            case 25:
                if (frame <= 3) {
                    // Maps frames 0..3 to modes 1, 2, 0, 2.
                    super.attackQuick(frame == 0 ? 1 : frame == 2 ? 0 : 2, true, atkLevelA, atkLevelB);
                    return;
                }
                break;

            case 32:
                switch (roleType) {
                    case 2:
                        // Type 2's weapon frames start at getEnemyAttackFrameFirstHalf() + 1,
                        // which is 6. Frame 6 passes id 24, and each later frame inside the
                        // isWithinStep window passes one more.
                        if (UiHelper.isWithinStep(frame, getEnemyAttackFrameFirstHalf() + 1, 1)) {
                            super.attackBox(rightSide, atkLevelW, forceHit, true,
                                    24 + frame - getEnemyAttackFrameFirstHalf() - 1, atkLevelA, atkLevelB);
                            return;
                        }
                        break;
                    case 4:
                        // Archers pass id 23 up to frame 5 and 24 after it.
                        super.attackBox(rightSide, atkLevelW, forceHit, true,
                                frame <= getEnemyAttackFrameFirstHalf() ? 23 : 24, atkLevelA, atkLevelB);
                        return;
                    case 5:
                    case 6:
                        if (UiHelper.isWithinStep(frame, getEnemyAttackFrameFirstHalf() + 1, 2)) {
                            super.attackAt(rightSide, atkLevelW, forceHit, true,
                                    21 + frame - getEnemyAttackFrameFirstHalf() - 1);
                            return;
                        }
                        break;
                    case 7:
                        if (UiHelper.isWithinStep(frame, getEnemyAttackFrameFirstHalf() + 1, 2)) {
                            super.attackSpan(rightSide, atkLevelW, forceHit, true,
                                    28 + frame - getEnemyAttackFrameFirstHalf() - 1,
                                    atkLevelA, atkLevelB, atkLevelS, extraLevel);
                            return;
                        }
                        break;
                    case 8:
                        // Type 8 steps through ids 23, 24, 25 over frames 0..2 and then holds 25.
                        super.attackBox(rightSide, atkLevelW, forceHit, true,
                                23 + (frame < 3 ? frame : 2), atkLevelA, atkLevelB);
                        return;
                    case 9:
                    case 10:
                        if (UiHelper.isWithinStep(frame, getEnemyAttackFrameFirstHalf() + 1, 1)) {
                            super.attackAt(rightSide, atkLevelW, forceHit, true,
                                    21 + frame - getEnemyAttackFrameFirstHalf() - 1);
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 39:
            case 40:
                switch (roleType) {
                    case 7:
                        baseFrame = 28;
                        break;
                    case 9:
                        // Types 9 and 10 pick a base so that the id passed is 21 on the first
                        // window frame and grows by two per frame after that. Example for type 9,
                        // action 39, delay factor 3: half is 3, so frame 4 gives base 21 and id
                        // 21, and frame 5 gives base 23 and id 24.
                        if (UiHelper.isWithinStep(frame, getBossAttackFrameFirstHalf() + 1, 3)) {
                            if (frame == getBossAttackFrameFirstHalf() + 1) {
                                baseFrame = 21;
                                break;
                            }
                            baseFrame = (byte) (23 + frame - getBossAttackFrameFirstHalf() - 2);
                        }
                        break;
                    case 10:
                        if (UiHelper.isWithinStep(frame, getBossAttackFrameFirstHalf() + 1, 5)) {
                            if (frame == getBossAttackFrameFirstHalf() + 1) {
                                baseFrame = 21;
                                break;
                            }
                            baseFrame = (byte) (23 + frame - getBossAttackFrameFirstHalf() - 2);
                        }
                        break;
                    default:
                        break;
                }
                // The window length depends on the type: 2 for type 7, 3 for type 9 and 5 for type
                // 10. Type 7's base is fixed at 28, so its ids run 28, 29 and on from half + 1.
                if (UiHelper.isWithinStep(frame, getBossAttackFrameFirstHalf() + 1,
                        roleType == 7 ? 2 : roleType == 9 ? 3 : 5)) {
                    super.attackSpan(rightSide, atkLevelW, forceHit, true,
                            baseFrame + frame - getBossAttackFrameFirstHalf() - 1,
                            atkLevelA, atkLevelB, atkLevelS, extraLevel);
                    return;
                }
                break;

            case 42:
                // Action 42 skips frame half + 3. The other window frames map to ids 28 (half +
                // 1), 31 (half + 2) and 29 (half + 4), and after that to 28 + frame - half - 5,
                // which gives 28 at half + 5 and 29 at half + 6.
                if (UiHelper.isWithinStep(frame, getBossAttackFrameFirstHalf() + 1, 6)
                        && getBossAttackFrameFirstHalf() + 3 != frame) {
                    byte frameId;
                    if (frame == getBossAttackFrameFirstHalf() + 2) {
                        frameId = 31;
                    } else if (frame == getBossAttackFrameFirstHalf() + 1) {
                        frameId = 28;
                    } else if (frame == getBossAttackFrameFirstHalf() + 4) {
                        frameId = 29;
                    } else {
                        frameId = (byte) (28 + frame - getBossAttackFrameFirstHalf() - 5);
                    }
                    super.attackSpan(rightSide, atkLevelW, forceHit, true, frameId,
                            atkLevelA, atkLevelB, atkLevelS, extraLevel);
                    return;
                }
                break;

            case 43:
                // Action 43 steps through ids 23, 24, 25 over frames 0..2 and then stays at 25,
                // with no window check.
                super.attackBox(rightSide, atkLevelW, forceHit, true,
                        23 + (frame < 2 ? frame : 2), atkLevelA, atkLevelB);
                return;

            case 44:
                switch (roleType) {
                    case 9:
                        // The windows for action 44 differ by type. Type 9 starts at half + 1 for
                        // one step. Type 10 starts at half itself for two steps, so its first id,
                        // 21, comes one frame earlier.
                        if (UiHelper.isWithinStep(frame, getBossAttackFrameFirstHalf() + 1, 1)) {
                            super.attackAt(rightSide, atkLevelW, forceHit, true,
                                    21 + frame - getBossAttackFrameFirstHalf() - 1);
                            return;
                        }
                        break;
                    case 10:
                        if (UiHelper.isWithinStep(frame, getBossAttackFrameFirstHalf(), 2)) {
                            super.attackAt(rightSide, atkLevelW, forceHit, true,
                                    21 + frame - getBossAttackFrameFirstHalf());
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
        // Fallback for every action and frame not handled above; it passes all four levels.
        super.attackArea(rightSide, atkLevelW, forceHit, true, atkLevelA, atkLevelB, atkLevelS, extraLevel);
    }

    /**
     * For groupIndex 12 or 13, draws the extra sprite and returns true; any other group returns
     * false so the caller falls back to its usual routine. The x offset (27 for group 12, 26 for
     * group 13) is mirrored by facingRight, y follows the lift in moveState, and the last
     * arguments switch with facing.
     */
    private boolean drawAttackEffect(int ids) {
        int offsetX, offsetY;

        switch (groupIndex) {
            case 12:
            case 13:
                offsetX = groupIndex == 13 ? 26 : 27;
                offsetY = groupIndex == 13 ? 5 : 6;
                break;

            default:
                return false;
        }

        Mud.sprites[groupIndex].drawOffset(
                false, false, false, false,
                posX + (facingRight ? offsetX : -offsetX),
                posY + offsetY - moveState,
                facingRight ? 40 : 36, facingRight ? 2 : 0, ids);
        return true;
    }


    // ==================== 状态更新 ====================

    protected final void update() {
        // Only clears the cached name. initRole and initWithSprite set it again, and the split in
        // tick copies whatever value is held at that moment.
        displayName = null;
    }

    protected final void tick() {
        // Inactive units do nothing, so the death bookkeeping at the end runs only when active
        // turns false during this same tick.
        if (!active) return;

        // While a prompt or input wait is pending the state machine is frozen, but the frame and
        // anchor update at the end still runs for active units.
        if (!BattleScene.pendingPrompt && !BattleScene.waitingInput) {
            super.tickEffect();
            // nextFrame is the frame updateFrameIndex will store at the end of this tick: one
            // more, or 11 wrapping to 0 in action 31. Every test below is therefore made against
            // the frame about to be shown.
            int nextFrame = frame + 1;

            // break handled skips the shared timeout below the switch. Reaching the end of the
            // switch, or break timed, falls into the timeout, and only actions 24 and 25 do that.
            handled: {
                timed:
                switch (actionType) {
                    case 7:
                    case 10:
                        super.updateState(nextFrame);
                        break handled;

                    case 8:
                    case 38:
                        // comboCount counts ticks spent in the 8/38 pair; once it passes 114 the
                        // unit goes back to action 30. After its first frame, action 8 turns into
                        // 38.
                        if (++comboCount > 114) {
                            playAction((byte) 30);
                            break handled;
                        }
                        if (actionType == 8 && nextFrame > 1) {
                            playAction((byte) 38);
                        }
                        break handled;

                    case 9:
                        if (nextFrame > 5) {
                            playAction((byte) 30);
                        }
                        break handled;

                    case 11:
                        // Launch: stepMove slides the unit in direction 1 or 3, chosen by
                        // reversed, at speed min(nextFrame + 2, 4), which is 3 at frame 1 and 4
                        // after that. Meanwhile moveState lifts it to 4, 12 and 24 over frames 0
                        // to 2.
                        super.stepMove(reversed ? (byte) 1 : (byte) 3, Math.min(nextFrame + 2, 4));
                        if (nextFrame <= 2) {
                            switch (nextFrame) {
                                case 0:
                                    moveState = 4;
                                    break;
                                case 1:
                                    moveState = 12;
                                    break;
                                case 2:
                                    moveState = 24;
                                    break;
                                default:
                                    break;
                            }
                            break handled;
                        }
                        // After the rise the unit stays in this action until it leaves the view.
                        // It is then deactivated, which runs the death bookkeeping below.
                        if (!isInView()) {
                            active = false;
                        }
                        break handled;

                    case 12:
                        // Action 12 lasts up to frame 8 for type 8 and up to frame 18 for other
                        // types; then triggerEvent starts action 10 with 3 as the second argument.
                        if (nextFrame > (roleType == 8 ? 8 : 18)) {
                            triggerEvent((byte) 10, 3);
                        }
                        break handled;

                    case 24:
                        // 分身出两个同类单位
                        switch (nextFrame) {
                            // Frame 1 creates the two clones. spawnSlot is set to the slot after
                            // the caster, and spawnAt advances it once per clone. A caster in slot
                            // 10 therefore fills 11 and 12, and one in slot 12 fills 10 and 11.
                            case 1:
                                spawnSlot = (byte) UiHelper.wrapIndex(false, slotIndex, 10, 12, 1);
                                for (int i = 0; i < 2; i++) {
                                    // The name is copied first because spawnAt does not set
                                    // displayName. setRole gives the clone the caster's kind and
                                    // grade, and spawnAt gives it the caster's current hp,
                                    // position and facing.
                                    BattleScene.units[spawnSlot].displayName = displayName;
                                    BattleScene.units[spawnSlot].setRole(roleType, roleFeature);
                                    BattleScene.units[spawnSlot].spawnAt(true, i == 0, hp, posX, posY, (byte) -1, facingRight);
                                }
                                break;
                            case 6:
                                break;
                            case 11:
                                // Frame 11 starts waveTimer, which lets updateWaveTimer begin
                                // pruning clones.
                                waveTimer = 0;
                                break timed;
                            default:
                                break timed;
                        }
                        // Only frames 1 and 6 reach this cache clear; every other frame leaves
                        // through break timed to the timeout.
                        UiHelper.pack9.clearCache();
                        break;

                    case 25:
                        // Action 25, the clone's starting action, only waits for the shared
                        // timeout after frame 12.
                        break;

                    case 26:
                    case 47:
                        // Same pattern as 8/38, with ammo as the counter and 71 as the limit;
                        // action 26 becomes 47 after its first frame.
                        if (++ammo > 71) {
                            playAction((byte) 30);
                            break handled;
                        }
                        if (actionType == 26 && nextFrame > 1) {
                            playAction((byte) 47);
                        }
                        break handled;

                    case 30:
                        switch (moveType) {
                            case -1:
                                // Chase mode: while the hero is in reach, the unit waits out
                                // attackDelay. chooseNextAttack returns true on the tick it picks,
                                // so the countdown starts on the next tick. For example, a delay
                                // of 6 plays nextAction on the sixth tick after the pick.
                                if (super.canReach(true, 0, BattleScene.battleField)) {
                                    if (!chooseNextAttack() && --attackDelay <= 0) {
                                        attackDelay = -1;
                                        playAction(nextAction);
                                    }
                                    break;
                                }
                                // Losing reach drops any pending choice, so a new action and delay
                                // are picked when the hero is next in reach.
                                attackDelay = -1;
                                checkIdle(nextFrame);
                                break;
                            default:
                                checkIdle(nextFrame);
                                break;
                        }
                        break handled;

                    case 31:
                        switch (moveType) {
                            case -1:
                                // A turn uses up the whole tick. Otherwise a unit in reach picks
                                // an attack and returns to 30, and one out of reach moves.
                                if (!turnToPlayer(false)) {
                                    if (super.canReach(true, 0, BattleScene.battleField)) {
                                        chooseNextAttack();
                                        playAction((byte) 30);
                                    } else {
                                        // chaseTarget may change moveMode first; the block check
                                        // below then tests the direction it chose.
                                        chaseTarget();
                                        // When the current direction is blocked, blocked
                                        // directions are recorded first, then a new untried
                                        // direction is drawn.
                                        if (isMoveBlocked()) {
                                            // Fresh probe: tryDirections(true) marks each blocked
                                            // direction among 0..2 and takes one from triesLeft
                                            // for each. tryDirections(false) then offers the free
                                            // ones in order with UiHelper.chance(triesLeft).
                                            // Example: with only direction 1 blocked, triesLeft is
                                            // 3, so 0 gets chance(3) and, if that fails, 2 gets
                                            // chance(2). If both fail, moveMode stays as it was.
                                            blockedDirs = 0;
                                            triesLeft = 4;
                                            tryDirections(true);
                                            tryDirections(false);
                                        } else if ((nextFrame & 1) == 0) {
                                            super.step(moveMode);
                                        }
                                        // The limit is ((antiFreeze × 4 + 8 + r) × 2) - 1, because
                                        // + binds tighter than <<. r comes from randomRange(0, 4)
                                        // and is drawn again each tick. For type 2 (value 2) with
                                        // r 0 the limit is 31.
                                        if (++stepCount >= ((getAntiFreezeValue() << 2) + 8 + UiHelper.randomRange(0, 4) << 1) - 1) {
                                            playAction((byte) 30);
                                        }
                                    }
                                }
                                break;
                            default:
                                if (!turnToPlayer(false)) {
                                    if ((nextFrame & 1) == 0) {
                                        super.step(moveMode);
                                    }
                                    // moveType is 0..3 here, so the index stays within the four
                                    // patrolGoals entries.
                                    short oppRow = BattleScene.patrolGoals[moveType];

                                    // 根据巡路方向判断是否到达目标
                                    switch (moveType) {
                                        // Lanes 0 and 2 compare rows. Lanes 1 and 3 compare
                                        // cell columns widened by the type's back margin.
                                        case 0:
                                            chasing = row >= oppRow;
                                            break;
                                        case 1:
                                            chasing = UiHelper.shiftDown3(posX) + getBackwardBlockNum(roleType) <= oppRow;
                                            break;
                                        case 2:
                                            chasing = row <= oppRow;
                                            break;
                                        case 3:
                                            chasing = UiHelper.shiftDown3(posX) - getBackwardBlockNum(roleType) >= oppRow;
                                            break;
                                        default:
                                            break;
                                    }
                                    // Once the goal is reached, moveType becomes -1 and the unit
                                    // walks in chase mode until it is spawned again.
                                    if (chasing) {
                                        moveType = -1; // 切换到追击模式
                                    }
                                    // Same walk limit as in chase mode, rolled again each tick.
                                    if (++stepCount >= ((getAntiFreezeValue() << 2) + 8 + UiHelper.randomRange(0, 4) << 1) - 1) {
                                        playAction((byte) 30);
                                    }
                                }
                                break;
                        }
                        break handled;

                    case 32:
                        weapon:
                        switch (roleType) {
                            case 4:
                                // Archers deal no damage in this branch; on frame 6 they only set
                                // sprite type 103 in Mud.firstSlot.
                                if (nextFrame == getEnemyAttackFrameFirstHalf() + 1) {
                                    BattleScene.sprites[Mud.firstSlot].setType((byte) 103, slotIndex);
                                }
                                break;
                            default: {
                                int hitStart;
                                int hitEnd;
                                switch (roleType) {
                                    case 2:
                                    case 3:
                                    case 9:
                                    case 10:
                                        // Hit windows run from hitStart to hitEnd, as
                                        // UiHelper.isInRange judges them. They are 6 to 7 for type
                                        // 2, 7 to 9 for types 5 and 6, 5 to 7 for type 7, and the
                                        // fixed 1 to 3 for type 8.
                                        hitEnd = (hitStart = getEnemyAttackFrameFirstHalf() + 1) + 1;
                                        break;
                                    case 5:
                                    case 6:
                                        hitEnd = (hitStart = getEnemyAttackFrameFirstHalf() + 1) + 2;
                                        break;
                                    case 7:
                                        hitEnd = (hitStart = getEnemyAttackFrameFirstHalf() + 1) + 2;
                                        break;
                                    case 8:
                                        hitStart = 1;
                                        hitEnd = 3;
                                        break;
                                    default:
                                        new StringBuffer()
                                                .append("Warning: Enemy.attackPlayerWithWeapon() - Unassigned RoleType:")
                                                .append(roleType).toString();
                                        break weapon;
                                }
                                // Damage is checked on every window frame in which the hero is in
                                // reach, so one attack can strike more than once.
                                if (UiHelper.isInRange(nextFrame, hitStart, hitEnd)
                                        && super.canReach(true, nextFrame, BattleScene.battleField)) {
                                    // The hit lands on the hero unless his type 5 effect is
                                    // running; then the unit takes the damage instead.
                                    if (Mud.isFinished()) {
                                        hitPlayer();
                                        break;
                                    }
                                    // In the other case the first window frame is skipped, and
                                    // each later frame damages this unit through applyHit with
                                    // action 12.
                                    if (nextFrame > hitStart) {
                                        applyHit((byte) 12, BattleScene.battleField.posX, -1);
                                    }
                                }
                                break;
                            }
                        }
                        // The attack ends six frames after the first half, for example after frame
                        // 11 for types 2 to 4.
                        if (nextFrame > getEnemyAttackFrameFirstHalf() + 6) {
                            playAction((byte) 30);
                        }
                        break handled;

                    case 39:
                    case 40:
                        // bossAttackPlayer deals the damage inside its own window. The lines below
                        // only time the inSkill span, during which receiveHit ignores hits, and
                        // place the effect sprites.
                        bossAttackPlayer(nextFrame);
                        // Example for type 7, action 39, delay factor 3: half is 20, so inSkill is
                        // set at frame 4 and cleared at frame 24, and the action ends after frame
                        // 26.
                        if (nextFrame == getDelayFactor(roleType) + 1) {
                            inSkill = true;
                            BattleScene.sprites[Mud.firstSlot].setType(roleType == 9 ? (byte) 17 : (byte) 14, slotIndex);
                        } else if (nextFrame == getBossAttackFrameFirstHalf() + 4) {
                            inSkill = false;
                        } else if (actionType == 40 && nextFrame == getBossAttackFrameFirstHalf() + 1) {
                            BattleScene.sprites[Mud.firstSlot].setType((byte) 15, slotIndex);
                        }
                        if (nextFrame > getBossAttackFrameFirstHalf() + 6) {
                            playAction((byte) 30);
                        }
                        break handled;

                    case 41:
                        // Only type 7 grades choose 41. Its half is 4, so inSkill runs from frame
                        // 5 to 4 + factor × 3, which is 13 at delay factor 3.
                        if (nextFrame == getBossAttackFrameFirstHalf() + 1) {
                            inSkill = true;
                        } else if (nextFrame == getBossAttackFrameFirstHalf() + getDelayFactor(roleType) * 3) {
                            inSkill = false;
                        }
                        // During the skill the unit calls walkOn(false, 2) each tick. When it
                        // isAheadOf the hero and a chance(2) roll passes, it also steps one row
                        // toward the hero's row if that way is not blocked.
                        if (inSkill) {
                            super.walkOn(false, 2);
                            if (super.isAheadOf(BattleScene.battleField) && UiHelper.chance(2)) {
                                if (row > BattleScene.battleField.row) {
                                    if (!super.isBlockedUp()) {
                                        super.step((byte) 0);
                                    }
                                } else if (row < BattleScene.battleField.row && !super.isBlockedDown()) {
                                    super.step((byte) 2);
                                }
                            }
                            if (super.isBlockedSideways(false)) {
                                // Hitting a side block jumps the frame forward so that at most six
                                // frames of the skill remain. With factor 5 the skill ends at 19,
                                // so a block at frame 8 moves frame to 13; frames already later
                                // are kept.
                                frame = (short) Math.max(getBossAttackFrameFirstHalf() + getDelayFactor(roleType) * 3 - 6, frame);
                            }
                        }
                        bossAttackPlayer(nextFrame);
                        // The action ends three frames after the skill window closes.
                        if (nextFrame > getBossAttackFrameFirstHalf() + getDelayFactor(roleType) * 3 + 3) {
                            playAction((byte) 30);
                        }
                        break handled;

                    case 42:
                        bossAttackPlayer(nextFrame);
                        // Action 42 keeps inSkill from half + 1 to half + 8 and ends after half +
                        // 10.
                        if (nextFrame == getBossAttackFrameFirstHalf() + 1) {
                            inSkill = true;
                        } else if (nextFrame == getBossAttackFrameFirstHalf() + 8) {
                            inSkill = false;
                        }
                        if (nextFrame > getBossAttackFrameFirstHalf() + 10) {
                            playAction((byte) 30);
                        }
                        break handled;

                    case 43:
                        bossAttackPlayer(nextFrame);
                        // Action 43 uses fixed timing: effect sprite 16 and inSkill at frame 2,
                        // inSkill off at frame 22, and the end after frame 25.
                        switch (nextFrame) {
                            case 2:
                                inSkill = true;
                                BattleScene.sprites[Mud.firstSlot].setType((byte) 16, slotIndex);
                                break;
                            case 22:
                                inSkill = false;
                                break;
                            default:
                                break;
                        }
                        if (nextFrame > 25) {
                            playAction((byte) 30);
                        }
                        break handled;

                    case 44:
                    case 45:
                    case 46:
                        // Actions 44 to 46 place their effect sprite (104, 20 or 18) at half + 1
                        // and end after half + 6.
                        if (nextFrame == getBossAttackFrameFirstHalf() + 1) {
                            BattleScene.sprites[Mud.firstSlot].setType(
                                    actionType == 44 ? (byte) 104 : actionType == 45 ? (byte) 20 : (byte) 18, slotIndex);
                        }
                        if (nextFrame > getBossAttackFrameFirstHalf() + 6) {
                            playAction((byte) 30);
                        }
                        break handled;

                    default:
                        break handled;
                }
                // Shared timeout for 24 and 25: both end after frame 12.
                if (nextFrame > 12) {
                    playAction((byte) 30);
                }
            }

            // 阵亡时掉落物品
            if (!active && MainScreen.currentScreen == 5 && UiHelper.isInRange(roleType, 5, 10)) {
                // Drops happen only on screen 5 and only for types 5 to 10. They use the gate of
                // the current stage and cycle, at the death position, tagged with roleId.
                if (dropItem != -1) {
                    BattleScene.gates[BattleScene.stageIndex][MapObject.cycleIndex[BattleScene.stageIndex]]
                            .activate(dropItem, posX, posY, roleId);
                }
            }
        }
        // A live unit refreshes its sprite id, which also advances frame, and then the anchor,
        // which depends on that id.
        if (active) {
            updateFrameIndex();
            updateAnchor();
            return;
        }
        // The death bookkeeping mirrors spawnAt: troop types 2 to 4 give back their troopCount,
        // and types 5 and 6 do so only under the same screen and stage test.
        switch (roleType) {
            case 2:
            case 3:
            case 4:
                troopCount--;
                return;
            case 5:
            case 6:
                if (MainScreen.currentScreen == 6 && StatusScreen.stage >= 2) {
                    troopCount--;
                }
                break;
            default:
                break;
        }
    }

    private void checkIdle(int nextFrame) {
        // Action 30 ends once nextFrame passes (antiFreeze × 4 + 8 + r) × 2, with r from
        // randomRange(-2, 2) drawn again each tick. For type 2 and r from -2 to 2 this is 28 to
        // 36. Until then the unit may turn toward the hero on a chance(16) roll.
        if (nextFrame > (getAntiFreezeValue() << 2) + 8 + UiHelper.randomRange(-2, 2) << 1) {
            playAction((byte) 31);
            return;
        }
        turnToPlayer(false);
    }

    public static final byte getDelayFactor(byte type) {
        // Maps UiHelper.getDifficulty(type) 0, 1 and 2 to 5, 3 and 1, so difficulty 2 gives the
        // shortest delays and windows; any other result uses 5.
        switch (UiHelper.getDifficulty(type)) {
            case 0:
                return 5;
            case 1:
                return 3;
            case 2:
                return 1;
            default:
                return 5;
        }
    }

    private boolean chooseNextAttack() {
        // Picks nextAction and attackDelay only when no choice is pending (attackDelay < 0), and
        // returns true on that tick. Otherwise it returns false, so the caller counts down.
        if (attackDelay < 0) {
            byte next;
            // break chosen keeps the value just set. break byType and the default case both fall
            // to next = 32, so troop types 2 to 6 and unlisted grades always use action 32.
            chosen: {
                byType:
                switch (roleType) {
                    case 7:
                        switch (roleFeature) {
                            case 0:
                                next = UiHelper.chance(2) ? (byte) 32 : (byte) 39;
                                break;
                            case 1:
                                // Nested rolls: feature 1 takes 32 when chance(2) passes,
                                // otherwise 42 when percentChance(40) passes, otherwise 39.
                                next = UiHelper.chance(2) ? (byte) 32 : UiHelper.percentChance(40) ? (byte) 42 : (byte) 39;
                                break;
                            case 2:
                                next = UiHelper.chance(2) ? (byte) 39 : UiHelper.chance(2) ? (byte) 32 : (byte) 42;
                                break;
                            case 3:
                                next = UiHelper.chance(2) ? (byte) 40 : UiHelper.chance(2) ? (byte) 32 : (byte) 42;
                                break;
                            case 4:
                                next = UiHelper.chance(5) ? (byte) 32 : UiHelper.chance(2) ? (byte) 40 : (byte) 42;
                                break;
                            case 5:
                                next = UiHelper.chance(10) ? (byte) 41 : UiHelper.chance(3) ? (byte) 40 : (byte) 32;
                                break;
                            case 6:
                            case 16:
                                next = UiHelper.chance(2) ? (byte) 32 : UiHelper.chance(5) ? (byte) 41 : (byte) 40;
                                break;
                            case 7:
                                next = UiHelper.chance(2) ? (byte) 32 : UiHelper.chance(2) ? (byte) 40 : (byte) 42;
                                break;
                            case 8:
                                next = UiHelper.chance(2) ? (byte) 40 : UiHelper.chance(2) ? (byte) 41 : (byte) 42;
                                break;
                            case 9:
                            case 19:
                                next = UiHelper.chance(2) ? (byte) 32 : UiHelper.percentChance(40) ? (byte) 40 : (byte) 42;
                                break;
                            default:
                                new StringBuffer()
                                        .append("Warning: Enemy.chooseNextAttack() - BOSS_POLEARM Unassigned RoleFeature:")
                                        .append(roleFeature).toString();
                                break byType;
                        }
                        break chosen;
                    case 8:
                        // The split (24) is offered only while this is the only split unit
                        // (waveCount 1) and no clone timer is running (waveTimer < 0), and only
                        // when a percentChance(15) roll passes.
                        if (waveCount == 1 && waveTimer < 0 && UiHelper.percentChance(15)) {
                            next = 24;
                            break chosen;
                        }
                        switch (roleFeature) {
                            case 0:
                                next = UiHelper.chance(5) ? (byte) 43 : (byte) 32;
                                break;
                            case 1:
                                next = UiHelper.chance(4) ? (byte) 43 : (byte) 32;
                                break;
                            default:
                                new StringBuffer()
                                        .append("Warning: Enemy.chooseNextAttack() - BOSS_HORSETAIL Unassigned RoleFeature:")
                                        .append(roleFeature).toString();
                                break byType;
                        }
                        break chosen;
                    case 9:
                        next = UiHelper.percentChance(60) ? (byte) 32 : UiHelper.chance(2) ? (byte) 40 : (byte) 44;
                        break chosen;
                    case 10:
                        // Type 10 takes 32 on chance(2); otherwise 40 on chance(3); otherwise, on
                        // chance(2), 45 for feature 0 or 44 for other grades; otherwise 46.
                        next = UiHelper.chance(2) ? (byte) 32
                                : UiHelper.chance(3) ? (byte) 40
                                : UiHelper.chance(2) ? roleFeature == 0 ? (byte) 45 : (byte) 44 : (byte) 46;
                        break chosen;
                    default:
                        break;
                }
                next = 32;
            }
            nextAction = next;

            int delay;
            // Delay in steps before scaling. Troops go by grade: type 2 by raw roleFeature, types
            // 3 and 4 by roleFeature >> 1. Boss types wait 2 steps before 32 and 1 before anything
            // else. Unlisted grades or types give 0.
            computed: {
                byFeature:
                switch (roleType) {
                    case 2:
                        switch (roleFeature) {
                            case 0:
                            case 1:
                                delay = UiHelper.chance(5) ? 2 : 3;
                                break;
                            case 2:
                            case 3:
                                delay = UiHelper.chance(2) ? 2 : 3;
                                break;
                            case 4:
                            case 5:
                                delay = UiHelper.chance(2) ? 2 : UiHelper.chance(2) ? 1 : 3;
                                break;
                            case 6:
                                delay = UiHelper.chance(2) ? 1 : 2;
                                break;
                            case 7:
                            case 8:
                            case 9:
                                delay = UiHelper.chance(4) ? 2 : 1;
                                break;
                            default:
                                break byFeature;
                        }
                        break computed;
                    case 3:
                        switch (roleFeature >> 1) {
                            case 0:
                                delay = 3;
                                break;
                            case 1:
                                delay = UiHelper.chance(5) ? 2 : 3;
                                break;
                            case 2:
                                delay = UiHelper.chance(2) ? 2 : 3;
                                break;
                            case 3:
                                delay = UiHelper.chance(2) ? 2 : UiHelper.chance(2) ? 1 : 3;
                                break;
                            case 4:
                                delay = UiHelper.chance(2) ? 1 : 2;
                                break;
                            default:
                                break byFeature;
                        }
                        break computed;
                    case 4:
                        switch (roleFeature >> 1) {
                            case 0:
                            case 1:
                                delay = UiHelper.chance(4) ? 2 : 3;
                                break;
                            case 2:
                            case 3:
                                delay = UiHelper.chance(4) ? 3 : 2;
                                break;
                            case 4:
                                delay = UiHelper.chance(2) ? 1 : 2;
                                break;
                            default:
                                break byFeature;
                        }
                        break computed;
                    case 5:
                        delay = UiHelper.chance(2) ? 2 : 3;
                        break computed;
                    case 6:
                        delay = UiHelper.chance(2) ? 1 : 2;
                        break computed;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        delay = nextAction == 32 ? 2 : 1;
                        break computed;
                    default:
                        new StringBuffer().append("Warning: Enemy.getAttackDelayValue() - Unassigned RoleType:")
                                .append(roleType).toString();
                        delay = 0;
                        break computed;
                }
                new StringBuffer().append("Warning: Enemy.getAttackDelayValue() - Unassigned RoleFeature:").append(roleFeature)
                        .toString();
                delay = 0;
            }
            // Scaled by getDelayFactor. Type 3 feature 5 (group 2) rolls 2 or 3, which at delay
            // factor 3 becomes 6 or 9 ticks. A delay of 0 plays on the next tick, since the
            // countdown goes straight to -1.
            attackDelay = (byte) (delay * getDelayFactor(roleType));
            return true;
        }
        return false;
    }

    private void updateFrameIndex() {
        // Derives the sprite id (actionId) from actionType, roleType and frame, advancing frame on
        // the way. Because it starts from the current actionId, any action not listed, such as 8,
        // 26 or 38, keeps its id while frame still counts up.
        int frameId = actionId;
        int first = 0;
        int second = 0;
        int third = 0;
        // break calc leaves the switch with the id in special, which the line after the block
        // copies. break done skips that copy because frameId already holds the final id.
        done: {
            int special;
            calc:
            switch (actionType) {
                case 31:
                    // Walking wraps frame through 0..11 and shows six ids for two ticks each; type
                    // 2 runs 282 to 287. Type 8 holds id 28.
                    frame = (short) UiHelper.wrapIndex(false, frame, 0, 11, 1);
                    switch (roleType) {
                        case 8:
                            special = 28;
                            break;
                        default:
                            switch (roleType) {
                                case 2:
                                    frameId = 282;
                                    break;
                                case 3:
                                    frameId = 269;
                                    break;
                                case 4:
                                    frameId = 256;
                                    break;
                                case 5:
                                    frameId = 107;
                                    break;
                                case 6:
                                    frameId = 121;
                                    break;
                                case 7:
                                    frameId = 52;
                                    break;
                                case 9:
                                    frameId = 39;
                                    break;
                                case 10:
                                    frameId = 75;
                                    break;
                                default:
                                    break;
                            }
                            special = frameId + (frame >> 1);
                            break;
                    }
                    break;
                default:
                    // Every other action advances frame first, so the tests below see the new
                    // value.
                    frame++;
                    switch (actionType) {
                        case 7:
                        case 11:
                            switch (roleType) {
                                case 2:
                                    first = 291;
                                    second = 279;
                                    break;
                                case 3:
                                    first = 277;
                                    second = 268;
                                    break;
                                case 4:
                                    first = 265;
                                    second = 254;
                                    break;
                                case 5:
                                    first = 103;
                                    second = 105;
                                    break;
                                case 6:
                                    first = 117;
                                    second = 119;
                                    break;
                                case 7:
                                    first = 65;
                                    second = 51;
                                    break;
                                case 8:
                                    first = 29;
                                    second = 32;
                                    break;
                                case 9:
                                    first = 35;
                                    second = 33;
                                    break;
                                case 10:
                                    first = 69;
                                    second = 72;
                                    break;
                                default:
                                    break;
                            }
                            // Hit reactions show the first pose for frames 0 and 1 and the second
                            // pose after that.
                            frameId = frame <= 1 ? first : second;
                            break;
                        case 9:
                        case 47:
                            switch (roleType) {
                                case 2:
                                    frameId = 291;
                                    break;
                                case 3:
                                    frameId = 277;
                                    break;
                                case 4:
                                    frameId = 265;
                                    break;
                                case 5:
                                    frameId = 103;
                                    break;
                                case 6:
                                    frameId = 117;
                                    break;
                                case 7:
                                    frameId = 64;
                                    break;
                                case 8:
                                    frameId = 29;
                                    break;
                                case 9:
                                    frameId = 35;
                                    break;
                                case 10:
                                    frameId = 69;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 10:
                        case 12:
                            switch (roleType) {
                                case 2:
                                    frameId = 280;
                                    break;
                                case 3:
                                    frameId = 278;
                                    break;
                                case 4:
                                    frameId = 255;
                                    break;
                                case 5:
                                    frameId = 106;
                                    break;
                                case 6:
                                    frameId = 120;
                                    break;
                                case 7:
                                    frameId = 48;
                                    break;
                                case 8:
                                    frameId = 29;
                                    break;
                                case 9:
                                    frameId = 38;
                                    break;
                                case 10:
                                    frameId = 73;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 24:
                        case 25:
                        case 30:
                            switch (roleType) {
                                case 8: {
                                    frameId = 28;
                                    // 浮动高度
                                    byte height;
                                    // % binds tighter than >>, so frame % 8 >> 1 runs
                                    // 0,0,1,1,2,2,3,3 over eight ticks. That gives type 8 a bob in
                                    // moveState of 0,0,1,1,2,2,1,1.
                                    switch (frame % 8 >> 1) {
                                        case 0:
                                            height = 0;
                                            break;
                                        case 2:
                                            height = 2;
                                            break;
                                        default:
                                            height = 1;
                                            break;
                                    }
                                    moveState = height;
                                    break;
                                }
                                default:
                                    switch (roleType) {
                                        case 2:
                                            frameId = 288;
                                            break;
                                        case 3:
                                            frameId = 275;
                                            break;
                                        case 4:
                                            frameId = 262;
                                            break;
                                        case 5:
                                            frameId = 113;
                                            break;
                                        case 6:
                                            frameId = 127;
                                            break;
                                        case 7:
                                            frameId = 61;
                                            break;
                                        case 8:
                                            frameId = 28;
                                            break;
                                        case 9:
                                            frameId = 46;
                                            break;
                                        case 10:
                                            frameId = 81;
                                            break;
                                        default:
                                            break;
                                    }
                                    // Other types switch between two ids every four frames: the
                                    // base id while frame % 8 is 0..3 and base + 1 while it is
                                    // 4..7.
                                    if (frame % 8 >= 4) {
                                        frameId++;
                                    }
                                    break;
                            }
                            break;
                        case 32:
                            switch (roleType) {
                                case 8:
                                    // Type 8's attack uses the fixed id 30. Other types show first
                                    // up to the half frame and second after it; type 2 shows 281
                                    // up to frame 5 and 290 after.
                                    special = 30;
                                    break calc;
                                default:
                                    switch (roleType) {
                                        case 2:
                                            first = 281;
                                            second = 290;
                                            break;
                                        case 3:
                                            first = 266;
                                            second = 267;
                                            break;
                                        case 4:
                                            first = 264;
                                            second = 264;
                                            break;
                                        case 5:
                                            first = 104;
                                            second = 102;
                                            break;
                                        case 6:
                                            first = 118;
                                            second = 116;
                                            break;
                                        case 7:
                                            first = 63;
                                            second = 67;
                                            break;
                                        case 9:
                                            first = 37;
                                            second = 36;
                                            break;
                                        case 10:
                                            first = 71;
                                            second = 70;
                                            break;
                                        default:
                                            break;
                                    }
                                    frameId = frame <= getEnemyAttackFrameFirstHalf() ? first : second;
                                    break done;
                            }
                        case 39:
                        case 40:
                            switch (roleType) {
                                case 7:
                                    first = 50;
                                    second = 66;
                                    break;
                                case 9:
                                    first = 37;
                                    second = 36;
                                    break;
                                case 10:
                                    first = 71;
                                    second = 70;
                                    break;
                                default:
                                    break;
                            }
                            frameId = frame <= getBossAttackFrameFirstHalf() ? first : second;
                            break;
                        case 41:
                            // Action 41 alternates 59 (odd frames) and 60 inside the skill window
                            // and shows 58 outside it.
                            frameId = UiHelper.isWithinStep(frame, getBossAttackFrameFirstHalf() + 1, getDelayFactor(roleType) * 3 - 1)
                                    ? (frame & 1) == 1 ? 59 : 60 : 58;
                            break;
                        case 42: {
                            byte half;
                            // Action 42 shows 49 at half + 3, 63 at half + 4 and on frames up to
                            // half + 1, and 67 on the other frames. With half 3, frames 0..4 give
                            // 63, 5 gives 67, 6 gives 49, 7 gives 63, and 8 onward give 67.
                            frameId = (half = getBossAttackFrameFirstHalf()) + 3 == frame ? 49
                                    : half + 4 != frame && frame > half + 1 ? 67 : 63;
                            break;
                        }
                        case 43:
                            special = 31;
                            break calc;
                        case 44:
                            switch (roleType) {
                                case 9:
                                    first = 37;
                                    second = 45;
                                    third = 34;
                                    break;
                                case 10:
                                    first = 71;
                                    second = 71;
                                    third = 68;
                                    break;
                                default:
                                    break;
                            }
                            // Three phases: first before the half frame, second on it and third
                            // after it. Type 10 shows 71 in the first two.
                            frameId = frame < getBossAttackFrameFirstHalf() ? first
                                    : frame == getBossAttackFrameFirstHalf() ? second : third;
                            break;
                        case 45:
                            frameId = frame < getBossAttackFrameFirstHalf() ? 71 : 70;
                            break;
                        case 46:
                            special = frame <= getBossAttackFrameFirstHalf() ? 71 : 74;
                            break calc;
                        default:
                            break;
                    }
                    break done;
            }
            frameId = special;
        }
        // isInView and updateAnchor both index by actionId, so both must follow this call.
        actionId = (short) frameId;
    }

    private void updateAnchor() {
        // Sets anchorX and anchorY, the offsets that isInView adds to posX (mirrored by facing)
        // and posY for the current actionId. break hitbox keeps a case's own values. A plain
        // break, or a fall-through that ends in one, runs the type's shared override after the
        // inner switch.
        hitbox:
        switch (roleType) {
            case 2:
                anchorX = 30;
                anchorY = 0;
                switch (actionId) {
                    case 279:
                        anchorX = 23;
                        anchorY = -5;
                        break hitbox;
                    case 280:
                        anchorX = 27;
                        anchorY = 7;
                        break hitbox;
                    case 281:
                        anchorX = 7;
                        break hitbox;
                    case 282:
                    case 291:
                        anchorX = 29;
                        break hitbox;
                    // Type 2 examples: unlisted ids keep (30, 0), 285 gets (31, 0), 289 gets (31,
                    // 1), and 290 sets anchorX 44 and falls into 288's anchorY 1.
                    case 285:
                        break;
                    case 290:
                        anchorX = 44;
                    case 288:
                        anchorY = 1;
                        break hitbox;
                    case 289:
                        anchorY = 1;
                        break;
                    default:
                        break hitbox;
                }
                anchorX = 31;
                break;
            case 3:
                anchorX = 42;
                anchorY = 0;
                switch (actionId) {
                    case 266:
                        anchorX = 37;
                        anchorY = 2;
                        break;
                    case 267:
                        anchorX = 62;
                        anchorY = 2;
                        break;
                    case 268:
                        anchorX = 41;
                        anchorY = -5;
                        break;
                    case 275:
                    case 276:
                        anchorX = 41;
                        anchorY = 1;
                        break;
                    case 277:
                        anchorX = 39;
                        anchorY = 1;
                        break;
                    case 278:
                        anchorX = 25;
                        anchorY = 5;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                anchorX = 22;
                anchorY = 0;
                switch (actionId) {
                    case 254:
                        anchorY = -7;
                        break hitbox;
                    case 255:
                        anchorX = 26;
                        anchorY = 8;
                        break hitbox;
                    case 256:
                        break;
                    case 259:
                        anchorX = 24;
                        break hitbox;
                    case 262:
                    case 263:
                        anchorY = 1;
                        break;
                    // 265 sets anchorX 25 and falls into 264's anchorY 1. 256, 262 and 263 reach
                    // the shared anchorX 21 below, and unlisted ids keep (22, 0).
                    case 265:
                        anchorX = 25;
                    case 264:
                        anchorY = 1;
                        break hitbox;
                    default:
                        break hitbox;
                }
                anchorX = 21;
                break;
            case 5:
                anchorX = 52;
                anchorY = 1;
                switch (actionId) {
                    case 102:
                        anchorX = 88;
                        anchorY = 2;
                        break hitbox;
                    case 103:
                        anchorX = 47;
                        break hitbox;
                    case 104:
                        anchorX = 27;
                        break hitbox;
                    case 105:
                        anchorY = -11;
                        break;
                    case 106:
                        anchorX = 54;
                        anchorY = 14;
                        break hitbox;
                    case 107:
                    case 108:
                    case 111:
                        anchorY = 0;
                        break hitbox;
                    case 113:
                        break;
                    case 114:
                        anchorX = 50;
                        break hitbox;
                    default:
                        break hitbox;
                }
                anchorX = 49;
                break;
            case 6:
                anchorX = 32;
                anchorY = 0;
                switch (actionId) {
                    case 116:
                        anchorX = 64;
                        anchorY = 1;
                        break hitbox;
                    case 117:
                        anchorX = 47;
                        anchorY = 1;
                        break hitbox;
                    case 118:
                        anchorX = 8;
                        anchorY = 1;
                        break hitbox;
                    case 119:
                        anchorX = 27;
                        anchorY = -10;
                        break hitbox;
                    case 120:
                        anchorX = 29;
                        anchorY = 8;
                        break hitbox;
                    case 123:
                        anchorX = 33;
                        break hitbox;
                    case 126:
                        break;
                    case 127:
                    case 128:
                        anchorY = 1;
                        break;
                    default:
                        break hitbox;
                }
                anchorX = 31;
                break;
            case 7:
                anchorX = 64;
                anchorY = 0;
                switch (actionId) {
                    case 48:
                        anchorX = 33;
                        anchorY = 9;
                        break hitbox;
                    case 49:
                        anchorX = 56;
                        anchorY = 21;
                        break hitbox;
                    // 50 sets anchorX 24 and then gets the shared anchorY 1; 61 and 64 get (64,
                    // 1).
                    case 50:
                        anchorX = 24;
                        break;
                    case 51:
                        anchorX = 51;
                        anchorY = -9;
                        break hitbox;
                    case 58:
                        anchorX = 14;
                        anchorY = 1;
                        break hitbox;
                    case 59:
                        anchorX = 36;
                        anchorY = 5;
                        break hitbox;
                    case 60:
                        anchorX = 41;
                        anchorY = 5;
                        break hitbox;
                    case 61:
                    case 64:
                        break;
                    case 62:
                        anchorX = 65;
                        anchorY = 1;
                        break hitbox;
                    case 63:
                        anchorX = 69;
                        anchorY = 11;
                        break hitbox;
                    case 65:
                        anchorX = 70;
                        anchorY = 1;
                        break hitbox;
                    case 66:
                        anchorX = 82;
                        anchorY = 11;
                        break hitbox;
                    case 67:
                        anchorX = 82;
                        anchorY = 21;
                        break hitbox;
                    default:
                        break hitbox;
                }
                anchorY = 1;
                break;
            case 8:
                // Type 8 resets only anchorY, so an id outside 28..32 keeps the previous anchorX.
                anchorY = -8;
                switch (actionId) {
                    case 28:
                        anchorX = 13;
                        break;
                    case 29:
                        anchorX = 38;
                        break;
                    case 30:
                        anchorX = 35;
                        break;
                    case 31:
                        anchorX = 29;
                        break;
                    case 32:
                        anchorX = 47;
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                anchorX = 11;
                anchorY = 1;
                switch (actionId) {
                    case 33:
                        anchorX = 44;
                        anchorY = -6;
                        break;
                    case 34:
                        anchorX = 41;
                        break;
                    case 35:
                        anchorX = 34;
                        break;
                    case 36:
                        anchorX = 64;
                        break;
                    case 37:
                        anchorX = 8;
                        break;
                    case 38:
                        anchorX = 30;
                        anchorY = 10;
                        break;
                    case 45:
                        anchorX = 28;
                        break;
                    case 46:
                    case 47:
                        anchorX = 10;
                        break;
                    // For type 9, an unlisted id keeps anchorX 11 but drops anchorY to 0.
                    default:
                        anchorY = 0;
                        break;
                }
                break;
            case 10:
                anchorX = 13;
                anchorY = 0;
                switch (actionId) {
                    case 68:
                        anchorX = 45;
                        break;
                    case 69:
                        anchorX = 32;
                        anchorY = 1;
                        break;
                    case 70:
                        anchorX = 88;
                        break;
                    case 71:
                        anchorX = 14;
                        break;
                    case 72:
                        anchorX = 30;
                        anchorY = -9;
                        break;
                    case 73:
                        anchorX = 29;
                        anchorY = 12;
                        break;
                    case 74:
                        anchorX = 28;
                        break;
                    case 81:
                    case 82:
                        anchorX = 12;
                        anchorY = 1;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // During actions 8 and 26, the x anchor moves by one: -1 when reversed and facingRight
        // differ, +1 otherwise.
        switch (actionType) {
            case 8:
            case 26:
                anchorX += reversed ^ facingRight ? -1 : 1;
                break;
            default:
                break;
        }
    }

    public final void hit(byte type) {
        // Hit without a range check: sourceRow -1 skips the range test, and updateFacing gets -1
        // as the source x.
        receiveHit(type, -1, -1, 0, 0, 0, 0, -1);
    }


    public final void hitWith(byte actionId, int sourceX) {
        // Like hit, but facing is judged against sourceX.
        receiveHit(actionId, -1, sourceX, 0, 0, 0, 0, -1);
    }


    public final void hitFromUnit(byte type, int x, int y) {
        // Hit from another unit, always applied as action 19. y is passed as that unit's index in
        // BattleScene.units, which applyHit uses for attack power.
        receiveHit((byte) 19, -1, x, 0, 0, 0, 0, y);
    }

    public final void hitInRange(byte actionId, int sourceRow, int sourceX,
            int reachUp, int reachDown, int reachBack, int reachFront) {
        // Range-checked hit: the reach values bound how far above, below, behind and in front of
        // the source row and column this unit may stand.
        receiveHit(actionId, sourceRow, sourceX, reachUp, reachDown, reachBack, reachFront, -1);
    }

    /**
     * 受到攻击，检查是否在攻击范围内
     */
    private void receiveHit(byte actionId, int sourceRow, int sourceX, int reachUp,
                            int reachDown, int reachBack, int reachFront, int sourceSlot) {
        // Hits are dropped while the unit is inactive, in a skill, out of view or already in
        // action 7.
        if (active && !inSkill && isInView() && actionType != 7) {
            // 方向与范围检测
            if (sourceRow >= 0) {
                // rowDiff must lie between 0 and reachDown below the source or between -reachUp
                // and 0 above it. colDiff must lie between 0 and reachFront plus the hit block, or
                // between -(reachBack plus the hit block) and 0. Example: colDiff 3 with
                // reachFront 2 and a hit block of 1 passes.
                int rowDiff = row - sourceRow;
                // Columns are compared in cells. The hit block widens both front and back
                // reach.
                int colDiff = UiHelper.shiftDown3(posX - sourceX);
                if (!(UiHelper.isInRange(rowDiff, rowDiff >= 0 ? reachDown : -reachUp, 0)
                        && UiHelper.isInRange(colDiff, colDiff >= 0 ? reachFront + super.getHitBlock()
                                : -(reachBack + super.getHitBlock()), 0))) {
                    return;
                }
            }

            switch (actionId) {
                case 13:
                    // Action 13 puts the unit straight into 38 with no damage and no change of
                    // facing.
                    playAction((byte) 38);
                    return;

                default:
                    applyHit(actionId, sourceX, sourceSlot);
                    return;
            }
        }
    }

    private void applyHit(byte actionId, int sourceX, int sourceSlot) {
        // Damage comes first. Action 19 uses the attacking unit's getAttackPower for action 46,
        // which is 200% of that unit's calcDamage against this one. Any other action uses the
        // hero's damageFor, flagged when the action is 12.
        switch (actionId) {
            case 19:
                super.loseHp(BattleScene.units[sourceSlot].getAttackPower((byte) 46, this));
                break;

            default:
                super.loseHp(BattleScene.battleField.damageFor(actionId == 12));
                break;
        }

        // A unit still alive in 38 or 47 drops back to 8 or 26 instead of taking a reaction.
        if (actionType == 38 && hp > 0) {
            playAction((byte) 8);
        } else if (actionType == 47 && hp > 0) {
            playAction((byte) 26);
        } else {
            // Otherwise the reaction depends on the action. 5, 7, 8, 10, 12 and 19 give 7. 6 and
            // 11 give 9 if alive, else 7. 9 gives 12, or 7 for type 8. Any other action leaves the
            // current one running.
            switch (actionId) {
                case 5:
                case 7:
                case 8:
                case 10:
                case 12:
                case 19:
                    playAction((byte) 7);
                    break;

                case 6:
                case 11:
                    playAction(hp > 0 ? (byte) 9 : (byte) 7);
                    break;

                case 9:
                    playAction(roleType == 8 ? (byte) 7 : (byte) 12);
                    break;

                default:
                    break;
            }
        }

        // effectTimer is set unless the unit has just entered 12.
        if (actionType != 12) {
            effectTimer = 1;
        }

        // Facing is judged from sourceX; updateFacing changes it only when the unit is now in 7,
        // 8, 11 or 26.
        updateFacing(true, actionId, sourceX);
    }

    /**
     * 被玩家攻击
     */
    public final void takePlayerHit(byte actionId) {
        // The hero's canAttackAt guard comes first, so a hit it rejects changes nothing, not even
        // the target panel.
        if (!BattleScene.battleField.canAttackAt(this)) return;

        // Consumes a pending target request: this unit becomes the panel's subject and the panel
        // timer restarts.
        if (targetPending) {
            targetTimer = 0;
            targetSlot = slotIndex;
            targetPending = false;
        }

        // inSkill is set on every landed hit, which makes receiveHit ignore other hits until
        // something clears it.
        inSkill = true;
        BattleScene.battleField.recordHit();

        // The hero's pendingAction picks an effect group: 1 gives 13 and 3 gives 12, and type 8
        // never gets one. Other values clear the group, except for a unit in 7, which keeps it.
        if (roleType == 8) {
            groupIndex = -1;
        } else {
            switch (BattleScene.battleField.pendingAction) {
                case 1:
                    groupIndex = 13;
                    break;

                case 3:
                    groupIndex = 12;
                    break;

                default:
                    if (actionType != 7) groupIndex = -1;
                    break;
            }
        }

        // Action 13 uses BattleScreen.rageAttackDamage(), any other action the hero's damageTo. A
        // group of 12 or 13 doubles the value, so 40 becomes 80.
        int value = actionId == 13 ?
                BattleScreen.rageAttackDamage() :
                BattleScene.battleField.damageTo(this);

        switch (groupIndex) {
            case 12:
            case 13:
                value <<= 1;
                break;
            default:
                break;
        }

        super.loseHp(value);
        // Action 2 deals its damage without adding progress and without adding to the hero's
        // damage total.
        if (actionId != 2) {
            BattleScene.battleField.addProgress(12);
            BattleScene.battleField.addDamage(value);
        }

        switch (actionId) {
            case 1: {
                // 计算抗击飞值
                int antiInterval;

                switch (roleType) {
                    case 2:
                    case 3:
                    case 4:
                        if (UiHelper.isInRange(roleFeature, 0, 9)) {
                            // Troop resistance grows with grade as (group + 1) × 6: features 0 and
                            // 1 give 6, features 8 and 9 give 30. All other types use 100. When
                            // the percentChance roll on scaleNormal(antiInterval, 100) fails, the
                            // unit is launched (11).
                            antiInterval = ((roleFeature >> 1) + 1) * 6;
                            break;
                        }
                        new StringBuffer().append("Warning: Enemy.getAntiKickValue() - Unassigned RoleFeature:").append(roleFeature).toString();
                        antiInterval = 0;
                        break;

                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        antiInterval = 100;
                        break;

                    default:
                        new StringBuffer().append("Warning: Enemy.getAntiKickValue() - Unassigned RoleType:").append(roleType).toString();
                        antiInterval = 0;
                        break;
                }

                // When the roll passes, the unit takes 7, or, if alive in 38 or 47, keeps going as
                // 8 or 26. The second argument is 1 when the unit was already in 7.
                triggerEvent(!UiHelper.percentChance(UiHelper.scaleNormal(antiInterval, 100)) ? (byte) 11
                        : actionType != 38 && actionType != 47 || hp <= 0 ? (byte) 7
                        : actionType == 38 ? (byte) 8 : (byte) 26, actionType == 7 ? 1 : 0);
                break;
            }

            default:
                // A unit already in 7 is struck again. If alive, 7 restarts with argument 1. If
                // dead, onDefeated runs and the method returns before effectTimer and facing are
                // touched.
                if (actionType == 7) {
                    if (hp > 0) {
                        triggerEvent((byte) 7, 1);
                        break;
                    }
                    super.onDefeated();
                    return;
                }
                switch (actionId) {
                    case 0:
                    case 3:
                    case 14:
                    case 15:
                    case 16:
                        // Light hits on a live unit: 38 and 47 fall back to 8 and 26. With no
                        // group, pendingAction 2 sends non-type-8 units to 47, a stiffened unit
                        // takes 9, troops keep their action, and other types counter with action
                        // 32 when chance(2) passes. With a group set the unit takes 7.
                        if (hp > 0) {
                            switch (actionType) {
                                case 38:
                                    playAction((byte) 8);
                                    break;
                                case 47:
                                    playAction((byte) 26);
                                    break;
                                default:
                                    if (groupIndex == -1) {
                                        if (roleType != 8 && BattleScene.battleField.pendingAction == 2) {
                                            playAction((byte) 47);
                                            break;
                                        }
                                        if (super.isStiffened()) {
                                            playAction((byte) 9);
                                            break;
                                        }
                                        switch (roleType) {
                                            case 2:
                                            case 3:
                                            case 4:
                                                break;
                                            default:
                                                if (UiHelper.chance(2)) {
                                                    triggerEvent((byte) 32, getEnemyAttackFrameFirstHalf());
                                                }
                                                break;
                                        }
                                        break;
                                    }
                                    playAction((byte) 7);
                                    break;
                            }
                            break;
                        }
                        // A light hit that leaves hp at 0 or less gives 7.
                        playAction((byte) 7);
                        break;

                    case 2:
                    case 4:
                    case 17:
                        // Actions 2, 4 and 17 give 7, except that a unit alive in 38 or 47 goes
                        // back to 8 or 26.
                        switch (actionType) {
                            case 38:
                                playAction(hp <= 0 ? (byte) 7 : (byte) 8);
                                break;
                            case 47:
                                playAction(hp <= 0 ? (byte) 7 : (byte) 26);
                                break;
                            default:
                                playAction((byte) 7);
                                break;
                        }
                        break;

                    default:
                        break;
                }
                break;
        }

        if (actionType != 11) {
            // effectTimer is 0 for action 14 and 1 otherwise, and a launched unit (11) keeps its
            // current value.
            effectTimer = (byte) (actionId == 14 ? 0 : 1);
        }

        // 更新朝向
        updateFacing(true, actionId, BattleScene.battleField.posX);
    }

    /**
     * 更新敌人或玩家的朝向
     */
    private void updateFacing(boolean isAttack, byte actionId, int param) {
        // 被攻击时调整自身朝向
        if (isAttack) {
            // With isAttack true, only units now in 7, 8, 11 or 26 change reversed; in any other
            // action it is left alone.
            switch (actionType) {
                case 7:
                case 8:
                case 11:
                case 26:
                    switch (actionId) {
                        case 2:
                            // Action 2 compares x positions. On a tie it uses the held direction
                            // key, and with no key held the hero's facing.
                            reversed = posX > param ? true : posX < param ? false
                                    : UiHelper.isHeldLeft() ? true : UiHelper.isHeldRight() ? false
                                    : BattleScene.battleField.facingRight;
                            return;

                        case 4:
                        case 15:
                        case 16:
                            reversed = !BattleScene.battleField.facingRight;
                            return;

                        case 5:
                        case 6:
                        case 8:
                        case 9:
                        case 12:
                            // Equal x keeps the current side: reversed becomes !facingRight.
                            reversed = posX > param ? true : posX >= param && !facingRight;
                            return;

                        default:
                            reversed = BattleScene.battleField.facingRight;
                            return;
                    }
                default:
                    break;
            }
            return;
        }
        // 攻击玩家时调整玩家朝向
        switch (actionId) {
            case 0:
                // With isAttack false this sets the hero's reversed instead; mode 0 copies this
                // unit's facingRight.
                BattleScene.battleField.reversed = facingRight;
                break;

            case 18:
                // Mode 18 uses the opposite of this unit's facing during the frame window that
                // starts at half + 2.
                BattleScene.battleField.reversed =
                        UiHelper.isWithinStep(frame, getBossAttackFrameFirstHalf() + 2, 1) ? !facingRight : facingRight;
                break;

            case 19:
                // Mode 19 compares param with the hero's x; a tie uses the opposite of the hero's
                // facing.
                BattleScene.battleField.reversed =
                        param == BattleScene.battleField.posX ?
                        !BattleScene.battleField.facingRight :
                        param < BattleScene.battleField.posX;
                break;

            default:
                break;
        }
    }

    private int getAntiFreezeValue() {
        // Per-type base for the idle and walk limits in checkIdle and tick: 1 to 5, or 0 for
        // unlisted types. Type 8's value of 5 gives the longest waits, (5 × 4 + 8 + r) × 2 frames.
        switch (roleType) {
            case 2:
                return 2;

            case 3:
                return 1;

            case 4:
            case 5:
                return 3;

            case 6:
            case 7:
            case 9:
            case 10:
                return 4;

            case 8:
                return 5;
        }
        new StringBuffer().append("Warning: Enemy.getAntiFreezeValue() - Unassigned RoleType:").append(roleType).toString();
        return 0;
    }

    /**
     * 检查敌人是否在屏幕内
     */
    public final boolean isOnScreen() {
        // True when the unit is active, posX lies between left + 16 and right - 16 of the camera
        // rect, and posY lies between top + 64 and bottom + 32.
        if (active && UiHelper.isInRange(posX, UiHelper.cameraRect.getLeft() + 16, UiHelper.cameraRect.getRight() - 16) &&
                      UiHelper.isInRange(posY, UiHelper.cameraRect.getTop() + 64, UiHelper.cameraRect.getBottom() + 32)) {
            return true;
        }
        return false;
    }

    public final boolean isInView() {
        // Visibility uses the action data entry for the current id (actionId - firstIds[roleType])
        // at the anchored position, so actionId must already be in this type's range.
        if (active && actionData[roleType][actionId - firstIds[roleType]].isVisible(
                        false, posX +
                        (facingRight ? anchorX : -anchorX),
                        posY + anchorY - moveState,
                        facingRight ? 40 : 36)) {
            return true;
        }
        return false;
    }


    // ==================== 攻击相关方法 ====================

    /**
     * BOSS攻击玩家
     */
    private void bossAttackPlayer(int frame) {
        // Boss damage window per type. Type 7 starts at half + 1 and lasts factor × 3 frames in
        // 41, 7 frames in 42 and 2 otherwise. Type 8 uses frames 1 to 3 of 43. Type 9 runs half +
        // 1 to half + 4. Type 10 runs half + 1 to half + 6 in 40. Other type and action pairs keep
        // both bounds at 0.
        int attackFirstHalf = 0;
        int attackSecondHalf = 0;

        switch (roleType) {
            case 7:
                switch (actionType) {
                    case 41:
                        attackSecondHalf = (attackFirstHalf = getBossAttackFrameFirstHalf() + 1) + getDelayFactor(roleType) * 3;
                        break;

                    case 42:
                        attackSecondHalf = (attackFirstHalf = getBossAttackFrameFirstHalf() + 1) + 7;
                        break;

                    default:
                        attackSecondHalf = (attackFirstHalf = getBossAttackFrameFirstHalf() + 1) + 2;
                        break;
                }
                break;

            case 8:
                switch (actionType) {
                    case 43:
                        attackFirstHalf = 1;
                        attackSecondHalf = 3;
                        break;
                    default:
                        break;
                }
                break;

            case 9:
                attackSecondHalf = (attackFirstHalf = getBossAttackFrameFirstHalf() + 1) + 3;
                break;

            case 10:
                switch (actionType) {
                    case 40:
                        attackSecondHalf = (attackFirstHalf = getBossAttackFrameFirstHalf() + 1) + 5;
                        break;
                    default:
                        break;
                }
                break;

            default:
                new StringBuffer().append("Warning: Enemy.bossAttackPlayer() - Unassigned RoleType:").append(roleType).toString();
                return;
        }

        // On each window tick with the hero in reach, performAttack runs with this action, so
        // damage can repeat across the window. For type 9 in action 39 at delay factor 3 the
        // window is frames 4 to 7.
        if (UiHelper.isInRange(frame, attackFirstHalf, attackSecondHalf) && super.canReach(true, frame, BattleScene.battleField)) {
            performAttack(actionType, -1);
        }
    }

    /**
     * 获取攻击力
     */
    private int getAttackPower(byte actionId, Role target) {
        // Percent of calcDamage per action: 150 for 39 and 45, 200 for 40, 42, 43 and 46, 120 for
        // 41, 50 for 44, and 100 otherwise. Integer division rounds down, so calcDamage 31 at 150
        // gives 46.
        int power = 100;

        switch (actionId) {
            case 39:
            case 45:
                power = 150;
                break;

            case 40:
            case 42:
            case 43:
            case 46:
                power = 200;
                break;

            case 41:
                power = 120;
                break;

            case 44:
                power = 50;
                break;

            default:
                break;
        }

        return power * super.calcDamage(target) / 100;
    }

    /**
     * BOSS专属攻击
     */
    public final void bossAttack(byte actionId) {
        performAttack(actionId, -1);
    }

    /**
     * 对玩家造成伤害
     */
    public final void performAttack(byte actionId, int param) {
        // facingMode picks how updateFacing turns the hero afterwards: 18 for action 42, 19 for
        // 46, 0 otherwise.
        int facingMode;
        switch (actionId) {
            case 42:
                facingMode = 18;
                break;

            case 46:
                facingMode = 19;
                break;

            default:
                facingMode = 0;
                break;
        }

        // Damage is applied before the reaction, so the hp check below sees the new value.
        BattleScene.battleField.loseHp(BattleScreen.applyDiscount(getAttackPower(actionId, BattleScene.battleField)));
        // The hero is flagged inSkill on every hit, whether or not it survives.
        BattleScene.battleField.inSkill = true;

        // 动作选择
        if (BattleScene.battleField.hp <= 0) {
            BattleScene.battleField.playAction((byte) 7);
        } else {
            // Reaction of a surviving hero: 39 plays 7 when chance(2) passes; 40 to 43, 45 and 46
            // play 7; 44 plays 9. With no reaction chosen, the hero plays 9 only if isStiffened.
            int actionToPlay = 30;

            switch (actionId) {
                case 39:
                    if (UiHelper.chance(2)) {
                        actionToPlay = 7;
                    }
                    break;

                case 40:
                case 41:
                case 42:
                case 43:
                case 45:
                case 46:
                    actionToPlay = 7;
                    break;

                case 44:
                    actionToPlay = 9;
                    break;

                default:
                    break;
            }

            if (actionToPlay == 30) {
                if (BattleScene.battleField.isStiffened()) {
                    BattleScene.battleField.playAction((byte) 9);
                }
            } else {
                BattleScene.battleField.playAction((byte) actionToPlay);
            }

            // effectTimer is set unless the hero ended up in 7.
            if (BattleScene.battleField.actionType != 7) {
                BattleScene.battleField.effectTimer = 1;
            }
        }

        // 更新朝向
        updateFacing(false, (byte) facingMode, actionId == 46 ? param : posX);
    }

    /**
     * 反击攻击
     */
    public final void hitPlayer() {
        // Plain strike using the unit's own calcDamage (no percent table), reduced by
        // BattleScreen.applyDiscount. While this unit is in 45, or when the hero's hp is 0 or
        // less, the hero plays 7. Otherwise it plays 9 in action 44 or when stiffened, and it
        // always gets effectTimer 1.
        BattleScene.battleField.loseHp(BattleScreen.applyDiscount(super.calcDamage(BattleScene.battleField)));
        BattleScene.battleField.inSkill = true;

        if (actionType == 45 || BattleScene.battleField.hp <= 0) {
            BattleScene.battleField.playAction((byte) 7);
        } else {
            if (actionType == 44 || BattleScene.battleField.isStiffened()) {
                BattleScene.battleField.playAction((byte) 9);
            }
            BattleScene.battleField.effectTimer = 1;
        }

        updateFacing(false, (byte) 0, posX);
    }




    // ==================== AI 方法 ====================

    /**
     * 背对玩家时随机转身
     */
    private boolean turnToPlayer(boolean always) {
        // Turns only when the x positions differ and the unit faces away. < binds tighter than ^,
        // so facingRight ^ (posX < hero x) is true exactly when facing away; posX 50, hero at 80
        // and facingRight false gives true. always selects chance(1) instead of chance(16).
        if (posX != BattleScene.battleField.posX
                && facingRight ^ posX < BattleScene.battleField.posX
                && UiHelper.chance(always ? 1 : 16)) {
            facingRight = !facingRight;
            // The turn also moves posX toward the new facing by the type's block difference,
            // scaled with UiHelper.shiftUp3.
            posX += (facingRight ? 1 : -1) * UiHelper.shiftUp3(getBlockDiff(roleType));
            return true;
        }
        return false;
    }

    /**
     * 按当前方向尝试移动
     */
    private boolean isMoveBlocked() {
        // Maps moveMode to a block test: 0 up, 2 down, 1 sideways against facingRight, 3 sideways
        // with it. Any other value counts as blocked.
        switch (moveMode) {
            case 0:
                return super.isBlockedUp();

            case 1:
                return super.isBlockedSideways(!facingRight);

            case 2:
                return super.isBlockedDown();

            case 3:
                return super.isBlockedSideways(facingRight);

            default:
                return true;
        }
    }

    /**
     * 尝试一个方向：移动或随机选为新方向
     */
    private boolean canRetry(boolean moving, int dir) {
        // With moving true it only probes: a blocked dir sets its bit in blockedDirs and spends
        // one try, and the method returns false either way, so callers probe every candidate. With
        // moving false it offers an unmarked dir through chance(triesLeft) and then spends one
        // try; if the roll passes it sets moveMode and returns true.
        if (moving) {
            boolean blocked = false;

            switch (dir) {
                case 0:
                    blocked = super.isBlockedUp();
                    break;

                case 1:
                    blocked = super.isBlockedSideways(!facingRight);
                    break;

                case 2:
                    blocked = super.isBlockedDown();
                    break;

                case 3:
                    blocked = super.isBlockedSideways(facingRight);
                    break;

                default:
                    break;
            }

            if (blocked) {
                blockedDirs |= 1 << dir;
                triesLeft--;
            }
        } else if ((blockedDirs & 1 << dir) == 0 && UiHelper.chance(triesLeft--)) {
            moveMode = (byte) dir;
            return true;
        }
        return false;
    }

    private void move(boolean moving, int type, int offset) {
        // Tries dir and then dir + offset, wrapped to 0..3: two candidates in all, stopping early
        // only when canRetry returns true. With dir 3 and offset 2 the second candidate is 1.
        int dir = type;
        for (int i = 0; i < 2 && !canRetry(moving, dir); i++, dir = UiHelper.wrapIndex(false, dir, 0, 3, offset)) {
        }
    }

    /**
     * 追击玩家时选择移动方向
     */
    private void chaseTarget() {
        // Re-plans only while chasing and ahead of the hero (isAheadOf), on every tick for type 4
        // and every fourth frame for the others. Type 4 sets a row move (0 or 2) first and a
        // sideways move second; the others do it the other way round.
        if (chasing && (roleType == 4 || frame % 4 == 0) && super.isAheadOf(BattleScene.battleField)) {
            switch (roleType) {
                case 4:
                    if (!super.isInRange(0, BattleScene.battleField)) {
                        moveMode = row > BattleScene.battleField.row ? (byte) 0 : (byte) 2;
                        break;
                    }
                    if (!super.canPush(true, 0, BattleScene.battleField)) {
                        // Closer than 3 cells, archers back away and stop chasing for
                        // now.
                        if (UiHelper.shiftDown3(Math.abs(posX - BattleScene.battleField.posX)) < 3) {
                            // 离得太近时后退
                            byte dir;
                            // The back-off direction is the opposite of the approach mode chosen
                            // below: when the hero's x is smaller it is 1 instead of 3, and at
                            // equal x it depends on facing.
                            if (posX == BattleScene.battleField.posX) {
                                if (!facingRight) {
                                    dir = 1;
                                } else {
                                    dir = 3;
                                }
                            } else if (posX > BattleScene.battleField.posX) {
                                dir = 1;
                            } else {
                                dir = 3;
                            }
                            moveMode = dir;
                            chasing = false;
                            return;
                        }
                        moveMode = posX > BattleScene.battleField.posX ? (byte) 3 : (byte) 1;
                    }
                    break;
                default:
                    if (!super.canPush(true, 0, BattleScene.battleField)) {
                        moveMode = posX > BattleScene.battleField.posX ? (byte) 3 : (byte) 1;
                        break;
                    }
                    if (!super.isInRange(0, BattleScene.battleField)) {
                        moveMode = row > BattleScene.battleField.row ? (byte) 0 : (byte) 2;
                    }
                    break;
            }
            // If the chosen way is blocked, a two-try detour is planned, with blockedDirs and
            // triesLeft reset first.
            if (isMoveBlocked()) {
                blockedDirs = 0;
                triesLeft = 2;
                boolean sideways = false;
                switch (moveMode) {
                    case 1:
                    case 3:
                        sideways = true;
                        break;
                    default:
                        break;
                }
                boolean keepChasing;
                // Already aligned on the other axis: both perpendicular directions (mode + 1 and
                // mode + 3) are probed. If both are blocked (triesLeft 0), the unit turns back and
                // stops chasing; otherwise it picks a free one and keeps chasing. Example: mode 1
                // blocked on the hero's row probes 2 and 0, and with only 2 blocked, 0 is taken
                // through chance(1).
                if (sideways ? row == BattleScene.battleField.row : posX == BattleScene.battleField.posX) {
                    int dir = UiHelper.wrapIndex(false, moveMode, 0, 3, 1);
                    move(true, dir, 2);
                    switch (triesLeft) {
                        case 0:
                            moveMode = (byte) UiHelper.wrapIndex(false, moveMode, 0, 3, 2);
                            keepChasing = false;
                            break;
                        default:
                            move(false, dir, 2);
                            keepChasing = true;
                            break;
                    }
                } else {
                    // Not aligned: toward is the perpendicular direction that closes the other gap
                    // (2 or 0 by row, 1 or 3 by x). If it is open, the unit takes it and keeps
                    // chasing. If it is blocked, the unit probes from the reverse direction with a
                    // step of 1 or -1 from UiHelper.isInBox and stops chasing.
                    boolean before = sideways ? row < BattleScene.battleField.row : posX < BattleScene.battleField.posX;
                    int toward = sideways ? before ? 2 : 0 : before ? 1 : 3;
                    if (sideways ? before ? super.isBlockedDown() : super.isBlockedUp()
                            : before ? super.isBlockedSideways(!facingRight) : super.isBlockedSideways(facingRight)) {
                        int dir = UiHelper.wrapIndex(false, moveMode, 0, 3, 2);
                        int step = UiHelper.isInBox(moveMode, toward, 0, 3) ? 1 : -1;
                        move(true, dir, step);
                        move(false, dir, step);
                        keepChasing = false;
                    } else {
                        moveMode = (byte) toward;
                        keepChasing = true;
                    }
                }
                chasing = keepChasing;
            }
            return;
        }
    }

    private void tryDirections(boolean moving) {
        // Probes or offers directions 0, 1 and 2 in that order and stops when canRetry returns
        // true. The walk in tick calls it with a budget of four.
        for (int i = 0; i < 3 && !canRetry(moving, i); i++) {
        }
    }

    private byte getEnemyAttackFrameFirstHalf() {
        // Frame count before the weapon window: 5 for types 2 to 4, 6 for types 5 and 6, 4 for
        // types 7 and 10, 0 for type 8, 3 for type 9, and 0 otherwise.
        switch (roleType) {
            case 2:
            case 3:
            case 4:
                return 5;

            case 5:
            case 6:
                return 6;

            case 7:
            case 10:
                return 4;

            case 8:
                return 0;

            case 9:
                return 3;
        }

        new StringBuffer().append("Warning: Enemy.getEnemyAttackFrameFirstHalf() - Unassigned RoleType:").append(roleType).toString();
        return 0;
    }

    private byte getBossAttackFrameFirstHalf() {
        // Wind-up before a boss window, mostly built from getDelayFactor. Type 7: 39 gives factor
        // + 17, 40 gives factor + 23, 41 gives 4 and 42 gives the factor. Type 9 uses the factor,
        // doubled in 40. Type 10: 40 gives factor + 23, 44 and 45 give the factor, 46 gives 4.
        // Example: difficulty 0 (factor 5), type 7, action 40 gives 28.
        switch (roleType) {
            case 7:
                switch (actionType) {
                    case 39:
                        return (byte) (getDelayFactor(roleType) + 17);
                    case 40:
                        return (byte) (getDelayFactor(roleType) + 23);
                    case 41:
                        return 4;
                    case 42:
                        return getDelayFactor(roleType);
                    default:
                        new StringBuffer()
                                .append("Warning: Enemy.getBossAttackFrameFirstHalf() - BOSS_POLEARM Unassigned RoleAction:")
                                .append(actionType).toString();
                        return 0;
                }

            case 9:
                return (byte) (getDelayFactor(roleType) << (actionType == 40 ? 1 : 0));

            case 10:
                switch (actionType) {
                    case 40:
                        return (byte) (getDelayFactor(roleType) + 23);
                    case 44:
                    case 45:
                        return getDelayFactor(roleType);
                    case 46:
                        return 4;
                    default:
                        new StringBuffer()
                                .append("Warning: Enemy.getBossAttackFrameFirstHalf() - BOSS_SWORD Unassigned RoleAction:")
                                .append(actionType).toString();
                        return 0;
                }

            default:
                new StringBuffer().append("Warning: Enemy.getBossAttackFrameFirstHalf() - Unassigned RoleType:").append(roleType).toString();
                return 0;
        }
    }

    /**
     * 更新分身计时，超时后只保留一个
     */
    public static final void updateWaveTimer() {
        // Does anything only after a split has set waveTimer to 0, and only while split units
        // remain.
        if (waveTimer >= 0 && waveCount > 0) {
            if (waveCount == 1) {
                // A lone survivor counts 429 calls, after which waveTimer returns to -1 so that
                // chooseNextAttack can offer the split again.
                if (++waveTimer > 428) {
                    waveTimer = -1;
                    return;
                }
            } else {
                // With several units left, after 214 calls the strongest one is kept. First the
                // top hp among active slots 10 to 12 is found. Then the first active unit not in a
                // skill whose hp reaches it stays, and every other unit not in a skill is
                // deactivated. Example: hp 30, 50, 50 in slots 10, 11, 12 keeps slot 11 and
                // removes 10 and 12, so waveCount goes from 3 to 1.
                if (++waveTimer > 214) {
                    int maxElem = 0;
                    for (int i = 0, index = 10; i < 3; i++, index++) {
                        if (BattleScene.units[index].active) {
                            maxElem = Math.max(maxElem, BattleScene.units[index].hp);
                        }
                    }

                    for (int i = 0, index = 10, count = 1; i < 3; i++, index++) {
                        if (BattleScene.units[index].active && !BattleScene.units[index].inSkill) {
                            if (BattleScene.units[index].hp >= maxElem && count <= 1) {
                                count++;
                            } else {
                                BattleScene.units[index].active = false;
                                waveCount--;
                            }
                        }
                    }
                }
                // With one unit left the timer restarts for the single-unit count. While units in
                // a skill keep waveCount above 1, the pruning repeats on each call.
                if (waveCount == 1) {
                    waveTimer = 0;
                }
            }
            return;
        }
    }

    /**
     * 获取敌人经验值
     */
    public final short getExpPoints() {
        // Experience by kind and grade. Features 16 and 19 of type 7 share the values of 6 and 9,
        // type 9 gives 2000 for any grade, and any unlisted pair gives 0.
        switch (roleType) {
            case 2:
                switch (roleFeature) {
                    case 0:
                        return 4;
                    case 1:
                        return 24;
                    case 2:
                        return 60;
                    case 3:
                        return 110;
                    case 4:
                        return 180;
                    case 5:
                        return 260;
                    case 6:
                        return 360;
                    case 7:
                        return 480;
                    case 8:
                        return 600;
                    case 9:
                        return 760;
                    default:
                        break;
                }
                break;

            case 3:
                switch (roleFeature) {
                    case 0:
                        return 5;
                    case 1:
                        return 30;
                    case 2:
                        return 75;
                    case 3:
                        return 140;
                    case 4:
                        return 225;
                    case 5:
                        return 330;
                    case 6:
                        return 450;
                    case 7:
                        return 600;
                    case 8:
                        return 750;
                    case 9:
                        return 920;
                    default:
                        break;
                }
                break;

            case 4:
                switch (roleFeature) {
                    case 0:
                        return 3;
                    case 1:
                        return 18;
                    case 2:
                        return 45;
                    case 3:
                        return 84;
                    case 4:
                        return 135;
                    case 5:
                        return 200;
                    case 6:
                        return 270;
                    case 7:
                        return 360;
                    case 8:
                        return 450;
                    case 9:
                        return 570;
                    default:
                        break;
                }
                break;

            case 5:
                switch (roleFeature) {
                    case 0:
                        return 15;
                    case 1:
                        return 90;
                    case 2:
                        return 225;
                    case 3:
                        return 420;
                    case 4:
                        return 670;
                    case 5:
                        return 990;
                    case 6:
                        return 1350;
                    case 7:
                        return 1800;
                    case 8:
                        return 2250;
                    case 9:
                        return 2760;
                    default:
                        break;
                }
                break;

            case 6:
                switch (roleFeature) {
                    case 0:
                        return 9;
                    case 1:
                        return 54;
                    case 2:
                        return 135;
                    case 3:
                        return 250;
                    case 4:
                        return 400;
                    case 5:
                        return 600;
                    case 6:
                        return 810;
                    case 7:
                        return 1080;
                    case 8:
                        return 1350;
                    case 9:
                        return 1700;
                    default:
                        break;
                }
                break;

            case 7:
                switch (roleFeature) {
                    case 0:
                        return 100;
                    case 1:
                        return 180;
                    case 2:
                        return 450;
                    case 3:
                        return 840;
                    case 4:
                        return 1350;
                    case 5:
                        return 2000;
                    case 6:
                    case 16:
                        return 2700;
                    case 7:
                        return 3600;
                    case 8:
                        return 4000;
                    case 9:
                    case 19:
                        return 5000;
                    default:
                        break;
                }
                break;

            case 8:
                switch (roleFeature) {
                    case 0:
                        return 4000;
                    case 1:
                        return 5000;
                    default:
                        break;
                }
                break;

            case 9:
                return 2000;

            case 10:
                switch (roleFeature) {
                    case 0:
                        return 4500;
                    case 1:
                        return 5500;
                    default:
                        break;
                }
                break;

            default:
                new StringBuffer().append("Warning: Enemy.getExpPoints - Unassigned RoleType:").append(roleType).toString();
                return 0;
        }
        new StringBuffer().append("Warning: Enemy.getExpPoints - Unassigned RoleFeature:").append(roleFeature)
                .append(",RoleType:").append(roleType).toString();
        return 0;
    }

    /**
     * 设置敌人标记
     */
    public static final void setFlag(int flag) {
        // Sets bit flag % 8 of page flag / 8 in BattleScreen.collectedFlags, finding the page by
        // repeated subtraction. Flag 19 sets bit 3 of page 2, which initWithSprite later reads to
        // cancel that unit's drop.
        int pageIndex = 0;

        while (flag >= 8) {
            flag -= 8;
            pageIndex++;
        }

        BattleScreen.collectedFlags[pageIndex] |= (1 << flag);
    }


    /**
     * 绘制目标敌人信息面板
     */
    public static final void drawTarget(Graphics g) {
        // Nothing is drawn while no target is set. The portrait frame spans x 212 to 240, the name
        // box sits to its left at x 154, and the hp bar starts at x 151.
        if (targetSlot < 0) return;

        // 背景
        UiHelper.fillColorRect(true, barColor, 239, 1, -27, panelHeight - 2);

        // 边框
        g.setColor(borderColor);
        UiHelper.drawLine(true, 240, 0, 212, 0);
        UiHelper.drawLine(true, 239, 0, 239, panelHeight - 1);
        UiHelper.drawLine(true, 239, panelHeight - 1, 212, panelHeight - 1);
        UiHelper.drawLine(true, 212, panelHeight - 2, 212, panelHeight - 2);

        UiHelper.drawRectFrame(true, borderColor, 238, 2, -25, panelHeight - 4);
        UiHelper.drawColorLine(true, highlightColor, 212, 2, 212, panelHeight - 3);

        // 头像
        int imageId;
        // Portrait by kind; type 8 picks one image for grade 0 and another for any other grade.
        switch (BattleScene.units[targetSlot].roleType) {
            case 2:
                imageId = 32;
                break;

            case 3:
                imageId = 31;
                break;

            case 4:
                imageId = 30;
                break;

            case 5:
                imageId = 27;
                break;

            case 6:
                imageId = 28;
                break;

            case 7:
                imageId = 25;
                break;

            case 8:
                imageId = BattleScene.units[targetSlot].roleFeature == 0 ? 23 : 24;
                break;

            case 9:
                imageId = 22;
                break;

            case 10:
                imageId = 26;
                break;

            default:
                new StringBuffer().append("Warning: Enemy.getTargetImgID() - Unassigned RoleType:").append(BattleScene.units[targetSlot].roleType).toString();
                imageId = -1;
                break;
        }

        UiHelper.drawImage(true, UiHelper.pack12.getImageRaw(imageId), 226, iconY, 3);

        UiHelper.drawImage(true, UiHelper.pack12.getImageRaw(11), 212, panelBottom, 40);

        // 名字底板
        UiHelper.fillColorRect(true, shadowColor, 154, nameBoxY, 58, 19);
        UiHelper.drawRectFrame(true, borderColor, 154, nameBoxY, 58, 20);

        // 名字
        int grade = BattleScene.units[targetSlot].roleFeature >> 1;
        // Troop types 2 to 4 use a fixed title per grade (roleFeature >> 1, 0..4). Types 5 and 6
        // on screen 6 at stage 2 or later use one of two fixed titles. Everything else shows the
        // unit's displayName. A troop grade outside 0..4 gets a fallback title.
        String name;
        named: {
            byGrade:
            switch (BattleScene.units[targetSlot].roleType) {
                case 2:
                    switch (grade) {
                        case 0:
                            name = "\u6742\u5175";
                            break;
                        case 1:
                            name = "\u77ed\u5175";
                            break;
                        case 2:
                            name = "\u5200\u5175";
                            break;
                        case 3:
                            name = "\u6eda\u5200\u624b";
                            break;
                        case 4:
                            name = "\u8fd1\u4f8d";
                            break;
                        default:
                            break byGrade;
                    }
                    break named;

                case 3:
                    switch (grade) {
                        case 0:
                            name = "\u8f7b\u6b65\u5175";
                            break;
                        case 1:
                            name = "\u957f\u77db\u624b";
                            break;
                        case 2:
                            name = "\u91cd\u6b65\u5175";
                            break;
                        case 3:
                            name = "\u7981\u536b\u519b";
                            break;
                        case 4:
                            name = "\u7981\u536b\u957f";
                            break;
                        default:
                            break byGrade;
                    }
                    break named;

                case 4:
                    switch (grade) {
                        case 0:
                            name = "\u77ed\u5f13\u5175";
                            break;
                        case 1:
                            name = "\u5f3a\u5f13\u5175";
                            break;
                        case 2:
                            name = "\u706b\u7bad\u5175";
                            break;
                        case 3:
                            name = "\u5f13\u5f29\u624b";
                            break;
                        case 4:
                            name = "\u5f13\u5175\u957f";
                            break;
                        default:
                            break byGrade;
                    }
                    break named;

                case 5:
                case 6:
                    if (MainScreen.currentScreen == 6 && StatusScreen.stage >= 2) {
                        name = BattleScene.units[targetSlot].roleType == 5 ? "\u6b66\u5c06" : "\u6587\u5b98";
                        break named;
                    }

                default:
                    name = BattleScene.units[targetSlot].displayName;
                    break named;
            }
            new StringBuffer().append("Warning: Enemy.getTargetName() - Unassigned RoleFeature:").append(grade).toString();
            name = "\u5175\u738b";
        }

        UiHelper.drawShadowText(true, name, nameColor, 183, nameY, 33);

        // The bar compares current hp with the difficulty-scaled maximum that spawnAt gives a
        // fresh unit, so a clone of a hurt caster starts below full.
        drawHpBar(g, UiHelper.pack12.getImageRaw(19), 151, hpBarY, 36, BattleScene.units[targetSlot].hp,
                UiHelper.scaleByDifficulty(BattleScene.units[targetSlot].roleType,
                        BattleScene.units[targetSlot].getHPValue()), 57);

        // 阵亡时闪烁红叉
        if (BattleScene.units[targetSlot].hp <= 0 && (BattleScene.actionTimer & 1) == 0) {
            // A dead target flashes a red cross on even BattleScene.actionTimer values.
            g.setColor(0xff0000);
            UiHelper.drawLine(true, 238, 2, 213, panelHeight - 2);
            UiHelper.drawLine(true, 238, panelHeight - 2, 213, 2);
        }
    }

    /**
     * 更新信息面板的显示计时
     */
    public static final void updateTargetTimer() {
        if (targetSlot < 0)
            return;

        // Hides the panel once targetTimer passes 42, that is on the 43rd call after the hit, or
        // straight away when the target is no longer active.
        if (++targetTimer > 42 ||
                !BattleScene.units[targetSlot].active) {
            targetTimer = -1;
            targetSlot = -1;
        }
    }

    private void updateDisplayName() {
        // Picks the boss name for the panel. On screen 6 at stage 3 it cycles through 17 names by
        // BattleScene.wave % 17, so wave 18 gives index 1. Otherwise it looks up
        // MainMenuScreen.savedLevel and BattleScene.stageIndex, where a few stages choose between
        // names by roleId or dropItem. Unmatched indexes fall back to one fixed name.
        String playerName;

        named: {
            if (MainScreen.currentScreen == 6 && StatusScreen.stage == 3) {
                switch (BattleScene.wave % 17) {
                    case 0:
                        playerName = "\u590f\u4faf\u60c7";
                        break;
                    case 1:
                        playerName = "\u66f9\u4ec1";
                        break;
                    case 2:
                        playerName = "\u5f20\u90c3";
                        break;
                    case 3:
                        playerName = "\u5f20\u8fbd";
                        break;
                    case 4:
                        playerName = "\u590f\u4faf\u6e0a";
                        break;
                    case 5:
                        playerName = "\u53f8\u9a6c\u61ff";
                        break;
                    case 6:
                        playerName = "\u66f9\u5f70";
                        break;
                    case 7:
                        playerName = "\u5468\u6cf0";
                        break;
                    case 8:
                        playerName = "\u5415\u8499";
                        break;
                    case 9:
                        playerName = "\u5f90\u6643";
                        break;
                    case 10:
                        playerName = "\u66f9\u64cd";
                        break;
                    case 11:
                        playerName = "\u5357\u534e";
                        break;
                    case 12:
                        playerName = "\u8bb8\u891a";
                        break;
                    case 13:
                        playerName = "\u5b59\u6743";
                        break;
                    case 14:
                        playerName = "\u7518\u5b81";
                        break;
                    case 15:
                        playerName = "\u592a\u53f2\u6148";
                        break;
                    case 16:
                        playerName = "\u5de6\u6148";
                        break;
                    default:
                        new StringBuffer().append("Warning: Enemy.getBossName() - Unassigned Index:")
                                .append(BattleScene.wave % 17).toString();
                        playerName = "\u9879\u7fbd";
                        break;
                }
            } else {
                byStage:
                switch (MainMenuScreen.savedLevel) {
                    case 0:
                        switch (BattleScene.stageIndex) {
                            case 1:
                                playerName = "\u97e9\u6d69";
                                break;
                            case 3:
                                playerName = "\u590f\u4faf\u5170";
                                break;
                            case 5:
                                playerName = "\u590f\u4faf\u60c7";
                                break;
                            default:
                                break byStage;
                        }
                        break named;

                    case 1:
                        switch (BattleScene.stageIndex) {
                            case 0:
                                playerName = "\u664f\u660e";
                                break;
                            case 2:
                                playerName = "\u6df3\u4e8e\u5bfc";
                                break;
                            case 4:
                                playerName = "\u66f9\u6d2a";
                                break;
                            case 5:
                                playerName = "\u725b\u91d1";
                                break;
                            case 7:
                                playerName = "\u66f9\u4ec1";
                                break;
                            default:
                                break byStage;
                        }
                        break named;

                    case 2:
                        switch (BattleScene.stageIndex) {
                            case 1:
                                playerName = "\u590f\u4faf\u6069";
                                break;
                            case 3:
                                // roleId and dropItem must already hold this unit's values.
                                // initWithSprite sets both before calling here, and dropItem is
                                // the value after the collected-flag check.
                                playerName = roleId == 8 ? "\u9a6c\u5ef6" : "\u5f20\u9853";
                                break;
                            case 5:
                                playerName = dropItem == 20 ? "\u7126\u89e6" : "\u5f20\u5357";
                                break;
                            case 7:
                                playerName = roleId == 10 ? "\u949f\u7f19" : "\u949f\u7ec5";
                                break;
                            case 8:
                                playerName = "\u5f20\u90c3";
                                break;
                            default:
                                break byStage;
                        }
                        break named;

                    case 3:
                        switch (BattleScene.stageIndex) {
                            case 0:
                                playerName = "\u6ee1\u5ba0";
                                break;
                            case 2:
                                playerName = "\u4e8e\u7981";
                                break;
                            case 4:
                                playerName = "\u6587\u8058";
                                break;
                            case 5:
                                playerName = "\u848b\u5e72";
                                break;
                            case 6:
                                playerName = "\u6bdb\u73a0";
                                break;
                            case 7:
                                playerName = "\u675c\u88ad";
                                break;
                            case 9:
                                playerName = "\u674e\u5178";
                                break;
                            case 11:
                                playerName = "\u5f20\u8fbd";
                                break;
                            default:
                                break byStage;
                        }
                        break named;

                    case 4:
                        switch (BattleScene.stageIndex) {
                            case 1:
                                playerName = "\u590f\u4faf\u5c1a";
                                break;
                            case 2:
                                playerName = "\u5218\u6654";
                                break;
                            case 4:
                                playerName = "\u590f\u4faf\u5fb7";
                                break;
                            case 5:
                                playerName = "\u848b\u6d4e";
                                break;
                            case 6:
                                playerName = "\u66f9\u4f11";
                                break;
                            case 7:
                                playerName = "\u590f\u4faf\u6e0a";
                                break;
                            default:
                                break byStage;
                        }
                        break named;

                    case 5:
                        switch (BattleScene.stageIndex) {
                            case 1:
                                playerName = "\u97e9\u5fb7";
                                break;
                            case 3:
                                playerName = "\u90ed\u6dee";
                                break;
                            case 5:
                                playerName = "\u66f9\u5f70";
                                break;
                            case 6:
                                playerName = "\u53f8\u9a6c\u6717";
                                break;
                            case 7:
                                playerName = "\u90dd\u662d";
                                break;
                            case 9:
                                playerName = "\u738b\u53cc";
                                break;
                            case 11:
                                playerName = roleId == 24 ? "\u53f8\u9a6c\u61ff"
                                        : roleId == 23 ? "\u53f8\u9a6c\u662d" : "\u53f8\u9a6c\u5e08";
                                break;
                            default:
                                break byStage;
                        }
                        break named;

                    case 6:
                        switch (BattleScene.stageIndex) {
                            case 1:
                                playerName = "\u9a6c\u5fe0";
                                break;
                            case 3:
                                playerName = "\u848b\u94a6";
                                break;
                            case 4:
                                playerName = "\u961a\u6cfd";
                                break;
                            case 5:
                                playerName = "\u5468\u6cf0";
                                break;
                            case 6:
                                playerName = "\u6f58\u748b";
                                break;
                            case 7:
                                playerName = "\u5168\u742e";
                                break;
                            case 9:
                                playerName = "\u51cc\u7edf";
                                break;
                            case 11:
                                playerName = "\u5415\u8499";
                                break;
                            default:
                                break byStage;
                        }
                        break named;

                    case 7:
                        switch (BattleScene.stageIndex) {
                            case 1:
                                playerName = "\u738b\u6717";
                                break;
                            case 3:
                                playerName = "\u5357\u534e";
                                break;
                            case 4:
                                playerName = "\u66f9\u690d";
                                break;
                            case 5:
                                playerName = "\u8d3e\u8be9";
                                break;
                            case 6:
                                playerName = "\u4e50\u8fdb";
                                break;
                            case 7:
                                playerName = "\u5f90\u6643";
                                break;
                            case 8:
                                playerName = "\u7a0b\u6631";
                                break;
                            case 9:
                                playerName = "\u5e9e\u5fb7";
                                break;
                            case 10:
                                playerName = "\u66f9\u4e15";
                                break;
                            case 11:
                                playerName = roleId == 34 ? "\u8bb8\u891a" : "\u66f9\u64cd";
                                break;
                            default:
                                break byStage;
                        }
                        break named;

                    case 8:
                        switch (BattleScene.stageIndex) {
                            case 1:
                                playerName = "\u97e9\u5f53";
                                break;
                            case 3:
                                playerName = "\u5f20\u662d";
                                break;
                            case 4:
                                playerName = roleId == 37 ? "\u4e01\u5949" : "\u5f90\u76db";
                                break;
                            case 6:
                                playerName = "\u5de6\u6148";
                                break;
                            case 8:
                                playerName = roleId == 39 ? "\u859b\u742e" : "\u5b59\u6853";
                                break;
                            case 10:
                                playerName = roleId == 40 ? "\u9646\u900a" : "\u9646\u7ee9";
                                break;
                            case 11:
                                playerName = roleId == 41 ? "\u592a\u53f2\u6148"
                                        : roleId == 42 ? "\u5b59\u6743" : "\u7518\u5b81";
                                break;
                            default:
                                break byStage;
                        }
                        break named;

                    default:
                        break;
                }
                new StringBuffer().append("Warning: Enemy.getBossName() - Unassigned Level, battle:").append(MainMenuScreen.savedLevel)
                        .append(",").append(BattleScene.stageIndex).toString();
                playerName = "\u9879\u7fbd";
            }
        }

        displayName = playerName;
    }
}
