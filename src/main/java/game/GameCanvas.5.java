package game;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.playw.trashracer.Mid;

/**
 * Level canvas. World positions are 16.16 fixed point over a 6 x 11 grid of 512-pixel cells, each
 * split into 8 x 8 sub-cells of 4 x 4 tiles of 16 pixels.
 */
public final class GameCanvas extends Canvas {
    public static final String[] carFileNames = {"trabant.ajo"};
    public static byte gameState = 0;
    public static byte menuState = 0;
    public static byte autoAim = 0;
    public static int[][] pixelBuffers = new int[2][];
    public static int[] backBuffer2;
    public static int imageX;
    public static int bgColor = -6951677;
    public static int baseSpeed = 126;
    public static String[] texts;
    public static Image logoImage;
    public int hudTicks = 0;
    public static AnimatedSprite spriteSheet = null;
    public static AnimatedSprite[] carSprites = null;
    public static byte pickupSong;
    public static int[] cameraPos;
    public static int[] cameraTarget;
    public static int[] cameraPrev;
    public static short[] cellIndex;
    public static short[][] map1Tiles;
    public static short[][] map0Tiles;
    public static byte[] tileCodes;
    public static byte[][] cellData;
    public static short[][] cellValues;
    public static short[][] cellIndex2;
    public static short[] map2Overlay;
    public static int elapsed;
    public static final int[] levelTypes;
    public static final int[] lapTargets;
    public static int levelIndex;
    public int bonus2 = 0;
    public int cursor = 0;
    public int distance2 = 0;
    public static int count;
    public static int lastX;
    public static int lastIndex;
    /**
     * 50 slots of 3 ints: x and y in 16.16, then amount, with -1 marking an empty slot.
     */
    public static int[] carPositions;
    public static int lastPickup;
    public static int objectCount;
    public static int[] hazards;
    public static int frameCounter;
    /**
     * 15 slots of 3 ints: x and y in 16.16, then pickup type, with -1 marking an empty slot.
     */
    public static int[] enemies;
    public static int[] enemyData;
    public static int[] carPos;
    public static int heading;
    public static int bonusTimer;
    public static int distance;
    public static int checkpointIndex;
    public static final int[] checkpointCounts;
    public static final int[] lapBonuses;
    /**
     * Load state: 0 free, 1 loading from a carPositions slot, 2 unloading at a drop zone. scrollY
     * counts the ticks left.
     */
    public static int collisionCooldown;
    public static int scrollY;
    public static int bonus;
    public static int penalty;
    public static int fuel;
    public static int stepCount;
    public static int coins;
    public static long currentTime;
    public int charIndex = 0;
    public int lastFrameIndex = -1;
    public boolean[] keyHeld = {false, false, false, false};
    public static int bonusCount;

    private void drawNearbyObjects(Graphics graphics) {
        int cellX = lastPickup % 6;
        int cellY = lastPickup / 6;
        int pad1 = 0;
        int pad2 = 0;
        int checkIndex;
        // Once every checkpoint is passed, checkpointIndex equals the count, so the last gate
        // keeps being drawn instead of indexing past it.
        if ((checkIndex = checkpointIndex) == checkpointCounts[distance]) {
            checkIndex--;
        }
        for (int dx = cellX - 1; dx <= cellX + 1; dx++) {
            for (int dy = cellY - 1; dy <= cellY + 1; dy++) {
                if (dx >= 0 && dx < 6 && dy >= 0 && dy < 11) {
                    short cell = cellIndex[dy * 6 + dx];
                    // Each object entry is 7 bytes: x high/low, y high/low, type (low nibble) with
                    // level (high nibble), checkpoint number, flags.
                    int entryCount = cellData[cell].length / 7;
                    for (int entry = 0; entry < entryCount; entry++) {
                        if ((cellData[cell][entry * 7 + 4] & 0xF) == 3) {
                            if ((cellData[cell][entry * 7 + 5] & 0x80) != 0) {
                            }
                        } else if ((cellData[cell][entry * 7 + 4] & 0xF) == 7 && (cellData[cell][entry * 7 + 4] >> 4 & 0xF) == levelIndex
                                && cellData[cell][entry * 7 + 5] == checkIndex) {
                            int worldX;
                            // (b + 256) % 256 reads a signed byte as 0..255, e.g. -16 becomes 240.
                            // The position is then snapped down to the 64-pixel sub-cell grid
                            // before camera subtraction.
                            int screenX = ((worldX = dx * 512 + cellData[cell][entry * 7] * 256 + (cellData[cell][entry * 7 + 1] + 256) % 256) / 64
                                    * 64 << 16) - cameraPos[0] >> 16;
                            int worldY;
                            int screenY = ((worldY = dy * 512 + cellData[cell][entry * 7 + 2] * 256 + (cellData[cell][entry * 7 + 3] + 256) % 256)
                                    / 64 * 64 << 16) - cameraPos[1] >> 16;
                            // Flag 0x10 marks a vertical gate, culled on x only and drawn as 4
                            // segments stacked down; otherwise it is horizontal, culled on y and
                            // drawn along x.
                            if ((cellData[cell][entry * 7 + 6] & 0x10) != 0) {
                                if (screenX < -64 || screenX > 416) {
                                    continue;
                                }
                                screenX += 0;
                                screenY += 0;
                                for (int side = 0; side < 4; side++) {
                                    AnimatedSprite sprite;
                                    Graphics spriteGraphics;
                                    int frameIndex;
                                    int frameX;
                                    int frameY;
                                    int frameOffsetX;
                                    int frameParam;
                                    // Bit 0 selects the second gate style, which also draws an
                                    // extra frame under each segment.
                                    if ((cellData[cell][entry * 7 + 6] & 1) != 1) {
                                        // currentTime / 80 % 4 picks the highlighted segment, so
                                        // the highlight steps to the next segment every 80 units
                                        // of currentTime.
                                        int frameSelect = side == currentTime / 80L % 4L ? 0 : 1;
                                        sprite = spriteSheet;
                                        spriteGraphics = graphics;
                                        frameIndex = 14 + frameSelect;
                                        frameX = screenX + 32;
                                        frameY = screenY;
                                        frameOffsetX = 5;
                                        frameParam = 17;
                                    } else {
                                        spriteSheet.drawFrame(graphics, 16, screenX, screenY, 0, 20);
                                        sprite = spriteSheet;
                                        spriteGraphics = graphics;
                                        frameIndex = 16;
                                        frameX = screenX + 64;
                                        frameY = screenY;
                                        frameOffsetX = 0;
                                        frameParam = 24;
                                    }
                                    sprite.drawFrame(spriteGraphics, frameIndex, frameX, frameY, frameOffsetX, frameParam);
                                    screenY += 16;
                                }
                                continue;
                            }
                            if (screenY < -64 || screenY > 480) {
                                continue;
                            }
                            screenX += 0;
                            screenY += 0;
                            for (int side = 0; side < 4; side++) {
                                AnimatedSprite sprite;
                                Graphics spriteGraphics;
                                int frameIndex;
                                int frameX;
                                int frameY;
                                int frameOffsetX;
                                int frameParam;
                                if ((cellData[cell][entry * 7 + 6] & 1) != 1) {
                                    int frameSelect = side == currentTime / 80L % 4L ? 0 : 1;
                                    sprite = spriteSheet;
                                    spriteGraphics = graphics;
                                    frameIndex = 10 + frameSelect;
                                    frameX = screenX;
                                    frameY = screenY + 32;
                                    frameOffsetX = 0;
                                    frameParam = 6;
                                } else {
                                    spriteSheet.drawFrame(graphics, 12, screenX, screenY, 0, 20);
                                    sprite = spriteSheet;
                                    spriteGraphics = graphics;
                                    frameIndex = 12;
                                    frameX = screenX;
                                    frameY = screenY + 64;
                                    frameOffsetX = 0;
                                    frameParam = 36;
                                }
                                sprite.drawFrame(spriteGraphics, frameIndex, frameX, frameY, frameOffsetX, frameParam);
                                screenX += 16;
                            }
                        }
                    }
                }
            }
        }
        paintHazards(graphics);
        // Level type 2 has no obstacles or opponent sprites; hazards are always drawn.
        if (levelTypes[levelIndex] != 2) {
            paintObstacles(graphics);
            paintOpponents(graphics);
        }
    }

    private int checkHazards(int lane) {
        int hit = 0;
        int posX = Game.getInstance().position[0] >> 16;
        int posY = Game.getInstance().position[1] >> 16;
        int tileX = posX / 512 % 6;
        int tileY = posY / 512 % 11;
        int subCell = posY / 64 % 8 * 8 + posX / 64 % 8;
        short cell = cellIndex[tileY * 6 + tileX];
        int entryCount = cellData[cell].length / 7;
        int pad = 0;
        for (int entry = 0; entry < entryCount; entry++) {
            if ((cellData[cell][entry * 7 + 4] & 0xF) != 3 && (cellData[cell][entry * 7 + 4] & 0xF) == 7
                    && (cellData[cell][entry * 7 + 4] >> 4 & 0xF) == levelIndex && cellData[cell][entry * 7 + 5] == checkpointIndex && autoAim == 1) {
                int entryX = cellData[cell][entry * 7] * 256 + (cellData[cell][entry * 7 + 1] + 256) % 256;
                int entryY;
                int entrySub = (entryY = cellData[cell][entry * 7 + 2] * 256 + (cellData[cell][entry * 7 + 3] + 256) % 256) / 64 % 8 * 8
                        + entryX / 64 % 8;
                int hitFlag = 0;
                if ((cellData[cell][entry * 7 + 6] & 0x10) != 0) {
                    // frameSide is the probe's tile column or row inside its 64-pixel sub-cell
                    // (0..3). frameSide / 2 differs from frameSide % 2 only for 1 and 2, so a gate
                    // counts only when a probe lands on one of the two inner tiles. Each test uses
                    // the frameSide of the step just run.
                    for (int step = 0, frameSide; step < 8 && hitFlag == 0; hitFlag = subCell == entrySub && frameSide / 2 != frameSide % 2 ?
                            1 : 0, step++) {
                        int probeX;
                        frameSide = (probeX = posX + Mid.probeOffsets[(lane << 4) + (step << 1)]) / 16 % 4;
                    }
                } else {
                    for (int step = 0, frameSide; step < 8 && hitFlag == 0; hitFlag = subCell == entrySub && frameSide / 2 != frameSide % 2 ?
                            1 : 0, step++) {
                        int probeY;
                        frameSide = (probeY = posY + Mid.probeOffsets[(lane << 4) + (step << 1) + 1]) / 16 % 4;
                    }
                }
                if (hitFlag != 0) {
                    // Entries later in this cell are compared against the new index, so two
                    // consecutive gates stored in order in one cell can both count in one call.
                    checkpointIndex++;
                    if (checkpointIndex == checkpointCounts[distance]) {
                        Game.getInstance().notifyEvent(3, 0);
                        cursor += lapBonuses[distance];
                        onLevelWon();
                    } else {
                        Game.getInstance().notifyEvent(2, 0);
                    }
                }
            }
        }
        Game.getInstance();
        // This early return comes after the gate scan, so checkpoints still count while
        // invulnerable; only collisions are skipped.
        if (Game.isInvulnerable()) {
            return hit;
        }
        if (levelTypes[levelIndex] != 2) {
            int hazardIndex;
            for (hazardIndex = 0; hazardIndex < 15; hazardIndex++) {
                if (enemyData[hazardIndex * 3 + 2] != -1) {
                    int hazardSprite = enemyData[hazardIndex * 3 + 2] >> 8 & 3;
                    int hazardFrame;
                    int frameIdx;
                    hazardFrame = enemyData[hazardIndex * 3 + 2] & 0x0007;
                    // Frames above 4 reuse the mirrored size: 5 maps to 3, 6 to 2, 7 to 1.
                    frameIdx = hazardFrame > 4 ? 8 - hazardFrame : hazardFrame;
                    int hazardX = enemyData[hazardIndex * 3] >> 16;
                    int hazardY = enemyData[hazardIndex * 3 + 1] >> 16;
                    // The hit box is the frame size shrunk by 2 pixels on each side.
                    int boundRight = hazardX + (carSprites[hazardSprite].getFrameWidth(frameIdx) >> 1) - 2;
                    int boundLeft = hazardX - (carSprites[hazardSprite].getFrameWidth(frameIdx) >> 1) + 2;
                    int boundBottom = hazardY + (carSprites[hazardSprite].getFrameHeight(frameIdx) >> 1) - 2;
                    int boundTop = hazardY - (carSprites[hazardSprite].getFrameHeight(frameIdx) >> 1) + 2;
                    // collisionCooldown must be 0, so a car that is loading or unloading cannot be
                    // hit by these.
                    for (int probe = 0; probe < 8 && hit != 5; probe++) {
                        int tableIdx = (lane << 4) + (probe << 1);
                        int probeX = posX + Mid.probeOffsets[tableIdx];
                        int probeY = posY + Mid.probeOffsets[tableIdx + 1];
                        if (probeX >= boundLeft && probeX <= boundRight && probeY >= boundTop && probeY <= boundBottom &&
                                collisionCooldown == 0) {
                            hit = 5;
                            Game.getInstance().notifyEvent(1, probe);
                        }
                    }
                }
            }
        } else {
            int camAngle = (heading / Game.angleStep + 1) % 24 >> 1;
            int carXPos = carPos[0] >> 16;
            int carYPos = carPos[1] >> 16;
            // hitBoxes holds four offsets per heading segment: left, top, right, bottom.
            int rectLeft = carXPos + Game.getInstance().hitBoxes[camAngle * 4];
            int rectRight = carXPos + Game.getInstance().hitBoxes[camAngle * 4 + 2];
            int rectTop = carYPos + Game.getInstance().hitBoxes[camAngle * 4 + 1];
            int rectBottom = carYPos + Game.getInstance().hitBoxes[camAngle * 4 + 3];
            for (int sampleIdx = 0; sampleIdx < 8 && hit == 0; sampleIdx++) {
                int sampleTableIdx = (lane << 4) + (sampleIdx << 1);
                int sampleX = posX + Mid.probeOffsets[sampleTableIdx];
                int sampleY = posY + Mid.probeOffsets[sampleTableIdx + 1];
                if (sampleX >= rectLeft && sampleX <= rectRight && sampleY >= rectTop && sampleY <= rectBottom) {
                    hit = 5;
                    Game.getInstance().notifyEvent(1, sampleIdx);
                }
            }
        }
        return hit;
    }

    private void chooseAction() {
        int progress;
        // (angle / angleStep + 1) % 24 >> 1 rounds to one of 12 segments (0..11). Each segment
        // owns 16 entries of Mid.probeOffsets, i.e. 8 (x, y) pairs.
        int segment = ((progress = Game.getInstance().getAngle()) / Game.angleStep + 1) % 24 >> 1;
        int spare1 = 0;
        // Probe slots ahead of the car, middle one second. Reversing uses slots 3..5 in the same
        // order.
        int[] actionOrder = {0, 2, 1};
        if (Game.getInstance().speed < 0) {
            actionOrder[0] = 3;
            actionOrder[1] = 5;
            actionOrder[2] = 4;
        }
        int[] laneScores = new int[3];
        int posX = Game.getInstance().position[0] >> 16;
        int posY = Game.getInstance().position[1] >> 16;
        int spare2 = 0;
        int maxScore = 0;
        int maxIdx = 0;
        for (int k = 0; k < laneScores.length; k++) {
            int sampleIdx = (segment << 4) + (actionOrder[k] << 1);
            laneScores[k] = getTileValue(posX + Mid.probeOffsets[sampleIdx], posY + Mid.probeOffsets[sampleIdx + 1], 2);
            // A non-zero overlay value marks the probe as blocked (score 5) even where the tile
            // code scores lower. Code 6 is folded into 5 below.
            if (laneScores[k] < 5 && (getTileValue(posX + Mid.probeOffsets[sampleIdx], posY + Mid.probeOffsets[sampleIdx + 1], 1) & 0x1ff) != 0) {
                laneScores[k] = 5;
            }
            if (laneScores[k] == 6) {
                laneScores[k] = 5;
            }
            if (laneScores[k] > maxScore) {
                maxScore = laneScores[k];
                maxIdx = actionOrder[k];
            }
        }
        int action;
        // A blocked middle probe crashes first. Otherwise any blocked probe crashes and reports
        // that probe's index. Otherwise the middle probe's score is the action.
        if (laneScores[1] == 5) {
            action = 5;
            Game.getInstance().notifyEvent(1, actionOrder[1]);
        } else if (maxScore == 5) {
            action = 5;
            Game.getInstance().notifyEvent(1, maxIdx);
        } else {
            action = laneScores[1];
        }
        int hazardAction;
        // checkHazards runs even when a crash is already chosen, because it is also what advances
        // checkpoints.
        if ((hazardAction = checkHazards(segment)) > action) {
            action = hazardAction;
        }
        int throttle = 75;
        Game.getInstance();
        if (Game.hasUpgrade(1)) {
            throttle = 100;
        }
        int gearScale = 1;
        Game.getInstance();
        if (Game.hasUpgrade(0)) {
            gearScale = 2;
        }
        switch (action) {
            case 0:
                Game.getInstance();
                Game.setDriveParam(0, 16);
                Game.getInstance();
                // Integer division: with upgrade 0, gearScale is 2, so 1 / 2 = 0, 2 / 2 = 1 and 3
                // / 2 = 1.
                Game.setDriveParam(1, 1 / gearScale);
                Game.getInstance();
                Game.setDriveParam(2, 1 / gearScale);
                Game.getInstance();
                Game.setDriveParam(3, 1);
                Game.getInstance();
                // throttle is a percentage, e.g. 32 * 75 / 100 = 24 without upgrade 1 and 32 with
                // it.
                Game.setDriveParam(4, 32 * throttle / 100);
                return;
            case 1:
                Game.getInstance();
                Game.setDriveParam(0, 8);
                Game.getInstance();
                Game.setDriveParam(1, 2 / gearScale);
                Game.getInstance();
                Game.setDriveParam(2, 3 / gearScale);
                Game.getInstance();
                Game.setDriveParam(3, 1);
                Game.getInstance();
                Game.setDriveParam(4, 24 * throttle / 100);
                return;
            case 2:
                Game.getInstance();
                Game.setDriveParam(0, 8);
                Game.getInstance();
                Game.setDriveParam(1, 3 / gearScale);
                Game.getInstance();
                Game.setDriveParam(2, 3 / gearScale);
                Game.getInstance();
                Game.setDriveParam(3, 1);
                Game.getInstance();
                Game.setDriveParam(4, 12 * throttle / 100);
                return;
            case 3:
                Game.getInstance();
                Game.setDriveParam(0, 16);
                Game.getInstance();
                Game.setDriveParam(1, 2 / gearScale);
                Game.getInstance();
                Game.setDriveParam(2, 2 / gearScale);
                Game.getInstance();
                Game.setDriveParam(3, 1);
                Game.getInstance();
                Game.setDriveParam(4, 20 * throttle / 100);
                return;
            case 4:
                Game.getInstance();
                Game.setDriveParam(0, 16);
                Game.getInstance();
                Game.setDriveParam(1, 1 / gearScale);
                Game.getInstance();
                Game.setDriveParam(2, 1 / gearScale);
                Game.getInstance();
                Game.setDriveParam(3, 1);
                Game.getInstance();
                Game.setDriveParam(4, 12 * throttle / 100);
                return;
            default:
                switch (action) {
                    case 5:
                    case 6:
                        Game.getInstance().collide();
                        // Damage needs key 1 released, no active load or unload, and
                        // canTakeDamage; clearFlag(10) runs either way.
                        if (!keyHeld[1] && collisionCooldown == 0 && Game.getInstance().canTakeDamage()) {
                            Game.getInstance();
                            Game.adjustCondition(-100);
                            Game.getInstance();
                            Game.updateCondition();
                        }
                        clearFlag(10);
                        return;
                    default:
                        return;
                }
        }
    }

    private void updateState() {
        if (levelTypes[levelIndex] == 2) {
            return;
        }
        if (collisionCooldown == 1) {
            // Holding lastIndex on the slot being loaded stops the same slot from starting another
            // load until the car moves off (speed >> 5 > 0 resets it).
            lastIndex = lastX;
            scrollY--;
            if (scrollY == 0) {
                playSound(pickupSong, 0);
                collisionCooldown = 0;
                Game.getInstance().setMode(1);
                cursor += 100 * carPositions[lastX * 3 + 2] * coins;
                int distanceBefore = distance2;
                Game.getInstance();
                // This must be read before addLoad, so the message below fires only on the tick
                // that first reaches the target.
                boolean wasBelowTarget = distanceBefore + Game.getLoad() < lapTargets[levelIndex];

                Game.getInstance();
                Game.addLoad(carPositions[lastX * 3 + 2]);
                carPositions[lastX * 3] = 0;
                carPositions[lastX * 3 + 1] = 0;
                carPositions[lastX * 3 + 2] = -1;
                // Floored at 0 so a stray clear cannot drive the count negative.
                count = Math.max(0, count - 1);
                clearFlag(4);
                if (Mid.flags[4] == -1) {
                    clearFlag(14);
                }
                // Level target reached with the load now carried
                int distanceAfter = distance2;
                Game.getInstance();
                if (distanceAfter + Game.getLoad() >= lapTargets[levelIndex]) {
                    // A pending flag 8 is consumed instead of showing the message, and the message
                    // shows only on level type 0.
                    if (Mid.flags[8] == 1) {
                        clearFlag(8);
                    } else if (wasBelowTarget && levelTypes[levelIndex] == 0) {
                        showMessage(2, (byte) 1, (byte) 0, texts[78]);
                    }
                }
                return;
            }
        } else if (collisionCooldown == 2) {
            // Counts down only while the car stands still
            if (Game.getInstance().speed == 0) {
                scrollY--;
            }
            if (scrollY == 0) {
                collisionCooldown = 0;
                Game.getInstance().setMode(1);
                Game.getInstance();
                cursor += 500 * Game.getLoad();
                Game.getInstance();
                distance2 += Game.getLoad();
                Game.getInstance();
                Game.clearLoad();
                if (distance2 >= lapTargets[levelIndex]) {
                    onLevelWon();
                }
                return;
            }
        } else {
            lastX = -1;
            int dx = 0;
            int spare = 0;
            int dy = 0;
            int spare2 = 0;
            int posX = Game.getInstance().position[0] >> 16;
            int posY = Game.getInstance().position[1] >> 16;
            if (autoAim == 1 && Game.getInstance().state != 5) {
                Game.getInstance();
                // Loading stops once 20 units are carried.
                if (Game.getLoad() < 20 && carPositions != null) {
                    for (int slot = 0; slot < 50 && lastX == -1; slot++) {
                        if (carPositions[slot * 3 + 2] != -1) {
                            dx = posX - (carPositions[slot * 3] >> 16);
                            dy = posY - (carPositions[slot * 3 + 1] >> 16);
                            // speed >> 5 == 0 only for 0 <= speed < 32; a negative speed shifts to
                            // -1, so loading never starts while reversing. The pickup window is
                            // |dx| <= 48 and -48 <= dy <= 32 pixels.
                            if (Game.getInstance().speed >> 5 == 0 && abs(dx) <= 0x0030 && dy <= 0x0020 && dy >= -0x0030) {
                                lastX = slot;
                            }
                        }
                    }
                }
            }
            if (lastX != -1 && lastX != lastIndex) {
                collisionCooldown = 1;
                // Manhattan distance sets the load time, e.g. dx = 10, dy = -20 gives 30 and a
                // countdown of 5 + 30 = 35 (26 with upgrade 3, since 35 * 3 >> 2 = 26).
                penalty = abs(dx) + abs(dy);
            }
            if (Game.getInstance().speed >> 5 > 0) {
                lastIndex = -1;
            }
            int hazardHit = 0;
            int hazardSlot = 0;
            int hazardDy;
            int hazardDx;
            // Hazard entries hold plain pixel coordinates, not 16.16. A hit means the car sits 4
            // to 60 pixels right of and below the entry's origin.
            for (; hazardHit == 0 && hazardSlot < objectCount; hazardHit = hazardDx >= 0x0004 && hazardDx <= 0x003c && hazardDy >= 4 && hazardDy <= 0x003c ? 1 : 0, hazardSlot++) {
                hazardDx = posX - hazards[hazardSlot * 3];
                hazardDy = posY - hazards[hazardSlot * 3 + 1];
            }
            if (autoAim == 1 && levelTypes[levelIndex] == 0 && Game.getInstance().state != 5 &&
                    hazardHit != 0) {
                Game.getInstance();
                if (Game.getLoad() > 0) {
                    // Unloading starts only with something on board and only on level type 0.
                    collisionCooldown = 2;
                }
            }
            // State 2 is tested before state 1. When a pickup slot and a drop zone both match in
            // one tick, unloading wins because collisionCooldown was overwritten with 2.
            if (collisionCooldown == 2) {
                Game.getInstance().setMode(2);
                Game.getInstance().setVelocity(0, 0);
                Game.getInstance();
                // Unloading takes 5 ticks plus 5 per unit carried, e.g. a load of 4 gives 25.
                // bonus keeps the starting value of scrollY.
                scrollY = 5 + Game.getLoad() * 5;
                bonus = scrollY;
                return;
            }
            if (collisionCooldown == 1) {
                Game.getInstance().setMode(0);
                Game.getInstance().setVelocity(0, 0);
                scrollY = 5 + penalty * 1;
                Game.getInstance();
                if (Game.hasUpgrade(3)) {
                    scrollY = scrollY * 3 >> 2;
                }
                bonus = scrollY;
                fuel = 0;
                stepCount = 4;
            }
        }
    }

    private static void collectPickups() {
        int hitIdx = -1;
        int spare1 = 0;
        int spare2 = 0;
        int spare3 = 0;
        int spare4 = 0;
        int posX = Game.getInstance().position[0] >> 16;
        int posY = Game.getInstance().position[1] >> 16;
        if (autoAim == 1 && Game.getInstance().state != 5) {
            for (int slot = 0; slot < 15 && hitIdx == -1; slot++) {
                if (enemies[slot * 3 + 2] != -1) {
                    int dx = posX - (enemies[slot * 3] >> 16);
                    int dy = posY - (enemies[slot * 3 + 1] >> 16);
                    if (abs(dx) <= 0x0030 && dy <= 0x0020 && dy >= -0x0030) {
                        hitIdx = slot;
                    }
                }
            }
        }
        if (hitIdx != -1) {
            // Only types 0..4 are collected; any other value leaves the slot in place.
            switch (enemies[hitIdx * 3 + 2]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    Game.getInstance().collectPickup(enemies[hitIdx * 3 + 2],
                            Game.getInstance().position[0] - cameraPos[0] >> 16,
                            Game.getInstance().position[1] - cameraPos[1] >> 16);
                    enemies[hitIdx * 3] = 0;
                    enemies[hitIdx * 3 + 1] = 0;
                    enemies[hitIdx * 3 + 2] = -1;
                    frameCounter = Math.max(0, frameCounter - 1);
                    return;
                default:
            }
        }
    }

    // Positions are 16.16 fixed point; the camera moves at most 16 pixels per call unless snapped
    private static void updateCamera(boolean snap) {
        // Look-ahead grows with speed as a percentage of 384, e.g. speed 192 gives 50. Each step
        // of bonusCount halves it.
        int zoom = Game.getInstance().speed * 100 / 384;
        int offsetX = (int) (88 * zoom * sinDegrees(Game.getInstance().getDirection()) >> bonusCount) / 100;
        int offsetY = (int) (88 * zoom * -cosDegrees(Game.getInstance().getDirection()) >> bonusCount) / 100;
        // The previous position is saved before any move.
        cameraPrev[0] = cameraPos[0];
        cameraPrev[1] = cameraPos[1];
        // 178257920 is 2720 << 16, i.e. map width 6 * 512 = 3072 minus a 352-pixel view, so the
        // view never passes the map edge.
        cameraTarget[0] = Math.min(178257920, Math.max(0, Game.getInstance().position[0] - (176 - offsetX << 16)));
        // 341835776 is 5216 << 16, i.e. map height 11 * 512 = 5632 minus a 416-pixel view.
        cameraTarget[1] = Math.min(341835776, Math.max(0, Game.getInstance().position[1] - (208 - offsetY << 16)));
        if (snap) {
            cameraPos[0] = cameraTarget[0];
            cameraPos[1] = cameraTarget[1];
        } else {
            if (cameraTarget[0] != cameraPos[0]) {
                cameraPos[0] = cameraPos[0] + Math.max(-0x00100000, Math.min(0x00100000, cameraTarget[0] - cameraPos[0]));
            }
            if (cameraTarget[1] != cameraPos[1]) {
                cameraPos[1] = cameraPos[1] + Math.max(-0x00100000, Math.min(0x00100000, cameraTarget[1] - cameraPos[1]));
            }
        }
    }

    // Layer 0: tile, 1: overlay value, 2: tile code; -1 for any other layer
    private static short getTileValue(int x, int y, int layer) {
        int cx = Math.max(0, x);
        int cy;
        // Negative coordinates clamp to 0, and larger ones wrap modulo the 6 x 11 map. Example: x
        // = 1000, y = 600 gives cell 1 * 6 + 1 = 7, sub-cell 1 * 8 + 7 = 15, tile 1 * 4 + 2 = 6.
        int cellI = (cy = Math.max(0, y)) / 512 % 11 * 6 + cx / 512 % 6;
        int subI = cy / 64 % 8 * 8 + cx / 64 % 8;
        int tileI = cy / 16 % 4 * 4 + cx / 16 % 4;
        if (layer == 0) {
            return map0Tiles[map1Tiles[cellIndex[cellI] & 0x1ff][subI] & 0x1ff][tileI];
        }
        if (layer == 1) {
            short value = 0;
            int spare = 0;
            int overlayRow;
            int overlayCell;
            // Overlay indices are stored 1-based and 0 means none, so a missing overlay yields 0.
            // Only the low 9 bits are used as an index.
            if ((map2Overlay[cellI] & 0x1ff) != 0 && (overlayRow = (map2Overlay[cellI] & 0x1ff) - 1) >= 0 &&
                    (cellIndex2[overlayRow][subI] & 0x1ff) != 0 &&
                    (overlayCell = (cellIndex2[overlayRow][subI] & 0x1ff) - 1) >= 0) {
                value = cellValues[overlayCell][tileI];
            }
            return value;
        }
        if (layer == 2) {
            int tileCode = map0Tiles[map1Tiles[cellIndex[cellI] & 0x1ff][subI] & 0x1ff][tileI] & 0x1ff;
            return (short) tileCodes[tileCode];
        }
        return -1;
    }
}
