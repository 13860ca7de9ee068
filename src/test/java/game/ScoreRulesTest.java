/*
 * Checks GameCanvas's score rules without playing. Device.canvas() supplies the canvas, Play.call
 * runs its private methods, and Device.get reads its fields. A dialog does not return until it is
 * answered, so answer starts a daemon thread before the call. That thread waits for each new
 * canvas.currentScene, records it in shown and queues keys in GameCanvas.keyMap. The tests share
 * static state: Mid.highScores, the player names and the saved "cfg" record.
 */
package game;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;
import z.playw.trashracer.Mid;

/** High-score table, online ranking replies and name entry; dialogs are answered from a second thread. */
public class ScoreRulesTest {
   private static GameCanvas canvas;
   /**
    * A Vector because the answering thread adds to it while the test thread reads it.
    */
   private static final Vector<String> shown = new Vector<>();
   /**
    * Volatile so that a thread replaced by a later answer call sees the change and returns while
    * it is waiting.
    */
   private static volatile Thread answering;

   @BeforeClass
   public static void setUp() throws Exception {
      canvas = Device.canvas();
      GameCanvas.gameRunning = true;
   }

   /** Answers the next dialogs in turn with the given keys, recording each as "kind:text" (until the next call). */
   private static void answer(String... keys) {
      // If fewer dialogs appear than keys were given, the thread keeps waiting until the next
      // answer call replaces it.
      shown.clear();
      answering = new Thread(() -> {
         Object last = null;
         try {
            for (String key : keys) {
               Object scene;
               // Waits for a scene other than the one last answered, so one dialog never gets two
               // answers; null means no dialog is showing.
               while ((scene = canvas.currentScene) == null || scene == last) {
                  if (answering != Thread.currentThread()) return;
                  Thread.sleep(5);
               }
               shown.add(Device.get(scene, "kind") + ":" + new String((char[]) Device.get(scene, "text")));
               // Each character is queued as one key event, so "22\0" queues '2', '2' and code 0.
               for (char c : key.toCharArray()) GameCanvas.keyMap.addEvent((byte) 0, c);
               last = scene;
            }
         } catch (Exception e) {
            // The rethrow ends only this thread. A missing answer therefore shows up as the test's
            // 30 s timeout.
            throw new RuntimeException(e);
         }
      });
      // Daemon, so a thread still waiting cannot keep the JVM from exiting.
      answering.setDaemon(true);
      answering.start();
   }

   /** The saved settings record: the high scores and the player name. */
   private static String saved() throws Exception {
      DataInputStream in = Mid.loadRecord("cfg");
      // Skips the record's first 9 bytes, which are not checked here. The result is then five ints
      // and the name, for example "500 400 350 300 300 ANN".
      in.skipBytes(9);
      String s = "";
      for (int i = 0; i < 5; i++) s += in.readInt() + " ";
      return s + in.readUTF();
   }

   private static boolean insertHighScore(int score) throws Exception {
      // insertHighScore reads totalScore and returns whether the score entered the table.
      canvas.totalScore = score;
      return (Boolean) Play.call(canvas, "insertHighScore");
   }

   @Test
   public void highScoresInsertInOrderAndTiesGoBelow() throws Exception {
      Mid.highScores = new int[] {500, 400, 300, 200, 100};
      assertTrue(insertHighScore(350));
      assertEquals(2, canvas.highScoreRank);
      assertArrayEquals(new int[] {500, 400, 350, 300, 200}, Mid.highScores);
      // highScoreRank is the zero-based index. An equal score goes below the existing 300, at
      // index 4 after it at index 3, and the last entry drops out. A third 300 no longer beats the
      // last 300, so it is refused.
      assertTrue(insertHighScore(300));
      assertEquals(4, canvas.highScoreRank);
      assertArrayEquals(new int[] {500, 400, 350, 300, 300}, Mid.highScores);
      assertFalse(insertHighScore(300));
      assertFalse(insertHighScore(50));
      assertArrayEquals(new int[] {500, 400, 350, 300, 300}, Mid.highScores);
      assertTrue(saved().startsWith("500 400 350 300 300 "));
   }

   private static ByteArrayInputStream ranking(int count, int rank) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // The reply layout: a count byte and the player's rank, then for each entry its rank, the
      // encoded name, 3 ASCII detail bytes, a long score and an int. Entry i scores 1000 * (9 -
      // i), so entry 5 has 4000. The "Ñu" names carry a non-ASCII character through encodeString.
      out.writeByte(count);
      out.writeInt(rank);
      for (int i = 0; i < count; i++) {
         out.writeInt(i + 1);
         out.write(Mid.encodeString("Ñu" + i));
         out.writeBytes("L0" + i);
         out.writeLong(1000L * (9 - i));
         out.writeInt(-1);
      }
      return new ByteArrayInputStream(bytes.toByteArray());
   }

   private static int[] rows(int rank) throws Exception {
      // readRanking must accept the reply. Switching the menu to (101, 4) builds the ranking rows,
      // whose heights are then read.
      assertTrue((Boolean) Play.call(canvas, "readRanking", ranking(6, rank)));
      Play.call(canvas, "changeMenu", (byte) 101, (byte) 4);
      return (int[]) Device.get(canvas, "itemHeights");
   }

   @Test
   public void rankingReplyFillsEntriesAndAPlayerBelowGetsAGapRow() throws Exception {
      assertArrayEquals(new int[] {34, 34, 34, 34, 34, 34}, rows(3));
      assertEquals(3, GameCanvas.currentRank);
      assertEquals(6, GameCanvas.entries.length);
      MenuEntry entry = GameCanvas.entries[5];
      assertEquals(6, entry.rank);
      assertEquals("Ñu5", entry.name);
      assertEquals("L05", entry.detail);
      assertEquals(4000L, entry.score);
      // With rank 9 below the six entries, a 18-px gap row goes in before the last of seven rows;
      // with rank 3 only the six 34-px rows appear.
      assertArrayEquals(new int[] {34, 34, 34, 34, 34, 18, 34}, rows(9));
      assertEquals(9, GameCanvas.currentRank);
   }

   private static boolean reply(int status, byte[] body, String... keys) throws Exception {
      // The EventLog only carries the reply status and body into handleServerReply.
      EventLog log = new EventLog(0, null);
      log.status = status;
      log.response = new ByteArrayInputStream(body);
      answer(keys);
      return (Boolean) Play.call(canvas, "handleServerReply", log);
   }

   @Test(timeout = 30000)
   public void serverRepliesShowTheirMessagesAndAskWhatTheyNeed() throws Exception {
      String[] h = GameCanvas.highscoreLines;
      // Each reply lists one key per dialog it should show. Shown entries read "kind:text", and
      // false means the reply was not taken as handled.
      assertTrue(reply(1, new byte[0], "\0"));
      assertEquals("[0:" + h[9] + "]", shown.toString());
      Mid.pendingName = "OLD";
      assertTrue(reply(2, new byte[0], "\0", "\1"));
      assertEquals("[0:" + h[10] + ", 3:" + h[5] + "]", shown.toString());
      assertEquals("", Mid.pendingName);
      assertFalse(reply(3, Mid.encodeString("bob"), "\0"));
      assertEquals("[1:" + h[11] + " BOB]", shown.toString());
      assertEquals("BOB", Mid.pendingName);
      assertTrue(reply(4, Mid.encodeString("ann"), "\0"));
      assertEquals("[0:" + h[13] + " ANN]", shown.toString());
      assertEquals("ANN", Mid.playerName);
      assertTrue(saved().endsWith(" ANN"));
      assertTrue(reply(5, new byte[0], "\0"));
      assertEquals("[0:" + h[12] + "]", shown.toString());
      assertEquals("", Mid.pendingName);
      assertTrue(reply(6, new byte[] {42}, "\1"));
      // Status 6 shows its body byte as a number before the text: 42 gives "42: ".
      assertEquals("[1:42: " + h[7] + ". " + h[14] + "]", shown.toString());
      assertFalse(reply(9, new byte[0], "\0"));
      assertEquals("[1:" + h[7] + ". " + h[14] + "]", shown.toString());
   }

   private static String input(int min, int max, String keys) {
      answer(keys);
      // min and max bound the entered text's length, and the typed text is returned in upper case.
      return MenuDialog.inputText("name".toCharArray(), "title".toCharArray(), GameCanvas.titleFont, canvas, min, max);
   }

   @Test(timeout = 30000)
   public void textEntryTakesMultiTapAndKeepsItsLengthLimits() {
      // '2' twice is B; OK with 1 of at least 3 chars is refused; the 5th char is refused
      assertEquals("BDIJ", input(3, 4, "22\0" + "3\2" + "444\2" + "5" + "6\0"));
      // right soft deletes the last char, and cancels when there is none
      assertEquals("A", input(1, 5, "2\2" + "3\2" + "\1" + "\0"));
      // Once deleting has emptied the text, the second right soft cancels, and the result is an
      // empty string.
      assertEquals("", input(1, 5, "2\2" + "\1" + "\1"));
   }
}
