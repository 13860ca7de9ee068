/*
 * Parses a packed sprite blob into a flat frame table, per-animation step lists and one decoded
 * image per palette, then draws frames. drawAnimation turns elapsed milliseconds into a step by
 * walking the step durations. It hands that step's frame to the pivot-based drawFrame, which works
 * out a top-left corner and calls the anchor-based drawFrame. The selected palette index is state
 * shared by every draw; the constructor and setPalette set it.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite read from an .ajo file (big-endian): u8 palette count, u16 frame count, per frame u16 x, y,
 * w, h and s16 pivot x, y (the point drawn at the given position, relative to the frame's top-left);
 * u8 animation count, per animation u8 step count and per step u8 frame, u16 duration in ms; then per
 * palette a u32 length and a PNG sheet with the same frame layout. The .aej variant has no palette
 * count byte and exactly one sheet.
 */
public class AnimatedSprite {
   /**
    * Six ints per frame: sheet x, y, width, height, then pivot x and y; frame n starts at index n
    * * 6.
    */
   private int[] frames;
   /**
    * Per animation, pairs {frame index, duration in ms}, one pair per step.
    */
   private int[][] animations;
   private Image[] sheets;
   private int palette;

   public AnimatedSprite(byte[] data, int palette) {
      this(data, palette, false);
   }

   /** singleSheet reads the .aej variant. */
   public AnimatedSprite(byte[] data, int palette, boolean singleSheet) {
      // Only the multi-sheet format has the leading palette-count byte, so parsing starts one byte
      // later there.
      int p = singleSheet ? 0 : 1;
      int count = u16(data, p) * 6;
      p += 2;
      frames = new int[count];
      for (int i = 0; i < count; i++, p += 2) {
         // Entries 4 and 5 of each frame are the signed pivots, so they go through short; for
         // example 0xFFFE becomes -2, while x, y, w and h stay unsigned.
         frames[i] = i % 6 < 4 ? u16(data, p) : (short) u16(data, p);
      }
      animations = new int[data[p++] & 0xff][];
      for (int a = 0; a < animations.length; a++) {
         // Each step takes two ints here but three bytes in the data (u8 frame, u16 duration),
         // hence p += 3.
         int[] steps = animations[a] = new int[(data[p++] & 0xff) * 2];
         for (int i = 0; i < steps.length; i += 2, p += 3) {
            steps[i] = data[p] & 0xff;
            steps[i + 1] = u16(data, p + 1);
         }
      }
      sheets = new Image[singleSheet ? 1 : data[0] & 0xff];
      for (int i = 0; i < sheets.length; i++) {
         // The u32 sheet length is built from two big-endian u16 halves; the PNG bytes follow
         // immediately after it.
         int length = u16(data, p) << 16 | u16(data, p + 2);
         sheets[i] = Image.createImage(data, p + 4, length);
         p += 4 + length;
      }
      // setPalette clamps, so a requested palette that the file lacks falls back to sheet 0.
      setPalette(palette);
   }

   private static int u16(byte[] data, int p) {
      return (data[p] & 0xff) << 8 | data[p + 1] & 0xff;
   }

   /** Selects the sheet used by later draws; out of range selects 0. */
   public void setPalette(int palette) {
      this.palette = palette >= 0 && palette < sheets.length ? palette : 0;
   }

   public int getFrameWidth(int frame) {
      return frames[frame * 6 + 2];
   }

   public int getFrameHeight(int frame) {
      return frames[frame * 6 + 3];
   }

   /** Graphics.drawRegion semantics: the anchor applies to the transformed frame. */
   public void drawFrame(Graphics g, int frame, int x, int y, int transform, int anchor) {
      int f = frame * 6;
      g.drawRegion(sheets[palette], frames[f], frames[f + 1], frames[f + 2], frames[f + 3], transform, x, y, anchor);
   }

   /** Draws the frame with its pivot, transformed along with it, at (x, y). */
   public void drawFrame(Graphics g, int frame, int x, int y, int transform) {
      int f = frame * 6;
      // Sprite transforms: bit 1 mirrors x, bit 0 mirrors y, bit 2 then swaps the axes.
      int px = (transform & 2) != 0 ? frames[f + 2] - frames[f + 4] : frames[f + 4];
      int py = (transform & 1) != 0 ? frames[f + 3] - frames[f + 5] : frames[f + 5];
      if ((transform & 4) != 0) {
         int swap = px;
         px = py;
         py = swap;
      }
      // With a top-left anchor, subtracting the transformed pivot lands the pivot exactly on (x,
      // y).
      drawFrame(g, frame, x - px, y - py, transform, Graphics.TOP | Graphics.LEFT);
   }

   public void drawAnimation(Graphics g, int animation, long time, int x, int y, boolean loop) {
      drawAnimation(g, animation, time, x, y, 0, loop);
   }

   /** Draws the step shown at time ms; without loop the last step stays once the animation ends. */
   public void drawAnimation(Graphics g, int animation, long time, int x, int y, int transform, boolean loop) {
      int[] steps = animations[animation];
      long length = 0;
      for (int i = 1; i < steps.length; i += 2) {
         length += steps[i];
      }
      // Example: steps of 100 and 200 ms give a length of 300. With loop, time 450 gives t 150.
      // Without loop, time 1000 is capped to 299, which keeps the last step on screen.
      long t = loop ? time % length : Math.min(time, length - 1);
      int i = 0;
      // Subtracting each step's duration until t falls inside one step; since t < length, the walk
      // stops at the last step at the latest. For t 150: 150 >= 100 leaves 50, then 50 < 200 picks
      // step 1.
      while (t >= steps[i + 1]) {
         t -= steps[i + 1];
         i += 2;
      }
      drawFrame(g, steps[i], x, y, transform);
   }
}
