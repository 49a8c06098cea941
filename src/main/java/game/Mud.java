/*
 * Runs the battle's special effects. Each Mud object in BattleScene.sprites is set up for one
 * numbered effect type by initType, which places it relative to the player
 * (BattleScene.battleField), a unit, the camera or the tile map, and caches the type's ImageGroup.
 * tick then advances the frame, moves the effect and hits units or the player. When an animation
 * ends, tick may start follow-up effects on the slot at firstSlot, forming chains such as type 0
 * then three type 8 marks. paint draws each type's layers. The slot cursors, counters and image
 * cache are static and shared by every instance, so reset must run before any setType.
 */
package game;

import app.resource.BinaryResource;
import javax.microedition.lcdui.Graphics;

public final class Mud extends Entity {
    /**
     * One ImageGroup per effect type, indexed by type. registerSprite fills a slot only once and
     * only for types below 22, so types 100 to 104 are drawn from UiHelper packs instead.
     */
    public static ImageGroup[] sprites;
    /**
     * Tick counter for the type 4 and 5 pair. Only type 5 ticks increment it, and both types stop
     * once it reaches 114, their frameCount. isFinished and markFinished read and force that same
     * threshold, which still fits in a byte.
     */
    private static byte progress;
    /**
     * Set by the first type 2, 100 or 101 effect to reach frame 2 and by type 7 at frame 2.
     * Cleared when a type 0 effect ends and by type 7 at frame 5.
     */
    public static boolean paused;

    /**
     * Cursor within slots 0..29 of BattleScene.sprites for ordinary effects. initType advances it
     * before configuring, so setType called on BattleScene.sprites[firstSlot] fills that slot and
     * leaves the cursor on the next one. For an object filled that way, the cursor stepped back by
     * 2 names the slot filled just before it.
     */
    public static byte firstSlot;
    /**
     * Cursor for type 102 effects within slots 30..42. reset sets it to 30.
     */
    public static byte secondSlot;
    /**
     * Toggles between slots 43 and 44 for types 4 and 5. Because of this, the two back-to-back
     * setType calls in tick place the pair in different slots.
     */
    private static byte thirdSlot;
    /**
     * Incremented when types 1, 2, 6, 7, 8, 100 and 101 start, and when type 9 starts inside the
     * camera margin. tick decrements it when one of them ends. spawnGroup, spawnWave, nextStage
     * and some case 0 branches reset it to 0.
     */
    public static byte effectCount;
    /**
     * Position in a chain of at most three type 8 marks. nextStage sets it to -1, each type 8
     * setup steps it through 0..2, and tick spawns a further mark only while it is below 2.
     */
    private static byte pendingCount;

    public static final int[] sizes = {1, 45, 14, 8, 8, 13};

    /**
     * Mirrors the image and flips the sign of anchorX when drawing. Most movement code steps left
     * when it is set.
     */
    private boolean facingLeft;
    /**
     * Computed by isOnElevation for types 2, 7, 100 and 101, and set directly for types 6, 10 and
     * 14.
     */
    public boolean onElevation;

    /**
     * initType sets it to -1, and some types then subtract a start delay. paint draws nothing
     * while it is negative, so for most types a frame of -6 first shows six ticks later.
     */
    public byte frame;
    /**
     * tick deactivates the effect when frame reaches this value. For types 4 and 5 it is instead
     * the value progress must reach.
     */
    private byte frameCount;
    /**
     * Index into BattleScene.units of the unit that owns this effect.
     */
    private byte targetIndex;
    public byte type;

    /**
     * Points that applyBonus credits for a type 102 effect. initType computes it from the unit's
     * experience.
     */
    private short bonus;

    /**
     * Lane and wave offsets are stored in cells via shiftDown3. Case 7 turns the chosen lane back
     * into pixels with shiftUp3, relative to the camera's left edge.
     */
    private static final int waveRowOffset = UiHelper.shiftDown3(60);
    private static final int laneColumn3 = UiHelper.shiftDown3(120);
    private static final int laneColumn0 = UiHelper.shiftDown3(48);
    private static final int laneColumn1 = UiHelper.shiftDown3(192);
    private static final int laneColumn2 = UiHelper.shiftDown3(72);
    private static final int laneColumn4 = UiHelper.shiftDown3(168);
    /**
     * Pixel offsets that shiftPosition adds to posX for each column of a spawnGroup formation. For
     * types 100 and 101, even rows use the a set and odd rows the b set. Type 2 uses them the
     * other way round.
     */
    private static final int carpetShift1a = UiHelper.snapDown8(32);
    private static final int carpetShift2a = UiHelper.snapDown8(120);
    private static final int carpetShift3a = UiHelper.snapDown8(208);
    private static final int carpetShift1b = UiHelper.snapDown8(80);
    private static final int carpetShift2b = UiHelper.snapDown8(160);
    /**
     * Fill colour of the two side bands that type 3 paints while rising.
     */
    private static final int highlightColor = UiHelper.packRgb(255, 210, 0);

    /**
     * Starts an effect with no extra arguments. The caller chooses the slot by choosing which Mud
     * object to call this on.
     */
    public final void setType(final byte newType) {
        initType(newType, -1, -1, -1, -1, -1);
    }

    /**
     * extra3 reaches initType as extra6, the unit index read by types 11 to 21 and 102 to 104.
     */
    public final void setType(final byte newType, final int extra3) {
        initType(newType, -1, -1, -1, -1, extra3);
    }

    /**
     * Used by spawnGroup, where extra1 is the formation row and extra2 the column. Also used for
     * type 9 marks, where extra1 is the cell row and extra2 the cell column.
     */
    private void setTypeWithArgs(final byte newType, final int extra1, final int extra2) {
        initType(newType, extra1, extra2, -1, -1, -1);
    }

    /**
     * Works in two passes. First it advances the slot cursor for newType's family and, for type
     * 102, updates kill counters. Then it sets position, row, anchor, frameCount and image data
     * per type and registers the type's ImageGroup. extra1 and extra2 carry formation or cell
     * coordinates, extra4 a wave index, extra5 a lane and extra6 a unit index; each type reads
     * only what it needs. Position, row and targetIndex are not reset, so a type that skips them
     * keeps earlier values.
     */
    private void initType(final byte newType, final int extra1, final int extra2, final int extra4, final int extra5, final int extra6) {
        int imageId = 0;
        int frames = 1;
        int interval = -1;
        int loopFrame = -1;
        short[] cutFrames = null;
        short[] delayFrames = null;
        // Every type starts one tick before frame 0. Start delays below are subtracted from this
        // value.
        this.frame = -1;
        this.type = newType;

        switch (newType) {
            case 4:
            case 5:
                thirdSlot = (byte) UiHelper.wrapIndex(false, thirdSlot, 43, 44, 1);
                break;
            case 102:
                // Units with roleType 2..4 add to killCount, capped at 999. Other units count as
                // generals slain when the current screen is 5 or their roleType is 7..10.
                if (UiHelper.isInRange((int) BattleScene.units[extra6].roleType, 2, 4)) {
                    if (BattleScreen.killCount < 999) {
                        BattleScreen.killCount++;
                    }
                } else if (MainScreen.currentScreen == 5 || UiHelper.isInRange((int) BattleScene.units[extra6].roleType, 7, 10)) {
                    BattleScreen.generalsSlain++;
                }

                // On screen 6 the kill is counted but no effect starts. Returning here skips
                // activation, cursor movement and image registration.
                if (MainScreen.currentScreen == 6) {
                    return;
                }

                //Pay out the pending bonus before this slot is reused
                if (BattleScene.sprites[secondSlot].active) {
                    // applyBonus credits the bonus held by this object before case 102 below
                    // overwrites it.
                    applyBonus();
                }
                secondSlot = (byte) UiHelper.wrapIndex(false, secondSlot, 30, 42, 1);
                break;
            default:
                firstSlot = (byte) UiHelper.wrapIndex(false, firstSlot, 0, 29, 1);
                break;
        }

        // Cleared on every call because the type switch below assigns these only for some types.
        active = true;
        anchorX = anchorY = 0;
        facingLeft = onElevation = false;

        switch (this.type) {
            // Placed 28 above the player, on the player's row.
            case 0:
                frameCount = 3;
                posX = BattleScene.battleField.posX;
                posY = (short) (BattleScene.battleField.posY - 28);
                anchorX = 60; anchorY = 53;
                row = BattleScene.battleField.row;
                imageId = 192;
                break;
            case 1: {
                effectCount++;
                facingLeft = !BattleScene.battleField.facingRight;
                row = BattleScene.battleField.row;
                posX = BattleScene.battleField.posX;
                posY = BattleScene.battleField.posY;
                // roleType 0 selects the 8-frame variant and image 197. Other roles get 11 frames
                // and image 196.
                boolean primaryRole = BattleScene.battleField.roleType == 0;
                frameCount = (byte) (primaryRole ? 8 : 11);
                anchorX = (byte) (primaryRole ? 54 : 58); anchorY = 3;
                imageId = primaryRole ? 197 : 196;

                // cutFrames becomes {5, 6} and delayFrames {1, 2}. Both go to the ImageGroup
                // together with 3 frames and interval 7.
                frames = 3;
                cutFrames = new short[2];
                interval = 7;
                for (int i = 0; i < cutFrames.length; i++) {
                    cutFrames[i] = (short) (i + 5);
                }
                delayFrames = new short[cutFrames.length];
                for (int i = 0; i < delayFrames.length; i++) {
                    delayFrames[i] = (short) (i + 1);
                }
                break;
            }
            case 2:
                frameCount = 5;
                anchorX = 15; anchorY = 8;
                // placeRandomly chooses the formation row from extra1 and a start delay.
                // shiftPosition then adds the column offset from extra2 and sets onElevation.
                placeRandomly(extra1);
                shiftPosition(false, extra1, extra2);
                // Starts 192 units above the chosen cell. tick moves it down by 32, 64 and 96
                // over frames 1..3, which totals 192 and lands it back on the cell.
                posY -= 192;
                imageId = 190;
                break;
            case 3:
                // 13 equals the number of members spawnGroup creates with its default of three per
                // even row. That group is what this effect starts when it ends.
                effectCount = 13;
                frameCount = 16;
                posX = BattleScene.battleField.posX;
                posY = BattleScene.battleField.posY;
                anchorX = 37; anchorY = 27;
                // Drawn three rows in front of the player, clamped to the last area row.
                row = (byte) Math.min(BattleScene.battleField.row + 3, BattleScene.areaRows);
                imageId = 191;
                break;
            case 4:
            case 5: {
                boolean isShock = (this.type == 5);
                // This is not a frame limit here: tick keeps these types alive until progress
                // reaches 114.
                frameCount = 114;
                anchorX = (byte) (isShock ? 35 : 37);
                anchorY = 0;
                placeNearPlayer(isShock);
                imageId = isShock ? 186 : 185;
                break;
            }
            case 6:
                effectCount++;
                onElevation = true;
                row = (byte) BattleScene.areaRows;
                frameCount = 33;
                // Starts at y -67. tick adds 16 on each of frames 1..7, so it ends at y 45.
                posX = 120; posY = -67;
                anchorX = 106; anchorY = 117;
                imageId = 194;
                frames = 3;
                interval = 4;
                loopFrame = 0;
                break;
            case 7: {
                effectCount++;
                frameCount = 6;
                anchorX = 24; anchorY = 4;
                // Places the row waveRowOffset cells above the camera's bottom cell. It goes 3
                // more cells up per unit of extra1 (spawnWave passes 0, 1 or 2), and
                // randomRange(0, 2) more at random.
                row = (byte) (UiHelper.shiftDown3(UiHelper.cameraRect.getBottom()) - waveRowOffset - extra1 * 3 - UiHelper.randomRange(0, 2));
                // shiftUp3 turns a cell row into a pixel position. Its inverse is shiftDown3, as used
                // in isOnElevation.
                posY = (short) UiHelper.shiftUp3(row);
                int xOffset = 0;
                // extra5 selects one of five lane columns. spawnWave cycles it so each lane gets
                // one wave.
                switch (extra5) {
                    case 0: xOffset = laneColumn0; break;
                    case 1: xOffset = laneColumn1; break;
                    case 2: xOffset = laneColumn2; break;
                    case 3: xOffset = laneColumn3; break;
                    case 4: xOffset = laneColumn4; break;
                }
                xOffset += UiHelper.randomRange(0, 0);
                posX = (short) (UiHelper.cameraRect.getLeft() + UiHelper.shiftUp3(xOffset));
                // Delays wave i by 5 * i ticks. Wave i = 4 starts at frame -21 and reaches frame 0
                // after 21 ticks.
                frame -= (extra4 * 5);
                onElevation = isOnElevation();
                imageId = 195;
                frames = 3;
                interval = 8;
                loopFrame = 3;
                break;
            }
            case 8: {
                effectCount++;
                pendingCount = (byte) UiHelper.wrapIndex(false, pendingCount, 0, 2, 1);
                frameCount = 9;
                byte count = 0;
                // Flat x, y pairs: the k-th collected unit's position is stored at 2k and 2k + 1.
                // Only units that count as targets are collected.
                short[] positions = new short[BattleScene.units.length << 1];
                if (BattleScene.battleField.actionType == 18) {
                    //Collect the positions of reachable units
                    for (int i = 0; i < BattleScene.units.length; i++) {
                        int index = count << 1;
                        // Skips units that are inactive, in a skill, in actionType 7, or outside
                        // the view.
                        if (!BattleScene.units[i].active || BattleScene.units[i].inSkill || BattleScene.units[i].actionType == 7 || !BattleScene.units[i].isInView()) {
                            continue;
                        }

                        positions[index] = BattleScene.units[i].posX;
                        positions[index + 1] = BattleScene.units[i].posY;
                        count++;
                    }
                }

                // When actionType 18 found any target, the mark goes on the nearest one. Otherwise
                // it goes on a free cell.
                if (count > 0) {
                    int bestDist = 0;
                    int playerX = UiHelper.shiftDown3(BattleScene.battleField.posX);
                    int playerY = UiHelper.shiftDown3(BattleScene.battleField.posY);
                    int bestX = 0, bestY = 0;

                    //Find the unit position closest to the player
                    for (int i = 0; i < count; i++) {
                        int index = i << 1;
                        int monsterX = UiHelper.shiftDown3(positions[index]);
                        int monsterY = UiHelper.shiftDown3(positions[index + 1]);
                        // Uses squared cell distance, so no square root is needed. Because the
                        // test is dist <= bestDist, a later unit at an equal distance replaces an
                        // earlier one. For example, two units both 3 cells across and 4 down give
                        // 25 each, and the second wins.
                        int dist = UiHelper.square(monsterX - playerX) + UiHelper.square(monsterY - playerY);
                        if (i == 0) {
                            bestDist = dist;
                        }

                        if (dist <= bestDist) {
                            bestDist = dist;
                            bestX = monsterX;
                            bestY = monsterY;
                        }
                    }

                    // Converted back to pixels because the best position was kept in cells.
                    posX = (short) UiHelper.shiftUp3(bestX);
                    posY = (short) UiHelper.shiftUp3(bestY);
                } else {
                    //No unit found, pick a free location in view
                    int cellXMin = Math.max(UiHelper.shiftDown3(UiHelper.cameraRect.getLeft()), BattleScene.offsetX + 1);
                    int cellXMax = Math.min(UiHelper.shiftDown3(UiHelper.cameraRect.getRight()) - 1, BattleScene.offsetX + BattleScene.mapWidth - 1);
                    int cellYMin = Math.max(UiHelper.shiftDown3(UiHelper.cameraRect.getTop()), BattleScene.offsetY + 1);
                    int cellYMax = Math.min(UiHelper.shiftDown3(UiHelper.cameraRect.getBottom()), BattleScene.offsetY + BattleScene.mapHeight - 1);
                    // The search starts at a random cell and walks forward with wrapping, so each
                    // column and each row in range is tried at most once.
                    int randX = UiHelper.randomRange(cellXMin, cellXMax);
                    int randY = UiHelper.randomRange(cellYMin, cellYMax);
                    int rangeX = cellXMax - cellXMin + 1;
                    int rangeY = cellYMax - cellYMin + 1;

                    // pendingCount 0 marks the first mark of a chain, so there are no earlier
                    // columns to avoid.
                    boolean noMonsters = (pendingCount == 0);
                    byte[] monsterX = null;
                    if (!noMonsters) {
                        //Columns of the previously placed treasure marks
                        monsterX = new byte[pendingCount];
                        // firstSlot has already moved past the slot being filled. So earlier marks
                        // are read one slot apart, going back from firstSlot - 2.
                        for (int i = 0, index = UiHelper.wrapIndex(false, firstSlot, 0, 29, -2); i < pendingCount; ++i) {
                            monsterX[i] = (byte) UiHelper.shiftDown3(BattleScene.sprites[index].posX);
                            index = UiHelper.wrapIndex(false, index, 0, 29, -1);
                        }
                    }

                    int attempts = 0;
                    while (attempts < rangeX) {
                        candidate: {
                            //Skip columns already used by other marks
                            if (!noMonsters) {
                                boolean taken = false;
                                for (int j = 0; j < monsterX.length; j++) {
                                    if (randX == monsterX[j]) {
                                        taken = true;
                                        break;
                                    }
                                }
                                if (taken) {
                                    break candidate;
                                }
                            }

                            // For a free column, rows are tried in turn until one qualifies.
                            int attemptsY = 0;
                            while (attemptsY < rangeY) {
                                boolean placed = false;
                                int tileY = randY - BattleScene.offsetY;
                                if (UiHelper.isInRange(tileY, 0, BattleScene.mapHeight - 1)) {
                                    // The two tiles checked are map columns randX - 1 and randX.
                                    // Tiles outside the map's width do not block. Inside the map,
                                    // only tile value 20 counts as free.
                                    int tileX = randX - (BattleScene.offsetX + 1);
                                    int rowIndex = tileY * BattleScene.mapWidth;
                                    placed = true;
                                    //Two adjacent tiles must be free
                                    for (int step = 0; step < 2; step++, tileX++) {
                                        if (UiHelper.isInRange(tileX, 0, BattleScene.mapWidth - 1) && BattleScene.mapData[rowIndex + tileX] != 20) {
                                            placed = false;
                                            break;
                                        }
                                    }
                                    if (placed) {
                                        // After the loop tileX has advanced twice, so offsetX +
                                        // tileX - 1 equals randX. For offsetX 4 and randX 10,
                                        // tileX goes 5, 6, 7 and posX becomes shiftUp3(10).
                                        posX = (short) UiHelper.shiftUp3(BattleScene.offsetX + tileX - 1);
                                        posY = (short) UiHelper.shiftUp3(BattleScene.offsetY + tileY);
                                    }
                                }
                                if (placed) {
                                    // Setting attempts to rangeX ends the outer loop after its
                                    // increment below.
                                    attempts = rangeX;
                                    break;
                                }
                                ++attemptsY;
                                randY = UiHelper.wrapIndex(false, randY, cellYMin, cellYMax, 1);
                            }
                        }

                        ++attempts;
                        randX = UiHelper.wrapIndex(false, randX, cellXMin, cellXMax, 1);
                    }
                }

                // The row follows from the final pixel y. If no target or free cell was found,
                // this case does not assign posX or posY, and they keep whatever the object last
                // held.
                row = (byte) UiHelper.shiftDown3(posY);
                anchorX = 25; anchorY = 2;
                imageId = 189;
                break;
            }
            case 9:
                frameCount = 4;
                anchorX = 28; anchorY = 14;
                // Both coordinates arrive in cells and are turned into pixels with shiftUp3.
                row = (byte) extra1;
                posX = (short) UiHelper.shiftUp3(extra2);
                posY = (short) UiHelper.shiftUp3(extra1);

                // A mark more than 8 units outside the camera is discarded at once and does not
                // count toward effectCount.
                if (UiHelper.isInRange(posX, UiHelper.cameraRect.getLeft() - 8, UiHelper.cameraRect.getRight() + 8)) {
                    effectCount++;
                } else {
                    active = false;    //Out of camera range
                }

                imageId = 188;
                break;
            case 10:
                frameCount = 27;
                onElevation = true;
                row = (byte) BattleScene.areaRows;
                posX = 120; posY = 261;
                anchorX = 116; anchorY = 0;
                imageId = 187;
                break;
            case 11:
                // Spawned near the unit's head. It sits up to 8 ahead in the unit's facing
                // direction and 40 to 48 above its feet, less moveState. roleType 8 units put it 8
                // higher.
                facingLeft = !BattleScene.units[extra6].facingRight;
                row = BattleScene.units[extra6].row;
                posX = (short) (BattleScene.units[extra6].posX + (facingLeft ? -1 : 1) * UiHelper.randomRange(0, 8));
                posY = (short) (BattleScene.units[extra6].posY - BattleScene.units[extra6].moveState - UiHelper.randomRange(40, 48));
                if (BattleScene.units[extra6].roleType == 8) {
                    posY -= 8;
                }
                frameCount = 3;
                anchorX = 5;
                imageId = 165;
                break;
            case 14:
                targetIndex = (byte) extra6;
                frameCount = 20;
                // A unit in actionType 39 starts this effect at frame 5, skipping its first six
                // frames.
                if (BattleScene.units[extra6].actionType == 39) {
                    frame += 6;
                }
                onElevation = true;
                row = (byte) BattleScene.areaRows;
                // roleType 7 units get the effect 22 behind their facing direction and 66 above.
                // Other units get it centred, 27 above.
                posX = (short) (BattleScene.units[extra6].posX + (BattleScene.units[extra6].roleType == 7 ? (BattleScene.units[extra6].facingRight ? -22 : 22) : 0));
                posY = (short) (BattleScene.units[extra6].posY - (BattleScene.units[extra6].roleType == 7 ? 66 : 27));
                anchorX = 113; anchorY = 127;
                imageId = 169;
                break;
            case 15:
                targetIndex = (byte) extra6;
                frameCount = 7;
                facingLeft = !BattleScene.units[extra6].facingRight;
                row = BattleScene.units[extra6].row;
                // Begins 88 ahead of the unit in its facing direction.
                posX = (short) (BattleScene.units[extra6].posX + (BattleScene.units[extra6].facingRight ? 88 : -88));
                posY = BattleScene.units[extra6].posY;
                anchorX = 63;
                imageId = 168;
                break;
            case 16:
                targetIndex = (byte) extra6;
                row = BattleScene.units[extra6].row;
                // Beams start 16 ahead of the unit. paint places each further beam 16 farther out.
                posX = (short) (BattleScene.units[extra6].posX + (BattleScene.units[extra6].facingRight ? 16 : -16));
                posY = BattleScene.units[extra6].posY;
                frameCount = 21;
                imageId = 166;
                break;
            case 17:
                targetIndex = (byte) extra6;
                frameCount = 6;
                row = BattleScene.units[extra6].row;
                posX = BattleScene.units[extra6].posX;
                posY = (short) (BattleScene.units[extra6].posY - 42);
                anchorX = 52; anchorY = 48;
                imageId = 167;
                break;
            case 18:
                targetIndex = (byte) extra6;
                row = BattleScene.units[extra6].row;
                posX = (short) (BattleScene.units[extra6].posX + (BattleScene.units[extra6].facingRight ? 20 : -20));
                posY = BattleScene.units[extra6].posY;
                frameCount = 14;
                anchorX = 4;
                imageId = 171;
                break;
            case 19: {
                //Copy the position of the previous effect
                int slot = UiHelper.wrapIndex(false, firstSlot, 0, 29, -2);
                row = BattleScene.sprites[slot].row;
                posX = BattleScene.sprites[slot].posX;
                posY = BattleScene.sprites[slot].posY;
                targetIndex = BattleScene.sprites[slot].targetIndex;
                frameCount = 7;
                anchorX = 41; anchorY = 9;
                imageId = 172;
                break;
            }
            case 20:
                targetIndex = (byte) extra6;
                facingLeft = !BattleScene.units[extra6].facingRight;
                row = BattleScene.units[extra6].row;
                posX = BattleScene.units[extra6].posX;
                posY = (short) (BattleScene.units[extra6].posY - 21);
                frameCount = 9;
                anchorX = 52;
                imageId = 170;
                break;
            case 21:
                targetIndex = (byte) extra6;
                row = BattleScene.units[extra6].row;
                posX = BattleScene.units[extra6].posX;
                posY = (short) (BattleScene.units[extra6].posY - 16);
                frameCount = 2;
                anchorX = 32;
                imageId = 175;
                break;
            case 100:
                // Faces the way opposite to its facingLeft reading of the player: a player facing
                // right gives an effect facing left.
                facingLeft = BattleScene.battleField.facingRight;
                frameCount = 4;
                placeRandomly(extra1);
                // The offset and the later -192 are undone by the diagonal descent in tick.
                // Over frames 1..3, posX moves 32, 64 and 96 in the other direction, which cancels
                // out the 192.
                posX += facingLeft ? 32 : -32;
                shiftPosition(true, extra1, extra2);
                posX += facingLeft ? -192 : 192;
                posY -= 192;
                break;
            case 101:
                frameCount = 4;
                placeRandomly(extra1);
                shiftPosition(true, extra1, extra2);
                posY -= 192;
                break;
            case 102: {
                targetIndex = (byte) extra6;
                row = BattleScene.units[extra6].row;
                // Scattered up to 8 to either side. It starts 16 above the unit, or 32 for
                // actionType 11, plus up to 8 more, and begins up to two frames further in.
                posX = (short) (BattleScene.units[extra6].posX + UiHelper.randomRange(-8, 8));
                posY = (short) (BattleScene.units[extra6].posY - (BattleScene.units[extra6].actionType == 11 ? 32 : 16) - UiHelper.randomRange(0, 8));
                frameCount = 20;
                anchorX = 6; anchorY = 6;
                frame += UiHelper.randomRange(0, 2);

                short monsterExp = BattleScene.units[extra6].getExpPoints();
                // Units with more than 20 experience give half. The result is scaled by (10 +
                // equipBonus[4]) / 10 with integer division. With equipBonus[4] at 5, exp 30 gives
                // 15 * 15 / 10 = 22, and exp 20 gives 20 * 15 / 10 = 30.
                bonus = (short) ((monsterExp >> (monsterExp > 20 ? 1 : 0)) * (10 + BattleScreen.equipBonus[4]) / 10);
                break;
            }
            case 103:
                targetIndex = (byte) extra6;
                facingLeft = !BattleScene.units[extra6].facingRight;
                row = BattleScene.units[extra6].row;
                posX = BattleScene.units[extra6].posX;
                posY = BattleScene.units[extra6].posY;
                frameCount = 9;
                // A negative anchorY raises the frame, since drawFrameAt places it at posY +
                // anchorY.
                anchorX = 15; anchorY = -34;
                break;
            case 104:
                targetIndex = (byte) extra6;
                facingLeft = !BattleScene.units[extra6].facingRight;
                row = BattleScene.units[extra6].row;
                posX = BattleScene.units[extra6].posX;
                posY = BattleScene.units[extra6].posY;
                frameCount = 9;
                anchorX = 8; anchorY = -28;
                break;
        }

        // Types 100 to 104 are 22 or above, so registerSprite ignores them.
        registerSprite(this.type, imageId, (byte) frames, interval, -1, loopFrame, null, cutFrames, delayFrames);
    }

    /**
     * Initializes the given slot of the static sprite array with an
     * animated spritesheet from the given image ID.
     */
    private static final void registerSprite(final byte slot, final int imageId, final byte frames, final int interval, final int firstFrame, final int loopFrame, final short[] widths, final short[] cutFrames, final short[] delayFrames) {
        // Each type's images are loaded once per reset. Later effects of the same type reuse the
        // cached ImageGroup.
        if (slot >= 22 || sprites[slot] != null) {
            return;
        }
        sprites[slot] = new ImageGroup(imageId, frames, interval, -1, loopFrame, null, cutFrames, delayFrames);
    }

    /**
     * Creates a non-animated image with a single frame on the given slot
     * from the given image ID.
     */
    public static final void registerImage(final byte slot, final int imageId) {
        // A slot that is already filled, or is 22 or above, is left unchanged.
        registerSprite(slot, imageId, (byte) 1, -1, -1, -1, null, null, null);
    }

    /**
     * Adds the offset for formation column extra2 to posX. The offset set depends on extra1's
     * parity and on extraEffect, which is true for types 100 and 101 and false for type 2. A
     * column with no case adds nothing. It must run after placeRandomly, which sets the base posX.
     */
    private void shiftPosition(final boolean extraEffect, final int extra1, final int extra2) {
        if (extraEffect) {
            if ((extra1 & 1) == 0) {
                switch (extra2) {
                    case 0:
                        posX += carpetShift1a;
                        break;
                    case 1:
                        posX += carpetShift2a;
                        break;
                    case 2:
                        posX += carpetShift3a;
                        break;
                }
            } else {
                switch (extra2) {
                    case 0:
                        posX += carpetShift1b;
                        break;
                    case 1:
                        posX += carpetShift2b;
                        break;
                }
            }
        } else {
            if ((extra1 & 1) == 0) {
                switch (extra2) {
                    case 0:
                        posX += carpetShift1b;
                        break;
                    case 1:
                        posX += carpetShift2b;
                        break;
                }
            } else {
                posX += carpetShift2a;
            }
        }
        // This runs before the callers subtract 192 from posY, and for type 100 add 192 to posX.
        // So the check describes the landing cell, not the start position.
        onElevation = isOnElevation();
    }

    /**
     * Places a formation member and chooses its start delay. effectCount, reset by spawnGroup,
     * also numbers the members created so far. x is the camera's left edge plus a random -1..1
     * cells.
     */
    private void placeRandomly(final int extra1) {
        effectCount++;
        boolean extraEffect = true;
        int shift = 0;
        int randomDelta = 6;
        switch (this.type) {
            case 2:
                randomDelta = 9;
                // Type 2 members 1, 3 and 7 get fixed delays of 0, 6 and 3; the others get a
                // random 0..9.
                switch (effectCount) {
                    case 1:
                    case 3:
                    case 7:
                        extraEffect = false;
                        shift = effectCount == 1 ? 0
                                : effectCount == 7 ? 3
                                : 6;
                        break;
                }
                break;
            case 100:
                // Type 100 members 3 and 10 get fixed delays of 0 and 3; the others get a random
                // 0..6. Type 101 always uses a random 0..6.
                switch (effectCount) {
                    case 3:
                    case 10:
                        extraEffect = false;
                        shift = effectCount == 3 ? 0 : 3;
                        break;
                }
                break;
        }
        if (extraEffect) {
            frame -= UiHelper.randomRange(0, randomDelta);
        } else {
            frame -= shift;
        }

        // extra1 << 2 moves four cells per formation row. Row 2 sits 8 cells above the camera's
        // bottom cell, less a random 0..2.
        row = (byte) (UiHelper.shiftDown3(UiHelper.cameraRect.getBottom()) - (extra1 << 2) - UiHelper.randomRange(0, 2));
        posY = (short) UiHelper.shiftUp3(row);
        posX = (short) (UiHelper.cameraRect.getLeft() + UiHelper.shiftUp3(UiHelper.randomRange(-1, 1)));
    }

    /**
     * First updates the frame and the active flag. If the effect has just ended, it starts the
     * follow-up; otherwise it applies per-type movement and hits for the new frame. An inactive
     * effect returns at once, so each follow-up fires once, on the tick that clears active.
     */
    protected final void tick() {
        if (!active) {
            return;
        }

        switch (this.type) {
            case 4:
            case 5:
                // Types 4 and 5 loop frames 0..6 and end on progress, not on frame. Only type 5
                // advances progress, so both end once type 5 has ticked 114 times.
                frame = (byte) UiHelper.wrapIndex(false, frame, 0, 6, 1);
                if (this.type == 5) {
                    progress++;
                }
                active = (progress < frameCount);
                break;
            case 9:
                //Loop frames 0 and 1 until the wave hits something
                if (frame < 2) {
                    frame = (byte) UiHelper.wrapIndex(false, frame, 0, 1, 1);
                    break;
                }
                // Once something sets frame to 2, the wave shows frames 2 and 3 and ends when
                // frame reaches 4.
                active = (++frame < frameCount);
                break;
            default:
                active = (++frame < frameCount);
                break;
        }

        if (!active) {
            //Animation finished, start the follow-up effect
            switch (this.type) {
                // A type 0 effect ending releases paused and dispatches on the player's
                // actionType. Each branch starts its effects on the slot at firstSlot.
                case 0:
                    paused = false;
                    switch (BattleScene.battleField.actionType) {
                        case 14:
                            effectCount = 0;
                            BattleScene.sprites[firstSlot].setType((byte) 6);
                            return;
                        case 15:
                        case 16:
                            spawnGroup();
                            return;
                        case 17:
                            // actionType 17 starts type 10, a mark chain and five waves together.
                            // Type 10 calls nextStage again at its frame 13.
                            BattleScene.sprites[firstSlot].setType((byte) 10);
                            nextStage();
                            spawnWave();
                            return;
                        case 18:
                            nextStage();
                            return;
                        case 19:
                            spawnWave();
                            return;
                        case 20:
                            BattleScene.sprites[firstSlot].setType((byte) 3);
                            return;
                        case 21:
                            effectCount = 0;
                            BattleScene.sprites[firstSlot].setType((byte) 1);
                            return;
                        case 22:
                            effectCount = 0;
                            UiHelper.startTimer((byte) 0);
                            // waypoints holds column, row pairs. Each pair becomes a type 9 effect
                            // in consecutive firstSlot slots.
                            for (int i = 0; i < BattleScene.waypoints.length; i += 2) {
                                BattleScene.sprites[firstSlot].setTypeWithArgs((byte) 9, BattleScene.waypoints[i + 1], BattleScene.waypoints[i]);
                            }
                            return;
                        case 23:
                            progress = 0;
                            // The first call moves thirdSlot to the other slot, so types 4 and 5
                            // run in slots 43 and 44.
                            BattleScene.sprites[thirdSlot].setType((byte) 4);
                            BattleScene.sprites[thirdSlot].setType((byte) 5);
                            return;
                    }
                    return;
                case 1:
                case 2:
                case 6:
                case 7:
                case 8:
                case 9:
                case 100:
                case 101:
                    // These types added themselves to effectCount when they started. A type 9
                    // placed outside the camera margin never ticks, so it is never subtracted
                    // either.
                    effectCount--;
                    return;
                case 3:
                    spawnGroup();
                    return;
                case 16:
                    // When the beams end, the owning unit's frame is raised to at least 21.
                    BattleScene.units[targetIndex].frame = (short) Math.max(BattleScene.units[targetIndex].frame, 21);
                    return;
                case 18:
                    // Type 18 hands over to a type 19 effect, which copies its position from the
                    // slot filled before it.
                    BattleScene.sprites[firstSlot].setType((byte) 19);
                    return;
                case 102:
                    // A finished pickup credits its bonus here. The check in initType covers a
                    // slot that is reused while its pickup is still active.
                    applyBonus();
                    BattleScreen.selectStart = true;
                    break;
            }

            return;
        }

        switch (this.type) {
            case 1: {
                // Type 1 moves up to two 8-unit steps per tick, stopping at obstacles. It then
                // hits units over the span it just covered.
                short basePosX = posX;
                if (BattleScene.battleField.actionType == 0) {
                    if (UiHelper.isInRange((int) frame, 1, 7)) {
                        for (int i = 0; i < 2; ++i) {
                            if (isBlocked(false, facingLeft ? (byte) 3 : (byte) 1, 2)) {
                                break;
                            }
                            posX += facingLeft ? -8 : 8;
                        }
                    }

                    // endX works back to the tick's starting x. When facing left, posX fell by
                    // hSpace, so posX + hSpace equals basePosX. The hit reaches hitFrame +
                    // halfDist cells from there, on the facing side.
                    int hSpace = Math.abs(posX - basePosX);
                    int endX = posX + (facingLeft ? 1 : -1) * hSpace;
                    int hitFrame = 0;
                    int halfDist = UiHelper.shiftDown3(hSpace);
                    for (int i = 0; i < BattleScene.units.length; i++) {
                        // hitFrame depends only on frame: 13 for frames 3 and 4, 12 for 5, 14 for
                        // 6, 9 for 7, and 0 otherwise. It is the same for every unit.
                        switch (this.frame) {
                            case 3:
                            case 4:
                                hitFrame = 13;
                                break;
                            case 5:
                                hitFrame = 12;
                                break;
                            case 6:
                                hitFrame = 14;
                                break;
                            case 7:
                                hitFrame = 9;
                                break;
                        }
                        BattleScene.units[i].hitInRange((byte) 10, row, endX, 1, 1, (facingLeft ? hitFrame + halfDist : 0), (facingLeft ? 0 : hitFrame + halfDist));
                    }
                    return;
                }

                if (UiHelper.isInRange((int) frame, 1, 8)) {
                    for (int i = 0; i < 2; ++i) {
                        if (isBlocked(false, facingLeft ? (byte) 3 : (byte) 1, 2)) {
                            break;
                        }
                        posX += facingLeft ? -8 : 8;
                    }
                } else if (this.frame > 8) {
                    posX += (facingLeft ? -1 : 1) * ((this.frame == 9) ? 21 : 23);
                }

                int hSpace = (this.frame > 8) ? 0 : Math.abs(posX - basePosX);
                // bombX aims back at the x held before frame 9. Frame 9 subtracts its 21-unit
                // jump. Frame 10 subtracts 44, the sum of both jumps, so both frames hit from the
                // same x.
                int bombX = posX + (facingLeft ? 1 : -1) * ((this.frame > 8) ? (this.frame == 9) ? 21 : 44 : hSpace);
                // Hit reach in cells is 9 before frame 5 and 12 from then on, plus the cells moved
                // this tick.
                int hitFrame = ((this.frame < 5) ? 9 : 12) + UiHelper.shiftDown3(hSpace);
                for (int i = 0; i < BattleScene.units.length; i++) {
                    BattleScene.units[i].hitInRange((byte) 10, row, bombX, 1, 1, (facingLeft ? hitFrame : 0), (facingLeft ? 0 : hitFrame));
                }
                return;
            }
            case 2:
            case 100:
            case 101:
                if (UiHelper.isInRange((int) frame, 1, 3)) {
                    // Drops 32, 64 and 96 on frames 1, 2 and 3, and type 100 also slides by the
                    // same amounts. The first of these effects to reach frame 2 sets paused.
                    int ypos = 32 * frame;
                    if (this.type == 100) {
                        posX += facingLeft ? ypos : -ypos;
                    }
                    posY += ypos;
                    if (frame == 2 && !paused) {
                        paused = true;
                        return;
                    }
                }
                break;
            case 4:
            case 5: {
                boolean extraEffect = (this.type == 5);
                // Re-placed every tick, so the pair follows the player.
                placeNearPlayer(extraEffect);
                //Inflict damage
                if (extraEffect) {
                    for (int i = 0; i < BattleScene.units.length; i++) {
                        // Every tick, type 5 calls hitInRange for each unit, centred on the
                        // player's row and x with ranges 5 and 5.
                        BattleScene.units[i].hitInRange((byte) 12, BattleScene.battleField.row, BattleScene.battleField.posX, 1, 1, 5, 5);
                    }
                    return;
                }
                break;
            }
            case 6:
                // Drops 16 per frame on frames 1..7, then hits every unit on each of frames 8..29.
                if (UiHelper.isInRange((int) frame, 1, 7)) {
                    posY += 16;
                }
                if (UiHelper.isInRange((int) frame, 8, 29)) {
                    for (int i = 0; i < BattleScene.units.length; i++) {
                        BattleScene.units[i].hit((byte) 13);
                    }
                    return;
                }
                break;
            case 7:
                // spawnWave staggers the waves by 5 ticks, so they reach these frames one after
                // another. The timer start, paused changes and redraw request therefore happen
                // once per wave.
                switch (frame) {
                    case 0:
                        UiHelper.startTimer((byte) 4);
                        return;
                    case 1:
                        if (BattleScene.battleField.actionType == 17) {
                            UiHelper.playSound(6);
                            return;
                        }
                        break;
                    case 2:
                        paused = true;
                        return;
                    case 3:
                        BattleScene.needRedraw = true;
                        return;
                    case 5:
                        paused = false;
                        break;
                }
                return;
            case 8:
                // Under actionType 18 the mark hits nearby units on frames 0..3. The sound plays
                // only for the first mark of a chain.
                if (BattleScene.battleField.actionType == 18 && UiHelper.isInRange((int) frame, 0, 3)) {
                    for (int i = 0; i < BattleScene.units.length; i++) {
                        BattleScene.units[i].hitInRange((byte) 8, row, posX, 2, 2, 3, 3);
                    }
                }

                if (UiHelper.isInRange((int) frame, 1, 2)) {
                    if (BattleScene.battleField.actionType == 18 && pendingCount == 0 && frame == 1) {
                        UiHelper.playSound(5);
                    }

                    // Chains the next mark: the first mark (pendingCount 0) spawns it on frame 2,
                    // and the second (1) on frame 1. The third (2) never matches, so a chain holds
                    // three marks.
                    if (frame == 2 - pendingCount) {
                        BattleScene.sprites[firstSlot].setType((byte) 8);
                        return;
                    }
                }
                break;
            case 9:
                if (frame < 2) {
                    int tileX = UiHelper.shiftDown3(posX);
                    // clipRect spans the mark's cell column ±2 and is compared with each unit's
                    // cell x ± its hit block.
                    UiHelper.clipRect.setPosition(tileX - 2, tileX + 2);
                    //Stop when a unit on the same row is touched
                    for (int i = 0; i < BattleScene.units.length; i++) {
                        if (!BattleScene.units[i].active || BattleScene.units[i].inSkill || row != BattleScene.units[i].row) {
                            continue;
                        }
                        int unitX = UiHelper.shiftDown3(BattleScene.units[i].posX);
                        if (UiHelper.clipRect.overlaps(unitX - BattleScene.units[i].getHitBlock(), unitX + BattleScene.units[i].getHitBlock())) {
                            frame = 2;
                            break;
                        }
                    }

                    if (frame < 2) {
                        if (isBlocked(false, (byte) 2, 2)) {
                            frame = 2;
                            break;
                        }
                        // The wave moves down by 8 and one row per tick, but only while the
                        // player's frame is above 3.
                        if (BattleScene.battleField.frame > 3) {
                            posY += 8;
                            row++;
                            break;
                        }
                    } else {
                        // Reached on the tick that set frame to 2 by touching a unit. A blocked
                        // downward move leaves the switch before this point, so hits follow only a
                        // unit contact.
                        for (int i = 0; i < BattleScene.units.length; i++) {
                            BattleScene.units[i].hitInRange((byte) 9, row, posX, 0, 0, 3, 3);
                        }
                    }
                    return;
                }
                break;
            case 10:
                // Frame 13 starts another mark chain through nextStage.
                if (frame == 13) {
                    nextStage();
                    return;
                }
                break;
            case 14:
                if (frame == 16) {
                    // Takes the unit's current row at frame 16, replacing the areaRows row set in
                    // initType.
                    row = BattleScene.units[targetIndex].row;
                    return;
                }
                break;
            case 15:
                // Frames 0 and 1 only test for the player. Frames 2..5 also take two 8-unit steps,
                // testing after each, so one tick can call bossAttack up to three times.
                if (frame < 6) {
                    int steps = 0;
                    int min = 0, max = 0;

                    switch (frame) {
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            steps = 2;
                            break;
                    }
                    switch (frame) {
                        case 0: min = 2;
                            max = 5;
                            break;
                        case 1: min = 3;
                            max = 4;
                            break;
                        case 2:
                        case 4: min = 3;
                            max = 8;
                            break;
                        case 3: min = 4;
                            max = 7;
                            break;
                        case 5: min = 3;
                            max = 3;
                            break;
                    }

                    if (!BattleScene.battleField.inSkill && isNearPlayer(!facingLeft, 1, min, max)) {
                        BattleScene.units[targetIndex].bossAttack((byte) 40);
                    }

                    for (int i = 0; i < steps; i++) {
                        if (isBlocked(true, facingLeft ? (byte) 3 : (byte) 1, 0)) {
                            break;
                        }
                        posX += facingLeft ? -8 : 8;
                        if (!BattleScene.battleField.inSkill && isNearPlayer(!facingLeft, 1, min, max)) {
                            BattleScene.units[targetIndex].bossAttack((byte) 40);
                        }
                    }
                }
                break;
            case 18:
                if (frame <= 3) {
                    // Frame 0 moves one step and frames 1..3 move two. Movement follows the owning
                    // unit's current facing, not the effect's.
                    int steps = (frame == 0) ? 1 : 2;
                    for (int i = 0; i < steps; i++) {
                        if (isBlocked(true, (BattleScene.units[targetIndex].facingRight ? (byte) 1 : (byte) 3), 0)) {
                            break;
                        }
                        posX += BattleScene.units[targetIndex].facingRight ? 8 : -8;
                    }
                    return;
                }
                break;
            case 19:
                if (UiHelper.isInRange((int) frame, 1, 3)) {
                    // Frames 1..3 strike anything within 2 rows and less than 64 away
                    // horizontally. The player is hit through the owning unit's performAttack, and
                    // units 9 down to 0 through hitFromUnit.
                    if (!BattleScene.battleField.inSkill && UiHelper.isInRange((int) BattleScene.battleField.row, row - 2, row + 2) && Math.abs(posX - BattleScene.battleField.posX) < 64) {
                        BattleScene.units[targetIndex].performAttack((byte) 46, posX);
                    }
                    for (int i = 9; i >= 0; i--) {
                        if (UiHelper.isInRange((int) BattleScene.units[i].row, row - 2, row + 2) && Math.abs(posX - BattleScene.units[i].posX) < 64) {
                            BattleScene.units[i].hitFromUnit((byte) 19, (int) posX, (int) targetIndex);
                        }
                    }
                    return;
                }
                break;
            case 20: {
                boolean atRow = (row == BattleScene.battleField.row);
                // Frame 0 only tests. Later frames take seven 8-unit steps, testing the player
                // before each one.
                for (int i = 0; i < (frame > 0 ? 7 : 1); i++) {
                    if (atRow && !BattleScene.battleField.inSkill) {
                        short startX = posX;
                        int step = facingLeft ? -7 : 7;
                        // startX was just copied from posX, so the tested span runs from posX to
                        // 56 beyond it in the facing direction.
                        if (UiHelper.isInRange(BattleScene.battleField.posX, posX, startX + (step << 3))) {
                            BattleScene.units[targetIndex].bossAttack((byte) 45);
                        }
                    }
                    if (frame > 0) {
                        posX += facingLeft ? -8 : 8;
                    }
                }
                return;
            }
            case 102:
                // Frames 0..7 rise 2 per tick, and frames 8..17 hold still.
                if (frame < 8) {
                    posY -= 2;  //Move up
                    return;
                }
                if (frame >= 18) {
                    //Fly towards the top of the screen
                    posX += (UiHelper.cameraRect.getLeft() + 120 - posX) / (21 - frame);
                    posY += (UiHelper.cameraRect.getTop() + 30 - posY) / (21 - frame);
                    return;
                }
                break;
            case 103:
            case 104:
                // Takes up to seven 8-unit steps per tick. A hit on the player or an obstacle sets
                // frame to the last frame, so the next tick ends the effect.
                if (frame < (frameCount - 1)) {
                    boolean atRow = (row == BattleScene.battleField.row);
                    for (int i = 0; i < 7; i++) {
                        if (atRow && !BattleScene.battleField.inSkill) {
                            // The tested point is 3 cells ahead, and the player must be within 8
                            // of it.
                            int hitX = posX + ((facingLeft ? -3 : 3) << 3);
                            if (Math.abs(hitX - BattleScene.battleField.posX) < 8) {
                                if (this.type == 104) {
                                    BattleScene.units[targetIndex].bossAttack((byte) 44);
                                } else {
                                    BattleScene.units[targetIndex].hitPlayer();
                                }
                                frame = (byte) (frameCount - 1);
                                break;
                            }
                        }

                        //Stop on obstacle
                        if (isBlockedAt(true, (facingLeft ? (byte) 3 : (byte) 1), 2, true)) {
                            frame = (byte) (frameCount - 1);
                            break;
                        }

                        posX += facingLeft ? -8 : 8;
                    }
                }
                break;
        }
    }

    protected final void update() {
    }

    /**
     * Checks that the player is within one row and inside a cell window around this effect's cell
     * x1. The window is [x1 - maxOffset, x1 + minOffset] when toLeft, otherwise [x1 - minOffset,
     * x1 + maxOffset]. For x1 20, minOffset 3 and maxOffset 8, toLeft gives 12..23 and otherwise
     * 17..28.
     */
    private boolean isNearPlayer(boolean toLeft, int usageType, int minOffset, int maxOffset) {
        int x1 = UiHelper.shiftDown3(posX);
        if (Math.abs(row - BattleScene.battleField.row) <= 1 && UiHelper.isInRange(UiHelper.shiftDown3(BattleScene.battleField.posX),
                x1 - (toLeft ? maxOffset : minOffset), x1 + (toLeft ? minOffset : maxOffset))) {
            return true;
        }
        return false;
    }

    /**
     * Type 5 sits one row below and 5 lower than the player; type 4 sits one row above and 20
     * higher. Rows are clamped to 0..areaRows.
     */
    private void placeNearPlayer(boolean extraEffect) {
        posX = BattleScene.battleField.posX;
        posY = (short) (BattleScene.battleField.posY + (extraEffect ? 5 : -20));
        row = (byte) (BattleScene.battleField.row + (extraEffect ? 1 : -1));
        row = (byte) UiHelper.clampValue(row, 0, BattleScene.areaRows);
    }

    /**
     * Passes limitCheck as false. Types 103 and 104 call isBlockedAt directly with true.
     */
    private boolean isBlocked(boolean endFalse, byte direction, int extra) {
        return isBlockedAt(endFalse, direction, extra, false);
    }

    /**
     * Returns true when movement in the direction is blocked. Directions 1 and 3 are right and
     * left; any other value tests downward, which is defined only for type 9. Leaving the map
     * returns !endFalse.
     */
    private boolean isBlockedAt(boolean endFalse, byte direction, int extra, boolean limitCheck) {
        // x and y are in cells. Horizontal tests cover posY's cell row and the row above it.
        int x = UiHelper.shiftDown3(posX);
        int y = UiHelper.shiftDown3(posY) - ((direction == 2) ? 0 : 1);
        boolean horizontal = true;
        switch (direction) {
            case 1:
                // For a posX cell of 10 and extra 2, moving right tests column 12 and moving left
                // tests column 7.
                x += extra;
                break;
            case 3:
                x -= extra + 1;
                break;
            default:
                x -= extra;
                horizontal = false;
                break;
        }

        if (horizontal) {
            // Index of (x, y) in mapData with the map offsets removed. Adding mapWidth moves one
            // row down.
            int index = (y - BattleScene.offsetY) * BattleScene.mapWidth + x - BattleScene.offsetX;
            // Two tiles high in the target column must both obstruct to block. Cells outside the
            // map height count as obstructing.
            for (int i = 0; i < 2; i++) {
                if (!UiHelper.isInRange(x - BattleScene.offsetX, 0, BattleScene.mapWidth - 1)) {
                    //Edge of map has been reached
                    return (!endFalse);
                }

                if (UiHelper.isInRange(y - BattleScene.offsetY, 0, BattleScene.mapHeight - 1) && UiHelper.isInRange(index, 0, BattleScene.mapData.length - 1) && !BattleScene.isObstacle(index, limitCheck)) {
                    return false;
                }
                index += BattleScene.mapWidth;
            }

            return true;
        }

        // The downward test scans four tiles, x - extra to x - extra + 3, on posY's own row. It
        // blocks on reaching the end of mapData or on a solid tile.
        switch (this.type) {
            case 9:
                int index = (y - BattleScene.offsetY) * BattleScene.mapWidth + x - BattleScene.offsetX;
                for (int i = 0; i < 4; i++) {
                    if (index >= BattleScene.mapData.length) {
                        //Edge of map has been reached
                        return true;
                    }

                    if (BattleScene.isSolid(index)) {
                        return true;
                    }
                    index++;
                }
                //Path is clear (scanned 4 tiles)
                return false;
            default:
                break;
        }

        new StringBuffer().append("Warning: Mud.block() - Unassigned MudType:").append(this.type).toString();
        return false;
    }

    /**
     * Starts a new chain of type 8 marks. Under actionType 18 it also starts timer 3 and clears
     * effectCount. Setting pendingCount to -1 makes the new mark the first of its chain.
     */
    private static void nextStage() {
        if (BattleScene.battleField.actionType == 18) {
            UiHelper.startTimer((byte) 3);
        }

        if (BattleScene.battleField.actionType == 18) {
            effectCount = 0;
        }

        pendingCount = -1;
        BattleScene.sprites[firstSlot].setType((byte) 8);
    }

    /**
     * Starts five type 7 waves, one per lane, with wave i delayed 5 * i ticks. j starts at a
     * random lane and wraps through 0..4, and each lane's extra1 raises its row by 3 cells per
     * unit. A start of 3 gives lanes 3, 4, 0, 1, 2 with extra1 values 2, 0, 1, 1, 0.
     */
    private static void spawnWave() {
        effectCount = 0;
        BattleScene.needRedraw = true;
        int obj = 0, j = UiHelper.randomRange(0, 4);

        for (int i = 0; i < 5; i++) {
            switch (j) {
                case 0:
                case 1: obj = 1;
                    break;
                case 2:
                case 4: obj = 0;
                    break;
                case 3: obj = 2;
                    break;
            }

            // initType fills the object at firstSlot and advances the cursor, so each iteration
            // lands in the next slot.
            Mud sprite = BattleScene.sprites[firstSlot];
            sprite.initType((byte) 7, obj, -1, i, j, -1);
            j = UiHelper.wrapIndex(false, j, 0, 4, 1);
        }
    }

    /**
     * Builds a formation of five rows j. Even rows get maxs members and odd rows maxs - 1: 3, 2,
     * 3, 2, 3 (13 in all) by default, and 2, 1, 2, 1, 2 (8) for actionType 15, which uses type 2.
     * Each member is passed its row j and column i.
     */
    private static void spawnGroup() {
        effectCount = 0;
        int maxs = 3, effectType = 0;
        switch (BattleScene.battleField.actionType) {
            case 15:
                maxs = 2;
                effectType = 2;
                UiHelper.startTimer((byte) 2);
                break;
            case 16:
                effectType = 100;
                UiHelper.startTimer((byte) 1);
                break;
            case 20:
                UiHelper.startTimer((byte) 2);
                effectType = 101;
                break;
        }

        int j = 0;
        while (j < 5) {
            int amount = (j & 1) == 0 ? maxs : maxs - 1;
            for (int i = 0; i < amount; i++) {
                BattleScene.sprites[firstSlot].setTypeWithArgs((byte) effectType, j, i);
            }
            j++;
        }
    }

    /**
     * Negative frames are start delays and draw nothing. Types 100 to 104 draw a single frame from
     * a UiHelper resource pack.
     */
    protected final void paint(final Graphics graphics) {
        if (!active || frame < 0) {
            return;
        }

        switch (this.type) {
            case 0:
            case 4:
            case 5:
            case 11:
            case 15:
            case 21:
                drawSprite(false, 21 + frame);
                return;
            case 1:
                // The layers depend on the player's roleType, matching the two variants chosen in
                // initType.
                switch (BattleScene.battleField.roleType) {
                    case 0: {
                        int mainFrame = frame <= 3 ? 21 : 25;
                        int layer2 = UiHelper.isInRange((int) frame, 1, 3) ? 22 : 127;
                        int layer3 = UiHelper.isInRange((int) frame, 2, 3) ? 23 : 127;
                        int layer4 = frame == 3 ? 24 : UiHelper.isInRange((int) frame, 4, 6) ? 26 + frame - 4 : 127;
                        int layer5 = frame == 0 ? 127 : frame <= 3 ? ((frame & 1) == 1 ? 31 : 32) : ((frame & 1) == 0 ? 33 : 34);
                        drawSpriteFull(false, false, false, mainFrame, true, layer2, layer3, layer4, layer5);
                        return;
                    }
                    case 1: {
                        int mainFrame = frame < 5 ? 21 : frame < 9 ? 24 : 127;
                        int layer2 = UiHelper.isInRange((int) frame, 1, 4) ? 22 : UiHelper.isInRange((int) frame, 5, 8) ? 25 : frame == 9 ? 27 : 127;
                        int layer3 = frame < 3 ? 127 : frame < 5 ? 23 : frame < 10 ? 26 : 28;
                        int layer4 = frame > 8 ? 127 : 30 + ((((frame & 1) == 0) ^ (frame < 5)) ? 1 : 0);
                        drawSpriteFull(false, false, false, mainFrame, true, layer2, layer3, layer4, 127);
                        break;
                    }
                }
                return;
            case 2:
                // When BattleScene.drawingFront is set, only frames 3 and 4 are drawn. Otherwise
                // frames 0..3 use picture 21, and frames 3 and 4 add 22 and 23.
                if (BattleScene.drawingFront) {
                    if (UiHelper.isInRange((int) frame, 3, 4)) {
                        drawSprite(false, 21 + frame);
                        return;
                    }
                    break;
                }
                drawSpriteOffset(false, ((frame < 4) ? 21 : 127), true, ((frame < 3) ? 127 : 22 + (frame - 3)));
                return;
            case 3:
                if (BattleScene.drawingFront) {
                    if (frame <= 12) {
                        drawSprite(false, (frame < 2) ? 21 + frame : 23);
                        return;
                    }
                    break;
                }
                // From frame 9 the effect also paints two highlight bands beside posX. Their top,
                // maskY, and their height change per frame.
                if (frame > 8) {
                    int maskHeight = 16;
                    int maskY = posY - 16;
                    drawSpriteOffset(false, (frame <= 12) ? 24 : 127, true, ((frame == 9) ? 25 : 127));
                    switch (frame) {
                        case 9:
                            break;
                        case 10:
                        case 11:
                            // Shift binds looser than minus, so this is (maskY - top) >> 2, at
                            // least 32, doubled on frame 11. A gap of 200 gives 50 on frame 10 and
                            // 100 on frame 11, before 16 is added.
                            maskHeight = (Math.max(maskY - UiHelper.cameraRect.getTop() >> 2, 32)) << (frame - 10);
                            maskY -= maskHeight;
                            maskHeight += 16;
                            drawFrame(UiHelper.pack4, 56, posX, maskY, 33);
                            break;
                        case 12:
                            // Frame 12 uses top - posY as the height, measured from posY.
                            maskY = posY;
                            maskHeight = UiHelper.cameraRect.getTop() - maskY;
                            break;
                        default:
                            // On frames 13..15, maskY rises by a quarter of its gap to the camera
                            // top for each frame past 12.
                            maskY -= (maskY - UiHelper.cameraRect.getTop() >> 2) * (frame - 12);
                            maskHeight = UiHelper.cameraRect.getTop() - maskY;
                            drawFrame(UiHelper.pack4, 57, posX, maskY, 17);
                            break;
                    }

                    graphics.setColor(highlightColor);
                    // Passes width -36 for the band starting at posX - 1 and 36 for the band
                    // starting at posX + 2.
                    UiHelper.fillRectangle(false, posX - 1, maskY, -36, maskHeight);
                    UiHelper.fillRectangle(false, posX + 2, maskY, 36, maskHeight);
                    return;
                }
                break;
            case 6: {
                // blink is true for the first three of every six frames within 12..26.
                boolean blink = (UiHelper.isInRange((int) frame, 12, 26) && ((frame - 12) % 6) < 3);
                // borderFrame is 0 until frame 30, then 30 plus half the frames past 30: frames
                // 30, 31 and 32 give 30, 30 and 31.
                int borderFrame = (frame < 30) ? 0 : 30 + ((frame - 30) >> 1);
                int pavementFrame = (frame < 8) ? 21 : (frame < 30) ? 22 : 127;
                int pavementBorder = (frame < 4) ? 23 : (frame < 8) ? 24 + (frame - 4) : (frame < 30) ? 28 : 127;
                int debrisFrame = (UiHelper.isInRange((int) frame, 9, 29) ? 29 : 127);
                drawSpriteFull(blink, true, true, borderFrame, true, pavementFrame, pavementBorder, debrisFrame, 127);
                return;
            }
            case 7:
                drawSprite(false, ((frame == 0) ? 21 : (frame == 2) ? 22 : (frame == 3) ? 23 : (frame == 5) ? 24 : 127));
                return;
            case 8:
                drawSpriteOffset(false, frame < 3 ? 21 + frame : frame < 6 ? 24 : 25 + frame - 6, true, 30 + (frame & 1));
                return;
            case 9:
                drawSprite(false, frame < 2 ? 21 + frame : 23 + frame - 2);
                return;
            case 10:
                drawSprite(true, 21 + ((frame & 3) < 2 ? 0 : 1));
                return;
            case 14:
                // Frames 18 and 19 use 27 and 28. Before that the picture advances every two
                // frames and restarts from 21 at frame 6, so frames 6 and 7 give 21 again.
                drawSprite(false, frame >= 18 ? 27 + frame - 18 : 21 + (((frame > 5) ? (frame - 6) : ((int) frame)) >> 1));
                return;
            case 16:
                // Seven beams start two frames apart: beam k shows frame - 2k and is drawn 16k
                // farther along the owning unit's facing. Beam k first checks the tiles from 0 to
                // 2k cells out. Drawing stops at the first blocked beam. If that beam would show
                // frame 7, frame is set to frameCount so the next tick ends the effect. paint
                // therefore changes state and can call bossAttack.
                for (int beams = 0; beams < 7; beams++) {
                    int offset = beams << 1;
                    int beamFrame = frame - offset;
                    if (beams > 0) {
                        //Stop drawing at the first obstacle
                        boolean found = false;
                        int reach = offset + 1;
                        for (int i = 0; i < reach; i++) {
                            if (isBlocked(false, (BattleScene.units[targetIndex].facingRight ? (byte) 1 : (byte) 3), i)) {
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            if (beamFrame == 7) {
                                frame = frameCount;
                            }
                            return;
                        }
                    }

                    if (UiHelper.isInRange(beamFrame, 0, 8)) {
                        // With the unit facing right the window becomes [x1 + 2k, x1 + 2k + 2].
                        // For beam 3 and x1 20 that is cells 26 to 28.
                        if (!BattleScene.battleField.inSkill && isNearPlayer(BattleScene.units[targetIndex].facingRight, 1, offset + 2, -offset)) {
                            BattleScene.units[targetIndex].bossAttack((byte) 43);
                        }
                        boolean negativeEffect = BattleScene.units[targetIndex].facingRight;
                        int spd = beams * 16;
                        // Beam pictures rise from 21 to 25 and fall back: beamFrame 0..8 maps to
                        // 21, 22, 23, 24, 25, 24, 23, 22, 21.
                        int frameId = 21 + (beamFrame < 5 ? beamFrame : 8 - beamFrame);
                        sprites[this.type].drawOffset(false, false, false, false, posX + (negativeEffect ? spd : -spd), posY, negativeEffect ? 36 : 40, 0, frameId);
                    }
                }
                break;
            case 17:
                drawSprite(false, 21 + (frame >> 1));
                return;
            case 18:
                drawSprite(false, 21 + ((frame < 3) ? frame : 3));
                return;
            case 19:
                drawSprite(false, 21 + ((frame > 3) ? (frame - 2) : (frame == 0) ? 0 : 1));
                return;
            case 20:
                drawSpriteOffset(false, 21, true, ((frame > 0) ? 22 : 127));
                return;
            case 100:
                drawFrameAt(UiHelper.pack4, 0);
                return;
            case 101:
                drawFrameAt(UiHelper.pack4, 58);
                return;
            case 102:
                drawFrameAt(UiHelper.miscPack, 32);
                return;
            case 103:
                drawFrameAt(UiHelper.pack5, 13);
                return;
            case 104:
                drawFrameAt(UiHelper.miscPack, 45);
                return;
        }
    }

    private void drawSprite(boolean sameAsBegin, int mainSlot) {
        drawSpriteFull(false, false, sameAsBegin, mainSlot, true, 127, 127, 127, 127);
    }

    private void drawSpriteOffset(boolean sameAsBegin, int mainSlot, boolean altA, int altB) {
        drawSpriteFull(false, false, false, mainSlot, true, altB, 127, 127, 127);
    }

    private void drawSpriteFull(boolean reverse, boolean overCache, boolean override, int mainSlot, boolean altA, int altB, int altC, int altD, int altE) {
        // anchorX is added when facing left and subtracted otherwise, mirroring the anchor with
        // the image. 36 and 40 equal Graphics.BOTTOM|LEFT and BOTTOM|RIGHT, and 2 equals the value
        // of the MIDP Sprite.TRANS_MIRROR constant.
        sprites[this.type].drawFull(reverse, overCache, false, override, posX + (facingLeft ? (int) anchorX : -anchorX), posY + anchorY, (facingLeft ? 40 : 36), (facingLeft ? 2 : 0), mainSlot, altA, altB, altC, altD, altE);
    }

    /**
     * The misc bits follow Graphics anchor values: 32 (BOTTOM) lifts by the height, 8 (RIGHT)
     * shifts left by the width, and 1 (HCENTER) and 2 (VCENTER) centre. misc 33 on a 20 by 10
     * frame moves it up 10 and left 10. Frames that miss the camera are skipped.
     */
    private void drawFrame(BinaryResource rfp, int frame, int offx, int offy, int misc) {
        int width = rfp.getFrameWidth(frame);
        int height = rfp.getFrameHeight(frame);

        if ((misc & 32) > 0) {
            offy -= height;
        }

        if ((misc & 8) > 0) {
            offx -= width;
        }

        if ((misc & 1) > 0) {
            offx -= (width >> 1);
        }

        if ((misc & 2) > 0) {
            offy -= (height >> 1);
        }

        // clipRect is shared scratch state in UiHelper, also used by tick for type 9.
        UiHelper.clipRect.set(offx, offy, width, height);
        if (UiHelper.clipRect.intersects(UiHelper.cameraRect, true)) {
            UiHelper.drawImageAligned(false, rfp.getImageRaw(frame), UiHelper.clipRect.getLeft(), UiHelper.clipRect.getTop(), 4 | 16, (facingLeft ? 2 : 0));
        }
    }

    private void drawFrameAt(BinaryResource rfp, int frame) {
        int width = rfp.getFrameWidth(frame);
        int height = rfp.getFrameHeight(frame);
        // The rectangle starts at the anchored point with a negative height, and with a negative
        // width when facing left. The frame is drawn only if it meets the camera.
        UiHelper.clipRect.set(posX + (facingLeft ? (int) anchorX : -anchorX), posY + anchorY, facingLeft ? -width : width, -height);
        if (UiHelper.clipRect.intersects(UiHelper.cameraRect, true)) {
            UiHelper.drawImageAligned(false, rfp.getImageRaw(frame), UiHelper.clipRect.getLeft(), UiHelper.clipRect.getTop(), 4 | 16, (facingLeft ? 2 : 0));
        }
    }

    /**
     * Returns true once type 5 has ticked 114 times since case 0 cleared progress, or after
     * markFinished.
     */
    public static final boolean isFinished() {
        if (progress >= 114) {
            return true;
        }
        return false;
    }

    /**
     * Makes the type 4 and 5 pair end on their next ticks and makes isFinished report true.
     */
    public static final void markFinished() {
        progress = 114;
    }

    /**
     * Must run before the first setType of a battle. It rewinds the three slot cursors and
     * installs an empty image cache, so each type loads its images again on first use.
     */
    public static final void reset() {
        firstSlot = 0;
        secondSlot = 30;
        thirdSlot = 43;

        sprites = new ImageGroup[22];
    }

    /**
     * Releases the cached images. With battleEnd the cache is also dropped, so reset must run
     * again before registerSprite can index it.
     */
    public static final void release(final boolean battleEnd) {
        UiHelper.releaseTiles(sprites);
        if (battleEnd) {
            sprites = null;
        }
    }

    /**
     * Returns true when a scanned tile holds value 19 or 30. A position below the map counts as
     * elevated, and one above it does not. The span is 4 cells from x - 2 for type 2, 7 from x - 3
     * for type 7, 4 from x - 4 (facing left) or from x for type 100, and 1 for type 101. Columns
     * off the map are skipped, and other types return false.
     */
    private boolean isOnElevation() {
        int realx = UiHelper.shiftDown3(posX) - BattleScene.offsetX;    //Real map position
        int realy = UiHelper.shiftDown3(posY) - BattleScene.offsetY;    //Real map position

        if (realy >= BattleScene.mapHeight) {
            return true;
        } else if (realy < 0) {
            return false;
        }

        int s2;
        switch (this.type) {
            case 2:
                realx -= 2;
                s2 = 4;
                break;
            case 7:
                realx -= 3;
                s2 = 7;
                break;
            case 100:
                realx += facingLeft ? -4 : 0;
                s2 = 4;
                break;
            case 101:
                s2 = 1;
                break;
            default:
                new StringBuffer().append("Warning: Mud.isOnElevation() - Unassigned MudType:").append(this.type).toString();
                return false;
        }
        for (int i = 0, index = (realy * BattleScene.mapWidth) + realx; i < s2; ++i, ++index, ++realx) {
            if (UiHelper.isInRange(realx, 0, BattleScene.mapWidth - 1)) {
                switch (BattleScene.mapData[index]) {
                    case 19:
                    case 30:
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds the actual change in BattleScreen.mp to spiritGained. spiritGained therefore matches
     * what mp received, whatever clampDirection did with the 99999 limit.
     */
    private void applyBonus() {
        int origGold = BattleScreen.mp;
        BattleScreen.mp = UiHelper.clampDirection(true, BattleScreen.mp, bonus, 99999);
        BattleScene.battleField.spiritGained += BattleScreen.mp - origGold;
    }

}
