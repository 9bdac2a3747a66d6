package unnamed.emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.emulator.FakeServer.bg;
import static unnamed.emulator.FakeServer.box;
import static unnamed.emulator.FakeServer.cmd;
import static unnamed.emulator.FakeServer.font;
import static unnamed.emulator.FakeServer.image;
import static unnamed.emulator.FakeServer.palette;
import static unnamed.emulator.FakeServer.pic;
import static unnamed.emulator.FakeServer.screen;
import static unnamed.emulator.FakeServer.text;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

import unnamed.GlyphMap;
import unnamed.RecordReader;
import unnamed.emulator.FakeServer.Packet;

/**
 * One test for each thing the client does: the real MIDlet runs in MicroEmulator against FakeServer, driven as a
 * user drives it; each test checks what the client sent and what the phone shows.
 */
public class ThinClientTest {

   /**
    * Plain 0xRRGGBB values, because phone.pixel results carry no alpha byte, while the palette
    * entries sent below do (0xFF00FF00 shows as GREEN).
    */
   private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF;

   private static final Object[][] NO_COMMANDS = {};

   private FakeServer srv;

   private Phone phone;

   /**
    * One store per test, kept across boots within that test, so settingsKeptAcrossRestarts finds
    * on its second boot what the first boot wrote.
    */
   private final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();

   @Before
   public void serve() throws Exception {
      srv = new FakeServer();
   }

   @After
   public void stop() {
      // Null when a test failed before boot.
      if (phone != null) {
         phone.close();
      }
      srv.close();
   }

   private Phone boot(String... jadLines) throws Exception {
      phone = new Phone(srv.port(), rms, jadLines);
      return phone;
   }

   /** A full-canvas root container of one colour (palette index) with these children. */
   private static Object[] root(int colour, Object[]... kids) {
      // 176 x 176 is the canvas until full screen is switched on (resizeSendsSizeAndScreenStates
      // checks this height).
      return box(0, 0, 176, 176, 0xC, bg(colour, colour), 1000, kids);
   }

   @Test
   public void startShowsTheWaitingDialog() throws Exception {
      // Sent before boot: packets queued on the server reach the client only after it has logged
      // in.
      srv.send(5, image(101, -1, -1, 8, 8, RED));
      boot();
      // The login is own number 1, and the next numbered packet has to be 2 (see
      // connectLogInPollAcknowledgeRetryReconnect).
      assertEquals("the login is the first numbered packet", 1, srv.next(1).seq);
      phone.shows(100);
      assertSame(phone.canvas, Display.getDisplay(phone.midlet).getCurrent());
      assertEquals(Arrays.asList("OK", "OK"), phone.softKeys());
      // image 101 arrives after the dialog: it is drawn centred in the dialog's upper half
      phone.waitPixel(84, 40, RED);
      phone.waitPixel(91, 47, RED);
      // The pixel just left of the image and one in the lower half stay black.
      assertEquals(0, phone.pixel(83, 40));
      assertEquals(0, phone.pixel(88, 150));
   }

   @Test
   public void connectLogInPollAcknowledgeRetryReconnect() throws Exception {
      // The first HTTP request fails, so the login is only seen if the client resends it.
      srv.failRequests = 1;
      boot();
      Packet login = srv.next(1);
      assertTrue("the failed request is sent again", srv.requests >= 2);
      assertEquals(1, login.seq);
      // the welcome (server number 1) gives the id; the client asks for its root screen, then polls
      Packet request = srv.next(7);
      assertEquals(42, request.clientId);
      // seq packs the acknowledged server number in the high 16 bits and the client's own number
      // in the low ones: 1 << 16 | 2 = 65538.
      assertEquals("acknowledges server number 1, own number 2", 1 << 16 | 2, request.seq);
      assertEquals(101, request.in().readInt());
      Packet poll = srv.next(32);
      assertEquals(42, poll.clientId);
      // Own number 0: the poll is unnumbered and only carries the acknowledgement.
      assertEquals(1 << 16, poll.seq);
      srv.send(3, screen(101, false, 0, NO_COMMANDS, root(1)));
      phone.shows(101);
      // the server drops the session (flag 2): the client connects again and logs in with its id
      quiet();
      srv.skip();
      srv.sendFlags(2);
      // Screen 100, the waiting dialog, shows again while the client logs back in.
      phone.shows(100);
      login = srv.next(1);
      assertEquals(42, login.clientId);
      assertEquals(1, login.seq);
   }

   @Test
   public void displayProperties() throws Exception {
      srv.send(16, palette(5, 0xFF00FF00, 6, 0xFF0000FF));
      // border style 1: one pixel of red around a blue fill
      srv.send(50, (short) 1, (byte) 1, (byte) 2, 0xFFFF0000, 0xFF0000FF, new byte[] {1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0});
      srv.send(52, 300, 301, 302, 303);
      boot();
      // Of the four ints in property 52, the first one names the root screen.
      assertEquals("the root screen id comes from property 52", 300, srv.next(7).in().readInt());
      Object[] framed = {(byte) 2, box(10, 10, 20, 20, 0x2, new Object[] {(byte) 1}, 1)};
      srv.send(3, screen(300, false, 0, NO_COMMANDS, root(5, framed)));
      phone.shows(300);
      phone.waitPixel(100, 100, GREEN);
      // The box covers 10..29 on both axes, so row 10, column 10 and corner 29,29 are frame, 20,20
      // is fill and 30,30 is the root behind it.
      phone.waitPixel(10, 10, RED);
      assertEquals(RED, phone.pixel(20, 10));
      assertEquals(RED, phone.pixel(10, 20));
      assertEquals(BLUE, phone.pixel(20, 20));
      assertEquals(RED, phone.pixel(29, 29));
      assertEquals(GREEN, phone.pixel(30, 30));
   }

   private static void assertNear(int expected, int actual) {
      // Compares blue, green and red separately, allowing a difference of up to 2 for rounding in
      // gradients and alpha blending.
      for (int shift = 0; shift < 24; shift += 8) {
         int e = expected >> shift & 0xFF, a = actual >> shift & 0xFF;
         assertTrue(String.format("%06x is not near %06x", actual, expected), Math.abs(e - a) <= 2);
      }
   }

   @Test
   public void fontsImagesAndScreensRendered() throws Exception {
      srv.send(16, palette(3, 0xFFFF0000, 4, 0xFF0000FF, 5, 0xFF102030, 6, 0xFF405060));
      srv.send(4, font(1, 4, 8, "A ."));
      // image 7: 4 x 4 green, the upper half opaque, the lower half alpha 128
      srv.send(5, image(7, 0, 0, 4, 4, GREEN, (byte) 127, (byte) 8, (byte) 96, (byte) 8));
      boot();
      srv.next(7);
      srv.send(3, screen(101, false, 0, NO_COMMANDS, box(0, 0, 176, 176, 0xC, bg(5, 6), 1, new Object[][] {
            text(0, 20, 30, 16, 0, null, 0, 3, 0, 0, "AA AA AA"), text(40, 20, 40, 8, 0, null, 0, 3, 0, 0, "A\\EA"),
            text(100, 20, 40, 8, 0, null, 0, 3, 1, 0, "A"), pic(60, 60, 4, 4, 7)})));
      phone.shows(101);
      // the frame is painted where it is shown: wait for the image, the last child painted
      phone.waitPixel(60, 60, GREEN);
      // wrapped at the space: "AA AA" on the first line, "AA" on the second
      assertEquals(RED, phone.pixel(2, 20));
      assertEquals(RED, phone.pixel(21, 27));
      assertEquals(RED, phone.pixel(2, 28));
      assertEquals(RED, phone.pixel(9, 35));
      assertEquals(phone.pixel(1, 28), phone.pixel(14, 28));
      assertEquals(phone.pixel(1, 20), phone.pixel(11, 20));
      // \E: the second A in palette colour 4
      assertEquals(RED, phone.pixel(42, 20));
      assertEquals(BLUE, phone.pixel(46, 20));
      // right aligned: 2 pixels from the right edge
      assertEquals(RED, phone.pixel(137, 27));
      assertEquals(phone.pixel(99, 20), phone.pixel(133, 20));
      // the vertical gradient from palette 5 to palette 6
      assertEquals(0x102030, phone.pixel(150, 0));
      // Midway down, each channel is the mean of the two ends, for example (0x10 + 0x40) / 2 =
      // 0x28.
      assertNear(0x283848, phone.pixel(150, 88));
      assertNear(0x405060, phone.pixel(150, 175));
      // the image: opaque rows, then green half over the background
      assertEquals(GREEN, phone.pixel(60, 60));
      assertEquals(GREEN, phone.pixel(63, 61));
      int under = phone.pixel(59, 62);
      // Alpha 128 gives half the background plus half the green: each channel of under is halved,
      // then 0x7F is added to green.
      assertNear((under >> 1 & 0x7F7F7F) + 0x007F00, phone.pixel(60, 62));
   }

   /** The ids on the screen stack, bottom first. */
   private String stack() {
      StringBuilder b = new StringBuilder();
      for (int i = 0; i < phone.manager.idStack.size(); i++) {
         b.append(b.length() == 0 ? "" : ",").append(phone.manager.idStack.get(i));
      }
      return b.toString();
   }

   @Test
   public void screenStack() throws Exception {
      srv.send(16, palette(5, 0xFF00FF00, 6, 0xFFFF0000, 7, 0xFF0000FF, 8, 0xFFFFFF00));
      boot();
      srv.next(7);
      srv.send(3, screen(101, false, 0, NO_COMMANDS, root(5)));
      phone.waitPixel(10, 50, GREEN);
      // a full screen opened from the root takes the root's place
      srv.send(3, screen(200, true, 0, new Object[][] {cmd(0, 2, 0)}, root(6)));
      phone.waitPixel(10, 50, RED);
      // The waiting dialog, 100, stays at the bottom, and 200 has taken the place of root 101.
      assertEquals("100,200", stack());
      // a partial overlay goes on top; the screen under it shows above it
      Object[] part = box(0, 100, 176, 76, 0xC, bg(7, 7), 1);
      srv.send(3, screen(300, true, 1, new Object[][] {cmd(0, 2, 0)}, part));
      phone.waitPixel(10, 150, BLUE);
      assertEquals(RED, phone.pixel(10, 50));
      assertEquals("100,200,300", stack());
      // the server replaces the overlay in place
      part = box(0, 100, 176, 76, 0xC, bg(8, 8), 1);
      srv.send(3, screen(300, false, 1, new Object[][] {cmd(0, 2, 0)}, part));
      phone.waitPixel(10, 150, 0xFFFF00);
      assertEquals("100,200,300", stack());
      // Back closes the overlay
      phone.soft("Back");
      phone.waitPixel(10, 150, RED);
      assertEquals(RED, phone.pixel(10, 50));
      assertEquals("100,200", stack());
   }

   /**
    * Palette 5 is green for an unfocused row, 7 blue for a focused one, 6 red and 3 white for
    * text.
    */
   private static final Object[] ROWS_PALETTE = palette(5, 0xFF00FF00, 6, 0xFFFF0000, 7, 0xFF0000FF, 3, 0xFFFFFFFF);

   @Test
   public void keysNavigateRepeatShortcutsSoftKeys() throws Exception {
      srv.send(16, ROWS_PALETTE);
      boot();
      srv.next(7);
      // A shortcut with key '5' and action 21. Pressing 5 sends 21 although the row never takes
      // focus.
      Object[] shortcut = text(0, 100, 176, 20, 0, null, 21, 3, 0, '5', "");
      srv.send(3, screen(101, false, 0, new Object[][] {cmd(0, 0, 31)},
            root(6, focusRow(10, 11), focusRow(40, 12), focusRow(70, 13), shortcut)));
      phone.shows(101);
      phone.waitPixel(5, 15, BLUE);
      // a held key moves on by rows (and stops at the last one), a pressed one wraps around
      phone.hold(Canvas.DOWN, 1200);
      phone.waitPixel(5, 75, BLUE);
      assertEquals(GREEN, phone.pixel(5, 15));
      assertEquals(GREEN, phone.pixel(5, 45));
      phone.press(Canvas.FIRE);
      assertAction(101, 13);
      // A single press from the last row wraps around to the first.
      phone.press(Canvas.DOWN);
      phone.waitPixel(5, 15, BLUE);
      phone.press(Canvas.DOWN);
      phone.waitPixel(5, 45, BLUE);
      phone.press(Canvas.FIRE);
      assertAction(101, 12);
      phone.press('5');
      assertAction(101, 21);
      assertEquals(Arrays.asList("OK"), phone.softKeys());
      phone.soft("OK");
      assertAction(101, 31);
   }

   /** A focusable row (flag 0x1) of palette 5, palette 7 while focused. */
   private static Object[] focusRow(int y, int action) {
      // Four background bytes: palette 5 top and bottom normally, palette 7 top and bottom while
      // focused.
      return text(0, y, 176, 20, 0x1 | 0xC, new Object[] {(byte) 5, (byte) 5, (byte) 7, (byte) 7}, action, 3, 0, 0, "");
   }

   private void assertAction(int screen, int action) throws Exception {
      // An action packet (type 2) holds an int screen id, then a short action.
      DataInputStream in = srv.next(2).in();
      assertEquals(screen, in.readInt());
      assertEquals(action, in.readShort());
   }

   @Test
   public void pointerSelectDragScrollFling() throws Exception {
      srv.send(16, ROWS_PALETTE);
      boot();
      srv.next(7);
      // The marker starts below the 176-pixel canvas, and the row at 600 makes the content tall
      // enough to scroll.
      Object[] marker = text(0, 200, 176, 20, 0xC, bg(6, 6), 0, 3, 0, 0, "");
      Object[] end = text(0, 600, 176, 20, 0, null, 0, 3, 0, 0, "");
      srv.send(3, screen(101, false, 0, NO_COMMANDS, root(3, focusRow(10, 41), focusRow(40, 42), marker, end)));
      phone.shows(101);
      phone.waitPixel(5, 15, BLUE);
      // a tap focuses the row under it and selects it
      phone.tap(5, 45);
      assertAction(101, 42);
      phone.waitPixel(5, 45, BLUE);
      assertEquals(GREEN, phone.pixel(5, 15));
      // dragging up by 100 pixels scrolls the content up by (at least) as much
      phone.drag(100, 150, 50, 5);
      Phone.until("scrolled", () -> offset() >= 100);
      int scrolled = offset();
      // After scrolling, the marker at 200 is seen at 200 - scrolled.
      phone.waitPixel(5, 200 - scrolled, RED);
      // a quick drag released after about 0.4 s keeps scrolling further than the finger moved
      boolean flung = false;
      // A fling depends on timing, so it is tried up to three times.
      for (int attempt = 0; attempt < 3 && !flung; attempt++) {
         int before = offset();
         long start = System.currentTimeMillis();
         phone.pointer('p', 100, 150);
         phone.drag(100, 130);
         // The release comes about 400 ms after the press, whatever the drag took.
         Thread.sleep(Math.max(0, start + 400 - System.currentTimeMillis()));
         phone.pointer('r', 100, 130);
         Thread.sleep(300);
         // The finger moved 20 pixels (150 to 130), so more than 20 means the content kept
         // scrolling after the release.
         flung = offset() - before > 20;
      }
      assertTrue("no fling", flung);
   }

   private int offset() {
      // Read from the top screen by reflection, since the client exposes no accessor.
      return (Integer) Phone.field(phone.top(), "scrollOffset");
   }

   @Test
   public void actionToTheServerAndTheScreenItSendsBack() throws Exception {
      srv.send(16, ROWS_PALETTE);
      boot();
      // the root screen, asked for after the welcome; its arrival is reported with the time it took
      assertEquals(101, srv.next(7).in().readInt());
      srv.send(3, screen(101, false, 0, NO_COMMANDS, root(3, focusRow(10, 40))));
      phone.shows(101);
      // Duration packet (5): kind byte 0, screen 101, a millisecond count that is never negative,
      // then a boolean.
      DataInputStream took = srv.next(5).in();
      assertEquals(0, took.readByte());
      assertEquals(101, took.readInt());
      assertTrue(took.readInt() >= 0);
      assertEquals(false, took.readBoolean());
      phone.press(Canvas.FIRE);
      assertAction(101, 40);
      // A command in slot 1 with type 2 appears as the "Back" soft key.
      srv.send(3, screen(201, true, 0, new Object[][] {cmd(1, 2, 0)}, root(6)));
      phone.shows(201);
      phone.waitPixel(5, 15, RED);
      assertEquals(Arrays.asList("Back"), phone.softKeys());
   }

   /**
    * Every character of "Connecting...", "Hi" and "Press * to exit", the texts drawn in font 1
    * below.
    */
   private static final String CHARS = "ACHPceginorstx.* ";

   @Test
   public void alertsAndTheAnimatedWaitingDialog() throws Exception {
      srv.send(4, font(1, 4, 8, CHARS));
      srv.send(16, ROWS_PALETTE);
      boot();
      srv.next(7);
      // connecting again, the dialog says "Connecting" in font 1, its dots counting: the third dot comes and goes
      reconnect();
      phone.shows(100);
      // 110,88 is the third dot: it is white, then black, then white again, which shows the dots
      // are animating.
      phone.waitPixel(62, 88, 0xFFFFFF);
      phone.waitPixel(110, 88, 0xFFFFFF);
      phone.waitPixel(110, 88, 0);
      phone.waitPixel(110, 88, 0xFFFFFF);
      // a Help command shows its text in an alert
      srv.send(3, screen(101, false, 0, new Object[][] {cmd(0, 6, 0, FakeServer.bytes("Hi"))}, root(5)));
      phone.shows(101);
      phone.soft("Help");
      phone.shows(98);
      phone.waitPixel(2, 0, 0xFFFFFF);
      assertEquals(0xFFFFFF, phone.pixel(9, 7));
      assertEquals("hint: 'Press * to exit', centred at the bottom", 0xFFFFFF, phone.pixel(58, 168));
      assertEquals(Arrays.asList("Exit"), phone.softKeys());
   }

   /**
    * The server ends the session (flag 2) and welcomes the new login only after the old poll threads ended:
    * one that is still at work when the new session is ready takes over its poll and leaves the new threads
    * waiting, so that nothing reaches the client any more (see the report).
    */
   private void reconnect() {
      quiet();
      Object connection = Phone.field(phone.midlet, "connection");
      Thread[] old = {(Thread) Phone.field(connection, "primaryReader"), (Thread) Phone.field(connection, "secondaryReader")};
      // The welcome is sent by hand in the last line, once the old threads have ended.
      srv.autoWelcome = false;
      srv.skip();
      srv.sendFlags(2);
      srv.next(1);
      Phone.until("the old poll threads ended", () -> !old[0].isAlive() && !old[1].isAlive());
      srv.send(2, srv.clientId);
   }

   @Test
   public void serverUpdatesOfAShownScreen() throws Exception {
      srv.send(4, font(1, 4, 8, CHARS));
      srv.send(16, ROWS_PALETTE);
      boot();
      srv.next(7);
      // Flag 0x100 with the short 7 gives this text widget id 7, which message 22 below addresses.
      Object[] named = text(0, 10, 176, 8, 0x100, new Object[] {(short) 7}, 0, 3, 0, 0, "A");
      Object[] moved = text(0, 30, 176, 8, 0, null, 0, 3, 0, 0, "A");
      // Container 2 at y 60, empty until the kind 2 update.
      Object[] list = {(byte) 2, box(0, 60, 176, 40, 0, null, 1)};
      srv.send(3, screen(101, false, 0, NO_COMMANDS, root(5, named, moved, list)));
      phone.waitPixel(2, 30, 0xFFFFFF);
      assertEquals(GREEN, phone.pixel(6, 10));
      // kind 0: messages; 22 sets the frame of a missing widget (nothing) and the text of widget 7, one that no
      // widget takes goes to the server
      srv.send(6, 101, (byte) 0, (byte) 22, (short) 7, (byte) 2, (short) 9, 1, (byte) 22, (short) 7, (byte) 1, (short) 7,
            "AA", (byte) 77, (short) 2, (byte) 1, (byte) 2);
      phone.waitPixel(6, 10, 0xFFFFFF);
      // The message no widget took (77) goes to the server as packet 3: the screen id, 77, then
      // its bytes 1 and 2.
      DataInputStream message = srv.next(3).in();
      assertEquals(101, message.readInt());
      assertEquals(77, message.readByte());
      assertEquals(1, message.readByte());
      assertEquals(2, message.readByte());
      // kind 2: new children for container 2
      srv.send(6, 101, (byte) 2, (byte) 2, (short) 1, text(0, 0, 176, 8, 0, null, 0, 3, 0, 0, "A"));
      phone.waitPixel(2, 60, 0xFFFFFF);
      // kind 1: a new layout of child 1, y relative to the child above (which ends at 18)
      srv.send(6, 101, (byte) 1, (byte) 0, (short) 1, (short) 1, text(0, 102, 176, 8, 0, null, 0, 3, 0, 0, "A"));
      // The child above ends at 18, so y 102 puts it at 18 + 102 = 120. The text at 30 is
      // unchanged.
      phone.waitPixel(2, 120, 0xFFFFFF);
      assertEquals(GREEN, phone.pixel(2, 30));
   }

   @Test
   public void resizeSendsSizeAndScreenStates() throws Exception {
      boot();
      srv.next(7);
      srv.send(3, screen(101, false, 0, NO_COMMANDS, root(1)));
      srv.send(3, screen(200, true, 0, new Object[][] {cmd(0, 2, 0)}, root(2)));
      phone.shows(200);
      assertEquals(176, phone.canvas.getHeight());
      // property 38: full screen; the canvas grows and the client reports its size and its screens
      srv.send(38, (byte) 1, 176 * 220);
      Phone.until("full screen canvas", () -> phone.canvas.getHeight() == 220);
      // Resize packet (51): width, height, the number of screens (1), screen 200, then a short of
      // 0.
      DataInputStream size = srv.next(51).in();
      assertEquals(176, size.readShort());
      assertEquals(220, size.readShort());
      assertEquals(1, size.readShort());
      assertEquals(200, size.readInt());
      assertEquals(0, size.readShort());
      assertEquals("the base screen's soft keys while resizing", Arrays.asList("Exit"), phone.softKeys());
      // a colour buffer of 6 pixels: the 4 wide image is decoded a row at a time, as fontsImagesAndScreensRendered shows it
      srv.send(38, (byte) 1, 6);
      srv.send(5, image(7, 0, 0, 4, 4, GREEN, (byte) 127, (byte) 8, (byte) 96, (byte) 8));
      srv.send(3, screen(201, true, 0, NO_COMMANDS, root(1, pic(60, 60, 4, 4, 7))));
      phone.shows(201);
      phone.waitPixel(63, 61, GREEN);
      // Row 63 is in the alpha-128 half as well (rows 62 and 63).
      assertNear((phone.pixel(59, 62) >> 1 & 0x7F7F7F) + 0x007F00, phone.pixel(60, 63));
   }

   @Test
   public void settingsKeptAcrossRestarts() throws Exception {
      // an old version's settings: client id ("cid") 77
      byte[] legacy = FakeServer.bytes("cid", (byte) 1, 77L);
      rms.openRecordStore("PropertiesStore_v01", true).addRecord(legacy, 0, legacy.length);
      srv.clientId = 1234;
      // Property 27 with type byte 3 and an int colour: blue for the dialogs' background.
      srv.welcome = new Object[] {(short) 27, (byte) 3, 0xFF0000FF};
      boot();
      assertEquals("imported from the old settings", 77, srv.next(1).clientId);
      srv.next(7);
      // The same rms is reused by the next boot, as on a phone that is started again.
      phone.close();
      // started again: the id and property 27 (the dialogs' background) from the welcome are kept
      boot();
      assertEquals(1234, srv.next(1).clientId);
      phone.shows(100);
      phone.waitPixel(5, 150, BLUE);
   }

   /** The next store result (packet 4) of this kind, after the kind byte. */
   private DataInputStream result(int kind) throws Exception {
      DataInputStream in = srv.next(4).in();
      assertEquals(kind, in.readByte());
      return in;
   }

   /**
    * Waits until the client has nothing in flight but one poll that the server holds (before an exit or a
    * reconnect: a response read after them would drop the logout or the new login, see the report).
    */
   private void quiet() {
      Object connection = Phone.field(phone.midlet, "connection");
      Phone.until("an idle client", () -> srv.held() == 1 && (Integer) Phone.field(connection, "activeCount") == 1);
   }

   @Test
   public void storeCommandsAndResults() throws Exception {
      srv.send(5, image(7, 0, 0, 2, 2, RED));
      boot();
      srv.next(7);
      // a search (run while the root or waiting screen shows, once a command wakes the store thread: a search
      // alone does not, see the report) keeps image 7's bytes as a record
      srv.send(11, (byte) 202, 7);
      srv.send(11, (byte) 207);
      DataInputStream found = result(4);
      long key = found.readLong();
      assertEquals(7, found.readInt());
      assertTrue(result(6).readInt() > 0);
      srv.send(11, (byte) 201, key, 5);
      DataInputStream data = result(1);
      assertEquals(key, data.readLong());
      assertEquals(5, data.readInt());
      data.readByte();
      byte[] stored = new byte[data.readInt()];
      data.readFully(stored);
      // Element 6 of the image packet holds its PNG bytes, and the record keeps exactly as many.
      byte[] png = (byte[]) image(7, 0, 0, 2, 2, RED)[6];
      assertEquals(png.length, stored.length);
      srv.send(11, (byte) 203, key, 6);
      DataInputStream deleted = result(3);
      assertEquals(key, deleted.readLong());
      assertEquals(6, deleted.readInt());
      // Reading the deleted key again gives result kind 2, missing.
      srv.send(11, (byte) 201, key, 8);
      DataInputStream missing = result(2);
      assertEquals(key, missing.readLong());
      assertEquals(8, missing.readInt());
      srv.send(11, (byte) 206);
      DataInputStream bench = result(7);
      assertEquals("bytes read", 6000, bench.readInt());
      assertEquals("bytes written", 6000, bench.readInt());
      bench.readInt();
      assertEquals(3, bench.readShort());
      assertEquals(3, bench.readShort());
      srv.send(11, (byte) 204);
      result(8);
      // Exit: the client logs out and closes the store
      srv.send(3, screen(101, false, 0, new Object[][] {cmd(0, 1, 0)}, root(1)));
      phone.shows(101);
      quiet();
      phone.soft("Exit");
      // Packet 10 is the logout.
      srv.next(10);
      RecordReader store = (RecordReader) Phone.field(phone.midlet, "store");
      Phone.until("the store closed", () -> !store.isReady());
   }

   @Test
   public void uploadPacedByAcks() throws Exception {
      // Bytes 1..35 are distinct, so a chunk sent out of order or twice fails the comparison
      // below.
      byte[] record = new byte[35];
      for (int i = 0; i < record.length; i++) {
         record[i] = (byte) (i + 1);
      }
      int key = rms.openRecordStore("records", true).addRecord(record, 0, record.length);
      boot();
      srv.next(7);
      // upload 3 of record key: 2 packets of 10 bytes now, the next ones per ack (62)
      srv.send(12, (short) 3, (byte) 2, (short) 10, (long) key);
      // Header packet (59): the upload id, then the record's total length, 35.
      DataInputStream header = srv.next(59).in();
      assertEquals(3, header.readShort());
      assertEquals(35, header.readInt());
      ByteArrayOutputStream sent = new ByteArrayOutputStream();
      chunk(sent, 10);
      chunk(sent, 10);
      // The size result serves as a barrier: once it arrives, a third chunk sent before the ack
      // would already be in the list.
      srv.send(11, (byte) 207);
      result(6);
      assertTrue("no chunk before the ack: " + srv.types(), !srv.types().contains(60));
      // Ack 62 releases the next two packets: 10 bytes, then the last 5 (10 + 10 + 10 + 5 = 35).
      srv.send(62, (short) 3, (byte) 2, (short) 10);
      chunk(sent, 10);
      chunk(sent, 5);
      assertTrue(Arrays.equals(record, sent.toByteArray()));
      RecordReader store = (RecordReader) Phone.field(phone.midlet, "store");
      assertEquals("finished uploads of the record", 1, ((GlyphMap) Phone.field(store, "uploads")).get(key));
   }

   private void chunk(ByteArrayOutputStream sent, int length) throws Exception {
      FakeServer.Packet p = srv.next(60);
      DataInputStream in = p.in();
      assertEquals(3, in.readShort());
      // Each chunk payload starts with the short upload id, so the data is 2 bytes shorter.
      assertEquals(length, p.payload.length - 2);
      sent.write(p.payload, 2, length);
   }

   @Test
   public void loggingByLevel() throws Exception {
      ByteArrayOutputStream log = new ByteArrayOutputStream();
      PrintStream out = System.out;
      // Only the boot is captured, yet the lines asserted below arrive after System.out is
      // restored, so the client keeps the stream it found while booting.
      System.setOut(new PrintStream(log, true));
      try {
         boot("Log-Level: 3");
      } finally {
         System.setOut(out);
      }
      srv.next(7);
      // level 2: an unknown store command; level 3: a child update of a missing child;
      // level 1: an error while handling a packet (a message shorter than its length)
      srv.send(11, (byte) 250);
      srv.send(6, 100, (byte) 2, (byte) 9);
      srv.send(6, 100, (byte) 0, (byte) 22, (short) 9, (byte) 1);
      Phone.until("three log lines", () -> log.toString().contains("E1 91 4 java.lang.IllegalStateException"));
      String lines = log.toString();
      // With Log-Level 3, levels 1 to 3 are written.
      assertTrue(lines, lines.contains("W2 115\n"));
      assertTrue(lines, lines.contains("W3 50 9 "));
      assertTrue("no level 5 line (the missing root screen): " + lines, !lines.contains("W5"));
   }
}
