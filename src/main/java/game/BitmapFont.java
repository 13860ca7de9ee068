/*
 * Loads a sorted glyph table and a PNG sheet, then measures and draws text. drawString splits only
 * at '\n'. drawStringInBox runs wrapLines to get rows of {start, length, width}, and drawWrapped
 * then places those rows. Both paths go through drawLine and width, which look each char up by
 * binary search and skip chars the font lacks. The style chosen by setStyle selects the vertical
 * band of the sheet that every later draw uses.
 */
package game;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font read from an .ajofont file (big-endian): u8 style count, u8 lineHeight, u8 lineSpacing,
 * u16 glyph count, then per glyph, sorted by char: u16 char, u16 x, u16 y, u8 width; the rest of the
 * data is a PNG sheet. A glyph is the width x lineHeight cell at (x, y); style s uses the same cell
 * moved down by s * (sheet height / style count).
 */
public class BitmapFont {
   /**
    * Extra pixels between glyphs, added after each glyph and removed after the last one by width;
    * fromBytes leaves it at 0.
    */
   public int letterSpacing;
   public int lineHeight;
   public int lineSpacing;
   private int styles;
   private int style;
   /**
    * Must be sorted ascending for find's binary search; glyphX, glyphY and widths are parallel
    * arrays sharing its index.
    */
   private char[] chars;
   private int[] glyphX;
   private int[] glyphY;
   private int[] widths;
   private Image sheet;

   public static BitmapFont fromBytes(byte[] data) {
      BitmapFont font = new BitmapFont();
      font.styles = data[0] & 0xff;
      font.lineHeight = data[1] & 0xff;
      font.lineSpacing = data[2] & 0xff;
      int n = u16(data, 3);
      font.chars = new char[n];
      font.glyphX = new int[n];
      font.glyphY = new int[n];
      font.widths = new int[n];
      // The header is 5 bytes, and each glyph record is 7 bytes.
      int p = 5;
      for (int i = 0; i < n; i++, p += 7) {
         font.chars[i] = (char) u16(data, p);
         font.glyphX[i] = u16(data, p + 2);
         font.glyphY[i] = u16(data, p + 4);
         font.widths[i] = data[p + 6] & 0xff;
      }
      // Everything after the glyph table is handed to the image decoder.
      font.sheet = Image.createImage(data, p, data.length - p);
      return font;
   }

   private static int u16(byte[] data, int p) {
      return (data[p] & 0xff) << 8 | data[p + 1] & 0xff;
   }

   /** 0 normal, 1 alternate colour; kept for later draws. */
   public void setStyle(int style) {
      // A style at or past the style count falls back to 0.
      this.style = style < styles ? style : 0;
   }

   /** Draws s with a MIDP anchor (VCENTER centres on the line height); '\n' starts a new line. */
   public void drawString(Graphics g, String s, int x, int y, int anchor) {
      char[] text = s.toCharArray();
      int lines = 1;
      for (int i = 0; i < text.length; i++) {
         if (text[i] == '\n') {
            lines++;
         }
      }
      // Block height is the lines times the row pitch, minus the spacing after the last line; for
      // example, 2 lines of height 16 with spacing 4 give 36.
      int height = lines * (lineHeight + lineSpacing) - lineSpacing;
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= height / 2;
      } else if ((anchor & Graphics.BOTTOM) != 0) {
         y -= height;
      }
      int start = 0;
      // i runs up to text.length inclusive, so the final line is drawn even without a trailing
      // '\n'.
      for (int i = 0; i <= text.length; i++) {
         if (i == text.length || text[i] == '\n') {
            int w = width(text, start, i - start);
            drawLine(g, text, start, i - start, (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x, y);
            y += lineHeight + lineSpacing;
            start = i + 1;
         }
      }
   }

   /** Word-wraps s to w and aligns the block in the box. */
   public void drawStringInBox(Graphics g, String s, int x, int y, int w, int h, int anchor) {
      char[] text = s.toCharArray();
      drawWrapped(g, text, x, y, w, h, anchor, wrapLines(text, w));
   }

   /** One row {start, length, pixel width} per line, broken at '\n' and spaces; long words are cut. */
   public short[][] wrapLines(char[] text, int width) {
      Vector rows = new Vector();
      int start = 0;
      while (start < text.length) {
         int end = start;
         int space = -1;
         // Extends end while the text up to and including end still fits. The end == start case
         // always takes one char, so a glyph wider than the box still advances and the outer loop
         // ends.
         while (end < text.length && text[end] != '\n' && (end == start || width(text, start, end + 1 - start) <= width)) {
            if (text[end] == ' ') {
               space = end;
            }
            end++;
         }
         // By default the char that stopped the row (newline, space or end of text) is skipped.
         int next = end + 1;
         // The row stopped inside a word: break at the last space after start, or, with none, cut
         // the word and restart at end. Example: "ab cd" where only four chars fit stops at 'd',
         // breaks at the space at index 2, gives row "ab" and continues at index 3.
         if (end < text.length && text[end] != '\n' && text[end] != ' ') {
            if (space > start) {
               end = space;
               next = space + 1;
            } else {
               next = end;
            }
         }
         // Each row is {start offset, char count, pixel width}, which drawWrapped uses for
         // alignment.
         rows.addElement(new short[] {(short) start, (short) (end - start), (short) width(text, start, end - start)});
         start = next;
      }
      short[][] result = new short[rows.size()][];
      rows.copyInto(result);
      return result;
   }

   /** Draws rows from wrapLines in the box; rows that would pass its bottom are not drawn. */
   public void drawWrapped(Graphics g, char[] text, int x, int y, int w, int h, int anchor, short[][] lines) {
      int row = lineHeight + lineSpacing;
      int top = y;
      if ((anchor & Graphics.VCENTER) != 0) {
         // The block height is rows * row - lineSpacing. The centring offset is clamped to 0, so a
         // block taller than the box starts at its top.
         top += Math.max(0, (h - lines.length * row + lineSpacing) / 2);
      } else if ((anchor & Graphics.BOTTOM) != 0) {
         top += Math.max(0, h - lines.length * row + lineSpacing);
      }
      // Stops at the first row whose full glyph cell would end below y + h.
      for (int i = 0; i < lines.length && top + lineHeight <= y + h; i++, top += row) {
         int free = w - lines[i][2];
         drawLine(g, text, lines[i][0], lines[i][1], (anchor & Graphics.HCENTER) != 0 ? x + free / 2 : (anchor & Graphics.RIGHT) != 0 ? x + free : x, top);
      }
   }

   private void drawLine(Graphics g, char[] text, int off, int len, int x, int y) {
      // The sheet height is split evenly among the styles; for example, a 64 px sheet with 2
      // styles puts style 1 at offset 32.
      int styleY = style * (sheet.getHeight() / styles);
      for (int i = off; i < off + len; i++) {
         int k = find(text[i]);
         if (k >= 0) {
            g.drawRegion(sheet, glyphX[k], glyphY[k] + styleY, widths[k], lineHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
            x += widths[k] + letterSpacing;
         }
      }
   }

   private int width(char[] text, int off, int len) {
      int w = 0;
      for (int i = off; i < off + len; i++) {
         int k = find(text[i]);
         if (k >= 0) {
            w += widths[k] + letterSpacing;
         }
      }
      // Drops the spacing counted after the last glyph; a line with no known glyphs measures 0.
      return w > 0 ? w - letterSpacing : 0;
   }

   /** Glyph index of c, or -1 when the font lacks it. */
   private int find(char c) {
      int low = 0;
      int high = chars.length - 1;
      while (low <= high) {
         int mid = (low + high) >>> 1;
         if (chars[mid] < c) {
            low = mid + 1;
         } else if (chars[mid] > c) {
            high = mid - 1;
         } else {
            return mid;
         }
      }
      return -1;
   }
}
