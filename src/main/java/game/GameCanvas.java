package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.trashracer.Mid;

public final class GameCanvas extends Canvas {
   public MenuDialog currentScene = null;
   public static final String[] carFileNames = new String[]{"trabant.ajo"};
   public static byte gameState = 0;
   public static byte menuState = 0;
   public static boolean loaded = false;
   public static byte autoAim = 0;
   /**
    * autoAim is declared above this field, so it is already 0 when this initializer runs.
    */
   public static byte previousPhase = autoAim;
   private int[] barHeights = new int[2];
   private int[] barTargets = new int[2];
   public static int accentColor = -16711936;
   public static int[][] pixelBuffers = new int[2][];
   public static int[] backBuffer2;
   public static Image backgroundImage;
   public static int imageX;
   public static int imageY;
   public static int bufferRows;
   public static long startTime;
   public static int animPhase = 0;
   public static int backgroundColor = -16777216;
   public static int bgColor = -6951677;
   public static int cellWidth = 65;
   public static int centerY = 34;
   public static int baseSpeed = 126;
   public static String[] texts;
   public static Image logoImage;
   private static final String[] spriteFileNames = new String[]{"s1.png", "s2.png", "s3.png"};
   private static final String[] effectFileNames = new String[]{"e1.png", "e2.png", "e3.png"};
   private static Image[] frameImages = null;
   private int frameIndex;
   private boolean keyPending;
   private Image barImage;
   private boolean blinkOn;
   private long deadline;
   private int currentLevel;
   public static KeyMap keyMap = new KeyMap("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
   public static BitmapFont largeFont;
   public static BitmapFont hudRenderer;
   public static BitmapFont titleFont;
   public static BitmapFont largeFont2;
   public static BitmapFont smallMaroonFont;
   public static Image backgroundImage2;
   public static Image animBackground;
   public static Image borderImage;
   public static Image buttonImage = null;
   public static Graphics backBuffer = null;
   public int selectedItem = 0;
   public int hudTicks = 0;
   public static boolean levelLoaded = false;
   public static Image tileImage = null;
   public static Image decorTileImage = null;
   public static AnimatedSprite playerSprite = null;
   public static AnimatedSprite explosionSprite = null;
   public static AnimatedSprite countdownSprite = null;
   public static AnimatedSprite crashSprite = null;
   public static AnimatedSprite hudSprite = null;
   public static AnimatedSprite spriteSheet = null;
   public static AnimatedSprite[] carSprites = null;
   public static String lastMessage = null;
   public static byte fireHeld = 0;
   public static byte difficulty;
   public static byte menuOpen;
   public static int frameTime;
   public static AnimatedSprite itemSprite = null;
   public static AnimatedSprite gameOverSprite = null;
   public static byte menuSong;
   public static byte loseSong;
   public static byte missSong;
   public static byte pickupSong;
   public static AnimatedSprite currentSprite;
   public long elapsedTime = 0L;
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
   public static int loadTotal;
   public static boolean loading;
   public static byte messageFlags;
   public static short[][] shapeTables;
   public short[] itemIds;
   public byte[] inputBuffer = new byte[100];
   public int lastSelection = -1;
   public int[] lapTimes = new int[4];
   public static long nowTime;
   public static final int[] levelTypes;
   public static final int[] levelTimes;
   public static final int[] lapTargets;
   public static int[] levelStartPositions;
   public static int levelIndex;
   public int lastLane = -1;
   public int bonus2 = 0;
   public int cursor = 0;
   public int countdown = 0;
   public int distance2 = 0;
   public static int count;
   public static int lastX;
   public static int lastIndex;
   public static int[] carPositions;
   public static int lastPickup;
   public static int objectCount;
   public static int[] hazards;
   public static int frameCounter;
   public static int[] enemies;
   public static int hitCount;
   public static int[] enemyData;
   public static int[] carPos;
   public static int bonusScore;
   public static int coinTimer;
   public static int countdownTimer;
   public static int heading;
   public static int bonusTimer;
   public static int penaltyTimer;
   public static int cooldownTimer;
   public static final int[] lanePixelX;
   public static final int[] scaleFactors;
   public static final int[] startOffsets;
   public static int distance;
   public static int checkpointIndex;
   public static int[] checkpointPos;
   public static final int[] checkpointCounts;
   public static final int[] lapBonuses;
   public static int collisionCooldown;
   public static int scrollY;
   public static int bonus;
   public static int penalty;
   public static int fuel;
   public static int reserve;
   public static int coins;
   public boolean menuLoaded = false;
   public boolean gameLoaded = false;
   public boolean drawn = false;
   private int cursorSize = 8;
   private int padding = 2;
   /**
    * This depends on cursorSize and padding being declared above it, since field initializers run
    * in order: 8 - (2 << 1) = 4.
    */
   private int innerMargin = cursorSize - (padding << 1);
   private int arrowSize = 12;
   private int cursorX;
   private int cursorY;
   private int cursorWidth;
   private int cursorHeight;
   private int scrollStep;
   private int[] itemHeights;
   private int scrollOffset;
   private int scrollY2;
   private short[] itemIndices;
   private int activeZone;
   private int activeHotspot = -1;
   private long fadeStart;
   private boolean canScroll;
   private boolean centered;
   private int focusIndex;
   private int firstVisible;
   private int lastVisible;
   private int lastTrash = -1;
   public static long gameTime;
   public static long currentTime;
   public static long previousTime;
   public int charIndex = 0;
   public int lastFrameIndex = -1;
   public boolean[] keyHeld = new boolean[]{false, false, false, false};
   public char[][] cheatSequences = new char[][]{{'1', '3', '1', '3', '1'}, {'2', '2', '2', '2', '2'}, {'7', '7', '9', '9'}, {'3', '1', '7', '9'}};
   public static boolean gameRunning;
   public static boolean frameDirty;
   public static long lastKeyTime;
   public static long repeatTime;
   public static long holdTime;
   public static int bonusLevel;
   public static int bonusCount;
   // Quarter sine wave in 1/1024 units, one entry per degree from 0 to 90.
   public static final long[] sineTable;
   public static String[] highscoreLines;
   public static MenuEntry[] entries;
   public static int currentRank;

   static {
      int[] palette = new int[]{-16777216, -11382190, -12285884, -12285884, -2114149, -3386027, -3386027, -16732417};
      currentSprite = null;
      cameraPos = new int[2];
      cameraTarget = new int[2];
      cameraPrev = new int[2];
      cellIndex = null;
      map1Tiles = (short[][])null;
      map0Tiles = (short[][])null;
      tileCodes = null;
      cellData = (byte[][])null;
      cellValues = (short[][])null;
      cellIndex2 = (short[][])null;
      map2Overlay = null;
      elapsed = 0;
      loadTotal = 0;
      loading = false;
      messageFlags = 0;
      shapeTables = new short[][]{{11, 12, 13, 14, 15, 16}, {19, 18}, {21, 22, 23}, Mid.extraShapeIds, {24, 25}, {24, 25}, {30, 31, 32}, {28, 29, 26}, {46, 47, 48, 49}};
      // levelTypes, levelTimes and lapTargets are indexed together, one entry per level (15).
      // Wherever levelTypes is 2, the time and the target are both 0.
      levelTypes = new int[]{0, 0, 1, 0, 2, 0, 1, 0, 0, 2, 1, 0, 1, 0, 2};
      levelTimes = new int[]{180, 150, 120, 200, 0, 210, 150, 240, 240, 0, 180, 180, 180, 240, 0};
      lapTargets = new int[]{5, 5, 100, 10, 0, 12, 100, 14, 16, 0, 100, 10, 100, 20, 0};
      // 45 ints = 15 slots × 3 (x, y, flag), one slot per level entry in the level tables.
      levelStartPositions = new int[45];
      levelIndex = -1;
      count = 0;
      lastX = -1;
      lastIndex = -1;
      carPositions = null;
      lastPickup = -1;
      objectCount = 0;
      hazards = null;
      frameCounter = 0;
      enemies = null;
      hitCount = 0;
      enemyData = null;
      carPos = null;
      bonusScore = 0;
      coinTimer = 0;
      countdownTimer = 0;
      heading = 0;
      bonusTimer = 0;
      penaltyTimer = 0;
      cooldownTimer = 0;
      lanePixelX = new int[]{268, 288, 307};
      scaleFactors = new int[]{0, 0, 5, 0, 0, 0, 3, 0, 0, 0, 3, 0, 2, 0, 0};
      startOffsets = new int[]{0, 0, 0, 0, 0, 7, 0, 0, 0, 0, 0, 0, 5, 5, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 5, 1, 0, 0, 0, 0};
      distance = 0;
      checkpointIndex = 0;
      checkpointPos = null;
      // checkpointCounts and lapBonuses are parallel, three entries each.
      checkpointCounts = new int[]{6, 6, 16};
      lapBonuses = new int[]{3000, 4500, 7500};
      gameTime = 0L;
      currentTime = 0L;
      previousTime = 0L;
      gameRunning = false;
      frameDirty = false;
      lastKeyTime = 0L;
      repeatTime = 0L;
      bonusCount = 10;
      // There are 91 entries, index 0 to 90. For example, index 30 gives 511, about half of 1024.
      sineTable = new long[]{0L, 17L, 35L, 53L, 71L, 89L, 107L, 124L, 142L, 160L, 177L, 195L, 212L, 230L, 247L, 265L, 282L, 299L, 316L, 333L, 350L, 366L, 383L, 400L, 416L, 432L, 448L, 464L, 480L, 496L, 511L, 527L, 542L, 557L, 572L, 587L, 601L, 616L, 630L, 644L, 658L, 671L, 685L, 698L, 711L, 724L, 736L, 748L, 760L, 772L, 784L, 795L, 806L, 817L, 828L, 838L, 848L, 858L, 868L, 877L, 886L, 895L, 904L, 912L, 920L, 928L, 935L, 942L, 949L, 955L, 962L, 968L, 973L, 979L, 984L, 989L, 993L, 997L, 1001L, 1005L, 1008L, 1011L, 1014L, 1016L, 1018L, 1020L, 1021L, 1022L, 1023L, 1023L, 1024L};
   }

   /**
    * Most state here is static, so constructing a canvas resets it for every user of the class.
    * levelIndex becomes 0, not the -1 set at class load.
    */
   public GameCanvas() {
      this.setFullScreen(true);
      animPhase = 0;
      autoAim = 0;
      previousPhase = 0;
      gameState = 0;
      menuState = 0;
      levelIndex = 0;
      this.lastLane = 0;
   }

   private void setFullScreen(boolean fullScreen) {
      super.setFullScreenMode(fullScreen);
   }

   // Repaints the loading screen and advances the progress counter while loading.
   private void flushFrame() {
      // repaint followed by serviceRepaints forces the loading screen to draw at once, even though
      // the loaders block the calling thread. Outside a load this does nothing.
      if (loading) {
         this.repaint();
         this.serviceRepaints();
         // The callers overwrite elapsed with fixed step values between flushes, so this increment
         // only shows between those assignments.
         ++elapsed;
      }
   }

   private void loadTitle() {
      loading = true;
      loadTotal = 2;
      elapsed = 0;
      this.flushFrame();
      // When the splash logo is off, logoImage must already be set by loadCover, because its width
      // is read here.
      if (Mid.showSplashLogo) {
         ResourceLoader.getInstance();
         backgroundImage = ResourceLoader.loadImage("zed.png");
      } else {
         backgroundImage = logoImage;
         // baseSpeed holds the image width. It stays at 126 on the splash path.
         baseSpeed = backgroundImage.getWidth();
      }

      bufferRows = backgroundImage.getHeight();
      // This centers the image on the point (176, 208). With width 126, imageX = 176 - 63 = 113.
      imageX = 176 - (baseSpeed >> 1);
      imageY = 208 - (bufferRows >> 1);
      this.flushFrame();
      loading = false;
   }

   private static void releaseTitle() {
      // logoImage is cleared as well because backgroundImage may be the same image.
      logoImage = null;
      backgroundImage = null;
      System.gc();
   }

   private void loadFonts() {
      loading = true;
      loadTotal = 5;
      elapsed = 0;
      this.flushFrame();
      String[] names = new String[]{"bigFont.ajofont", "smallFontWhite.ajofont", "smallFontMaroon.ajofont"};
      ResourceLoader.getInstance();
      this.flushFrame();
      titleFont = BitmapFont.fromBytes(ResourceLoader.getInstance().loadBytes("bigFont.ajofont"));
      titleFont.letterSpacing = -2;
      ResourceLoader.getInstance();
      elapsed = 1;
      this.flushFrame();
      borderImage = createSolidImage(1996488704, 352, 39);
      elapsed = 2;
      this.flushFrame();
      largeFont2 = BitmapFont.fromBytes(ResourceLoader.getInstance().loadBytes("smallFontWhite.ajofont"));
      smallMaroonFont = BitmapFont.fromBytes(ResourceLoader.getInstance().loadBytes("smallFontMaroon.ajofont"));
      ResourceLoader.getInstance();
      ResourceLoader.getInstance();
      elapsed = 3;
      this.flushFrame();
      spriteSheet = new AnimatedSprite(ResourceLoader.getInstance().loadBytes("power_up_nok.ajo"), 0);
      elapsed = loadTotal;
      this.flushFrame();
      loading = false;
   }

   public static void releaseFonts() {
      titleFont = null;
      largeFont2 = null;
      smallMaroonFont = null;
      borderImage = null;
      spriteSheet = null;
      System.gc();
   }

   private void loadCover() {
      loading = true;
      loadTotal = 1;
      elapsed = 0;
      this.flushFrame();
      ResourceLoader.getInstance();
      logoImage = ResourceLoader.loadImage("cover.png");
      elapsed = loadTotal;
      this.flushFrame();
      loading = false;
   }

   private static void releaseCover() {
      logoImage = null;
      System.gc();
   }

   private void startLevel(int level) {
      // Key state is reset before loading, so input from the previous screen does not reach the
      // new level.
      keyMap.reset();
      this.currentLevel = level;
      this.loadLevelAssets(this.currentLevel);
      this.setState((byte)6);
      // The level deadline is 9000 ms after the current gameTime.
      this.deadline = gameTime + 9000L;
      this.keyPending = false;
   }

   private void loadLevelAssets(int kind) {
      loading = true;
      loadTotal = 1;
      elapsed = 0;
      this.frameIndex = 0;
      this.flushFrame();
      // Only kinds 0 and 1 replace frameImages. Any other kind keeps the previous array.
      switch(kind) {
      case 0:
         frameImages = new Image[spriteFileNames.length];

         for(int i = 0; i < frameImages.length; ++i) {
            ResourceLoader.getInstance();
            frameImages[i] = ResourceLoader.loadImage(spriteFileNames[i]);
         }

         // The bar is as wide as the second sprite, so kind 0 needs at least two sprite files.
         this.barImage = createSolidImage(290848767, frameImages[1].getWidth(), 20);
         break;
      case 1:
         frameImages = new Image[effectFileNames.length];

         for(int i = 0; i < frameImages.length; ++i) {
            ResourceLoader.getInstance();
            frameImages[i] = ResourceLoader.loadImage(effectFileNames[i]);
         }
      }

      elapsed = loadTotal;
      this.flushFrame();
      loading = false;
   }

   private void releaseLevelAssets() {
      if (frameImages != null) {
         // The elements are cleared before the array is dropped, so any other reference to this
         // array sees nulls too.
         for(int i = 0; i < frameImages.length; ++i) {
            frameImages[i] = null;
         }
      }

      frameImages = null;
      this.barImage = null;
      System.gc();
   }

   private void loadMenuAssets() {
      // This is a no-op until releaseMenuAssets clears menuLoaded.
      if (this.menuLoaded) {
         return;
      }
      loading = true;
      loadTotal = 7;
      elapsed = 0;
      this.flushFrame();
      String[] names = new String[]{"m_bg.png", "anim_bg.png", "menu.mid"};
      ResourceLoader.getInstance();
      this.flushFrame();
      ResourceLoader.getInstance();
      backgroundImage2 = ResourceLoader.loadImage("m_bg.png");
      ResourceLoader.getInstance();
      this.flushFrame();
      ResourceLoader.getInstance();
      animBackground = ResourceLoader.loadImage("anim_bg.png");
      ResourceLoader.getInstance();
      this.flushFrame();
      menuSong = SoundManager.getInstance().loadSound("menu.mid");
      ResourceLoader.getInstance();
      this.flushFrame();
      elapsed = loadTotal;
      this.flushFrame();
      this.menuLoaded = true;
      loading = false;
   }

   public final void releaseMenuAssets() {
      backgroundImage2 = null;
      animBackground = null;
      ColorWheel.cleanUp();
      this.menuLoaded = false;
   }

   private void loadGameAssets() {
      // This is a no-op until releaseGameAssets clears gameLoaded.
      if (this.gameLoaded) {
         return;
      }
      loading = true;
      loadTotal = 16;
      elapsed = 0;
      this.flushFrame();
      loseSong = SoundManager.getInstance().loadSound("lose.mid");
      ResourceLoader.getInstance();
      this.flushFrame();
      missSong = SoundManager.getInstance().loadSound("missCom.mid");
      ResourceLoader.getInstance();
      this.flushFrame();
      pickupSong = SoundManager.getInstance().loadSound("pickUp.amr");
      ResourceLoader.getInstance();
      this.flushFrame();
      loadMaps();
      elapsed = 1;
      this.flushFrame();
      // A mutable image is required, because getGraphics only works on mutable images. backBuffer
      // then draws into buttonImage.
      buttonImage = Image.createImage(368, 432);
      backBuffer = buttonImage.getGraphics();
      elapsed = 2;
      this.flushFrame();
      ResourceLoader.getInstance();
      tileImage = ResourceLoader.loadImage("tiles.png");
      elapsed = 3;
      this.flushFrame();
      ResourceLoader.getInstance();
      decorTileImage = ResourceLoader.loadImage("decor_tiles.png");
      elapsed = 4;
      this.flushFrame();
      playerSprite = new AnimatedSprite(ResourceLoader.getInstance().loadBytes("truck.ajo"), 0);
      elapsed = 5;
      this.flushFrame();
      explosionSprite = new AnimatedSprite(ResourceLoader.getInstance().loadBytes("explosion.ajo"), 0);
      elapsed = 6;
      this.flushFrame();
      itemSprite = new AnimatedSprite(ResourceLoader.getInstance().loadBytes("trash_can.ajo"), 0);
      elapsed = 7;
      this.flushFrame();
      countdownSprite = new AnimatedSprite(ResourceLoader.getInstance().loadBytes("countdown.ajo"), 0);
      elapsed = 8;
      this.flushFrame();
      crashSprite = new AnimatedSprite(ResourceLoader.getInstance().loadBytes("crash.ajo"), 0);
      elapsed = 9;
      this.flushFrame();
      hudSprite = new AnimatedSprite(ResourceLoader.getInstance().loadBytes("hud.ajo"), 0);
      elapsed = 10;
      this.flushFrame();
      largeFont = BitmapFont.fromBytes(ResourceLoader.getInstance().loadBytes("numbers_white.ajofont"));
      largeFont.letterSpacing = -1;
      elapsed = 11;
      this.flushFrame();
      hudRenderer = BitmapFont.fromBytes(ResourceLoader.getInstance().loadBytes("numbers_red.ajofont"));
      hudRenderer.letterSpacing = -1;
      elapsed = 12;
      this.flushFrame();
      carSprites = new AnimatedSprite[carFileNames.length];

      // Each car adds one progress step on top of the fixed steps above.
      for(int i = 0; i < carSprites.length; ++i) {
         carSprites[i] = new AnimatedSprite(ResourceLoader.getInstance().loadBytes(carFileNames[i]), 0);
         ++elapsed;
         this.flushFrame();
      }

      this.gameLoaded = true;
      loading = false;
   }

   private static void loadMaps() {
      byte[] buf = new byte[7];
      objectCount = 0;
      // This holds three ints per hazard, so 15 ints is room for five hazards.
      hazards = new int[15];

      try {
         ByteArrayInputStream codeStream = new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes("tilecodes.bin"));
         tileCodes = new byte[208];
         codeStream.read(tileCodes);
         codeStream.close();
         ColorWheel.cleanUp();
         ByteArrayInputStream mapStream = new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes("map_0.mdf"));
         DataInputStream mapData = new DataInputStream(mapStream);
         int i = mapData.readShort();
         // The row count is the leading short, and every map_0 row holds exactly 16 shorts.
         map0Tiles = new short[i][16];

         int j;
         for(j = 0; j < map0Tiles.length; ++j) {
            for(i = 0; i < map0Tiles[j].length; ++i) {
               map0Tiles[j][i] = mapData.readShort();
            }
         }

         j = mapData.readShort();
         cellValues = new short[j][16];

         for(j = 0; j < cellValues.length; ++j) {
            for(i = 0; i < cellValues[j].length; ++i) {
               cellValues[j][i] = mapData.readShort();
            }
         }

         mapData.close();
         mapStream.close();
         ColorWheel.cleanUp();
         ByteArrayInputStream map1Stream = new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes("map_1.mdf"));
         mapData = new DataInputStream(map1Stream);
         j = mapData.readShort();
         // Each map_1 block holds 64 shorts followed by its own object records. That is why
         // cellData is filled in the same pass.
         map1Tiles = new short[j][64];
         cellData = new byte[map1Tiles.length][];

         int k;
         int l;
         for(k = 0; k < map1Tiles.length; ++k) {
            for(l = 0; l < map1Tiles[k].length; ++l) {
               map1Tiles[k][l] = mapData.readShort();
            }

            // This is the record count for this block, read as a signed byte. Each record is 7
            // bytes, and a count of 0 leaves an empty array.
            l = mapData.readByte();
            cellData[k] = new byte[l * 7];
            if (l > 0) {
               mapData.read(cellData[k]);
            }

            for(i = 0; i < l; ++i) {
               // Only records whose type, the low nibble of byte 4, equals 1 become hazards.
               if ((cellData[k][i * 7 + 4] & 15) == 1) {
                  // Each 7-byte record stores x in bytes 0-1 and y in bytes 2-3 as big-endian
                  // signed shorts. The high byte is signed and the low byte is made unsigned with
                  // (b + 256) % 256. The result is then snapped down to a multiple of 64: bytes 1
                  // and 200 give 456, then 456 / 64 * 64 = 448.
                  hazards[objectCount * 3] = (cellData[k][i * 7] * 256 + (cellData[k][i * 7 + 1] + 256) % 256) / 64 * 64;
                  hazards[objectCount * 3 + 1] = (cellData[k][i * 7 + 2] * 256 + (cellData[k][i * 7 + 3] + 256) % 256) / 64 * 64;
                  // Each hazard takes three ints: x, y and the index k of the map_1 block it was
                  // found in. The third int is what the cell loop below matches against cellIndex.
                  hazards[objectCount * 3 + 2] = k;
                  ++objectCount;
               }
            }
         }

         cellIndex2 = new short[mapData.readShort()][64];

         for(k = 0; k < cellIndex2.length; ++k) {
            for(l = 0; l < cellIndex2[k].length; ++l) {
               cellIndex2[k][l] = mapData.readShort();
            }
         }

         mapData.close();
         map1Stream.close();
         ColorWheel.cleanUp();
         ByteArrayInputStream map2Stream = new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes("map_2.mdf"));
         mapData = new DataInputStream(map2Stream);
         // These two bytes are skipped because the cell table is read into a fixed 66 entries
         // rather than being sized from the file.
         mapData.skip(2L);
         cellIndex = new short[66];

         for(k = 0; k < cellIndex.length; ++k) {
            cellIndex[k] = mapData.readShort();
         }

         k = mapData.readByte();

         for(l = 0; l < k; ++l) {
            mapData.read(buf);
            // The level slot is the high nibble of byte 4. The & 15 removes the sign extension
            // that >> applies to a byte.
            i = buf[4] >> 4 & 15;
            levelStartPositions[i * 3] = buf[0] * 256 + (buf[1] + 256) % 256;
            levelStartPositions[i * 3 + 1] = buf[2] * 256 + (buf[3] + 256) % 256;
            // Each slot holds x, y and a 0..7 value taken from the top three bits of byte 5. The &
            // 7 masks off sign extension for the same reason as above.
            levelStartPositions[i * 3 + 2] = buf[5] >> 5 & 7;
         }

         // Shift hazard positions by the 512-pixel block they lie in (6 blocks per row).
         for(l = 0; l < cellIndex.length; ++l) {
            // cellIndex has 66 entries, six per row, so cell l sits at column l % 6 and row l / 6.
            // For example, a hazard in block 3 with cellIndex[8] == 3 gets x += 1024 and y += 512.
            for(i = 0; i < objectCount; ++i) {
               if (cellIndex[l] == hazards[i * 3 + 2]) {
                  hazards[i * 3] += l % 6 * 512;
                  hazards[i * 3 + 1] += l / 6 * 512;
               }
            }
         }

         // These two bytes are skipped so the overlay table, like cellIndex, is read as a fixed 66
         // entries.
         mapData.skip(2L);
         map2Overlay = new short[66];

         for(l = 0; l < map2Overlay.length; ++l) {
            map2Overlay[l] = mapData.readShort();
         }

         mapData.close();
         map2Stream.close();
         ColorWheel.cleanUp();
      } catch (Exception ex) {
         Exception error = ex;
         ex.printStackTrace();
      }

   }

   public final void releaseGameAssets() {
      clearMapData();
      buttonImage = null;
      backBuffer = null;
      tileImage = null;
      decorTileImage = null;
      playerSprite = null;
      explosionSprite = null;
      itemSprite = null;
      countdownSprite = null;
      crashSprite = null;
      hudSprite = null;
      largeFont = null;
      hudRenderer = null;
      if (carSprites != null) {
         for(int i = 0; i < carSprites.length; ++i) {
            carSprites[i] = null;
         }
      }

      carSprites = null;
      // The per-race car and enemy arrays are dropped together with the assets.
      enemyData = null;
      carPositions = null;
      carPos = null;
      System.gc();
      // Clearing the flag lets loadGameAssets run again on the next entry.
      this.gameLoaded = false;
   }

   private static void clearMapData() {
      tileCodes = null;
      map0Tiles = (short[][])null;
      cellValues = (short[][])null;
      map1Tiles = (short[][])null;
      cellData = (byte[][])null;
      cellIndex2 = (short[][])null;
      cellIndex = null;
      map2Overlay = null;
   }

   private static void loadGameOver() {
      gameOverSprite = new AnimatedSprite(ResourceLoader.getInstance().loadBytes("game_over.ajo"), 0);
   }

   private static void releaseGameOver() {
      gameOverSprite = null;
      ColorWheel.cleanUp();
   }

   private static void setLanguage(int language) {
      Mid.languageIndex = language;
      Mid.applyLanguage();
      // Mid.applyLanguage runs first. Both file names are built from the language code at the new
      // index, and either array is null if its file fails to load.
      texts = loadTextLines("lang" + Mid.languageCodes[Mid.languageIndex] + ".dat");
      highscoreLines = loadTextLines("highscores" + Mid.languageCodes[Mid.languageIndex] + ".dat");
   }

   // Reads a UTF-8 resource line by line; '^' inside a line stands for a line break.
   private static String[] loadTextLines(String fileName) {
      Object none = null;

      String[] lines;
      try {
         byte[] buff = ResourceLoader.getInstance().loadBytes(fileName);
         Vector<String> linesVector = new Vector();
         ByteArrayInputStream in = new ByteArrayInputStream(buff);
         ByteArrayOutputStream out = new ByteArrayOutputStream();

         int i;
         while((i = in.read()) != -1) {
            // Byte 10 never appears inside a multibyte UTF-8 sequence, so splitting raw bytes
            // before decoding keeps characters intact.
            if (i != 10) {
               out.write(i);
            }

            // A line is added only when its newline is read, so text after the last newline is not
            // returned.
            if (i == 10) {
               linesVector.addElement(new String(out.toByteArray(), "UTF-8"));
               out.reset();
            }
         }

         lines = new String[linesVector.size()];

         for(i = 0; i < linesVector.size(); ++i) {
            lines[i] = (String)linesVector.elementAt(i);
            lines[i] = replaceAll(lines[i], "^", "\n");
            // The trailing \r is stripped after the ^ replacement so that CRLF files yield the
            // same lines as LF files.
            if (lines[i].endsWith("\r")) {
               lines[i] = lines[i].substring(0, lines[i].length() - 1);
            }
         }
      } catch (Exception ex) {
         // Any failure, including a missing resource, makes the whole result null rather than an
         // empty array.
         lines = (String[])none;
      }

      return lines;
   }
}
