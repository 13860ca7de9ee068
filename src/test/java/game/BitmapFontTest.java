/*
 * Tests line wrapping and anchored drawing of BitmapFont on the shipped small white font.
 * wrapLines returns one {start, length, pixel width} triple per row. width() measures a string as
 * the first row under an effectively unlimited width. rows() turns the triples back into
 * substrings and checks that every row fits the limit.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class BitmapFontTest {
   private static BitmapFont font;

   @BeforeClass
   public static void loadFont() {
      Device.init();
      font = BitmapFont.fromBytes(ResourceLoader.getInstance().loadBytes("smallFontWhite.ajofont"));
   }

   private static int width(String s) {
      return font.wrapLines(s.toCharArray(), 10000)[0][2];
   }

   private static String[] rows(String s, int width) {
      short[][] rows = font.wrapLines(s.toCharArray(), width);
      String[] result = new String[rows.length];
      for (int i = 0; i < rows.length; i++) {
         result[i] = s.substring(rows[i][0], rows[i][0] + rows[i][1]);
         assertTrue(rows[i][2] <= width);
      }
      return result;
   }

   @Test
   public void breaksAtSpacesAndNewlines() {
      // With exactly the width of "ab cd" as the limit, the space after it does not join the row.
      // "\n\n" yields an empty row between "ef" and "gh".
      assertArrayEquals(new String[] {"ab cd", "ef", "", "gh"}, rows("ab cd ef\n\ngh", width("ab cd")));
      assertArrayEquals(new String[] {"ab cd ef", "gh"}, rows("ab cd ef\ngh", 10000));
   }

   @Test
   public void hardBreaksLongWordsWithinTheWidth() {
      String word = "abcdefghijklmnopqrstuvwxyz";
      int limit = width("abcdefg");
      String[] rows = rows("x " + word, limit);
      assertEquals("x", rows[0]);
      String joined = "";
      for (int i = 1; i < rows.length; i++) {
         if (i < rows.length - 1) {
            // Every hard-broken row except the last is as long as possible: one more character of
            // the word would exceed the limit.
            assertTrue(width(rows[i] + word.charAt(joined.length() + rows[i].length())) > limit);
         }
         joined += rows[i];
      }
      assertEquals(word, joined);
   }

   private static int[] paint(String s, int x, int y, int anchor) {
      Image image = Image.createImage(120, 40);
      Graphics g = image.getGraphics();
      g.setColor(0);
      g.fillRect(0, 0, 120, 40);
      font.drawString(g, s, x, y, anchor);
      int[] rgb = new int[120 * 40];
      image.getRGB(rgb, 0, 120, 0, 0, 120, 40);
      return rgb;
   }

   @Test
   public void anchorsUseTextWidthAndLineHeightAndSkipMissingGlyphs() {
      int w = width("Hola");
      int h = font.lineHeight;
      // The anchors are MIDP Graphics constants: 20 is TOP|LEFT, 10 is RIGHT|VCENTER, 3 is
      // HCENTER|VCENTER, and 0 counts as TOP|LEFT. Each shifted call must land on the same pixels.
      // The euro sign, which the font lacks, draws nothing and takes no width.
      int[] topLeft = paint("Hola", 4, 4, 20);
      assertFalse(java.util.Arrays.equals(topLeft, paint("", 4, 4, 20)));
      assertArrayEquals(topLeft, paint("Hola", 4 + w, 4 + h / 2, 10));
      assertArrayEquals(topLeft, paint("Hola", 4 + w / 2, 4 + h / 2, 3));
      assertArrayEquals(topLeft, paint("Ho\u20acla", 4, 4, 0));
   }
}
