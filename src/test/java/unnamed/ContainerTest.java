package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ContainerTest {

   private final ScreenManager manager = Fixtures.manager(new Fixtures.Fake());

   /** Sends each step's message and checks the focused row's y and the scroll offset: {message, y, offset}. */
   private static void walk(Screen s, int[]... steps) {
      for (int[] step : steps) {
         s.handleMessage((byte) step[0], null);
         String at = "after message " + step[0] + " to y " + step[1];
         assertEquals(at, step[1], s.getFocusedLeaf().posY);
         assertTrue(at, s.getFocusedLeaf().isSelected());
         assertEquals(at, step[2], s.scrollOffset);
      }
   }

   @Test
   public void downAndUpMoveTheFocusOverFocusableRowsAndOnlyTenAndElevenWrap() {
      // rows at 0, 20 (not focusable), 40 and 60 in a 100 high screen: everything fits
      Screen s = Fixtures.screen(manager, 50, 100, 20, new int[] {0, 20, 1}, new int[] {20, 20, 0},
            new int[] {40, 20, 1}, new int[] {60, 20, 1});
      assertEquals(0, s.getFocusedLeaf().posY);
      // 10 and 11 move down and up and wrap at the ends. 23 and 24 move the same way but stop at
      // the last and first rows. The row at 20 is never focused.
      walk(s, new int[] {10, 40, 0}, new int[] {10, 60, 0}, new int[] {23, 60, 0}, new int[] {10, 0, 0},
            new int[] {24, 0, 0}, new int[] {11, 60, 0}, new int[] {24, 40, 0}, new int[] {23, 60, 0});
   }

   @Test
   public void pastTheVisibleRowsDownAndUpPageByTheScrollStepWithoutWrapping() {
      // focusable rows at 0 and 40, then a row down to 150 in a 100 high screen: 50 to scroll, step 20
      Screen s = Fixtures.screen(manager, 50, 100, 20, new int[] {0, 20, 1}, new int[] {40, 20, 1},
            new int[] {60, 90, 0});
      // While there is more to scroll, 10 and 11 move the offset by 20, clamped to 0 and 150 - 100
      // = 50, and never wrap. Focus returns to row 0 only once the offset is back at 0.
      walk(s, new int[] {10, 40, 20}, new int[] {10, 40, 40}, new int[] {10, 40, 50}, new int[] {10, 40, 50},
            new int[] {11, 40, 30}, new int[] {11, 40, 10}, new int[] {11, 0, 0}, new int[] {11, 0, 0},
            new int[] {23, 40, 20}, new int[] {23, 40, 40}, new int[] {24, 40, 20});
   }
}
