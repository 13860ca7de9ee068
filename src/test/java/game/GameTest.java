/*
 * Exercises the truck physics of the Game singleton. The singleton keeps its state between tests,
 * so each test begins by placing it at pixel (1000, 4000), heading 0, and running action 1.
 * Positions are read as 16.16 fixed point, as the shifts by 16 show.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class GameTest {
   private final Game car = Game.getInstance();

   @Before
   public void placeTruck() {
      car.place(1000, 4000, 0, 0);
      car.runAction(1);
   }

   private void ticks(int n) {
      for (int i = 0; i < n; ++i) car.update();
   }

   @Test
   public void drivesTurnsReversesAndStops() {
      car.runAction(4);
      ticks(10);
      // Heading 0 moves toward smaller y with x unchanged. After six steering ticks the heading is
      // 90, and x then grows.
      assertTrue(car.position[1] < 4000 << 16);
      assertEquals(1000 << 16, car.position[0]);
      car.setSteering(10, 1);
      ticks(6);
      assertEquals(90, car.getAngle());
      car.setSteering(0, 0);
      int x = car.position[0];
      ticks(3);
      assertTrue(car.position[0] > x);
      car.runAction(2);
      int speed = car.speed;
      car.setSteering(0, 0);
      // setSteering leaves the speed alone. Action 2 lowers it on each update until it reaches 0,
      // with state 0.
      assertEquals(speed, car.speed);
      car.update();
      assertTrue(car.speed > 0 && car.speed < speed);
      ticks(20);
      assertEquals(0, car.speed);
      assertEquals(0, car.state);
      // Action 3 builds negative speed, and action 0 brings it to zero within one update.
      car.runAction(3);
      ticks(3);
      assertTrue(car.speed < 0);
      car.runAction(0);
      car.update();
      assertEquals(0, car.speed);
   }

   @Test
   public void slowerTerrainCapsTopSpeedLower() {
      car.runAction(4);
      ticks(40);
      // Top speed is 12 times the drive parameter: 24 gives 288, and setting parameter 4 to 9 caps
      // it at 108.
      assertEquals(24 * 12, car.speed);
      Game.setDriveParam(4, 9);
      ticks(40);
      assertEquals(9 * 12, car.speed);
   }

   @Test
   public void wallContactCostsOncePerImpact() {
      car.runAction(4);
      ticks(5);
      int y = car.position[1];
      car.update();
      car.collide();
      assertTrue(car.canTakeDamage());
      // The first contact moves the truck back to its y before the update, sets state 5 and allows
      // damage once. The next four contacts do not allow damage.
      assertEquals(y, car.position[1]);
      assertEquals(5, car.state);
      for (int i = 0; i < 4; ++i) {
         car.update();
         car.collide();
         assertFalse(car.canTakeDamage());
      }
      car.runAction(1);
      ticks(40);
      car.collide();
      assertTrue(car.canTakeDamage());
   }

   @Test
   public void loadAccumulatesClearsAndResetsPerLevel() {
      Game.addLoad(3);
      Game.addLoad(2);
      assertEquals(5, Game.getLoad());
      Game.clearLoad();
      assertEquals(0, Game.getLoad());
      Game.addLoad(4);
      car.place(10, 10, 630, 0);
      assertEquals(0, Game.getLoad());
      // Placing the truck clears the load and reduces 630 degrees to 270.
      assertEquals(270, car.getAngle());
   }

   @Test
   public void pickupsGrantTimedUpgradeAndRepair() {
      car.collectPickup(2, 0, 0);
      assertTrue(Game.hasUpgrade(2));
      assertTrue(Game.isInvulnerable());
      assertFalse(Game.hasUpgrade(1));
      Game.adjustCondition(-500);
      car.collectPickup(4, 0, 0);
      // After the -500 adjustment, the repair pickup must leave health at 800. The timed upgrade
      // has run out within 250 ticks.
      assertEquals(800, car.getHealth());
      ticks(250);
      assertFalse(Game.hasUpgrade(2));
   }
}
