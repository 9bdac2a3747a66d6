package unnamed.emulator;

import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The test-local server: answers POST /v1/version/[p/]n on 127.0.0.1 as PollThread expects (records
 * of short length, byte type, int ack << 16 | seq, payload), numbers its records, acknowledges the client's,
 * holds idle polls, answers a login with the welcome, and keeps the client's packets for the tests.
 */
final class FakeServer implements Closeable {

   /** One client packet: type, client id, ack << 16 | own number, payload. */
   static final class Packet {
      final int type;
      final long clientId;
      final int seq;
      final byte[] payload;

      Packet(int type, long clientId, int seq, byte[] payload) {
         this.type = type;
         this.clientId = clientId;
         this.seq = seq;
         this.payload = payload;
      }

      DataInputStream in() {
         return new DataInputStream(new ByteArrayInputStream(payload));
      }
   }

   private final HttpServer http;

   private final ExecutorService pool = Executors.newCachedThreadPool();

   private final List<Packet> packets = new ArrayList<>();

   /**
    * Each record is a type byte, a 4-byte placeholder for the seq, then the payload; the
    * placeholder decides the numbering in exchange.
    */
   private final List<byte[]> queue = new ArrayList<>();

   /**
    * Packets below this index are hidden from next and types.
    */
   private int taken;

   private int serverSeq;

   private int clientSeq;

   private boolean closed;

   private int held;

   /** Requests seen, and how many of the next ones fail with HTTP 500. */
   int requests;

   int failRequests;

   /** The welcome's client id and property entries, sent in answer to each login while autoWelcome is set. */
   long clientId = 42;

   boolean autoWelcome = true;

   Object[] welcome = {};

   FakeServer() throws IOException {
      http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      http.createContext("/", this::exchange);
      http.setExecutor(pool);
      http.start();
   }

   int port() {
      return http.getAddress().getPort();
   }

   /** Queues a record: type, then the payload (see bytes); the response numbers it. */
   synchronized void send(int type, Object... payload) {
      // Placeholder 1: the record gets the ack and its own number.
      queue.add(bytes((byte) type, 1, payload));
      notifyAll();
   }

   /**
    * Queues an unnumbered type 28 record with these connection flags (the byte that PollThread.readRecord reads).
    * It acknowledges nothing: with flag 2 the client starts a new session before it takes this record's ack,
    * which would then drop the new session's login (see the report).
    */
   synchronized void sendFlags(int flags) {
      // Placeholder -1: the seq stays 0, so no ack and no number.
      queue.add(bytes((byte) 28, -1, (byte) flags));
      notifyAll();
   }

   /** The next packet of this type that no test took yet; waits up to 15 s. */
   synchronized Packet next(int type) {
      long end = System.currentTimeMillis() + 15000;
      while (true) {
         for (int i = taken; i < packets.size(); i++) {
            Packet p = packets.get(i);
            if (p.type == type) {
               // Replaced by a type -1 marker rather than removed, so indices stay put and types()
               // skips it.
               packets.set(i, new Packet(-1, 0, 0, null));
               return p;
            }
         }
         long left = end - System.currentTimeMillis();
         if (left <= 0) {
            fail("no client packet of type " + type + "; got " + types());
         }
         try {
            // wait releases the lock; read's notifyAll wakes this when a packet arrives.
            wait(left);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
      }
   }

   /** The number of requests that the server holds (idle polls). */
   synchronized int held() {
      return held;
   }

   /** Forgets the packets received so far. */
   synchronized void skip() {
      taken = packets.size();
   }

   /** The types of the packets received so far (and not taken). */
   synchronized List<Integer> types() {
      List<Integer> t = new ArrayList<>();
      for (int i = taken; i < packets.size(); i++) {
         if (packets.get(i).type >= 0) {
            t.add(packets.get(i).type);
         }
      }
      return t;
   }

   private void exchange(HttpExchange ex) throws IOException {
      byte[] body = readAll(ex.getRequestBody());
      boolean fail;
      synchronized (this) {
         // Counted even when the request then fails.
         requests++;
         fail = failRequests > 0;
         failRequests -= fail ? 1 : 0;
      }
      if (fail) {
         ex.sendResponseHeaders(500, -1);
         ex.close();
         return;
      }
      long hold = read(body);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      synchronized (this) {
         long end = System.currentTimeMillis() + hold;
         // Lets held() report requests parked in the loop below.
         held++;
         // A hold of 0 makes end the present time, so the answer goes out at once.
         while (queue.isEmpty() && !closed && System.currentTimeMillis() < end) {
            try {
               // At least 1 ms, because wait(0) would wait with no time limit.
               wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
               break;
            }
         }
         held--;
         // Every response starts with an ack-only type 28 record carrying flag 0 (placeholder 0:
         // ack, no own number), so the body is never empty.
         queue.add(0, bytes((byte) 28, 0, (byte) 0));
         for (byte[] r : queue) {
            // the ack, and the next number for a numbered record
            int seq = r[1] < 0 ? 0 : clientSeq << 16 | (r[4] == 0 ? 0 : ++serverSeq);
            // bytes(type, int) is 5 bytes and overwrites the type and the placeholder.
            System.arraycopy(bytes(r[0], seq), 0, r, 0, 5);
            // Each record gets a 2-byte big-endian length prefix, as PollThread reads it.
            out.write(r.length >> 8);
            out.write(r.length);
            out.write(r);
         }
         queue.clear();
      }
      ex.sendResponseHeaders(200, out.size());
      try (OutputStream o = ex.getResponseBody()) {
         out.writeTo(o);
      }
   }

   /**
    * Keeps the new packets of a request body (a resent one is skipped); returns how long to hold the answer until
    * there is a record to send: 1.5 s for polls only, 15 s for a login without the automatic welcome.
    */
   private long read(byte[] body) throws IOException {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
      boolean idle = true;
      long hold = 0;
      while (in.available() > 0) {
         // Each client packet is a 2-byte length, then type, id, seq and payload.
         byte[] p = new byte[in.readShort()];
         in.readFully(p);
         DataInputStream d = new DataInputStream(new ByteArrayInputStream(p));
         int type = d.readByte();
         // A login carries 4 more bytes before the id and 26 after it.
         if (type == 1) {
            d.skipBytes(4);
         }
         long id = d.readLong();
         if (type == 1) {
            d.skipBytes(26);
         }
         int seq = d.readInt();
         byte[] payload = readAll(d);
         // Idle only if every packet is type 32; an empty body counts as idle.
         idle &= type == 32;
         synchronized (this) {
            if (type == 1) {
               // a login starts a new session: both sides number from 1 again
               clientSeq = 0;
               serverSeq = 0;
            }
            // Own number 0 is unnumbered and always kept; only the next number is accepted, so a
            // resent packet is dropped.
            if ((seq & 0xFFFF) == 0 || (seq & 0xFFFF) == clientSeq + 1) {
               clientSeq += (seq & 0xFFFF) == 0 ? 0 : 1;
               packets.add(new Packet(type, id, seq, payload));
               if (type == 1 && autoWelcome) {
                  // The lock is reentrant, so send can be called while it is held.
                  send(2, clientId, welcome);
               }
               // Only a login without autoWelcome sets a hold; otherwise the earlier value stays.
               hold = type == 1 && !autoWelcome ? 15000 : hold;
               notifyAll();
            }
         }
      }
      return idle ? 1500 : hold;
   }

   /** Big-endian bytes of: Byte, Short, Integer, Long, Boolean, String (unsigned short length + UTF-8), byte[], Object[]. */
   static byte[] bytes(Object... parts) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      try {
         write(new DataOutputStream(b), parts);
      } catch (IOException e) {
         throw new AssertionError(e);
      }
      return b.toByteArray();
   }

   private static void write(DataOutputStream d, Object[] parts) throws IOException {
      for (Object o : parts) {
         if (o instanceof Byte) {
            d.writeByte((Byte) o);
         } else if (o instanceof Short) {
            d.writeShort((Short) o);
         } else if (o instanceof Integer) {
            d.writeInt((Integer) o);
         } else if (o instanceof Long) {
            d.writeLong((Long) o);
         } else if (o instanceof Boolean) {
            d.writeBoolean((Boolean) o);
         } else if (o instanceof String) {
            // writeUTF writes modified UTF-8, so '\0' and characters outside the BMP take a
            // different form than plain UTF-8.
            d.writeUTF((String) o);
         } else if (o instanceof byte[]) {
            d.write((byte[]) o);
         } else if (o != null) {
            write(d, (Object[]) o);
         }
      }
   }

   // ---- record builders (server -> client payloads, as the client reads them)

   /** Font id (packet 4): each char a full w x h block, a space an empty one. */
   static Object[] font(int id, int w, int h, String chars) {
      List<Object> o = new ArrayList<>(Arrays.asList((byte) id, h, (short) h, (byte) 16, (byte) 239, chars));
      for (char c : chars.toCharArray()) {
         o.add((byte) w);
         // Pixels are written in runs of up to 16: w 3, h 10 gives runs of 16 and 14, as 240 and
         // 242, or 15 and 13 for a space.
         for (int n = w * h, k; n > 0; n -= k) {
            k = Math.min(16, n);
            o.add((byte) (c == ' ' ? k - 1 : 256 - k));
         }
      }
      return o.toArray();
   }

   /** Image id (packet 5): a w x h PNG of one colour, then the alpha mask. */
   static Object[] image(int id, int offX, int offY, int w, int h, int rgb, byte... mask) throws IOException {
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      for (int i = 0; i < w * h; i++) {
         img.setRGB(i % w, i / w, rgb);
      }
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(img, "png", png);
      // The PNG's byte count goes before its bytes.
      return new Object[] {id, (short) offX, (short) offY, (short) w, (short) h, png.size(), png.toByteArray(), mask};
   }

   /** Palette entries (packet 16): index, argb pairs. */
   static Object[] palette(int... pairs) {
      // The first byte is the entry count, half the number of values.
      List<Object> o = new ArrayList<>(Collections.singletonList((byte) (pairs.length / 2)));
      for (int i = 0; i < pairs.length; i += 2) {
         o.add((byte) pairs[i]);
         o.add(pairs[i + 1]);
      }
      return o.toArray();
   }

   /** Screen id (packet 3): style, title, commands, then the root container (see box). */
   static Object[] screen(int id, boolean show, int style, Object[][] commands, Object[] root) {
      return new Object[] {id, show, (byte) style, "T" + id, (short) commands.length, commands, root};
   }

   /** A soft-key command: slot, type (0 action, 1 exit, 2 back, 6 help), action id, payload. */
   static Object[] cmd(int slot, int type, int action, byte... payload) {
      return new Object[] {(byte) slot, (byte) type, (short) action, (short) payload.length, payload};
   }

   /** Widget fields: x, y, w, h, flags, the optional fields that flags name, action id. */
   static Object[] widget(int x, int y, int w, int h, int flags, Object[] opts, int action) {
      return new Object[] {(short) x, (short) y, (short) w, (short) h, (short) flags, opts, (short) action};
   }

   /** A container without its type byte (the root of a screen); a child one is {(byte) 2, box(..)}. */
   static Object[] box(int x, int y, int w, int h, int flags, Object[] opts, int step, Object[]... kids) {
      return new Object[] {widget(x, y, w, h, flags, opts, 0), (short) step, (byte) 1, (byte) 0, (short) kids.length, kids};
   }

   /** A text block (type 1) in font 1: colour index, align (0 left, 1 right, 2 centre), shortcut key. */
   static Object[] text(int x, int y, int w, int h, int flags, Object[] opts, int action, int colour, int align, int key,
         String s) {
      return new Object[] {(byte) 1, widget(x, y, w, h, flags, opts, action), (byte) colour, (byte) 1, (byte) align, (byte) 0,
            (short) key, (byte) 0, s};
   }

   /** An image widget (type 3) showing image id. */
   static Object[] pic(int x, int y, int w, int h, int id) {
      return new Object[] {(byte) 3, widget(x, y, w, h, 0x10, new Object[] {id}, 0)};
   }

   /** Background colour indices (flags 0x4 | 0x8: not focused, focused): a gradient from palette[top] to palette[bottom]. */
   static Object[] bg(int top, int bottom) {
      // Not focused runs top to bottom; focused runs the other way.
      return new Object[] {(byte) top, (byte) bottom, (byte) bottom, (byte) top};
   }

   private static byte[] readAll(InputStream in) throws IOException {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      for (int n; (n = in.read(buf)) > 0;) {
         b.write(buf, 0, n);
      }
      return b.toByteArray();
   }

   @Override
   public void close() {
      synchronized (this) {
         // Wakes held requests so they answer before the server stops.
         closed = true;
         notifyAll();
      }
      http.stop(0);
      // Interrupts handler threads still running; an interrupted wait ends the hold loop.
      pool.shutdownNow();
   }
}
