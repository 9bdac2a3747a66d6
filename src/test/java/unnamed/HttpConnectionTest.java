/*
 * Drives HttpConnection without a network. Packets are built with the Fake's header, and receive
 * is fed server records directly. Own numbers run 1 to 62000 and then restart at 1, with the last
 * received number in the high half. Incoming numbered records are posted in order with duplicates
 * dropped, and numbered packets are resent until acknowledged.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class HttpConnectionTest {

   private final Fixtures.Fake f = new Fixtures.Fake();
   private final HttpConnection con = new HttpConnection(f, f, f, f, f, "127.0.0.1", 1, new ConnectionFactory(), new ServerInfo(null, null));

   private ByteStream sent(int type) {
      ByteStream p = new ByteArrayStream();
      f.encode((byte) type, p);
      p.writeByte((byte) 'x');
      con.send(p);
      return p;
   }

   /** The int after the header: ack << 16 | own number. */
   private static int seq(ByteStream p) {
      ByteArrayStream b = new ByteArrayStream(p.getData());
      // Skips the 2-byte length, 1-byte type and 8-byte long of the header.
      b.skip(11);
      return b.readInt();
   }

   private static ByteStream record(int type, int id, String payload) {
      ByteStream r = new ByteArrayStream();
      r.writeByte((byte) type);
      r.writeInt(id);
      r.writeRange(payload.getBytes(), 0, payload.length());
      r.flip();
      return r;
   }

   private List<Integer> takeAll(Thread reader) {
      List<Integer> out = new ArrayList<>();
      for (ByteStream p; (p = con.nextPacket(65000, reader)) != null; ) {
         out.add(seq(p));
      }
      return out;
   }

   @Test
   public void packetsAreNumberedOneTwoOnWithTheAckAboveAndPollsUnnumbered() {
      ByteStream a = sent(2);
      assertEquals(1, seq(a));
      assertEquals(a.remaining() - 2, new ByteArrayStream(a.getData()).readShort());
      // Types 32 and 39 use no number, so sent(3) still gets 2.
      assertEquals(0, seq(con.createPacket((byte) 32)));
      assertEquals(0, seq(con.createPacket((byte) 39)));
      assertEquals(2, seq(sent(3)));
      con.receive(record(4, 1, "r"));
      // Receiving record 1 puts ack 1 in the high half, next to own number 3.
      assertEquals(1 << 16 | 3, seq(con.createPacket((byte) 5)));
      for (int i = 4; i < 62000; i++) {
         con.createPacket((byte) 5);
      }
      assertEquals(1 << 16 | 62000, seq(con.createPacket((byte) 5)));
      assertEquals(1 << 16 | 1, seq(con.createPacket((byte) 5)));
   }

   @Test
   public void numberedRecordsArriveInOrderUnnumberedAtOnceAndTheNumbersWrapAfter62000() {
      con.receive(record(4, 2, "b"));
      // Record 2 is held until 1 arrives, but the unnumbered record 0 is posted at once.
      con.receive(record(4, 0, "u"));
      assertEquals(Arrays.asList("target 4 u"), f.starting("target"));
      // Number 1 releases the held 2; the later copies of 1 and 2 are dropped.
      con.receive(record(6, 1, "a"));
      con.receive(record(4, 1, "a"));
      con.receive(record(4, 2, "b"));
      con.receive(record(4, 3, "c"));
      assertEquals(Arrays.asList("target 4 u", "target 6 a", "target 4 b", "target 4 c"), f.starting("target"));
      for (int i = 4; i < 62000; i++) {
         con.receive(record(4, i, ""));
      }
      // Arriving before 62000, the wrapped number 1 is held; 62000 then releases y and z in order.
      con.receive(record(4, 1, "z"));
      assertEquals("target 4 ", f.starting("target").get(61999));
      con.receive(record(4, 62000, "y"));
      List<String> all = f.starting("target");
      assertEquals(Arrays.asList("target 4 y", "target 4 z"), all.subList(62000, all.size()));
      // type 0 has no handler: each record released in order is posted or dropped by its own type
      con.receive(record(4, 3, "e"));
      con.receive(record(0, 2, "d"));
      con.receive(record(0, 5, "g"));
      con.receive(record(4, 4, "f"));
      all = f.starting("target");
      assertEquals(Arrays.asList("target 4 e", "target 4 f"), all.subList(62002, all.size()));
   }

   @Test
   public void numberedPacketsAreSentAgainUntilAcknowledgedAndUnnumberedOnesOnce() throws Exception {
      Fixtures.setField(con, "primaryReader", new PollThread(con));
      Thread reader = HttpConnection.getPrimaryReader(con);
      sent(2);
      sent(32);
      sent(3);
      sent(4);
      // Only the primary reader is given packets.
      assertNull(con.nextPacket(65000, new Thread()));
      assertEquals(Arrays.asList(1, 0, 2, 3), takeAll(reader));
      con.signalQueue();
      // After signalQueue the numbered packets 1, 2 and 3 come again, but the unnumbered one does
      // not.
      assertEquals(Arrays.asList(1, 2, 3), takeAll(reader));
      // A type 28 record with 2 in its high half acknowledges 1 and 2, leaving only 3.
      con.receive(record(28, 2 << 16, ""));
      con.signalQueue();
      assertEquals(Arrays.asList(3), takeAll(reader));
      con.receive(record(28, 3 << 16, ""));
      con.signalQueue();
      assertTrue(con.isIdle());
   }
}
