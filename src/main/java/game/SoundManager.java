/*
 * Keeps a growing table of sound file names, each paired with an MMAPI player at the same index,
 * and plays at most one of them at a time. loadSound registers a name and builds its player early.
 * play stops whatever is current, rebuilds the player if it was lost or closed, rewinds it and
 * starts it. Every public method locks the single instance, and that lock also covers the private
 * playerFor.
 */
package game;

import java.util.Vector;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * MMAPI sounds addressed by byte handles. Nothing here throws: a sound whose player cannot be made
 * (no audio, unsupported type, missing file) keeps its handle and plays as a no-op.
 */
public final class SoundManager {
   private static SoundManager instance;
   private final Vector names = new Vector();
   /** Player per handle, null while none could be made. */
   private final Vector players = new Vector();
   private Player current;

   public static synchronized SoundManager getInstance() {
      if (instance == null) {
         instance = new SoundManager();
      }
      return instance;
   }

   /** Returns the handle of a resource in the jar root (".mid" or ".amr"), making and prefetching its player. */
   public synchronized byte loadSound(String name) {
      // Loading a name a second time returns its existing handle instead of adding a duplicate
      // entry.
      int id = names.indexOf(name);
      if (id < 0) {
         id = names.size();
         names.addElement(name);
         players.addElement(null);
      }
      playerFor(id);
      return (byte) id;
   }

   /** Plays a sound once from the start, stopping the one playing. */
   public synchronized void play(byte id) {
      // The stop comes first even for an invalid handle, so a bad id still silences the current
      // sound.
      stop();
      if (id < 0 || id >= names.size()) {
         return;
      }
      Player player = playerFor(id);
      if (player != null) {
         try {
            // Rewinding lets a player that already ran to its end start again from the beginning.
            player.setMediaTime(0);
            player.start();
            current = player;
         } catch (Throwable e) {
            // the sound stays silent
         }
      }
   }

   public synchronized void stop() {
      if (current != null && current.getState() == Player.STARTED) {
         try {
            current.stop();
         } catch (Throwable e) {
            // already stopped
         }
      }
      // current is dropped even when it was not playing, so a following stop does nothing.
      current = null;
   }

   /** The handle's player, made again if missing or closed (MicroEmulator closes a MIDI player at its end). */
   private Player playerFor(int id) {
      Player player = (Player) players.elementAt(id);
      if (player == null || player.getState() == Player.CLOSED) {
         player = create((String) names.elementAt(id));
         players.setElementAt(player, id);
      }
      return player;
   }

   private static Player create(String name) {
      Player player = null;
      try {
         // Any name that does not end in ".amr" is handed to the player as MIDI.
         player = Manager.createPlayer(SoundManager.class.getResourceAsStream("/" + name),
               name.endsWith(".amr") ? "audio/amr" : "audio/midi");
         if (player != null) {
            player.prefetch();
         }
         return player;
      } catch (Throwable e) {
         // A player that was made but then failed during prefetch is closed before null is
         // returned.
         if (player != null) {
            player.close();
         }
         return null;
      }
   }
}
