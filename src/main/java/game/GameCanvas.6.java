package game;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.trashracer.Mid;

public final class GameCanvas extends Canvas {
    public static final String[] menuLabels = {"trabant.ajo"};
    public static byte gameState = 0;
    public static byte menuState = 0;
    public static boolean raceEnded = false;
    public static byte autoAim = 0;
    public static byte currentTrack = autoAim;
    public static int[][] textureLayers = new int[2][];
    public static int introStep = 0;
    public static int baseColor = -6951677;
    public static int cellWidth = 65;
    public static int baseSpeed = 126;
    public static String[] texts;
    public static Image logoImage;
    private int frameCounter;
    public static KeyMap keyMap = new KeyMap("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    public static BitmapFont titleFont;
    public static BitmapFont textFont;
    public static Image buttonImage;
    public static Image mapImage = null;
    public static Graphics backBuffer = null;
    public int bufferRow = 0;
    public int bufferColumn = 0;
    public static boolean redrawAll = false;
    public static Image tileImage = null;
    public static Image overlayImage = null;
    public static AnimatedSprite rivalSprite = null;
    public static AnimatedSprite itemSprite = null;
    public static AnimatedSprite introSprite = null;
    public static byte musicTrack;
    // camera positions are 16.16 fixed point
    public static int[] cameraPos;
    public static int[] lastCameraPos;
    public static int frameCount;
    public short[] menuItems;
    public int returnScreen = -1;
    public static long savedTime;
    public static final int[] levelTypes;
    public static int level;
    public int score = -1;
    public int listOffset = 0;
    public int fadeStep = 0;
    public int collectedCount = 0;
    public static int stateTimer;
    public static int[] rivalPos;
    public static int hudX;
    public static int hudY;
    public static int rivalAngle;
    public static int timeIndex;
    public static final int[] timeLimits;
    public static int collisionCooldown;
    public static int progressValue;
    public static int progressMax;
    private int cursorSize = 8;
    private int pressedIndex = -1;
    private int selectedIndex;
    public static long time;
    public boolean[] keyHeld = {false, false, false, false};
    public static boolean running;
    public static long startTime;
    public static int markX;
    public static int markY;
    public static int markState;

    /**
     * Redraws the parts of the tile ring buffer that the camera has scrolled into view.
     */
    private void scrollBuffer() {
        int cameraX = cameraPos[0] >> 16;
        int cameraY = cameraPos[1] >> 16;
        short alignedX = (short) (cameraX / 16 * 16);
        short alignedY = (short) (cameraY / 16 * 16);
        if (redrawAll) {
            bufferColumn = 0;
            bufferRow = 0;
            drawTiles(-1, alignedX, alignedY, 23, 27);
        } else {
            byte deltaColumns = (byte) (cameraX / 16 - (lastCameraPos[0] >> 16) / 16);
            byte deltaRows = (byte) (cameraY / 16 - (lastCameraPos[1] >> 16) / 16);
            int rowShift = deltaRows * 16;
            if (deltaColumns < 0) {
                drawTiles(0, cameraX, cameraY - rowShift, -deltaColumns, 27);
            } else if (deltaColumns > 0) {
                drawTiles(1, cameraX + 352, cameraY - rowShift, deltaColumns, 27);
            }
            if (deltaRows < 0) {
                drawTiles(2, cameraX, cameraY, 23, -deltaRows);
            } else if (deltaRows > 0) {
                drawTiles(3, cameraX, cameraY + 416, 23, deltaRows);
            }
        }
        redrawAll = false;
    }

    /**
     * Draws the wrapped tile buffer in four pieces so that it lines up with the camera.
     */
    private void drawMap(Graphics graphics) {
        int cameraX = cameraPos[0] >> 16;
        int cameraY = cameraPos[1] >> 16;
        byte offsetX = (byte) (cameraX % 16);
        byte offsetY = (byte) (cameraY % 16);
        graphics.drawImage(mapImage, -(bufferColumn * 16) - offsetX, -(bufferRow * 16) - offsetY, 20);
        graphics.drawImage(mapImage, (23 - bufferColumn) * 16 - offsetX, -(bufferRow * 16) - offsetY, 20);
        graphics.drawImage(mapImage, -(bufferColumn * 16) - offsetX, (27 - bufferRow) * 16 - offsetY, 20);
        graphics.drawImage(mapImage, (23 - bufferColumn) * 16 - offsetX, (27 - bufferRow) * 16 - offsetY, 20);
    }

    private void drawTiles(int direction, int x, int y, int columns, int rows) {
        if (redrawAll) {
            backBuffer.setColor(-16777216);
            backBuffer.fillRect(0, 0, 353, 417);
        }
        for (int row = 0; row < rows; row++) {
            int mapY;
            int bufferY;
            if (direction == 2) {
                mapY = Math.max(0, y - row * 16);
                bufferY = bufferRow + 26 - row;
            } else {
                mapY = (y + row * 16) % 5632;
                bufferY = bufferRow + row;
            }
            bufferY %= 27;
            for (int column = 0; column < columns; column++) {
                int mapX;
                int bufferX;
                if (direction == 0) {
                    mapX = Math.max(0, x - column * 16);
                    bufferX = bufferColumn + 22 - column;
                } else {
                    mapX = (x + column * 16) % 3072;
                    bufferX = bufferColumn + column;
                }
                bufferX %= 23;
                short ground = getCell(mapX, mapY, 0);
                short overlay = getCell(mapX, mapY, 1);
                // the upper bits of a cell select a flip or rotation of the tile
                int transform = 0;
                if ((ground & 0xfe00) != 0) {
                    switch (ground >> 9 & 0x1ff) {
                        case 1:
                            transform = 2;
                            break;
                        case 2:
                            transform = 1;
                            break;
                        case 3:
                            transform = 3;
                            break;
                        case 4:
                            transform = 5;
                            break;
                        case 5:
                            transform = 7;
                            break;
                        case 6:
                            transform = 4;
                            break;
                        case 7:
                            transform = 6;
                            break;
                        default:
                            break;
                    }
                }
                int tileRow = (ground & 0x1ff) / 16;
                int tileColumn = (ground & 0x1ff) % 16;
                backBuffer.drawRegion(tileImage, tileColumn * 16, tileRow * 16, 16, 16, transform, bufferX * 16,
                        bufferY * 16, 20);
                if ((overlay & 0x1ff) > 0) {
                    int overlayTransform = 0;
                    if ((overlay & 0xfe00) != 0) {
                        switch (overlay >> 9 & 0x1ff) {
                            case 1:
                                overlayTransform = 2;
                                break;
                            case 2:
                                overlayTransform = 1;
                                break;
                            case 3:
                                overlayTransform = 3;
                                break;
                            case 4:
                                overlayTransform = 5;
                                break;
                            case 5:
                                overlayTransform = 7;
                                break;
                            case 6:
                                overlayTransform = 4;
                                break;
                            case 7:
                                overlayTransform = 6;
                                break;
                            default:
                                break;
                        }
                    }
                    int overlayRow = ((overlay & 0x1ff) - 1) / 20;
                    int overlayColumn = ((overlay & 0x1ff) - 1) % 20;
                    backBuffer.drawRegion(overlayImage, overlayColumn * 16, overlayRow * 16, 16, 16, overlayTransform,
                            bufferX * 16, bufferY * 16, 20);
                }
            }
        }
        if (direction == 0) {
            bufferColumn = (bufferColumn + 22 + 1 - columns) % 23;
        } else {
            bufferColumn = (bufferColumn + columns) % 23;
        }
        if (direction == 2) {
            bufferRow = (bufferRow + 26 + 1 - rows) % 27;
        } else {
            bufferRow = (bufferRow + rows) % 27;
        }
    }

    private void drawCars(Graphics graphics) {
        // the rival is drawn behind the player when it is higher on the screen
        if (levelTypes[level] == 2 && rivalPos[1] < PlayerCar.getInstance().position[1]) {
            int x = rivalPos[0] - cameraPos[0] >> 16;
            int y = rivalPos[1] - cameraPos[1] >> 16;
            int frame = rivalAngle / PlayerCar.angleStep >> 1;
            int transform = 0;
            if (rivalAngle > 180) {
                frame = 12 - (rivalAngle / PlayerCar.angleStep >> 1);
                transform = 2;
            }
            if (x >= -32 && x <= 384 && y >= -32 && y <= 448) {
                rivalSprite.drawDirection(graphics, frame, time, x, y, transform, true);
            }
        }
        if (autoAim == 2 && raceEnded) {
            PlayerCar.getInstance().drawAlternate(graphics);
        } else {
            PlayerCar.getInstance().draw(graphics);
            if (levelTypes[level] == 2) {
                drawMarker(graphics, PlayerCar.getInstance().position[0] - cameraPos[0] >> 16,
                        (PlayerCar.getInstance().position[1] - cameraPos[1] >> 16) - 22, 10, false, 65280);
            }
        }
        if (collisionCooldown == 1 || collisionCooldown == 2 && PlayerCar.getInstance().state == 0) {
            int x = (PlayerCar.getInstance().position[0] - cameraPos[0] >> 16) - 20;
            int y = (PlayerCar.getInstance().position[1] - cameraPos[1] >> 16) - 20;
            graphics.setColor(-16777216);
            graphics.fillRect(x, y, 40, 6);
            graphics.setColor(-16711936);
            graphics.fillRect(x + 1, y + 1, progressValue * 38 / progressMax, 4);
        }
        if (levelTypes[level] == 2 && rivalPos[1] >= PlayerCar.getInstance().position[1]) {
            int x = rivalPos[0] - cameraPos[0] >> 16;
            int y = rivalPos[1] - cameraPos[1] >> 16;
            int frame = rivalAngle / PlayerCar.angleStep >> 1;
            int transform = 0;
            if (rivalAngle > 180) {
                frame = 12 - (rivalAngle / PlayerCar.angleStep >> 1);
                transform = 2;
            }
            if (x >= -32 && x <= 384 && y >= -32 && y <= 448) {
                rivalSprite.drawDirection(graphics, frame, time, x, y, transform, true);
            }
        }
    }

    private void drawTransition(Graphics graphics, boolean closing, int offset, int speed) {
        graphics.setColor(-16777216);
        for (int column = 0; column < 12; column++) {
            int amount = Math.max(0, Math.min(15, 15 * speed * Math.max(0, 22 - column - fadeStep + offset) / 11));
            int inset = closing ? amount : 15 - amount;
            graphics.fillRect(column * 30 + inset, 0, 15 - inset << 1, 416);
        }
    }

    private void drawResults(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 352, 416);
        titleFont.setStyle(1);
        titleFont.drawString(graphics, texts[81], 176, 62, 17);
        if (levelTypes[level] == 0) {
            textFont.drawString(graphics, texts[82], 176, 124, 17);
            itemSprite.drawFrame(graphics, 6, Mid.iconPosition[0], Mid.iconPosition[1], 0);
            textFont.drawString(graphics, " X " + collectedCount + " = " + collectedCount * 600, 176, 166, 17);
        } else if (levelTypes[level] == 1) {
            textFont.drawString(graphics, texts[82], 176, 124, 17);
            itemSprite.drawFrame(graphics, 6, Mid.iconPosition[0], Mid.iconPosition[1], 0);
            textFont.drawString(graphics, " X " + PlayerCar.getInstance().getCount() + " = "
                    + PlayerCar.getInstance().getCount() * 100, 176, 166, 17);
        } else {
            textFont.drawString(graphics, texts[83], 176, 124, 17);
            textFont.drawString(graphics, String.valueOf(timeLimits[timeIndex]), 176, 166, 17);
        }
        textFont.drawString(graphics, texts[84], 176, 208, 17);
        textFont.drawString(graphics, String.valueOf(score), 176, 249, 17);
        titleFont.drawString(graphics, texts[19], 2, 396, 6);
        if (level < 14) {
            titleFont.drawString(graphics, texts[54], 350, 396, 10);
        }
    }

    private static void drawIntro(Graphics graphics) {
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 352, 416);
        if (time < 600L) {
            introSprite.drawAnimation(graphics, 0, time, 176, 208, false);
        } else {
            introSprite.drawAnimation(graphics, 1, time, 176, 208, true);
        }
        titleFont.drawString(graphics, texts[19], 2, 396, 6);
        titleFont.drawString(graphics, texts[54], 350, 396, 10);
    }

    private static void drawSplash(Graphics graphics) {
        graphics.drawImage(logoImage, 176, 208, 3);
        graphics.drawImage(buttonImage, 0, 316, 6);
        // blinking prompt
        if (time / 320L % 2L == 0L) {
            titleFont.setStyle(0);
            titleFont.drawString(graphics, texts[61], 176, 312, 3);
        }
    }

    public final void keyPressed(int keyCode) {
        keyMap.keyPressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keyMap.keyReleased(keyCode);
    }

    public final void pointerPressed(int x, int y) {}

    /**
     * A tap in a bottom corner acts as a press and release of the matching soft key.
     */
    public final void pointerReleased(int x, int y) {
        if (x <= 176 && y >= 376) {
            keyMap.addEvent((byte) 0, '\0');
            keyMap.addEvent((byte) 1, '\0');
        } else if (x >= 176 && y >= 376) {
            keyMap.addEvent((byte) 0, '\u0001');
            keyMap.addEvent((byte) 1, '\u0001');
        }
    }

    private void processKeyQueue() {
        if (keyMap == null) {
            return;
        }
        while (keyMap.hasEvents) {
            char key = keyMap.nextKey();
            switch (keyMap.eventType) {
                case 0:
                    matchCheatCode(key);
                    dispatchKey(key);
                    break;
                case 1:
                    handleActionKey(key);
                    break;
                default:
                    continue;
            }
            keyMap.eventType = -100;
        }
    }

    private void handleActionKey(char key) {
        switch (gameState) {
            case 1:
                clearInputState();
                return;
            case 2:
                handleMenuKey(key);
                break;
            default:
                break;
        }
    }

    private void clearInputState() {
        pressedIndex = -1;
    }

    private static void handleMenuKey(char key) {
        if (autoAim == 1 && collisionCooldown == 0) {
            switch (key) {
                case '0':
                    PlayerCar.getInstance().setSteering(0, 0);
                case '\0':
                case '\u0002':
                case '5':
                    PlayerCar.getInstance().release(1);
                    break;
                case '\u0003':
                case '\u0004':
                case '4':
                case '6':
                    PlayerCar.getInstance().setSteering(0, 0);
                    return;
                default:
                    break;
            }
        }
    }

    private void dispatchKey(char key) {
        switch (gameState) {
            case 0:
                skipIntro();
                return;
            case 1:
                pressedIndex = -1;
                handleListKey(key);
                return;
            case 2:
                handleRaceKey(key);
                return;
            case 3:
                handleResultKey(key);
                return;
            case 4:
                handleInfoKey(key);
                return;
            case 5:
                handleSplashKey(key);
            case 6:
                handleIntroKey(key);
                break;
            default:
                break;
        }
    }

    private static void skipIntro() {
        introStep = 7;
    }

    private void handleListKey(char key) {
        switch (key) {
            case '\0':
            case '\u0002':
            case '5':
                executeCommand(menuItems[selectedIndex]);
                break;
            case '\u0001':
                if (gameState == 1) {
                    if (returnScreen >= 0) {
                        goBack();
                        return;
                    }
                    executeCommand(17);
                }
                return;
            case '\u0003':
            case '4':
                return;
            case '\u0004':
            case '6':
                return;
            case '\u0005':
            case '2':
                moveSelection(1);
                return;
            case '\u0006':
            case '8':
                moveSelection(0);
                return;
            default:
                break;
        }
    }

    private static void setAllFlags(byte value) {
        for (int index = 0; index < Mid.flags.length / 2; index++) {
            Mid.flags[index * 2] = value;
        }
    }

    private void executeCommand(int command) {
        if (menuState == 3) {
            applySelection(selectedIndex);
            if (returnScreen < 0) {
                openScreen((byte) 4, (byte) 1);
                return;
            }
            goBack();
            return;
        }
        switch (command) {
            case 11:
                prepareNewGame();
                if (level == 0) {
                    SoundManager.getInstance().stop();
                    Progress.set(0L, 0, 1, 0);
                    score = 0;
                    resetRace();
                    setAllFlags((byte) 1);
                    loadLevel(0);
                    return;
                }
                openScreen((byte) 1, (byte) 5);
                return;
            case 12:
                openScreen((byte) 2, (byte) 5);
                return;
            case 13:
                openScreen((byte) 7, (byte) 5);
                return;
            case 14:
                if (Mid.confirmExit) {
                    try {
                        if (Dialog.show(1, 1, texts[57].toCharArray(), texts[14].toCharArray(), titleFont, this, 96) == 1) {
                            quitApp();
                            return;
                        }
                        openScreen((byte) 0, (byte) 17);
                        return;
                    } catch (Exception e) {
                        break;
                    }
                }
                Dialog.show(0, 1, texts[58].toCharArray(), texts[16].toCharArray(), titleFont, this, 4);
                break;
            case 15:
                openScreen((byte) 6, (byte) 5);
                return;
            case 16:
                Dialog.show(0, 1, (texts[44] + " V." + Mid.version + texts[45]).toCharArray(),
                        texts[16].toCharArray(), textFont, this, 4);
                return;
            case 17:
                if (Dialog.show(1, 1, texts[59].toCharArray(), texts[17].toCharArray(), titleFont, this, 96) == 1) {
                    running = false;
                    return;
                }
                break;
            case 18:
                if (Dialog.show(1, 1, texts[20].toCharArray(), texts[18].toCharArray(), titleFont, this, 96) == 1) {
                    SoundManager.getInstance().stop();
                    loadLevel(0);
                    Progress.set(0L, 0, 1, 0);
                    level = 0;
                    score = 0;
                    resetRace();
                    setAllFlags((byte) 1);
                    return;
                }
                return;
            case 19:
                setAllFlags((byte) -1);
                SoundManager.getInstance().stop();
                returnToTitle();
                return;
            case 21:
                openScreen((byte) 4, (byte) 5);
                return;
            case 22:
                openScreen((byte) 3, (byte) 5);
                return;
            case 23:
                openScreen((byte) 5, (byte) 5);
                return;
            case 24:
                if (menuState == 4) {
                    Mid.soundEnabled = true;
                    if (gameState != 2) {
                        playMusic(musicTrack, 0);
                    }
                    startTime = System.currentTimeMillis();
                    if (returnScreen >= 0) {
                        goBack();
                        return;
                    }
                    loadResources();
                    initGame();
                    setState((byte) 5);
                    return;
                }
                if (menuState == 5) {
                    setAllFlags((byte) 1);
                    Mid.vibrationEnabled = true;
                    goBack();
                    return;
                }
                return;
            case 25:
                if (menuState == 4) {
                    Mid.soundEnabled = false;
                    SoundManager.getInstance().stop();
                    if (returnScreen >= 0) {
                        goBack();
                        return;
                    }
                    loadResources();
                    initGame();
                    setState((byte) 5);
                    savedTime = time;
                    openScreen((byte) 0, (byte) 17);
                    return;
                }
                if (menuState == 5) {
                    setAllFlags((byte) -1);
                    Mid.vibrationEnabled = false;
                    goBack();
                    return;
                }
                return;
            case 26:
            case 27:
                listOffset = 0;
                openScreen((byte) 100, (byte) 4);
                return;
            case 28:
                score = 0;
                level = 0;
                if (canStart((byte) 1)) {
                    openScreen((byte) 101, (byte) 4);
                    return;
                }
                return;
            case 29:
                score = 0;
                level = 0;
                if (canStart((byte) 3)) {
                    openScreen((byte) 102, (byte) 4);
                    return;
                }
                return;
            case 30:
                Dialog.show(0, 1, texts[34].toCharArray(), texts[30].toCharArray(), titleFont, this, 4);
                return;
            case 31:
                Dialog.show(0, 1, texts[43].toCharArray(), texts[31].toCharArray(), titleFont, this, 4);
                return;
            case 32:
                openScreen((byte) 9, (byte) 4);
                return;
            case 33:
                openScreen((byte) 10, (byte) 4);
                return;
            case 46:
                SoundManager.getInstance().stop();
                playMusic(currentTrack, time);
                return;
            case 47:
                Mid.soundEnabled = !Mid.soundEnabled;
                return;
            case 48:
                SoundManager.getInstance().stop();
                restartLevel();
                return;
            case 49:
                resetRace();
                initRace();
                initView();
                gameState = 1;
                openScreen((byte) 0, (byte) 17);
                return;
            default:
                return;
        }
        openScreen((byte) 0, (byte) 17);
    }
}
