/*
 * Runs GameCanvas level logic on the shipped maps through a canvas without a game loop, calling
 * private methods by name via Play.call. Almost all the state under test is static in GameCanvas
 * and Game. So setUp prepares sound and a car sprite once, and freshLevel resets phase, cargo
 * state, score and truck position before each test. freshLevel also reloads the maps, because some
 * tests edit GameCanvas.cellData in place. The world is made of 512 px cells, six per row, each
 * split into 8 by 8 sub-cells of 64 px.
 */
package game;

import static org.junit.Assert.*;

import java.util.TreeSet;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import z.playw.trashracer.Mid;

/** Level rules on the shipped maps (notes/map-layout.md), run on a canvas without its game loop. */
public class LevelRulesTest {
   /** World origin of the main cell 32. */
   private static final int X = 1024, Y = 2560;
   private static GameCanvas canvas;

   @BeforeClass
   public static void setUp() throws Exception {
      canvas = Device.canvas();
      Mid.soundEnabled = false;
      GameCanvas.carSprites = new AnimatedSprite[] {new AnimatedSprite(ResourceLoader.getInstance().loadBytes("trabant.ajo"), 0)};
   }

   @Before
   public void freshLevel() throws Exception {
      Play.call(null, "loadMaps");
      GameCanvas.playPhase = 0;
      GameCanvas.cargoState = 0;
      canvas.levelScore = 0;
      Game.getInstance().place(3000, 100, 0, 0);
   }

   private static Object call(String method, Object... args) throws Exception {
      return Play.call(canvas, method, args);
   }

   /** 16.16 world position of the centre of sub-cell (c, r) of cell 32. */
   private static int[] centre(int c, int r) {
      // Shift binds more loosely than addition, so the whole pixel sum is shifted. For example,
      // (6, 2) gives x 1024 + 384 + 32 = 1440 and y 2560 + 128 + 32 = 2720 before the shift.
      return new int[] {X + 64 * c + 32 << 16, Y + 64 * r + 32 << 16};
   }

   @Test
   public void buildCheckpointsOrdersGatesByTheirNumbers() throws Exception {
      // reverse the records of the main block, so the scan meets the gates from the last to the first
      byte[] block = GameCanvas.cellData[1], reversed = new byte[block.length];
      // Map records are 7 bytes each. Record i is copied to the slot count - 1 - i, so the order
      // is reversed while each record stays intact.
      for (int i = 0; i < block.length / 7; i++) System.arraycopy(block, i * 7, reversed, block.length - 7 - i * 7, 7);
      GameCanvas.cellData[1] = reversed;
      // Sub-cell (column, row) pairs of each race's gates in gate-number order: six gates for
      // levels 4 and 9, sixteen for level 14.
      int[][] gates = {{6, 2, 4, 1, 1, 2, 1, 5, 4, 6, 6, 6}, {6, 3, 3, 1, 1, 3, 2, 6, 5, 6, 6, 6},
         {6, 4, 6, 3, 6, 2, 5, 1, 4, 1, 3, 1, 2, 1, 1, 2, 1, 3, 1, 4, 1, 5, 2, 6, 3, 6, 4, 6, 5, 6, 6, 6}};
      for (int race = 0; race < 3; race++) {
         // Levels 4, 9 and 14 must select tracks 0, 1 and 2, and the stale checkpointIndex of 3
         // must be reset.
         GameCanvas.levelIndex = 4 + 5 * race;
         GameCanvas.checkpointIndex = 3;
         Play.call(null, "buildCheckpoints");
         assertEquals(race, GameCanvas.track);
         assertEquals(0, GameCanvas.checkpointIndex);
         int[] expected = new int[gates[race].length];
         for (int i = 0; i < expected.length; i += 2) System.arraycopy(centre(gates[race][i], gates[race][i + 1]), 0, expected, i, 2);
         assertArrayEquals(expected, GameCanvas.checkpointPos);
      }
   }

   private static int passGate(int c, int r) throws Exception {
      // place takes whole pixels here, unlike the 16.16 values that centre returns.
      Game.getInstance().place(X + 64 * c + 32, Y + 64 * r + 32, 0, 0);
      call("checkGatesAndCars", 0);
      return GameCanvas.checkpointIndex;
   }

   @Test
   public void gatesCountOnlyInOrderWhileRacing() throws Exception {
      GameCanvas.levelIndex = 4;
      Play.call(null, "buildCheckpoints");
      GameCanvas.rivalPos = new int[2];
      GameCanvas.playPhase = 1;
      // Worked order: gate 2 is ignored before gate 1, and gate 1 is ignored outside phase 1. A
      // repeated gate does not count, and only the sixth gate adds 3000 and sets phase 3.
      assertEquals(0, passGate(4, 1));
      GameCanvas.playPhase = 0;
      assertEquals(0, passGate(6, 2));
      GameCanvas.playPhase = 1;
      assertEquals(1, passGate(6, 2));
      assertEquals(1, passGate(6, 2));
      assertEquals(2, passGate(4, 1));
      assertEquals(3, passGate(1, 2));
      assertEquals(4, passGate(1, 5));
      assertEquals(5, passGate(4, 6));
      assertEquals(0, canvas.levelScore);
      assertEquals(6, passGate(6, 6));
      assertEquals(3000, canvas.levelScore);
      assertEquals(3, GameCanvas.playPhase);
   }

   /** Puts the resting rival in sub-cell (c, r), checks the waypoint's target and direction, then the headings per call. */
   private static void turn(int c, int r, int target, int direction, int... headings) throws Exception {
      GameCanvas.rivalPos = centre(c, r);
      // The first call only sets the target heading and the turn direction. Each later call turns
      // by Game.turnRate, so 90 degrees at 15 take six calls.
      call("updateRival");
      assertEquals(target, GameCanvas.rivalTargetHeading);
      assertEquals(direction, GameCanvas.rivalTurn);
      for (int heading : headings) {
         call("updateRival");
         assertEquals(heading, GameCanvas.rivalHeading);
      }
      assertEquals(0, GameCanvas.rivalTurn);
      call("updateRival");
      assertEquals(target, GameCanvas.rivalHeading);
   }

   @Test
   public void rivalTurnsAtWaypointsTheShortWayByTurnRate() throws Exception {
      GameCanvas.levelIndex = 4;
      Play.call(null, "buildCheckpoints");
      GameCanvas.rivalSpeed = 0;
      GameCanvas.rivalHeading = 0;
      GameCanvas.rivalTurn = 0;
      turn(6, 5, 90, 1, 15, 30, 45, 60, 75, 90);
      turn(6, 1, 180, 1, 105, 120, 135, 150, 165, 180);
      turn(1, 1, 270, 1, 195, 210, 225, 240, 255, 270);
      turn(1, 6, 0, 1, 285, 300, 315, 330, 345, 0);
      // Back at (1, 1) while facing 0, the target 270 is nearer by turning down through 345, so
      // the direction is -1.
      turn(1, 1, 270, -1, 345, 330, 315, 300, 285, 270);
      GameCanvas.rivalHeading = 90;
      // Game.turnRate is shared static state, so the finally restores 15 for the other tests. At
      // 30, the 90 degree turn takes three steps.
      Game.turnRate = 30;
      try {
         turn(6, 1, 180, 1, 120, 150, 180);
      } finally {
         Game.turnRate = 15;
      }
   }

   @Test
   public void collectorRivalHeadsForTheNearestCan() throws Exception {
      GameCanvas.levelIndex = 2;
      call("placeTrashCans");
      GameCanvas.rivalPos = new int[] {1000, 2600};
      GameCanvas.rivalTarget = -1;
      call("updateRival");
      int slot = GameCanvas.rivalTarget;
      // Can slots are triples of 16.16 x, 16.16 y and a third value. The nearest can to (1000,
      // 2600) is at (1120, 2656).
      assertEquals(1120, GameCanvas.trashCans[slot * 3] >> 16);
      assertEquals(2656, GameCanvas.trashCans[slot * 3 + 1] >> 16);
      // The timer is the offsets counted in whole 64 px sub-cells, times 5. Here dx 120 and dy 56
      // give (1 + 0) * 5 = 5; below, dx 160 and dy 160 give (2 + 2) * 5 = 20.
      assertEquals((120 / 64 + 56 / 64) * 5, GameCanvas.rivalTimer);
      // once its can is on screen it goes on from there to the nearest other can
      GameCanvas.cameraPos[0] = 1000 << 16;
      GameCanvas.cameraPos[1] = 2500 << 16;
      call("updateRival");
      assertArrayEquals(new int[] {1120, 2656}, GameCanvas.rivalPos);
      slot = GameCanvas.rivalTarget;
      assertEquals(1280, GameCanvas.trashCans[slot * 3] >> 16);
      assertEquals(2816, GameCanvas.trashCans[slot * 3 + 1] >> 16);
      assertEquals((160 / 64 + 160 / 64) * 5, GameCanvas.rivalTimer);
   }

   @Test
   public void everyCollectorScoresInItsLevelTimeWhileTheTruckStandsAtTheStart() throws Exception {
      for (int level = 0; level < 15; level++) {
         // Only levels of type 1 are checked; every other level is skipped.
         if (GameCanvas.levelTypes[level] != 1) continue;
         GameCanvas.levelIndex = level;
         call("placeTrashCans");
         Game.getInstance().place(GameCanvas.levelStartPositions[level * 3], GameCanvas.levelStartPositions[level * 3 + 1], 0, 0);
         Play.call(null, "updateCamera", true);
         // The rival starts at the centre of its start cell: the cell's column and row times 512,
         // plus 256.
         GameCanvas.rivalPos = new int[] {GameCanvas.rivalStartCells[level * 2] * 512 + 256, GameCanvas.rivalStartCells[level * 2 + 1] * 512 + 256};
         GameCanvas.rivalTarget = -1;
         GameCanvas.rivalLoad = 0;
         canvas.countdown = 1000;
         for (int tick = 0; tick < GameCanvas.levelTimes[level] && GameCanvas.rivalLoad == 0; tick++) {
            call("updateRival");
            // Fixing both times gives every updateLevelTimer call the same step of 640.
            GameCanvas.previousTime = 0;
            GameCanvas.currentTime = 640;
            call("updateLevelTimer");
         }
         assertTrue("level " + level, GameCanvas.rivalLoad > 0);
      }
   }

   private static int[] empty() {
      int[] slots = new int[45];
      // Fifteen slots of three ints each; -1 in the third int marks a slot as free.
      for (int i = 0; i < 15; i++) slots[i * 3 + 2] = -1;
      return slots;
   }

   private static int cellOf(int[] slots, int i) {
      // The cell number is row * 6 + column of 512 px cells. For example, pixel (1136, 2672) gives
      // 5 * 6 + 2 = 32.
      return (slots[i * 3 + 1] >> 16) / 512 * 6 + (slots[i * 3] >> 16) / 512;
   }

   /** Spawns around the player's cell (traffic when asked), checks the cars, returns the power-ups as "cell x,y kind". */
   private static String spawnAround(int cell, boolean traffic) throws Exception {
      GameCanvas.pickups = empty();
      GameCanvas.cars = traffic ? empty() : null;
      GameCanvas.pickupCount = GameCanvas.carCount = 0;
      GameCanvas.playerCell = cell;
      Play.call(null, "spawnActors");
      TreeSet<String> powerUps = new TreeSet<>();
      for (int i = 0; i < 15; i++) {
         int[] e = GameCanvas.pickups;
         if (e[i * 3 + 2] != -1) {
            // Each pickup is recorded as its cell, its pixel offset within the cell and its kind.
            // The TreeSet sorts the entries, so the result does not depend on slot order.
            powerUps.add(cellOf(e, i) + " " + (e[i * 3] >> 16) % 512 + "," + (e[i * 3 + 1] >> 16) % 512 + " " + e[i * 3 + 2]);
         }
         e = GameCanvas.cars;
         if (e == null || e[i * 3 + 2] == -1) continue;
         int c = cellOf(e, i), x = e[i * 3] >> 16, y = e[i * 3 + 1] >> 16;
         // Every car must sit in one of the eight cells around the player's cell, never in that
         // cell itself.
         assertTrue("car in cell " + c, c != cell && Math.abs(c % 6 - cell % 6) <= 1 && Math.abs(c / 6 - cell / 6) <= 1);
         // Cars with direction 0 or 4 must be centred at x 16 within each 32 px band. Every other
         // car must have a y in its band equal to the lane offset picked by bits 8 and 9.
         if ((e[i * 3 + 2] & 7) % 4 == 0) {
            assertEquals(16, x % 32);
         } else {
            assertEquals(Mid.laneOffsets[e[i * 3 + 2] >> 8 & 3], y % 32);
         }
      }
      return powerUps.toString();
   }

   @Test
   public void spawnActorsFillsOnlyTheNeighbourCells() throws Exception {
      // every spawner fires (chance 100), moved off its lane by (+20, +16) px for the spawn to align it again
      for (int b = 2; b <= 4; b++) {
         byte[] r = GameCanvas.cellData[b];
         for (int j = 0; j < r.length; j += 7) {
            // Records whose byte 4 has the low nibble 5 are the spawners.
            if ((r[j + 4] & 15) == 5) {
               r[j + 5] = 100;
               for (int k = 0; k < 4; k += 2) {
                  // Bytes k and k + 1 are read as one big-endian signed 16-bit value, moved, then
                  // split back into a high byte and a low byte.
                  int v = (r[j + k] << 8 | r[j + k + 1] & 255) + 20 - 2 * k;
                  r[j + k] = (byte) (v >> 8);
                  r[j + k + 1] = (byte) v;
               }
            }
         }
      }
      // cell 25 holds power-ups itself; of its neighbours only 26 and 31 hold any
      assertEquals("[26 112,256 4, 26 256,112 2, 31 112,256 4, 31 256,112 3]", spawnAround(25, true));
      assertEquals(4, GameCanvas.pickupCount);
      assertEquals(8, GameCanvas.carCount);
      String all = spawnAround(32, true);
      assertEquals(15, GameCanvas.pickupCount);
      assertEquals(15, GameCanvas.carCount);
      for (int cell : new int[] {25, 26, 27, 31, 33, 37, 38}) {
         assertTrue(all, all.contains(cell + " 256,112") && all.contains(cell + " 112,256"));
      }
      assertFalse(all, all.contains("32 "));
      // Without traffic the same power-ups appear, cars stays null and carCount is 0.
      assertEquals(all, spawnAround(32, false));
      assertEquals(0, GameCanvas.carCount);
   }

   @Test
   public void trafficMoves5PxAndTurnsOnlyAsTheWaypointAllows() throws Exception {
      // eastbound lane y = 47 of cell 25 (origin 512, 2048) into the corner sub-cell (7,0), whose mask allows south only
      int[] cars = GameCanvas.cars = empty();
      cars[0] = 912 << 16;
      cars[1] = 2095 << 16;
      cars[2] = 2 | 0xffff0000;
      call("moveCars");
      assertEquals(917 << 16, cars[0]);
      assertEquals(2095 << 16, cars[1]);
      for (int i = 1; i < 20; i++) call("moveCars");
      assertEquals("turned south, not half-turned", 4, cars[2] & 7);
      // Sub-cell (7, 0) of cell 25 starts at x 960, so the southbound lane at x 976 is 16 px into
      // it. The car has moved 5 px per call and turned only once, to direction 4.
      assertEquals("on the southbound lane", 976 << 16, cars[0]);
   }

   private static void ticks(int n) throws Exception {
      for (int i = 0; i < n; i++) call("updateCargo");
   }

   @Test
   public void cansLoadStandingStillAndUnloadAtTheDump() throws Exception {
      GameCanvas.levelIndex = 0;
      call("placeTrashCans");
      GameCanvas.playPhase = 1;
      GameCanvas.lastLoadedSlot = -1;
      Game truck = Game.getInstance();
      // The first tick must not start loading; once the speed is set to 0, it does.
      truck.place(1440 + 10, 2976 - 20, 0, 40);
      ticks(1);
      assertEquals(0, GameCanvas.cargoState);
      truck.speed = 0;
      ticks(1);
      assertEquals(1, GameCanvas.cargoState);
      // Loading takes 35 ticks. After 34 more ticks the load is still 0, and the 35th adds the
      // can's 2 units and 200 points and frees can slot 0.
      assertEquals(5 + 10 + 20, GameCanvas.cargoTicks);
      ticks(34);
      assertEquals(0, Game.getLoad());
      ticks(1);
      assertEquals(0, GameCanvas.cargoState);
      assertEquals(2, Game.getLoad());
      assertEquals(200, canvas.levelScore);
      assertEquals(-1, GameCanvas.trashCans[2]);
      // on the dump (sub-cell (5,5))
      truck.position[0] = X + 352 << 16;
      truck.position[1] = Y + 352 << 16;
      ticks(1);
      assertEquals(2, GameCanvas.cargoState);
      // Unloading takes 5 ticks plus 5 per unit of load, so 15 for 2 units, and each unit adds 500
      // points.
      assertEquals(5 + 5 * 2, GameCanvas.cargoTicks);
      ticks(15);
      assertEquals(0, GameCanvas.cargoState);
      assertEquals(0, Game.getLoad());
      assertEquals(2, canvas.unloaded);
      assertEquals(200 + 500 * 2, canvas.levelScore);
      ticks(1);
      assertEquals(0, GameCanvas.cargoState);
      assertEquals(1, GameCanvas.playPhase);
      // unloading up to the target of 5 wins the level
      Game.addLoad(3);
      // For 3 units, one tick starts the unloading and 5 + 5 * 3 = 20 ticks finish it. That brings
      // unloaded to the target of 5 and the total to 200 + 2500 = 2700.
      ticks(21);
      assertEquals(5, canvas.unloaded);
      assertEquals(3, GameCanvas.playPhase);
      assertEquals(200 + 500 * 5, canvas.totalScore);
   }
}
