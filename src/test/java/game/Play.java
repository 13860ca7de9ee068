/*
 * Launches the game's MIDlet in a headless MicroEmulator from a temporary copy of game.jad with
 * chosen properties replaced, then waits until the display shows a GameCanvas and keeps it in the
 * shared static canvas. The other helpers use that canvas to drive play. Key events go straight to
 * the canvas callbacks, waits poll the game's static fields every 20 ms against a deadline, and
 * reflection reaches private canvas methods and fields. start must run first, since every helper
 * reads canvas or Game.getInstance(). The menu steps assume the flow toMainMenu, then continueAt,
 * which ends in toDriving.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import org.microemu.app.Headless;
import z.playw.trashracer.Mid;

/**
 * Starts the MIDlet headless in MicroEmulator, as the phone does, and plays it through the
 * canvas's key callbacks. Each test class runs in its own JVM (see pom.xml).
 */
public abstract class Play {
   /**
    * Key codes passed to keyPressed and keyReleased. The device's special keys are negative, while
    * digit keys are sent as their characters, as driveTo does with '0'.
    */
   static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
   /**
    * Set only by start and shared by all helpers and subclasses; it stays null until start has
    * returned.
    */
   static GameCanvas canvas;

   /** Starts the game with game.jad's properties plus the given "Name: value" lines. */
   static void start(String... properties) throws Exception {
      File jad = File.createTempFile("game", ".jad");
      jad.deleteOnExit();
      FileWriter out = new FileWriter(jad);
      // game.jad is read from the working directory. A line is kept unless it starts with the
      // "Name:" prefix of a given property, and every given property is appended afterwards. So
      // start("Key: 2") drops game.jad's "Key:" line and writes "Key: 2" at the end.
      for (String line : new String(java.nio.file.Files.readAllBytes(new File("game.jad").toPath()), "UTF-8").split("\n")) {
         boolean replaced = false;
         for (String p : properties) {
            // The prefix includes the colon, so "Key:" does not match a "KeyCode:" line. A
            // property with no colon gives an empty prefix, which every line starts with, and then
            // no line of game.jad is kept.
            replaced |= line.startsWith(p.substring(0, p.indexOf(':') + 1));
         }
         if (!replaced) out.write(line + "\n");
      }
      for (String p : properties) out.write(p + "\n");
      out.close();
      // Runs the emulator inside this JVM on a resizable 352x416 screen, with the rewritten jad as
      // its properties and the system class loader. The tests rely on this when they read Mid's
      // and GameCanvas's static fields directly.
      Headless.main(new String[] {"--resizableDevice", "352", "416", "--propertiesjad", jad.getPath(), "--appclassloader", "system", "z.playw.trashracer.Mid"});
      // The && checks Mid.instance before getDisplay is called with it. The wait ends only once
      // the current screen is a GameCanvas, not the emulator's loading screen.
      waitFor(() -> Mid.instance != null && Display.getDisplay(Mid.instance).getCurrent() instanceof GameCanvas, 10000);
      canvas = (GameCanvas)Display.getDisplay(Mid.instance).getCurrent();
   }

   /**
    * The condition is tested before the deadline, so one that is already true returns at once even
    * with ms 0. A timeout throws AssertionError, which fails the calling test.
    */
   static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
      long end = System.currentTimeMillis() + ms;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
         Thread.sleep(20);
      }
   }

   /** A key press and release, then two game ticks for the loop to take them. */
   static void press(int keyCode) throws InterruptedException {
      canvas.keyPressed(keyCode);
      canvas.keyReleased(keyCode);
      // Callers send presses back to back, so each one waits here before the next key can arrive.
      Thread.sleep(200);
   }

   /** Calls a private method of GameCanvas (static when target is null). */
   static Object call(Object target, String name, Object... args) throws Exception {
      // Methods are matched by name and argument count only, so the first declared overload with
      // that count wins. Primitive arguments arrive boxed, as in call(canvas, "changeMenu", (byte)
      // 101, (byte) 4). An exception thrown by the method comes back wrapped in
      // InvocationTargetException.
      for (Method m : GameCanvas.class.getDeclaredMethods()) {
         if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
            m.setAccessible(true);
            return m.invoke(target, args);
         }
      }
      throw new NoSuchMethodException(name);
   }

   static int x() {
      // position is scaled by 65536, and the shift keeps whole pixels, rounding down: 5,275,648 >>
      // 16 = 80.
      return Game.getInstance().position[0] >> 16;
   }

   static int y() {
      return Game.getInstance().position[1] >> 16;
   }

   /** Drives the truck with the keys to within radius px of (tx, ty), closing the hints that show; stops there when asked. */
   static void driveTo(int tx, int ty, int radius, boolean stop) throws InterruptedException {
      // The loop steers by this object's angle and speed and by the position that x() and y()
      // read.
      Game truck = Game.getInstance();
      int steer = 0;
      boolean gas = false;
      long end = System.currentTimeMillis() + 30000;
      while (Math.hypot(tx - x(), ty - y()) > radius) {
         if (System.currentTimeMillis() > end) throw new AssertionError("not reached " + tx + "," + ty + " at " + x() + "," + y());
         // Heading to the target in degrees clockwise from screen-up, where y grows downward, kept
         // in 0..359 by +360 and %360. A target straight right (dx 100, dy 0) gives 90, and one
         // straight up gives 0. It is compared directly with getAngle() below, so both must use
         // the same scale.
         int want = (int)Math.round(Math.toDegrees(Math.atan2(tx - x(), y() - ty)) + 360) % 360;
         // Signed shortest turn in -180..179. With want 10 and angle 350: (10 - 350 + 540) % 360 -
         // 180 = 20, which steers right by 20 degrees rather than left by 340.
         int diff = (want - truck.getAngle() + 540) % 360 - 180;
         // A dead band of 8 degrees on each side stops the steering key from toggling every tick
         // when the truck is nearly on course.
         int turn = diff > 8 ? RIGHT : diff < -8 ? LEFT : 0;
         // Keys are held rather than tapped. An event goes out only on a change, and the old
         // direction is released before the new one is pressed, so both are never down at once.
         if (turn != steer) {
            if (steer != 0) canvas.keyReleased(steer);
            if (turn != 0) canvas.keyPressed(turn);
            steer = turn;
         }
         if (GameCanvas.messageStage != 0) {
            // A hint (a car or can nearby) takes the fire press that would start the engine.
            press(FIRE);
            // The hint's press ended with a release, so gas is no longer held and is pressed again
            // below.
            gas = false;
         }
         // With stop, gas is held only while the distance exceeds radius + 2 plus a speed-based
         // coasting margin. At speed 128 the margin is 128 * 192 / 1536 = 16, so with radius 6 the
         // gas lets go inside 24 px. Without stop, gas is always held.
         boolean go = !stop || Math.hypot(tx - x(), ty - y()) > radius + 2 + truck.speed * (truck.speed + 64) / 1536;
         if (go != gas) {
            if (go) canvas.keyPressed(FIRE); else canvas.keyReleased(FIRE);
            gas = go;
         }
         Thread.sleep(20);
      }
      // Releases whatever is still held, so the next driveTo or press starts with no keys down.
      if (steer != 0) canvas.keyReleased(steer);
      if (gas) canvas.keyReleased(FIRE);
      if (stop) {
         // '0' is held until the speed drops below 32. After it is released, the second wait
         // accepts either a standstill or cargoState turning nonzero.
         canvas.keyPressed('0');
         waitFor(() -> truck.speed < 32, 5000);
         canvas.keyReleased('0');
         waitFor(() -> truck.speed == 0 || GameCanvas.cargoState != 0, 5000);
      }
   }

   /** From the first start to the main menu, in English, sound off. */
   static void toMainMenu() throws Exception {
      // Valid only on a first start, when gameState 1 opens on the language menu. Fire takes the
      // first language, then down and fire choose the second answer of the following question. The
      // last fire has to end in the main menu, which the final wait checks as menuState 0.
      waitFor(() -> GameCanvas.gameState == 1, 15000);
      press(FIRE);
      press(DOWN);
      press(FIRE);
      press(FIRE);
      waitFor(() -> GameCanvas.gameState == 1 && GameCanvas.menuState == 0, 3000);
   }

   /** Waits for the condition, closing the blocking messages that show meanwhile with fire. */
   static void closingMessages(BooleanSupplier condition, long ms) throws Exception {
      // Like waitFor, but while a message box is open it presses fire. Each press takes 200 ms of
      // the budget.
      long end = System.currentTimeMillis() + ms;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
         if (GameCanvas.messageBox != 0) press(FIRE);
         Thread.sleep(20);
      }
   }

   /** Waits out the countdown of a level and its messages, until the truck can drive. */
   static void toDriving() throws Exception {
      closingMessages(() -> GameCanvas.playPhase == 1 && GameCanvas.messageBox == 0, 20000);
   }

   /** Reads (value == null) or sets an int field of the canvas. */
   static int field(String name, Integer... value) {
      // name must be an int field declared in GameCanvas itself. With no value the field is only
      // read. Reflection errors become AssertionError, so callers such as BooleanSupplier lambdas
      // need no throws clause.
      try {
         java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
         f.setAccessible(true);
         if (value.length > 0) f.setInt(canvas, value[0]);
         return f.getInt(canvas);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   /** Saves the game at the level, continues it from the main menu and waits until the truck can drive. */
   static void continueAt(int level) throws Exception {
      // Writes the "sg" record as two ints: the level, then 1000, which is written as is.
      // Afterwards only the level is checked.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(level);
      out.writeInt(1000);
      Mid.saveRecord("sg", bytes);
      // Expects the main menu as toMainMenu leaves it. The first fire must open menuState 1, and
      // the second continues the saved game.
      press(FIRE);
      assertEquals(1, GameCanvas.menuState);
      press(FIRE);
      waitFor(() -> GameCanvas.gameState == 2, 5000);
      // A matching levelIndex shows the game was started from the record just written.
      assertEquals(level, GameCanvas.levelIndex);
      toDriving();
   }
}
