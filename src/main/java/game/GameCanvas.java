package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import z.playw.trashracer.Mid;

/**
 * Level canvas. World positions are 16.16 fixed point over a 6 x 11 grid of 512-pixel cells, each
 * split into 8 x 8 sub-cells of 4 x 4 tiles of 16 pixels.
 */
public final class GameCanvas extends Canvas {
   public MenuDialog currentScene = null;
   public static final String[] carFileNames = new String[]{"trabant.ajo"};
   public static byte gameState = 0;
   public static byte menuState = 0;
   public static boolean wrecked = false;
   public static byte playPhase = 0;
   /**
    * playPhase is declared above this field, so it is already 0 when this initializer runs.
    */
   public static byte previousPhase = playPhase;
   private int[] ringDiameters = new int[2];
   private int[] trailingRingDiameters = new int[2];
   public static int accentColor = -16711936;
   public static int[][] glowBuffers = new int[2][];
   public static int[] fadeOverlay;
   public static Image introImage;
   public static int imageX;
   public static int imageY;
   public static int introImageHeight;
   public static long startTime;
   public static int introPhase = 0;
   public static int backgroundColor = -16777216;
   public static int ringColor = -6951677;
   public static int ringCenterX = 65;
   public static int ringCenterY = 34;
   public static int introImageWidth = 126;
   public static String[] texts;
   public static Image logoImage;
   private static final String[] storyFileNames = new String[]{"s1.png", "s2.png", "s3.png"};
   private static final String[] endingFileNames = new String[]{"e1.png", "e2.png", "e3.png"};
   private static Image[] storyImages = null;
   private int storyPage;
   private boolean keyPending;
   private Image barImage;
   private boolean blinkOn;
   private long deadline;
   private int story;
   public static KeyMap keyMap = new KeyMap("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
   public static BitmapFont numberFont;
   public static BitmapFont redNumberFont;
   public static BitmapFont titleFont;
   public static BitmapFont smallFont;
   public static BitmapFont smallMaroonFont;
   public static Image menuBackground;
   public static Image animBackground;
   public static Image borderImage;
   public static Image tileBufferImage = null;
   public static Graphics tileBuffer = null;
   public int bufferRow = 0;
   public int bufferColumn = 0;
   public static boolean redrawAll = false;
   public static Image tileImage = null;
   public static Image decorTileImage = null;
   public static AnimatedSprite playerSprite = null;
   public static AnimatedSprite explosionSprite = null;
   public static AnimatedSprite countdownSprite = null;
   public static AnimatedSprite crashSprite = null;
   public static AnimatedSprite hudSprite = null;
   public static AnimatedSprite powerUpSprite = null;
   public static AnimatedSprite[] carSprites = null;
   public static String messageText = null;
   public static byte messageBox = 0;
   public static byte messageStyle;
   public static byte messageStage;
   public static int messageTicks;
   public static AnimatedSprite trashCanSprite = null;
   public static AnimatedSprite gameOverSprite = null;
   public static byte menuSong;
   public static byte loseSong;
   public static byte missionCompleteSong;
   public static byte pickupSong;
   public static AnimatedSprite loadingSprite;
   public long loadingTime = 0L;
   // camera positions are 16.16 fixed point
   public static int[] cameraPos;
   public static int[] cameraTarget;
   public static int[] cameraPrev;
   // map block of each 512x512 cell, the 8x8 sub-cells of each block and the 4x4 tiles of each
   // sub-cell
   public static short[] cellBlocks;
   public static short[][] blockSubCells;
   public static short[][] subCellTiles;
   public static byte[] tileCodes;
   // per map block: objects packed as 7 bytes each (x hi/lo, y hi/lo, type, extra, direction)
   public static byte[][] cellData;
   public static short[][] overlaySubCellTiles;
   public static short[][] overlayBlockSubCells;
   public static short[] cellOverlayBlocks;
   public static int elapsed;
   public static int loadTotal;
   public static boolean loading;
   public static byte softKeyFlags;
   public static short[][] menuItemTables;
   public short[] itemIds;
   public byte[] menuStack = new byte[100];
   public int menuStackTop = -1;
   public int[] listArea = new int[4];
   public static long coverStart;
   public static final int[] levelTypes;
   public static final int[] levelTimes;
   public static final int[] levelTargets;
   public static int[] levelStartPositions;
   public static int levelIndex;
   public int totalScore = -1;
   public int highScoreRank = 0;
   public int levelScore = 0;
   public int countdown = 0;
   public int unloaded = 0;
   public static int canCount;
   public static int loadingSlot;
   public static int lastLoadedSlot;
   /**
    * 50 slots of 3 ints: x and y in 16.16, then amount, with -1 marking an empty slot.
    */
   public static int[] trashCans;
   public static int playerCell;
   public static int dumpCount;
   public static int[] dumps;
   public static int pickupCount;
   /**
    * 15 slots of 3 ints: x and y in 16.16, then pickup type, with -1 marking an empty slot.
    */
   public static int[] pickups;
   public static int carCount;
   // per car: x, y (16.16) and flags: bits 0-2 direction, 3-5 turn steps, 6 turn sign,
   // 8-9 sprite variant, 16-23 last waypoint
   public static int[] cars;
   public static int[] rivalPos;
   public static int rivalLoad;
   public static int rivalTimer;
   public static int rivalTarget;
   public static int rivalHeading;
   public static int rivalTargetHeading;
   public static int rivalTurn;
   public static int rivalSpeed;
   public static final int[] rivalTopSpeeds;
   public static final int[] rivalPace;
   public static final int[] rivalStartCells;
   public static int track;
   public static int checkpointIndex;
   public static int[] checkpointPos;
   public static final int[] checkpointCounts;
   public static final int[] lapBonuses;
   /**
    * Load state: 0 free, 1 loading from a trashCans slot, 2 unloading at a dump. cargoTicks
    * counts the ticks left.
    */
   public static int cargoState;
   public static int cargoTicks;
   public static int cargoTicksTotal;
   public static int loadDistance;
   public static int dumpHue;
   public static int dumpHueStep;
   public static int scoreFactor;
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
   private int listKind;
   private int listX;
   private int listTop;
   private int listWidth;
   private int listHeight;
   private int[] itemHeights;
   private int rowGap;
   private int contentHeight;
   private short[] groupLabels;
   private int scrollMode;
   private int heldScrollKey = -1;
   private long lastScrollTime;
   private boolean canScroll;
   private boolean centered;
   private int focusIndex;
   private int firstVisible;
   private int lastVisible;
   private int firstRowY = -1;
   public static long gameTime;
   public static long currentTime;
   public static long previousTime;
   public int cheatPosition = 0;
   public int cheatIndex = -1;
   public boolean[] cheatActive = new boolean[]{false, false, false, false};
   public char[][] cheatSequences = new char[][]{{'1', '3', '1', '3', '1'}, {'2', '2', '2', '2', '2'}, {'7', '7', '9', '9'}, {'3', '1', '7', '9'}};
   public static boolean gameRunning;
   public static boolean frameDirty;
   public static long lastSoundTime;
   public static long totalMillis;
   public static long lastMillis;
   public static int pendingMillis;
   public static int sineShift;
   // Quarter sine wave in 1/1024 units, one entry per degree from 0 to 90.
   public static final long[] sineTable;
   public static String[] highscoreLines;
   public static MenuEntry[] entries;
   public static int currentRank;

   static {
      int[] palette = new int[]{-16777216, -11382190, -12285884, -12285884, -2114149, -3386027, -3386027, -16732417};
      loadingSprite = null;
      cameraPos = new int[2];
      cameraTarget = new int[2];
      cameraPrev = new int[2];
      cellBlocks = null;
      blockSubCells = null;
      subCellTiles = null;
      tileCodes = null;
      cellData = null;
      overlaySubCellTiles = null;
      overlayBlockSubCells = null;
      cellOverlayBlocks = null;
      elapsed = 0;
      loadTotal = 0;
      loading = false;
      softKeyFlags = 0;
      menuItemTables = new short[][]{{11, 12, 13, 14, 15, 16}, {19, 18}, {21, 22, 23}, Mid.languageItems, {24, 25}, {24, 25}, {30, 31, 32}, {28, 29, 26}, {46, 47, 48, 49}};
      // levelTypes, levelTimes and levelTargets are indexed together, one entry per level (15).
      // Wherever levelTypes is 2, the time and the target are both 0.
      levelTypes = new int[]{0, 0, 1, 0, 2, 0, 1, 0, 0, 2, 1, 0, 1, 0, 2};
      levelTimes = new int[]{180, 150, 120, 200, 0, 210, 150, 240, 240, 0, 180, 180, 180, 240, 0};
      levelTargets = new int[]{5, 5, 100, 10, 0, 12, 100, 14, 16, 0, 100, 10, 100, 20, 0};
      // 45 ints = 15 slots × 3 (x, y, flag), one slot per level entry in the level tables.
      levelStartPositions = new int[45];
      levelIndex = -1;
      canCount = 0;
      loadingSlot = -1;
      lastLoadedSlot = -1;
      trashCans = null;
      playerCell = -1;
      dumpCount = 0;
      dumps = null;
      pickupCount = 0;
      pickups = null;
      carCount = 0;
      cars = null;
      rivalPos = null;
      rivalLoad = 0;
      rivalTimer = 0;
      rivalTarget = 0;
      rivalHeading = 0;
      rivalTargetHeading = 0;
      rivalTurn = 0;
      rivalSpeed = 0;
      rivalTopSpeeds = new int[]{268, 288, 307};
      rivalPace = new int[]{0, 0, 5, 0, 0, 0, 3, 0, 0, 0, 3, 0, 2, 0, 0};
      rivalStartCells = new int[]{0, 0, 0, 0, 0, 7, 0, 0, 0, 0, 0, 0, 5, 5, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 5, 1, 0, 0, 0, 0};
      track = 0;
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
      lastSoundTime = 0L;
      totalMillis = 0L;
      sineShift = 10;
      // There are 91 entries, index 0 to 90. For example, index 30 gives 511, about half of 1024.
      sineTable = new long[]{0L, 17L, 35L, 53L, 71L, 89L, 107L, 124L, 142L, 160L, 177L, 195L, 212L, 230L, 247L, 265L, 282L, 299L, 316L, 333L, 350L, 366L, 383L, 400L, 416L, 432L, 448L, 464L, 480L, 496L, 511L, 527L, 542L, 557L, 572L, 587L, 601L, 616L, 630L, 644L, 658L, 671L, 685L, 698L, 711L, 724L, 736L, 748L, 760L, 772L, 784L, 795L, 806L, 817L, 828L, 838L, 848L, 858L, 868L, 877L, 886L, 895L, 904L, 912L, 920L, 928L, 935L, 942L, 949L, 955L, 962L, 968L, 973L, 979L, 984L, 989L, 993L, 997L, 1001L, 1005L, 1008L, 1011L, 1014L, 1016L, 1018L, 1020L, 1021L, 1022L, 1023L, 1023L, 1024L};
   }

   /**
    * Most state here is static, so constructing a canvas resets it for every user of the class.
    * levelIndex becomes 0, not the -1 set at class load.
    */
   public GameCanvas() {
      this.setFullScreen(true);
      introPhase = 0;
      playPhase = 0;
      previousPhase = 0;
      gameState = 0;
      menuState = 0;
      levelIndex = 0;
      this.totalScore = 0;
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
         introImage = ResourceLoader.loadImage("zed.png");
      } else {
         introImage = logoImage;
         // introImageWidth stays at 126 on the splash path.
         introImageWidth = introImage.getWidth();
      }

      introImageHeight = introImage.getHeight();
      // This centers the image on the point (176, 208). With width 126, imageX = 176 - 63 = 113.
      imageX = 176 - (introImageWidth >> 1);
      imageY = 208 - (introImageHeight >> 1);
      this.flushFrame();
      loading = false;
   }

   private static void releaseTitle() {
      // logoImage is cleared as well because introImage may be the same image.
      logoImage = null;
      introImage = null;
      System.gc();
   }

   private void loadFonts() {
      loading = true;
      loadTotal = 5;
      elapsed = 0;
      this.flushFrame();
      this.flushFrame();
      titleFont = BitmapFont.fromBytes(ResourceLoader.getInstance().loadBytes("bigFont.ajofont"));
      titleFont.letterSpacing = -2;
      elapsed = 1;
      this.flushFrame();
      borderImage = createSolidImage(1996488704, 352, 39);
      elapsed = 2;
      this.flushFrame();
      smallFont = BitmapFont.fromBytes(ResourceLoader.getInstance().loadBytes("smallFontWhite.ajofont"));
      smallMaroonFont = BitmapFont.fromBytes(ResourceLoader.getInstance().loadBytes("smallFontMaroon.ajofont"));
      elapsed = 3;
      this.flushFrame();
      powerUpSprite = new AnimatedSprite(ResourceLoader.getInstance().loadBytes("power_up_nok.ajo"), 0);
      elapsed = loadTotal;
      this.flushFrame();
      loading = false;
   }

   public static void releaseFonts() {
      titleFont = null;
      smallFont = null;
      smallMaroonFont = null;
      borderImage = null;
      powerUpSprite = null;
      System.gc();
   }

   private void loadCover() {
      loading = true;
      loadTotal = 1;
      elapsed = 0;
      this.flushFrame();
      logoImage = ResourceLoader.loadImage("cover.png");
      elapsed = loadTotal;
      this.flushFrame();
      loading = false;
   }

   private static void releaseCover() {
      logoImage = null;
      System.gc();
   }

   private void showStory(int level) {
      // Key state is reset before loading, so input from the previous screen does not reach the
      // new level.
      keyMap.reset();
      this.story = level;
      this.loadStoryAssets(this.story);
      this.setState((byte)6);
      // The level deadline is 9000 ms after the current gameTime.
      this.deadline = gameTime + 9000L;
      this.keyPending = false;
   }

   private void loadStoryAssets(int kind) {
      loading = true;
      loadTotal = 1;
      elapsed = 0;
      this.storyPage = 0;
      this.flushFrame();
      // Only kinds 0 and 1 replace storyImages. Any other kind keeps the previous array.
      switch(kind) {
      case 0:
         storyImages = new Image[storyFileNames.length];

         for(int i = 0; i < storyImages.length; ++i) {
            storyImages[i] = ResourceLoader.loadImage(storyFileNames[i]);
         }

         // The bar is as wide as the second sprite, so kind 0 needs at least two sprite files.
         this.barImage = createSolidImage(290848767, storyImages[1].getWidth(), 20);
         break;
      case 1:
         storyImages = new Image[endingFileNames.length];

         for(int i = 0; i < storyImages.length; ++i) {
            storyImages[i] = ResourceLoader.loadImage(endingFileNames[i]);
         }
      }

      elapsed = loadTotal;
      this.flushFrame();
      loading = false;
   }

   private void releaseStoryAssets() {
      if (storyImages != null) {
         // The elements are cleared before the array is dropped, so any other reference to this
         // array sees nulls too.
         for(int i = 0; i < storyImages.length; ++i) {
            storyImages[i] = null;
         }
      }

      storyImages = null;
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
      this.flushFrame();
      menuBackground = ResourceLoader.loadImage("m_bg.png");
      this.flushFrame();
      animBackground = ResourceLoader.loadImage("anim_bg.png");
      this.flushFrame();
      menuSong = SoundManager.getInstance().loadSound("menu.mid");
      this.flushFrame();
      elapsed = loadTotal;
      this.flushFrame();
      this.menuLoaded = true;
      loading = false;
   }

   public final void releaseMenuAssets() {
      menuBackground = null;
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
      this.flushFrame();
      missionCompleteSong = SoundManager.getInstance().loadSound("missCom.mid");
      this.flushFrame();
      pickupSong = SoundManager.getInstance().loadSound("pickUp.amr");
      this.flushFrame();
      loadMaps();
      elapsed = 1;
      this.flushFrame();
      // A mutable image is required, because getGraphics only works on mutable images. tileBuffer
      // then draws into tileBufferImage.
      tileBufferImage = Image.createImage(368, 432);
      tileBuffer = tileBufferImage.getGraphics();
      elapsed = 2;
      this.flushFrame();
      tileImage = ResourceLoader.loadImage("tiles.png");
      elapsed = 3;
      this.flushFrame();
      decorTileImage = ResourceLoader.loadImage("decor_tiles.png");
      elapsed = 4;
      this.flushFrame();
      playerSprite = new AnimatedSprite(ResourceLoader.getInstance().loadBytes("truck.ajo"), 0);
      elapsed = 5;
      this.flushFrame();
      explosionSprite = new AnimatedSprite(ResourceLoader.getInstance().loadBytes("explosion.ajo"), 0);
      elapsed = 6;
      this.flushFrame();
      trashCanSprite = new AnimatedSprite(ResourceLoader.getInstance().loadBytes("trash_can.ajo"), 0);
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
      numberFont = BitmapFont.fromBytes(ResourceLoader.getInstance().loadBytes("numbers_white.ajofont"));
      numberFont.letterSpacing = -1;
      elapsed = 11;
      this.flushFrame();
      redNumberFont = BitmapFont.fromBytes(ResourceLoader.getInstance().loadBytes("numbers_red.ajofont"));
      redNumberFont.letterSpacing = -1;
      elapsed = 12;
      this.flushFrame();
      carSprites = new AnimatedSprite[carFileNames.length];

      // Each car adds one progress step on top of the fixed steps above.
      for(int i = 0; i < carSprites.length; ++i) {
         carSprites[i] = new AnimatedSprite(ResourceLoader.getInstance().loadBytes(carFileNames[i]), 0);
         ++elapsed;
         this.flushFrame();
      }

      elapsed = loadTotal;
      this.flushFrame();
      this.gameLoaded = true;
      loading = false;
   }

   private static void loadMaps() {
      byte[] buf = new byte[7];
      dumpCount = 0;
      // This holds three ints per dump, so 15 ints is room for five dumps.
      dumps = new int[15];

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
         subCellTiles = new short[i][16];

         int j;
         for(j = 0; j < subCellTiles.length; ++j) {
            for(i = 0; i < subCellTiles[j].length; ++i) {
               subCellTiles[j][i] = mapData.readShort();
            }
         }

         j = mapData.readShort();
         overlaySubCellTiles = new short[j][16];

         for(j = 0; j < overlaySubCellTiles.length; ++j) {
            for(i = 0; i < overlaySubCellTiles[j].length; ++i) {
               overlaySubCellTiles[j][i] = mapData.readShort();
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
         blockSubCells = new short[j][64];
         cellData = new byte[blockSubCells.length][];

         int k;
         int l;
         for(k = 0; k < blockSubCells.length; ++k) {
            for(l = 0; l < blockSubCells[k].length; ++l) {
               blockSubCells[k][l] = mapData.readShort();
            }

            // This is the record count for this block, read as a signed byte. Each record is 7
            // bytes, and a count of 0 leaves an empty array.
            l = mapData.readByte();
            cellData[k] = new byte[l * 7];
            if (l > 0) {
               mapData.read(cellData[k]);
            }

            for(i = 0; i < l; ++i) {
               // Only records whose type, the low nibble of byte 4, equals 1 become dumps.
               if ((cellData[k][i * 7 + 4] & 15) == 1) {
                  // Each 7-byte record stores x in bytes 0-1 and y in bytes 2-3 as big-endian
                  // signed shorts. The high byte is signed and the low byte is made unsigned with
                  // (b + 256) % 256. The result is then snapped down to a multiple of 64: bytes 1
                  // and 200 give 456, then 456 / 64 * 64 = 448.
                  dumps[dumpCount * 3] = (cellData[k][i * 7] * 256 + (cellData[k][i * 7 + 1] + 256) % 256) / 64 * 64;
                  dumps[dumpCount * 3 + 1] = (cellData[k][i * 7 + 2] * 256 + (cellData[k][i * 7 + 3] + 256) % 256) / 64 * 64;
                  // Each dump takes three ints: x, y and the index k of the map_1 block it was
                  // found in. The third int is what the cell loop below matches against cellBlocks.
                  dumps[dumpCount * 3 + 2] = k;
                  ++dumpCount;
               }
            }
         }

         overlayBlockSubCells = new short[mapData.readShort()][64];

         for(k = 0; k < overlayBlockSubCells.length; ++k) {
            for(l = 0; l < overlayBlockSubCells[k].length; ++l) {
               overlayBlockSubCells[k][l] = mapData.readShort();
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
         cellBlocks = new short[66];

         for(k = 0; k < cellBlocks.length; ++k) {
            cellBlocks[k] = mapData.readShort();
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

         // Shift dump positions by the 512-pixel block they lie in (6 blocks per row).
         for(l = 0; l < cellBlocks.length; ++l) {
            // cellBlocks has 66 entries, six per row, so cell l sits at column l % 6 and row l / 6.
            // For example, a dump in block 3 with cellBlocks[8] == 3 gets x += 1024 and y += 512.
            for(i = 0; i < dumpCount; ++i) {
               if (cellBlocks[l] == dumps[i * 3 + 2]) {
                  dumps[i * 3] += l % 6 * 512;
                  dumps[i * 3 + 1] += l / 6 * 512;
               }
            }
         }

         // These two bytes are skipped so the overlay table, like cellBlocks, is read as a fixed 66
         // entries.
         mapData.skip(2L);
         cellOverlayBlocks = new short[66];

         for(l = 0; l < cellOverlayBlocks.length; ++l) {
            cellOverlayBlocks[l] = mapData.readShort();
         }

         mapData.close();
         map2Stream.close();
         ColorWheel.cleanUp();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   public final void releaseGameAssets() {
      clearMapData();
      tileBufferImage = null;
      tileBuffer = null;
      tileImage = null;
      decorTileImage = null;
      playerSprite = null;
      explosionSprite = null;
      trashCanSprite = null;
      countdownSprite = null;
      crashSprite = null;
      hudSprite = null;
      numberFont = null;
      redNumberFont = null;
      if (carSprites != null) {
         for(int i = 0; i < carSprites.length; ++i) {
            carSprites[i] = null;
         }
      }

      carSprites = null;
      // The per-race can and car arrays are dropped together with the assets.
      cars = null;
      trashCans = null;
      rivalPos = null;
      System.gc();
      // Clearing the flag lets loadGameAssets run again on the next entry.
      this.gameLoaded = false;
   }

   private static void clearMapData() {
      tileCodes = null;
      subCellTiles = null;
      overlaySubCellTiles = null;
      blockSubCells = null;
      cellData = null;
      overlayBlockSubCells = null;
      cellBlocks = null;
      cellOverlayBlocks = null;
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
            lines[i] = linesVector.elementAt(i);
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
         lines = null;
      }

      return lines;
   }

	private void loadState() 
	{
		// Record "sg" holds two ints, levelIndex then totalScore, and saveState must write them in
		// that order.
		final DataInputStream dis = Mid.loadRecord("sg");
		
		try 
		{
			levelIndex = dis.readInt();
			totalScore = dis.readInt();
			levelScore = 0;
		} 
		catch (Exception e) 
		{
			levelIndex = 0;
			totalScore = 0;
			levelScore = 0;
			saveState();
		}
	}

	private void saveState() 
	{
		try 
		{
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			
				out.writeInt(levelIndex);
				out.writeInt(totalScore);
			
			Mid.saveRecord("sg", bytes);
		
			out.close();
			bytes.close();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returning in state 2 always goes to menu 8. serviceRepaints makes the repaint finish before
	 * this returns.
	 */
	public final void showNotify() 
	{
		
		if (gameState == 2) 
		{
			changeMenu((byte) 8, (byte) 1);
			setPhase( (byte) 4, currentTime);
		}
		
		repaint();
		serviceRepaints();
	}

	public final void hideNotify() 
	{
		keyMap.reset();
		
		// On hide, state 2 goes to menu 8 only when playPhase is 1.
		if (gameState == 2 && playPhase == 1) 
		{
			changeMenu((byte) 8, (byte) 1);
			setPhase( (byte) 4, currentTime);
		}
	
	}

	public final void paint(Graphics g) {
		paintState(g);
	}

	/**
	 * Order matters: not running beats loading, which beats an open scene, which beats gameState.
	 * Exceptions are only logged, so a bad frame never leaves paint.
	 */
	private void paintState(Graphics g) 
	{

		try {
			if (!gameRunning) 
			{
				g.setColor(0x000000);
				g.fillRect(0, 0, 352, 416);
				return;
			}

			if (loading) 
			{
				paintLoading(g);
				return;
			}

			if (currentScene != null) 
			{
				currentScene.paint(g);
				return;
			}
			
			switch (gameState) 
			{
				case 0:
					paintIntro(g);
					break;
				case 1:
					paintMenu(g);
					break;
				case 2:
					paintRace(g);
					break;
				case 3:
					drawGameOver(g);
					break;
				case 4:
					drawResults(g);
					break;
				case 5:
					drawCover(g);
					break;
				case 6:
					paintHelpPage(g, story);
					break;
			}
		} 
		catch (Exception e) 
		{
			System.out.println("Error painting");
			e.printStackTrace();
		}
	}




	private void paintIntro(Graphics g) 
	{
		

		drawn = false;

		g.setColor(0x00000000);
		g.fillRect(0, 0, 352, 416);
		
		switch (introPhase) 
		{
		case 1:
		case 5:
			
			g.drawImage(introImage, imageX, imageY,
					Graphics.LEFT | Graphics.TOP);
			
			// fadeOverlay must hold at least introImageWidth * introImageHeight pixels, one row per
			// introImageWidth entries.
			g.drawRGB( fadeOverlay, 0, introImageWidth, imageX, imageY, introImageWidth, introImageHeight, true);
			break;
		case 2:
			g.drawImage(introImage, imageX, imageY,
					Graphics.LEFT | Graphics.TOP);
			break;

		case 3:
			
			g.drawImage(introImage, imageX, imageY,
					Graphics.LEFT | Graphics.TOP);
			drawPulse(g, 0, currentTime, 0);
			if( currentTime - startTime < 150 )
			{
				// The 70 by 70 buffer is centered on the ring centre; the first shows for 150 ms,
				// then the second for 100 ms.
				g.drawRGB( glowBuffers[0], 0, 35*2, ringCenterX+imageX-35, ringCenterY+imageY-35, 35*2, 35*2, true);
			}
			if( currentTime - startTime > 150L )
			{
				drawPulse( g, 1, currentTime - 150L, -10);
				if( (currentTime-150L) - startTime < 100L )
				{
					g.drawRGB( glowBuffers[1], 0, 35*2, ringCenterX+imageX-35, ringCenterY+imageY-35, 35*2, 35*2, true);
				}
			}
			
			
			break;

		
		case 4:
			g.drawImage(introImage, imageX, imageY,
					Graphics.LEFT | Graphics.TOP);
			break;

		}

		drawn = true;
	}

	
	private void drawPulse( final Graphics g, final int index, final long time, final int addNum )
	{
		// Darkening grows by 320 per 400 ms from startTime, so at 200 ms ring 0 is darkened by
		// 170.
		int a =    (int)((320L) * ( time - startTime) / 400L) + 10 + addNum ;
		g.setColor( adjustBrightness(ringColor, -a) );
		for ( int i = 0; i < 1; ++i )
		{			
			g.drawArc(ringCenterX + imageX - (ringDiameters[index] >> 1) - (1-i), ringCenterY + imageY - (ringDiameters[index] >> 1) - (1-i), ringDiameters[index] + ((1-i) << 1), ringDiameters[index] + ((1-i) << 1), 0, 360);

		}
		
		if( trailingRingDiameters[index] > 0 )
		{
			a =   (int)((350L) * ( time - startTime - 150L) / 200L) + 50 + addNum ;
			
			g.setColor( adjustBrightness(ringColor, -a) );

			for ( int i = 0; i <  1; ++i )
			{
				g.drawArc(ringCenterX + imageX - (trailingRingDiameters[index] >> 1) - (1-i), ringCenterY + imageY - (trailingRingDiameters[index] >> 1) - (1-i), trailingRingDiameters[index] + ((1-i) << 1), trailingRingDiameters[index] + ((1-i) << 1), 0, 360);
			}
		}
	}
	
	
	 /**
	  * Bits 0 to 7 go in r and bits 16 to 23 in b; the shift fills alpha with sign bits, which
	  * 0xff removes. Each channel is clamped to 0..255: 0xFF95ED03 with -10 gives 0xFF8BE300.
	  */
	 private static int adjustBrightness(int RGBvalue , int brightness_diff){
			int r=0x000000ff&RGBvalue;
			int g=(0x0000ff00&RGBvalue)>>8;
			int b=(0x00ff0000&RGBvalue)>>16;
			int alpha=(0xff000000&RGBvalue)>>24;
			r=r+brightness_diff;
			g=g+brightness_diff;
			b=b+brightness_diff;
			if(r>255){
				r=255;
			}
			if(r<0){
				r=0;
			}
		if(g>255){
			g=255;
		}
		if(g<0){
			g=0;
		}
		if(b>255){
			b=255;
		}
		if(b<0){
			b=0;
		}
			return ((0xff&alpha)<<24)|((0xff&b)<<16)|((0xff&g)<<8)|(0xff&r);
		}
	private void paintMenu(Graphics g) 
	{

		drawFrame(g);
		g.setClip(0, 0, 352, 416);
 		titleFont.setStyle(1);
		if (menuState == 3)
 		{ 
 			titleFont.drawStringInBox(g, Mid.languageMenuTitles[Mid.menuLanguage], 0, 0, 352, 40, Graphics.VCENTER | Graphics.HCENTER);
		}
 		else if( menuState ==  100  )
 		{
 			titleFont.drawStringInBox(g, texts[27], 0, 0, 352, 40, Graphics.VCENTER | Graphics.HCENTER);
 		}
 		else if( menuState ==  101  )
 		{
 			titleFont.drawStringInBox(g, texts[28], 0, 0, 352, 40, Graphics.VCENTER | Graphics.HCENTER);
 		}
 		else if( menuState ==  102  )
 		{
 			titleFont.drawStringInBox(g, texts[29], 0, 0, 352, 40, Graphics.VCENTER | Graphics.HCENTER);
 		}
 		else 
 		{
			// Any menuState other than 3 and 100 to 102 must be a valid index into texts.
			titleFont.drawStringInBox(g, texts[menuState], 0, 0, 352, 40, Graphics.VCENTER | Graphics.HCENTER);
		}
		paintItems(g);
		drawSoftKeys(g, softKeyFlags);
	}

	public static void drawFrame(final Graphics graphics) 
	{
		graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		// animBackground shows in alternate 320 ms periods.
		if (currentTime/320L%2 == 0) 
		{
			graphics.drawImage(animBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		graphics.drawImage(borderImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(borderImage, 0, 416, Graphics.BOTTOM | Graphics.LEFT);
		graphics.setColor(255, 255, 255);
		graphics.drawLine(0, borderImage.getHeight(), 352, borderImage
				.getHeight());
		graphics.drawLine(0, 416 - borderImage.getHeight(), 352, 416
				- borderImage.getHeight());
	}

	public static void drawSoftKeys(final Graphics graphics, final int flags) 
	{


		titleFont.setStyle(1);
 


		// Each soft key slot shows one label: on the left 0x01 beats 0x20, on the right 0x02,
		// 0x04, 0x08, 0x10, 0x40 in that order.
		if ((flags & 0x01) == 0x01)
		{
			titleFont.drawString(graphics, texts[50], 2, 416 - 20, Graphics.VCENTER | Graphics.LEFT);
		} else if ((flags & 0x20) == 0x20) 
		{
			titleFont.drawString(graphics, texts[24], 2, 416 - 20, Graphics.VCENTER | Graphics.LEFT);
		}

		if ((flags & 0x02) == 0x02) 
		{
			titleFont.drawString(graphics, texts[51], 350, 416 - 20, Graphics.VCENTER | Graphics.RIGHT);
		} 
		else if ((flags & 0x04) == 0x04) 
		{
			titleFont.drawString(graphics, texts[52], 350, 416 - 20, Graphics.VCENTER | Graphics.RIGHT);
		} 
		else if ((flags & 0x08) == 0x08) 
		{
			titleFont.drawString(graphics, texts[53], 350, 416 - 20, Graphics.VCENTER | Graphics.RIGHT);
		} 
		else if ((flags & 0x10) == 0x10) 
		{
			titleFont.drawString(graphics, texts[17], 350, 416 - 20, Graphics.VCENTER | Graphics.RIGHT);
		}
		else if ((flags & 0x40) == 0x40) 
		{
			titleFont.drawString(graphics, texts[25], 350, 416 - 20, Graphics.VCENTER | Graphics.RIGHT);
		}

	}

	private void paintLoading(Graphics g) throws Exception 
	{


		g.setColor(0x00);
		g.fillRect(0, 0, 352, 416);
		


		g.setColor(0xff9900);
		g.fillRect(4, 416 - 6, 352 - 8, 4);
		
		g.setColor(0x00);
		g.fillRect(5, 416 - 5, 352 - 10, 2);
		
		
		
		
		g.setColor(0xff9900);
		// Bar width is 342 * elapsed / loadTotal, so 3 of 6 gives 171 px; loadTotal 0 throws, and
		// paintState catches it.
		g.fillRect(5, 416 - 5, ((352 - 10) * elapsed)/ loadTotal, 2);
		

		loadingTime += elapsedMillis();

		loadingSprite.drawAnimation(g, 0, loadingTime, 176, 208, true);
	}

	private void setupUniformList(int listKind, int[] area,
			int itemCount, int itemHeight, int spacing, boolean gap,
			int scrollMode, short[] markers) {
		setupRepeatedList(listKind, area, itemCount, itemHeight,
				spacing, gap, scrollMode, 0, -1, markers);
	}

	private void setupRepeatedList(int listKind, int[] area,
			int itemCount, int itemHeight, int spacing, boolean gap,
			int scrollMode, int focus, int startY, short[] markers) {
		int[] itemHeights = new int[itemCount];
		for (int i = 0; i < itemHeights.length; i++) {
			itemHeights[i] = itemHeight;
		}
		configureList(listKind, area, itemHeights, spacing, gap,
				scrollMode, focus, startY, markers);
	}

	private void setupList(int listKind, int[] area,
			int[] itemHeights, int spacing, boolean centered, int scrollMode,
			short[] groups) {
		configureList(listKind, area, itemHeights, spacing,
				centered, scrollMode, 0, -1, groups);
	}

	private void configureList(int listKind, int[] area,
			int[] itemHeights, int spacing, boolean gap, int scrollMode,
			int focus, int startY, short[] markers) {
		this.listKind = listKind;
		listX = area[0];
		listTop = area[1] + cursorSize;
		listWidth = area[2];
		listHeight = area[3] - (cursorSize << 1);

		
		this.groupLabels = markers;

		if (groupLabels != null) {
			listTop += arrowSize;
			listHeight -= arrowSize << 1;
		}

		this.itemHeights = itemHeights;
		this.rowGap = spacing;
		this.scrollMode = scrollMode;
		centered = true;
		if (this.scrollMode == 1) {
			centered = false;
		}

		this.focusIndex = focus;
		firstVisible = 0;
		firstRowY = startY;
		canScroll = true;

		// Gaps are counted only between rows, so heights {20,20,20} with gap 4 give 68.
		contentHeight = totalHeightUpTo(itemHeights.length - 1, true);

		boolean equalHeights = true;
		// An empty itemHeights array throws here, so every list needs at least one row.
		int firstHeight = itemHeights[0];
		for (int i = 1; i < itemHeights.length && equalHeights; i++) {
			if (firstHeight != itemHeights[i]) {
				equalHeights = false;
			}
		}
		// When all content fits, it is centered and scrolling is turned off; viewport 100 with
		// content 68 puts row 0 at top + 16.
		if (contentHeight <= listHeight) {
			firstRowY = listTop + ((listHeight - contentHeight) >> 1);
			canScroll = false;
		} else {
			// Shrinks the viewport to whole rows and centers it; height 100, rows 20, gap 4 gives
			// 4 rows using 96, a fifth row would need 116, so the gap is dropped to 92 and the top
			// moves down by 4.
			if (gap && equalHeights) {
				int itemsPerPage = listHeight
						/ (itemHeights[0] + spacing);
				int usedSpace = itemsPerPage
						* (itemHeights[0] + spacing);

				if (usedSpace + itemHeights[0] <= listHeight) {
					usedSpace += itemHeights[0];
				} else {
					usedSpace -= spacing;
				}
				listTop += (listHeight - usedSpace) >> 1;
				listHeight = usedSpace;
			}

			// firstVisible is still 0 here, so this puts row 0 at the viewport top.
			if (firstRowY == -1) {
				firstRowY = listTop
						- totalHeightUpTo(firstVisible - 1, true);
			}
		}

		computeVisibleRange();
	}

	/**
	 * firstVisible is the first row whose bottom passes the viewport top, and stays -1 if none
	 * does; lastVisible is the row before the first one starting at or below the viewport bottom.
	 */
	private void computeVisibleRange() {
		firstVisible = -1;
		lastVisible = itemHeights.length - 1;
		int rowY = firstRowY;
		for (int i = 0; i < itemHeights.length; i++) {
			if (firstVisible == -1 && rowY + itemHeights[i] > listTop) {
				firstVisible = i;
			}

			if (rowY >= listTop + listHeight) {
				lastVisible = i - 1;
				break;
			}

			rowY += itemHeights[i] + rowGap;
		}
	}

	/**
	 * Sums rows 0..end, adding the gap after each row but never after the last one, and after row
	 * end only when inclusive; rows {20,30} with gap 4 give 24 for (0,true), 20 for (0,false), 54
	 * for (1,true), and any end below 0 gives 0.
	 */
	private int totalHeightUpTo(int end, boolean inclusive) {
		int total = 0;
		for (int i = 0; i <= end && i < itemHeights.length; i++) {
			total += itemHeights[i];
			if (i < itemHeights.length - 1 && (i < end || inclusive)) {
				total += rowGap;
			}
		}
		return total;
	}

	/**
	 * heldScrollKey -1 means no scroll key is held; mode 0 repeats at most every 400 ms, mode 1 on
	 * every call.
	 */
	private void updateScroll() {
		if (heldScrollKey == -1) {
			return;
		}

		if (scrollMode == 0 && currentTime - lastScrollTime > 400L
				|| scrollMode == 1) {
			handleScroll(heldScrollKey);
		}
	}

	private void handleScroll(int key) 
	{
		lastScrollTime = currentTime;
		heldScrollKey = key;
		if (scrollMode == 0) 
		{
			if (heldScrollKey == 0) 
			{
				focusIndex = (focusIndex + 1) % itemHeights.length;
				if (!canScroll) {
					return;
				}
				if (focusIndex != 0
						&& (contentHeight <= listHeight || focusIndex < lastVisible)) {
					if (focusIndex < lastVisible - 1 || firstRowY
							+ totalHeightUpTo(lastVisible, false) <= listTop
							+ listHeight) {
						return;
					}
				} else {
					lastVisible = focusIndex + 1;
					if (lastVisible > itemHeights.length - 1) {
						lastVisible = itemHeights.length - 1;
					}
				}
				// Aligns the bottom of lastVisible with the viewport bottom, then clamps so the
				// focused row's top is not above the viewport and row 0 is never below its top.
				firstRowY = listTop + listHeight
						- totalHeightUpTo(lastVisible, false);
				int space = totalHeightUpTo(focusIndex - 1, true);
				if (firstRowY + space < listTop) {
					firstRowY = listTop - space;
				}
				if (firstRowY > listTop) {
					firstRowY = listTop;
				}
			} 
			else if (heldScrollKey == 1) 
			{
				// Adding the length before % keeps the result non-negative, since Java's % can
				// return negatives; focus 0 of 5 rows becomes 4.
				focusIndex = (focusIndex + itemHeights.length - 1)
						% itemHeights.length;
				if (!canScroll) {
					return;
				}
				// After wrapping to the last row, walk back from the end to find the first row
				// that still fits with the list bottom at the viewport bottom.
				if (focusIndex == itemHeights.length - 1) 
				{
					int space = listTop + listHeight;
					for (firstVisible = focusIndex; space > listTop
							&& firstVisible >= 0; --firstVisible) 
					{
						space -= itemHeights[firstVisible] + rowGap;
					}
				} 
				else if( contentHeight > listHeight && focusIndex <= firstVisible )  
				{
					firstVisible = focusIndex - 1;
					if (firstVisible < 0) {
						firstVisible = 0;
					}
				} 
				else if (focusIndex == firstVisible + 1
						&& firstRowY
								+ totalHeightUpTo(firstVisible - 1, false) < listTop) 
				{
					// focus moved onto the partly hidden row above the view
				} 
				else 
				{
					return;
				}
				firstRowY = listTop - totalHeightUpTo(firstVisible - 1,  true);
				int space = totalHeightUpTo(focusIndex, false);
				
				if (firstRowY + space > listTop + listHeight) 
				{
					firstRowY = listTop + listHeight - space;
				}
				// If the list end would sit above the viewport bottom, the list goes back to the
				// viewport top.
				if (firstRowY + contentHeight < listTop + listHeight) 
				{
					firstRowY = listTop;
				}
			}
		} 
		else if (scrollMode == 1) 
		{
			// Lists with listKind 2 never scroll in mode 1.
			if (listKind == 2) {
				return;
			}

			if (!canScroll) {
				return;
			}

			// Mode 1 scrolls freely by 16 px, clamped so the content bottom stays at or below the
			// viewport bottom and row 0 at or below its top.
			if (heldScrollKey == 0) 
			{
				firstRowY += -16;
				if (firstRowY + contentHeight < listTop + listHeight) 
				{
					firstRowY = listTop + listHeight - contentHeight;
				}
			} 
			else if (heldScrollKey == 1) 
			{
				firstRowY += 16;
				if (firstRowY > listTop) 
				{
					firstRowY = listTop;
				}
			}

		}

		computeVisibleRange();
	}

	private void paintItems(Graphics graphics) 
	{

		int y = firstRowY;
		for (int i = 0; i < firstVisible; i++) 
		{
			y += itemHeights[i] + rowGap;
		}

		// The clip is set again for every row because paintIconRow changes it.
		for (int i = firstVisible; i <= lastVisible; i++) 
		{
			graphics.setClip( listX,listTop,listWidth,listHeight);
			paintEntry(graphics, i, y, centered ? i == focusIndex : false);
			
			y += itemHeights[i] + rowGap;
		}

		graphics.setClip( 0, 0, 352, 416);
		// Menu state 9 always shows both bars, even when nothing is hidden.
		if (firstVisible > 0 || menuState == 9) 
		{
			drawSymmetricBar(graphics, (listWidth >> 1) + listX, (listTop - cursorSize) + padding, innerMargin, true, -1);
			if (groupLabels != null && firstVisible > 0) 
			{
				titleFont.drawString(graphics, texts[groupLabels[firstVisible - 1]],
						(listWidth >> 1) + listX, (listTop - cursorSize)
								- (arrowSize >> 1), Graphics.VCENTER | Graphics.HCENTER);
			}
		}
		if (lastVisible < itemHeights.length - 1 || menuState == 9)
		{
			drawSymmetricBar(graphics, (listWidth >> 1) + listX,
					(listTop + listHeight) + padding, innerMargin, false, -1);
			if (groupLabels != null && lastVisible < groupLabels.length - 1) 
			{
				titleFont.drawString(graphics, texts[groupLabels[lastVisible + 1]],
						(listWidth >> 1) + listX, (listTop + listHeight)
								+ cursorSize + (arrowSize >> 1), Graphics.VCENTER | Graphics.HCENTER);
			}
		}

		graphics.setColor(0);
	}

	private void paintEntry(Graphics graphics, int index, int y,
			boolean selected) 
			
	{
		switch (listKind) 
		{
		case 0:
			paintTextRow(graphics, index, y, selected);
			break;

		case 1:
		case 2:
			paintRankRow(graphics, index, y);
			break;

		case 3:
		case 4:
			paintIconRow(graphics, index, y);
			break;
		}
	}

	private void paintTextRow( Graphics graphics,  final int index,  final int y,  final boolean highlighted)
	{
		if ( highlighted )
		{
			graphics.setColor(0x006f9f);
			graphics.fillRect(0, y + 1, 352, titleFont.lineHeight + 4);
		}
		titleFont.setStyle(0);
		if( menuState == 3 )
		{ 
			
			titleFont.drawString(graphics, Mid.languageNames[ itemIds[index]], 10, y, Graphics.TOP | Graphics.LEFT);
		}
		else if( menuState == 8 )
		{
			String string = texts[itemIds[index] ];
			// Item 47 of menu 8 gets the on or off label of Mid.soundEnabled.
			if( itemIds[index] == 47 )
			{
				final String buttonText = (Mid.soundEnabled)? texts[24] : texts[25];
				
				string = texts[itemIds[index]]+ " " + buttonText;
			}
			
			titleFont.drawString(graphics, string, 176, y, Graphics.TOP | Graphics.HCENTER);
		}
		else
		{
			titleFont.drawString(graphics, texts[ itemIds[index] ], 10, y, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	private void paintRankRow(Graphics g, int index, int top) 
	{
		if (listKind == 2) 
		{
			boolean on = true;

			// The row at highScoreRank switches style every 160 ms: times 0 to 159 are off, 160 to 319
			// on.
			if (index == highScoreRank && (currentTime /80L >> 1) % 2L == 0L) 
			{
				on = false;
			}
			titleFont.setStyle(on ? 0 : 1);
			titleFont.drawString( g, (index + 1) + ". " + Mid.highScores[index], 176, top, Graphics.TOP | Graphics.HCENTER);
		} 
		else 
		{
			// With currentRank above 6, row 5 shows an ellipsis and row 6 shows entries[5].
			if (index == 5 && currentRank > 6) 
			{
				smallFont.drawString(g, "...", Mid.rankLayout[8], top + Mid.rankLayout[9], Graphics.TOP | Graphics.LEFT);
			} else 
			{
				if (index == 6)
					index = 5;
				if (entries[index].rank == currentRank) 
				{
					g.setColor(0x006f9f);
					g.fillRect(0, top, 352, 34);
					
				}

				smallFont.drawString(g, entries[index].rank + ".",
						Mid.rankLayout[0], top + Mid.rankLayout[ 1], Graphics.TOP | Graphics.RIGHT);
				smallFont.drawString(g, String.valueOf(entries[index].name),
						Mid.rankLayout[2], top + Mid.rankLayout[3], Graphics.TOP | Graphics.LEFT);
				smallFont
						.drawString(g, "(" + entries[index].detail + ")",
								Mid.rankLayout[4], top + Mid.rankLayout[5], Graphics.TOP | Graphics.LEFT);
				smallFont.drawString(g, String.valueOf(entries[index].score),
						Mid.rankLayout[6], top + Mid.rankLayout[7], Graphics.TOP | Graphics.RIGHT);
			}

			g.setColor(0xffffff);
			g.drawLine(0, top, 352, top);
			// With currentRank above 6, both the ellipsis row and the remapped row draw their
			// bottom line at the height of row 6.
			if (index == 5 && currentRank > 6 )
			{
				index++;
			}
			g.drawLine(0, top + itemHeights[index],
					352, top + itemHeights[index]);
		}
	}

	private void paintIconRow(Graphics g, final int index, final int top)
	{
		// Clips the icon to a 106 px square at x 35 that never starts above the viewport top; the
		// list clip is restored before the text.
		g.setClip(35, Math.max(listTop, top), 106, Math.min(listTop + listHeight - top, 106 ));
		
		if (listKind == 3) 
		{
			powerUpSprite.drawFrame(g, 13, 44, top + (powerUpSprite.getFrameHeight(13) >> 1), 0, Graphics.VCENTER | Graphics.HCENTER);
			powerUpSprite.drawFrame(g, 2 + index, 44, top + (powerUpSprite.getFrameHeight(13) >> 1), 0, Graphics.VCENTER | Graphics.HCENTER);
			g.setClip(listX, listTop, listWidth, listHeight);
			smallFont.drawStringInBox(g, texts[35 + index], 88, top, 264, itemHeights[index],Graphics.TOP | Graphics.LEFT);
		} 
		else 
		{
			g.setClip(listX, listTop, listWidth, listHeight);
			smallFont.drawStringInBox( g, texts[35 + index], 176, top, 176, itemHeights[index],Graphics.TOP | Graphics.LEFT);
		}
	}

  private static void drawSymmetricBar(final Graphics graphics, final int centerX, final int centerY, final int height, final boolean discrete, final int color) {
    graphics.setColor(color);
    int halfWidth = 0;
    // When not discrete, row 0 spans centerX ± (height - 1) and narrows to a point. When discrete,
    // row i spans ± i and widens downward. For height 3 and not discrete, the half-widths are 2,
    // 1, 0.
    if(!discrete) halfWidth = height - 1;
    for(int i = 0; i < height; ++i) {
      graphics.drawLine(centerX - halfWidth + i, centerY + i, centerX + halfWidth - i, centerY + i);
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
        updateIntro();
      break;
      case 1:
        updateMenu();
        playSound(menuSong, 38000);
      break;
      case 2:
        updatePlaying();
      break;
      case 6:
        if(nextStoryPage()) {
          switch(story) {
            case 0:
              releaseStoryAssets();
              initLevel();
              break;
            case 1:
              { releaseStoryAssets();
                setState((byte)1);
                loadMenuAssets();
                changeMenu((byte)0, (byte)17);
                if(insertHighScore()) changeMenu((byte)100, (byte)4);
                // The default of 2 means the high score list is skipped when the dialog is
                // disabled.
                int choice = 2;
                if(Mid.onlineScores) {
                  choice = MenuDialog.showDialog(1, 1, highscoreLines[0].toCharArray(), highscoreLines[4].toCharArray(), titleFont, this, 96);
                }
                if(choice == 1 && submitScore((byte)1)) {
                  changeMenu((byte)101, (byte)4);
                }
                levelIndex = 0;
                totalScore = 0;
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

  private static void nextIntroPhase(final int step) {
    GameCanvas.startTime = GameCanvas.currentTime;
    GameCanvas.introPhase += step;
  }

  private void updateIntro() {
    switch(this.introPhase) {
      case 0:
          loadTitle();
          allocFadeOverlay();
          allocGlowBuffers();
          ringDiameters[0] = 4;
          ringDiameters[1] = 4;
          nextIntroPhase(1);
          break;
      case 1:
          if(drawn && currentTime - startTime < 1000) {
              int alpha = (int)(255 * (currentTime - startTime) / 1000L);
              if(alpha > 255) alpha = 255;
              // The top byte falls from 255 to 0 over 1000 ms, so the background overlay fades
              // out. At 500 ms the alpha is 127 and the top byte is 128.
              final int color = 255 - alpha << 24 | backgroundColor & 0x00FFFFFF;
              fillFadeOverlay(color);
              break;
          }
          if(drawn && currentTime - startTime > 1000) {
              nextIntroPhase(1);
              break;
          }
          break;
      case 2:
          if(drawn && currentTime - startTime > 100) {
              nextIntroPhase(1);
              break;
          }
          break;
      case 3:
          if(drawn && currentTime - startTime < 550) {
              if(drawn && currentTime - startTime < 400) {
                  // Moves from 4 to 346 over 400 ms; for example, 200 ms gives 4 + 342 * 200 / 400
                  // = 175. The second slide runs the same course 150 ms later.
                  ringDiameters[0] = 4 + (int)(342 * (currentTime - startTime) / 400L);
                  if(currentTime - startTime > 150) {
                      trailingRingDiameters[0] = 4 + (int)(352 * (currentTime - startTime - 150) / 250L);
                  }
                  else {
                      renderGlow(0, currentTime);
                  }
              }
              if(drawn && currentTime - startTime > 150) {
                  ringDiameters[1] = 4 + (int)(342 * (currentTime - startTime - 150) / 400L);
                  if(currentTime - 150 - startTime > 150) {
                      trailingRingDiameters[1] = 4 + (int)(352 * (currentTime - startTime - 150 - 150) / 250L);
                  }
                  else {
                      renderGlow(1, currentTime - 150);
                  }
                  break;
              }
              break;
          }
          if(drawn && currentTime - startTime > 400) {
              nextIntroPhase(1);
              break;
          }
          break;
      case 4:
          if(drawn && currentTime - startTime > 1000) {
              nextIntroPhase(1);
              break;
          }
          break;
      case 5:
          if(drawn && currentTime - startTime < 100) {
              int alpha = (int)(255 * (currentTime - startTime) / 100L);
              if(alpha > 255) alpha = 255;
              // Reverse of phase 1: the overlay becomes opaque over 100 ms.
              final int color = alpha << 24 | backgroundColor & 0x00FFFFFF;
              fillFadeOverlay(color);
              break;
          }
          if(drawn && currentTime - startTime > 100) {
              nextIntroPhase(1);
              break;
          }
          break;
      case 6:
          if(drawn && currentTime - startTime > 1000) {
              nextIntroPhase(1);
              break;
          }
          break;
      case 7:
          releaseTitle();
          loadFonts();
          if(Mid.languageIndex != -1) {
              setLanguage(Mid.languageIndex);
              loadMenuAssets();
              changeMenu((byte)4, (byte)1);
          }
          else {
              Mid.languageIndex = 0;
              setLanguage(Mid.languageIndex);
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
                  final int[] buffer = glowBuffers[bufferIndex];
                  final int offset = i * 70 + j;
                  final int rgb = a << 24 | tint & 0xffffff;
                  buffer[offset] = rgb;
              }
          }
      }
  }

  private static void allocGlowBuffers() {
      // 70 * 70 = 4900 pixels for each glow buffer.
      glowBuffers[0] = new int[4900];
      glowBuffers[1] = new int[4900];
  }

  private void allocFadeOverlay() {
      fadeOverlay = new int[introImageHeight * introImageWidth];
      fillFadeOverlay(backgroundColor);
  }

  private static void fillFadeOverlay(final int color) {
      for(int i = 0; i < introImageWidth; ++i) {
          fadeOverlay[i] = color;
      }
      // Only the first row is filled pixel by pixel, and every later row is a block copy of it.
      // Needs at least one row of introImageWidth pixels.
      for(int j = 1; j < introImageHeight; ++j) {
          System.arraycopy(fadeOverlay, 0, fadeOverlay, j * introImageWidth, introImageWidth);
      }
  }

  private void updateIdleTimeout() {
    // Returns to the menu 4000 simulated ms after setState(5) recorded coverStart.
    if(currentTime - coverStart > 4000L) {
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
      coverStart = currentTime;
    }
  }

  private void setPhase(final byte playPhase, final long time) {
    // The pre-pause phase is saved only on entering 4. Entering 4 again while already there does
    // not overwrite it with 4.
    if(playPhase == 4 && GameCanvas.playPhase != 4) {
      GameCanvas.previousPhase = GameCanvas.playPhase;
    }
    GameCanvas.playPhase = playPhase;
  }

  private void changeMenu(final byte menu, final byte flags) {
    keyMap.reset();
    heldScrollKey = -1;
    if(menu == 0) menuStackTop = -1;
    // Only moving to a different menu with flag bit 0x4 set records a return point. Menu 0 above
    // resets the stack, so it acts as the root.
    if(menu != menuState && (flags & 0x4) == 0x4) pushMenu();
    menuState = menu;
    softKeyFlags = flags;
    loadMenuItems();
    if(menuState == 100) {
      setupUniformList(2, listArea, itemIds.length, titleFont.lineHeight, titleFont.lineHeight, false, 1, null);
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
      setupList(1, listArea, array, 0, false, 1, null);
    }
    else if(menuState == 9) {
      final int[] heights = new int[itemIds.length];
      for(short i = 0; i < heights.length; ++i) {
        heights[i] = (smallFont.wrapLines(GameCanvas.texts[35 + i].toCharArray(), 264).length + 1) * (smallFont.lineSpacing + smallFont.lineHeight);
      }
      setupList(3, listArea, heights, titleFont.lineHeight, false, 1, null);
    }
    else {
      setupUniformList(0, listArea, itemIds.length, titleFont.lineHeight, 8, true, 0, null);
    }
  }

  private void popMenu() {
    int offset = menuStackTop * 10;
    menuState = menuStack[offset++];
    softKeyFlags = menuStack[offset++];
    focusIndex = readInt(menuStack, offset);
    firstRowY = readInt(menuStack, offset + 4);
    --menuStackTop;
    loadMenuItems();
    if(menuState == 100) {
      setupUniformList(2, listArea, itemIds.length, titleFont.lineHeight, titleFont.lineHeight, false, 1, null);
    }
    else if(menuState == 101 || menuState == 102) {
      int length = entries.length;
      if(length == 6 && currentRank > 6) ++length;
      final int[] array = new int[length];
      for(int i = 0; i < length; ++i) {
        array[i] = 34;
        if(i == 5 && length == 7) array[i] = 18;
      }
      setupList(1, listArea, array, 0, false, 0, null);
    }
    else {
      setupRepeatedList(0, listArea, itemIds.length, titleFont.lineHeight, 8, true, 0, focusIndex, firstRowY, null);
    }
  }

  private void loadMenuItems() {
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
      default: this.itemIds = GameCanvas.menuItemTables[menuState]; break;
    }
    this.listArea[0] = 0;
    this.listArea[1] = 40;
    this.listArea[2] = 352;
    this.listArea[3] = 336;
  }

  private void pushMenu() {
    // The stack holds at most 10 frames of 10 bytes each in the 100-byte menuStack. A push onto
    // a full stack is dropped silently. menuStackTop is -1 when the stack is empty.
    if(menuStackTop >= 9) return;
    ++menuStackTop;
    int offset = menuStackTop * 10;
    // Frame layout: menu id, flags, selection (4 bytes), firstRowY (4 bytes). The last two bytes
    // of each 10-byte slot are unused.
    menuStack[offset++] = menuState;
    menuStack[offset++] = softKeyFlags;
    writeInt(menuStack, offset, focusIndex);
    writeInt(menuStack, offset + 4, firstRowY);
  }

  // big-endian
  private static void writeInt(final byte[] array, int offset, final int value) {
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
    if(Mid.soundEnabled && System.currentTimeMillis() - lastSoundTime > minInterval) {
      SoundManager.getInstance().stop();
      SoundManager.getInstance().play(sound);
      lastSoundTime = System.currentTimeMillis();
    }
  }

  private void initLevel() {
    releaseMenuAssets();
    releaseGameOver();
    loadGameAssets();
    if(levelIndex == 0) totalScore = 0;
    startLevel();
  }

  private void startLevel() {
    setState((byte)2);
    setPhase((byte)0, currentTime);
    redrawAll = true;
    // The third value of each start triple is in quarter turns; for example, 3 * 90 = 270 degrees.
    Game.getInstance().place(levelStartPositions[levelIndex * 3], levelStartPositions[levelIndex * 3 + 1], levelStartPositions[levelIndex * 3 + 2] * 90, 0);
    updateCamera(true);
    scrollBuffer();
    cargoState = 0;
    this.levelScore = totalScore;
    if(levelTypes[levelIndex] != 2) {
      placeTrashCans();
      carCount = 0;
      if(cars == null) cars = new int[45];
      // Each of the 15 slots is a triple; 0, 0, -1 marks it unused.
      for(int i = 0; i < 15; ++i) {
        GameCanvas.cars[i * 3] = 0;
        GameCanvas.cars[i * 3 + 1] = 0;
        GameCanvas.cars[i * 3 + 2] = -1;
      }
      if(rivalPos == null) rivalPos = new int[2];
      rivalLoad = 0;
      rivalTimer = 0;
      rivalTarget = -1;
      // Converts a start cell to the centre of a 512-unit cell. For example, offset 3 gives 3 *
      // 512 + 256 = 1792.
      GameCanvas.rivalPos[0] = rivalStartCells[levelIndex << 1] * 512 + 256;
      GameCanvas.rivalPos[1] = rivalStartCells[(levelIndex << 1) + 1] * 512 + 256;
    }
    else {
      if(rivalPos == null) rivalPos = new int[2];
      GameCanvas.rivalPos[0] = Game.getInstance().position[0];
      GameCanvas.rivalPos[1] = Game.getInstance().position[1];
      GameCanvas.rivalHeading = Game.getInstance().getAngle();
      rivalTargetHeading = rivalHeading;
      rivalTurn = 0;
      // Headings 0 and 180 shift rivalPos[0]; headings 90 and 270 shift rivalPos[1].
      GameCanvas.rivalPos[GameCanvas.rivalHeading / 90 % 2] += 2097152;
      rivalSpeed = 0;
      buildCheckpoints();
    }
    pickupCount = 0;
    if(GameCanvas.pickups == null) GameCanvas.pickups = new int[45];
    for(int i = 0; i < 15; ++i) {
      GameCanvas.pickups[i * 3] = 0;
      GameCanvas.pickups[i * 3 + 1] = 0;
      GameCanvas.pickups[i * 3 + 2] = -1;
    }
    GameCanvas.playerCell = -1;
    updatePlayerCell();
    countdown = 100;
    messageStage = 0;
    messageBox = 0;
    GameCanvas.messageText = null;
    EventLog.record(GameCanvas.gameTime, 0, 0, 0);
    GameCanvas.gameTime = 0L;
  }

  private void updatePlaying() {
    tickMessage();
    switch(GameCanvas.playPhase) {
      case 0:
        showPendingHints();
        if(messageBox == 0) --countdown;
        if(countdown == 0) {
          // From here on, countdown is reloaded from levelTimes and counts 640 ms ticks in
          // updateLevelTimer, no longer frames.
          countdown = levelTimes[levelIndex];
          setPhase((byte)1, currentTime);
          Game.getInstance().runAction(1);
        }
        if(countdown == 60 && messageBox == 0) {
          if(levelIndex == 0) Mid.hints[0] = 0;
          else {
            showMessage(levelIndex == 1 ? 0 : 3, (byte)1, (byte)0, GameCanvas.texts[64 + levelIndex - 1]);
          }
        }
        // The countdown stops while a box-1 message shows. So frame 59 is reached only after
        // the countdown-60 message has cleared.
        if(countdown != 59 || messageBox != 0) return;
        if(levelIndex == 0) {
          queueHint(6);
          return;
        }
        if(levelIndex == 4) {
          queueHint(16);
          return;
        }
        break;

      case 1:
        showPendingHints();
        if(cheatActive[2]) {
          // Consumed once, so the win fires only on the frame the key is seen.
          cheatActive[2] = false;
          onLevelWon();
        }
        if(messageBox == 0) {
          updateLevelTimer();
          updatePlayerCell();
          Game.getInstance().update();
          applyTerrain();
          if(Game.getInstance().getHealth() <= 0) {
            wrecked = true;
            showMessage(3, (byte)0, (byte)0,  texts[63]);
            onLevelLost();
          }
          updateCargo();
          collectPickups();
          updateCamera(false);
          scrollBuffer();
        }
        break;

      case 2:
        if(Game.getInstance().speed != 0) Game.getInstance().setSteering(0, 0);
        // Mode 0 follows a loss by health and mode 2 follows a loss by time or score.
        Game.getInstance().runAction((wrecked)? 0 : 2);
        Game.getInstance().update();
        if(levelTypes[levelIndex] == 2) updateRival();
        updateCamera(false);
        scrollBuffer();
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
          Game.getInstance().runAction(2);
          Game.getInstance().setSteering(0, 0);
        }
        Game.getInstance().update();
        if(levelTypes[levelIndex] == 2) updateRival();
        updateCamera(false);
        scrollBuffer();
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
    playSound(GameCanvas.missionCompleteSong, 1000);
    totalScore = this.levelScore;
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

  private boolean nextStoryPage() {
    // Fires when the 9000 ms deadline passes or a key is pending, and each firing pushes the
    // deadline out again. It returns true from the third firing onward, because storyPage is not
    // reset here.
    if(gameTime >= deadline || keyPending) {
      keyPending = false;
      deadline = gameTime + 9000L;
      ++storyPage;
      if(storyPage >= 3) return true;
    }
    return false;
  }

  private void showPendingHints() {
    if(!Mid.hintsEnabled) return;
    for(int i = 0; i < Mid.hints.length / 2; ++i) {
      // Hints are stored as pairs of state and message type, with state 0 meaning pending. Each
      // shown hint overwrites messageText, so when several are pending only the last one stays
      // visible.
      if(Mid.hints[i * 2] == 0) {
        showMessage(Mid.hints[i * 2 + 1], (byte)1, (byte)0, GameCanvas.texts[91 + i]);
        Mid.hints[i * 2] = -1;
      }
    }
  }

  private static void queueHint(final int hint) {
    if(GameCanvas.messageStage != 0 || !Mid.hintsEnabled) return;
    // Only a hint in state 1 is queued; already shown (-1) or pending (0) hints are left as they
    // are.
    if(Mid.hints[hint] == 1) Mid.hints[hint] = 0;
  }

  private static void showMessage(final int type, final byte messageBox, final byte messageStyle, final String messageText) {
    GameCanvas.messageText = messageText;
    GameCanvas.messageBox = messageBox;
    GameCanvas.messageStage = 1;
    GameCanvas.messageTicks = 10;
    GameCanvas.messageStyle = messageStyle;
  }

  private static void tickMessage() {
    // The message does not age while paused in phase 4.
    if(GameCanvas.messageStage == 0 || playPhase == 0x4) return;
    // Stage 1 lasts 10 frames and stage 2 lasts 100 frames: 800 ms, then 8000 ms at 80 ms per
    // frame. Leaving stage 2 clears messageBox, which resumes gameplay held by a message.
    --GameCanvas.messageTicks;
    if(GameCanvas.messageTicks == 0) {
      if(GameCanvas.messageStage == 1) {
        GameCanvas.messageStage = 2;
        GameCanvas.messageTicks = 100;
      }
      else if(GameCanvas.messageStage == 2) {
        GameCanvas.messageStage = 0;
        GameCanvas.messageBox = 0;
      }
    }
  }

  private void updateLevelTimer() {
    // The clock advances a fixed 80 ms per frame, so this crosses a 640 ms boundary once every 8
    // frames. For example, previous 560 and current 640 give 0 and 1, and the countdowns tick
    // once.
    if(previousTime / 640L != currentTime / 640L) {
      // Cheat 0 stops the countdown, except on type 1 levels, where it always runs.
      // rivalTimer runs in every case.
      if(!cheatActive[0] || levelTypes[levelIndex] == 1) --countdown;
      --rivalTimer;
    }
    if(levelTypes[levelIndex] == 0) {
      if(countdown <= 0) {
        wrecked = false;
        showMessage(0, (byte)0, (byte)0, texts[62]);
        onLevelLost();
        return;
      }
    }
    else if(levelTypes[levelIndex] == 1) {
      if(countdown <= 0) {
        // A timed score level is won only with a positive score at least equal to rivalLoad.
        if(Game.getInstance().getLoad() >= rivalLoad && Game.getInstance().getLoad() > 0) {
          onLevelWon();
        }
        else {
          wrecked = false;
          showMessage(1, (byte)0, (byte)0, texts[80]);
          onLevelLost();
        }
        return;
      }
      // The rival collects its target only on the tick where rivalTimer reaches exactly 0 and a
      // target is set. A value below 0 never triggers it again.
      if(rivalTimer != 0 || rivalTarget == -1) return;
      rivalLoad += trashCans[rivalTarget * 3 + 2];
      // The upper 16 bits of the stored coordinates become rivalPos. The triple is then reset to
      // 0, 0, -1, which marks the slot empty.
      GameCanvas.rivalPos[0] = GameCanvas.trashCans[rivalTarget * 3] >> 16;
      GameCanvas.rivalPos[1] = GameCanvas.trashCans[rivalTarget * 3 + 1] >> 16;
      GameCanvas.trashCans[rivalTarget * 3] = 0;
      GameCanvas.trashCans[rivalTarget * 3 + 1] = 0;
      GameCanvas.trashCans[rivalTarget * 3 + 2] = -1;
      rivalTarget = -1;
    }
  }

	private void updatePlayerCell(){
		int px = Game.getInstance().position[0] >> 16;
		int py = Game.getInstance().position[1] >> 16;
		// Cell slot as row*6+column in the 6x11 grid of 512-px cells, wrapping past the edges.
		int currentCell = (py / 512 % 11) * 6 + (px / 512 % 6);
		// Culling and spawning run only when the player enters another cell.
		if (currentCell != playerCell){
			playerCell = currentCell;
			dropDistantActors(currentCell);
		}
		moveCars();
		updateRival();
	}
	private void dropDistantActors(int cell){
		int i = 0;
		while (i < 15 && cars != null){
			if (cars[i * 3 + 2] != -1){
				int x = cars[i * 3] >> 16;
				int y = cars[i * 3 + 1] >> 16;
				int distCell = (y / 512 % 11 * 6) + (x / 512 % 6);
				// Actors more than one cell away on either axis are freed with -1 and their count
				// drops, clamped at 0.
				if (abs(distCell % 6 - cell % 6) > 1 || abs(distCell / 6 - cell / 6) > 1){
					cars[i * 3 + 2] = -1;
					carCount = Math.max(0, carCount - 1);
				}
			}
			i++;
		}
		i = 0;
		while (i < 15 && pickups != null){
			if (pickups[i * 3 + 2] != -1){
				int x = pickups[i * 3] >> 16;
				int y = pickups[i * 3 + 1] >> 16;
				int distCell = (y / 512 % 11 * 6) + (x / 512 % 6);
				if (abs(distCell % 6 - cell % 6) > 1 || abs(distCell / 6 - cell / 6) > 1){
					pickups[i * 3 + 2] = -1;
					pickupCount = Math.max(0, pickupCount - 1);
				}
			}
			i++;
		}
		spawnActors();
	}
	private static void spawnActors() {
		int cellX = playerCell % 6;
		int cellY = playerCell / 6;
		boolean cellEmpty = true;
		boolean exitEmpty = true;
		for (int dx = -1; dx <= 1; dx++){
            for (int dy = -1; dy <= 1; dy++){
				int nx = cellX + dx;
				int ny = cellY + dy;
				// Only the eight neighbours inside the 6x11 grid; the player's own cell is never
				// populated.
				if (nx >= 0 && nx < 6 && ny >= 0 && ny < 11 && (nx != cellX || ny != cellY)){
					short i = cellBlocks[ny * 6 + nx];
					int n = cellData[i].length / 7;
					for (int j = 0; j < n; j++){
						if ((cellData[i][j * 7 + 4] & 0xf) == 4){
							// Cleared once all 15 slots are in use; the next loop also rejects a
							// second pickup at the same spot.
							cellEmpty = pickupCount < 15;
							// The shift applies after the additions, so the whole pixel sum
							// becomes 16.16; e.g. column 1 with bytes 1 and -128 gives
							// 512+256+128=896 px.
							int x = (nx * 512) + (cellData[i][j * 7] * 256) + (cellData[i][j * 7 + 1] + 256) % 256 << 16;
							int y = (ny * 512) + (cellData[i][j * 7 + 2] * 256) + (cellData[i][j * 7 + 3] + 256) % 256 << 16;
							int k = 0;
							while (k < 15 && cellEmpty){
								cellEmpty = (!(x == pickups[k * 3] && y == pickups[k * 3 + 1]));
								k++;
							}
							k = 0;
							while (k < 15 && cellEmpty){
								if (pickups[k * 3 + 2] == -1){
									pickups[k * 3] = x;
									pickups[k * 3 + 1] = y;
									pickups[k * 3 + 2] = cellData[i][j * 7 + 6];
									pickupCount = Math.min(15, pickupCount + 1);
									break;
								}
								k++;
							}
						}
						else if ((cars != null) && ((cellData[i][j * 7 + 4] & 0xf) == 5)) {
							exitEmpty = carCount < 15;
							int type = cellData[i][j * 7 + 6] << 1;
							int variant = ColorWheel.random(0, carSprites.length - 1);
							// Snapped to the 16-px grid; when type%4 is 0 (direction 0 or 4) the
							// column is made odd, and when it is 2 the row is made even and the
							// variant's lane offset is added. E.g. x=100 becomes column 7, 112 px.
							int e1 = ((nx * 512) + (cellData[i][j * 7] * 256) + (cellData[i][j * 7 + 1] + 256) % 256) / 16;
							if ((type % 4 == 0) && (e1 % 2 == 0)) e1++;
							e1 <<= 4; e1 <<= 16;

							int e4 = ((ny * 512) + (cellData[i][j * 7 + 2] * 256) + (cellData[i][j * 7 + 3] + 256) % 256) / 16;
							if ((type % 4 == 2) && (e4 % 4 % 2 != 0)) e4--;
							e4 <<= 4; e4 <<= 16;

							if (type % 4 == 2) e4 += (Mid.laneOffsets[variant]) << 16;

							int k = 0;
							while (k < 15 && exitEmpty){
								if (cars[k * 3 + 2] != -1){
									// Another active car within 64 px (4<<20 in 16.16) on both
									// axes blocks this spawn.
									exitEmpty = ((abs(e1 - cars[k * 3]) < (4 << 20)) && (abs(e4 - cars[k * 3 + 1]) < (4 << 20)));
									exitEmpty = !exitEmpty;
								}
								k++;
							}
							k = 0;
							while (k < 15 && exitEmpty){
								if (cars[k * 3 + 2] == -1){
									// Spawns only when the roll is at or below the record's
									// percentage byte, so a free slot may stay empty.
									if (ColorWheel.random(0, 100) <= cellData[i][j * 7 + 5]){
										cars[k * 3] = e1;
										cars[k * 3 + 1] = e4;
										// Bits 16-23 start at 0xff so no real record index is
										// skipped in the first cell; bit 0 is clear, so the flags
										// never equal the -1 free marker.
										cars[k * 3 + 2] = type | 0xffff0000 | (variant << 8) | (ColorWheel.random(0, 4) << 10);
										carCount = Math.min(15, carCount + 1);
										break;
									}
								}
								k++;
							}
						}
					}
				}
			}
		}
	}
	private void placeTrashCans(){
		unloaded=0;
		canCount=0;
		loadingSlot=-1;
		lastLoadedSlot=-1;
		scoreFactor=1;
		if (trashCans == null) 
		{
			trashCans = new int[150];
		}
		
		for (int i=0; i<50; i++)
		{
			trashCans[i*3] = 0;
			trashCans[i*3+1] = 0;
			trashCans[i*3+2] = -1;
		}
		
		int i = 0;
		for (int cellX=0; cellX<6 && canCount < 50; cellX++)
		{
			for (int cellY=0; cellY<11 && canCount < 50; cellY++)
			{
				byte code;
				i = cellBlocks[cellY*6+cellX];
				int n = cellData[i].length/7;
				for (int j=0; j<n && canCount < 50; j++)
				{ 
					code = (byte)(cellData[i][j*7+4]&15);
					
					// Only kind-0 records tagged with the current levelIndex; at most 50 are kept,
					// scanned column by column.
					if(code ==0 && ((cellData[i][j*7+4]>>4)&15)== levelIndex)
					{
						trashCans[canCount*3]=(cellX*512+(cellData[i][j*7]*256)+((256+cellData[i][j*7+1])%256)) << 16; 
						trashCans[canCount*3+1]=(cellY*512+(cellData[i][j*7+2]*256)+((256+cellData[i][j*7+3])%256)) << 16; 
						// Kind 1-4 from the top two bits of byte 5.
						trashCans[canCount*3+2]=1+((cellData[i][j*7+5]>>6)&3);
						canCount++;
						
					}
				}
			}
		}
	}

	private static void buildCheckpoints(){
		// E.g. levelIndex 9-13 uses row 1 of the counts; anything below 9 uses row 0.
		track = (levelIndex - 4) / 5;
		checkpointIndex = 0;
		// The old array is released before allocating so both are not held at once.
		checkpointPos = null;
		System.gc();
		checkpointPos = new int[checkpointCounts[track] << 1];
		int i = 0;
		int n = 0 ;
		for (int cellX = 0; cellX < 6; cellX++){
			for (int cellY = 0; cellY < 11; cellY++) {
				i = cellBlocks[cellY * 6 + cellX];
				n = cellData[i].length / 7;
				for(int j = 0; j < n; j++){
					if ((cellData[i][j * 7 + 4] & 0xf) == 7 && ((cellData[i][j * 7 + 4] >> 4) & 0xf) == levelIndex){
						// Byte 5 is the checkpoint's slot, so their order comes from the data, not
						// from the scan.
						checkpointPos[cellData[i][j * 7 + 5] << 1] = (cellX * 512 + (cellData[i][j * 7] << 8) + ((256 + cellData[i][j * 7 + 1]) % 256)) << 16;
						checkpointPos[((cellData[i][j * 7 + 5]) << 1) + 1] = (cellY * 512 + (cellData[i][j * 7 + 2] << 8) + ((256 + cellData[i][j * 7 + 3]) % 256)) << 16;
					}
				}
			}
		}
	}
	
	private boolean collidesWithOthers(int self){
		boolean collision = false;
		int variant = (cars[self * 3 + 2] >> 8) & 3;
		int eFrame = cars[self * 3 + 2] & 7;
		// Directions 5-7 reuse the frames of 3-1, e.g. 6 uses frame 2.
		if (eFrame > 4) eFrame = 8 - eFrame;
		int x = cars[self * 3] >> 16;
		int y = cars[self * 3 + 1] >> 16;
		
		
		int[] corners = new int[8];
		
		for (int i = 0; i < 8; i += 2){
			// Box corners inset by 2 px: i=0 is (+,+), 2 is (-,+), 4 is (+,-), 6 is (-,-).
			corners[i] = x + (1 - ((i >> 1) % 2) * 2) * ((carSprites[variant].getFrameWidth(eFrame) >> 1) - 2);
			corners[i + 1] = y + (1 - (i >> 2) * 2) * ((carSprites[variant].getFrameHeight(eFrame) >> 1) - 2);
		}
		int selfLeft = corners[2];
		int selfRight = corners[0];
		int selfTop = corners[7];
		int selfBottom = corners[1];
		
		// player hitbox for the current animation frame
		int k = ((Game.getInstance().getAngle() / Game.angleStep + 1) % 24) >> 1;
		int px = Game.getInstance().position[0] >> 16;
		int py = Game.getInstance().position[1] >> 16;
		
		boolean col = false;
		for (int i = 0; i < 4; i++){
			if (col) break;
			// Touching the player counts only while the cooldown runs, or when not paused and key
			// 1 is not held.
			col = 
				(corners[i << 1] >= (px + Game.getInstance().hitBoxes[k * 4])) &&
				(corners[i << 1] <= (px + Game.getInstance().hitBoxes[k * 4 + 2])) &&
				(corners[(i << 1) + 1] >= (py + Game.getInstance().hitBoxes[k * 4 + 1])) &&
				(corners[(i << 1) + 1] <= (py + Game.getInstance().hitBoxes[k * 4 + 3])) &&
				((cargoState != 0) ||
				(!Game.getInstance().isInvulnerable() && !cheatActive[1]));
		}
		collision = col;
		int[] cornersEnemy = new int[8];
		for (int n = 0; n < 15 && !collision; n++){
			if ((self != n) && (cars[n * 3 + 2] != -1)){
				int e2var = (cars[n * 3 + 2] >> 8) & 3;
				int e2Frame = cars[n * 3 + 2] & 7;
				if (e2Frame > 4) e2Frame = 8 - e2Frame;
				int x2 = cars[n * 3] >> 16;
				int y2 = cars[n * 3 + 1] >> 16;
				int enemyX1 = (x2 + (carSprites[e2var].getFrameWidth(e2Frame) >> 1)) - 2;
				int enemyX2 = (x2 - (carSprites[e2var].getFrameWidth(e2Frame) >> 1)) + 2;
				int enemyY1 = (y2 + (carSprites[e2var].getFrameHeight(e2Frame) >> 1)) - 2;
				int enemyY2 = (y2 - (carSprites[e2var].getFrameHeight(e2Frame) >> 1)) + 2;
				cornersEnemy[4] = enemyX2;
				cornersEnemy[0] = enemyX2;
				cornersEnemy[6] = enemyX1;
				cornersEnemy[2] = enemyX1;
				cornersEnemy[3] = enemyY2;
				cornersEnemy[1] = enemyY2;
				cornersEnemy[7] = enemyY1;
				cornersEnemy[5] = enemyY1;
				// Tested both ways so a box lying wholly inside the other still counts.
				for (int i = 0; (i < 4) && (!collision); i++){
					collision = (corners[i << 1] >= enemyX2) && (corners[i << 1] <= enemyX1) && (corners[(i << 1) + 1] >= enemyY2) && (corners[(i << 1) + 1] <= enemyY1);
				}
				for (int i = 0; (i < 4) && (!collision); i++){
					collision = (cornersEnemy[i << 1] >= selfLeft) && (cornersEnemy[i << 1] <= selfRight) && (cornersEnemy[(i << 1) + 1] >= selfTop) && (cornersEnemy[(i << 1) + 1] <= selfBottom);
				}
			}
		}
		return collision;
	}
	private void moveCars() {
		int[] oldE = new int[2];
		int direction, variant;
		for (int i = 0; i < 15 && cars != null; i++) {
			if (cars[i * 3 + 2] != -1){
				oldE[0] = cars[i * 3];
				oldE[1] = cars[i * 3 + 1];
				direction = cars[i * 3 + 2] & 7;
				variant = (cars[i * 3 + 2] >> 8) & 3;
				int cellBefore = ((cars[i * 3 + 1] >> 16) / 512 % 11) * 6 + ((cars[i * 3] >> 16) / 512 % 6);
				// straight moves are 5 px, diagonal moves use the 45-degree factor
				switch (direction){
					case 0: 
						// 327680 is 5<<16, five pixels.
						cars[i * 3 + 1] -= 327680;
						break;
					case 1: 
						cars[i * 3] += (int) (5L * (cosDegrees(45)) << 16 >> sineShift);
						cars[i * 3 + 1] -= (int) (5L * (cosDegrees(45)) << 16 >> sineShift);
						break;
					case 2: 
						cars[i * 3] += 327680;
						break;
					case 3: 	
						cars[i * 3] += (int) (5L * (cosDegrees(45)) << 16 >> sineShift);
						cars[i * 3 + 1] += (int) (5L * (cosDegrees(45)) << 16 >> sineShift);
						break;
					case 4: 
						cars[i * 3 + 1] += 327680;
						break;
					case 5: 
						cars[i * 3] -= (int) (5L * (cosDegrees(45)) << 16 >> sineShift);
						cars[i * 3 + 1] += (int) (5L * (cosDegrees(45)) << 16 >> sineShift);
						break;
					case 6: 
						cars[i * 3] -= 327680;
						break;
					case 7: 
						cars[i * 3] -= (int) (5L * (cosDegrees(45)) << 16 >> sineShift);
						cars[i * 3 + 1] -= (int) (5L * (cosDegrees(45)) << 16 >> sineShift);
						break;
				}
				boolean col = collidesWithOthers(i);
				// A blocked car goes back to where it was and skips turning this move.
				if (col){
					cars[i * 3] = oldE[0];
					cars[i * 3 + 1] = oldE[1];
				}
				int cellAfter = ((cars[i * 3 + 1] >> 16) / 512 % 11) * 6 + ((cars[i * 3] >> 16) / 512 % 6);
				int lastWaypoint = (cars[i * 3 + 2] >> 16) & 0xff;
				// A new cell has its own record list, so the remembered waypoint index is dropped;
				// -1 is stored as 0xff.
				if (cellAfter != cellBefore) lastWaypoint = -1;
				
				int turnSign = ((cars[i * 3 + 2] >> 6) & 1); 
				int turnSteps = ((cars[i * 3 + 2] >> 3) & 7); 
				if (!col){
					if (turnSteps > 0){
						turnSteps--;
						// One eighth-turn per move; sign 0 steps up the direction numbers, sign 1
						// steps down.
						direction = (direction + 8 + (1 - (turnSign << 1))) % 8;
						if ((direction == 2) || (direction == 6)) {
							// Turning onto a horizontal direction snaps y to its 16-px row plus
							// the lane offset; a vertical one snaps x to its column.
							cars[i * 3 + 1] = (((cars[i * 3 + 1]) >> 16) / 16 * 16 + (Mid.laneOffsets[variant])) << 16;
						}
						else if ((direction == 0) || (direction == 4)) {
							cars[i * 3] = ((cars[i * 3] >> 16) / 16 * 16 ) << 16;	
						}
						
						
						
					}
					else {
						int px = cars[i * 3] >> 16;
						int py = cars[i * 3 + 1] >> 16;
						short cell = cellBlocks[(py / 512 % 11) * 6 + (px / 512 % 6)];
						int p1 = (py / 64 % 8) * 8 + (px / 64 % 8);
						int p2 = (py / 16 % 4) * 4 + (px / 16 % 4);
						boolean found = false;
						int n = cellData[cell].length / 7;
						for (int j = 0; j < n && !found; j++){
							if ((j != lastWaypoint) && ((cellData[cell][j * 7 + 4]&15) == 6 )){
								int v1 = cellData[cell][j * 7] * 256 + ((cellData[cell][j * 7 + 1] + 256) % 256);
								int v2 = cellData[cell][j * 7 + 2] * 256 + ((cellData[cell][j * 7 + 3] + 256) % 256);
								int v3 = (v2 / 64 % 8) * 8 + (v1 / 64 % 8);
								
								// True only in an odd 16-px column and an even 16-px row of the
								// 64-px block, the slots that spawning aligns cars to; e.g.
								// offsets x=20, y=40 give p2=9 and pass.
								boolean center = ((p2 / 4 % 2) != (p2 % 2)) && ((p2 % 2) == 1);
								if ((p1 == v3) && center){
									found = true;
									lastWaypoint = j;
									// bit mask of the directions allowed at this waypoint
									byte w = cellData[cell][j * 7 + 5];
									int dir;
									// The waypoint's mask must have at least one of bits 0-7 set,
									// or this draw never ends.
									do {
										dir = ColorWheel.random(0, 7);
									} while (((w >> dir) & 1) == 0);
									int a1 = Math.min(dir, direction);
									int a2 = Math.max(dir, direction);
									// Shortest way round the 8 directions; e.g. from 1 to 6 it is
									// 3 steps with sign 1, going 1, 0, 7, 6.
									turnSteps = Math.min(a2 - a1, a1 + 8 - a2);
									if (a2 == dir) 
										turnSign = turnSteps == (a2 - a1) ? 0 : 1; 
									else
										turnSign = turnSteps == (a2 - a1) ? 1 : 0; 
								}
							}
						}
					}
				}
				// Only bits 0-7 and 16-23 are rewritten; the variant bits and the top byte
				// survive.
				cars[i * 3 + 2] = cars[i * 3 + 2] & ~0xff00ff | ((lastWaypoint << 16) & 0xff0000) | ((turnSign << 6) & 0x40) | ((turnSteps << 3) & 0x38) | (direction & 7);
			}
		}
	}

    private void drawNearbyObjects(Graphics graphics) {
        int cellX = playerCell % 6;
        int cellY = playerCell / 6;
        int checkIndex;
        // Once every checkpoint is passed, checkpointIndex equals the count, so the last gate
        // keeps being drawn instead of indexing past it.
        if ((checkIndex = checkpointIndex) == checkpointCounts[track]) {
            checkIndex--;
        }
        for (int dx = cellX - 1; dx <= cellX + 1; dx++) {
            for (int dy = cellY - 1; dy <= cellY + 1; dy++) {
                if (dx >= 0 && dx < 6 && dy >= 0 && dy < 11) {
                    short cell = cellBlocks[dy * 6 + dx];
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
                                for (int side = 0; side < 4; side++) {
                                    AnimatedSprite sprite;
                                    Graphics spriteGraphics;
                                    int frame;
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
                                        sprite = powerUpSprite;
                                        spriteGraphics = graphics;
                                        frame = 14 + frameSelect;
                                        frameX = screenX + 32;
                                        frameY = screenY;
                                        frameOffsetX = 5;
                                        frameParam = 17;
                                    } else {
                                        powerUpSprite.drawFrame(graphics, 16, screenX, screenY, 0, Graphics.TOP | Graphics.LEFT);
                                        sprite = powerUpSprite;
                                        spriteGraphics = graphics;
                                        frame = 16;
                                        frameX = screenX + 64;
                                        frameY = screenY;
                                        frameOffsetX = 0;
                                        frameParam = 24;
                                    }
                                    sprite.drawFrame(spriteGraphics, frame, frameX, frameY, frameOffsetX, frameParam);
                                    screenY += 16;
                                }
                                continue;
                            }
                            if (screenY < -64 || screenY > 480) {
                                continue;
                            }
                            for (int side = 0; side < 4; side++) {
                                AnimatedSprite sprite;
                                Graphics spriteGraphics;
                                int frame;
                                int frameX;
                                int frameY;
                                int frameOffsetX;
                                int frameParam;
                                if ((cellData[cell][entry * 7 + 6] & 1) != 1) {
                                    int frameSelect = side == currentTime / 80L % 4L ? 0 : 1;
                                    sprite = powerUpSprite;
                                    spriteGraphics = graphics;
                                    frame = 10 + frameSelect;
                                    frameX = screenX;
                                    frameY = screenY + 32;
                                    frameOffsetX = 0;
                                    frameParam = 6;
                                } else {
                                    powerUpSprite.drawFrame(graphics, 12, screenX, screenY, 0, Graphics.TOP | Graphics.LEFT);
                                    sprite = powerUpSprite;
                                    spriteGraphics = graphics;
                                    frame = 12;
                                    frameX = screenX;
                                    frameY = screenY + 64;
                                    frameOffsetX = 0;
                                    frameParam = 36;
                                }
                                sprite.drawFrame(spriteGraphics, frame, frameX, frameY, frameOffsetX, frameParam);
                                screenX += 16;
                            }
                        }
                    }
                }
            }
        }
        paintPickups(graphics);
        // Level type 2 has no trash cans or cars; pickups are always drawn.
        if (levelTypes[levelIndex] != 2) {
            paintTrashCans(graphics);
            paintCars(graphics);
        }
    }

    private int checkGatesAndCars(int segment) {
        int hit = 0;
        int posX = Game.getInstance().position[0] >> 16;
        int posY = Game.getInstance().position[1] >> 16;
        int tileX = posX / 512 % 6;
        int tileY = posY / 512 % 11;
        int subCell = posY / 64 % 8 * 8 + posX / 64 % 8;
        short cell = cellBlocks[tileY * 6 + tileX];
        int entryCount = cellData[cell].length / 7;
        for (int entry = 0; entry < entryCount; entry++) {
            if ((cellData[cell][entry * 7 + 4] & 0xF) != 3 && (cellData[cell][entry * 7 + 4] & 0xF) == 7
                    && (cellData[cell][entry * 7 + 4] >> 4 & 0xF) == levelIndex && cellData[cell][entry * 7 + 5] == checkpointIndex && playPhase == 1) {
                int entryX = cellData[cell][entry * 7] * 256 + (cellData[cell][entry * 7 + 1] + 256) % 256;
                int entryY = cellData[cell][entry * 7 + 2] * 256 + (cellData[cell][entry * 7 + 3] + 256) % 256;
                int entrySub = entryY / 64 % 8 * 8
                        + entryX / 64 % 8;
                int hitFlag = 0;
                if ((cellData[cell][entry * 7 + 6] & 0x10) != 0) {
                    // frameSide is the probe's tile column or row inside its 64-pixel sub-cell
                    // (0..3). frameSide / 2 differs from frameSide % 2 only for 1 and 2, so a gate
                    // counts only when a probe lands on one of the two inner tiles. Each test uses
                    // the frameSide of the step just run.
                    for (int step = 0, frameSide; step < 8 && hitFlag == 0; hitFlag = subCell == entrySub && frameSide / 2 != frameSide % 2 ?
                            1 : 0, step++) {
                        frameSide = (posX + Mid.probeOffsets[(segment << 4) + (step << 1)]) / 16 % 4;
                    }
                } else {
                    for (int step = 0, frameSide; step < 8 && hitFlag == 0; hitFlag = subCell == entrySub && frameSide / 2 != frameSide % 2 ?
                            1 : 0, step++) {
                        frameSide = (posY + Mid.probeOffsets[(segment << 4) + (step << 1) + 1]) / 16 % 4;
                    }
                }
                if (hitFlag != 0) {
                    // Entries later in this cell are compared against the new index, so two
                    // consecutive gates stored in order in one cell can both count in one call.
                    checkpointIndex++;
                    if (checkpointIndex == checkpointCounts[track]) {
                        Game.getInstance().notifyEvent(3, 0);
                        levelScore += lapBonuses[track];
                        onLevelWon();
                    } else {
                        Game.getInstance().notifyEvent(2, 0);
                    }
                }
            }
        }
        // This early return comes after the gate scan, so checkpoints still count while
        // invulnerable; only collisions are skipped.
        if (Game.isInvulnerable()) {
            return hit;
        }
        if (levelTypes[levelIndex] != 2) {
            int car;
            for (car = 0; car < 15; car++) {
                if (cars[car * 3 + 2] != -1) {
                    int sheet = cars[car * 3 + 2] >> 8 & 3;
                    int direction;
                    int frameIdx;
                    direction = cars[car * 3 + 2] & 0x0007;
                    // Frames above 4 reuse the mirrored size: 5 maps to 3, 6 to 2, 7 to 1.
                    frameIdx = direction > 4 ? 8 - direction : direction;
                    int carX = cars[car * 3] >> 16;
                    int carY = cars[car * 3 + 1] >> 16;
                    // The hit box is the frame size shrunk by 2 pixels on each side.
                    int boundRight = carX + (carSprites[sheet].getFrameWidth(frameIdx) >> 1) - 2;
                    int boundLeft = carX - (carSprites[sheet].getFrameWidth(frameIdx) >> 1) + 2;
                    int boundBottom = carY + (carSprites[sheet].getFrameHeight(frameIdx) >> 1) - 2;
                    int boundTop = carY - (carSprites[sheet].getFrameHeight(frameIdx) >> 1) + 2;
                    // cargoState must be 0, so a truck that is loading or unloading cannot be
                    // hit by these.
                    for (int probe = 0; probe < 8 && hit != 5; probe++) {
                        int tableIdx = (segment << 4) + (probe << 1);
                        int probeX = posX + Mid.probeOffsets[tableIdx];
                        int probeY = posY + Mid.probeOffsets[tableIdx + 1];
                        if (probeX >= boundLeft && probeX <= boundRight && probeY >= boundTop && probeY <= boundBottom &&
                                cargoState == 0) {
                            hit = 5;
                            Game.getInstance().notifyEvent(1, probe);
                        }
                    }
                }
            }
        } else {
            int camAngle = (rivalHeading / Game.angleStep + 1) % 24 >> 1;
            int carXPos = rivalPos[0] >> 16;
            int carYPos = rivalPos[1] >> 16;
            // hitBoxes holds four offsets per heading segment: left, top, right, bottom.
            int rectLeft = carXPos + Game.getInstance().hitBoxes[camAngle * 4];
            int rectRight = carXPos + Game.getInstance().hitBoxes[camAngle * 4 + 2];
            int rectTop = carYPos + Game.getInstance().hitBoxes[camAngle * 4 + 1];
            int rectBottom = carYPos + Game.getInstance().hitBoxes[camAngle * 4 + 3];
            for (int sampleIdx = 0; sampleIdx < 8 && hit == 0; sampleIdx++) {
                int sampleTableIdx = (segment << 4) + (sampleIdx << 1);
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

    private void applyTerrain() {
        // (angle / angleStep + 1) % 24 >> 1 rounds to one of 12 segments (0..11). Each segment
        // owns 16 entries of Mid.probeOffsets, i.e. 8 (x, y) pairs.
        int segment = (Game.getInstance().getAngle() / Game.angleStep + 1) % 24 >> 1;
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
        int gateOrCarAction;
        // checkGatesAndCars runs even when a crash is already chosen, because it is also what
        // advances checkpoints.
        if ((gateOrCarAction = checkGatesAndCars(segment)) > action) {
            action = gateOrCarAction;
        }
        int throttle = 75;
        if (Game.hasUpgrade(1)) {
            throttle = 100;
        }
        int gearScale = 1;
        if (Game.hasUpgrade(0)) {
            gearScale = 2;
        }
        switch (action) {
            case 0:
                Game.setDriveParam(0, 16);
                // Integer division: with upgrade 0, gearScale is 2, so 1 / 2 = 0, 2 / 2 = 1 and 3
                // / 2 = 1.
                Game.setDriveParam(1, 1 / gearScale);
                Game.setDriveParam(2, 1 / gearScale);
                Game.setDriveParam(3, 1);
                // throttle is a percentage, e.g. 32 * 75 / 100 = 24 without upgrade 1 and 32 with
                // it.
                Game.setDriveParam(4, 32 * throttle / 100);
                return;
            case 1:
                Game.setDriveParam(0, 8);
                Game.setDriveParam(1, 2 / gearScale);
                Game.setDriveParam(2, 3 / gearScale);
                Game.setDriveParam(3, 1);
                Game.setDriveParam(4, 24 * throttle / 100);
                return;
            case 2:
                Game.setDriveParam(0, 8);
                Game.setDriveParam(1, 3 / gearScale);
                Game.setDriveParam(2, 3 / gearScale);
                Game.setDriveParam(3, 1);
                Game.setDriveParam(4, 12 * throttle / 100);
                return;
            case 3:
                Game.setDriveParam(0, 16);
                Game.setDriveParam(1, 2 / gearScale);
                Game.setDriveParam(2, 2 / gearScale);
                Game.setDriveParam(3, 1);
                Game.setDriveParam(4, 20 * throttle / 100);
                return;
            case 4:
                Game.setDriveParam(0, 16);
                Game.setDriveParam(1, 1 / gearScale);
                Game.setDriveParam(2, 1 / gearScale);
                Game.setDriveParam(3, 1);
                Game.setDriveParam(4, 12 * throttle / 100);
                return;
            default:
                switch (action) {
                    case 5:
                    case 6:
                        Game.getInstance().collide();
                        // Damage needs key 1 released, no active load or unload, and
                        // canTakeDamage; queueHint(10) runs either way.
                        if (!cheatActive[1] && cargoState == 0 && Game.getInstance().canTakeDamage()) {
                            Game.adjustCondition(-100);
                            Game.updateCondition();
                        }
                        queueHint(10);
                        return;
                    default:
                        return;
                }
        }
    }

    private void updateCargo() {
        if (levelTypes[levelIndex] == 2) {
            return;
        }
        if (cargoState == 1) {
            // Holding lastLoadedSlot on the slot being loaded stops the same slot from starting
            // another load until the truck moves off (speed >> 5 > 0 resets it).
            lastLoadedSlot = loadingSlot;
            cargoTicks--;
            if (cargoTicks == 0) {
                playSound(pickupSong, 0);
                cargoState = 0;
                Game.getInstance().runAction(1);
                levelScore += 100 * trashCans[loadingSlot * 3 + 2] * scoreFactor;
                int distanceBefore = unloaded;
                // This must be read before addLoad, so the message below fires only on the tick
                // that first reaches the target.
                boolean wasBelowTarget = distanceBefore + Game.getLoad() < levelTargets[levelIndex];

                Game.addLoad(trashCans[loadingSlot * 3 + 2]);
                trashCans[loadingSlot * 3] = 0;
                trashCans[loadingSlot * 3 + 1] = 0;
                trashCans[loadingSlot * 3 + 2] = -1;
                // Floored at 0 so a stray clear cannot drive the count negative.
                canCount = Math.max(0, canCount - 1);
                queueHint(4);
                if (Mid.hints[4] == -1) {
                    queueHint(14);
                }
                // Level target reached with the load now carried
                int distanceAfter = unloaded;
                if (distanceAfter + Game.getLoad() >= levelTargets[levelIndex]) {
                    // A pending flag 8 is consumed instead of showing the message, and the message
                    // shows only on level type 0.
                    if (Mid.hints[8] == 1) {
                        queueHint(8);
                    } else if (wasBelowTarget && levelTypes[levelIndex] == 0) {
                        showMessage(2, (byte) 1, (byte) 0, texts[78]);
                    }
                }
                return;
            }
        } else if (cargoState == 2) {
            // Counts down only while the car stands still
            if (Game.getInstance().speed == 0) {
                cargoTicks--;
            }
            if (cargoTicks == 0) {
                cargoState = 0;
                Game.getInstance().runAction(1);
                levelScore += 500 * Game.getLoad();
                unloaded += Game.getLoad();
                Game.clearLoad();
                if (unloaded >= levelTargets[levelIndex]) {
                    onLevelWon();
                }
                return;
            }
        } else {
            loadingSlot = -1;
            int dx = 0;
            int dy = 0;
            int posX = Game.getInstance().position[0] >> 16;
            int posY = Game.getInstance().position[1] >> 16;
            if (playPhase == 1 && Game.getInstance().state != 5) {
                // Loading stops once 20 units are carried.
                if (Game.getLoad() < 20 && trashCans != null) {
                    for (int slot = 0; slot < 50 && loadingSlot == -1; slot++) {
                        if (trashCans[slot * 3 + 2] != -1) {
                            dx = posX - (trashCans[slot * 3] >> 16);
                            dy = posY - (trashCans[slot * 3 + 1] >> 16);
                            // speed >> 5 == 0 only for 0 <= speed < 32; a negative speed shifts to
                            // -1, so loading never starts while reversing. The pickup window is
                            // |dx| <= 48 and -48 <= dy <= 32 pixels.
                            if (Game.getInstance().speed >> 5 == 0 && abs(dx) <= 0x0030 && dy <= 0x0020 && dy >= -0x0030) {
                                loadingSlot = slot;
                            }
                        }
                    }
                }
            }
            if (loadingSlot != -1 && loadingSlot != lastLoadedSlot) {
                cargoState = 1;
                // Manhattan distance sets the load time, e.g. dx = 10, dy = -20 gives 30 and a
                // countdown of 5 + 30 = 35 (26 with upgrade 3, since 35 * 3 >> 2 = 26).
                loadDistance = abs(dx) + abs(dy);
            }
            if (Game.getInstance().speed >> 5 > 0) {
                lastLoadedSlot = -1;
            }
            int dumpHit = 0;
            int dumpSlot = 0;
            int dumpDy;
            int dumpDx;
            // Dump entries hold plain pixel coordinates, not 16.16. A hit means the car sits 4
            // to 60 pixels right of and below the entry's origin.
            for (; dumpHit == 0 && dumpSlot < dumpCount; dumpHit = dumpDx >= 0x0004 && dumpDx <= 0x003c && dumpDy >= 4 && dumpDy <= 0x003c ? 1 : 0, dumpSlot++) {
                dumpDx = posX - dumps[dumpSlot * 3];
                dumpDy = posY - dumps[dumpSlot * 3 + 1];
            }
            if (playPhase == 1 && levelTypes[levelIndex] == 0 && Game.getInstance().state != 5 &&
                    dumpHit != 0) {
                if (Game.getLoad() > 0) {
                    // Unloading starts only with something on board and only on level type 0.
                    cargoState = 2;
                }
            }
            // State 2 is tested before state 1. When a trash can slot and a dump both match in
            // one tick, unloading wins because cargoState was overwritten with 2.
            if (cargoState == 2) {
                Game.getInstance().runAction(2);
                Game.getInstance().setSteering(0, 0);
                // Unloading takes 5 ticks plus 5 per unit carried, e.g. a load of 4 gives 25.
                // cargoTicksTotal keeps the starting value of cargoTicks.
                cargoTicks = 5 + Game.getLoad() * 5;
                cargoTicksTotal = cargoTicks;
                return;
            }
            if (cargoState == 1) {
                Game.getInstance().runAction(0);
                Game.getInstance().setSteering(0, 0);
                cargoTicks = 5 + loadDistance;
                if (Game.hasUpgrade(3)) {
                    cargoTicks = cargoTicks * 3 >> 2;
                }
                cargoTicksTotal = cargoTicks;
                dumpHue = 0;
                dumpHueStep = 4;
            }
        }
    }

    private static void collectPickups() {
        int hitIdx = -1;
        int posX = Game.getInstance().position[0] >> 16;
        int posY = Game.getInstance().position[1] >> 16;
        if (playPhase == 1 && Game.getInstance().state != 5) {
            for (int slot = 0; slot < 15 && hitIdx == -1; slot++) {
                if (pickups[slot * 3 + 2] != -1) {
                    int dx = posX - (pickups[slot * 3] >> 16);
                    int dy = posY - (pickups[slot * 3 + 1] >> 16);
                    if (abs(dx) <= 0x0030 && dy <= 0x0020 && dy >= -0x0030) {
                        hitIdx = slot;
                    }
                }
            }
        }
        if (hitIdx != -1) {
            // Only types 0..4 are collected; any other value leaves the slot in place.
            switch (pickups[hitIdx * 3 + 2]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    Game.getInstance().collectPickup(pickups[hitIdx * 3 + 2],
                            Game.getInstance().position[0] - cameraPos[0] >> 16,
                            Game.getInstance().position[1] - cameraPos[1] >> 16);
                    pickups[hitIdx * 3] = 0;
                    pickups[hitIdx * 3 + 1] = 0;
                    pickups[hitIdx * 3 + 2] = -1;
                    pickupCount = Math.max(0, pickupCount - 1);
                    return;
                default:
            }
        }
    }

    // Positions are 16.16 fixed point; the camera moves at most 16 pixels per call unless snapped
    private static void updateCamera(boolean snap) {
        // Look-ahead grows with speed as a percentage of 384, e.g. speed 192 gives 50. Each step
        // of sineShift halves it.
        int zoom = Game.getInstance().speed * 100 / 384;
        int offsetX = (int) (88 * zoom * sinDegrees(Game.getInstance().getAngle()) >> sineShift) / 100;
        int offsetY = (int) (88 * zoom * -cosDegrees(Game.getInstance().getAngle()) >> sineShift) / 100;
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
            return subCellTiles[blockSubCells[cellBlocks[cellI] & 0x1ff][subI] & 0x1ff][tileI];
        }
        if (layer == 1) {
            short value = 0;
            int overlayRow;
            int overlayCell;
            // Overlay indices are stored 1-based and 0 means none, so a missing overlay yields 0.
            // Only the low 9 bits are used as an index.
            if ((cellOverlayBlocks[cellI] & 0x1ff) != 0 && (overlayRow = (cellOverlayBlocks[cellI] & 0x1ff) - 1) >= 0 &&
                    (overlayBlockSubCells[overlayRow][subI] & 0x1ff) != 0 &&
                    (overlayCell = (overlayBlockSubCells[overlayRow][subI] & 0x1ff) - 1) >= 0) {
                value = overlaySubCellTiles[overlayCell][tileI];
            }
            return value;
        }
        if (layer == 2) {
            int tileCode = subCellTiles[blockSubCells[cellBlocks[cellI] & 0x1ff][subI] & 0x1ff][tileI] & 0x1ff;
            return (short) tileCodes[tileCode];
        }
        return -1;
    }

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
            byte deltaColumns = (byte) (cameraX / 16 - (cameraPrev[0] >> 16) / 16);
            byte deltaRows = (byte) (cameraY / 16 - (cameraPrev[1] >> 16) / 16);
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
        graphics.drawImage(tileBufferImage, -(bufferColumn * 16) - offsetX, -(bufferRow * 16) - offsetY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(tileBufferImage, (23 - bufferColumn) * 16 - offsetX, -(bufferRow * 16) - offsetY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(tileBufferImage, -(bufferColumn * 16) - offsetX, (27 - bufferRow) * 16 - offsetY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(tileBufferImage, (23 - bufferColumn) * 16 - offsetX, (27 - bufferRow) * 16 - offsetY, Graphics.TOP | Graphics.LEFT);
    }

    private void drawTiles(int direction, int x, int y, int columns, int rows) {
        if (redrawAll) {
            tileBuffer.setColor(-16777216);
            tileBuffer.fillRect(0, 0, 353, 417);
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
                short ground = getTileValue(mapX, mapY, 0);
                short overlay = getTileValue(mapX, mapY, 1);
                // the upper bits of a cell select a flip or rotation of the tile
                int transform = Sprite.TRANS_NONE;
                if ((ground & 0xfe00) != 0) {
                    switch (ground >> 9 & 0x1ff) {
                        case 1:
                            transform = Sprite.TRANS_MIRROR;
                            break;
                        case 2:
                            transform = Sprite.TRANS_MIRROR_ROT180;
                            break;
                        case 3:
                            transform = Sprite.TRANS_ROT180;
                            break;
                        case 4:
                            transform = Sprite.TRANS_ROT90;
                            break;
                        case 5:
                            transform = Sprite.TRANS_MIRROR_ROT90;
                            break;
                        case 6:
                            transform = Sprite.TRANS_MIRROR_ROT270;
                            break;
                        case 7:
                            transform = Sprite.TRANS_ROT270;
                            break;
                        default:
                            break;
                    }
                }
                int tileRow = (ground & 0x1ff) / 16;
                int tileColumn = (ground & 0x1ff) % 16;
                tileBuffer.drawRegion(tileImage, tileColumn * 16, tileRow * 16, 16, 16, transform, bufferX * 16,
                        bufferY * 16, Graphics.TOP | Graphics.LEFT);
                if ((overlay & 0x1ff) > 0) {
                    int overlayTransform = Sprite.TRANS_NONE;
                    if ((overlay & 0xfe00) != 0) {
                        switch (overlay >> 9 & 0x1ff) {
                            case 1:
                                overlayTransform = Sprite.TRANS_MIRROR;
                                break;
                            case 2:
                                overlayTransform = Sprite.TRANS_MIRROR_ROT180;
                                break;
                            case 3:
                                overlayTransform = Sprite.TRANS_ROT180;
                                break;
                            case 4:
                                overlayTransform = Sprite.TRANS_ROT90;
                                break;
                            case 5:
                                overlayTransform = Sprite.TRANS_MIRROR_ROT90;
                                break;
                            case 6:
                                overlayTransform = Sprite.TRANS_MIRROR_ROT270;
                                break;
                            case 7:
                                overlayTransform = Sprite.TRANS_ROT270;
                                break;
                            default:
                                break;
                        }
                    }
                    int overlayRow = ((overlay & 0x1ff) - 1) / 20;
                    int overlayColumn = ((overlay & 0x1ff) - 1) % 20;
                    tileBuffer.drawRegion(decorTileImage, overlayColumn * 16, overlayRow * 16, 16, 16, overlayTransform,
                            bufferX * 16, bufferY * 16, Graphics.TOP | Graphics.LEFT);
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

    private void drawTrucks(Graphics graphics) {
        // the rival is drawn behind the player when it is higher on the screen
        if (levelTypes[levelIndex] == 2 && rivalPos[1] < Game.getInstance().position[1]) {
            int x = rivalPos[0] - cameraPos[0] >> 16;
            int y = rivalPos[1] - cameraPos[1] >> 16;
            int frame = rivalHeading / Game.angleStep >> 1;
            int transform = 0;
            if (rivalHeading > 180) {
                frame = 12 - (rivalHeading / Game.angleStep >> 1);
                transform = Sprite.TRANS_MIRROR;
            }
            if (x >= -32 && x <= 384 && y >= -32 && y <= 448) {
                playerSprite.drawAnimation(graphics, frame, currentTime, x, y, transform, true);
            }
        }
        if (playPhase == 2 && wrecked) {
            Game.getInstance().drawWreck(graphics);
        } else {
            Game.getInstance().draw(graphics);
            if (levelTypes[levelIndex] == 2) {
                drawSymmetricBar(graphics, Game.getInstance().position[0] - cameraPos[0] >> 16,
                        (Game.getInstance().position[1] - cameraPos[1] >> 16) - 22, 10, false, 65280);
            }
        }
        if (cargoState == 1 || cargoState == 2 && Game.getInstance().state == 0) {
            int x = (Game.getInstance().position[0] - cameraPos[0] >> 16) - 20;
            int y = (Game.getInstance().position[1] - cameraPos[1] >> 16) - 20;
            graphics.setColor(-16777216);
            graphics.fillRect(x, y, 40, 6);
            graphics.setColor(-16711936);
            graphics.fillRect(x + 1, y + 1, cargoTicks * 38 / cargoTicksTotal, 4);
        }
        if (levelTypes[levelIndex] == 2 && rivalPos[1] >= Game.getInstance().position[1]) {
            int x = rivalPos[0] - cameraPos[0] >> 16;
            int y = rivalPos[1] - cameraPos[1] >> 16;
            int frame = rivalHeading / Game.angleStep >> 1;
            int transform = 0;
            if (rivalHeading > 180) {
                frame = 12 - (rivalHeading / Game.angleStep >> 1);
                transform = Sprite.TRANS_MIRROR;
            }
            if (x >= -32 && x <= 384 && y >= -32 && y <= 448) {
                playerSprite.drawAnimation(graphics, frame, currentTime, x, y, transform, true);
            }
        }
    }

    private void drawTransition(Graphics graphics, boolean closing, int offset, int speed) {
        graphics.setColor(-16777216);
        for (int column = 0; column < 12; column++) {
            int amount = Math.max(0, Math.min(15, 15 * speed * Math.max(0, 22 - column - countdown + offset) / 11));
            int inset = closing ? amount : 15 - amount;
            graphics.fillRect(column * 30 + inset, 0, 15 - inset << 1, 416);
        }
    }

    private void drawResults(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 352, 416);
        titleFont.setStyle(1);
        titleFont.drawString(graphics, texts[81], 176, 62, Graphics.TOP | Graphics.HCENTER);
        if (levelTypes[levelIndex] == 0) {
            smallFont.drawString(graphics, texts[82], 176, 124, Graphics.TOP | Graphics.HCENTER);
            trashCanSprite.drawFrame(graphics, 6, Mid.iconPosition[0], Mid.iconPosition[1], 0);
            smallFont.drawString(graphics, " X " + unloaded + " = " + unloaded * 600, 176, 166, Graphics.TOP | Graphics.HCENTER);
        } else if (levelTypes[levelIndex] == 1) {
            smallFont.drawString(graphics, texts[82], 176, 124, Graphics.TOP | Graphics.HCENTER);
            trashCanSprite.drawFrame(graphics, 6, Mid.iconPosition[0], Mid.iconPosition[1], 0);
            smallFont.drawString(graphics, " X " + Game.getInstance().getLoad() + " = "
                    + Game.getInstance().getLoad() * 100, 176, 166, Graphics.TOP | Graphics.HCENTER);
        } else {
            smallFont.drawString(graphics, texts[83], 176, 124, Graphics.TOP | Graphics.HCENTER);
            smallFont.drawString(graphics, String.valueOf(lapBonuses[track]), 176, 166, Graphics.TOP | Graphics.HCENTER);
        }
        smallFont.drawString(graphics, texts[84], 176, 208, Graphics.TOP | Graphics.HCENTER);
        smallFont.drawString(graphics, String.valueOf(totalScore), 176, 249, Graphics.TOP | Graphics.HCENTER);
        titleFont.drawString(graphics, texts[19], 2, 396, Graphics.VCENTER | Graphics.LEFT);
        if (levelIndex < 14) {
            titleFont.drawString(graphics, texts[54], 350, 396, Graphics.VCENTER | Graphics.RIGHT);
        }
    }

    private static void drawGameOver(Graphics graphics) {
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 352, 416);
        if (currentTime < 600L) {
            gameOverSprite.drawAnimation(graphics, 0, currentTime, 176, 208, false);
        } else {
            gameOverSprite.drawAnimation(graphics, 1, currentTime, 176, 208, true);
        }
        titleFont.drawString(graphics, texts[19], 2, 396, Graphics.VCENTER | Graphics.LEFT);
        titleFont.drawString(graphics, texts[54], 350, 396, Graphics.VCENTER | Graphics.RIGHT);
    }

    private static void drawCover(Graphics graphics) {
        graphics.drawImage(logoImage, 176, 208, Graphics.VCENTER | Graphics.HCENTER);
        graphics.drawImage(borderImage, 0, 316, Graphics.VCENTER | Graphics.LEFT);
        // blinking prompt
        if (currentTime / 320L % 2L == 0L) {
            titleFont.setStyle(0);
            titleFont.drawString(graphics, texts[61], 176, 312, Graphics.VCENTER | Graphics.HCENTER);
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
                    dispatchKeyRelease(key);
                    break;
                default:
                    continue;
            }
            keyMap.eventType = -100;
        }
    }

    private void dispatchKeyRelease(char key) {
        switch (gameState) {
            case 1:
                clearInputState();
                return;
            case 2:
                handleDriveKeyRelease(key);
                break;
            default:
                break;
        }
    }

    private void clearInputState() {
        heldScrollKey = -1;
    }

    private static void handleDriveKeyRelease(char key) {
        if (playPhase == 1 && cargoState == 0) {
            switch (key) {
                case '0':
                    Game.getInstance().setSteering(0, 0);
                case '\0':
                case '\u0002':
                case '5':
                    Game.getInstance().runAction(1);
                    break;
                case '\u0003':
                case '\u0004':
                case '4':
                case '6':
                    Game.getInstance().setSteering(0, 0);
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
                heldScrollKey = -1;
                handleListKey(key);
                return;
            case 2:
                handleDriveKey(key);
                return;
            case 3:
                handleGameOverKey(key);
                return;
            case 4:
                handleResultsKey(key);
                return;
            case 5:
                handleCoverKey(key);
            case 6:
                handleStoryKey(key);
                break;
            default:
                break;
        }
    }

    private static void skipIntro() {
        introPhase = 7;
    }

    private void handleListKey(char key) {
        switch (key) {
            case '\0':
            case '\u0002':
            case '5':
                executeCommand(itemIds[focusIndex]);
                break;
            case '\u0001':
                if (gameState == 1) {
                    if (menuStackTop >= 0) {
                        popMenu();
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
                handleScroll(1);
                return;
            case '\u0006':
            case '8':
                handleScroll(0);
                return;
            default:
                break;
        }
    }

    private static void setAllHints(byte value) {
        for (int index = 0; index < Mid.hints.length / 2; index++) {
            Mid.hints[index * 2] = value;
        }
    }

    private void executeCommand(int command) {
        if (menuState == 3) {
            setLanguage(focusIndex);
            if (menuStackTop < 0) {
                changeMenu((byte) 4, (byte) 1);
                return;
            }
            popMenu();
            return;
        }
        switch (command) {
            case 11:
                loadState();
                if (levelIndex == 0) {
                    SoundManager.getInstance().stop();
                    EventLog.record(0L, 0, 1, 0);
                    totalScore = 0;
                    saveState();
                    setAllHints((byte) 1);
                    showStory(0);
                    return;
                }
                changeMenu((byte) 1, (byte) 5);
                return;
            case 12:
                changeMenu((byte) 2, (byte) 5);
                return;
            case 13:
                changeMenu((byte) 7, (byte) 5);
                return;
            case 14:
                if (Mid.confirmExit) {
                    try {
                        if (MenuDialog.showDialog(1, 1, texts[57].toCharArray(), texts[14].toCharArray(), titleFont, this, 96) == 1) {
                            openPlatformUrl();
                            return;
                        }
                        changeMenu((byte) 0, (byte) 17);
                        return;
                    } catch (Exception e) {
                        break;
                    }
                }
                MenuDialog.showDialog(0, 1, texts[58].toCharArray(), texts[16].toCharArray(), titleFont, this, 4);
                break;
            case 15:
                changeMenu((byte) 6, (byte) 5);
                return;
            case 16:
                MenuDialog.showDialog(0, 1, (texts[44] + " V." + Mid.appVersion + texts[45]).toCharArray(),
                        texts[16].toCharArray(), smallFont, this, 4);
                return;
            case 17:
                if (MenuDialog.showDialog(1, 1, texts[59].toCharArray(), texts[17].toCharArray(), titleFont, this, 96) == 1) {
                    gameRunning = false;
                    return;
                }
                break;
            case 18:
                if (MenuDialog.showDialog(1, 1, texts[20].toCharArray(), texts[18].toCharArray(), titleFont, this, 96) == 1) {
                    SoundManager.getInstance().stop();
                    showStory(0);
                    EventLog.record(0L, 0, 1, 0);
                    levelIndex = 0;
                    totalScore = 0;
                    saveState();
                    setAllHints((byte) 1);
                    return;
                }
                return;
            case 19:
                setAllHints((byte) -1);
                SoundManager.getInstance().stop();
                initLevel();
                return;
            case 21:
                changeMenu((byte) 4, (byte) 5);
                return;
            case 22:
                changeMenu((byte) 3, (byte) 5);
                return;
            case 23:
                changeMenu((byte) 5, (byte) 5);
                return;
            case 24:
                if (menuState == 4) {
                    Mid.soundEnabled = true;
                    if (gameState != 2) {
                        playSound(menuSong, 0);
                    }
                    lastSoundTime = System.currentTimeMillis();
                    if (menuStackTop >= 0) {
                        popMenu();
                        return;
                    }
                    loadCover();
                    releaseMenuAssets();
                    setState((byte) 5);
                    return;
                }
                if (menuState == 5) {
                    setAllHints((byte) 1);
                    Mid.hintsEnabled = true;
                    popMenu();
                    return;
                }
                return;
            case 25:
                if (menuState == 4) {
                    Mid.soundEnabled = false;
                    SoundManager.getInstance().stop();
                    if (menuStackTop >= 0) {
                        popMenu();
                        return;
                    }
                    loadCover();
                    releaseMenuAssets();
                    setState((byte) 5);
                    coverStart = currentTime;
                    changeMenu((byte) 0, (byte) 17);
                    return;
                }
                if (menuState == 5) {
                    setAllHints((byte) -1);
                    Mid.hintsEnabled = false;
                    popMenu();
                    return;
                }
                return;
            case 26:
            case 27:
                highScoreRank = 0;
                changeMenu((byte) 100, (byte) 4);
                return;
            case 28:
                totalScore = 0;
                levelIndex = 0;
                if (submitScore((byte) 1)) {
                    changeMenu((byte) 101, (byte) 4);
                    return;
                }
                return;
            case 29:
                totalScore = 0;
                levelIndex = 0;
                if (submitScore((byte) 3)) {
                    changeMenu((byte) 102, (byte) 4);
                    return;
                }
                return;
            case 30:
                MenuDialog.showDialog(0, 1, texts[34].toCharArray(), texts[30].toCharArray(), titleFont, this, 4);
                return;
            case 31:
                MenuDialog.showDialog(0, 1, texts[43].toCharArray(), texts[31].toCharArray(), titleFont, this, 4);
                return;
            case 32:
                changeMenu((byte) 9, (byte) 4);
                return;
            case 33:
                changeMenu((byte) 10, (byte) 4);
                return;
            case 46:
                SoundManager.getInstance().stop();
                setPhase(previousPhase, currentTime);
                return;
            case 47:
                Mid.soundEnabled = !Mid.soundEnabled;
                return;
            case 48:
                SoundManager.getInstance().stop();
                startLevel();
                return;
            case 49:
                saveState();
                releaseGameAssets();
                loadMenuAssets();
                gameState = 1;
                changeMenu((byte) 0, (byte) 17);
                return;
            default:
                return;
        }
        changeMenu((byte) 0, (byte) 17);
    }

   private void handleDriveKey(char key) {
      if (playPhase == 1 || playPhase == 4 || key == '\u0001' || key == '5' || key == '\u0002') {
         if (playPhase == 4) {
            this.handleListKey(key);
            return;
         }

         switch(key) {
         case '\u0000':
            if (playPhase == 1 && cargoState == 0) {
               Game.getInstance().runAction(4);
               return;
            }
            break;
         case '\u0001':
            if (playPhase == 1) {
               setPhase((byte)4, currentTime);
               changeMenu((byte)8, (byte)1);
               EventLog.record(gameTime, 0, 0, 0);
               gameTime = 0L;
            }
            break;
         case '\u0002':
         case '5':
            if (messageStage != 0) {
               messageStage = 0;
               messageBox = 0;
               return;
            }

            if (playPhase == 1) {
               if (cargoState == 0) {
                  Game.getInstance().runAction(4);
                  return;
               }

               if (cargoState == 1) {
                  cargoState = 0;
                  Game.getInstance().runAction(1);
                  return;
               }
            }
            break;
         case '\u0003':
         case '4':
            if (playPhase == 1 && cargoState == 0) {
               Game.getInstance().setSteering(10, -1);
               return;
            }
            break;
         case '\u0004':
         case '6':
            if (playPhase == 1 && cargoState == 0) {
               Game.getInstance().setSteering(10, 1);
               return;
            }
            break;
         case '0':
            if (playPhase == 1 && cargoState == 0) {
               Game.getInstance().runAction(3);
               return;
            }
         }
      }

   }

   private void handleGameOverKey(char key) {
      switch(key) {
      case '\u0000':
      case '\u0002':
      case '5':
         this.startLevel();
         return;
      case '\u0001':
         if (levelIndex < 15) {
            this.saveState();
         }

         setState((byte)1);
         releaseGameAssets();
         loadMenuAssets();
         changeMenu((byte)0, (byte)17);
         if (this.insertHighScore()) {
            changeMenu((byte)100, (byte)4);
         }

         int choice = 2;
         if (Mid.onlineScores) {
            choice = MenuDialog.showDialog(1, 1, highscoreLines[0].toCharArray(), highscoreLines[4].toCharArray(), titleFont, this, 96);
         }

         if (choice == 1 && this.submitScore((byte)1)) {
            changeMenu((byte)101, (byte)4);
         }

         levelIndex = 0;
         this.totalScore = 0;
         this.saveState();
      default:
      }
   }

   private void handleResultsKey(char key) {
      switch(key) {
      case '\u0000':
      case '\u0002':
      case '5':
         levelIndex++;
         if (levelIndex >= 15) {
            releaseGameAssets();
            this.showStory(1);
            return;
         }

         if (Mid.unlockedLevel < levelIndex) {
            Mid.unlockedLevel++;
            Mid.saveSettings();
         }

         this.startLevel();
         return;
      case '\u0001':
         if (levelIndex < 14) {
            levelIndex++;
            this.saveState();
            setState((byte)1);
            releaseGameAssets();
            loadMenuAssets();
            changeMenu((byte)0, (byte)17);
         }

      default:
      }
   }

   private void handleCoverKey(char key) {
      switch(key) {
      case '\u0000':
      case '\u0002':
      case '5':
         setState((byte)1);
         releaseCover();
         loadMenuAssets();
         changeMenu((byte)0, (byte)17);

      default:
      }
   }

   private void handleStoryKey(char key) {
      if (key == '\u0002' || key == '5' || key == 0 || key == 1) {
         if (key == 1) {
            this.storyPage = 3;
         }

         this.keyPending = true;
      }
   }

   private void matchCheatCode(char key) {
      if (Mid.cheatsEnabled) {
         int sequence;
         for(sequence = 0; sequence < this.cheatSequences.length && this.cheatIndex == -1; ++sequence) {
            if (!this.cheatActive[sequence] && key == this.cheatSequences[sequence][0]) {
               this.cheatIndex = sequence;
               this.cheatPosition = 0;
            }
         }

         if (this.cheatIndex != -1 && key == this.cheatSequences[this.cheatIndex][this.cheatPosition]) {
            ++this.cheatPosition;
            if (this.cheatPosition == this.cheatSequences[this.cheatIndex].length) {
               this.cheatActive[this.cheatIndex] = true;
            } else {
               return;
            }
         }

         this.cheatIndex = -1;
      }

   }

   // Finds the rank of the current score and inserts it into the high-score table.
   private boolean insertHighScore() {
      int index = 0;

      while(true) {
         this.highScoreRank = index;
         if (this.highScoreRank >= Mid.highScores.length || this.totalScore > Mid.highScores[this.highScoreRank]) {
            if (this.highScoreRank < Mid.highScores.length) {
               for(index = Mid.highScores.length - 2; index >= this.highScoreRank; --index) {
                  Mid.highScores[index + 1] = Mid.highScores[index];
               }

               Mid.highScores[this.highScoreRank] = this.totalScore;
               Mid.saveSettings();
            }

            if (this.highScoreRank < Mid.highScores.length) {
               return true;
            }

            return false;
         }

         index = this.highScoreRank + 1;
      }
   }

   public final void gameLoop() {
      keyMap.reset();
      lastMillis = System.currentTimeMillis();
      pendingMillis = 0;
      loadLoadingSprite();
      this.loadingTime = System.currentTimeMillis();
      gameRunning = true;

      while(gameRunning) {
         frameDirty = false;

         // Runs fixed 80 ms update steps for the time that has built up.
         int pending = (int)(pendingMillis + this.elapsedMillis());
         while(true) {
            pendingMillis = pending;
            if (pendingMillis < 80 || !gameRunning) {
               break;
            }

            frameDirty = true;
            this.updateFrame();
            pending = pendingMillis - 80;
         }

         if (frameDirty) {
            this.repaint();
            this.serviceRepaints();
         }

         try {
            Thread.sleep(5L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      keyMap.reset();
   }

   private static void loadLoadingSprite() {
      loadingSprite = new AnimatedSprite(ResourceLoader.getInstance().loadBytes("load.aej"), -1, true);
   }

   public final long elapsedMillis() {
      long now = System.currentTimeMillis();
      long delta = now - lastMillis;
      lastMillis = now;
      totalMillis += delta;
      if (delta > 2000L) {
         if (gameState == 2 && playPhase == 1) {
            changeMenu((byte)8, (byte)1);
            setPhase((byte)4, currentTime);
         }

         keyMap.reset();
      }

      return delta < 80L ? delta : 80L;
   }

   public static int abs(int value) {
      return value > 0 ? value : -value;
   }

   public static long cosDegrees(int degrees) {
      return sinDegrees(degrees + 90);
   }

   // Looks up the first-quadrant table value and applies the quadrant's sign.
   public static long sinDegrees(int degrees) {
      degrees = (degrees + 360) % 360;
      int sign;
      if (degrees > 90 && degrees <= 180) {
         sign = 1;
         degrees = 180 - degrees;
      } else if (degrees > 180 && degrees <= 270) {
         sign = -1;
         degrees -= 180;
      } else if (degrees > 270 && degrees <= 360) {
         sign = -1;
         degrees = 360 - degrees;
      } else {
         sign = 1;
      }

      return sign * sineTable[degrees];
   }

   private static String replaceAll(String text, String search, String replacement) {
      if (text.length() == 0) {
         return text;
      } else {
         int searchLength;
         if ((searchLength = search.length()) == 0) {
            return text;
         } else {
            StringBuffer buffer = new StringBuffer();

            int found;
            while((found = text.indexOf(search)) != -1) {
               if (found != 0) {
                  buffer.append(text.substring(0, found - searchLength + search.length()) + replacement);
               } else {
                  buffer.append(replacement);
               }

               text = text.substring(found + searchLength);
            }

            buffer.append(text);
            return buffer.toString();
         }
      }
   }

   public static String[] splitString(String origin, char c) {
      Vector v = new Vector();
      int offset = 0;
      int index = origin.indexOf(c);

      String part;
      while (index >= 0) {
         part = origin.substring(offset, index);
         if (part.equals("")) {
            part = null;
         }

         v.addElement(part);
         offset = index + 1;
         index = origin.indexOf(c, offset);
      }

      part = origin.substring(offset, origin.length());
      if (part.equals("")) {
         part = null;
      }

      v.addElement(part);
      String[] result = new String[v.size()];

      for(int i = 0; i < result.length; ++i) {
         result[i] = (String)v.elementAt(i);
      }

      return result;
   }

   private static Image createSolidImage(int color, int width, int height) {
      int[] pixels = new int[width * height];

      for(int index = 0; index < pixels.length; ++index) {
         pixels[index] = color;
      }

      return Image.createRGBImage(pixels, width, height, true);
   }

   private void writeScoreRequest(byte requestType, DataOutputStream out) throws IOException {
      out.writeByte(requestType);
      EventLog.prepare();
      EventLog.writeTo(out);
      out.writeByte(5);
      out.write(Mid.encodeString(Mid.deviceModel));
      out.write(Mid.encodeString(Mid.appVersion));
      out.writeInt(this.totalScore);
      out.writeInt(levelIndex);
   }

   private boolean readRanking(ByteArrayInputStream stream) throws IOException {
      DataInputStream input = new DataInputStream(stream);
      byte count = input.readByte();
      if (count == 0) {
         entries = new MenuEntry[0];
      }

      if (count != 0) {
         currentRank = input.readInt();
         entries = new MenuEntry[count];

         for(int index = 0; index < entries.length; ++index) {
            entries[index] = new MenuEntry();
            entries[index].rank = input.readInt();
            entries[index].name = Mid.readString(stream);
            byte[] codeBytes = new byte[3];
            input.read(codeBytes);
            entries[index].detail = new String(codeBytes);
            entries[index].score = input.readLong();
            input.readInt();
         }
      }

      return true;
   }

   private int showPrompt(String text) {
      return MenuDialog.showDialog(1, 1, text.toCharArray(), texts[13].toCharArray(), titleFont, this, 96);
   }

   private void waitForRequest(String text, Thread worker) throws Exception {
      MenuDialog.showProgress(text.toCharArray(), texts[13].toCharArray(), titleFont, worker, this);
   }

   private void showMessage(String text) {
      MenuDialog.showDialog(0, 1, text.toCharArray(), texts[13].toCharArray(), titleFont, this, 1);
   }

   private String promptText(String text, int minLength, int maxLength) {
      return MenuDialog.inputText(text.toCharArray(), texts[13].toCharArray(), titleFont, this, minLength, maxLength);
   }

   private static void closeConnection(EventLog request) {
      if (request != null) {
         if (request.response != null) {
            try {
               request.response.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }

         if (request.connection != null) {
            try {
               request.connection.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      System.gc();
   }

   private boolean ensurePlayerName() {
      if (!Mid.playerName.equals("")) {
         return true;
      } else if (this.showPrompt(highscoreLines[2]) == 2) {
         return false;
      } else {
         EventLog request = null;

         failed: {
            try {
               boolean done = false;

               do {
                  if (done) {
                     break failed;
                  }

                  request = new EventLog(3, new ByteArrayOutputStream());
                  Thread worker = new Thread(request);
                  worker.start();
                  this.waitForRequest(highscoreLines[8], worker);
                  if (request.status == 0) {
                     closeConnection(request);
                     return this.askPlayerName();
                  }

                  done = this.handleServerReply(request);
                  closeConnection(request);
               } while(Mid.playerName.equals(""));

               Mid.saveSettings();
               return true;
            } catch (Exception e) {
               this.showMessage("-1: " + highscoreLines[7]);
               closeConnection(request);
               return false;
            }
         }

         closeConnection(request);
         return false;
      }
   }

   private boolean askPlayerName() {
      Mid.pendingName = this.promptText(highscoreLines[5], 3, 14);
      return !Mid.pendingName.equals("") ? this.registerName() : false;
   }

   private boolean registerName() {
      boolean done = false;
      EventLog request = null;

      try {
         while(!done) {
            request = new EventLog(2, new ByteArrayOutputStream());
            Thread worker = new Thread(request);
            request.requestBody.write(Mid.pendingName.getBytes());
            worker.start();
            this.waitForRequest(highscoreLines[6], worker);
            if (request.status == 0) {
               Mid.playerName = Mid.pendingName;
               Mid.saveSettings();
               closeConnection(request);
               return true;
            }

            done = this.handleServerReply(request);
            closeConnection(request);
         }

         closeConnection(request);
         return false;
      } catch (Exception e) {
         this.showMessage("-2: " + highscoreLines[7]);
         closeConnection(request);
         return false;
      }
   }

   private boolean submitScore(byte requestType) {
      if (!this.ensurePlayerName()) {
         return false;
      } else {
         boolean done = false;
         EventLog request = null;

         try {
            while(!done) {
               request = new EventLog(0, new ByteArrayOutputStream());
               Thread worker = new Thread(request);
               DataOutputStream out = new DataOutputStream(request.requestBody);
               this.writeScoreRequest(requestType, out);
               worker.start();
               this.waitForRequest(highscoreLines[6], worker);
               out.close();
               if (request.status == 0) {
                  boolean accepted = this.readRanking(request.response);
                  closeConnection(request);
                  return accepted;
               }

               done = this.handleServerReply(request);
               closeConnection(request);
            }

            closeConnection(request);
            return false;
         } catch (Exception e) {
            this.showMessage("-3: " + highscoreLines[7]);
            closeConnection(request);
            return false;
         }
      }
   }

   private boolean handleServerReply(EventLog reply) throws Exception {
      switch(reply.status) {
      case 1:
         this.showMessage(highscoreLines[9]);
         return true;
      case 2:
         this.showMessage(highscoreLines[10]);
         return !this.askPlayerName();
      case 3:
         Mid.pendingName = Mid.readString(reply.response).toUpperCase();
         if (this.showPrompt(highscoreLines[11] + " " + Mid.pendingName) == 2) {
            return !this.askPlayerName();
         }
         break;
      case 4:
         Mid.playerName = Mid.readString(reply.response).toUpperCase();
         Mid.saveSettings();
         this.showMessage(highscoreLines[13] + " " + Mid.playerName);
         return true;
      case 5:
         this.showMessage(highscoreLines[12]);
         Mid.pendingName = "";
         return true;
      case 6:
         if (this.showPrompt(String.valueOf((byte)reply.response.read()) + ": " + highscoreLines[7] + ". " + highscoreLines[14]) != 2) {
            break;
         }

         return true;
      default:
         if (this.showPrompt(highscoreLines[7] + ". " + highscoreLines[14]) == 2) {
            return true;
         }
      }

      return false;
   }

   private static void openPlatformUrl() throws Exception {
      int productId = Integer.parseInt(Mid.productCode.substring(0, 3));
      byte[] productBytes = hexToBytes(Mid.productCode.substring(3));
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      out.writeShort(productId);
      out.write(productBytes);
      out.write(128);
      out.write(1);
      out.writeInt(1001);
      String payload = Mid.formatPayload(Mid.encodePayload(buffer.toByteArray()), false);
      Mid.instance.platformRequest(Mid.serviceUrl + "?dat=" + payload);
      gameRunning = false;
   }

   private static byte[] hexToBytes(String hex) {
      byte[] bytes = new byte[hex.length() / 2];

      for(int index = 0; index < bytes.length; ++index) {
         bytes[index] = (byte)Integer.parseInt(hex.substring(index * 2, index * 2 + 2), 16);
      }

      return bytes;
   }

   private void updateRival() {
      int previousTarget = -1;
      if(levelTypes[levelIndex] == 1) {
         if(rivalTarget != -1) {
            // Can positions are 16.16 fixed point, so this is the pixel offset from the camera.
            // The bounds are the 352x416 screen plus a 32 px margin.
            int screenX = trashCans[rivalTarget * 3] - cameraPos[0] >> 16;
            int screenY = trashCans[rivalTarget * 3 + 1] - cameraPos[1] >> 16;
            if(screenX >= -32 && screenX <= 384 && screenY >= -32 && screenY <= 448) {
               // Once the target can is on screen, its pixel position becomes the new origin for
               // the search. previousTarget keeps that same can from being picked again right
               // away.
               rivalPos[0] = trashCans[rivalTarget * 3] >> 16;
               rivalPos[1] = trashCans[rivalTarget * 3 + 1] >> 16;
               previousTarget = rivalTarget;
               rivalTarget = -1;
            }
         }

         if(rivalTarget == -1) {
            // pick the nearest remaining can as the next target
            int bestDistance = 41156608;
            for(int can = 0; can < 50; ++can) {
               // Each can takes 3 ints: x, y and a state, where -1 marks an empty slot.
               if(trashCans[can * 3 + 2] != -1 && can != previousTarget) {
                  int dx = abs((trashCans[can * 3] >> 16) - rivalPos[0]);
                  int dy = abs((trashCans[can * 3 + 1] >> 16) - rivalPos[1]);
                  if(dx * dx + dy * dy < bestDistance) {
                     bestDistance = dx * dx + dy * dy;
                     rivalTarget = can;
                     // For example, dx 200 and dy 130 give (3 + 2) times the level's bonus factor.
                     rivalTimer = (dx / 64 + dy / 64) * rivalPace[levelIndex];
                  }
               }
            }
            return;
         }
      } else if(levelTypes[levelIndex] == 2) {
         // Sine is negated because screen y grows downward. rivalPos is 16.16 here, as the >> 16
         // below shows.
         rivalPos[1] = (int)(rivalPos[1] + (rivalSpeed * -sinDegrees(rivalHeading) << 11 >> sineShift));
         rivalPos[0] = (int)(rivalPos[0] + (rivalSpeed * cosDegrees(rivalHeading) << 11 >> sineShift));
         if(playPhase == 1) {
            // While racing (playPhase 1) rivalSpeed rises by 32 up to the track maximum. In phases
            // 2 and 3 it falls by 16 down to 0.
            rivalSpeed = Math.min(rivalTopSpeeds[track], rivalSpeed + 32);
         } else if(playPhase == 3 || playPhase == 2) {
            rivalSpeed = Math.max(0, rivalSpeed - 16);
         }

         // Adding 360 keeps the value non-negative before %, because Java's % keeps the sign of
         // the dividend. This holds only while turnRate stays under 360.
         rivalHeading = (rivalHeading + 360 + rivalTurn * Game.turnRate) % 360;
         // Turning stops only on an exact match, so a target heading must be reachable in whole
         // turnRate steps from the current heading.
         if(rivalHeading == rivalTargetHeading) {
            rivalTurn = 0;
         }

         int x = rivalPos[0] >> 16;
         int y = rivalPos[1] >> 16;
         // The map is 6 blocks wide and 11 tall, each block 512 px, and the modulo wraps it in
         // both axes. For example, x 1100 and y 600 give row 1, column 2, so index 8.
         short tile = cellBlocks[y / 512 % 11 * 6 + x / 512 % 6];
         // This is the 64 px cell inside the block on an 8x8 grid, giving 0..63. An object acts
         // only when it shares this cell with the can.
         int cell = y / 64 % 8 * 8 + x / 64 % 8;
         int entryCount = cellData[tile].length / 7;
         int turnFound = 0;

         for(int object = 0; object < entryCount; ++object) {
            // The low nibble of byte 4 is the object type. Type 6 sets the turn target, and only
            // the first matching one per update is used.
            if((cellData[tile][object * 7 + 4] & 0xf) == 6 && turnFound == 0) {
               // The hi byte is signed and multiplied by 256, while the lo byte goes through (b +
               // 256) % 256 to map it to 0..255. For example, hi 2 and lo -16 give 512 + 240 =
               // 752.
               int objectX = cellData[tile][object * 7] * 256 + (cellData[tile][object * 7 + 1] + 256) % 256;
               int objectY = cellData[tile][object * 7 + 2] * 256 + (cellData[tile][object * 7 + 3] + 256) % 256;
               if(cell == objectY / 64 % 8 * 8 + objectX / 64 % 8) {
                  // (b * 90) >> 1 is b * 45, so the direction byte counts in 45 degree steps. For
                  // example, 2 gives 90.
                  rivalTargetHeading = cellData[tile][object * 7 + 6] * 90 >> 1;
                  int wanted = rivalTargetHeading;
                  int current = rivalHeading;
                  // These lines handle the 0/360 seam so the turn takes the short way round. For
                  // example, heading 315 toward 0 becomes 315 toward 360, so the direction is +1.
                  if(wanted == 0 && current > 180) {
                     wanted = 360;
                  } else if(current == 0 && wanted == 270) {
                     current = 360;
                  }

                  if(current != wanted) {
                     rivalTurn = (wanted - current) / abs(wanted - current);
                  }

                  turnFound = 1;
               }
            } else if((cellData[tile][object * 7 + 4] & 0xf) == 7 && (cellData[tile][object * 7 + 4] >> 4 & 0xf) == levelIndex
                  && (cellData[tile][object * 7 + 6] & 1) == 1 && playPhase == 1) {
               int objectX = cellData[tile][object * 7] * 256 + (cellData[tile][object * 7 + 1] + 256) % 256;
               int objectY = cellData[tile][object * 7 + 2] * 256 + (cellData[tile][object * 7 + 3] + 256) % 256;
               if(cell == objectY / 64 % 8 * 8 + objectX / 64 % 8) {
                  wrecked = false;
                  showMessage(1, (byte)0, (byte)0, texts[80]);
                  onLevelLost();
               }
            }
         }
      }
   }

   private void paintRace(Graphics graphics) {
      graphics.setClip(0, 0, 352, 416);
      drawMap(graphics);
      drawNearbyObjects(graphics);
      drawTrucks(graphics);
      // The clip is reset again so the HUD and overlays cover the whole screen, whatever clip the
      // map painting left.
      graphics.setClip(0, 0, 352, 416);
      this.paintHud(graphics);
      Game.getInstance().render(graphics);
      paintMessage(graphics);
      if(playPhase == 1) {
         drawSymmetricBar(graphics, 341, 410, 5, false, -1);
      }

      switch(playPhase) {
      case 0:
         if(this.countdown < 50) {
            int x = 176;
            // Each digit shows for 10 ticks. For example, countdown 45 gives frame 3, and below 16
            // frames 4..7 cycle.
            int frame = this.countdown / 10 - 1;
            if(this.countdown < 16) {
               frame = 4 + (15 - this.countdown) % 4;
            }

            if(this.countdown % 10 > 7 && this.countdown > 10) {
               // The digit slides out to the left over the last 2 ticks of each ten. For example,
               // countdown 39 gives x = 176 - 2 * 88 = 0.
               x = 176 - (this.countdown % 10 - 7) * 176 / 2;
            } else if(this.countdown % 10 < 2 && this.countdown >= 20) {
               // The next digit slides in from the right. For example, countdown 30 gives x = 352.
               x = 176 + (2 - this.countdown % 10) * 176 / 2;
            }

            countdownSprite.drawFrame(graphics, frame, x, 208, 0);
         }

         drawTransition(graphics, true, 70, 2);
         return;
      case 2:
         drawTransition(graphics, false, 10, 2);
         return;
      case 3:
         drawTransition(graphics, false, 10, 2);
         return;
      case 4:
         graphics.setClip(0, 0, 352, 416);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 352, borderImage.getHeight());
         graphics.fillRect(0, 416 - borderImage.getHeight(), 352, borderImage.getHeight());

         for(int y = 0; y < 416; y += borderImage.getHeight()) {
            // The border image is tiled down the full screen height.
            graphics.drawImage(borderImage, 0, y, Graphics.TOP | Graphics.LEFT);
         }

         titleFont.setStyle(1);
         titleFont.drawStringInBox(graphics, texts[menuState], 0, 0, 352, 40, Graphics.VCENTER | Graphics.HCENTER);
         this.paintItems(graphics);
         drawSoftKeys(graphics, 1);
         graphics.setColor(-8947849);
         graphics.drawLine(0, borderImage.getHeight(), 352, borderImage.getHeight());
         graphics.drawLine(0, 416 - borderImage.getHeight(), 352, 416 - borderImage.getHeight());
         break;
      default:
         break;
      }
   }

   private void paintHelpPage(Graphics graphics, int page) {
      graphics.setColor(-16777216);
      graphics.fillRect(0, 0, 352, 416);
      int textTop = 0;
      int textBase = 0;
      smallFont.drawString(graphics, texts[55], 2, 396, Graphics.VCENTER | Graphics.LEFT);
      smallFont.drawString(graphics, texts[56], 350, 396, Graphics.VCENTER | Graphics.RIGHT);
      if(storyImages != null && storyImages[this.storyPage] != null) {
         graphics.drawImage(storyImages[this.storyPage], 0, 10, Graphics.TOP | Graphics.LEFT);
         textTop = 208;
      }

      if(page == 0 && this.storyPage == 1) {
         // This toggles on every paint, so the bar overlay flashes on alternate frames, but only
         // on page 0, image 1.
         this.blinkOn = !this.blinkOn;
         if(this.blinkOn) {
            graphics.setClip(0, 10, storyImages[this.storyPage].getWidth(), storyImages[this.storyPage].getHeight());

            for(int y = 0; y < storyImages[this.storyPage].getHeight(); y += this.barImage.getHeight()) {
               graphics.drawImage(this.barImage, 0, y + 10, Graphics.TOP | Graphics.LEFT);
            }

            graphics.setClip(0, 0, 352, 416);
         }
      }

      switch(page) {
      case 0:
         textBase = 85;
         break;
      case 1:
         textBase = 88;
         break;
      default:
         break;
      }

      // Help texts start at 85 for page 0 and 88 for page 1, offset by storyPage.
      int textIndex = textBase + this.storyPage;
      short[][] lines = smallFont.wrapLines(texts[textIndex].toCharArray(), 352);
      smallFont.drawWrapped(graphics, texts[textIndex].toCharArray(), 0, textTop, 352, 416 - textTop, Graphics.VCENTER | Graphics.HCENTER, lines);
   }

   // formats a non-negative number with leading zeros to the given digit count
   private static String padNumber(int value, int digits) {
      int divisor = 1;

      for(int i = 1; i < digits; ++i) {
         divisor *= 10;
      }

      String text = "";

      for(; divisor > 1; divisor /= 10) {
         text = text + value / divisor;
         value %= divisor;
      }

      return text + value;
   }

   private void paintHud(Graphics graphics) {
      hudSprite.drawFrame(graphics, 0, Mid.hudLayout[0], Mid.hudLayout[1], 0, Graphics.TOP | Graphics.LEFT);
      int bars;
      if(Game.getInstance().getHealth() == 0) {
         bars = 0;
      } else {
         // Any nonzero gauge shows at least one bar. For example, 500 gives 500 * 13 / 1000 + 1 =
         // 7, and anything from 924 up fills all 13.
         bars = Math.min(13, Game.getInstance().getHealth() * 13 / 1000 + 1);
      }

      for(int bar = 0; bar < bars; ++bar) {
         // Bars 0..4 use frame 3, 5..8 frame 4 and 9..12 frame 5. Unfilled slots use frame 10, and
         // bars are 5 px apart.
         int frame = 3;
         if(bar > 8) {
            frame = 5;
         } else if(bar > 4) {
            frame = 4;
         }
         hudSprite.drawFrame(graphics, frame, Mid.hudLayout[2] + bar * 5, Mid.hudLayout[3], 0, Graphics.TOP | Graphics.LEFT);
      }

      for(int bar = bars; bar < 13; ++bar) {
         hudSprite.drawFrame(graphics, 10, Mid.hudLayout[2] + bar * 5, Mid.hudLayout[3], 0, Graphics.TOP | Graphics.LEFT);
      }

      if(levelTypes[levelIndex] == 0) {
         hudSprite.drawFrame(graphics, 1, Mid.hudLayout[4], Mid.hudLayout[5], 0, Graphics.TOP | Graphics.LEFT);
         String text = padNumber(Game.getInstance().getLoad(), 2) + "/" + padNumber(Math.max(0, levelTargets[levelIndex] - this.unloaded), 2);
         numberFont.drawString(graphics, text, Mid.hudLayout[6], Mid.hudLayout[7], Graphics.TOP | Graphics.LEFT);
      } else if(levelTypes[levelIndex] == 1) {
         String text = padNumber(Game.getInstance().getLoad(), 2);
         hudSprite.drawFrame(graphics, 7, Mid.hudLayout[20], Mid.hudLayout[21], 0, Graphics.TOP | Graphics.LEFT);
         numberFont.drawString(graphics, text, Mid.hudLayout[22], Mid.hudLayout[23], Graphics.TOP | Graphics.LEFT);
         String bonusText = padNumber(rivalLoad, 2);
         hudSprite.drawFrame(graphics, 8, Mid.hudLayout[24], Mid.hudLayout[25], 0, Graphics.TOP | Graphics.LEFT);
         numberFont.drawString(graphics, bonusText, Mid.hudLayout[26], Mid.hudLayout[27], Graphics.TOP | Graphics.LEFT);
      }

      if(levelTypes[levelIndex] != 2) {
         hudSprite.drawFrame(graphics, 6, Mid.hudLayout[12], Mid.hudLayout[13], 0, Graphics.TOP | Graphics.LEFT);
         String text = padNumber(this.levelScore, 7);
         numberFont.drawString(graphics, text, Mid.hudLayout[14], Mid.hudLayout[15], Graphics.TOP | Graphics.LEFT);
         hudSprite.drawFrame(graphics, 2, Mid.hudLayout[8], Mid.hudLayout[9], 0, Graphics.TOP | Graphics.LEFT);
         // The value is the level time before the start, the running countdown while racing, and 0
         // once finished (states 2 and 3).
         String timeText = padNumber(playPhase == 0?levelTimes[levelIndex]:(playPhase != 2 && playPhase != 3?this.countdown:0), 4);
         // Within the last 10 ticks the time is drawn every frame in the alternate font. From 11
         // to 30 it switches only on even ticks, which makes it flash.
         if(playPhase == 1 && (this.countdown <= 10 || this.countdown <= 30 && this.countdown % 2 == 0)) {
            redNumberFont.drawString(graphics, timeText, Mid.hudLayout[10], Mid.hudLayout[11], Graphics.TOP | Graphics.LEFT);
         } else {
            numberFont.drawString(graphics, timeText, Mid.hudLayout[10], Mid.hudLayout[11], Graphics.TOP | Graphics.LEFT);
         }
      }

      this.paintRadar(graphics);
   }

   private void paintRadar(Graphics graphics) {
      // The parity of this value switches the dot size between 2 and 4 every 640 time units.
      int blink = (int)(currentTime / 640L);
      hudSprite.drawFrame(graphics, 9, Mid.radarOrigin[0], Mid.radarOrigin[1], 0, Graphics.VCENTER | Graphics.HCENTER);
      graphics.setColor(65535);
      graphics.fillRect(Mid.radarOrigin[0] - (1 + blink % 2), Mid.radarOrigin[1] - (1 + blink % 2), 2 + 2 * (blink % 2), 2 + 2 * (blink % 2));
      if(levelTypes[levelIndex] != 2) {
         graphics.setColor(-13312);

         for(int can = 0; trashCans != null && can < 50; ++can) {
            if(trashCans[can * 3 + 2] != -1) {
               // Fixed-point difference >> 16 gives pixels, and / 16 scales to the radar, clamped
               // to a radius of 28.
               fillDot(graphics, (trashCans[can * 3] - Game.getInstance().position[0] >> 16) / 16, (trashCans[can * 3 + 1] - Game.getInstance().position[1] >> 16) / 16, 28, 2 + 2 * (blink % 2));
            }
         }

         if(levelTypes[levelIndex] == 0) {
            if(Game.getInstance().getLoad() > 0) {
               graphics.setColor(16711935);

               for(int dump = 0; dump < dumpCount; ++dump) {
                  // dumps hold pixel coordinates, unlike the fixed-point can positions,
                  // so only the player position is shifted.
                  fillDot(graphics, (dumps[dump * 3] - (Game.getInstance().position[0] >> 16)) / 16, (dumps[dump * 3 + 1] - (Game.getInstance().position[1] >> 16)) / 16, 28, 3 + 2 * (blink % 2));
               }
               return;
            }
         }
      } else {
         graphics.setColor(-16759553);
         fillDot(graphics, (rivalPos[0] - Game.getInstance().position[0] >> 16) / 16, (rivalPos[1] - Game.getInstance().position[1] >> 16) / 16, 28, 2 + 2 * (blink % 2));
         graphics.setColor(-65536);
         // The final checkpoint is drawn white instead of red. The one after the current
         // checkpoint is drawn in a third colour.
         if(checkpointIndex == checkpointCounts[track] - 1) {
            graphics.setColor(-1);
         }

         if(checkpointIndex < checkpointCounts[track]) {
            fillDot(graphics, (checkpointPos[checkpointIndex << 1] - Game.getInstance().position[0] >> 16) / 16, (checkpointPos[(checkpointIndex << 1) + 1] - Game.getInstance().position[1] >> 16) / 16, 28, 2 + 2 * (blink % 2));
         }

         if(checkpointIndex < checkpointCounts[track] - 1) {
            graphics.setColor(7798784);
            fillDot(graphics, (checkpointPos[(checkpointIndex << 1) + 2] - Game.getInstance().position[0] >> 16) / 16, (checkpointPos[(checkpointIndex << 1) + 3] - Game.getInstance().position[1] >> 16) / 16, 28, 2 + 2 * (blink % 2));
         }
      }
   }

   // draws a radar dot, clamped to the radar's radius
   private static void fillDot(Graphics graphics, int dx, int dy, int radius, int size) {
      int distanceSquared;
      if((distanceSquared = dx * dx + dy * dy) > radius * radius) {
         int length = (int)isqrt(distanceSquared);
         // length is greater than radius here, so it is never zero.
         dx = dx * radius / length;
         dy = dy * radius / length;
      }

      int x = Mid.radarOrigin[0] + dx;
      int y = Mid.radarOrigin[1] + dy;
      graphics.fillRect(x - size / 2, y - size / 2, size, size);
   }

   // integer square root, one result bit per step
   private static long isqrt(long value) {
      long root = 0L;
      long bit = 32768L;
      long shift = 15L;

      do {
         long currentShift = shift;
         shift = currentShift - 1L;
         long trial;
         // The trial is (2 * root + bit) * bit, written as a shift since bit is 2^shift. It is the
         // growth of root squared when bit is added.
         if(value >= (trial = (root << 1) + bit << (int)currentShift)) {
            root += bit;
            value -= trial;
         }
      } while((bit >>= 1) > 0L);

      return root;
   }

   private void paintTrashCans(Graphics graphics) {
      for(int can = 0; can < 50; ++can) {
         if(trashCans[can * 3 + 2] != -1) {
            int x = trashCans[can * 3] - cameraPos[0] >> 16;
            int y = trashCans[can * 3 + 1] - cameraPos[1] >> 16;
            if(x >= -32 && x <= 384 && y >= -32 && y <= 448) {
               trashCanSprite.drawAnimation(graphics, 0, currentTime, x, y, 0, true);
               int dx = abs(trashCans[can * 3] - Game.getInstance().position[0]) >> 16;
               int dy = abs(trashCans[can * 3 + 1] - Game.getInstance().position[1]) >> 16;
               if(dx <= 128 && dy <= 128 && cargoState == 0) {
                  queueHint(2);
               }

               // The state field counts the extra animation layers drawn over animation 0.
               for(int layer = 0; layer < trashCans[can * 3 + 2]; ++layer) {
                  trashCanSprite.drawAnimation(graphics, layer + 1, currentTime, x, y, 0, true);
               }
            }
         }
      }

      if(Game.getInstance().getLoad() > 0 && levelTypes[levelIndex] == 0) {
         int cameraX = cameraPos[0] >> 16;
         int cameraY = cameraPos[1] >> 16;
         dumpHue += dumpHueStep;
         // The hue bounces between 0 and 180. It reverses only on an exact hit, so dumpHueStep must
         // divide the distance from the start.
         if(dumpHue == 0 || dumpHue == 180) {
            dumpHueStep = -dumpHueStep;
         }

         graphics.setColor(ColorWheel.fromHsv(dumpHue, 100, 100));

         for(int dump = 0; dump < dumpCount; ++dump) {
            int x = dumps[dump * 3] - cameraX;
            int y = dumps[dump * 3 + 1] - cameraY;
            // The inset cycles 0..31, so each ring shrinks from 64 px to 2 px and then restarts.
            int insetX = (int)(currentTime * 3L / 80L) % 32;
            int insetY = (int)(currentTime * 3L / 80L) % 32;
            if(x >= -64 && x < 352 && y >= -64 && y < 416) {
               graphics.drawArc(x + insetX, y + insetY, 64 - (insetX << 1), 64 - (insetY << 1), 0, 360);
            }
         }
      }
   }

   private void paintPickups(Graphics graphics) {
      for(int pickup = 0; pickup < 15; ++pickup) {
         if(pickups[pickup * 3 + 2] != -1) {
            int x = pickups[pickup * 3] - cameraPos[0] >> 16;
            int y = pickups[pickup * 3 + 1] - cameraPos[1] >> 16;
            if(x >= -32 && x <= 384 && y >= -32 && y <= 448) {
               // Only states up to 4 are drawn. The state picks the frame drawn 17 px above the
               // pickup.
               if(pickups[pickup * 3 + 2] <= 4) {
                  powerUpSprite.drawAnimation(graphics, 0, currentTime, x, y, 0, true);
                  powerUpSprite.drawFrame(graphics, 2 + pickups[pickup * 3 + 2], x, y - 17, 0, Graphics.VCENTER | Graphics.HCENTER);
                  powerUpSprite.drawAnimation(graphics, 1, currentTime, x, y, 0, true);
                  int dx = abs(pickups[pickup * 3] - Game.getInstance().position[0]) >> 16;
                  int dy = abs(pickups[pickup * 3 + 1] - Game.getInstance().position[1]) >> 16;
                  if(dx <= 128 && dy <= 128 && cargoState == 0) {
                     queueHint(12);
                  }
               }
            }
         }
      }
   }

   private void paintCars(Graphics graphics) {
      for(int car = 0; car < 15; ++car) {
         if(cars[car * 3 + 2] != -1) {
            int x = cars[car * 3] - cameraPos[0] >> 16;
            int y = cars[car * 3 + 1] - cameraPos[1] >> 16;
            if(x >= -16 && x <= 368 && y >= -16 && y <= 432) {
               // The packed word holds bits 0..2 for direction, 8..9 for the sheet and 10..12 for
               // the palette.
               int sheet = cars[car * 3 + 2] >> 8 & 3;
               int palette = cars[car * 3 + 2] >> 10 & 7;
               int direction = cars[car * 3 + 2] & 7;
               int transform = 0;
               int frame = direction;
               // directions 4..7 reuse mirrored frames
               if(direction >= 4) {
                  transform = Sprite.TRANS_MIRROR;
                  frame = 8 - direction;
               }

               carSprites[sheet].setPalette(palette);
               carSprites[sheet].drawAnimation(graphics, frame, currentTime, x, y, transform, true);
               int dx = abs(cars[car * 3] - Game.getInstance().position[0]) >> 16;
               int dy = abs(cars[car * 3 + 1] - Game.getInstance().position[1]) >> 16;
               if(dx <= 128 && dy <= 128 && cargoState == 0) {
                  queueHint(10);
               }
            }
         }
      }
   }

   private static void paintMessage(Graphics graphics) {
      int offset = 0;
      if(messageStage == 1) {
         if(messageStyle == 0) {
            Math.min(0, 128 - 128 * messageTicks / 5);
         } else {
            Math.max(352, 352 + 128 * (messageTicks - 5) / 5);
         }
      }

      if(messageStage == 2 && messageText != null) {
         graphics.setColor(-1127237);
         // messageBox selects the message box from the position and size tables.
         int x = Mid.messageX[messageBox];
         int y = Mid.messageY[messageBox];
         graphics.fillRect(x, y, Mid.messageWidths[messageBox], Mid.messageHeights[messageBox]);
         int textX = Mid.messageX[messageBox];
         if(messageStyle == 1 && messageBox == 0) {
            textX = 0;
         }

         short[][] lines = smallMaroonFont.wrapLines(messageText.toCharArray(), Mid.messageWidths[messageBox]);
         smallMaroonFont.drawWrapped(graphics, messageText.toCharArray(), textX, y, Mid.messageWidths[messageBox], Mid.messageHeights[messageBox], Graphics.VCENTER | Graphics.HCENTER, lines);
      }
   }
}
