package unnamed.emulator;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import unnamed.ClientCanvas;
import unnamed.Screen;
import unnamed.ScreenManager;
import unnamed.ThinClient;

/** Boots the real MIDlet in MicroEmulator (in this JVM, classes from target/classes) and acts as its user. */
final class Phone {

   final ThinClient midlet;

   final ClientCanvas canvas;

   final ScreenManager manager;

   private final DisplayAccess display;

   private boolean closed;

   /** Starts unnamed.ThinClient as MicroEmulator's Headless does, with a .jad naming the server; rms outlives it. */
   Phone(int port, RecordStoreManager rms, String... jadLines) throws Exception {
      File jad = File.createTempFile("thinclient", ".jad");
      jad.deleteOnExit();
      try (FileWriter w = new FileWriter(jad)) {
         // MIDlet-1 names the class to start; the Server-Host and Server-Port lines point it at
         // the fake server.
         w.write("MIDlet-1: ThinClient,,unnamed.ThinClient\nMIDlet-Name: ThinClient\nMIDlet-Vendor: unnamed\n"
               + "MIDlet-Version: 1.0.0\nServer-Host: 127.0.0.1\nServer-Port: " + port + "\n");
         for (String line : jadLines) {
            w.write(line + "\n");
         }
      }
      // Headless's Common is taken by reflection so the test can pass its own arguments and record
      // store.
      Common common = (Common) field(new Headless(), "emulator");
      // The system class loader keeps the MIDlet's classes the same as the test's, which the casts
      // to ThinClient, ClientCanvas and ScreenManager need.
      List<String> args = new ArrayList<>(Arrays.asList("--usesystemclassloader", "--propertiesjad", jad.getPath(), "unnamed.ThinClient"));
      common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
            J2SEDevice.class);
      // Set before initMIDlet, so the MIDlet opens its records in this store.
      common.setRecordStoreManager(rms);
      common.initMIDlet(true);
      midlet = (ThinClient) MIDletBridge.getCurrentMIDlet();
      display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
      canvas = (ClientCanvas) field(midlet, "canvas");
      manager = (ScreenManager) field(midlet, "manager");
   }

   static Object field(Object o, String name) {
      // getDeclaredField sees only a class's own fields, so superclasses are searched in turn.
      for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
         try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
         } catch (NoSuchFieldException e) {
            // look in the superclass
         } catch (IllegalAccessException e) {
            throw new AssertionError(e);
         }
      }
      throw new AssertionError("no field " + name);
   }

   /** Polls cond every 20 ms for up to 15 s. */
   static void until(String what, BooleanSupplier cond) {
      long end = System.currentTimeMillis() + 15000;
      while (!cond.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            fail("timed out waiting for: " + what);
         }
         try {
            Thread.sleep(20);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
      }
   }

   int topId() {
      return manager.currentId();
   }

   Screen top() {
      return manager.currentScreen();
   }

   /** Waits until screen id is on top. */
   void shows(int id) {
      until("screen " + id + " on top (now " + topId() + ")", () -> topId() == id);
   }

   /** Waits until the phone's display shows that colour at (x, y). */
   void waitPixel(int x, int y, int rgb) {
      // The message takes the pixel at the moment of the call, not at the timeout.
      until(String.format("pixel %d,%d = %06x (is %06x)", x, y, rgb, pixel(x, y)), () -> pixel(x, y) == rgb);
   }

   /** The pixel at (x, y) of the frame that the canvas shows (ScreenManager.pixels, drawn with drawRGB), RGB only. */
   int pixel(int x, int y) {
      int[] shown = manager.pixels;
      // -1 until a frame exists; rows are stride apart, and the mask drops alpha.
      return shown == null ? -1 : shown[y * manager.surface.stride + x] & 0xFFFFFF;
   }

   /** A key press and release as the phone's keypad makes it: game actions (Canvas.UP ...) or a character. */
   void press(int key) {
      // Values below 16 are taken as game actions and mapped to this keypad's codes; others go
      // through as key codes.
      int code = key < 16 ? canvas.getKeyCode(key) : key;
      display.keyPressed(code);
      display.keyReleased(code);
   }

   /** Holds a game-action key down for ms milliseconds, the keypad repeating it every 100 ms. */
   void hold(int key, long ms) throws InterruptedException {
      int code = canvas.getKeyCode(key);
      long end = System.currentTimeMillis() + ms;
      display.keyPressed(code);
      while (System.currentTimeMillis() < end) {
         Thread.sleep(100);
         display.keyRepeated(code);
      }
      display.keyReleased(code);
   }

   /** A pointer event: 'p' pressed, 'd' dragged, 'r' released. */
   void pointer(char what, int x, int y) {
      if (what == 'p') {
         display.pointerPressed(x, y);
      } else if (what == 'd') {
         display.pointerDragged(x, y);
      } else {
         display.pointerReleased(x, y);
      }
   }

   void tap(int x, int y) {
      pointer('p', x, y);
      pointer('r', x, y);
   }

   /** Moves the pressed pointer to (x, y) (slowly: MicroEmulator merges quick drags into the first one). */
   void drag(int x, int y) {
      pointer('d', x, y);
      // Waits until the manager has seen this y before the next move.
      until("drag to " + y, () -> manager.lastDragY == y);
   }

   void drag(int x, int y0, int y1, int steps) {
      pointer('p', x, y0);
      for (int i = 1; i <= steps; i++) {
         // y0 0, y1 100 and 4 steps drag to 25, 50, 75 and 100.
         drag(x, y0 + (y1 - y0) * i / steps);
      }
      pointer('r', x, y1);
   }

   /** The soft-key labels that the phone shows for the canvas. */
   List<String> softKeys() {
      List<String> labels = new ArrayList<>();
      for (Object c : commands()) {
         labels.add(((Command) c).getLabel());
      }
      return labels;
   }

   /** Presses the soft key with that label. */
   void soft(String label) {
      for (Object c : commands()) {
         if (((Command) c).getLabel().equals(label)) {
            display.commandAction((Command) c, canvas);
            return;
         }
      }
      fail("no soft key " + label + " in " + softKeys());
   }

   private Vector<?> commands() {
      try {
         // getCommands is not public in Displayable; the result is copied before iteration.
         Method m = Displayable.class.getDeclaredMethod("getCommands");
         m.setAccessible(true);
         return new Vector<Object>((Vector<?>) m.invoke(canvas));
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   /** Exits the program as its Exit command does. */
   void close() {
      // The MIDlet is closed only once, however often close is called.
      if (!closed) {
         closed = true;
         midlet.close();
      }
   }
}
