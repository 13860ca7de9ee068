/*
 * Checks the map and text tables the game loads, by calling GameCanvas's static loaders and tile
 * lookups through Play.call and reading the static arrays they fill. loadMaps runs once before all
 * the tests, so every test reads the same tables. Coordinates are world pixels, with cell 32 at
 * (1024, 2560). Tiles are 16 px and sub-cells 64 px, as the offsets below show.
 */
package game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import z.playw.trashracer.Mid;

/** The shipped map and text files as the game reads them (layout: notes/map-layout.md). */
public class MapDataTest {
   /** World origin of the main cell 32. */
   private static final int X = 1024, Y = 2560;

   @BeforeClass
   public static void loadMaps() throws Exception {
      // A null target calls a static method; loadMaps fills every table the other tests read.
      Play.call(null, "loadMaps");
   }

   private static int tile(int x, int y, int layer) throws Exception {
      // getTileValue returns a Short. Per the tests below, layer 0 is the ground tile, layer 1 the
      // bushes, layer 2 the terrain code, and any other layer gives -1.
      return ((Short) Play.call(null, "getTileValue", x, y, layer)).intValue();
   }

   @Test
   public void loadMapsFillsEveryTable() {
      assertEquals(208, GameCanvas.tileCodes.length);
      assertEquals(7, GameCanvas.subCellTiles.length);
      assertEquals(1, GameCanvas.overlaySubCellTiles.length);
      assertEquals(5, GameCanvas.blockSubCells.length);
      assertEquals(91 * 7, GameCanvas.cellData[1].length);
      assertEquals(2, GameCanvas.overlayBlockSubCells.length);
      short[] blocks = new short[66], overlays = new short[66];
      // Only the nine cells around 32, a 3 by 3 block in rows of six, hold blocks; the other cells
      // of the 66 stay 0. Cell 32 uses overlay 1 and its neighbours use overlay 2.
      int[] cells = {25, 26, 27, 31, 32, 33, 37, 38, 39}, kinds = {2, 3, 4, 4, 1, 3, 3, 2, 4};
      for (int i = 0; i < cells.length; i++) {
         blocks[cells[i]] = (short) kinds[i];
         overlays[cells[i]] = (short) (cells[i] == 32 ? 1 : 2);
      }
      assertArrayEquals(blocks, GameCanvas.cellBlocks);
      assertArrayEquals(overlays, GameCanvas.cellOverlayBlocks);
      int[][] starts = {{1376, 3000, 0}, {1184, 2656, 1}, {1416, 2920, 0}};
      for (int level = 0; level < 15; level++) {
         // levelTypes picks one of three start triples for each level, and levelStartPositions
         // stores three ints per level.
         int[] start = starts[GameCanvas.levelTypes[level]];
         for (int i = 0; i < 3; i++) {
            assertEquals("level " + level, start[i], GameCanvas.levelStartPositions[level * 3 + i]);
         }
      }
      // the one dump, snapped to its sub-cell (5,5) and moved to the world position of cell 32
      assertEquals(1, GameCanvas.dumpCount);
      // Sub-cell (5,5) at 64 px per sub-cell puts the dump 320 px past the cell origin on both
      // axes.
      assertEquals(X + 320, GameCanvas.dumps[0]);
      assertEquals(Y + 320, GameCanvas.dumps[1]);
   }

   @Test
   public void textFilesGiveOneEntryPerLineWithCaretAsLineBreak() throws Exception {
      for (String language : Mid.languageCodes) {
         // Each line of the named resource becomes one entry, and a caret becomes a line break, as
         // entry 20 shows; a file that is not there gives null.
         String[] texts = (String[]) Play.call(null, "loadTextLines", "lang" + language + ".dat");
         assertEquals(100, texts.length);
         assertEquals(15, ((String[]) Play.call(null, "loadTextLines", "highscores" + language + ".dat")).length);
      }
      assertEquals("Start a new game?\nSaved progress\nwill be lost.", ((String[]) Play.call(null, "loadTextLines", "langen.dat"))[20]);
      assertNull(Play.call(null, "loadTextLines", "langxx.dat"));
   }

   @Test
   public void tileValueLayersClampAndWrap() throws Exception {
      // grass sub-cell (0,0): ground tile 1, terrain code 3, bush only in its middle 2x2 tiles
      assertEquals(1, tile(X + 4, Y + 4, 0));
      assertEquals(3, tile(X + 4, Y + 4, 2));
      assertEquals(0, tile(X + 4, Y + 4, 1));
      // With 16 px tiles, 24 and 47 fall in the second and third tiles, which hold the bush; 48
      // falls in the fourth, which does not.
      assertEquals(1, tile(X + 24, Y + 24, 1));
      assertEquals(1, tile(X + 47, Y + 16, 1));
      assertEquals(0, tile(X + 48, Y + 16, 1));
      // sand tile 2 has code 1
      assertEquals(2, tile(X + 140, Y + 10, 0));
      assertEquals(1, tile(X + 140, Y + 10, 2));
      // the wall tiles of sub-cell (2,2), road around them
      assertEquals(5, tile(X + 144, Y + 144, 2));
      assertEquals(5, tile(X + 175, Y + 175, 2));
      assertEquals(0, tile(X + 143, Y + 150, 2));
      assertEquals(0, tile(X + 150, Y + 176, 2));
      assertEquals(0, tile(1376, 3000, 2));
      // the bushes of the neighbour cells (cell 25 = column 1, row 4)
      assertEquals(1, tile(512 + 64 + 24, 2048 + 64 + 24, 1));
      // negative coordinates clamp to 0, coordinates past the map wrap
      assertEquals(tile(0, 0, 0), tile(-700, -700, 0));
      // x -1 clamps to 0, so it gives the same code as x 0.
      assertEquals(tile(0, 20, 2), tile(-1, 20, 2));
      // The map repeats every 3072 px across and 5632 px down, so adding these periods, even three
      // across, lands on the same wall or bush tile.
      assertEquals(5, tile(X + 150 + 3072, Y + 150 + 5632, 2));
      assertEquals(1, tile(X + 24 + 3 * 3072, Y + 24 + 5632, 1));
      assertEquals(-1, tile(X, Y, 3));
   }

   private static void camera(int x, int y, boolean snap) throws Exception {
      Game.getInstance().place(x, y, 0, 0);
      // updateCamera follows the truck position set by place. With snap true it jumps straight to
      // the target; with snap false it steps toward it.
      Play.call(null, "updateCamera", snap);
   }

   private static void assertCamera(int x, int y) {
      assertEquals(x << 16, GameCanvas.cameraPos[0]);
      assertEquals(y << 16, GameCanvas.cameraPos[1]);
   }

   @Test
   public void cameraIsClampedToTheMapAndMovesAtMost16PxUnlessSnapped() throws Exception {
      camera(1376, 3000, true);
      // The target is the truck position less (176, 208). From (1200, 2792) toward (1300, 2752),
      // each call moves at most 16 px per axis: the first gives 1216 and 2776, and six more give
      // 1300 and 2752.
      assertCamera(1376 - 176, 3000 - 208);
      camera(1476, 2960, false);
      assertCamera(1216, 2776);
      for (int i = 0; i < 6; i++) camera(1476, 2960, false);
      assertCamera(1300, 2752);
      camera(50, 60, false);
      // A distant target still moves the camera only 16 px, to 1300-16 and 2752-16. A snap clamps
      // to 0, and near the far corner a snap clamps to (2720, 5216).
      assertCamera(1284, 2736);
      camera(50, 60, true);
      assertCamera(0, 0);
      camera(3060, 5620, true);
      assertCamera(2720, 5216);
   }
}
