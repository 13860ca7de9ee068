/*
 * Plays one shared MIDlet session through three steps that must run in name order, hence the a_,
 * b_ and c_ prefixes and NAME_ASCENDING. Each step starts on the screen the previous one left. The
 * setup goes from the main menu into driving on level 0, and each character of a cheat string is
 * sent as a single key press.
 */
package game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import z.playw.trashracer.Mid;

/** Jobs 21 (cheat codes, on in this installation), 12 after the last level, and 18 (more games). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatsTest extends Play {
   @BeforeClass
   public static void toLevel0() throws Exception {
      start("Cheats: on");
      toMainMenu();
      press(FIRE);
      press(SOFT_RIGHT);
      waitFor(() -> GameCanvas.gameState == 2, 3000);
      toDriving();
   }

   private static void type(String keys) throws Exception {
      for (char key : keys.toCharArray()) press(key);
   }

   @Test
   public void a_codesStopTheClockPreventDamageAndWinTheLevel() throws Exception {
      // After "13131" the countdown must not change over 1.5 s.
      type("13131");
      int time = field("countdown");
      Thread.sleep(1500);
      assertEquals("clock stopped", time, field("countdown"));
      type("22222");
      driveTo(1184, 2880, 16, false);
      driveTo(1184, 2800, 12, false);
      // Holding fire toward the wall for 2 s must leave the truck short of y 2735, with health
      // still at the full 1000.
      canvas.keyPressed(FIRE);
      Thread.sleep(2000);
      canvas.keyReleased(FIRE);
      assertTrue("stopped by the wall", y() > 2735);
      assertEquals("no damage", 1000, Game.getInstance().getHealth());
      type("7799");
      assertEquals("level won", 3, GameCanvas.playPhase);
      waitFor(() -> GameCanvas.gameState == 4, 12000);
   }

   @Test
   public void b_theLastLevelWonShowsTheEndingThenTheScoreTable() throws Exception {
      press(SOFT_RIGHT);
      waitFor(() -> GameCanvas.gameState == 1 && GameCanvas.menuState == 0, 5000);
      // Continues straight at level 14 and wins it by cheat, so the ending pages (state 6) follow
      // instead of a next level.
      continueAt(14);
      type("7799");
      waitFor(() -> GameCanvas.gameState == 4, 12000);
      press(FIRE);
      assertEquals("ending pages", 6, GameCanvas.gameState);
      for (int i = 0; i < 3; i++) press(FIRE);
      waitFor(() -> canvas.currentScene != null, 5000);
      press(SOFT_RIGHT);
      waitFor(() -> GameCanvas.gameState == 1 && canvas.currentScene == null, 5000);
      assertEquals(100, GameCanvas.menuState);
      assertEquals(1000, Mid.highScores[0]);
      // The saved-game store "sg" must point back to level 0 after the last level.
      assertEquals("the next game starts at level 0", 0, Mid.loadRecord("sg").readInt());
      press(SOFT_RIGHT);
   }

   @Test
   public void c_moreGamesAfterConfirmOpensThePageAndEnds() throws Exception {
      assertEquals(0, GameCanvas.menuState);
      // Moves to the fourth main-menu entry; SOFT_LEFT then confirms, which ends the game loop and
      // removes the MIDlet from the emulator.
      for (int i = 0; i < 3; i++) press(DOWN);
      press(FIRE);
      waitFor(() -> canvas.currentScene != null, 3000);
      press(SOFT_LEFT);
      waitFor(() -> !GameCanvas.gameRunning, 3000);
      waitFor(() -> MIDletBridge.getMIDletContext(Mid.instance) == null, 3000);
   }
}
