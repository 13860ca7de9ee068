/*
 * Tests the list layout, scrolling and menu stack of GameCanvas by calling its private methods
 * through Play.call and reading its fields through Device, on a canvas with no game loop running.
 * list builds a list of equal rows in AREA. scroll sends one key and then checks that the focused
 * row lies fully inside the viewport. All tests share one canvas, and each builds its own list or
 * menus first.
 */
package game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Menu list scrolling and the menu stack, on a canvas without its game loop. */
public class MenuRulesTest {
   /**
    * Given as x, y, width and height. The viewport is inset 8 px at top and bottom, giving top 48
    * and height 320.
    */
   private static final int[] AREA = {0, 40, 352, 336};
   private static final int DOWN = 0, UP = 1;
   private static GameCanvas canvas;

   @BeforeClass
   public static void setUp() throws Exception {
      canvas = Device.canvas();
   }

   private static int get(String field) throws Exception {
      return Device.getInt(canvas, field);
   }

   private static void list(int rows, int height, int gap, int mode) throws Exception {
      int[] heights = new int[rows];
      java.util.Arrays.fill(heights, height);
      // Mode 0 moves a focus from row to row; mode 1 scrolls the content freely.
      Play.call(canvas, "configureList", 0, AREA, heights, gap, mode == 0, mode, 0, -1, null);
   }

   /** Scrolls once and returns the focus, after checking the focused row lies inside the viewport. */
   private static int scroll(int key) throws Exception {
      Play.call(canvas, "handleScroll", key);
      int focus = get("focusIndex"), top = get("listTop"), height = get("listHeight"), gap = get("rowGap");
      int[] heights = (int[]) Device.get(canvas, "itemHeights");
      int y = get("firstRowY");
      // The top of the focused row is firstRowY plus the height and gap of every earlier row.
      for (int i = 0; i < focus; i++) y += heights[i] + gap;
      assertTrue("row " + focus + " at " + y, y >= top && y + heights[focus] <= top + height);
      return focus;
   }

   @Test
   public void focusWrapsAndALongListKeepsTheFocusedRowInView() throws Exception {
      list(12, 40, 8, 0);
      assertTrue((Boolean) Device.get(canvas, "canScroll"));
      int first = get("firstRowY");
      // Twelve DOWN presses wrap the focus from 11 back to 0 and leave the list at its start. One
      // UP then jumps to row 11, which forces the list to scroll.
      for (int i = 1; i <= 12; i++) assertEquals(i % 12, scroll(DOWN));
      assertEquals(first, get("firstRowY"));
      assertEquals(11, scroll(UP));
      assertNotEquals(first, get("firstRowY"));
      for (int i = 10; i >= 0; i--) assertEquals(i, scroll(UP));
      assertEquals(first, get("firstRowY"));
   }

   @Test
   public void aListThatFitsIsCentredAndDoesNotScroll() throws Exception {
      list(3, 40, 8, 0);
      assertFalse((Boolean) Device.get(canvas, "canScroll"));
      // viewport: top 40 + 8, height 336 - 16; content 3 * 40 + 2 * 8
      int centred = 48 + (320 - 136) / 2;
      assertEquals(centred, get("firstRowY"));
      assertEquals(2, scroll(UP));
      assertEquals(0, scroll(DOWN));
      assertEquals(centred, get("firstRowY"));
   }

   @Test
   public void freeScrollingMovesBy16PxWithinTheContent() throws Exception {
      list(15, 34, 0, 1);
      assertEquals(48, get("firstRowY"));
      Play.call(canvas, "handleScroll", DOWN);
      // Each key moves the content 16 px, from 48 to 32. Content of 15 * 34 = 510 px stops at 48 +
      // 320 - 510 = -142, and scrolling up stops at 48.
      assertEquals(32, get("firstRowY"));
      for (int i = 0; i < 20; i++) Play.call(canvas, "handleScroll", DOWN);
      assertEquals(48 + 320 - 15 * 34, get("firstRowY"));
      for (int i = 0; i < 20; i++) Play.call(canvas, "handleScroll", UP);
      assertEquals(48, get("firstRowY"));
   }

   private static void menu(int menu, int flags) throws Exception {
      Play.call(canvas, "changeMenu", (byte) menu, (byte) flags);
   }

   @Test
   public void menuStackRestoresMenuFlagsFocusAndScroll() throws Exception {
      short[] menu7 = GameCanvas.menuItemTables[7];
      // Menu 7 gets a 30-item table so it can scroll; the finally block puts the real table back
      // for the other tests.
      GameCanvas.menuItemTables[7] = new short[30];
      try {
         menu(7, 0x2);
         for (int i = 0; i < 20; i++) Play.call(canvas, "handleScroll", DOWN);
         int scrolled = get("firstRowY");
         // Flag 0x4 saves the current menu's flags, focus and scroll on the stack. The switch with
         // 0x8 added leaves the index at 0, so two pops return to menu 1 and then to menu 7 with
         // everything restored.
         menu(1, 0x4);
         assertEquals(0, canvas.menuStackTop);
         Play.call(canvas, "handleScroll", DOWN);
         menu(2, 0x4 | 0x8);
         menu(2, 0x4);
         assertEquals(1, canvas.menuStackTop);
         Play.call(canvas, "popMenu");
         assertEquals(1, GameCanvas.menuState);
         assertEquals(0x4, GameCanvas.softKeyFlags);
         assertEquals(1, get("focusIndex"));
         Play.call(canvas, "popMenu");
         assertEquals(7, GameCanvas.menuState);
         assertEquals(0x2, GameCanvas.softKeyFlags);
         assertEquals(20, get("focusIndex"));
         assertEquals(scrolled, get("firstRowY"));
         assertEquals(-1, canvas.menuStackTop);
         // at most 10 frames: the 11th and 12th pushes are dropped
         for (int i = 0; i < 12; i++) menu(1 + i % 2, 0x4);
         assertEquals(9, canvas.menuStackTop);
         for (int i = 0; i < 10; i++) Play.call(canvas, "popMenu");
         assertEquals(7, GameCanvas.menuState);
         menu(1, 0x4);
         // A switch with flags 0 empties the stack, as the index of -1 shows.
         menu(0, 0);
         assertEquals(-1, canvas.menuStackTop);
      } finally {
         GameCanvas.menuItemTables[7] = menu7;
      }
   }
}
