/*
 * Checks that SyncedRecordStore uploads a record as a type 59 header and type 60 chunks, sends
 * more chunks as type 62 acks arrive, and sets the RecordReader's upload count for the record's
 * key after the last chunk. The helper decodes the fake device's sent packets and collects their
 * chunk bytes so they can be compared with the record.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class SyncedRecordStoreTest {

   private final Fixtures.Fake f = new Fixtures.Fake();

   /** The packets sent since the last call: "type id length" each, the chunk bytes appended to data. */
   private String sent(ByteArrayOutputStream data) {
      StringBuilder out = new StringBuilder();
      for (ByteArrayStream p : f.sent) {
         p.skip(2);
         byte type = p.readByte();
         p.skip(12);
         out.append(type).append(' ').append(p.readShort()).append(' ');
         // A header (59) carries the record length as an int; for a chunk, the bytes left give its
         // length and are appended to data.
         out.append(type == 59 ? p.readInt() : p.remaining()).append(';');
         data.write(p.getData(), p.getPosition(), p.remaining());
      }
      f.sent.clear();
      return out.toString();
   }

   @Test
   public void anUploadSendsItsHeaderThenChunksPacedByAcksAndCountsTheRecordWhenDone() throws Exception {
      Fixtures.memoryStore();
      RecordReader store = new RecordReader("records");
      GlyphMap uploads = (GlyphMap) Fixtures.field(store, "uploads");
      SyncedRecordStore sync = new SyncedRecordStore(f, store);
      byte[] record = new byte[2500];
      for (int i = 0; i < record.length; i++) {
         // 251 does not divide 1000, so the chunks differ, and a reordered or repeated chunk fails
         // the array comparison.
         record[i] = (byte) (i % 251);
      }
      ByteArrayOutputStream chunks = new ByteArrayOutputStream();
      // Maps upload id 7 to key 33, the key whose count the final ack sets to 1.
      sync.pendingKeys.put(7, Integer.valueOf(33));
      sync.queue((short) 7, new ByteArrayStream(record), (byte) 2, (short) 1000);
      // The header and two 1000-byte chunks go out before any ack, and the count stays unset.
      assertEquals("59 7 2500;60 7 1000;60 7 1000;", sent(chunks));
      assertNull(uploads.get(33));

      ByteStream ack = new ByteArrayStream();
      ack.writeShort((short) 7);
      ack.writeByte((byte) 2);
      ack.writeShort((short) 1000);
      ack.flip();
      sync.handle(62, ack);
      assertEquals("60 7 500;", sent(chunks));
      assertEquals(Integer.valueOf(1), uploads.get(33));
      assertArrayEquals(record, chunks.toByteArray());

      ack.setPosition(0);
      // Replaying the same ack sends nothing and leaves the count at 1.
      sync.handle(62, ack);
      assertEquals("", sent(chunks));
      assertEquals(Integer.valueOf(1), uploads.get(33));
   }
}
