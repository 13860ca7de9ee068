package game;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import z.playw.trashracer.Mid;

public final class GameCanvas extends Canvas {
  public static byte gameState = 0;
  public static byte menuState = 0;
  public static boolean loaded = false;
  public static byte autoAim = 0;
  public static byte previousPhase = autoAim;

  private int[] slidePositions = new int[2];
  private int[] flashPositions = new int[2];

  public static int accentColor = 0xff00ff00;
  public static int[][] pixelBuffers = new int[2][];
  public static int[] backBuffer2;
  public static int bufferRows;
  public static long startTime;
  public static int animPhase = 0;
  public static int backgroundColor = 0xff000000;
  public static int bgColor = 0xff95ed03;
  public static int cellWidth = 65;
  public static int baseSpeed = 126;
  public static String[] texts;

  public static final String[] carFileNames = {"trabant.ajo"};
  public static final int[] levelTypes;
  public static final int[] levelTimes;
  public static int[] levelStartPositions;
  public static int levelIndex;

  public static final int[] startOffsets;
  public static int checkpointIndex;

  public static long gameTime;
  public static long currentTime;
  public static long previousTime;

  public static long lastKeyTime;

  public static int bonusLevel;
  public static int bonusCount;

  public static String[] highscoreLines;
  public static ScoreEntry[] entries;
  public static int currentRank;

  public static KeyMap keyMap = new KeyMap("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");

  public static BitmapFont hudRenderer;
  public static BitmapFont titleFont;
  public static BitmapFont largeFont2;

  public int scrollOffset = 0;
  public static boolean levelLoaded = false;
  public static String lastMessage = null;
  public static byte fireHeld = 0;
  public static byte difficulty;
  public static byte menuOpen;
  public static int frameTime;
  public static byte menuSong;
  public static byte loseSong;
  public static byte missSong;
  public static byte messageFlags;
  public static short[][] shapeTables;
  public short[] itemIds;
  public byte[] inputBuffer = new byte[100];
  public int lastSelection = -1;
  public int[] lapTimes = new int[4];
  public static long nowTime;

  public int lastLane = -1;
  public int menuIndex = 0;
  public int cursor = 0;
  public int countdown = 0;
  public static int viewWidth;
  public static int viewX;
  public static int viewY;
  public static int[] carPositions;
  public static int lastPickup;
  public static int pickupTotal;
  public static int frameCounter;
  public static int[] enemies;
  public static int hitCount;
  public static int[] enemyData;
  public static int[] carPos;
  public static int bonusScore;
  public static int countdownTimer;
  public static int heading;
  public static int bonusTimer;
  public static int penaltyTimer;
  public static int cooldownTimer;
  public static int score;
  public static int bestScore;
  public static int collisionCooldown;
  public static int trashCount;
  public static int trashTotal;
  public static int bonusPoints;
  public static int damage;
  public boolean drawn = false;
  private int highlighted = -1;
  private int selection;
  private int lastTrash = -1;
  public int listTop = 0;
  public int listSelection = -1;
  public boolean[] keyHeld = {false, false, false, false};

  private int frameIndex;
  private boolean keyPending;
  private long deadline;
  private int currentLevel;

  private static void drawSymmetricBar(final Graphics graphics, final int centerX, final int centerY, final int height, final boolean discrete, final int color) {
    graphics.setColor(color);
    int count = 0;
    // When not discrete, row 0 spans centerX ± (height - 1) and narrows to a point. When discrete,
    // row i spans ± i and widens downward. For height 3 and not discrete, the half-widths are 2,
    // 1, 0.
    if(!discrete) count = height - 1;
    for(int i = 0; i < height; ++i) {
      graphics.drawLine(centerX - count + i, centerY + i, centerX + count - i, centerY + i);
    }
  }

  /**
   * Time is simulated and does not track the wall clock: each frame adds 80 ms. previousTime keeps
   * the old value so updateLevelTimer can spot period boundaries, and phase 4 can undo the step.
   */
  private void updateFrame() {
    previousTime = currentTime;
    currentTime += 80L;
    gameTime += 80L;
    processKeyQueue();
    switch(gameState) {
      case 0:
        updatePhase();
      break;
      case 1:
        updateMenu();
        playSound(menuSong, 38000);
      break;
      case 2:
        updatePlaying();
      break;
      case 6:
        if(checkHoldRepeat()) {
          switch(currentLevel) {
            case 0:
              releaseLevelAssets();
              initLevel();
              break;
            case 1:
              { releaseLevelAssets();
                setState((byte)1);
                loadMenuAssets();
                changeMenu((byte)0, (byte)17);
                if(placeScore()) changeMenu((byte)100, (byte)4);
                // The default of 2 means the high score list is skipped when the dialog is
                // disabled.
                int choice = 2;
                if(Mid.dialogEnabled) {
                  choice = MenuDialog.show(1, 1, highscoreLines[0].toCharArray(), highscoreLines[4].toCharArray(), titleFont, this, 96);
                }
                if(choice == 1 && isItemAvailable((byte)1)) {
                  changeMenu((byte)101, (byte)4);
                }
                levelIndex = 0;
                lastLane = 0;
                saveState();
              }
          }
        }
        break;
      case 5:
        updateIdleTimeout();
      break;
    }
  }

  private static void addPhaseTime(final int step) {
    GameCanvas.startTime = GameCanvas.currentTime;
    GameCanvas.animPhase += step;
  }

  private void updatePhase() {
    switch(this.animPhase) {
      case 0:
          loadTitle();
          allocBackBuffer();
          allocFrameBuffers();
          slidePositions[0] = 4;
          slidePositions[1] = 4;
          addPhaseTime(1);
          break;
      case 1:
          if(drawn && currentTime - startTime < 1000) {
              int alpha = (int)(255 * (currentTime - startTime) / 1000L);
              if(alpha > 255) alpha = 255;
              // The top byte falls from 255 to 0 over 1000 ms, so the background overlay fades
              // out. At 500 ms the alpha is 127 and the top byte is 128.
              final int color = 255 - alpha << 24 | backgroundColor & 0x00FFFFFF;
              fillBackBuffer(color);
              break;
          }
          if(drawn && currentTime - startTime > 1000) {
              addPhaseTime(1);
              break;
          }
          break;
      case 2:
          if(drawn && currentTime - startTime > 100) {
              addPhaseTime(1);
              break;
          }
          break;
      case 3:
          if(drawn && currentTime - startTime < 550) {
              if(drawn && currentTime - startTime < 400) {
                  // Moves from 4 to 346 over 400 ms; for example, 200 ms gives 4 + 342 * 200 / 400
                  // = 175. The second slide runs the same course 150 ms later.
                  slidePositions[0] = 4 + (int)(342 * (currentTime - startTime) / 400L);
                  if(currentTime - startTime > 150) {
                      flashPositions[0] = 4 + (int)(352 * (currentTime - startTime - 150) / 250L);
                  }
                  else {
                      renderGlow(0, currentTime);
                  }
              }
              if(drawn && currentTime - startTime > 150) {
                  slidePositions[1] = 4 + (int)(342 * (currentTime - startTime - 150) / 400L);
                  if(currentTime - 150 - startTime > 150) {
                      flashPositions[1] = 4 + (int)(352 * (currentTime - startTime - 150 - 150) / 250L);
                  }
                  else {
                      renderGlow(1, currentTime - 150);
                  }
                  break;
              }
              break;
          }
          if(drawn && currentTime - startTime > 400) {
              addPhaseTime(1);
              break;
          }
          break;
      case 4:
          if(drawn && currentTime - startTime > 1000) {
              addPhaseTime(1);
              break;
          }
          break;
      case 5:
          if(drawn && currentTime - startTime < 100) {
              int alpha = (int)(255 * (currentTime - startTime) / 100L);
              if(alpha > 255) alpha = 255;
              // Reverse of phase 1: the overlay becomes opaque over 100 ms.
              final int color = alpha << 24 | backgroundColor & 0x00FFFFFF;
              fillBackBuffer(color);
              break;
          }
          if(drawn && currentTime - startTime > 100) {
              addPhaseTime(1);
              break;
          }
          break;
      case 6:
          if(drawn && currentTime - startTime > 1000) {
              addPhaseTime(1);
              break;
          }
          break;
      case 7:
          releaseTitle();
          loadFonts();
          if(Mid.language != -1) {
              setLanguage(Mid.language);
              loadMenuAssets();
              changeMenu((byte)4, (byte)1);
          }
          else {
              Mid.language = 0;
              setLanguage(Mid.language);
              loadMenuAssets();
              changeMenu((byte)3, (byte)1);
          }
          gameState = 1;
          break;
    }
  }

  private static void renderGlow(final int bufferIndex, final long time) {
      // 150/150 cancels, so alpha equals elapsed milliseconds and is capped at 255. The radius
      // reaches the full 35 of the 70x70 buffer after 150 ms.
      int alpha = (int)(150L * (time - startTime) / 150L);
      final int radius = (int)(35L * (time - startTime) / 150L);
      if(alpha > 255) alpha = 255;
      final int tint = adjustBrightness(GameCanvas.accentColor, alpha);
      final int alpha2 = 200 - alpha;
      for(int i = 0; i < 70; ++i) {
          for(int j = 0; j < 70; ++j) {
              final int distSq = (j - 35) * (j - 35) + (i - 35) * (i - 35);
              // With radius 0 no pixel passes this test, so the division below never sees a zero
              // divisor.
              if(distSq < radius * radius) {
                  // Alpha is 255 at the centre and falls to 0 at the radius, then is averaged with
                  // 200 - alpha. Pixels outside the radius keep their earlier contents.
                  int a = 255 - 255 * distSq / (radius * radius);
                  a = (a + alpha2) / 2;
                  if(a > 255) a = 255;
                  final int[] buffer = pixelBuffers[bufferIndex];
                  final int offset = i * 70 + j;
                  final int rgb = a << 24 | tint & 0xffffff;
                  buffer[offset] = rgb;
              }
          }
      }
  }

  private static void allocFrameBuffers() {
      // 70 * 70 = 4900 pixels for each glow buffer.
      pixelBuffers[0] = new int[4900];
      pixelBuffers[1] = new int[4900];
  }

  private void allocBackBuffer() {
      backBuffer2 = new int[bufferRows * baseSpeed];
      fillBackBuffer(backgroundColor);
  }

  private static void fillBackBuffer(final int color) {
      for(int i = 0; i < baseSpeed; ++i) {
          backBuffer2[i] = color;
      }
      // Only the first row is filled pixel by pixel, and every later row is a block copy of it.
      // Needs at least one row of baseSpeed pixels.
      for(int j = 1; j < bufferRows; ++j) {
          System.arraycopy(backBuffer2, 0, backBuffer2, j * baseSpeed, baseSpeed);
      }
  }

  private void updateIdleTimeout() {
    // Returns to the menu 4000 simulated ms after setState(5) recorded nowTime.
    if(currentTime - nowTime > 4000L) {
      setState((byte)1);
      releaseCover();
      loadMenuAssets();
      changeMenu((byte)0, (byte)17);
    }
  }

  private void updateMenu() {
    updateScroll();
  }

  private static void setState(final byte gameState) {
    keyMap.reset();
    GameCanvas.gameState = gameState;
    // Records the moment state 5 is entered, for updateIdleTimeout.
    if(gameState == 5) {
      nowTime = currentTime;
    }
  }

  private void setPhase(final byte autoAim, final long time) {
    // The pre-pause phase is saved only on entering 4. Entering 4 again while already there does
    // not overwrite it with 4.
    if(autoAim == 4 && GameCanvas.autoAim != 4) {
      GameCanvas.previousPhase = GameCanvas.autoAim;
    }
    GameCanvas.autoAim = autoAim;
  }

  private void changeMenu(final byte menu, final byte flags) {
    keyMap.reset();
    highlighted = -1;
    if(menu == 0) lastSelection = -1;
    // Only moving to a different menu with flag bit 0x4 set records a return point. Menu 0 above
    // resets the stack, so it acts as the root.
    if(menu != menuState && (flags & 0x4) == 0x4) pushState();
    menuState = menu;
    messageFlags = flags;
    loadStateTables();
    if(menuState == 100) {
      setupUniformList(2, lapTimes, itemIds.length, titleFont.lineHeight, titleFont.lineHeight, false, 1, null);
    }
    else if(menuState == 101 || menuState == 102) {
      int length = entries.length;
      // With 6 entries and the player ranked below them, one extra row is added. Row 5 becomes an
      // 18-pixel gap before the player's row, and the other rows stay 34.
      if(length == 6 && currentRank > 6) ++length;
      final int[] array = new int[length];
      for(int i = 0; i < length; ++i) {
        array[i] = 34;
        if(i == 5 && length == 7) array[i] = 18;
      }
      setupList(1, lapTimes, array, 0, false, 1, null);
    }
    else if(menuState == 9) {
      final int[] heights = new int[itemIds.length];
      for(short i = 0; i < heights.length; ++i) {
        heights[i] = (largeFont2.wrapText(GameCanvas.texts[35 + i].toCharArray(), 264).length + 1) * (largeFont2.lineSpacing + largeFont2.lineHeight);
      }
      setupList(3, lapTimes, heights, titleFont.lineHeight, false, 1, null);
    }
    else {
      setupUniformList(0, lapTimes, itemIds.length, titleFont.lineHeight, 8, true, 0, null);
    }
  }

  private void popState() {
    int offset = lastSelection * 10;
    menuState = inputBuffer[offset++];
    messageFlags = inputBuffer[offset++];
    selection = readInt(inputBuffer, offset);
    lastTrash = readInt(inputBuffer, offset + 4);
    --lastSelection;
    loadStateTables();
    if(menuState == 100) {
      setupUniformList(2, lapTimes, itemIds.length, titleFont.lineHeight, titleFont.lineHeight, false, 1, null);
    }
    else if(menuState == 101 || menuState == 102) {
      int length = entries.length;
      if(length == 6 && currentRank > 6) ++length;
      final int[] array = new int[length];
      for(int i = 0; i < length; ++i) {
        array[i] = 34;
        if(i == 5 && length == 7) array[i] = 18;
      }
      setupList(1, lapTimes, array, 0, false, 0, null);
    }
    else {
      setupRepeatedList(0, lapTimes, itemIds.length, titleFont.lineHeight, 8, true, 0, selection, lastTrash, null);
    }
  }

  private void loadStateTables() {
    switch(menuState) {
      case 3:
        itemIds = Mid.languageItems;
        break;
      case 100:
      case 101:
      case 102:
        this.itemIds = new short[5];
        for(short i = 0; i < (short)5; ++i) this.itemIds[i] = i;
        break;
      case 9:
      case 10:
        this.itemIds = new short[4];
        for(short i = 0; i < this.itemIds.length; ++i) this.itemIds[i] = i;
        break;
      default: this.itemIds = GameCanvas.shapeTables[menuState]; break;
    }
    this.lapTimes[0] = 0;
    this.lapTimes[1] = 40;
    this.lapTimes[2] = 352;
    this.lapTimes[3] = 336;
  }

  private void pushState() {
    // The stack holds at most 10 frames of 10 bytes each in the 100-byte inputBuffer. A push onto
    // a full stack is dropped silently. lastSelection is -1 when the stack is empty.
    if(lastSelection >= 9) return;
    ++lastSelection;
    int offset = lastSelection * 10;
    // Frame layout: menu id, flags, selection (4 bytes), lastTrash (4 bytes). The last two bytes
    // of each 10-byte slot are unused.
    inputBuffer[offset++] = menuState;
    inputBuffer[offset++] = messageFlags;
    writeInt2(inputBuffer, offset, selection);
    writeInt2(inputBuffer, offset + 4, lastTrash);
  }

  // big-endian
  private static void writeInt2(final byte[] array, int offset, final int value) {
    array[offset++] = (byte)((value & 0xFF000000) >> 24);
    array[offset++] = (byte)((value & 0x00FF0000) >> 16);
    array[offset++] = (byte)((value & 0x0000FF00) >> 8);
    array[offset++] = (byte)((value & 0x000000FF) >> 0);
  }

  private static int readInt(final byte[] array, int offset) {
    // Masking with 0xFF undoes byte sign extension. Without it, a byte such as 0x80 would set
    // every higher bit.
    return (array[offset++] & 0xFF) << 24 | (array[offset++] & 0xFF) << 16 | (array[offset++] & 0xFF) << 8 | (array[offset++] & 0xFF) << 0;
  }

  private static void playSound(final byte sound, final int minInterval) {
    // Uses the wall clock, not the simulated time, so sounds are throttled in real milliseconds.
    // The menu song restarts at most every 38 s, and a 0 interval nearly always plays.
    if(Mid.soundEnabled && System.currentTimeMillis() - lastKeyTime > minInterval) {
      SoundManager.getInstance().stop();
      SoundManager.getInstance().play(sound);
      lastKeyTime = System.currentTimeMillis();
    }
  }

  private void initLevel() {
    releaseMenuAssets();
    releaseGameOver();
    loadGameAssets();
    if(levelIndex == 0) lastLane = 0;
    startLevel();
  }

  private void startLevel() {
    setState((byte)2);
    setPhase((byte)0, currentTime);
    levelLoaded = true;
    // The third value of each start triple is in quarter turns; for example, 3 * 90 = 270 degrees.
    Game.getInstance().place(levelStartPositions[levelIndex * 3], levelStartPositions[levelIndex * 3 + 1], levelStartPositions[levelIndex * 3 + 2] * 90, 0);
    updateCamera(true);
    updateScrollOffset();
    collisionCooldown = 0;
    this.cursor = lastLane;
    if(levelTypes[levelIndex] != 2) {
      initPieces();
      hitCount = 0;
      if(enemyData == null) enemyData = new int[45];
      // Each of the 15 slots is a triple; 0, 0, -1 marks it unused.
      for(int i = 0; i < 15; ++i) {
        GameCanvas.enemyData[i * 3] = 0;
        GameCanvas.enemyData[i * 3 + 1] = 0;
        GameCanvas.enemyData[i * 3 + 2] = -1;
      }
      if(carPos == null) carPos = new int[2];
      bonusScore = 0;
      countdownTimer = 0;
      checkpointIndex = -1;
      // Converts a start cell to the centre of a 512-unit cell. For example, offset 3 gives 3 *
      // 512 + 256 = 1792.
      GameCanvas.carPos[0] = startOffsets[levelIndex << 1] * 512 + 256;
      GameCanvas.carPos[1] = startOffsets[(levelIndex << 1) + 1] * 512 + 256;
    }
    else {
      if(carPos == null) carPos = new int[2];
      GameCanvas.carPos[0] = Game.getInstance().position[0];
      GameCanvas.carPos[1] = Game.getInstance().position[1];
      GameCanvas.heading = Game.getInstance().getHeading();
      bonusTimer = heading;
      penaltyTimer = 0;
      // Headings 0 and 180 shift carPos[0]; headings 90 and 270 shift carPos[1].
      GameCanvas.carPos[GameCanvas.heading / 90 % 2] += 2097152;
      cooldownTimer = 0;
      buildExits();
    }
    frameCounter = 0;
    if(GameCanvas.enemies == null) GameCanvas.enemies = new int[45];
    for(int i = 0; i < 15; ++i) {
      GameCanvas.enemies[i * 3] = 0;
      GameCanvas.enemies[i * 3 + 1] = 0;
      GameCanvas.enemies[i * 3 + 2] = -1;
    }
    GameCanvas.lastPickup = -1;
    updatePlayerCell();
    countdown = 100;
    menuOpen = 0;
    fireHeld = 0;
    GameCanvas.lastMessage = null;
    EventLog.record(GameCanvas.gameTime, 0, 0, 0);
    GameCanvas.gameTime = 0L;
  }

  private void updatePlaying() {
    tickMessage();
    switch(GameCanvas.autoAim) {
      case 0:
        flushMessages();
        if(fireHeld == 0) --countdown;
        if(countdown == 0) {
          // From here on, countdown is reloaded from levelTimes and counts 640 ms ticks in
          // updateLevelTimer, no longer frames.
          countdown = levelTimes[levelIndex];
          setPhase((byte)1, currentTime);
          Game.getInstance().setMode(1);
        }
        if(countdown == 60 && fireHeld == 0) {
          if(levelIndex == 0) Mid.hints[0] = 0;
          else {
            showMessage(levelIndex == 1 ? 0 : 3, (byte)1, (byte)0, GameCanvas.texts[64 + levelIndex - 1]);
          }
        }
        // The countdown stops while a message holds fireHeld. So frame 59 is reached only after
        // the countdown-60 message has cleared.
        if(countdown != 59 || fireHeld != 0) return;
        if(levelIndex == 0) {
          clearFlag(6);
          return;
        }
        if(levelIndex == 4) {
          clearFlag(16);
          return;
        }
        break;

      case 1:
        flushMessages();
        if(keyHeld[2]) {
          // Consumed once, so the win fires only on the frame the key is seen.
          keyHeld[2] = false;
          onLevelWon();
        }
        if(fireHeld == 0) {
          updateLevelTimer();
          updatePlayerCell();
          Game.getInstance().update();
          chooseAction();
          if(Game.getInstance().getHealth() <= 0) {
            loaded = true;
            showMessage(3, (byte)0, (byte)0,  texts[63]);
            onLevelLost();
          }
          updateState();
          collectPickups();
          updateCamera(false);
          updateScrollOffset();
        }
        break;

      case 2:
        if(Game.getInstance().speed != 0) Game.getInstance().setVelocity(0, 0);
        // Mode 0 follows a loss by health and mode 2 follows a loss by time or score.
        Game.getInstance().setMode((loaded)? 0 : 2);
        Game.getInstance().update();
        if(levelTypes[levelIndex] == 2) updateExits();
        updateCamera(false);
        updateScrollOffset();
        --countdown;
        if(countdown == 0) {
          loadGameOver();
          EventLog.record(gameTime, 0, 0, 0);
          gameTime = 0L;
          setState((byte)3);
          currentTime = 0L;
        }
        break;

      case 3:
        if(Game.getInstance().mode != 2) {
          Game.getInstance().setMode(2);
          Game.getInstance().setVelocity(0, 0);
        }
        Game.getInstance().update();
        if(levelTypes[levelIndex] == 2) updateExits();
        updateCamera(false);
        updateScrollOffset();
        --countdown;
        if(countdown == 0) {
          EventLog.record(gameTime, 0, 0, 0);
          gameTime = 0L;
          setState((byte)4);
        }
        break;

      case 4:
        // Undoes this frame's 80 ms advance, so all currentTime-based timers stay frozen while in
        // phase 4.
        currentTime = previousTime;
        break;
    }
  }

  private void onLevelWon() {
    playSound(GameCanvas.missSong, 1000);
    lastLane = this.cursor;
    showMessage(4, (byte)0, (byte)0, GameCanvas.texts[79]);
    countdown = 100;
    setPhase((byte)3, currentTime);
  }

  private void onLevelLost() {
    playSound(GameCanvas.loseSong, 0);
    setPhase((byte)2, currentTime);
    // Restarts the simulated clock for the loss sequence.
    currentTime = 0L;
    countdown = 100;
  }

  private boolean checkHoldRepeat() {
    // Fires when the 9000 ms deadline passes or a key is pending, and each firing pushes the
    // deadline out again. It returns true from the third firing onward, because frameIndex is not
    // reset here.
    if(gameTime >= deadline || keyPending) {
      keyPending = false;
      deadline = gameTime + 9000L;
      ++frameIndex;
      if(frameIndex >= 3) return true;
    }
    return false;
  }

  private void flushMessages() {
    if(!Mid.hintsEnabled) return;
    for(int i = 0; i < Mid.hints.length / 2; ++i) {
      // Hints are stored as pairs of state and message type, with state 0 meaning pending. Each
      // shown hint overwrites lastMessage, so when several are pending only the last one stays
      // visible.
      if(Mid.hints[i * 2] == 0) {
        showMessage(Mid.hints[i * 2 + 1], (byte)1, (byte)0, GameCanvas.texts[91 + i]);
        Mid.hints[i * 2] = -1;
      }
    }
  }

  private static void clearFlag(final int hint) {
    if(GameCanvas.menuOpen != 0 || !Mid.hintsEnabled) return;
    // Only a hint in state 1 is queued; already shown (-1) or pending (0) hints are left as they
    // are.
    if(Mid.hints[hint] == 1) Mid.hints[hint] = 0;
  }

  private static void showMessage(final int type, final byte fireHeld, final byte difficulty, final String lastMessage) {
    GameCanvas.lastMessage = lastMessage;
    GameCanvas.fireHeld = fireHeld;
    GameCanvas.menuOpen = 1;
    GameCanvas.frameTime = 10;
    GameCanvas.difficulty = difficulty;
  }

  private static void tickMessage() {
    // The message does not age while paused in phase 4.
    if(GameCanvas.menuOpen == 0 || autoAim == 0x4) return;
    // Stage 1 lasts 10 frames and stage 2 lasts 100 frames: 800 ms, then 8000 ms at 80 ms per
    // frame. Leaving stage 2 clears fireHeld, which resumes gameplay held by a message.
    --GameCanvas.frameTime;
    if(GameCanvas.frameTime == 0) {
      if(GameCanvas.menuOpen == 1) {
        GameCanvas.menuOpen = 2;
        GameCanvas.frameTime = 100;
      }
      else if(GameCanvas.menuOpen == 2) {
        GameCanvas.menuOpen = 0;
        GameCanvas.fireHeld = 0;
      }
    }
  }

  private void updateLevelTimer() {
    // The clock advances a fixed 80 ms per frame, so this crosses a 640 ms boundary once every 8
    // frames. For example, previous 560 and current 640 give 0 and 1, and the countdowns tick
    // once.
    if(previousTime / 640L != currentTime / 640L) {
      // Holding keyHeld[0] stops the countdown, except on type 1 levels, where it always runs.
      // countdownTimer runs in every case.
      if(!keyHeld[0] || levelTypes[levelIndex] == 1) --countdown;
      --countdownTimer;
    }
    if(levelTypes[levelIndex] == 0) {
      if(countdown <= 0) {
        loaded = false;
        showMessage(0, (byte)0, (byte)0, texts[62]);
        onLevelLost();
        return;
      }
    }
    else if(levelTypes[levelIndex] == 1) {
      if(countdown <= 0) {
        // A timed score level is won only with a positive score at least equal to bonusScore.
        if(Game.getInstance().getScore() >= bonusScore && Game.getInstance().getScore() > 0) {
          onLevelWon();
        }
        else {
          loaded = false;
          showMessage(1, (byte)0, (byte)0, texts[80]);
          onLevelLost();
        }
        return;
      }
      // A checkpoint is consumed only on the tick where countdownTimer reaches exactly 0 and one
      // is set. A value below 0 never triggers it again.
      if(countdownTimer != 0 || checkpointIndex == -1) return;
      bonusScore += carPositions[checkpointIndex * 3 + 2];
      // The upper 16 bits of the stored coordinates become carPos. The triple is then reset to 0,
      // 0, -1, which marks the slot empty.
      GameCanvas.carPos[0] = GameCanvas.carPositions[checkpointIndex * 3] >> 16;
      GameCanvas.carPos[1] = GameCanvas.carPositions[checkpointIndex * 3 + 1] >> 16;
      GameCanvas.carPositions[checkpointIndex * 3] = 0;
      GameCanvas.carPositions[checkpointIndex * 3 + 1] = 0;
      GameCanvas.carPositions[checkpointIndex * 3 + 2] = -1;
      checkpointIndex = -1;
    }
  }
}
