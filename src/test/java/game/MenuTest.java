/*
 * Plays the menus of one game run with key presses and taps, in name order, so each test starts on
 * the screen the previous one left. The class setup starts the game, waits for gameState 1 and
 * presses FIRE to reach the sound question. The tests then browse the main menu, change options
 * that are saved to the cfg record, open help dialogs and the power-up list, use corner taps as
 * soft keys, and finally exit, checking what was kept.
 */
package game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import z.playw.trashracer.Mid;

/** Jobs 3, 4, 16, 17, 22 and 19, played in this order in one run of the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Play {
   @BeforeClass
   public static void toLanguageMenu() throws Exception {
      start();
      waitFor(() -> GameCanvas.gameState == 1, 15000);
      press(FIRE);
   }

   private static int focus() {
      return field("focusIndex");
   }

   private static void waitForDialog() throws Exception {
      // An open dialog shows as a non-null currentScene on the canvas.
      waitFor(() -> canvas.currentScene != null, 3000);
   }

   @Test
   public void a_soundQuestionThenCoverThenMainMenuWhenIdle() throws Exception {
      assertEquals(4, GameCanvas.menuState);
      // Key 5 answers the sound question with yes. The cover, gameState 5, then gives way to the
      // main menu with no further input.
      press('5');
      assertTrue(Mid.soundEnabled);
      assertEquals("cover", 5, GameCanvas.gameState);
      waitFor(() -> GameCanvas.gameState == 1 && GameCanvas.menuState == 0, 6000);
   }

   @Test
   public void b_browseWrapsScrollsAndGoesBack() throws Exception {
      press(UP);
      assertEquals("focus wraps to the last item", 5, focus());
      // From item 5, key 8 wraps the focus to 0 and DOWN moves it to 1, so this digit moves the
      // focus like the arrow key.
      press('8');
      press(DOWN);
      assertEquals(1, focus());
      // SOFT_LEFT picks the focused item, and SOFT_RIGHT goes back, with the focus restored from
      // the menu stack. On the main menu, SOFT_RIGHT asks whether to exit, and a second SOFT_RIGHT
      // declines.
      press(SOFT_LEFT);
      assertEquals("options", 2, GameCanvas.menuState);
      press(SOFT_RIGHT);
      assertEquals(0, GameCanvas.menuState);
      assertEquals("focus restored", 1, focus());
      press(SOFT_RIGHT);
      waitForDialog();
      press(SOFT_RIGHT);
      waitFor(() -> canvas.currentScene == null, 2000);
      assertTrue("exit declined", GameCanvas.gameRunning);
      assertEquals("back on the main menu's first item", 0, focus());
   }

   @Test
   public void c_optionsChangeHintsLanguageAndSound() throws Exception {
      press(DOWN);
      press(FIRE);
      assertEquals(2, GameCanvas.menuState);
      press(DOWN);
      press(DOWN);
      press(FIRE);
      assertEquals("hints", 5, GameCanvas.menuState);
      press(DOWN);
      press(FIRE);
      assertFalse(Mid.hintsEnabled);
      assertEquals(2, GameCanvas.menuState);
      press(UP);
      press(FIRE);
      assertEquals("language", 3, GameCanvas.menuState);
      // Choosing the second language loads its texts at once and writes index 1 as the first int
      // of cfg.
      press(DOWN);
      press(FIRE);
      assertEquals("Opciones", GameCanvas.texts[2]);
      assertEquals(1, Mid.languageIndex);
      assertEquals(1, Mid.loadRecord("cfg").readInt());
      press(UP);
      press(FIRE);
      assertEquals("sound", 4, GameCanvas.menuState);
      press(DOWN);
      press(FIRE);
      assertFalse(Mid.soundEnabled);
      assertEquals(2, GameCanvas.menuState);
      press(SOFT_RIGHT);
      assertEquals(0, GameCanvas.menuState);
   }

   @Test
   public void d_helpDialogsPowerUpListAndAbout() throws Exception {
      // Three DOWN presses reach help. FIRE there opens a dialog, and after it closes, UP then
      // FIRE opens the power-up list with four entries.
      press(DOWN);
      press(DOWN);
      press(DOWN);
      press(FIRE);
      assertEquals("help", 6, GameCanvas.menuState);
      press(FIRE);
      waitForDialog();
      press(FIRE);
      waitFor(() -> canvas.currentScene == null, 2000);
      press(UP);
      press(FIRE);
      assertEquals("power-ups", 9, GameCanvas.menuState);
      assertEquals(4, canvas.itemIds.length);
      // Two SOFT_RIGHT presses back out to the main menu. DOWN then FIRE on the next item opens a
      // dialog, which SOFT_RIGHT closes.
      press(SOFT_RIGHT);
      press(SOFT_RIGHT);
      assertEquals(0, GameCanvas.menuState);
      press(DOWN);
      press(FIRE);
      waitForDialog();
      press(SOFT_RIGHT);
      waitFor(() -> canvas.currentScene == null, 2000);
      assertEquals(0, GameCanvas.menuState);
   }

   @Test
   public void e_tapsInTheBottomCornersAreSoftKeys() throws Exception {
      // Four UP presses bring the focus back to the first item, so the tap on the left corner
      // selects options.
      for (int i = 0; i < 4; i++) press(UP);
      // A release at the lower left acts as SOFT_LEFT and one at the lower right as SOFT_RIGHT;
      // the sleeps give the canvas time to handle each event.
      canvas.pointerReleased(20, 400);
      Thread.sleep(200);
      assertEquals("left corner selected options", 2, GameCanvas.menuState);
      canvas.pointerReleased(330, 400);
      Thread.sleep(200);
      assertEquals("right corner went back", 0, GameCanvas.menuState);
   }

   @Test
   public void f_exitAfterConfirmDestroysTheMidlet() throws Exception {
      press(SOFT_RIGHT);
      waitForDialog();
      // SOFT_LEFT confirms the exit. The loop stops and the MIDlet context goes away, and cfg
      // still holds language 1 with hints off.
      press(SOFT_LEFT);
      waitFor(() -> !GameCanvas.gameRunning, 2000);
      waitFor(() -> org.microemu.MIDletBridge.getMIDletContext(Mid.instance) == null, 2000);
      java.io.DataInputStream settings = Mid.loadRecord("cfg");
      assertEquals(1, settings.readInt());
      assertFalse("hints off persisted", settings.readBoolean());
   }
}
