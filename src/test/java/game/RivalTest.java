/*
 * Continues saved games at levels 2 and 4 from the main menu, which is reached once in toMenu, and
 * plays them with Play's key and wait helpers. The methods run in name order because a_ returns to
 * the main menu that b_ needs for continueAt.
 */
package game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import z.playw.trashracer.Mid;

/** Jobs 8 and 9: a rival collector level (2) and a race (4), each reached by continuing a saved game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RivalTest extends Play {
   @BeforeClass
   public static void toMenu() throws Exception {
      start();
      toMainMenu();
   }

   @Test
   public void a_collectorScoresWhileTheTruckStandsThenAsManyCansWin() throws Exception {
      continueAt(2);
      assertTrue("the collector has a target can", GameCanvas.rivalTarget >= 0 && GameCanvas.rivalTimer > 0);
      // Waits up to 90 s, closing messages, until the rival has loaded something or the level
      // timer has run out. The next assertion tells which of the two ended the wait.
      closingMessages(() -> GameCanvas.rivalLoad > 0 || field("countdown") <= 0, 90000);
      assertTrue("the collector scored in the level time", field("countdown") > 0);
      // Drives to the fixed point (1280, 2800), stopping within 6 px. The following wait needs the
      // truck's load to reach 2 there.
      driveTo(1280, 2800, 6, true);
      closingMessages(() -> Game.getLoad() == 2, 20000);
      // Setting countdown to 1 ends the level time at once. The outcome then rests on the loads,
      // and playPhase 3 is the truck's win.
      field("countdown", 1);
      waitFor(() -> GameCanvas.playPhase != 1, 3000);
      assertEquals("won with " + Game.getLoad() + " against " + GameCanvas.rivalLoad, 3, GameCanvas.playPhase);
      waitFor(() -> GameCanvas.gameState == 4, 12000);
      press(SOFT_RIGHT);
      waitFor(() -> GameCanvas.gameState == 1 && GameCanvas.menuState == 0, 5000);
      // After the win the "sg" record starts with level 3, so the progress saved is the next
      // level.
      assertEquals(3, Mid.loadRecord("sg").readInt());
   }

   @Test
   public void b_gatesInOrderBeatTheRivalCar() throws Exception {
      continueAt(4);
      int rivalY = GameCanvas.rivalPos[1];
      // Waypoints as x,y pairs, reached within 24 px without stopping. The loop stops early once
      // playPhase leaves 1.
      int[] route = {1416, 2720, 1416, 2664, 1312, 2656, 1136, 2668, 1120, 2720, 1120, 2912, 1132, 2964, 1312, 2976, 1440, 2976};
      int gates = 0;
      for (int i = 0; i < route.length && GameCanvas.playPhase == 1; i += 2) {
         driveTo(route[i], route[i + 1], 24, false);
         // checkpointIndex must never decrease between waypoints.
         assertTrue("gates counted in order", GameCanvas.checkpointIndex >= gates);
         gates = GameCanvas.checkpointIndex;
      }
      assertTrue("the rival drives", GameCanvas.rivalPos[1] != rivalY);
      waitFor(() -> GameCanvas.playPhase != 1, 3000);
      assertEquals("all 6 gates passed first", 6, GameCanvas.checkpointIndex);
      assertEquals(3, GameCanvas.playPhase);
   }
}
