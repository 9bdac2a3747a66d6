package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * The local store on the MIDP record stores: named blobs (one record store each) for the properties,
 * and the records that the server's store commands read, search, delete and upload.
 */
public final class RecordReader implements ByteStream {

   private final String name;

   private RecordStore records;

   private final GlyphMap uploads = new GlyphMap();

   public RecordReader(String name) {
      this.name = name;
      try {
         // On failure records stays null and isReady is false. The record methods then fall into
         // their catch blocks and return their failure values.
         records = RecordStore.openRecordStore(name, true);
      } catch (Exception e) {
         records = null;
      }
   }

   /** Reads a whole stream. */
   public static ByteArrayStream read(InputStream in) throws IOException {
      ByteArrayStream out = new ByteArrayStream(256);
      byte[] buffer = new byte[256];
      int n;
      try {
         // Stops at end of stream (-1), and also on a zero-length read.
         while ((n = in.read(buffer)) > 0) {
            out.writeRange(buffer, 0, n);
         }
      } finally {
         // The stream is closed even when a read throws.
         in.close();
      }
      // Flipped so that the caller reads from the start.
      out.flip();
      return out;
   }

   public final byte[] readBlob(String blob) {
      try {
         RecordStore rs = RecordStore.openRecordStore(blob, false);
         try {
            // A blob is record 1 of the store named after it.
            return rs.getRecord(1);
         } finally {
            rs.closeRecordStore();
         }
      } catch (Exception e) {
         return null;
      }
   }

   public final boolean writeBlob(String blob, ByteStream data) {
      byte[] bytes = data.toArray();
      try {
         RecordStore rs = RecordStore.openRecordStore(blob, true);
         try {
            // The first write adds record 1; later writes overwrite it.
            if (rs.getNumRecords() == 0) {
               rs.addRecord(bytes, 0, bytes.length);
            } else {
               rs.setRecord(1, bytes, 0, bytes.length);
            }
         } finally {
            rs.closeRecordStore();
         }
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public final void deleteBlob(String blob) {
      try {
         // Deleting a missing store is ignored.
         RecordStore.deleteRecordStore(blob);
      } catch (Exception e) {
      }
   }

   /** Adds a record and returns its key, or -1 when the store is full or closed. */
   public final long addRecord(byte[] data) {
      try {
         return records.addRecord(data, 0, data.length);
      } catch (Exception e) {
         return -1L;
      }
   }

   public final byte[] readRecord(long key) {
      try {
         // Record ids are ints, so the long key is narrowed.
         return records.getRecord((int) key);
      } catch (Exception e) {
         return null;
      }
   }

   public final void deleteRecord(long key) {
      try {
         records.deleteRecord((int) key);
      } catch (Exception e) {
      }
   }

   /** The bytes that the records take. */
   public final int size() {
      try {
         return records.getSize();
      } catch (Exception e) {
         return 0;
      }
   }

   public final void clear() {
      // A record store must be closed before deleteRecordStore can remove it.
      close();
      deleteBlob(name);
      try {
         records = RecordStore.openRecordStore(name, true);
      } catch (Exception e) {
      }
   }

   public final void close() {
      try {
         records.closeRecordStore();
      } catch (Exception e) {
      }
      // After close, the record methods fail quietly until clear reopens the store.
      records = null;
   }

   public final boolean isReady() {
      return records != null;
   }

   /** Adds amount to the count of finished uploads of the record with the given key. */
   public final void adjust(int amount, int key) {
      Integer count = (Integer) uploads.get(key);
      // An unseen key starts from 0.
      uploads.put(key, new Integer((count == null ? 0 : count.intValue()) + amount));
   }
}
