/*
 * Runs an EventPump on its own thread with one Fake as every collaborator. Delayed events fire by
 * due time, not in enqueue order, and a cancelled one never fires. Holding key 6 moves the focus
 * down row by row, with the first repeat no sooner than 500 ms.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class EventPumpTest {

   private final Fixtures.Fake f = new Fixtures.Fake();
   private final ScreenManager manager = Fixtures.manager(f);
   private final EventPump pump = new EventPump(f, f, f, f);
   private final Thread thread = new Thread(pump);

   public EventPumpTest() {
      pump.setScreen(manager);
   }

   @After
   public void stop() throws InterruptedException {
      // running is cleared directly so the pump's loop ends and the join can return.
      pump.running = false;
      thread.join(1000);
   }

   @Test
   public void timedEventsFireInDueOrderAndCancelledOnesNever() throws Exception {
      thread.start();
      int late = pump.enqueueDelayed(f, 300);
      int early = pump.enqueueDelayed(f, 50);
      int cancelled = pump.enqueueDelayed(f, 150);
      int middle = pump.enqueueDelayed(f, 200);
      assertTrue(pump.cancelEvent(cancelled));
      assertFalse(pump.cancelEvent(cancelled));
      assertNotNull(f.await("timeout " + late, 2000));
      // Extra wait so a cancelled event firing late would still be recorded.
      Thread.sleep(50);
      assertEquals(Arrays.asList("timeout " + early, "timeout " + middle, "timeout " + late), f.starting("timeout"));
   }

   @Test
   public void aHeldDirectionKeyRepeatsAfterHalfASecond() throws Exception {
      int[][] rows = new int[10][];
      for (int i = 0; i < rows.length; i++) {
         rows[i] = new int[] {i * 10, 10, 1};
      }
      Screen s = Fixtures.screen(manager, 50, 100, 10, rows);
      s.setStyle(2);
      manager.setScreen(7, s, 0);
      thread.start();
      pump.keyPressed(6);
      // Released at once: the single press moves the focus from 0 to 10, and 700 ms bring no
      // repeat.
      pump.clearHeldKey();
      Thread.sleep(700);
      assertEquals(10, s.getFocusedLeaf().posY);

      long pressed = System.currentTimeMillis();
      pump.keyPressed(6);
      long moved = -1;
      while (s.getFocusedLeaf().posY != 90 && System.currentTimeMillis() - pressed < 3000) {
         // Notes when the focus first passes 20, the row reached by the press itself.
         if (moved < 0 && s.getFocusedLeaf().posY > 20) {
            moved = System.currentTimeMillis() - pressed;
         }
         Thread.sleep(2);
      }
      assertEquals(90, s.getFocusedLeaf().posY);
      assertTrue("repeated after " + moved + " ms", moved < 0 ? System.currentTimeMillis() - pressed >= 500 : moved >= 500);
   }
}
