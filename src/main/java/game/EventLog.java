/*
 * Static methods keep running totals of play time and three counters. prepare snapshots them into
 * a 20-byte block, and writeTo appends that block to a submission body. prepare must run before
 * writeTo, since statistics is null until then. An instance carries one request: run, on its own
 * thread, POSTs the body and splits the reply into status and response, which callers read once
 * run has finished.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import z.playw.trashracer.Mid;

/**
 * One request to the online score service, run on its own thread, plus the play statistics that
 * go with every score submission.
 * <p>
 * Wire format: POST {@code Mid.scoreUrl + "?k=" + kind + "&n=" + urlencoded(Mid.playerName)} with
 * {@link #requestBody} as the body. The reply body is one status byte and then the rest, which
 * becomes {@link #response}.
 */
public class EventLog implements Runnable {
   /**
    * Totals are shared by all instances and only grow; nothing here resets them.
    */
   private static long playTime;
   private static int[] counters = new int[3];
   private static byte[] statistics;

   private final int kind;
   /** Server status, or -1 when no reply was read (no URL, network or HTTP failure). */
   public int status = -1;
   /** The reply after its status byte; null when there is none. */
   public ByteArrayInputStream response;
   /**
    * Set by run once Connector.open succeeds.
    */
   public HttpConnection connection;
   public ByteArrayOutputStream requestBody;

   public EventLog(int kind, ByteArrayOutputStream body) {
      this.kind = kind;
      requestBody = body;
   }

   /** Adds a play-time segment (ms) and counter increments (the second one counts new games). */
   public static void record(long time, int a, int b, int c) {
      playTime += time;
      counters[0] += a;
      counters[1] += b;
      counters[2] += c;
   }

   /** Freezes the current totals into the block that {@link #writeTo} sends; the totals keep counting. */
   public static void prepare() throws IOException {
      ByteArrayOutputStream block = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(block);
      out.writeLong(playTime);
      for (int i = 0; i < 3; i++) {
         out.writeInt(counters[i]);
      }
      // The snapshot is 8 bytes of play time plus 3 * 4 bytes of counters, 20 bytes in all.
      statistics = block.toByteArray();
   }

   /** Writes the 20-byte statistics block: long play time, then the three counters as ints. */
   public static void writeTo(DataOutputStream out) throws IOException {
      out.write(statistics);
   }

   public void run() {
      // With no URL configured, nothing is sent and status stays -1.
      if (Mid.scoreUrl == null) {
         return;
      }
      try {
         connection = (HttpConnection)Connector.open(Mid.scoreUrl + "?k=" + kind + "&n=" + urlEncode(Mid.playerName));
         connection.setRequestMethod(HttpConnection.POST);
         connection.setRequestProperty("Content-Type", "application/octet-stream");
         OutputStream out = connection.openOutputStream();
         out.write(requestBody.toByteArray());
         out.close();
         // A non-200 reply leaves status at -1 and response at null.
         if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
            return;
         }
         InputStream in = connection.openInputStream();
         byte[] data = ResourceLoader.readAll(in);
         in.close();
         // An empty reply body also leaves status at -1.
         if (data.length > 0) {
            // The stream skips byte 0 (the status) by offset instead of copying the array.
            response = new ByteArrayInputStream(data, 1, data.length - 1);
            status = data[0];
         }
      } catch (Exception e) {
         // Any failure, including one from urlEncode, ends the request with the fields as they
         // stood.
         e.printStackTrace();
      }
   }

   /** Percent-encodes everything but ASCII letters and digits, from the UTF-8 bytes. */
   private static String urlEncode(String s) throws IOException {
      byte[] bytes = s.getBytes("UTF-8");
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < bytes.length; i++) {
         int c = bytes[i] & 0xFF;
         if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') {
            sb.append((char)c);
         } else {
            // Each byte becomes '%' and two uppercase hex digits; a space is "%20", and a two-byte
            // UTF-8 char yields two such triples.
            sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
         }
      }
      return sb.toString();
   }
}
