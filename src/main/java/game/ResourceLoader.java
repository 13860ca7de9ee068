/*
 * Loads jar resources either as raw bytes or as images, and turns every failure into a null result
 * instead of an exception. Byte loads go through the shared instance, while images load through a
 * static method. Both put '/' in front of the name, so every lookup starts at the jar root.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/** Reads JAR resources; names are given without the leading '/'. */
public class ResourceLoader {
   private static final ResourceLoader instance = new ResourceLoader();

   public static ResourceLoader getInstance() {
      return instance;
   }

   /** Returns the whole resource, or null when it is missing or unreadable. */
   public byte[] loadBytes(String name) {
      // A resource that does not exist returns null before anything is opened.
      InputStream in = getClass().getResourceAsStream("/" + name);
      if (in == null) {
         return null;
      }
      try {
         return readAll(in);
      } catch (IOException e) {
         return null;
      } finally {
         // The stream is closed on every path once it was opened. A failing close is ignored so
         // that it cannot replace the result.
         try {
            in.close();
         } catch (IOException e) {
         }
      }
   }

   /** Reads the stream to its end. */
   static byte[] readAll(InputStream in) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      // An empty resource gives an empty array, so a null from loadBytes only ever means missing
      // or unreadable.
      for (int n; (n = in.read(buffer)) != -1; ) {
         out.write(buffer, 0, n);
      }
      return out.toByteArray();
   }

   /** Returns the image, or null when it cannot be loaded. */
   public static Image loadImage(String name) {
      try {
         return Image.createImage("/" + name);
      } catch (Exception e) {
         return null;
      }
   }
}
