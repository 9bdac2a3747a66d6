/*
 * Builds what the tests need without a device. Fake answers for the collaborators, records each
 * call as a string, and lets a test wait for a call made on another thread. screen and font
 * serialize server data in the layout the code under test reads, and memoryStore points
 * RecordStore at memory. Tests hand one Fake around, directly or through manager, and then check
 * its records with await or starting.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/** Shared test fixtures: one recording stand-in for every collaborator, and builders of server data. */
final class Fixtures {

   /** Logger, canvas, resources, config, codec, outbox, listener, timer and store-result target at once. */
   static class Fake implements ByteStream {
      /**
       * Guarded by its own monitor, which rec notifies and await waits on, since other threads
       * append to it.
       */
      final List<String> calls = new ArrayList<>();
      final List<ByteArrayStream> sent = new ArrayList<>();
      final Map<Integer, BitmapFont> fonts = new HashMap<>();
      /**
       * Volatile so a size changed by a test is seen by other threads reading it.
       */
      volatile int width = 100, height = 100;
      int timerIds = 0;

      void rec(String s) {
         synchronized (calls) {
            calls.add(s);
            calls.notifyAll();
         }
      }

      /** Waits for a recorded call that starts with prefix and returns it, or null after ms. */
      String await(String prefix, long ms) throws InterruptedException {
         long end = System.currentTimeMillis() + ms;
         synchronized (calls) {
            // Each pass rescans the whole list, so a call recorded before await began is found
            // too, and the first match in recording order wins. left is recomputed after each
            // wakeup, so unrelated wakeups do not extend the deadline.
            for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
               for (String c : calls) {
                  if (c.startsWith(prefix)) {
                     return c;
                  }
               }
               // wait releases the lock so rec can add calls in the meantime.
               calls.wait(left);
            }
         }
         return null;
      }

      List<String> starting(String prefix) {
         List<String> out = new ArrayList<>();
         // Copies the matches under the lock so the result stays fixed while other threads keep
         // recording.
         synchronized (calls) {
            for (String c : calls) {
               if (c.startsWith(prefix)) {
                  out.add(c);
               }
            }
         }
         return out;
      }

      public int getErrorLevel() { return 0; }
      public int getWarnLevel() { return 9; }
      public void logCode(short level, short code) { rec("log " + code); }
      public void logCodeMessage(short level, short code, String m) { rec("log " + code + " " + m); }
      public void logCodeMessageTime(short level, short code, String m, long v) { rec("log " + code + " " + m + " " + v); }
      /**
       * Only the code and the throwable's text are recorded, so tests match on the exception's
       * message.
       */
      public void logError(short code, String m, Throwable e) { rec("log " + code + " " + e); }

      public int getWidth() { return width; }
      public int getHeight() { return height; }
      public void setTitle(String t) { }
      public void setCommands(String[] labels, byte[] keys) { rec("keys " + Arrays.toString(labels)); }
      public void repaintNow() { }
      public void resume() { }

      public Integer getInteger(int key) { return null; }
      public void reserveMemory(int bytes) { }
      public byte[] allocate(int length) { return new byte[length]; }
      public BitmapFont getFont(int id) { return fonts.get(id); }
      /**
       * Reads from fonts, so a test must first put the font under that id.
       */
      public byte[] getGlyph(int id, char c) { return fonts.get(id).getGlyph(c); }
      public byte getHintFontId() { return -1; }
      public ByteStream loadImage(int id) { return null; }
      public Screen loadScreen(int id, boolean request) { return null; }
      /**
       * Records the image id asked for and always yields {7, 7}, which CommandThreadTest expects
       * in record 1.
       */
      public byte[] find(int imageId, byte mode) { rec("find " + imageId); return new byte[] {7, 7}; }

      /** The client packet header as the controller writes it (15 bytes for types other than 1). */
      public void encode(byte type, ByteStream out) {
         out.writeShort((short) 0);
         out.writeByte(type);
         out.writeLong(0L);
         // HttpConnectionTest reads the short at offset 0 as the packet length minus 2 and the int
         // at offset 11 as the sequence number, so the connection overwrites these zeros.
         out.writeInt(0);
      }
      public boolean isReliable(byte type) { return type != 0; }
      public boolean isPending() { return true; }
      public String getVersion() { return "1"; }
      public ByteStream outbox() { return this; }
      /**
       * flip makes the packet readable from the start; byte 2 is the type written by encode.
       */
      public void send(ByteStream s) {
         s.flip();
         synchronized (calls) {
            sent.add((ByteArrayStream) s);
         }
         rec("send " + s.getData()[2]);
      }
      public ByteStream getHandler() { return null; }
      public Screen getBaseScreen() { return new Screen(1, 1, null); }
      public boolean handleMessage(byte type, ByteStream payload) { rec("message " + type); return true; }

      public void postConnecting() { rec("event 1"); }
      public void postLogin() { rec("event 3"); }
      public void postAccessDenied() { rec("event 7"); }
      public void postUnknownClient() { rec("event 41"); }
      public void postFlags(boolean idle, boolean running) { rec("flags"); }
      public void postRepaint() { }
      /**
       * The payload bytes become text, so a type 4 record carrying p is seen as target 4 p.
       */
      public void postTarget(int type, ByteStream s) { rec("target " + type + " " + new String(s.toArray())); }
      /**
       * Hands out ids only and schedules nothing, so checkTimeout is reached only through a real
       * EventPump.
       */
      public int enqueueDelayed(ByteStream target, long delay) { return ++timerIds; }
      public boolean cancelEvent(int id) { return false; }
      public void checkTimeout(int id) { rec("timeout " + id); }

      public void recordData(long key, byte[] data, int ref, byte mode) { rec("data " + key + " " + ref + " " + Arrays.toString(data)); }
      public void recordMissing(long key, int ref, byte mode) { rec("missing " + key + " " + ref); }
      public void recordDeleted(long key, int ref, byte mode) { rec("deleted " + key + " " + ref); }
      public void recordFound(long key, int imageId, byte mode) { rec("found " + key + " " + imageId); }
      public void reportSize(int size) { rec("size " + size); }
      public void done() { rec("done"); }
   }

   static ScreenManager manager(Fake f) {
      // The same Fake fills all eight constructor arguments.
      return new ScreenManager(f, f, f, f, f, f, f, f);
   }

   /** A screen as packet 3 carries it: w x h, full-width text rows {y, height, flags (1 = focusable)}. */
   static Screen screen(ScreenManager m, int w, int h, int scrollStep, int[]... rows) {
      ByteArrayStream b = new ByteArrayStream();
      b.writeByte((byte) 0);
      b.writeString("title");
      b.writeShort((short) 0);
      widget(b, 0, w, h, 0);
      b.writeShort((short) scrollStep);
      b.writeByte((byte) 1);
      b.writeByte((byte) 0);
      b.writeShort((short) rows.length);
      for (int[] r : rows) {
         b.writeByte((byte) 1);
         // Each row starts at x 0 and is as wide as the screen.
         widget(b, r[0], w, r[1], r[2]);
         b.writeInt(0x00010000); // priority 0, font 1, kind 0, level 0
         b.writeShort((short) 0);
         b.writeByte((byte) 0);
         b.writeString("row");
      }
      // Rewinds to the start so load reads what was just written.
      b.flip();
      Screen s = new Screen(w, h, m);
      s.load(b);
      return s;
   }

   private static void widget(ByteStream b, int y, int w, int h, int flags) {
      for (int v : new int[] {0, y, w, h, flags, 0}) {
         b.writeShort((short) v);
      }
   }

   /** Font data as packet 4 carries it (after the id): glyphs are {char, width, codes...}. */
   static ByteArrayStream font(int rows, int lowCode, int highCode, int[]... glyphs) {
      ByteArrayStream b = new ByteArrayStream();
      b.writeInt(rows + 2);
      // Rows and the two codes form the header that readFont compares when deciding whether to
      // reuse a font.
      b.writeShort((short) rows);
      b.writeByte((byte) lowCode);
      b.writeByte((byte) highCode);
      StringBuilder chars = new StringBuilder();
      for (int[] g : glyphs) {
         chars.append((char) g[0]);
      }
      // All glyph chars come first as one string, and their data follows in the same order with
      // nothing between glyphs.
      b.writeString(chars.toString());
      for (int[] g : glyphs) {
         for (int i = 1; i < g.length; i++) {
            // Codes over 127 wrap when cast, so 253 is stored as the byte -3.
            b.writeByte((byte) g[i]);
         }
      }
      b.flip();
      return b;
   }

   /** A font of one row whose glyphs (blank, code 0 = one empty pixel each) are as wide as given: {char, width}. */
   static BitmapFont widths(int[]... charWidths) {
      int[][] glyphs = new int[charWidths.length][];
      for (int i = 0; i < glyphs.length; i++) {
         // Adds width zeros after char and width, so {'a', 4} becomes {'a', 4, 0, 0, 0, 0}: four
         // one-pixel empties for a 4 x 1 glyph.
         glyphs[i] = new int[charWidths[i][1] + 2];
         glyphs[i][0] = charWidths[i][0];
         glyphs[i][1] = charWidths[i][1];
      }
      return BitmapFont.readFont(null, font(1, 10, 250, glyphs));
   }

   /** Gives RecordStore a fresh, empty in-memory store (outside the emulator). */
   static void memoryStore() {
      MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
      // Every call installs a new MemoryRecordStoreManager, so each test starts empty. The proxy
      // answers all other MicroEmulator methods with 0, false or null.
      MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Fixtures.class.getClassLoader(),
            new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
               if (method.getName().equals("getRecordStoreManager")) {
                  return rms;
               }
               Class<?> t = method.getReturnType();
               return t == int.class ? (Object) 0 : t == boolean.class ? (Object) false : null;
            }));
   }

   static Object field(Object o, String name) throws Exception {
      // Looks only at the object's own runtime class, not its superclasses; HttpConnectionTest
      // uses setField to install primaryReader.
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
   }

   static void setField(Object o, String name, Object value) throws Exception {
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      f.set(o, value);
   }

   private Fixtures() {
   }
}
