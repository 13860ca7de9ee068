/*
 * Starts the game fresh and follows the first start: while waiting for the menu it records every
 * introPhase seen, then picks the second language and checks the texts it loads.
 */
package game;

import static org.junit.Assert.*;

import java.util.BitSet;
import org.junit.Test;
import z.playw.trashracer.Mid;

/** Jobs 1 and 2: the start (loading animation, splash) and choosing a language. */
public class StartTest extends Play {
   @Test
   public void startRunsTheSplashThenTheChosenLanguageLoads() throws Exception {
      start();
      assertNotNull("loading animation", GameCanvas.loadingSprite);
      BitSet phases = new BitSet();
      waitFor(() -> {
         phases.set(GameCanvas.introPhase);
         return GameCanvas.gameState == 1;
      }, 15000);
      assertTrue(GameCanvas.gameRunning);
      // Phases 1 through 6 must all have been seen: 126 is binary 1111110, so phase 0 is not
      // required.
      assertEquals("splash fade, glow rings and fade out all ran", 126, phases.get(0, 7).toLongArray()[0] & 126);
      assertEquals("language menu on the first start", 3, GameCanvas.menuState);
      assertEquals(2, canvas.itemIds.length);
      long time = GameCanvas.currentTime;
      waitFor(() -> GameCanvas.currentTime > time + 160, 2000);

      press(DOWN);
      press(FIRE);
      // Down then fire picks the second of the two language items, and the texts are then in
      // Spanish.
      assertEquals(1, Mid.languageIndex);
      assertEquals("Jugar", GameCanvas.texts[1]);
      assertEquals(15, GameCanvas.highscoreLines.length);
      assertEquals("sound question next", 4, GameCanvas.menuState);
   }
}
