/*
 * A fixed-size ring buffer of key events. The UI thread pushes through keyPressed or keyReleased,
 * then translate and addEvent. The game thread pops with nextKey and then reads eventType; both
 * sides synchronize on the instance. hasEvents is volatile, so a poller can check it without
 * taking the lock. The constructor splits a layout string into the multi-tap groups that groupFor
 * returns.
 */
package game;

/**
 * Key event queue from the UI thread to the game thread, plus the multi-tap letter groups of keys 0..9, * and #.
 * Keys arrive as chars: '\0' left soft, '\1' right soft, '\2' fire, '\3' left, '\4' right, '\5' up, '\6' down,
 * '0'..'9', '*', '#'. Event types: 0 press, 1 release.
 */
public final class KeyMap {
   private static final int CAPACITY = 64;
   /** Chars of the negative key codes -1..-7 (up, down, left, right, fire, left soft, right soft). */
   private static final String NEGATIVE_KEYS = "\5\6\3\4\2\0\1";

   /**
    * Indices 0-9 belong to the digit keys, 10 to '*' and 11 to '#'.
    */
   private final char[][] groups = new char[12][];
   private final char[] keys = new char[CAPACITY];
   private final byte[] types = new byte[CAPACITY];
   private int head;
   private int count;
   public volatile boolean hasEvents;
   /**
    * Only meaningful right after nextKey on the same thread; reset sets it to -100.
    */
   public byte eventType;

   /** layout: 12 '^'-separated groups for the keys 0..9, * and #. */
   public KeyMap(String layout) {
      int start = 0;
      for (int i = 0; i < 12; i++) {
         // Each group is the text up to the next '^'; the last group needs no trailing '^'.
         int end = layout.indexOf('^', start);
         if (end < 0) {
            end = layout.length();
         }
         groups[i] = layout.substring(start, end).toCharArray();
         start = end + 1;
      }
   }

   /** The multi-tap group of a numeric key char, or null for other keys. */
   char[] groupFor(char key) {
      if (key >= '0' && key <= '9') {
         return groups[key - '0'];
      }
      return key == '*' ? groups[10] : key == '#' ? groups[11] : null;
   }

   public void keyPressed(int keyCode) {
      translate((byte) 0, keyCode);
   }

   public void keyReleased(int keyCode) {
      translate((byte) 1, keyCode);
   }

   private void translate(byte type, int keyCode) {
      if (keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#') {
         addEvent(type, (char) keyCode);
      } else if (keyCode < 0 && keyCode >= -NEGATIVE_KEYS.length()) {
         // Maps -1 to index 0 ('\5', up) through -7 to index 6 ('\1', right soft); all other
         // negative codes are ignored.
         addEvent(type, NEGATIVE_KEYS.charAt(-keyCode - 1));
      }
   }

   /** Enqueues an event; drops it when the queue is full. */
   public synchronized void addEvent(byte type, char key) {
      if (count < CAPACITY) {
         // The tail wraps around; for example, head 62 with count 3 writes at index 1.
         int tail = (head + count) % CAPACITY;
         keys[tail] = key;
         types[tail] = type;
         count++;
         hasEvents = true;
      }
   }

   /** Dequeues the oldest event, sets eventType to its type and returns its key (type -1 when empty). */
   public synchronized char nextKey() {
      if (count == 0) {
         eventType = -1;
         return '\uffff';
      }
      char key = keys[head];
      eventType = types[head];
      head = (head + 1) % CAPACITY;
      count--;
      // hasEvents is cleared only once the queue drains.
      hasEvents = count > 0;
      return key;
   }

   public synchronized void reset() {
      head = 0;
      count = 0;
      hasEvents = false;
      eventType = -100;
   }
}
