/*
 * Runs the game as a MIDlet. The first startApp reads the stored settings and the installation
 * properties, builds the canvas and starts a thread. That thread's run drives canvas.gameLoop
 * until it returns, then saves the settings and ends the MIDlet. The public statics hold settings
 * and layout tables shared with the canvas. loadRecord and saveRecord keep exactly one record per
 * named record store; the "cfg" settings use them, and so do other stores. The remaining helpers
 * frame strings with a one-byte length for the server and produce URL-friendly Base64.
 */
package z.playw.trashracer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import game.GameCanvas;
import game.SoundManager;

/**
 * The MIDlet: starts one GameCanvas and its game loop, keeps the settings in a record store and
 * holds the layout tables the canvas reads. Values that differ per installation come from the
 * application properties (JAD or manifest): Score-URL, Service-URL, Product-Code, Cheats.
 */
public final class Mid extends MIDlet implements Runnable {
   public static Mid instance;
   private static GameCanvas canvas;

   public static boolean showSplashLogo = true;
   public static boolean confirmExit = true;
   public static boolean soundEnabled = true;
   public static boolean hintsEnabled = true;
   /**
    * Set in startApp; it is true only when a Score-URL property exists.
    */
   public static boolean onlineScores;
   /**
    * True only when the Cheats property is exactly "on"; any other value, or no property at all,
    * leaves it off.
    */
   public static boolean cheatsEnabled;
   // -1 until a language is chosen on the first start.
   public static int languageIndex = -1;
   /**
    * The language the menus use; it stays 0 while languageIndex is still -1.
    */
   public static int menuLanguage = 0;
   public static int unlockedLevel = 0;
   public static final String[] languageCodes = {"en", "es"};
   public static final String[] languageNames = {"English", "Espa\u00f1ol"};
   public static final String[] languageMenuTitles = {"Language", "Idioma"};
   public static final short[] languageItems = {0, 1};
   /**
    * Persisted in order by saveSettings; the length of this array fixes how many ints loadSettings
    * reads back.
    */
   public static int[] highScores = new int[5];
   // Nine hint pairs (state, message type): 1 armed, 0 pending, -1 shown or off.
   public static byte[] hints = {-1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0};
   public static String playerName = "";
   public static String pendingName = "";
   public static String deviceModel;
   public static String appVersion;
   public static String productCode;
   public static String serviceUrl;
   public static String scoreUrl;

   // 12 heading segments of 30 degrees x 8 probes (dx, dy) around a truck 40 long and 20 wide:
   // 0-1 front corners, 2 front centre, 3-4 rear corners, 5 rear centre, 6-7 sides.
   public static final int[] probeOffsets = {
      -10, -20, 10, -20, 0, -20, -10, 20, 10, 20, 0, 20, -10, 0, 10, 0, 1, -22, 19, -12, 10, -17, -19, 12, -1, 22, -10, 17, -9, -5, 9, 5,
      12, -19, 22, -1, 17, -10, -22, 1, -12, 19, -17, 10, -5, -9, 5, 9, 20, -10, 20, 10, 20, 0, -20, -10, -20, 10, -20, 0, 0, -10, 0, 10,
      22, 1, 12, 19, 17, 10, -12, -19, -22, -1, -17, -10, 5, -9, -5, 9, 19, 12, 1, 22, 10, 17, -1, -22, -19, -12, -10, -17, 9, -5, -9, 5,
      10, 20, -10, 20, 0, 20, 10, -20, -10, -20, 0, -20, 10, 0, -10, 0, -1, 22, -19, 12, -10, 17, 19, -12, 1, -22, 10, -17, 9, 5, -9, -5,
      -12, 19, -22, 1, -17, 10, 22, -1, 12, -19, 17, -10, 5, 9, -5, -9, -20, 10, -20, -10, -20, 0, 20, 10, 20, -10, 20, 0, 0, 10, 0, -10,
      -22, -1, -12, -19, -17, -10, 12, 19, 22, 1, 17, 10, -5, 9, 5, -9, -19, -12, -1, -22, -10, -17, 1, 22, 19, 12, 10, 17, -9, 5, 9, -5};
   // HUD x,y pairs: panel, first gauge bar, load icon and count, clock and time, score icon and
   // score, two unused pairs, then the type-1 icons and counts.
   public static final int[] hudLayout = {0, 0, 8, 8, 84, 4, 106, 8, 168, 4, 190, 8, 236, 4, 258, 8, 0, 0, 0, 0, 84, 4, 106, 8, 126, 4, 148, 8};
   public static final int[] radarOrigin = {36, 380};
   // Message boxes: 0 for end-of-level messages, 1 for blocking briefings and hints.
   public static final int[] messageX = {16, 16};
   public static final int[] messageY = {168, 104};
   public static final int[] messageWidths = {320, 320};
   public static final int[] messageHeights = {80, 200};
   public static final int[] rankLayout = {44, 9, 52, 9, 232, 9, 346, 9, 164, 0};
   public static final int[] iconPosition = {96, 176};
   public static final int[] laneOffsets = {15, 15, 15, 15};

   protected void startApp() {
      // A non-null instance means setup already ran, so a later startApp, such as a resume after
      // pause, only shows the canvas again.
      if (instance != null) {
         Display.getDisplay(this).setCurrent(canvas);
         return;
      }
      instance = this;
      loadSettings();
      deviceModel = System.getProperty("microedition.platform");
      appVersion = getAppProperty("MIDlet-Version");
      productCode = getAppProperty("Product-Code");
      serviceUrl = getAppProperty("Service-URL");
      scoreUrl = getAppProperty("Score-URL");
      onlineScores = scoreUrl != null;
      cheatsEnabled = "on".equals(getAppProperty("Cheats"));
      canvas = new GameCanvas();
      // The canvas's showNotify calls serviceRepaints, which MicroEmulator's Display can only
      // serve once some displayable is current; a blank form is current until the canvas is.
      Display.getDisplay(this).setCurrent(new Form(""));
      Display.getDisplay(this).setCurrent(canvas);
      // The game loop runs on its own thread so that startApp can return to the platform.
      new Thread(this).start();
   }

   public void run() {
      // gameLoop blocks until the game ends; only after it returns are the settings saved and the
      // MIDlet destroyed.
      canvas.gameLoop();
      saveSettings();
      notifyDestroyed();
   }

   protected void pauseApp() {
      // Only the current sound is stopped here; nothing halts the game loop thread.
      SoundManager.getInstance().stop();
   }

   protected void destroyApp(boolean unconditional) {
      // Clears the flag shared with the canvas, and also saves the settings directly.
      GameCanvas.gameRunning = false;
      saveSettings();
   }

   public static DataInputStream loadRecord(String name) {
      try {
         // Opening with false fails when the store does not exist. That failure, a missing record
         // 1 or any other error all return null.
         RecordStore store = RecordStore.openRecordStore(name, false);
         // Only record 1 is read; saveRecord keeps each store to that one record.
         byte[] data = store.getRecord(1);
         store.closeRecordStore();
         return new DataInputStream(new ByteArrayInputStream(data));
      } catch (Exception e) {
         return null;
      }
   }

   public static void saveRecord(String name, ByteArrayOutputStream data) throws Exception {
      byte[] bytes = data.toByteArray();
      RecordStore store = RecordStore.openRecordStore(name, true);
      // An empty store gets its first record through addRecord, which in RMS receives id 1. Every
      // later save overwrites record 1 in place.
      if (store.getNumRecords() == 0) {
         store.addRecord(bytes, 0, bytes.length);
      } else {
         store.setRecord(1, bytes, 0, bytes.length);
      }
      store.closeRecordStore();
   }

   private static void loadSettings() {
      // A missing store gives null here, so the first read below throws and the catch keeps every
      // default. A truncated record keeps the fields that were read before the failure.
      DataInputStream in = loadRecord("cfg");
      try {
         languageIndex = in.readInt();
         // A languageIndex of -1, meaning no choice yet, maps to menu language 0.
         menuLanguage = Math.max(0, languageIndex);
         hintsEnabled = in.readBoolean();
         unlockedLevel = in.readInt();
         // The read order must match saveSettings field for field: an int language, a boolean for
         // hints, an int level, five int scores and a UTF name.
         for (int i = 0; i < highScores.length; ++i) {
            highScores[i] = in.readInt();
         }
         playerName = in.readUTF();
      } catch (Exception e) {
         // No settings yet: the defaults stay.
      }
   }

   public static void saveSettings() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(languageIndex);
         out.writeBoolean(hintsEnabled);
         out.writeInt(unlockedLevel);
         for (int i = 0; i < highScores.length; ++i) {
            out.writeInt(highScores[i]);
         }
         out.writeUTF(playerName);
         saveRecord("cfg", bytes);
      } catch (Exception e) {
         // A failed save only prints the trace; the settings held in memory stay as they are.
         e.printStackTrace();
      }
   }

   public static void applyLanguage() {
      // Copies the chosen languageIndex to the menus and persists the settings straight away.
      menuLanguage = languageIndex;
      saveSettings();
   }

   // Server strings: one unsigned length byte, then that many UTF-8 bytes.
   public static String readString(InputStream in) throws IOException {
      // read gives 0 to 255 for the length byte, or -1 at the end of the stream, and -1 becomes an
      // IOException.
      int length = in.read();
      if (length < 0) {
         throw new IOException("end of reply");
      }
      byte[] bytes = new byte[length];
      // readFully throws if the reply ends before length bytes have arrived. DataInputStream adds
      // no buffering, so no byte past the string is consumed.
      new DataInputStream(in).readFully(bytes);
      return new String(bytes, "UTF-8");
   }

   public static byte[] encodeString(String text) {
      byte[] bytes;
      try {
         // A null text is sent like the empty string, as a single zero length byte.
         bytes = (text == null ? "" : text).getBytes("UTF-8");
      } catch (IOException e) {
         bytes = new byte[0];
      }
      // The length is capped at 255 so that it fits the one unsigned length byte. For example,
      // "abc" becomes {3, 'a', 'b', 'c'}.
      int length = Math.min(255, bytes.length);
      byte[] out = new byte[length + 1];
      out[0] = (byte)length;
      System.arraycopy(bytes, 0, out, 1, length);
      return out;
   }

   private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

   // Base64 of the product bytes, with '=' padding.
   public static String encodePayload(byte[] data) {
      StringBuffer out = new StringBuffer();
      for (int i = 0; i < data.length; i += 3) {
         // Packs up to three bytes into a 24-bit group, counting missing bytes as zero.
         int n = (data[i] & 255) << 16 | (i + 1 < data.length ? (data[i + 1] & 255) << 8 : 0) | (i + 2 < data.length ? data[i + 2] & 255 : 0);
         for (int j = 0; j < 4; ++j) {
            // Character j is written while byte i + j - 1 exists. So one trailing byte gives two
            // characters and two '=', and two trailing bytes give three characters and one '='.
            // The shift 18 - 6 * j picks the j-th 6-bit group, highest first. Example: the single
            // byte 'M' (0x4D) gives n = 0x4D0000 and groups 19 and 16, which encode as "TQ==".
            out.append(i + j - 1 < data.length ? BASE64.charAt(n >> 18 - 6 * j & 63) : '=');
         }
      }
      return out.toString();
   }

   // Makes a Base64 text safe in a URL: '+' and '/' become '-' and '_', and the padding is kept
   // only when asked for.
   public static String formatPayload(String text, boolean padded) {
      StringBuffer out = new StringBuffer();
      for (int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         // Example: "ab+/==" gives "ab-_" unpadded and "ab-_==" padded.
         if (c != '=' || padded) {
            out.append(c == '+' ? '-' : c == '/' ? '_' : c);
         }
      }
      return out.toString();
   }
}
