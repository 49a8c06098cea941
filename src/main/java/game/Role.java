/*
 * Holds the state and stat tables shared by every fighting role, and the rules for reaching,
 * hitting, moving and drawing them. The static tables actionData and firstIds cache one ImageGroup
 * row per role type; initActionData builds each row lazily and clearCache drops them, so
 * initTables must run first. drawAction finds an action's group by subtracting firstIds[roleType]
 * from actionId. Attack checks run through canReach, then isInRange for rows and canPush for
 * columns, with both bounds taken from getAttackRange, which branches on roleType, actionType and
 * an extraRange count. calcDamage mixes getDamageValue, getLevel and getRoleVal, while movement
 * goes one 8-pixel cell at a time through stepMove after getNextGridIndex and the BattleScene map
 * report the neighbouring cells open.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Concrete subclasses supply triggerEvent, which playAction and updateState call with an action or
 * event id and a parameter of 0.
 */
public abstract class Role extends Entity {
    /**
     * One row per role type (11 rows from initTables), each holding that type's ImageGroups in
     * data-id order. A null row means the type has not been built yet or was released by
     * clearCache. Rows are static, so every instance of a role type shares and draws from the same
     * groups.
     */
    protected static ImageGroup[][] actionData;
    /**
     * Data id of slot 0 in each actionData row, copied from getFirstDataID when the row is built;
     * drawAction subtracts it from actionId to get the slot.
     */
    protected static short[] firstIds;

    /**
     * Chooses the mirrored draw position and frame variant in drawAction, which side counts as
     * forward in getNextGridIndex and tryStep, and the sign of the x distance in canPush.
     */
    protected boolean facingRight;
    /**
     * Set by changeAction and read back by canAttackAt as extraRange. A parameter of 0 leaves -1
     * here, which turns into extraRange 0 and enables the facing test in canReach.
     */
    protected short frame;
    /**
     * Absolute data id of the current animation, used by drawAction and drawSelection; it must
     * stay within firstIds[roleType] plus the row length.
     */
    protected short actionId;
    /**
     * Current action code written by changeAction; getAttackRange, updateState, isSkillAction and
     * the inSkill rules all branch on it.
     */
    protected byte actionType;
    /**
     * Index 0 to 10 into the static tables and every per-type switch in this class; other values
     * reach the default branches.
     */
    protected byte roleType;
    /**
     * Tier of the role within its type, used by the HP, damage, level, roleVal and anti-stiff
     * tables. Types 2 to 6 list tiers 0 to 9, type 7 also lists 16 and 19, and types 8 and 10 list
     * only 0 and 1.
     */
    protected byte roleFeature;
    /**
     * Pixels subtracted from the draw y in drawAction; updateState raises and lowers it frame by
     * frame during actions 7 and 10.
     */
    protected byte moveState;
    protected int hp;
    /**
     * True while an action from 6 to 26 runs. canReach skips targets that have it set, action 30
     * clears it, and tickEffect clears it when effectTimer runs out.
     */
    protected boolean inSkill;
    /**
     * -1 means stopped. While it holds 0 or more, each tickEffect call counts it up, and the call
     * that passes 3 resets it to -1 and clears inSkill. changeAction stops it for actions 13 to
     * 26.
     */
    protected byte effectTimer;
    /**
     * XORed with facingRight in updateState, so the knockback step of action 7 moves right exactly
     * when this is true, whatever the facing.
     */
    protected boolean reversed;
    /**
     * Cleared by changeAction when action 38 starts, unless the previous action was 8.
     */
    protected byte comboCount;
    /**
     * Zeroed when action 26 or 47 starts while the battle field's pendingAction is 2.
     */
    protected byte ammo;
    /**
     * The defeat branch of updateState for roleType 8 only runs when this is negative.
     */
    protected byte groupIndex;
    /**
     * This role's index in BattleScene.units; the last-unit check in updateState skips it, and it
     * is passed to setType on the shared sprites.
     */
    protected byte slotIndex;

    /**
     * Front reach for roleType 4, given as 160 passed through shiftDown3, the same conversion
     * applied to pixel positions elsewhere in this class.
     */
    private static final int bowRange = UiHelper.shiftDown3(160);
    /**
     * colorRed and colorDark draw the three fallback lines in drawHpBar when no bar image is
     * given.
     */
    private static final int colorRed = UiHelper.packRgb(255, 0, 0);
    private static final int colorDark = UiHelper.packRgb(160, 1, 1);
    private static final int colorCyan = UiHelper.packRgb(26, 199, 255);
    private static final int colorBlue = UiHelper.packRgb(9, 68, 182);

    /**
     * Hook for role-specific reactions; playAction forwards its id with parameter 0, and
     * updateState raises events 10 and 30 through it.
     */
    protected abstract void triggerEvent(byte action, int param);

    /**
     * Allocates the 11 empty rows of both static tables. It has to run before the first
     * initActionData, and again after clearCache(true) has set both tables to null.
     */
    protected static final void initTables() {
        actionData = new ImageGroup[11][];
        firstIds = new short[11];
    }

    /**
     * Builds this role type's row with status false, so every group gets anchor -1, kind 0 and
     * null hitbox arrays; it does nothing once the row exists.
     */
    protected final void resetHitboxes() {
        initActionData(false, -1, -1, -1, null, null, null, (byte) 0);
    }

    /**
     * Lazily builds the shared ImageGroup row for this role type. Only the first call per type has
     * any effect, so a later call with other hitboxes or anchors leaves the existing groups
     * unchanged until clearCache drops the row. When status is false the anchor x becomes -1 and
     * kind becomes 0.
     */
    protected final void initActionData(boolean status, int anchorX, int anchorY, int offsetY, short[] hitboxes, short[] destructibles, short[] destructibleHeights, byte kind) {
        if (actionData[roleType] != null) {
            return;
        }

        // Table size and first id must agree with getActionNum and getFirstDataID, since
        // drawAction indexes by actionId minus firstIds[roleType].
        actionData[roleType] = new ImageGroup[getActionNum(roleType)];
        firstIds[roleType] = (short) getFirstDataID(roleType);

        // The first idleCount slots of the row get flag 1 and the rest flag 0. For roleType 0 that
        // is slots 0 to 5 of 35, and for roleType 10 slots 0 to 2 of 15. For roleTypes 2, 4, 7 and
        // 8 the count equals the row length, so every slot is flagged.
        int idleCount;
        switch (roleType) {
            case 0:
                idleCount = 6;
                break;
            case 1:
                idleCount = 8;
                break;
            case 2:
                idleCount = 13;
                break;
            case 3:
            case 4:
                idleCount = 12;
                break;
            case 5:
            case 6:
                idleCount = 2;
                break;
            case 7:
                idleCount = 20;
                break;
            case 8:
                idleCount = 5;
                break;
            case 9:
                idleCount = 4;
                break;
            case 10:
                idleCount = 3;
                break;
            // An unknown type gets no flagged slots; getActionNum also returns 0 for it, so the
            // loop below builds an empty row.
            default:
                new StringBuffer().append("Warning: Role.getActionBoundary() - Unassigned RoleType:").append(roleType).toString();
                idleCount = 0;
                break;
        }

        // Slot i gets data id firstIds[roleType] + i. For roleType 1 the 29 slots carry ids 292 to
        // 320, which is the range drawAction expects actionId to fall in.
        for (int i = 0; i < actionData[roleType].length; i++) {
            actionData[roleType][i] = new ImageGroup(false, firstIds[roleType] + i, i < idleCount ? (byte) 1 : (byte) 0, status ? anchorX : -1, -1, -1, hitboxes, destructibles, destructibleHeights, status ? kind : (byte) 0, roleType);
        }
    }

    /**
     * Number of action slots per role type. Together with getFirstDataID it fixes each type's id
     * range, and several ranges meet end to end: type 4 covers 254 to 265, type 3 covers 266 to
     * 278, type 2 covers 279 to 291 and type 1 covers 292 to 320. Changing one count without
     * moving the start ids makes two types claim the same ids.
     */
    public static final int getActionNum(byte roleType) {
        int size;
        switch (roleType) {
            case 0:
                size = 35;
                break;
            case 1:
                size = 29;
                break;
            case 2:
            case 3:
            case 5:
            case 6:
                size = 13;
                break;
            case 4:
                size = 12;
                break;
            case 7:
                size = 20;
                break;
            case 8:
                size = 5;
                break;
            case 9:
            case 10:
                size = 15;
                break;
            default:
                size = 0;
                new StringBuffer().append("Warning: Role.getActionNum() - Unassigned RoleType:").append(roleType).toString();
                break;
        }
        return size;
    }

    /**
     * First data id of each role type's row. Types 8, 9, 7 and 10 also run end to end, covering 28
     * to 32, 33 to 47, 48 to 67 and 68 to 82. Type 5 covers 102 to 114, and type 6's 116 to 128
     * runs straight into type 0's 129 to 163.
     */
    public static final int getFirstDataID(byte roleType) {
        int id;
        switch (roleType) {
            case 0:
                id = 129;
                break;
            case 1:
                id = 292;
                break;
            case 2:
                id = 279;
                break;
            case 3:
                id = 266;
                break;
            case 4:
                id = 254;
                break;
            case 5:
                id = 102;
                break;
            case 6:
                id = 116;
                break;
            case 7:
                id = 48;
                break;
            case 8:
                id = 28;
                break;
            case 9:
                id = 33;
                break;
            case 10:
                id = 68;
                break;
            default:
                id = 0;
                new StringBuffer().append("Warning: Role.getFirstDataID() - Unassigned RoleType:").append(roleType).toString();
                break;
        }
        return id;
    }

    /**
     * Extra cells a target adds to the attacker's front bound in canPush. For every type from 0 to
     * 10 the value matches getForwardBlockNum: 2 for types 0, 1, 7 and 10, and 1 for the rest.
     */
    protected final int getHitBlock() {
        switch (roleType) {
            case 0:
            case 1:
            case 7:
            case 10:
                return 2;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
                return 1;
            default:
                new StringBuffer().append("Warning: Role.getHitBlock() - Unassigned RoleType:").append(roleType).toString();
                return 0;
        }
    }

    /**
     * Percentage used by isStiffened to resist stiffening. Types 0 and 1 get 35 plus eight per
     * point of equipBonus[2], so a bonus of 2 gives 51. Types 2 to 6 pick by roleFeature halved,
     * so feature 7 of type 3 gives index 3 and the value 20; features 10 and up land outside the
     * inner switch and fall back to 0.
     */
    private int getAntiStiffValue() {
        switch (roleType) {
            case 0:
            case 1:
                return 35 + (BattleScreen.equipBonus[2] << 3);
            case 2:
            case 3:
            case 4:
                switch (roleFeature >> 1) {
                    case 0:
                        return 0;
                    case 1:
                        return 6;
                    case 2:
                        return 12;
                    case 3:
                        return 20;
                    case 4:
                        return 25;
                }
                // Reached only when roleFeature >> 1 is outside 0 to 4, so the method ends at the
                // final fallback and returns 0.
                break;
            case 5:
            case 6:
                switch (roleFeature >> 1) {
                    case 0:
                        return 6;
                    case 1:
                        return 12;
                    case 2:
                        return 20;
                    case 3:
                        return 25;
                    case 4:
                        return 33;
                }
                break;
            case 7:
                // Features above 9 are reduced by 10 first. Feature 16 becomes 6, index 3, and
                // hits the default 50; feature 19 becomes 9, index 4, and also gives 50.
                switch ((roleFeature > 9 ? roleFeature - 10 : roleFeature) >> 1) {
                    case 0:
                        return 15;
                    case 1:
                        return 30;
                    case 2:
                        return 40;
                    default:
                        return 50;
                }
            case 8:
                return 75;
            case 9:
                return 40;
            case 10:
                return 60;
            default:
                new StringBuffer().append("Warning: Role.getAntiStiffValue() - Unassigned RoleType:").append(roleType).toString();
                return 0;
        }
        new StringBuffer().append("Warning: Role.getAntiStiffValue() - Unassigned RoleFeature:").append(roleFeature).toString();
        return 0;
    }

    /**
     * True when UiHelper.percentChance fails for the anti-stiff value. Types 0 and 1 roll against
     * the raw value; all other types roll against scaleByDifficultyClamped(roleType, value, 100).
     */
    protected final boolean isStiffened() {
        return !UiHelper.percentChance(roleType == 0 || roleType == 1 ? getAntiStiffValue() : UiHelper.scaleByDifficultyClamped(roleType, getAntiStiffValue(), 100));
    }

    /**
     * Always checks with behind true, so when frame is -1 the facing test in canReach requires the
     * target to be ahead.
     */
    protected final boolean canAttackAt(Role target) {
        // frame holds param - 1 (set in changeAction), so adding 1 passes the original
        // parameter as extraRange.
        return canReach(true, frame + 1, target);
    }

    /**
     * Equal x positions count as ahead for both facings.
     */
    protected final boolean isAheadOf(Role target) {
        if (facingRight) {
            return target.posX >= posX;
        }
        return target.posX <= posX;
    }

    /**
     * Fails at once for an inactive target or one in a skill. The facing test runs only for
     * extraRange 0: the XOR rejects the target unless isAheadOf(target) equals behind, so behind
     * true demands a target ahead and behind false demands one strictly behind. Both the row test
     * and the column test must then pass.
     */
    protected final boolean canReach(boolean behind, int extraRange, Role target) {
        if (!target.active || target.inSkill) {
            return false;
        }
        if (extraRange == 0 && behind ^ isAheadOf(target)) {
            return false;
        }
        return isInRange(extraRange, target) && canPush(behind, extraRange, target);
    }

    /**
     * The row offset target.row - row must lie between -range(0) and range(2). With extraRange 0,
     * every type except 0 and 1 needs the same row. Types 0 and 1 use their tables instead; type 0
     * in action 33 with extraRange 0 gets 1 and 1, so rows one above through one below.
     */
    protected final boolean isInRange(int extraRange, Role target) {
        if (extraRange == 0) {
            switch (roleType) {
                case 0:
                case 1:
                    break;
                default:
                    return target.row == row;
            }
        }
        return UiHelper.isInRange(target.row - row, -getAttackRange(extraRange, (byte) 0), getAttackRange(extraRange, (byte) 2));
    }

    protected final boolean canPush(boolean behind, int extraRange, Role target) {
        // The x distance in cells is negated when behind differs from facingRight, so a positive
        // value always points along the attack direction. The back bound is range(3) and the front
        // bound is range(1) plus the target's hit block.
        boolean result = UiHelper.isInRange(UiHelper.shiftDown3(target.posX - posX) * ((behind ^ facingRight) ? -1 : 1), -getAttackRange(extraRange, (byte) 3), getAttackRange(extraRange, (byte) 1) + target.getHitBlock());
        // Only roleType 4 also needs a clear path. The call walks forward cell by cell from the
        // current spot, and the check fails unless it lands exactly on target.posX. Only posX is
        // saved, because sideways steps in stepMove change nothing else.
        if (result && roleType == 4) {
            // Walk toward the target to check that nothing blocks the way, then restore the position.
            short saved = posX;
            walkSteps(false, UiHelper.shiftDown3(Math.abs(target.posX - posX)), true);
            if (posX != target.posX) {
                result = false;
            }
            posX = saved;
        }
        return result;
    }

    /**
     * The direction byte selects which bound is returned: 0 and 2 give the rows reachable above
     * and below in isInRange, 1 gives the cells forward and 3 the cells backward in canPush. Types
     * 0 and 1 use per-action tables; every other type uses getEnemyAttackRange.
     */
    protected final int getAttackRange(int extraRange, byte direction) {
        switch (roleType) {
            case 0:
                return getPlayerAttackRange(extraRange, direction);
            case 1:
                return getPlayerAttackRange(extraRange, direction);
            default:
                return getEnemyAttackRange(extraRange, direction);
        }
    }

    /**
     * Splits types 0 and 1 into their own tables; getAttackRange only calls it for those two
     * types.
     */
    private int getPlayerAttackRange(int extraRange, byte direction) {
        switch (roleType) {
            case 0:
                return getKongMingAttackRange(extraRange, direction);
            case 1:
                return getZiLongAttackRange(extraRange, direction);
            default:
                new StringBuffer().append("Warning: Role.getPlayerAttackRange() - Unassigned RoleType:").append(roleType).toString();
                return 0;
        }
    }

    /**
     * Range table for roleType 0, keyed by actionType, then by extraRange, then by direction. Most
     * entries give 1 row up and down, a front reach and a back reach, with 0 for whichever side
     * the action does not cover. Unlisted combinations fall through to the final 0.
     */
    private int getKongMingAttackRange(int extraRange, byte direction) {
        int range;
        switch (actionType) {
            case 13:
                // For action 13, counts 3 and 4 reach backward (7 at count 3, 6 at count 4), and
                // counts 79 and 80 reach forward (4 at count 79, 8 at count 80).
                switch (extraRange) {
                    case 3:
                    case 4:
                        switch (direction) {
                            case 1:
                                range = 0;
                                break;
                            case 3:
                                if (extraRange == 3) {
                                    return 7;
                                }
                                range = 6;
                                break;
                            default:
                                range = 1;
                                break;
                        }
                        return range;
                    case 79:
                    case 80:
                        switch (direction) {
                            case 1:
                                if (extraRange == 79) {
                                    return 4;
                                }
                                range = 8;
                                break;
                            case 3:
                                range = 0;
                                break;
                            default:
                                range = 1;
                                break;
                        }
                        return range;
                    default:
                        // Other counts cycle in blocks of four from 6: count 10 gives (10 - 6) % 4
                        // = 0 and reaches 8 forward, and count 12 gives remainder 2 and reaches 7
                        // backward. Counts below 6 give a negative remainder in Java, e.g. (5 - 6)
                        // % 4 = -1, which matches no case and ends in the fallback 0.
                        switch ((extraRange - 6) % 4) {
                            case 0:
                            case 1:
                                switch (direction) {
                                    case 1:
                                        range = 8;
                                        break;
                                    case 3:
                                        range = 0;
                                        break;
                                    default:
                                        range = 1;
                                        break;
                                }
                                return range;
                            case 2:
                            case 3:
                                switch (direction) {
                                    case 1:
                                        range = 0;
                                        break;
                                    case 3:
                                        range = 7;
                                        break;
                                    default:
                                        range = 1;
                                        break;
                                }
                                return range;
                            default:
                                break;
                        }
                        break;
                }
                break;
            // Actions 33 to 37 only list small counts. Action 33 reaches 6 forward at count 1 and
            // 7 at counts 0 and 2; action 34 reaches 4 at count 3 and 5 at counts 0 and 2. Any
            // other count returns 0.
            case 33:
                switch (extraRange) {
                    case 0:
                    case 1:
                    case 2:
                        switch (direction) {
                            case 1:
                                if (extraRange == 1) {
                                    return 6;
                                }
                                range = 7;
                                break;
                            case 3:
                                range = 0;
                                break;
                            default:
                                range = 1;
                                break;
                        }
                        return range;
                    default:
                        break;
                }
                break;
            case 34:
                switch (extraRange) {
                    case 0:
                    case 2:
                    case 3:
                        switch (direction) {
                            case 1:
                                if (extraRange == 3) {
                                    return 4;
                                }
                                range = 5;
                                break;
                            case 3:
                                range = 0;
                                break;
                            default:
                                range = 1;
                                break;
                        }
                        return range;
                    default:
                        break;
                }
                break;
            case 35:
                switch (extraRange) {
                    case 0:
                    case 2:
                    case 3:
                        switch (direction) {
                            case 1:
                                if (extraRange == 3) {
                                    return 6;
                                }
                                range = 7;
                                break;
                            case 3:
                                range = 0;
                                break;
                            default:
                                range = 1;
                                break;
                        }
                        return range;
                    default:
                        break;
                }
                break;
            // Action 36 switches side by count: counts 0, 1 and 4 reach 7 forward, while counts 2
            // and 3 reach backward, 7 at count 2 and 8 at count 3.
            case 36:
                switch (extraRange) {
                    case 0:
                    case 1:
                    case 4:
                        switch (direction) {
                            case 1:
                                range = 7;
                                break;
                            case 3:
                                range = 0;
                                break;
                            default:
                                range = 1;
                                break;
                        }
                        return range;
                    case 2:
                    case 3:
                        switch (direction) {
                            case 1:
                                range = 0;
                                break;
                            case 3:
                                if (extraRange == 2) {
                                    return 7;
                                }
                                range = 8;
                                break;
                            default:
                                range = 1;
                                break;
                        }
                        return range;
                    default:
                        break;
                }
                break;
            // Action 37 reaches furthest: 15 forward at counts 0 and 2, 10 at count 3 and 9 at
            // count 4.
            case 37:
                switch (extraRange) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                        switch (direction) {
                            case 1:
                                if (extraRange == 3) {
                                    return 10;
                                }
                                if (extraRange == 4) {
                                    return 9;
                                }
                                range = 15;
                                break;
                            case 3:
                                range = 0;
                                break;
                            default:
                                range = 1;
                                break;
                        }
                        return range;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Also reached for any actionType not listed above.
        new StringBuffer().append("Warning: Role.getKongMingAttackRange() - Unassigned ActionCount:").append(extraRange).append(",").append(actionType).toString();
        return 0;
    }

    /**
     * Range table for roleType 1, built like the roleType 0 one but with different numbers. An
     * unlisted actionType returns 0 at once, while an unlisted count for a listed action ends at
     * the fallback below.
     */
    private int getZiLongAttackRange(int extraRange, byte direction) {
        int range;
        switch (actionType) {
            case 13:
                switch (extraRange) {
                    case 3:
                    case 4:
                        switch (direction) {
                            case 1:
                                // Count 3 gives 12 - 3 = 9 cells forward and count 4 gives 8.
                                range = 12 - extraRange;
                                break;
                            case 3:
                                range = 0;
                                break;
                            default:
                                range = 1;
                                break;
                        }
                        return range;
                    // Counts 78 and 79 both reach 9 back; 78 also reaches 5 forward, while 79
                    // reaches 0 forward.
                    case 78:
                    case 79:
                        switch (direction) {
                            case 1:
                                if (extraRange == 78) {
                                    return 5;
                                }
                                range = 0;
                                break;
                            case 3:
                                range = 9;
                                break;
                            default:
                                range = 1;
                                break;
                        }
                        return range;
                    default:
                        // Other counts cycle in threes from 6. Remainder 0, e.g. count 9, reaches
                        // 2 rows up, 1 down and 7 cells both forward and back; remainder 1, e.g.
                        // count 10, reaches 10 forward and 5 back; remainder 2 swaps the row reach
                        // to 1 up and 2 down. Counts below 6 give a negative remainder and end at
                        // the fallback 0.
                        switch ((extraRange - 6) % 3) {
                            case 0:
                                switch (direction) {
                                    case 0:
                                        range = 2;
                                        break;
                                    case 2:
                                        range = 1;
                                        break;
                                    default:
                                        range = 7;
                                        break;
                                }
                                return range;
                            case 1:
                                switch (direction) {
                                    case 1:
                                        range = 10;
                                        break;
                                    case 3:
                                        range = 5;
                                        break;
                                    default:
                                        range = 1;
                                        break;
                                }
                                return range;
                            case 2:
                                switch (direction) {
                                    case 0:
                                        range = 1;
                                        break;
                                    case 2:
                                        range = 2;
                                        break;
                                    default:
                                        range = 7;
                                        break;
                                }
                                return range;
                            default:
                                break;
                        }
                        break;
                }
                break;
            case 33:
                switch (extraRange) {
                    case 0:
                    case 1:
                    case 2:
                        switch (direction) {
                            case 1:
                                // Count 2 reaches 9 forward; counts 0 and 1 reach 10.
                                range = 10 + (extraRange == 2 ? -1 : 0);
                                break;
                            case 3:
                                range = 0;
                                break;
                            default:
                                range = 1;
                                break;
                        }
                        return range;
                    default:
                        break;
                }
                break;
            case 34:
                switch (extraRange) {
                    case 0:
                    case 2:
                        switch (direction) {
                            case 1:
                                range = 11;
                                break;
                            case 3:
                                range = 0;
                                break;
                            default:
                                range = 1;
                                break;
                        }
                        return range;
                    default:
                        break;
                }
                break;
            case 35:
                switch (extraRange) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                        switch (direction) {
                            case 1:
                                // Action 35 reaches 18 forward at count 0, 6 at count 2, and 11 at
                                // counts 3 and 4.
                                if (extraRange == 2) {
                                    return 6;
                                }
                                if (extraRange == 0) {
                                    return 18;
                                }
                                range = 11;
                                break;
                            case 3:
                                range = 0;
                                break;
                            default:
                                range = 1;
                                break;
                        }
                        return range;
                    default:
                        break;
                }
                break;
            // At counts 0 and 2, action 36 reaches 2 rows up and covers both sides: 10 forward and
            // 9 back at count 0, 11 forward and 8 back at count 2. Counts 3 and 4 reach 11
            // backward with 0 rows up, and only count 3 also reaches 6 forward.
            case 36:
                switch (extraRange) {
                    case 0:
                    case 2:
                        switch (direction) {
                            case 0:
                                range = 2;
                                break;
                            case 1:
                                range = 11 + (extraRange == 0 ? -1 : 0);
                                break;
                            case 3:
                                range = 8 + (extraRange == 0 ? 1 : 0);
                                break;
                            default:
                                range = 1;
                                break;
                        }
                        return range;
                    case 3:
                    case 4:
                        switch (direction) {
                            case 0:
                                range = 0;
                                break;
                            case 1:
                                if (extraRange == 3) {
                                    return 6;
                                }
                                range = 0;
                                break;
                            case 3:
                                range = 11;
                                break;
                            default:
                                range = 1;
                                break;
                        }
                        return range;
                    default:
                        break;
                }
                break;
            case 37:
                switch (extraRange) {
                    case 0:
                    case 2:
                    case 3:
                        switch (direction) {
                            case 1:
                                range = 11;
                                break;
                            case 3:
                                range = 0;
                                break;
                            default:
                                range = 1;
                                break;
                        }
                        return range;
                    default:
                        break;
                }
                break;
            default:
                range = 0;
                new StringBuffer().append("Warning: Role.getZiLongAttackRange() - Unassigned RoleAction:").append(actionType).toString();
                return range;
        }
        new StringBuffer().append("Warning: Role.getZiLongAttackRange() - Unassigned ActionCount:").append(extraRange).toString();
        return 0;
    }

    /**
     * Ranges for every type other than 0 and 1. Types 2 to 4 get 0 for directions 0 and 2, so even
     * with a nonzero count they can only hit targets on their own row.
     */
    private int getEnemyAttackRange(int extraRange, byte direction) {
        int range;
        switch (roleType) {
            case 2:
            case 3:
            case 4:
                switch (direction) {
                    case 1:
                        switch (roleType) {
                            case 2:
                                range = 6;
                                break;
                            case 3:
                                // Type 3 reaches 6 for features below 4 and 7 from feature 4 up.
                                if (roleFeature < 4) {
                                    return 6;
                                }
                                return 7;
                            case 4:
                                range = bowRange;
                                break;
                            default:
                                range = 0;
                                new StringBuffer().append("Warning: Role.getEnemyAttackRange() - Unassigned RoleType").append(roleType).toString();
                                break;
                        }
                        return range;
                    case 3:
                        switch (roleType) {
                            case 4:
                                // A back bound of -3 makes canPush's window run from 3 to bowRange
                                // plus the target's hit block, so a type 4 role cannot hit a
                                // target less than three cells in front of it.
                                range = -3;
                                break;
                            default:
                                range = 0;
                                break;
                        }
                        return range;
                    default:
                        return 0;
                }
            case 5:
            case 6:
                switch (direction) {
                    case 1:
                        switch (roleType) {
                            case 5:
                                range = 10;
                                break;
                            case 6:
                                range = 8;
                                break;
                            default:
                                range = 0;
                                new StringBuffer().append("Warning: Role.getEnemyAttackRange() - Unassigned RoleType").append(roleType).toString();
                                break;
                        }
                        return range;
                    case 3:
                        return 0;
                    default:
                        return 1;
                }
            case 7:
                // Count 0 uses a fixed 10 forward. Nonzero counts depend on the action, and
                // actions other than 32 and 39 to 42 fall through to the fallback 0.
                if (extraRange == 0) {
                    switch (direction) {
                        case 1:
                            return 10;
                        case 3:
                            return 0;
                        default:
                            return 1;
                    }
                }
                switch (actionType) {
                    case 32:
                    case 39:
                    case 40:
                        switch (direction) {
                            case 1:
                                return 10;
                            case 3:
                                return 0;
                            default:
                                return 1;
                        }
                    case 41:
                        switch (direction) {
                            case 1:
                                return 5;
                            case 3:
                                return 14;
                            default:
                                return 1;
                        }
                    // Let D be Enemy.getDelayFactor(roleType). Forward, count D + 1 reaches 9,
                    // counts accepted by isWithinStep around D + 3 reach 0, and other counts reach
                    // 10. Backward, the reach is 11 at D + 3, 10 at D + 4 and 0 otherwise.
                    case 42:
                        switch (direction) {
                            case 1:
                                if (extraRange == Enemy.getDelayFactor(roleType) + 1) {
                                    return 9;
                                }
                                if (UiHelper.isWithinStep(extraRange, Enemy.getDelayFactor(roleType) + 3, 1)) {
                                    return 0;
                                }
                                return 10;
                            case 3:
                                if (extraRange == Enemy.getDelayFactor(roleType) + 3) {
                                    return 11;
                                }
                                if (extraRange == Enemy.getDelayFactor(roleType) + 4) {
                                    return 10;
                                }
                                return 0;
                            default:
                                return 1;
                        }
                }
                break;
            case 8:
                switch (direction) {
                    case 1:
                        // Type 8 reaches 5 forward at count 0 or during action 32, and 3
                        // otherwise, whatever the action.
                        if (extraRange == 0 || actionType == 32) {
                            return 5;
                        }
                        return 3;
                    case 3:
                        return 0;
                    default:
                        return 1;
                }
            case 9:
                if (extraRange == 0) {
                    switch (direction) {
                        case 1:
                            return 7;
                        case 3:
                            return 0;
                        default:
                            return 1;
                    }
                }
                switch (actionType) {
                    case 32:
                        switch (direction) {
                            case 1:
                                return 7;
                            case 3:
                                return 0;
                            default:
                                return 1;
                        }
                    case 40:
                        switch (direction) {
                            case 1:
                                // Action 40 of type 9 reaches 7 forward while the count is at most
                                // 2D + 2, with D from Enemy.getDelayFactor, and 8 after that; D =
                                // 3 gives 7 up to count 8.
                                if (extraRange <= (Enemy.getDelayFactor(roleType) << 1) + 2) {
                                    return 7;
                                }
                                return 8;
                            case 3:
                                return 0;
                            default:
                                return 1;
                        }
                }
                break;
            case 10:
                if (extraRange == 0) {
                    switch (direction) {
                        case 1:
                            return 8;
                        case 3:
                            return 0;
                        default:
                            return 1;
                    }
                }
                switch (actionType) {
                    case 32:
                        switch (direction) {
                            case 1:
                                if (extraRange == 5) {
                                    return 7;
                                }
                                return 8;
                            case 3:
                                return 0;
                            default:
                                return 1;
                        }
                    case 40:
                        switch (direction) {
                            case 1:
                                // Action 40 of type 10 reaches 7 at counts 34 and 35 and the count
                                // minus 28 otherwise, so count 36 gives 8 and count 40 gives 12.
                                switch (extraRange) {
                                    case 34:
                                    case 35:
                                        range = 7;
                                        break;
                                    default:
                                        range = extraRange + 8 - 36;
                                        break;
                                }
                                return range;
                            case 3:
                                return 0;
                            default:
                                return 1;
                        }
                }
                break;
            default:
                new StringBuffer().append("Warning: Role.getEnemyAttackRange() - Unassigned RoleType").append(roleType).toString();
                return 0;
        }
        new StringBuffer().append("Warning: Role.getEnemyAttackRange() - Unassigned ActionCount:").append(extraRange).toString();
        return 0;
    }

    /**
     * Maximum HP by role type and feature. Types 0 and 1 are not listed and fall to the default 0,
     * and type 9 has one value for every feature. In type 7, features 9 and 19 share 115500,
     * feature 16 gives 40500, and features 10 to 15, 17 and 18 end at the fallback 0.
     */
    protected final int getHPValue() {
        switch (roleType) {
            case 2:
                switch (roleFeature) {
                    case 0:
                        return 960;
                    case 1:
                        return 1200;
                    case 2:
                        return 1480;
                    case 3:
                        return 2000;
                    case 4:
                        return 2480;
                    case 5:
                        return 3040;
                    case 6:
                        return 4000;
                    case 7:
                        return 5600;
                    case 8:
                        return 7200;
                    case 9:
                        return 9000;
                }
                break;
            case 3:
                switch (roleFeature) {
                    case 0:
                        return 1080;
                    case 1:
                        return 1350;
                    case 2:
                        return 1660;
                    case 3:
                        return 2250;
                    case 4:
                        return 2790;
                    case 5:
                        return 3420;
                    case 6:
                        return 4500;
                    case 7:
                        return 6300;
                    case 8:
                        return 8100;
                    case 9:
                        return 10500;
                }
                break;
            case 4:
                switch (roleFeature) {
                    case 0:
                        return 840;
                    case 1:
                        return 1050;
                    case 2:
                        return 1295;
                    case 3:
                        return 1750;
                    case 4:
                        return 2170;
                    case 5:
                        return 2660;
                    case 6:
                        return 3500;
                    case 7:
                        return 4900;
                    case 8:
                        return 6300;
                    case 9:
                        return 8000;
                }
                break;
            case 5:
                switch (roleFeature) {
                    case 0:
                        return 3240;
                    case 1:
                        return 4050;
                    case 2:
                        return 4980;
                    case 3:
                        return 6750;
                    case 4:
                        return 8370;
                    case 5:
                        return 10200;
                    case 6:
                        return 13500;
                    case 7:
                        return 18900;
                    case 8:
                        return 24300;
                    case 9:
                        return 31500;
                }
                break;
            case 6:
                switch (roleFeature) {
                    case 0:
                        return 2520;
                    case 1:
                        return 3150;
                    case 2:
                        return 3880;
                    case 3:
                        return 5250;
                    case 4:
                        return 6500;
                    case 5:
                        return 8000;
                    case 6:
                        return 10500;
                    case 7:
                        return 14700;
                    case 8:
                        return 18900;
                    case 9:
                        return 24000;
                }
                break;
            case 7:
                switch (roleFeature) {
                    case 0:
                        return 10800;
                    case 1:
                        return 13500;
                    case 2:
                        return 16600;
                    case 3:
                        return 22500;
                    case 4:
                        return 27900;
                    case 5:
                        return 34200;
                    case 6:
                        return 45000;
                    case 7:
                        return 63000;
                    case 8:
                        return 97000;
                    case 9:
                    case 19:
                        return 115500;
                    case 16:
                        return 40500;
                }
                break;
            case 8:
                switch (roleFeature) {
                    case 0:
                        return 72000;
                    case 1:
                        return 94500;
                }
                break;
            case 9:
                return 27400;
            case 10:
                switch (roleFeature) {
                    case 0:
                        return 81000;
                    case 1:
                        return 105000;
                }
                break;
            default:
                new StringBuffer().append("Warning: Role.getHPValue() - Unassigned RoleType:").append(roleType).toString();
                return 0;
        }
        new StringBuffer().append("Warning: Role.getHPValue() - Unassigned RoleFeature:").append(roleFeature).toString();
        return 0;
    }

    /**
     * Damage this role deals to target. Player types use the weapon attack as is; other types pass
     * their table value through scaleByDifficulty. The level gap times getRoleVal and this role's
     * level times randomRange(1, 10) are then added, and the result never drops below 1.
     */
    protected final int calcDamage(Role target) {
        int atk;
        switch (roleType) {
            case 0:
            case 1:
                atk = getDamageValue();
                break;
            default:
                // Enemy damage is scaled by kind. It is halved first for roles 7 to 10 when
                // currentScreen is 5 and difficulty is 0.
                atk = UiHelper.scaleByDifficulty(roleType, getDamageValue() >> (MainScreen.currentScreen == 5 && MainMenuScreen.difficulty == 0 && UiHelper.isInRange(roleType, 7, 10) ? 1 : 0));
                break;
        }
        // Type 0 with weaponAttack 200 and weapon level 3, against a type 2 target of feature 4
        // (level 5), gives 200 + (3 - 5) * 22 + 3 * r, so a roll of 1 yields 159. A level below
        // the target's lowers the result, and an unknown type's roleVal of -1 flips the sign of
        // that term.
        int adjustedDef = atk + (getLevel(this) - getLevel(target)) * getRoleVal() + getLevel(this) * UiHelper.randomRange(1, 10);
        return Math.max(1, adjustedDef);
    }

    /**
     * Damage per level of difference in calcDamage. It is fixed for most types, chosen by feature
     * for types 2 to 4, and -1 when nothing matches.
     */
    private int getRoleVal() {
        switch (roleType) {
            case 0:
                return 22;
            case 1:
                return 20;
            case 2:
                switch (roleFeature) {
                    case 0:
                        return 15;
                    case 1:
                        return 18;
                    case 2:
                        return 22;
                    case 3:
                        return 30;
                    case 4:
                        return 37;
                    case 5:
                        return 45;
                    case 6:
                        return 55;
                    case 7:
                        return 67;
                    case 8:
                        return 81;
                    case 9:
                        return 91;
                }
                break;
            case 3:
                switch (roleFeature) {
                    case 0:
                        return 16;
                    case 1:
                        return 19;
                    case 2:
                        return 24;
                    case 3:
                        return 33;
                    case 4:
                        return 41;
                    case 5:
                        return 50;
                    case 6:
                        return 65;
                    case 7:
                        return 75;
                    case 8:
                        return 95;
                    case 9:
                        return 108;
                }
                break;
            case 4:
                switch (roleFeature) {
                    case 0:
                        return 14;
                    case 1:
                        return 17;
                    case 2:
                        return 20;
                    case 3:
                        return 28;
                    case 4:
                        return 34;
                    case 5:
                        return 41;
                    case 6:
                        return 53;
                    case 7:
                        return 60;
                    case 8:
                        return 72;
                    case 9:
                        return 80;
                }
                break;
            case 5:
                return 20;
            case 6:
                return 15;
            case 7:
            case 8:
            case 9:
            case 10:
                return 30;
            default:
                new StringBuffer().append("Warning: Role.getRoleVal() - Unassigned RoleType:").append(roleType).toString();
                return -1;
        }
        new StringBuffer().append("Warning: Role.getRoleVal() - Unassigned RoleFeature:").append(roleFeature).toString();
        return -1;
    }

    /**
     * Base attack before the level terms. Types 0 and 1 share BattleScreen.weaponAttack; the
     * others read their own feature table. In type 7, features 6 and 16 share 2400 and feature 19
     * gives 5500.
     */
    private short getDamageValue() {
        switch (roleType) {
            case 0:
                return BattleScreen.weaponAttack;
            case 1:
                return BattleScreen.weaponAttack;
            case 2:
                switch (roleFeature) {
                    case 0:
                        return 107;
                    case 1:
                        return 128;
                    case 2:
                        return 157;
                    case 3:
                        return 245;
                    case 4:
                        return 300;
                    case 5:
                        return 365;
                    case 6:
                        return 530;
                    case 7:
                        return 670;
                    case 8:
                        return 900;
                    case 9:
                        return 1100;
                }
                break;
            case 3:
                switch (roleFeature) {
                    case 0:
                        return 115;
                    case 1:
                        return 138;
                    case 2:
                        return 170;
                    case 3:
                        return 270;
                    case 4:
                        return 330;
                    case 5:
                        return 400;
                    case 6:
                        return 600;
                    case 7:
                        return 750;
                    case 8:
                        return 1050;
                    case 9:
                        return 1300;
                }
                break;
            case 4:
                switch (roleFeature) {
                    case 0:
                        return 100;
                    case 1:
                        return 120;
                    case 2:
                        return 145;
                    case 3:
                        return 225;
                    case 4:
                        return 275;
                    case 5:
                        return 330;
                    case 6:
                        return 480;
                    case 7:
                        return 600;
                    case 8:
                        return 800;
                    case 9:
                        return 970;
                }
                break;
            case 5:
                switch (roleFeature) {
                    case 0:
                        return 345;
                    case 1:
                        return 414;
                    case 2:
                        return 510;
                    case 3:
                        return 810;
                    case 4:
                        return 900;
                    case 5:
                        return 1200;
                    case 6:
                        return 1800;
                    case 7:
                        return 2250;
                    case 8:
                        return 3150;
                    case 9:
                        return 3900;
                }
                break;
            case 6:
                switch (roleFeature) {
                    case 0:
                        return 300;
                    case 1:
                        return 360;
                    case 2:
                        return 435;
                    case 3:
                        return 675;
                    case 4:
                        return 825;
                    case 5:
                        return 990;
                    case 6:
                        return 1440;
                    case 7:
                        return 1800;
                    case 8:
                        return 2400;
                    case 9:
                        return 2900;
                }
                break;
            case 7:
                switch (roleFeature) {
                    case 0:
                        return 460;
                    case 1:
                        return 550;
                    case 2:
                        return 680;
                    case 3:
                        return 1080;
                    case 4:
                        return 1300;
                    case 5:
                        return 1600;
                    case 6:
                    case 16:
                        return 2400;
                    case 7:
                        return 2800;
                    case 8:
                        return 4500;
                    case 9:
                        return 5800;
                    case 19:
                        return 5500;
                }
                break;
            case 8:
                switch (roleFeature) {
                    case 0:
                        return 3500;
                    case 1:
                        return 4300;
                }
                break;
            case 9:
                return 1500;
            case 10:
                switch (roleFeature) {
                    case 0:
                        return 4000;
                    case 1:
                        return 5000;
                }
                break;
            default:
                new StringBuffer().append("Warning: Role.getDamageValue() - Unassigned RoleType:").append(roleType).toString();
                return 0;
        }
        new StringBuffer().append("Warning: Role.getDamageValue() - Unassigned RoleFeature:").append(roleFeature).toString();
        return 0;
    }

    /**
     * Level used by calcDamage on both sides. Player types read the level of the weapon in the
     * current slot, and types 2 to 6 are feature + 1, so 1 to 10. Type 7 maps features above 9 to
     * feature - 9, so 16 gives 7 and 19 gives 10. Types 8 and 10 are feature + 9, and type 9 is
     * fixed at 6.
     */
    private static int getLevel(Role r) {
        switch (r.roleType) {
            case 0:
                return BattleScreen.weaponLevels[BattleScreen.weaponSlot];
            case 1:
                return BattleScreen.weaponLevels[BattleScreen.weaponSlot];
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return r.roleFeature + 1;
            case 7:
                int level;
                byte role = r.roleFeature;
                if (r.roleFeature > 9) {
                    level = role - 9;
                } else {
                    level = role + 1;
                }
                return level;
            case 8:
            case 10:
                return r.roleFeature + 9;
            case 9:
                return 6;
            default:
                new StringBuffer().append("Warning: Role.getLevel() - Unassigned RoleType:").append(r.roleType).toString();
                return -1;
        }
    }

    /**
     * Frees cached action rows. With useOnLoad false, every loaded row except the player's role
     * type is released and nulled, and initActionData rebuilds it on next use. With useOnLoad
     * true, the loop skips every row and both tables are set to null, so initTables must run again
     * before any row is built.
     */
    public static final void clearCache(boolean useOnLoad) {
        // The action data of the current player's role type is kept unless everything is released.
        byte index = BattleScene.battleField.roleType;
        for (int i = 0; i < actionData.length; i++) {
            if (actionData[i] == null || useOnLoad || index == i) {
                continue;
            }
            for (int j = 0; j < actionData[i].length; j++) {
                // Each group is released before its slot is cleared, and the row itself is nulled
                // last so initActionData sees it as unbuilt.
                actionData[i][j].release();
                actionData[i][j] = null;
            }
            actionData[i] = null;
        }
        if (useOnLoad) {
            actionData = null;
            firstIds = null;
        }
    }

    /**
     * Draws through drawAction with fixed values: first flag true, second value 0, no quick
     * repeat, sound enabled, and all five trailing values 127.
     */
    protected final void attackLocal(boolean span, int skill, boolean loop) {
        drawAction(true, 0, false, -1, false, 0, true, 127, 127, 127, 127, 127);
    }

    /**
     * The attack wrappers all reach drawAction with sound enabled, and pass 127 for each trailing
     * value they do not supply; this one forwards repeat, skill, shift and width.
     */
    protected final void attackAt(boolean repeat, int skill, boolean shift, boolean sound, int width) {
        drawAction(repeat, skill, false, -1, shift, 0, true, width, 127, 127, 127, 127);
    }

    /**
     * Forwards center as the first flag, and width, top and bottom as the first three trailing
     * values.
     */
    protected final void attackBox(boolean center, int skill, boolean shift, boolean invert, int width, int top, int bottom) {
        drawAction(center, skill, false, -1, shift, 0, true, width, top, bottom, 127, 127);
    }

    /**
     * Forwards x, y, z and depth as the first four trailing values; only the last stays 127.
     */
    protected final void attackArea(boolean repeat, int skill, boolean shift, boolean invert, int x, int y, int z, int depth) {
        drawAction(repeat, skill, false, -1, shift, 0, true, x, y, z, depth, 127);
    }

    /**
     * The only wrapper that fills all five trailing values, with inStiff as the last.
     */
    protected final void attackSpan(boolean repeat, int skill, boolean sX, boolean sY, int x, int y, int z, int depth, int inStiff) {
        drawAction(repeat, skill, false, -1, sX, 0, true, x, y, z, depth, inStiff);
    }

    /**
     * The only wrapper that passes a nonzero repeat delay, fixed at 30.
     */
    protected final void attackTimed(boolean repeat, int skill, boolean shift, int duration, boolean pause, int width) {
        drawAction(repeat, skill, false, -1, shift, 30, true, width, 127, 127, 127, 127);
    }

    /**
     * The only wrapper that sets quickRepeat and supplies a stiffVal, taken from
     * flaggedPaletteOrder; its first flag is false and its second value is 0.
     */
    protected final void attackQuick(int flaggedPaletteOrder, boolean quickRepeat, int width, int extra) {
        drawAction(false, 0, true, flaggedPaletteOrder, false, 0, true, width, extra, 127, 127, 127);
    }

    /**
     * Central attack dispatch: looks up this role's ImageGroup by actionId minus the role's first
     * data id, so actionId must lie in [firstIds[roleType], firstIds[roleType] +
     * getActionNum(roleType)); e.g. roleType 0 with actionId 133 uses slot 4. The draw x is
     * mirrored by facing (posX + anchorX when facing right, posX - anchorX otherwise) and y is
     * lifted by moveState.
     */
    private void drawAction(boolean leftSide, int attackWidth, boolean quickRepeat, int stiffVal, boolean repeat, int repeatDelay, boolean enableSound, int w, int a, int t, int e, int totalWidth) {
        // A row not yet built by initActionData throws NullPointerException here, and an actionId
        // outside the role's range throws ArrayIndexOutOfBoundsException.
        actionData[roleType][actionId - firstIds[roleType]].drawFlagged(leftSide, attackWidth, quickRepeat, stiffVal, repeat, false, posX + (facingRight ? anchorX : -anchorX), posY + anchorY - moveState, facingRight ? 40 : 36, facingRight ? 0 : 2, repeatDelay, enableSound, w, a, t, e, totalWidth, roleType);
    }

    /**
     * Raises the subclass event for id with parameter 0 and changes no fields of this class.
     */
    protected final void playAction(byte id) {
        triggerEvent(id, 0);
    }

    /**
     * Switches to action id and applies its side effects. The checks for ids 38 and 47 read the
     * previous actionType, so they must stay before the assignment below.
     */
    protected final void changeAction(byte id, int param) {
        // frame keeps param - 1, which canAttackAt adds back; param 0 therefore stores -1.
        frame = (short) --param;
        if (id == 38) {
            if (actionType != 8) {
                comboCount = 0;
            }
        }
        // Entering action 47 from any action but 26 sets the sprite in Mud.firstSlot to type 21
        // for this role's slot.
        if (id == 47) {
            if (actionType != 26) {
                BattleScene.sprites[Mud.firstSlot].setType((byte) 21, slotIndex);
            }
        }
        actionType = id;
        // Ids 26 and 47 fall into the default branch after the ammo reset. Id 26 lies in the 6 to
        // 26 band and sets inSkill, while 47 does not. Id 12 sets inSkill but leaves effectTimer,
        // id 13 sets inSkill and stops effectTimer, and ids outside the band other than 30 leave
        // inSkill as it was.
        switch (id) {
            case 26:
            case 47:
                if (BattleScene.battleField.pendingAction == 2) {
                    ammo = 0;
                }
                // falls through
            default:
                if (UiHelper.isInRange(actionType, 6, 26)) {
                    inSkill = true;
                    if (actionType >= 13) {
                        effectTimer = -1;
                    }
                }
                break;
            case 30:
                inSkill = false;
                break;
        }
        // Action 7 with no hp left ends the fight for the player roles; for other roles it
        // hands over to onDefeated.
        if (actionType == 7) {
            if (hp <= 0) {
                switch (roleType) {
                    case 0:
                    case 1:
                        BattleScene.triggerEvent((byte) 0);
                        return;
                    default:
                        onDefeated();
                        break;
                }
            }
        }
    }

    /**
     * Defeat reaction for non-player roles. Types 5 and 6 raise BattleScene event 1 only while
     * currentScreen is 5, types 7 to 10 raise event 2, and types 2 to 4 raise nothing.
     */
    protected final void onDefeated() {
        if (UiHelper.isInRange(roleType, 5, 10)) {
            switch (roleType) {
                case 5:
                case 6:
                    if (MainScreen.currentScreen == 5) {
                        BattleScene.triggerEvent((byte) 1);
                        return;
                    }
                    break;
                default:
                    BattleScene.triggerEvent((byte) 2);
                    break;
            }
        }
    }

    /**
     * Moves amount cells of 8 pixels in direction 0 up, 1 right, 2 down or 3 left. Vertical steps
     * also update row so it stays in line with posY; horizontal steps change only posX. Zero or
     * negative amounts do nothing, and no map check is made here.
     */
    protected final void stepMove(byte direction, int amount) {
        for (int i = 0; i < amount; i++) {
            switch (direction) {
                case 0:
                    posY -= 8;
                    row--;
                    break;
                case 1:
                    posX += 8;
                    break;
                case 2:
                    posY += 8;
                    row++;
                    break;
                case 3:
                    posX -= 8;
                    break;
            }
        }
    }

    protected final void step(byte direction) {
        stepMove(direction, 1);
    }

    /**
     * One step via walkSteps; allowed true picks the backward direction and allowed false the
     * forward one.
     */
    protected final void walk(boolean allowed) {
        walkSteps(allowed, 1, false);
    }

    /**
     * direction true checks and moves up; false checks and moves down.
     */
    protected final void moveOrTurn(boolean direction) {
        // The loop body runs once, and moves 8 pixels vertically only if isBlockedVertical reports the
        // way open.
        for (int n = 0; n < 1; n++) {
            if (isBlockedVertical(direction)) {
                return;
            }
            stepMove(direction ? (byte) 0 : (byte) 2, 1);
        }
    }

    /**
     * Takes up to steps cells and stops at the first blocked one. strict becomes tryStep's first
     * argument, which picks the side: false moves forward along facingRight, true moves backward.
     * reverse becomes its second argument, which only goes on to BattleScene.isObstacle.
     */
    private void walkSteps(boolean strict, int steps, boolean reverse) {
        for (int i = 0; i < steps; i++) {
            if (!tryStep(strict, reverse)) {
                return;
            }
        }
    }

    /**
     * Like walk, allowed true walks backward.
     */
    protected final void walkOn(boolean allowed, int steps) {
        walkSteps(allowed, steps, false);
    }

    /**
     * Because isBlockedSideways returns true when blocked, a true result here means the step was taken.
     * The step goes right when facingRight differs from reverse, otherwise left.
     */
    private boolean tryStep(boolean reverse, boolean allowBlocked) {
        // The checked edge is the back edge 3 when reverse is true and the front edge 1 otherwise,
        // matching the step direction chosen below.
        if (isBlockedSideways(reverse, allowBlocked)) {
            return false;
        }
        stepMove(facingRight ^ reverse ? (byte) 1 : (byte) 3, 1);
        return true;
    }

    /**
     * Per-frame effects of actions 7 and 10, keyed by effId. Every branch of action 7 returns, so
     * it never runs into the action 10 code, and other actions do nothing.
     */
    protected final void updateState(int effId) {
        switch (actionType) {
            case 7:
                // Frames 1 to 4 take a knockback step. Passing facingRight ^ reversed makes
                // tryStep move in direction facingRight ^ facingRight ^ reversed, which is right
                // when reversed is true and left when it is false.
                if (UiHelper.isInRange(effId, 1, 4)) {
                    tryStep(facingRight ^ reversed, false);
                }

                // moveState goes to at least 6 on frame 1, 9 on frame 2, 6 on frame 3 and 0 on
                // frame 4, so the role is drawn higher and then back on the ground.
                switch (effId) {
                    case 1:
                        moveState = (byte) Math.max(6, moveState);
                        return;
                    case 2:
                        moveState = 9;
                        return;
                    case 3:
                        moveState = 6;
                        return;
                    case 4:
                        moveState = 0;
                        return;
                    default:
                        if (effId >= 5) {
                            // A defeated type 8 role with a negative groupIndex removes itself;
                            // first, if no other unit in slots 10 to 12 is still active, it sets
                            // the sprite in Mud.secondSlot to type 102. Any other role raises
                            // event 10 instead, on each call from frame 5 on.
                            if (roleType == 8 && hp <= 0 && groupIndex < 0) {
                                int count = 1;
                                // count starts at 1 and drops to 0 at the first other active unit
                                // in slots 10 to 12.
                                for (int i = 10; i < 13; i++) {
                                    if (i != slotIndex && BattleScene.units[i].active) {
                                        count = 0;
                                        break;
                                    }
                                }
                                if (count != 0) {
                                    BattleScene.sprites[Mud.secondSlot].setType((byte) 102, slotIndex);
                                }
                                this.active = false;
                            } else {
                                triggerEvent((byte) 10, 0);
                            }
                        }
                        return;
                }
            // Frame 3 of action 10 starts the battle only for an exhausted roleType 10 on screen
            // 5; frame 6 raises event 30 while hp remains; from frame 16 on the role is
            // deactivated.
            case 10:
                switch (effId) {
                    case 1:
                        moveState = 3;
                        return;
                    case 2:
                        moveState = 2;
                        return;
                    case 3:
                        moveState = 0;
                        if (MainScreen.currentScreen == 5 && roleType == 10 && hp <= 0) {
                            BattleScene.winChapter();
                        }
                        return;
                    case 6:
                        if (hp > 0) {
                            triggerEvent((byte) 30, 0);
                        }
                        return;
                    default:
                        if (effId >= 16) {
                            this.active = false;
                        }
                        return;
                }
        }
    }

    /**
     * Starting from effectTimer 0, the fourth call raises it to 4, which passes 3, so it resets to
     * -1 and inSkill clears; at -1 the call does nothing.
     */
    protected final void tickEffect() {
        if (effectTimer >= 0) {
            if (++effectTimer > 3) {
                effectTimer = -1;
                inSkill = false;
            }
        }
    }

    /**
     * Map index under the role, with pixel positions shifted down to map units. Off-map positions return
     * -4; edge 2 samples one unit higher.
     */
    public final int getGridIndex(byte edge) {
        // Row-major index into the loaded map window; with offsets 0, mapWidth 30, x 5 and y 4 it
        // returns 4 * 30 + 5 = 125.
        int x = UiHelper.shiftDown3(posX);
        if (!UiHelper.isInRange(x, BattleScene.offsetX, BattleScene.offsetX + BattleScene.mapWidth - 1)) {
            return -4;
        }
        int y = UiHelper.shiftDown3(posY) - (edge == 2 ? 1 : 0);
        if (!UiHelper.isInRange(y, BattleScene.offsetY, BattleScene.offsetY + BattleScene.mapHeight - 1)) {
            return -4;
        }
        return (y - BattleScene.offsetY) * BattleScene.mapWidth + x - BattleScene.offsetX;
    }

    // Returns the map index next to the role on the given edge; negative values mark positions off the map or outside the loaded area.
    private int getNextGridIndex(byte edge) {
        // Result codes: 0 or more is an index in the loaded window; -1 comes from the per-edge
        // checks below; -2 is a cell outside the area; -3 is a cell inside the area whose other
        // axis lies in the window; -4 is anything else.
        int x = UiHelper.shiftDown3(posX);
        // y is one unit above the shifted-down position except for edge 2. Edges 0 and 2 start from the
        // back of the role's body, and the returned x spans the full block width.
        int y = UiHelper.shiftDown3(posY) - (edge == 2 ? 0 : 1);
        boolean valid = true;
        // Take roleType 0 (2 forward, 2 back) at cell x 10 facing right: edge 1 gives 12, edge 3
        // gives 7, and edges 0 and 2 give 8, the leftmost of the four body cells 8 to 11. Facing
        // left, edge 1 gives 7, edge 3 gives 12, and the body start is still 8.
        switch (edge) {
            case 0:
            case 2:
                x -= facingRight ? getBackwardBlockNum(roleType) : getForwardBlockNum(roleType);
                valid = false;
                break;
            case 1:
                x += facingRight ? getForwardBlockNum(roleType) : -(getForwardBlockNum(roleType) + 1);
                break;
            case 3:
                x += facingRight ? -(getBackwardBlockNum(roleType) + 1) : getBackwardBlockNum(roleType);
                break;
        }
        // Edge 0 returns -1 when y reaches areaRows and edge 2 when y is below 0; edges 1 and 3
        // use the x bound that the facing selects.
        switch (edge) {
            case 0:
                if (y >= BattleScene.areaRows) {
                    return -1;
                }
                break;
            case 1:
                if (facingRight ? x < 0 : x >= BattleScene.areaColumns) {
                    return -1;
                }
                break;
            case 2:
                if (y < 0) {
                    return -1;
                }
                break;
            case 3:
                if (facingRight ? x >= BattleScene.areaColumns : x < 0) {
                    return -1;
                }
                break;
        }
        // valid stays true only for the sideways edges. For edges 0 and 2 the start x must leave
        // room for getBlockNum cells, and edge 0 also needs y of at least 1.
        if (!UiHelper.isInRange(x, 0, BattleScene.areaColumns - (valid ? 1 : getBlockNum(roleType))) || !UiHelper.isInRange(y, edge == 0 ? 1 : 0, BattleScene.areaRows - 1)) {
            return -2;
        }
        // Inside both the area and the loaded window, the index is computed as in getGridIndex.
        if (UiHelper.isInRange(x, BattleScene.offsetX, BattleScene.offsetX + BattleScene.mapWidth - (valid ? 1 : getBlockNum(roleType))) && UiHelper.isInRange(y, BattleScene.offsetY, BattleScene.offsetY + BattleScene.mapHeight - 1)) {
            return (y - BattleScene.offsetY) * BattleScene.mapWidth + x - BattleScene.offsetX;
        }
        if (valid ? UiHelper.isInRange(y, BattleScene.offsetY + 1, BattleScene.offsetY + BattleScene.mapHeight - 1) : UiHelper.isInRange(x, BattleScene.offsetX, BattleScene.offsetX + BattleScene.mapWidth - getBlockNum(roleType))) {
            return -3;
        }
        return -4;
    }

    /**
     * Open when the map lookup gives -3 or -1, blocked on -4 or -2. For a real index, it checks
     * that cell and the one a map row below it. The way counts as open as soon as either lies in
     * mapData and is not an obstacle, so only two blocked cells stop the step.
     */
    private boolean isBlockedSideways(boolean behind, boolean leftSide) {
        int index = getNextGridIndex(behind ? (byte) 3 : (byte) 1);
        switch (index) {
            case -4:
            case -2:
                return true;
            case -3:
            case -1:
                return false;
            default:
                for (int i = 0; i < 2; i++, index += BattleScene.mapWidth) {
                    if (UiHelper.isInRange(index, 0, BattleScene.mapData.length - 1) && !BattleScene.isObstacle(index, leftSide)) {
                        return false;
                    }
                }
                break;
        }
        return true;
    }

    protected final boolean isBlockedSideways(boolean right) {
        return isBlockedSideways(right, false);
    }

    /**
     * For a real index, every one of the getBlockNum cells along the row, starting at the body's
     * back, must be inside mapData and not solid; roleType 5 checks 1 + 3 = 4 cells. updateRow is
     * called only when all of them pass.
     */
    private boolean isBlockedVertical(boolean direction) {
        int index = getNextGridIndex(direction ? (byte) 0 : (byte) 2);
        switch (index) {
            case -4:
            case -2:
                return true;
            case -3:
            case -1:
                return false;
            default:
                for (int i = 0, blockNum = getBlockNum(roleType); i < blockNum; i++, index++) {
                    if (!UiHelper.isInRange(index, 0, BattleScene.mapData.length - 1)) {
                        return true;
                    }
                    if (BattleScene.isSolid(index)) {
                        return true;
                    }
                }
                super.updateRow();
                break;
        }
        return false;
    }

    protected final boolean isBlockedUp() {
        return isBlockedVertical(true);
    }

    protected final boolean isBlockedDown() {
        return isBlockedVertical(false);
    }

    /**
     * Cells the body covers from its own cell forward; with getBackwardBlockNum it sets the width
     * used by getNextGridIndex. The values match getHitBlock for each type.
     */
    private static int getForwardBlockNum(byte roleType) {
        int blockNum;
        switch (roleType) {
            case 0:
                blockNum = 2;
                break;
            case 1:
                blockNum = 2;
                break;
            case 2:
                blockNum = 1;
                break;
            case 3:
                blockNum = 1;
                break;
            case 4:
                blockNum = 1;
                break;
            case 5:
                blockNum = 1;
                break;
            case 6:
                blockNum = 1;
                break;
            case 7:
                blockNum = 2;
                break;
            case 8:
                blockNum = 1;
                break;
            case 9:
                blockNum = 1;
                break;
            case 10:
                blockNum = 2;
                break;
            default:
                blockNum = 0;
                new StringBuffer().append("Warning: Role.getForwardBlockNum() - Unassigned RoleType:").append(roleType).toString();
                break;
        }
        return blockNum;
    }

    /**
     * Cells behind the role's own cell; type 5 is the only one at 3, and the rest are at 2.
     */
    protected static final int getBackwardBlockNum(byte roleType) {
        int blockNum;
        switch (roleType) {
            case 0:
                blockNum = 2;
                break;
            case 1:
                blockNum = 2;
                break;
            case 2:
                blockNum = 2;
                break;
            case 3:
                blockNum = 2;
                break;
            case 4:
                blockNum = 2;
                break;
            case 5:
                blockNum = 3;
                break;
            case 6:
                blockNum = 2;
                break;
            case 7:
                blockNum = 2;
                break;
            case 8:
                blockNum = 2;
                break;
            case 9:
                blockNum = 2;
                break;
            case 10:
                blockNum = 2;
                break;
            default:
                blockNum = 0;
                new StringBuffer().append("Warning: Role.getBackwardBlockNum() - Unassigned RoleType").append(roleType).toString();
                break;
        }
        return blockNum;
    }

    /**
     * Full body width in cells: 4 for types 0, 1, 5, 7 and 10, and 3 for the rest.
     */
    private static int getBlockNum(byte roleType) {
        return getForwardBlockNum(roleType) + getBackwardBlockNum(roleType);
    }

    /**
     * Backward minus forward: 0 for types 0, 1, 7 and 10, 2 for type 5, and 1 for every other
     * type.
     */
    protected static final int getBlockDiff(byte roleType) {
        return getBackwardBlockNum(roleType) - getForwardBlockNum(roleType);
    }

    /**
     * The larger of the two counts: 3 for type 5 and 2 for every other type.
     */
    protected static final int getBlockMax(byte roleType) {
        return Math.max(getBackwardBlockNum(roleType), getForwardBlockNum(roleType));
    }

    /**
     * Actions 14 to 23, a narrower band than the 6 to 26 that sets inSkill in changeAction.
     */
    protected final boolean isSkillAction() {
        return UiHelper.isInRange(actionType, 14, 23);
    }

    /**
     * Fills a bar in proportion to value over maxVal within fullWidth, starting at x. The bar
     * image or fallback lines are drawn at full size and the clip trims them.
     */
    public static final void drawHpBar(Graphics g, Image bar, int x, int y, int anchor, int value, int maxVal, int fullWidth) {
        // At least 1 pixel stays visible while value is positive, even when the scaled width is 0;
        // a maxVal of 0 throws on the division.
        int width = fullWidth * value / maxVal;
        // fullWidth 50, value 30 and maxVal 120 give 1500 / 120 = 12 pixels. A value of 1 out of
        // 1000 gives 0, which is lifted to 1, and a value of 0 or less clips to nothing.
        if (width <= 0) {
            if (value > 0) {
                width = 1;
            } else {
                width = 0;
            }
        }
        // Clip horizontally to the filled part of the bar.
        g.setClip(x, 0, width, 320);
        if (bar == null) {
            // Without a bar image, three 1-pixel lines are drawn up to fullWidth, not to the scaled
            // width; the clip limits them to the filled part.
            UiHelper.drawColorLine(true, colorDark, x, y - 1, x + fullWidth - 1, y - 1);
            UiHelper.drawColorLine(true, colorDark, x + 1, y - 2, x + fullWidth - 1, y - 2);
            UiHelper.drawColorLine(true, colorRed, x + 1, y - 3, x + fullWidth, y - 3);
        } else {
            UiHelper.drawImage(true, bar, x, y, 36);
        }
        // Resets the clip to 240 by 320 from the origin, not to the clip that was in place before
        // the call.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Lowers hp through UiHelper.clampDirection with floor argument 0. For types 0 and 1, each
     * call adds 100 progress and adds the actual drop, old - hp, to hpLost rather than the
     * requested amount.
     */
    protected final void loseHp(int amount) {
        int old = hp;
        hp = UiHelper.clampDirection(false, hp, amount, 0);
        switch (roleType) {
            case 0:
            case 1:
                BattleScene.battleField.addProgress(100);
                BattleScene.battleField.hpLost += (old - hp);
                break;
        }
    }

    protected final void drawSelection() {
        // Picks the selection frame (40 by default, 41 or 42 for listed actions) and a horizontal
        // offset per action, mirrored when facing left; unknown role types draw nothing.
        int screenId = 40;
        int push = 0;
        switch (roleType) {
            case 0:
                switch (actionId) {
                    case 129:
                    case 133:
                    case 137:
                    case 138:
                        push = 2;
                        break;
                    case 130:
                        push = -16;
                        break;
                    case 131:
                    case 154:
                        push = 12;
                        break;
                    case 135:
                        push = -4;
                        break;
                    case 136:
                        push = 4;
                        break;
                    case 147:
                        screenId = 41;
                        push = 4;
                        break;
                    case 148:
                        screenId = 42;
                        push = 4;
                        break;
                    case 139:
                    case 144:
                    case 150:
                    case 151:
                        push = 6;
                        break;
                    case 145:
                    case 146:
                        push = 10;
                        break;
                    case 153:
                        push = 16;
                        break;
                    default:
                        push = -2;
                        break;
                }
                break;
            case 1:
                switch (actionId) {
                    case 306:
                        screenId = 41;
                        push = 2;
                        break;
                    case 307:
                        screenId = 42;
                        push = 4;
                        break;
                    case 310:
                        push = 2;
                        break;
                    case 311:
                        push = 6;
                        break;
                    case 297:
                        push = 6;
                        break;
                    default:
                        push = -2;
                        break;
                }
                break;
            case 2:
                switch (actionId) {
                    case 279:
                        screenId = 41;
                        break;
                    case 280:
                        screenId = 42;
                        push = 2;
                        break;
                    default:
                        push = -2;
                }
                break;
            case 3:
                switch (actionId) {
                    case 278:
                        screenId = 42;
                        break;
                    case 268:
                        screenId = 41;
                        push = -2;
                        break;
                    default:
                        push = -4;
                }
                break;
            case 4:
                switch (actionId) {
                    case 254:
                        screenId = 41;
                        push = -2;
                        break;
                    case 255:
                        screenId = 42;
                        break;
                    default:
                        push = -4;
                }
                break;
            case 5:
                switch (actionId) {
                    case 105:
                        screenId = 41;
                        break;
                    case 106:
                        screenId = 42;
                        push = 4;
                        break;
                    default:
                        push = -6;
                }
                break;
            case 6:
                switch (actionId) {
                    case 116:
                        screenId = 41;
                        push = -12;
                        break;
                    case 118:
                        screenId = 41;
                        push = -14;
                        break;
                    case 119:
                        screenId = 41;
                        break;
                    case 120:
                        screenId = 42;
                        break;
                    default:
                        push = -4;
                }
                break;
            case 7:
                switch (actionId) {
                    case 48:
                        screenId = 42;
                        push = -2;
                        break;
                    case 49:
                    case 51:
                    case 66:
                    case 67:
                        screenId = 41;
                        push = -2;
                        break;
                    case 59:
                    case 60:
                        screenId = 41;
                        push = -2;
                        break;
                    default:
                        push = -2;
                }
                break;
            case 8:
                push = -4;
                break;
            case 9:
                switch (actionId) {
                    case 36:
                        screenId = 41;
                        push = 2;
                        break;
                    case 34:
                    case 45:
                        screenId = 41;
                        push = 2;
                        break;
                    case 33:
                        screenId = 41;
                        break;
                    case 38:
                        screenId = 42;
                        break;
                    default:
                        push = -2;
                }
                break;
            case 10:
                switch (actionId) {
                    case 70:
                        screenId = 41;
                        push = -6;
                        break;
                    case 71:
                        screenId = 41;
                        push = -6;
                        break;
                    case 73:
                        screenId = 42;
                        break;
                    case 72:
                        screenId = 41;
                        break;
                    case 68:
                    case 74:
                        screenId = 41;
                        push = -6;
                        break;
                    default:
                        break;
                }
                break;
            default:
                return;
        }
        // Facing left mirrors the offset: type 0 on action 130 draws 16 pixels right of posX
        // instead of 16 left.
        if (!facingRight) {
            push = -push;
        }
        // The camera test uses a frame-sized box centred on posX and posY without the push offset,
        // and the image is drawn only when that box is visible.
        int w = UiHelper.miscPack.getFrameWidth(screenId);
        int h = UiHelper.miscPack.getFrameHeight(screenId);
        UiHelper.clipRect.set(posX - (w >> 1), posY - (h >> 1), w, h);
        if (UiHelper.isOnCamera(false, UiHelper.clipRect)) {
            UiHelper.drawImage(false, UiHelper.miscPack.getImageRaw(screenId), posX + push, posY, 3);
        }
    }
}
