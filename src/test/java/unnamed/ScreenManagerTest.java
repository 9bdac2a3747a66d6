/*
 * Drives a ScreenManager built by Fixtures over a 40 x 40 fake device and checks four things: its
 * screen stack, its transitions, its dirty-rectangle repainting and the resize packet it sends.
 * Helpers build 40-wide screens of a given style, print the id stack as text while checking it
 * against the screen stack, count the pixels a paint turns to a new palette colour, and decode the
 * newest packet 51. Tests that inspect pixels call setPaused(true) before painting.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ScreenManagerTest {

   private final Fixtures.Fake f = new Fixtures.Fake();
   private final ScreenManager m;

   public ScreenManagerTest() {
      f.width = 40;
      f.height = 40;
      m = Fixtures.manager(f);
   }

   private Screen screen(int style, int height) {
      Screen s = new Screen(40, height, m);
      s.setStyle(style);
      return s;
   }

   private String ids() {
      StringBuilder out = new StringBuilder();
      for (int i = 0; i < m.idStack.size(); i++) {
         out.append(i > 0 ? "," : "").append(m.idStack.get(i));
         // The size check runs once per entry, so an empty stack passes without it.
         assertEquals(m.idStack.size(), m.screenStack.size);
      }
      return out.toString();
   }

   @Test
   public void overlaysStackPlainScreensReplaceAndTheAlertStaysOnTop() {
      Screen base = screen(2, 40);
      // A type 2 command in slot 0; once the stack unwinds back to this screen, the fake's last
      // keys entry reads [Back].
      base.addCommand(0, (byte) 2, (short) 1, null);
      m.setScreen(3, base, 0);
      m.setScreen(5, screen(0, 40), 0);
      m.setScreen(6, screen(1, 40), 0);
      assertEquals("3,5,6", ids());
      // A style 2 screen clears the whole stack, so 3,5,6 becomes just 8.
      m.setScreen(8, screen(2, 40), 0);
      assertEquals("8", ids());
      m.setScreen(3, base, 0);
      m.setScreen(9, screen(0, 40), 0);
      // Pushing screen 10 over the full-height screen 9 replaces it, giving 3,10, while the
      // 20-high screen 11 stacks on top of 10.
      m.pushScreen(10, screen(0, 40), 0);
      assertEquals("3,10", ids());
      m.pushScreen(11, screen(0, 20), 0);
      assertEquals("3,10,11", ids());
      // popIfTop pops only the id that is on top, and refuses the root screen 3 even then.
      assertFalse(m.popIfTop(10));
      assertTrue(m.popIfTop(11));
      assertTrue(m.popIfTop(10));
      assertEquals("keys [Back]", f.starting("keys").get(f.starting("keys").size() - 1));
      assertFalse(m.popIfTop(3));
      assertEquals("3", ids());

      // The alert takes id 98 and stays above later screens: screen 12 lands under it, and the
      // style 2 screen 13 clears everything but it.
      m.showAlert("alert", null);
      m.setScreen(12, screen(0, 40), 0);
      assertEquals("3,12,98", ids());
      m.setScreen(13, screen(2, 40), 0);
      assertEquals("13,98", ids());
      assertTrue(m.popIfTop(98));
      assertEquals("13", ids());
   }

   @Test
   public void slidesAndTheFadeEndOnTheNewScreenWithOrWithoutABackBuffer() {
      // Screen 4 paints all blue and screen 5 all green; after one paint every one of the 1600
      // pixels must be green, for modes 1 to 3, with the back buffer cleared on pass 0 and left as
      // pass 0 made it on pass 1.
      m.palette[4] = 0xFF0000FF;
      m.palette[5] = 0xFF00FF00;
      m.setPaused(true);
      for (int mode = 1; mode <= 3; mode++) {
         for (int pass = 0; pass < 2; pass++) {
            if (pass == 0) {
               m.surface.backBuffer = null;
            }
            for (int colour = 4; colour <= 5; colour++) {
               Screen s = screen(2, 40);
               s.setFrameIndex(colour);
               s.setIndexLow(colour);
               s.setIndexMid(colour);
               s.setIndexHigh(colour);
               m.setScreen(colour, s, colour == 4 ? 0 : mode);
               m.paint();
            }
            for (int i = 0; i < 1600; i++) {
               assertEquals("mode " + mode + ", pixel " + i, 0xFF00FF00, m.pixels[i]);
            }
         }
      }
   }

   private int paintedPixels(int colour, int[]... rects) {
      // The whole screen uses palette entry 3, so only the areas a paint redraws pick up the new
      // value, and the count is the redrawn area.
      m.palette[3] = colour;
      for (int[] r : rects) {
         m.drawFrame(r[0], r[1], r[2], r[3]);
      }
      m.paint();
      int n = 0;
      for (int i = 0; i < 1600; i++) {
         n += m.surface.pixels[i] == colour ? 1 : 0;
      }
      return n;
   }

   @Test
   public void dirtyRectanglesAreMergedWhenTheirUnionIsLittleLargerAndPaintRedrawsOnlyThem() {
      Screen s = screen(2, 40);
      s.setFrameIndex(3);
      s.setIndexLow(3);
      s.setIndexMid(3);
      s.setIndexHigh(3);
      m.setScreen(101, s, 0);
      m.setPaused(true);
      // The first paint covers all 1600 pixels; with nothing marked dirty, the next paint redraws
      // none.
      assertEquals(1600, paintedPixels(0xFFFF0000));
      assertEquals(0, paintedPixels(0xFF0000FF));
      // Overlapping 10 x 10 squares cover 175 pixels but merge into their 15 x 15 box of 225;
      // squares 5 apart would grow to 250 as one box, so they stay apart at 200.
      assertEquals(15 * 15, paintedPixels(0xFF00FF00, new int[] {0, 0, 10, 10}, new int[] {5, 5, 10, 10}));
      assertEquals(200, paintedPixels(0xFFFFFFFF, new int[] {0, 0, 10, 10}, new int[] {15, 0, 10, 10}));
      // Four 2 x 2 squares on the diagonal are redrawn as their 32 x 32 bounding box, 1024 pixels
      // against their own 16.
      assertEquals(32 * 32, paintedPixels(0xFF000001, new int[] {0, 0, 2, 2}, new int[] {10, 10, 2, 2},
            new int[] {20, 20, 2, 2}, new int[] {30, 30, 2, 2}));
   }

   /** The last packet 51 sent: "width,height:id/states id/states". */
   private String resizePacket() {
      ByteArrayStream p = f.sent.remove(f.sent.size() - 1);
      assertEquals(51, p.getData()[2]);
      // Skips the 15 header bytes; the type checked above is the third of them.
      p.skip(15);
      StringBuilder out = new StringBuilder().append(p.readShort()).append(',').append(p.readShort()).append(':');
      // A short count follows, then one int id and one short state per listed screen.
      for (int n = p.readShort(); n > 0; n--) {
         out.append(p.readInt()).append('/').append(p.readShort()).append(' ');
      }
      assertEquals(0, p.remaining());
      return out.toString();
   }

   @Test
   public void aResizeSendsTheSizeAndTheShownScreensButAtTheRootWaitsForTheNextScreen() {
      m.setScreen(100, screen(2, 40), 0);
      m.setScreen(101, screen(0, 40), 0);
      m.setPaused(true);
      m.paint();
      // With only 100 and 101 on the stack, the taller device sends nothing at paint; the next
      // setScreen sends 40,50 listing only screen 6, and 6 is not pushed.
      f.height = 50;
      m.updateSurface(0);
      m.paint();
      assertTrue(f.sent.isEmpty());
      m.setScreen(6, screen(0, 40), 0);
      assertEquals("40,50:6/0 ", resizePacket());
      assertEquals("100,101", ids());

      // A second manager holding 100, 101 and 5 sends the resize on the first paint after the
      // width becomes 60, listing only the top screen 5.
      ScreenManager n = Fixtures.manager(f);
      Screen waiting = new Screen(40, 50, n);
      waiting.setStyle(2);
      n.setScreen(100, waiting, 0);
      n.setScreen(101, new Screen(40, 50, n), 0);
      n.setScreen(5, new Screen(40, 50, n), 0);
      n.setPaused(true);
      n.paint();
      assertTrue(f.sent.isEmpty());
      f.width = 60;
      n.updateSurface(0);
      n.paint();
      assertEquals("60,50:5/0 ", resizePacket());
   }
}
