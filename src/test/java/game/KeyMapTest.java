/*
 * Feeds raw key codes to a KeyMap built from a keypad table and drains the queue it fills. Press
 * and release events queue in arrival order with eventType 0 or 1. hasEvents stays true until the
 * last event is taken.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyMapTest {
   private final KeyMap keys = new KeyMap("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9^*^#");

   private String pressAll(int[] codes) {
      for (int i = 0; i < codes.length; i++) {
         keys.keyPressed(codes[i]);
      }
      StringBuffer out = new StringBuffer();
      while (keys.hasEvents) {
         out.append(keys.nextKey());
      }
      return out.toString();
   }

   @Test
   public void softFireAndArrowKeysBecomeControlChars() {
      // left soft, right soft, fire, left, right, up, down
      assertEquals("\0\1\2\3\4\5\6", pressAll(new int[] {-6, -7, -5, -3, -4, -1, -2}));
   }

   @Test
   public void numericKeysKeepTheirChars() {
      // 48 to 57, 42 and 35 are the character codes of '0' to '9', '*' and '#'.
      assertEquals("0123456789*#", pressAll(new int[] {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35}));
   }

   @Test
   public void unknownCodesAreIgnored() {
      // Of these codes only 53 ('5') is mapped; the others produce no event at all.
      assertEquals("5", pressAll(new int[] {-8, 0, 65, 53, -100, 100}));
   }

   @Test
   public void pressAndReleaseKeepTheirOrderAndType() {
      keys.keyPressed(-5);
      keys.keyReleased(-5);
      // addEvent appends behind the fire press and release, and its event is typed as a press.
      keys.addEvent((byte) 0, '\1');
      assertEquals('\2', keys.nextKey());
      assertEquals(0, keys.eventType);
      assertEquals('\2', keys.nextKey());
      assertEquals(1, keys.eventType);
      assertTrue(keys.hasEvents);
      assertEquals('\1', keys.nextKey());
      assertEquals(0, keys.eventType);
      assertFalse(keys.hasEvents);
   }

   @Test
   public void resetDropsQueuedEvents() {
      keys.keyPressed(-6);
      keys.keyPressed(50);
      keys.reset();
      assertFalse(keys.hasEvents);
      assertEquals("8", pressAll(new int[] {56}));
   }
}
