/*
 * Each static entry point builds a dialog and calls run. run makes the dialog the current scene
 * and loops: repaint and serviceRepaints to paint, sleep 40 ms, drain key presses into keyPressed,
 * and commit a stale multi-tap char. The constructor wraps the text once to 336 px, and paint
 * shows the rows starting at scroll. The outcome is left in choice or result and read after run
 * returns. run's finally clears the scene and the key queue however the loop ended.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * Blocking modal scenes run on the game thread: each static method installs a dialog as canvas.currentScene,
 * repaints and polls GameCanvas.keyMap until the dialog closes or the game stops, then removes it.
 */
public final class MenuDialog {
   /** Dialog kinds; 0 (message) and 1 (question) are showDialog's types. */
   private static final int QUESTION = 1;
   private static final int PROGRESS = 2;
   private static final int INPUT = 3;
   /** Multi-tap: the same key within this many ms cycles the pending char, otherwise the char is committed. */
   private static final int TAP_TIMEOUT = 1000;
   /**
    * The body area starts just below the 40 px title bar.
    */
   private static final int BODY_TOP = 44;

   private final int kind;
   private final char[] text;
   private final String title;
   private final BitmapFont font;
   private final int flags;
   private final short[][] lines;
   private final int bodyHeight;
   private final int visibleLines;
   /** Last scroll position; 0 for progress and input, whose text does not scroll. */
   private final int maxScroll;
   private final long startTime = System.currentTimeMillis();
   private int scroll;
   private boolean done;
   private int choice;
   private Thread worker;
   private final StringBuffer input = new StringBuffer();
   private int minLength;
   private int maxLength;
   private String result = "";
   /** Multi-tap state: key being tapped (0: none), index in its group, time of the last tap, the char shown. */
   private char tapKey;
   private int tapIndex;
   private long tapTime;
   /**
    * Read by paint while key handling changes it, hence volatile.
    */
   private volatile char pending;

   private MenuDialog(int kind, char[] text, char[] title, BitmapFont font, int flags) {
      this.kind = kind;
      this.text = text;
      this.title = new String(title);
      this.font = font;
      this.flags = flags;
      // Messages and questions get a 328 px body; progress and input get 176 px, leaving room for
      // the animation or the entry box.
      bodyHeight = kind <= QUESTION ? 328 : 176;
      lines = font.wrapLines(text, 336);
      // For example, lineHeight 16 and spacing 4 fit 328 / 20 = 16 lines.
      visibleLines = Math.min(lines.length, bodyHeight / (font.lineHeight + font.lineSpacing));
      // For example, 20 wrapped lines with 16 visible allow scrolling by up to 4.
      maxScroll = kind <= QUESTION ? lines.length - visibleLines : 0;
   }

   /**
    * type 1: yes/no question, returns 1 for the left soft key (also fire and 5), 2 for the right soft key
    * or when the game stops. type 0: message closed by either soft key, fire or 5; returns 0.
    * flags: soft-key labels as in GameCanvas.drawSoftKeys. k is unused.
    */
   public static int showDialog(int type, int k, char[] text, char[] title, BitmapFont font, GameCanvas canvas,
         int flags) {
      MenuDialog dialog = new MenuDialog(type, text, title, font, flags);
      // Questions default to 2, so the right soft key or a stopped game returns that answer.
      dialog.choice = type == QUESTION ? 2 : 0;
      dialog.run(canvas);
      return dialog.choice;
   }

   /** Shows text and the loading animation until worker ends. */
   public static void showProgress(char[] text, char[] title, BitmapFont font, Thread worker, GameCanvas canvas)
         throws Exception {
      MenuDialog dialog = new MenuDialog(PROGRESS, text, title, font, 0);
      dialog.worker = worker;
      dialog.run(canvas);
   }

   /**
    * Multi-tap text entry of at most max chars. Left soft: OK once at least min chars are entered.
    * Right soft: delete the last char, or cancel when empty (returns ""). Fire: commit the pending char.
    */
   public static String inputText(char[] text, char[] title, BitmapFont font, GameCanvas canvas, int min, int max) {
      MenuDialog dialog = new MenuDialog(INPUT, text, title, font, 3);
      dialog.minLength = min;
      dialog.maxLength = max;
      dialog.run(canvas);
      return dialog.result;
   }

   private void run(GameCanvas canvas) {
      KeyMap keys = GameCanvas.keyMap;
      canvas.currentScene = this;
      try {
         // Ends when closed, when the game stops or, for progress only, when the worker thread has
         // ended.
         while (!done && GameCanvas.gameRunning && (worker == null || worker.isAlive())) {
            canvas.repaint();
            canvas.serviceRepaints();
            try {
               Thread.sleep(40);
            } catch (InterruptedException e) {
               // poll again
            }
            while (!done && keys.hasEvents) {
               char key = keys.nextKey();
               // Release events are dequeued and ignored.
               if (keys.eventType == 0) {
                  keyPressed(key);
               }
            }
            // The timeout commits the pending char even with no further key.
            if (tapKey != 0 && System.currentTimeMillis() - tapTime >= TAP_TIMEOUT) {
               commit();
            }
         }
      } finally {
         canvas.currentScene = null;
         // Discards leftover keys so they do not reach the next scene.
         keys.reset();
         canvas.repaint();
      }
   }

   private void keyPressed(char key) {
      if (kind == INPUT) {
         inputKey(key);
      } else if (kind != PROGRESS) {
         // Up or '2' and down or '8' scroll one line at a time within 0..maxScroll.
         if (key == '\5' || key == '2') {
            scroll = Math.max(scroll - 1, 0);
         } else if (key == '\6' || key == '8') {
            scroll = Math.min(scroll + 1, maxScroll);
         } else if (key == '\0' || key == '\2' || key == '5') {
            choice = kind == QUESTION ? 1 : 0;
            done = true;
         } else if (key == '\1') {
            done = true;
         }
      }
   }

   private void inputKey(char key) {
      char[] group = GameCanvas.keyMap.groupFor(key);
      long now = System.currentTimeMillis();
      if (group != null) {
         // The same key again within the timeout cycles through its group; with a group "abc",
         // three taps show 'c'. One-char groups never cycle.
         if (key == tapKey && group.length > 1 && now - tapTime < TAP_TIMEOUT) {
            tapIndex = (tapIndex + 1) % group.length;
         } else {
            commit();
            // At the maximum length a new key is ignored after the previous char is committed.
            if (input.length() >= maxLength) {
               return;
            }
            tapKey = key;
            tapIndex = 0;
         }
         tapTime = now;
         pending = group[tapIndex];
      } else if (key == '\2') {
         commit();
      } else if (key == '\0') {
         commit();
         // If OK is pressed with too few chars, the dialog stays open, with any pending char
         // already committed.
         if (input.length() >= minLength) {
            result = input.toString();
            done = true;
         }
      } else if (key == '\1') {
         // The right soft key first drops a pending char, then deletes committed chars, and on
         // empty input closes with result "".
         if (tapKey != 0) {
            tapKey = 0;
            pending = 0;
         } else if (input.length() > 0) {
            input.setLength(input.length() - 1);
         } else {
            done = true;
         }
      }
   }

   /** Appends the pending multi-tap char, if any. */
   private void commit() {
      if (tapKey != 0) {
         input.append(pending);
         tapKey = 0;
         pending = 0;
      }
   }

   /** Paints the whole screen: frame, title bar, text, the kind's extras and the soft-key labels. */
   public void paint(Graphics g) {
      if (GameCanvas.menuBackground == null || GameCanvas.animBackground == null
            || GameCanvas.borderImage == null) {
         g.setColor(0);
         g.fillRect(0, 0, 352, 416);
      } else {
         GameCanvas.drawFrame(g);
      }
      font.setStyle(1);
      // The title is drawn in style 1, centred in the 40 px bar.
      font.drawStringInBox(g, title, 0, 0, 352, 40, Graphics.VCENTER | Graphics.HCENTER);
      font.setStyle(0);
      short[][] page = new short[visibleLines][];
      // Copies the visible rows; scroll never exceeds maxScroll, so the slice stays inside lines.
      System.arraycopy(lines, scroll, page, 0, visibleLines);
      font.drawWrapped(g, text, 8, BODY_TOP, 336, bodyHeight, Graphics.VCENTER | Graphics.HCENTER, page);
      g.setColor(0xffffff);
      // The arrows show that there is text above or below the visible rows.
      if (scroll > 0) {
         g.fillTriangle(340, BODY_TOP, 334, BODY_TOP + 6, 346, BODY_TOP + 6);
      }
      if (scroll < maxScroll) {
         int y = BODY_TOP + bodyHeight;
         g.fillTriangle(340, y, 334, y - 6, 346, y - 6);
      }
      long time = System.currentTimeMillis() - startTime;
      if (kind == PROGRESS && GameCanvas.loadingSprite != null) {
         GameCanvas.loadingSprite.drawAnimation(g, 0, time, 176, 290, true);
      } else if (kind == INPUT) {
         g.drawRect(16, 240, 320, 40);
         String entry = input.toString();
         char shown = pending;
         if (shown != 0) {
            // A pending multi-tap char is shown in place of the cursor; otherwise the cursor
            // blinks 400 ms on and 400 ms off.
            entry += shown;
         } else if (time / 400 % 2 == 0) {
            entry += '_';
         }
         font.drawString(g, entry, 24, 260, Graphics.VCENTER | Graphics.LEFT);
      }
      GameCanvas.drawSoftKeys(g, flags);
   }
}
