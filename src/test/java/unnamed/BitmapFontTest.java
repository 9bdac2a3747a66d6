/*
 * Checks BitmapFont in three ways: readFont splitting run-length glyph data and reusing a font
 * whose header matches, getTextWidth skipping backslash escapes, and drawGlyph painting a glyph
 * onto a Surface within its clip. Every font here uses 2 rows with low and high codes 10 and 250.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Fixtures.font;

import java.util.Arrays;

import org.junit.Test;

public class BitmapFontTest {

   // 4 x 2 pixels: code 2 = 3 empty, 253 = 3 full, then two single pixels of coverage 100
   private static final int[] A = {'a', 4, 2, 253, 100, 100};

   @Test
   public void readFontSplitsTheRunLengthGlyphsAndReusesAFontWithTheSameHeader() {
      // Glyph data has no separators, so readFont must find each end by counting pixels. Code 9
      // gives 10 = 5 x 2 for 'b' and code 3 gives 4 = 2 x 2 for backslash, the same rule as code 2
      // covering 3.
      ByteArrayStream data = font(2, 10, 250, A, new int[] {'b', 5, 9}, new int[] {'\\', 2, 3});
      BitmapFont f = BitmapFont.readFont(null, data);
      assertEquals(0, data.remaining());
      assertEquals(2, f.glyphHeight);
      assertArrayEquals(new byte[] {4, 2, (byte) 253, 100, 100}, f.getGlyph('a'));
      assertArrayEquals(new byte[] {5, 9}, f.getGlyph('b'));
      assertArrayEquals(new byte[] {2, 3}, f.getGlyph('\\'));

      // Rows and codes match f, so f itself is updated: 'a' is replaced, 'b' kept and 'c' added.
      BitmapFont same = BitmapFont.readFont(f, font(2, 10, 250, new int[] {'c', 1, 1}, new int[] {'a', 1, 1}));
      assertSame(f, same);
      assertArrayEquals(new byte[] {1, 1}, f.getGlyph('a'));
      assertArrayEquals(new byte[] {5, 9}, f.getGlyph('b'));
      assertArrayEquals(new byte[] {1, 1}, f.getGlyph('c'));

      BitmapFont other = BitmapFont.readFont(f, font(3, 10, 250, new int[] {'c', 1, 2}));
      assertNotSame(f, other);
      assertNull(other.getGlyph('b'));
   }

   @Test
   public void textWidthSkipsEscapesAndCountsAnEscapedBackslashOnce() {
      BitmapFont f = Fixtures.widths(new int[] {'a', 4}, new int[] {'b', 5}, new int[] {'\\', 2});
      assertEquals(9, f.getTextWidth("a\\2b"));
      // Backslash-1 adds nothing and a doubled backslash counts one backslash glyph, giving 4 + 2
      // + 5 = 11. A lone trailing backslash adds nothing.
      assertEquals(11, f.getTextWidth("\\1a\\\\b"));
      assertEquals(4, f.getTextWidth("a\\C"));
      assertEquals(4, f.getTextWidth("a\\"));
      assertEquals(0, f.getTextWidth(null));
      assertEquals(5, f.getCharWidth('z'));
   }

   @Test
   public void drawGlyphPaintsFullPixelsInTheTextColourAndLeavesEmptyOnesOnATransparentBackground() {
      int bg = 0xFF112233;
      Surface s = new Surface(8, 4, null, null);
      Arrays.fill(s.pixels, bg);
      BitmapFont f = BitmapFont.readFont(null, font(2, 10, 250, A));
      int[] colour = new int[3];
      int[] tab = new int[3];
      Surface.fillColorTable(colour, 0xFFFF0000);
      Surface.fillBackgroundTable(tab, 0);
      assertEquals(4, f.drawGlyph(s, 1, 1, f.getGlyph('a'), 0xFF0000, colour, 0, tab, false));
      s.setClip(0, 0, 6, 4);
      // With the last flag set the glyph spans x 4..7 and its width comes back negative. The clip
      // of width 6 cuts columns 6 and 7, so row 2's only full pixel, at x 7, is never drawn.
      assertEquals(-4, f.drawGlyph(s, 8, 2, f.getGlyph('a'), 0xFF0000, colour, 0, tab, true));
      String expected = "........" + "....R..." + ".RRcc..." + "....RR..";
      int c = Surface.blend(100, 0xFF0000, 0, bg);
      for (int i = 0; i < 32; i++) {
         char e = expected.charAt(i);
         assertEquals("pixel " + i, e == '.' ? bg : e == 'R' ? 0xFFFF0000 : c, s.pixels[i]);
      }
   }
}
