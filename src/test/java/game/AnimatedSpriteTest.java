/*
 * Checks AnimatedSprite frame sizes, animation timing, palette choice and mirroring on the shipped
 * sprite files. Each check draws into a fresh mutable image and reads single pixels back. A fresh
 * mutable MIDP image starts all white, so WHITE (-1, opaque white in ARGB) at a pixel means
 * nothing was drawn there. Device.init must run first so that images and graphics have a device
 * behind them.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class AnimatedSpriteTest {
   private static final int WHITE = -1;

   @BeforeClass
   public static void initDevice() {
      Device.init();
   }

   private static AnimatedSprite load(String name) {
      return new AnimatedSprite(ResourceLoader.getInstance().loadBytes(name), 0);
   }

   private static int pixel(Image image, int x, int y) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0];
   }

   @Test
   public void readsFrameSizesOfBothVariants() {
      AnimatedSprite car = load("trabant.ajo");
      assertEquals(20, car.getFrameWidth(0));
      assertEquals(32, car.getFrameHeight(0));
      // Frame 2 has frame 0's width and height swapped.
      assertEquals(32, car.getFrameWidth(2));
      assertEquals(20, car.getFrameHeight(2));
      AnimatedSprite loading = new AnimatedSprite(ResourceLoader.getInstance().loadBytes("load.aej"), -1, true);
      assertEquals(32, loading.getFrameWidth(0));
   }

   /** explosion.ajo animation 0: discs 16, 28, 40, 52 px wide, 80 ms each, centred on the pivot. */
   private static Image explosion(long time, boolean loop) {
      Image image = Image.createImage(64, 64);
      load("explosion.ajo").drawAnimation(image.getGraphics(), 0, time, 32, 32, loop);
      return image;
   }

   @Test
   public void loopingWrapsAndNonLoopingHoldsTheLastFrame() {
      // Worked timing at 80 ms per frame. At 100 ms the sprite shows frame 1, a 28 px disc
      // reaching 14 px from the pivot, so +12 is covered and +16 is not. At 330 ms the loop wraps
      // past the 320 ms cycle to 10 ms, which is frame 0 with radius 8: +12 stays blank but the
      // centre is covered. Without looping, 5000 ms holds the 52 px last frame, which covers +24.
      assertNotEquals(WHITE, pixel(explosion(100, true), 32 + 12, 32));
      assertEquals(WHITE, pixel(explosion(100, true), 32 + 16, 32));
      assertEquals(WHITE, pixel(explosion(330, true), 32 + 12, 32));
      assertNotEquals(WHITE, pixel(explosion(330, true), 32, 32));
      assertNotEquals(WHITE, pixel(explosion(5000, false), 32 + 24, 32));
   }

   @Test
   public void paletteSelectsTheSheet() {
      AnimatedSprite car = load("trabant.ajo");
      int[] colours = new int[3];
      for (int i = 0; i < 3; i++) {
         Image image = Image.createImage(40, 40);
         // Palette 99 is expected to draw the same colour as palette 0.
         car.setPalette(new int[] {0, 1, 99}[i]);
         car.drawFrame(image.getGraphics(), 0, 20, 20, 0);
         colours[i] = pixel(image, 20, 24);
      }
      assertNotEquals(colours[0], colours[1]);
      assertEquals(colours[0], colours[2]);
   }

   @Test
   public void mirrorMovesTheFrameAroundItsPivot() {
      // trash_can.ajo frame 1 is 6x5 with its pivot at (9, 15), so it lies up and to the left of it.
      AnimatedSprite can = load("trash_can.ajo");
      Image plain = Image.createImage(64, 64);
      can.drawFrame(plain.getGraphics(), 1, 32, 32, 0);
      Image mirrored = Image.createImage(64, 64);
      can.drawFrame(mirrored.getGraphics(), 1, 32, 32, 2);
      // Drawn at (32, 32), the frame covers x 23 to 28 and y 17 to 21, so (25, 19) is inside. Mode
      // 2 reflects the frame to x 35 to 40, which moves the matching point to (39, 19).
      assertNotEquals(WHITE, pixel(plain, 32 - 9 + 2, 32 - 15 + 2));
      assertEquals(WHITE, pixel(mirrored, 32 - 9 + 2, 32 - 15 + 2));
      assertNotEquals(WHITE, pixel(mirrored, 32 + 9 - 2, 32 - 15 + 2));
   }
}
