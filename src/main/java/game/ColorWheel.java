/*
 * Stateless helpers that share one Random. fromHsv converts with integer arithmetic, using degrees
 * for hue and percent for saturation and value.
 */
package game;

import java.util.Random;

/** Static helpers: memory clean-up, random numbers and HSV colours. */
public class ColorWheel {
   private static final Random generator = new Random();

   public static void cleanUp() {
      System.gc();
   }

   /** Uniform random number in [min, max], both ends included. */
   public static int random(int min, int max) {
      // nextInt needs a positive bound, so max must be at least min; random(3, 3) always returns
      // 3.
      return min + generator.nextInt(max - min + 1);
   }

   /** Hue 0..360 degrees, saturation and value 0..100 percent, to 0xRRGGBB. */
   public static int fromHsv(int h, int s, int v) {
      h %= 360;
      int f = h % 60;
      int max = v * 255 / 100;
      int min = max * (100 - s) / 100;
      // down and up are the falling and rising channels within the 60 degree sector, and 6000 is
      // 100 percent times 60 degrees. Example: h 30, s 100, v 100 gives max 255 and up = 255 *
      // 3000 / 6000 = 127, so the result is (255, 127, 0).
      int down = max * (6000 - s * f) / 6000;
      int up = max * (6000 - s * (60 - f)) / 6000;
      int r, g, b;
      switch (h / 60) {
      case 0: r = max; g = up; b = min; break;
      case 1: r = down; g = max; b = min; break;
      case 2: r = min; g = max; b = up; break;
      case 3: r = min; g = down; b = max; break;
      case 4: r = up; g = min; b = max; break;
      default: r = max; g = min; b = down; break;
      }
      return r << 16 | g << 8 | b;
   }
}
