/*
 * Plays one game session through levels 0 and 1 by sending key events to the canvas and checking
 * the static state of GameCanvas, Game and Mid after each step. The tests run in name order, and
 * each starts from the screen and level the previous one left, so none can run alone and an early
 * failure puts every later test on the wrong screen. The class setup starts the game once and
 * reaches the main menu. From there the tests go through the story, driving, pause, winning level
 * 0, moving to level 1, a power-up, quitting and continuing, and finally losing on time.
 */
package game;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import z.playw.trashracer.Mid;

/** Jobs 5, 6, 10, 11, 7, 12, 20, 13 and 14, played in this order through levels 0 and 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest extends Play {
   @BeforeClass
   public static void toMenu() throws Exception {
      start();
      toMainMenu();
   }


   @Test
   public void a_newGameShowsTheStoryThenLevel0() throws Exception {
      // From the main menu FIRE starts a new game. The first three presses keep gameState at 6
      // while the story pages turn, and the fourth leads to gameState 2 on level 0.
      press(FIRE);
      assertEquals("story pages", 6, GameCanvas.gameState);
      press(FIRE);
      press(FIRE);
      assertEquals(6, GameCanvas.gameState);
      press(FIRE);
      // The test polls here rather than asserting at once, because play begins only after loading,
      // which can take up to 3 seconds.
      waitFor(() -> GameCanvas.gameState == 2, 3000);
      assertEquals(0, GameCanvas.levelIndex);
   }

   @Test
   public void b_countdownHintThenTheTruckDrivesAndSteers() throws Exception {
      // Closes the opening messages until text 91, the countdown hint, is the one shown, and only
      // then waits for driving.
      closingMessages(() -> GameCanvas.texts[91].equals(GameCanvas.messageText), 15000);
      toDriving();
      // Both y values are taken before the throttle goes on, so the test can see them fall as the
      // truck moves up the map.
      int startY = y(), cameraY = GameCanvas.cameraPos[1];
      canvas.keyPressed(FIRE);
      Thread.sleep(600);
      assertTrue(Game.getInstance().speed > 0);
      assertTrue(y() < startY);
      // RIGHT is pressed while FIRE is still held, so the truck turns while moving. Both keys are
      // released before the asserts so that no input carries into the next test.
      canvas.keyPressed(RIGHT);
      Thread.sleep(400);
      canvas.keyReleased(RIGHT);
      canvas.keyReleased(FIRE);
      assertTrue("steered right", Game.getInstance().getAngle() > 0);
      assertTrue("camera follows", GameCanvas.cameraPos[1] < cameraY);
   }

   @Test
   public void c_pauseFreezesTheLevelAndResumes() throws Exception {
      press(SOFT_RIGHT);
      assertEquals(4, GameCanvas.playPhase);
      assertEquals(8, GameCanvas.menuState);
      int x = x(), y = y();
      // Position and currentTime are read before and after a 400 ms sleep; equal values show that
      // both motion and the game clock stop during the pause.
      long time = GameCanvas.currentTime;
      Thread.sleep(400);
      assertEquals(x, x());
      assertEquals(y, y());
      assertEquals(time, GameCanvas.currentTime);
      press(FIRE);
      assertEquals("resumed", 1, GameCanvas.playPhase);
   }

   @Test
   public void d_cansLoadedBesideThemAndUnloadedOnTheDumpWinTheLevel() throws Exception {
      // Parks beside the cans and closes messages until the load reaches 4; two more stops bring
      // the load to 6.
      driveTo(1416, 2936, 4, true);
      closingMessages(() -> Game.getLoad() == 4, 40000);
      driveTo(1430, 2820, 20, false);
      driveTo(1376, 2676, 12, true);
      closingMessages(() -> Game.getLoad() == 6, 20000);
      assertEquals("nothing unloaded yet", 0, field("unloaded"));
      // This stop is next to the dump. Unloading all 6 cans there ends the level with playPhase 3,
      // and the results screen, gameState 4, follows within 12 seconds.
      driveTo(1376, 2912, 8, true);
      closingMessages(() -> GameCanvas.playPhase == 3, 20000);
      assertEquals(6, field("unloaded"));
      assertTrue(field("levelScore") > 0);
      waitFor(() -> GameCanvas.gameState == 4, 12000);
   }

   @Test
   public void e_resultsLeadToTheNextLevelSavedAndUnlocked() throws Exception {
      // The level score is read before FIRE because leaving the results adds it to totalScore; the
      // total is 0 before this point, so the two must match.
      int score = field("levelScore");
      press(FIRE);
      assertEquals(1, GameCanvas.levelIndex);
      assertEquals(1, Mid.unlockedLevel);
      assertEquals(score, field("totalScore"));
      assertEquals(2, GameCanvas.gameState);
   }

   @Test
   public void f_aPowerUpIsCollectedByDrivingOverIt() throws Exception {
      toDriving();
      int slot = -1;
      for (int i = 0; i < 15; i++) {
         // pickups holds 15 entries of three ints: x and y in 16.16 fixed point, hence the shift,
         // then a kind, where -1 means the pickup is taken. The loop keeps the last live pickup
         // inside the 128 by 512 px area ahead of the start.
         int px = GameCanvas.pickups[i * 3] >> 16, py = GameCanvas.pickups[i * 3 + 1] >> 16;
         if (GameCanvas.pickups[i * 3 + 2] != -1 && px >= 1216 && px < 1344 && py < 2560 && py >= 2048) slot = i;
      }
      assertTrue("a power-up in the cell ahead", slot >= 0);
      int kind = GameCanvas.pickups[slot * 3 + 2];
      // The truck first lines up at (1280, 2900), then drives onto the pickup's own position.
      driveTo(1280, 2900, 16, false);
      driveTo(GameCanvas.pickups[slot * 3] >> 16, GameCanvas.pickups[slot * 3 + 1] >> 16, 20, false);
      final int s = slot;
      waitFor(() -> GameCanvas.pickups[s * 3 + 2] == -1, 2000);
      assertTrue(kind == 4 || Game.hasUpgrade(kind));
   }

   @Test
   public void g_quitToMenuSavesAndContinueResumesTheLevel() throws Exception {
      press(SOFT_RIGHT);
      for (int i = 0; i < 3; i++) press(DOWN);
      press(FIRE);
      waitFor(() -> GameCanvas.gameState == 1 && GameCanvas.menuState == 0, 5000);
      // The sg record starts with the level index, 1, then the total score, and the same score
      // must come back after continuing.
      DataInputStream saved = Mid.loadRecord("sg");
      assertEquals(1, saved.readInt());
      int score = saved.readInt();
      assertTrue(score > 0);
      press(FIRE);
      // With a save present, FIRE on the main menu asks whether to continue or start a new game;
      // FIRE again picks the first choice and loads level 1.
      assertEquals("continue or new game", 1, GameCanvas.menuState);
      press(FIRE);
      waitFor(() -> GameCanvas.gameState == 2, 5000);
      assertEquals(1, GameCanvas.levelIndex);
      assertEquals(score, field("totalScore"));
   }

   @Test
   public void h_timeOutLosesRetryThenMenuEntersTheScore() throws Exception {
      toDriving();
      // Setting countdown to 1 makes the time run out within one tick, giving playPhase 2 and text
      // 62 without waiting out the whole limit.
      field("countdown", 1);
      waitFor(() -> GameCanvas.playPhase == 2, 2000);
      assertEquals(GameCanvas.texts[62], GameCanvas.messageText);
      waitFor(() -> GameCanvas.gameState == 3, 12000);
      // On the lost screen SOFT_LEFT retries the same level. After a second loss, SOFT_RIGHT opens
      // a dialog and a second SOFT_RIGHT closes it, which leads to the top five list.
      press(SOFT_LEFT);
      assertEquals("retry", 2, GameCanvas.gameState);
      toDriving();
      field("countdown", 1);
      waitFor(() -> GameCanvas.gameState == 3, 14000);
      int score = field("totalScore");
      press(SOFT_RIGHT);
      waitFor(() -> canvas.currentScene != null, 5000);
      press(SOFT_RIGHT);
      waitFor(() -> canvas.currentScene == null, 2000);
      assertEquals("local top five", 100, GameCanvas.menuState);
      assertEquals(score, Mid.highScores[0]);
      assertEquals("new entry blinks", 0, field("highScoreRank"));
      // After the loss the level index saved in sg is back to 0.
      assertEquals(0, Mid.loadRecord("sg").readInt());
   }
}
