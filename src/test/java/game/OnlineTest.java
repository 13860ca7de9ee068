/*
 * Checks the local high score list and the online ranking against a score server run as a separate
 * Java process on port 8099. The class setup starts the server and waits for its first output
 * line, then starts the game and opens the high score menu. The tests run in name order from that
 * menu, and the last one stops the server to show that a failed request leaves the game running.
 */
package game;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import z.playw.trashracer.Mid;

/** Jobs 14 (local high scores from the menu) and 15 (online ranking against the score stand-in). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest extends Play {
   static Process server;

   @BeforeClass
   public static void startServerAndGame() throws Exception {
      server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "stubs/ScoreServer.java", "8099").redirectErrorStream(true).start();
      // Blocks until the server prints its first line, so the game makes no request before the
      // server is up.
      new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
      start();
      toMainMenu();
      press(DOWN);
      press(DOWN);
      press(FIRE);
      assertEquals("high scores", 7, GameCanvas.menuState);
   }

   @AfterClass
   public static void stopServer() {
      server.destroy();
   }

   /** Waits for a dialog other than the one before. */
   private static MenuDialog next(MenuDialog before) throws Exception {
      // Comparing against the earlier dialog lets a test wait for the next dialog in a chain, not
      // the one still on screen.
      waitFor(() -> canvas.currentScene != null && canvas.currentScene != before, 10000);
      return canvas.currentScene;
   }

   @Test
   public void a_localTopFive() throws Exception {
      // The score is set in the top slot before the list opens, and the list shows five entries.
      Mid.highScores[0] = 900;
      press(UP);
      press(FIRE);
      assertEquals(100, GameCanvas.menuState);
      assertEquals(5, canvas.itemIds.length);
      press(SOFT_RIGHT);
      assertEquals(7, GameCanvas.menuState);
   }

   @Test
   public void b_nicknameRegisteredThenTheRankingShowsThePlayer() throws Exception {
      press(DOWN);
      press(FIRE);
      MenuDialog ask = next(null);
      press(SOFT_LEFT);
      MenuDialog entry = next(ask);
      // One press of 2 gives a single letter, which is refused. Then 2 twice gives the next
      // letter, the 1.1 s pause ends it, and 2 three times gives the third, making ABC, which the
      // server ranks first.
      press('2');
      press(SOFT_LEFT);
      Thread.sleep(300);
      assertSame("a name of one letter is refused", entry, canvas.currentScene);
      press('2');
      press('2');
      Thread.sleep(1100);
      press('2');
      press('2');
      press('2');
      press(SOFT_LEFT);
      waitFor(() -> GameCanvas.menuState == 101, 10000);
      assertEquals("ABC", Mid.playerName);
      assertEquals(1, GameCanvas.currentRank);
      assertEquals("ABC", GameCanvas.entries[0].name);
      assertEquals(1, GameCanvas.entries[0].rank);
   }

   @Test
   public void c_withTheServerDownAnErrorShowsAndTheGameGoesOn() throws Exception {
      // The server is killed and awaited, so the next request fails. SOFT_RIGHT closes the error
      // dialog, and the game stays on the high score menu.
      server.destroy();
      server.waitFor();
      press(SOFT_RIGHT);
      assertEquals(7, GameCanvas.menuState);
      press(DOWN);
      press(FIRE);
      next(null);
      press(SOFT_RIGHT);
      waitFor(() -> canvas.currentScene == null, 5000);
      assertEquals(7, GameCanvas.menuState);
      assertTrue(GameCanvas.gameRunning);
   }
}
