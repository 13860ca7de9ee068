// Stand-in for the game's online score server, which can't be had. It answers the three request
// kinds that game.EventLog sends and keeps names and scores in memory only (lost on exit).
// Run: java stubs/ScoreServer.java [port]   (default 8099, listens on 127.0.0.1)
// Then start the game with the application property Score-URL: http://127.0.0.1:8099/score
//
// Request: POST /score?k=<kind>&n=<url-encoded player name>; reply (HTTP 200): status byte + data.
//  k=3 hello -> 0
//  k=2 body = name -> 0 registered | 3 + suggested free name | 5 rejected (needs 3..14 letters/digits)
//  k=0 body = type byte (1 top, 3 around me), 20-byte stats, byte 5, model, version, int score,
//      int level -> 2 unknown name | 0, count byte, int player rank, count x (int rank, name,
//      3 ASCII bytes "L"+two-digit level+1, long score, int 0)
//  malformed -> 6 + error byte (1 bad kind, 2 bad body)
// Strings (names, model, version): one unsigned length byte, then that many UTF-8 bytes.
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class ScoreServer {
   static class Row {
      String name;
      long score, seq;
      int level;
   }

   static final Set<String> names = new HashSet<>();
   static final Map<String, Row> best = new HashMap<>();
   static long submissions;

   public static void main(String[] args) throws IOException {
      int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.createContext("/", ex -> {
         Map<String, String> query = new HashMap<>();
         String raw = ex.getRequestURI().getRawQuery();
         for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
         }
         byte[] body = ex.getRequestBody().readAllBytes();
         byte[] reply = answer(query.getOrDefault("k", ""), query.getOrDefault("n", "").toUpperCase(), body);
         System.out.println("k=" + query.get("k") + " n=" + query.get("n") + " -> " + reply[0]);
         ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
         ex.sendResponseHeaders(200, reply.length);
         ex.getResponseBody().write(reply);
         ex.close();
      });
      server.start();
      System.out.println("Score stand-in on http://127.0.0.1:" + port + "/score");
   }

   static synchronized byte[] answer(String kind, String name, byte[] body) throws IOException {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buf);
      switch (kind) {
      case "3":
         out.write(0);
         break;
      case "2":
         register(new String(body, StandardCharsets.UTF_8).trim().toUpperCase(), out);
         break;
      case "0":
         try {
            submit(name, new DataInputStream(new ByteArrayInputStream(body)), out);
         } catch (IOException e) {
            buf.reset();
            out.write(6);
            out.write(2);
         }
         break;
      default:
         out.write(6);
         out.write(1);
      }
      return buf.toByteArray();
   }

   static void register(String name, DataOutputStream out) throws IOException {
      if (name.length() < 3 || name.length() > 14 || !name.chars().allMatch(Character::isLetterOrDigit)) {
         out.write(5);
      } else if (names.add(name)) {
         out.write(0);
      } else {
         String free = name;
         for (int i = 2; names.contains(free); i++) {
            String n = String.valueOf(i);
            free = name.substring(0, Math.min(name.length(), 14 - n.length())) + n;
         }
         out.write(3);
         writeString(out, free);
      }
   }

   static void submit(String name, DataInputStream in, DataOutputStream out) throws IOException {
      int type = in.readByte();
      in.readFully(new byte[20]);
      if (in.readByte() != 5 || type != 1 && type != 3) throw new IOException("bad body");
      in.readFully(new byte[in.readUnsignedByte()]);
      in.readFully(new byte[in.readUnsignedByte()]);
      int score = in.readInt(), level = in.readInt();
      if (!names.contains(name)) {
         out.write(2);
         return;
      }
      Row row = best.get(name);
      if (row == null || score > row.score) {
         row = new Row();
         row.name = name;
         row.score = score;
         row.level = level;
         row.seq = submissions++;
         best.put(name, row);
      }
      List<Row> table = new ArrayList<>(best.values());
      table.sort(Comparator.comparingLong((Row r) -> -r.score).thenComparingLong(r -> r.seq));
      int rank = table.indexOf(row) + 1;
      List<Integer> shown = new ArrayList<>();
      if (rank <= 6) {
         for (int i = 0; i < Math.min(6, table.size()); i++) shown.add(i);
      } else if (type == 1) {
         for (int i = 0; i < 5; i++) shown.add(i);
         shown.add(rank - 1);
      } else {
         // 5 rows around the player: with 6 rows and rank > 6 the game draws a "..." before the last one
         int start = Math.max(0, Math.min(rank - 3, table.size() - 5));
         for (int i = start; i < Math.min(start + 5, table.size()); i++) shown.add(i);
      }
      out.write(0);
      out.write(shown.size());
      out.writeInt(rank);
      for (int i : shown) {
         Row r = table.get(i);
         out.writeInt(i + 1);
         writeString(out, r.name);
         out.writeBytes(String.format("L%02d", Math.max(0, Math.min(99, r.level + 1))));
         out.writeLong(r.score);
         out.writeInt(0);
      }
   }

   static void writeString(DataOutputStream out, String s) throws IOException {
      byte[] b = s.getBytes(StandardCharsets.UTF_8);
      out.write(b.length);
      out.write(b);
   }
}
