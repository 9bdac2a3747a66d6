/*
 * Checks CommandThread with one Fake receiving every result: record, delete and size requests are
 * answered in order, and requestClose ends the thread and closes the store. A search stays held
 * while screen 7 with style 2 is shown and runs once screen 101 is.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class CommandThreadTest {

   private final Fixtures.Fake f = new Fixtures.Fake();
   private final ScreenManager manager = Fixtures.manager(f);
   private final RecordReader store;
   private final CommandThread thread;

   public CommandThreadTest() {
      // Installed before the RecordReader is built, so records lives in a fresh in-memory store.
      Fixtures.memoryStore();
      store = new RecordReader("records");
      thread = new CommandThread(f, f, store, manager, f);
   }

   @After
   public void close() throws InterruptedException {
      // Runs after each test, ending the worker even when an assertion failed.
      thread.requestClose();
      thread.join(2000);
   }

   @Test
   public void searchesRunOnlyAtTheRootScreenAndCloseEndsTheThread() throws Exception {
      thread.requestSearch(5);
      thread.requestSize();
      // The size request is answered while the search is still held back.
      assertNotNull(f.await("size", 2000));
      thread.wakeWorker();
      Screen plain = new Screen(10, 10, manager);
      plain.setStyle(2);
      manager.setScreen(7, plain, 0);
      thread.wakeWorker();
      Thread.sleep(100);
      assertTrue(f.starting("find").isEmpty());
      manager.setScreen(101, new Screen(10, 10, manager), 0);
      thread.wakeWorker();
      // Fake.find yields {7, 7}, which is stored as record 1 and reported with image id 5.
      assertEquals("found 1 5", f.await("found", 2000));
      assertArrayEquals(new byte[] {7, 7}, store.readRecord(1));
      thread.requestClose();
      thread.join(2000);
      assertFalse(thread.isAlive());
      assertFalse(store.isReady());
   }

   @Test
   public void readDeleteAndSizeResultsReachTheTarget() throws Exception {
      long key = store.addRecord(new byte[] {1, 2, 3});
      thread.requestRecord(key, 9);
      thread.requestRecord(key + 1, 8);
      thread.requestDelete(key, 7, (byte) 1);
      assertEquals("data " + key + " 9 [1, 2, 3]", f.await("data", 2000));
      assertEquals("missing " + (key + 1) + " 8", f.await("missing", 2000));
      assertEquals("deleted " + key + " 7", f.await("deleted", 2000));
      assertNull(store.readRecord(key));
      thread.requestSize();
      assertEquals("size " + store.size(), f.await("size", 2000));
   }
}
