/*
 * Sets up a MicroEmulator device without a window, once per JVM, and offers reflection helpers for
 * tests that read private state. init builds one proxy that acts as both the emulator context and
 * the MicroEmulator. It wires a display, a font manager and in-memory record stores through that
 * proxy, then registers the device and the proxy globally.
 */
package game;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.*;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * A MicroEmulator device without window or MIDlet (images, fonts, canvases, record stores in memory), and access to
 * private members.
 */
final class Device {
   private static boolean ready;

   static synchronized void init() {
      if (ready) return;
      final Object[] parts = {null, new J2SEFontManager(), new MemoryRecordStoreManager()};
      // Only the three getters below are answered; every other call on the proxy returns null.
      Object context = Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {EmulatorContext.class, MicroEmulator.class},
            (proxy, method, args) -> method.getName().equals("getDeviceDisplay") ? parts[0]
                  : method.getName().equals("getDeviceFontManager") ? parts[1]
                  : method.getName().equals("getRecordStoreManager") ? parts[2] : null);
      // The display needs the context to exist first. The proxy reads parts on each call, so it
      // sees this later assignment.
      parts[0] = new J2SEDeviceDisplay((EmulatorContext) context);
      J2SEDevice device = new J2SEDevice();
      device.init((EmulatorContext) context);
      DeviceFactory.setDevice(device);
      MIDletBridge.setMicroEmulator((MicroEmulator) context);
      ready = true;
   }

   /** A GameCanvas without its game loop, with the menu fonts and the English texts loaded. */
   static GameCanvas canvas() throws Exception {
      init();
      GameCanvas canvas = new GameCanvas();
      Play.call(canvas, "loadFonts");
      GameCanvas.texts = (String[]) Play.call(null, "loadTextLines", "langen.dat");
      GameCanvas.highscoreLines = (String[]) Play.call(null, "loadTextLines", "highscoresen.dat");
      return canvas;
   }

   static Object get(Object target, String name) throws Exception {
      // Looks only at fields declared by the object's own class, not at inherited ones.
      Field f = target.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(target);
   }

   static int getInt(Object target, String name) throws Exception {
      return ((Integer) get(target, name)).intValue();
   }
}
