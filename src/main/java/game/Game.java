/*
 * Holds the single player truck. update applies the throttle mode, steering and terrain drive
 * parameters to speed and angle, moves the 16.16 position inside the world bounds, then counts
 * down the effect timers. collide undoes the tick from the snapshot update saved, and
 * canTakeDamage tells whether that impact is a new one. Drive parameters, upgrades, load,
 * condition and hurt are static state that other classes reach through static methods, and place
 * resets them. update needs place first, because drive is all zeros until then. The draw methods
 * convert the position against GameCanvas.cameraPos.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The player's truck. Speed is in 1/24 px per 80 ms tick (288 = 12 px per tick); angles are
 * degrees, 0 = up, clockwise, in steps of {@link #angleStep}.
 */
public final class Game {
   public static final int angleStep = 15;
   /** Degrees per tick of the rival's turning. */
   public static int turnRate = 15;
   /**
    * Effect lengths are in 80 ms ticks; for example, 250 ticks of upgrade last 20 seconds.
    */
   private static final int RECOIL_TICKS = 5;
   private static final int BLINK_TICKS = 20;
   private static final int UPGRADE_TICKS = 250;
   private static final int POPUP_TICKS = 12;
   /** Steering units used up per 15 degree step, so amount 10 turns one step every tick. */
   private static final int STEER_STEP = 10;
   /** Axis-aligned half extents of the 40x20 truck rotated by 30 degrees per entry. */
   private static final int[] HALF_X = {10, 19, 22, 20, 22, 19};
   /** Probe points as (forward, right) px for notifyEvent's probe index. */
   private static final int[] PROBE_F = {20, 20, 20, -20, -20, -20, 0, 0};
   /**
    * Paired with PROBE_F. Right is positive: indices 0-2 are front left, right and centre, 3-5 the
    * same at the rear, and 6-7 the left and right sides.
    */
   private static final int[] PROBE_R = {-10, 10, 0, -10, 10, 0, -10, 10};

   private static Game instance;
   /**
    * Stays all zeros until place fills in the defaults.
    */
   private static int[] drive = new int[5];
   private static int[] upgrades = new int[4];
   private static int load;
   private static int condition;
   /**
    * Blink and invulnerability countdown that starts on a fresh impact.
    */
   private static int hurt;

   /** Centre of the truck, 16.16 world px. */
   public final int[] position = new int[2];
   public int speed;
   public int mode;
   public int state;
   /** Per 30 degree segment: left, top, right, bottom px offsets from the centre. */
   public final int[] hitBoxes = new int[48];
   private int angle;
   /**
    * Position x, y and angle at the start of the tick; collide restores them.
    */
   private final int[] previous = new int[3];
   private int steerAmount;
   private int steerDir;
   private int steerWait;
   private int recoil;
   private boolean freshImpact;
   private int wreckTicks;
   private int flash;
   private int flashProbe;
   private int cheer;
   private int popTicks;
   private int popType;
   private int popX;
   private int popY;

   private Game() {
      for (int seg = 0; seg < 12; ++seg) {
         int hx = HALF_X[seg % 6];
         // The y extent is the x extent a quarter turn later (3 entries = 90 degrees): segment 0
         // is 10 by 20, segment 3 is 20 by 10. Segments 6-11 reuse 0-5, since a box turned 180
         // degrees has the same extents.
         int hy = HALF_X[(seg + 3) % 6];
         hitBoxes[seg * 4] = -hx;
         hitBoxes[seg * 4 + 1] = -hy;
         hitBoxes[seg * 4 + 2] = hx;
         hitBoxes[seg * 4 + 3] = hy;
      }
   }

   public static Game getInstance() {
      if (instance == null) instance = new Game();
      return instance;
   }

   /** Level start at world px (x, y): resets motion, load, condition, upgrades and effects. */
   public void place(int x, int y, int angle, int v) {
      // World pixels go into 16.16 fixed point.
      position[0] = x << 16;
      position[1] = y << 16;
      this.angle = angle % 360;
      speed = v;
      mode = 0;
      state = 0;
      steerAmount = steerDir = steerWait = 0;
      recoil = wreckTicks = flash = cheer = popTicks = hurt = 0;
      freshImpact = false;
      // Defaults: acceleration 16, drag 1, turn penalty 1, grip 1 and top speed 24, which is 288
      // in speed units.
      drive = new int[] {16, 1, 1, 1, 24};
      upgrades = new int[4];
      load = 0;
      condition = 1000;
   }

   public int getAngle() {
      return angle;
   }

   /** 0 frozen, 1 driving without throttle, 2 braking to a stop, 3 reverse, 4 accelerate. */
   public void runAction(int mode) {
      this.mode = mode;
   }

   /** dir -1 turns counter-clockwise, +1 clockwise, 0 straight; amount is steering units per tick. */
   public void setSteering(int amount, int dir) {
      if (dir != steerDir) steerWait = 0;
      steerAmount = amount;
      steerDir = dir;
   }

   /** Terrain drive parameter i: 0 acceleration, 1 drag, 2 turn penalty, 3 grip, 4 top speed / 12. */
   public static void setDriveParam(int i, int v) {
      drive[i] = v;
   }

   public static boolean hasUpgrade(int i) {
      return upgrades[i] > 0;
   }

   public static boolean isInvulnerable() {
      return hurt > 0 || hasUpgrade(2);
   }

   /** One 80 ms tick. */
   public void update() {
      previous[0] = position[0];
      previous[1] = position[1];
      previous[2] = angle;
      // With the defaults this gives max 288, accel 16 and drag 12.
      int max = drive[4] * 12;
      int accel = drive[0] * drive[3];
      int drag = 8 + 4 * drive[1];
      if (mode == 0) {
         speed = 0;
      } else {
         // Reverse tops out at half the forward top speed.
         int target = mode == 4 ? max : mode == 3 ? -max / 2 : 0;
         // The rate is 24 when braking and drag when coasting. Throttle against the current
         // direction gets twice the acceleration, and speed beyond the target decays at the drag
         // rate. Example: mode 4 at speed -100 with the defaults uses 32 per tick.
         int rate = mode == 2 ? 24 : mode == 1 ? drag
               : (target > 0 ? speed < 0 : speed > 0) ? 2 * accel
               : Math.abs(speed) > Math.abs(target) ? drag : accel;
         // Moves toward the target without passing it.
         speed = speed > target ? Math.max(target, speed - rate) : Math.min(target, speed + rate);
      }
      // Steering works only while moving and neither frozen nor braking; otherwise steerWait keeps
      // its value.
      if (mode != 0 && mode != 2 && steerDir != 0 && speed != 0) {
         // Each turn adds STEER_STEP and each tick subtracts amount. Amount 10 turns every tick;
         // amount 5 goes 0, 10, 5, 0, so it turns every other tick.
         if (steerWait <= 0) {
            steerWait += STEER_STEP;
            // Reversing mirrors the steering direction, and the +360 keeps the modulo non-negative
            // for a counter-clockwise step from 0.
            angle = (angle + 360 + (speed > 0 ? steerDir : -steerDir) * angleStep) % 360;
            int penalty = 4 * drive[2];
            // The turn penalty brings speed toward 0 but never flips its sign.
            speed = speed > 0 ? Math.max(0, speed - penalty) : Math.min(0, speed + penalty);
         }
         steerWait -= steerAmount;
      }
      // speed / 24 px times sin x1024, in 16.16: speed * sin * 64 / 24
      int dx = (int)(speed * GameCanvas.sinDegrees(angle) * 8 / 3);
      int dy = (int)(speed * GameCanvas.cosDegrees(angle) * 8 / 3);
      position[0] = Math.max(0, Math.min(3071 << 16, position[0] + dx));
      // y is subtracted because angle 0 points up while screen y grows downward. Both axes are
      // clamped to the world, 0..3071 by 0..5631 px.
      position[1] = Math.max(0, Math.min(5631 << 16, position[1] - dy));
      for (int i = 0; i < 4; ++i) {
         if (upgrades[i] > 0) --upgrades[i];
      }
      if (recoil > 0) --recoil;
      if (hurt > 0) --hurt;
      if (flash > 0) --flash;
      if (cheer > 0) --cheer;
      if (popTicks > 0) --popTicks;
      if (condition == 0) ++wreckTicks;
      // State codes: 5 recoiling, 0 stopped, 3 reversing, 4 accelerating, 1 any other motion.
      state = recoil > 0 ? 5 : speed == 0 ? 0 : speed < 0 ? 3 : mode == 4 ? 4 : 1;
   }

   /** Terrain blocked this tick's move: step back, bounce, start or extend the recoil. */
   public void collide() {
      position[0] = previous[0];
      position[1] = previous[1];
      angle = previous[2];
      // The bounce reverses the speed and quarters it; 288 becomes -72.
      speed = -speed / 4;
      // An impact counts as new only when no recoil or blink is running, so a truck pinned against
      // a wall takes damage at most once per blink period.
      freshImpact = recoil == 0 && hurt == 0;
      if (freshImpact) hurt = BLINK_TICKS;
      recoil = RECOIL_TICKS;
      state = 5;
   }

   /** True only for the impact that the last collide() started, unless shielded. */
   public boolean canTakeDamage() {
      return freshImpact && !hasUpgrade(2);
   }

   public static void adjustCondition(int d) {
      condition += d;
      updateCondition();
   }

   public static void updateCondition() {
      // Condition stays in 0..1000; at 0, update starts counting wreckTicks.
      condition = Math.max(0, Math.min(1000, condition));
   }

   public int getHealth() {
      return condition;
   }

   public static int getLoad() {
      return load;
   }

   public static void addLoad(int n) {
      load += n;
   }

   public static void clearLoad() {
      load = 0;
   }

   /** Power-up types 0..3 start upgrade 0..3, type 4 repairs; (sx, sy) is where the popup starts on screen. */
   public void collectPickup(int type, int sx, int sy) {
      // A repair adds 300, capped at 1000 by updateCondition.
      if (type == 4) adjustCondition(300);
      else upgrades[type] = UPGRADE_TICKS;
      popType = type;
      popX = sx;
      popY = sy;
      popTicks = POPUP_TICKS;
   }

   /** 1 collision at probe arg, 2 checkpoint passed, 3 race won. */
   public void notifyEvent(int code, int arg) {
      if (code == 1) {
         flash = 3;
         flashProbe = arg;
      } else {
         cheer = code == 3 ? 16 : 8;
      }
   }

   public void draw(Graphics g) {
      // Blinks during hurt by skipping the draw whenever bit 1 is set: two ticks hidden, two
      // shown.
      if (hurt > 0 && (hurt >> 1 & 1) != 0) return;
      // There is one animation per 30 degrees, and angles past 180 reuse the mirrored frames. For
      // example, 270 gives frame 9, which becomes 12 - 9 = 3, mirrored.
      int frame = angle / angleStep >> 1;
      int transform = 0;
      if (angle > 180) {
         frame = 12 - frame;
         transform = Sprite.TRANS_MIRROR;
      }
      GameCanvas.playerSprite.drawAnimation(g, frame, GameCanvas.currentTime, screenX(), screenY(), transform, true);
   }

   /** The wreck with its explosion, drawn instead of draw() once the truck is destroyed. */
   public void drawWreck(Graphics g) {
      GameCanvas.crashSprite.drawAnimation(g, 0, GameCanvas.currentTime, screenX(), screenY(), true);
      // Timed by wreckTicks * 80 ms, so the explosion starts when condition reached 0 and, without
      // loop, holds its last frame.
      GameCanvas.explosionSprite.drawAnimation(g, 0, wreckTicks * 80L, screenX(), screenY(), false);
   }

   /** Effects over the HUD: pickup popup, impact spark, checkpoint ring, shield ring. */
   public void render(Graphics g) {
      int x = screenX();
      int y = screenY();
      // The popup shows steadily, then blinks during its last 3 ticks, rising 3 px per tick from
      // 17 px above its start point.
      if (popTicks > 3 || popTicks % 2 != 0) {
         GameCanvas.powerUpSprite.drawFrame(g, 2 + popType, popX, popY - 17 - (POPUP_TICKS - popTicks) * 3, 0, Graphics.VCENTER | Graphics.HCENTER);
      }
      if (flash > 0) {
         long s = GameCanvas.sinDegrees(angle);
         long c = GameCanvas.cosDegrees(angle);
         int r = 2 + flash * 2;
         g.setColor(0xFFFF00);
         // Rotates the probe's (forward, right) offset by the heading: forward is (sin, -cos) and
         // right is (cos, sin). The >> 10 removes the x1024 scale.
         g.fillArc(x + (int)(PROBE_F[flashProbe] * s + PROBE_R[flashProbe] * c >> 10) - r,
               y + (int)(PROBE_R[flashProbe] * s - PROBE_F[flashProbe] * c >> 10) - r, 2 * r, 2 * r, 0, 360);
      }
      if (cheer > 0) {
         // The ring grows from radius 20 at cheer 16, or 36 at cheer 8, up to 50 as cheer runs
         // out.
         int r = 52 - cheer * 2;
         g.setColor(0x00FF00);
         g.drawArc(x - r, y - r, 2 * r, 2 * r, 0, 360);
      }
      if (hasUpgrade(2)) {
         g.setColor(0x00FFFF);
         g.drawArc(x - 26, y - 26, 52, 52, 0, 360);
      }
   }

   private int screenX() {
      // The 16.16 difference from the camera is shifted back to whole pixels.
      return position[0] - GameCanvas.cameraPos[0] >> 16;
   }

   private int screenY() {
      return position[1] - GameCanvas.cameraPos[1] >> 16;
   }
}
