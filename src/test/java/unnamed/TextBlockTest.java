/*
 * Checks TextBlock line layout and painting: where lines break, how wide each one is, and how
 * backslash escapes measure and switch fonts. Layout uses fake fonts in which every char has one
 * width, 1 in the first font and 2 in the second. The painting tests register glyph fonts on a
 * fake device and read the pixels drawn on a 20 x 10 screen.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class TextBlockTest {

   private static final String CHARS = "abcdefghijklmnopqrstuvwxyz \\";

   private static BitmapFont font(int width) {
      int[][] w = new int[CHARS.length()][];
      for (int i = 0; i < w.length; i++) {
         w[i] = new int[] {CHARS.charAt(i), width};
      }
      return Fixtures.widths(w);
   }

   /** The lines of text in a block 14 wide (10 for text): "line=width|line=width". */
   private static String lines(String text) {
      TextBlock block = new TextBlock(text, 1, 0, 14, 20);
      IntList lengths = new IntList(), starts = new IntList(), widths = new IntList();
      block.layoutLines(font(1), font(2), lengths, starts, widths, false, true);
      StringBuilder out = new StringBuilder();
      for (int i = 0; i < lengths.size(); i++) {
         out.append(i > 0 ? "|" : "").append(text, starts.get(i), starts.get(i) + lengths.get(i)).append('=').append(widths.get(i));
      }
      return out.toString();
   }

   @Test
   public void linesBreakAtSpacesAtHardBreaksAndInsideWordsLongerThanTheLine() {
      // A space at a break is neither part of the line nor counted in its width, so aaaa bbbb
      // measures 9.
      assertEquals("aaaa bbbb=9|cccc=4", lines("aaaa bbbb cccc"));
      assertEquals("abcdefghij=10", lines("abcdefghij"));
      assertEquals("ab=2|cd=2", lines("ab\ncd"));
      // A newline ends a line without appearing in either one, and the 13-letter word after it
      // splits 10 + 3.
      assertEquals("ab cd=5|abcdefghij=10|klm=3", lines("ab cd\nabcdefghijklm"));
      assertEquals("abcdefghij=10|klmno=5", lines("abcdefghijklmno"));
      // The long word starts a fresh line after abc rather than filling that row, then splits at
      // 10.
      assertEquals("abc=3|defghijklm=10|n=1", lines("abc defghijklmn"));
   }

   @Test
   public void escapesTakeNoWidthButSwitchTheFont() {
      // \2 switches to the width-2 font, so five a's measure 10, and the escapes themselves add
      // nothing.
      assertEquals("\\2aaaaa\\1=10", lines("\\2aaaaa\\1"));
      // \B adds no width, and the ten a's still measure 1 each.
      assertEquals("\\Baaaaaaaaaa=10", lines("\\Baaaaaaaaaa"));
      // A doubled backslash counts as one width-1 char, which fills the line to 10, so b wraps.
      assertEquals("aaaaaaaaa\\\\=10|b=1", lines("aaaaaaaaa\\\\b"));
   }

   /** The block painted alone on a 20 x 10 screen. */
   private static Surface paint(Fixtures.Fake f, TextBlock t) {
      ScreenManager m = Fixtures.manager(f);
      Screen s = new Screen(20, 10, m);
      t.setColorIndex(2);
      s.addChild(t);
      Surface surface = new Surface(20, 10, m.sprites, f);
      s.paintChildren(surface, 0, 0, m.palette);
      return surface;
   }

   @Test
   public void anEscapedBackslashIsDrawnWhereTheLayoutCountsIt() {
      Fixtures.Fake f = new Fixtures.Fake();
      f.fonts.put(1, BitmapFont.readFont(null, Fixtures.font(1, 10, 250, new int[] {'\\', 1, 255}, new int[] {'b', 1, 255})));
      TextBlock t = new TextBlock("\\\\b", 1, 0, 20, 10);
      Surface surface = paint(f, t);
      // The escaped pair plus b measures 2, and columns 2 and 3 of row 0 are lit: one backslash,
      // then b.
      assertEquals(2, t.measureText("\\\\b"));
      assertEquals(0xFFFFFFFF, surface.pixels[2]);
      assertEquals(0xFFFFFFFF, surface.pixels[3]);
   }

   @Test
   public void aFontSwitchDrawsFromTheBlocksOwnFontAndTheOneAfterIt() {
      Fixtures.Fake f = new Fixtures.Fake();
      f.fonts.put(3, BitmapFont.readFont(null, Fixtures.font(1, 10, 250, new int[] {'b', 1, 255})));
      f.fonts.put(4, BitmapFont.readFont(null, Fixtures.font(1, 10, 250, new int[] {'b', 2, 255, 255})));
      Surface surface = paint(f, new TextBlock("b\\2b\\1b", 3, 0, 20, 10));
      // The font 3 b lights column 2, \2 draws font 4's width-2 b over columns 3 and 4, and \1
      // returns to font 3 for column 5.
      assertEquals(0xFFFFFFFF, surface.pixels[2]);
      assertEquals(0xFFFFFFFF, surface.pixels[4]);
      assertEquals(0xFFFFFFFF, surface.pixels[5]);
   }
}
