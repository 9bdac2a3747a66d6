/*
 * Checks PropertyStore over a fresh in-memory store. Values set directly or through restore
 * survive reopening, defaults apply again only when the version changes, and an old
 * PropertiesStore_v01 record is imported. intEntry and the update stream share one entry layout:
 * key short, type byte, then the value.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;

public class PropertyStoreTest {

   private final Fixtures.Fake log = new Fixtures.Fake();

   @Before
   public void emptyStore() {
      Fixtures.memoryStore();
   }

   private static ByteArrayInputStream intEntry(int key, int value) {
      ByteStream b = new ByteArrayStream();
      b.writeShort((short) key);
      b.writeByte((byte) 3);
      b.writeInt(value);
      b.flip();
      return new ByteArrayInputStream(b.toArray());
   }

   private PropertyStore open(ByteArrayInputStream defaults, String version) {
      // A new RecordReader each time, so values can only come from what the store holds.
      return new PropertyStore(new RecordReader("records"), defaults, log, version);
   }

   @Test
   public void everyKindOfValueIsKeptInTheV02RecordAndDefaultsAreReadAgainOnlyForANewVersion() {
      PropertyStore p = open(intEntry(7, 70), "1.0");
      p.setLong(3, 42L);
      ByteStream update = new ByteArrayStream();
      update.writeShort((short) 8);
      update.writeByte((byte) 4);
      update.writeShort((short) 2);
      update.writeString("x");
      update.writeString("é€");
      update.writeShort((short) 9);
      update.writeByte((byte) 6);
      update.writeShort((short) 2);
      update.writeInt(1);
      update.writeInt(-2);
      update.writeShort((short) 10);
      update.writeByte((byte) 2);
      update.writeString("s");
      // Key 10, set to a string and then sent again with type 5 and no value, ends up with no
      // string.
      update.writeShort((short) 10);
      update.writeByte((byte) 5);
      update.flip();
      p.restore(update);

      // Same version: the default 71 is ignored and the stored 70 kept.
      PropertyStore q = open(intEntry(7, 71), "1.0");
      assertEquals(Integer.valueOf(70), q.getInteger(7));
      assertEquals(Long.valueOf(42L), q.getLong(3));
      assertArrayEquals(p.getStringArray(8), q.getStringArray(8));
      assertEquals(2, q.getStringArray(8).length);
      assertArrayEquals(p.getIntArray(9), q.getIntArray(9));
      assertEquals(-1, q.getIntArray(9)[0] + q.getIntArray(9)[1]);
      assertNull(q.getString(10));
      // Key 26 holds the version the store was opened with.
      assertEquals("1.0", q.getString(26));

      // A new version reads the defaults again, giving 71, yet keeps the 42 set earlier.
      PropertyStore r = open(intEntry(7, 71), "2.0");
      assertEquals(Integer.valueOf(71), r.getInteger(7));
      assertEquals(Long.valueOf(42L), r.getLong(3));
      assertEquals("2.0", open(null, "2.0").getString(26));
   }

   @Test
   public void theLegacyV01RecordIsImportedUnderKeysOneToFive() {
      ByteStream v01 = new ByteArrayStream();
      String[] names = {"httpcont", "bbext", "cid", "flags", "platinf", "other"};
      for (int i = 0; i < names.length; i++) {
         v01.writeString(names[i]);
         v01.writeByte((byte) 1);
         v01.writeLong(100 + i);
      }
      v01.flip();
      RecordReader store = new RecordReader("records");
      assertTrue(store.writeBlob("PropertiesStore_v01", v01));
      PropertyStore p = open(null, "1.0");
      // Key k holds 99 + k, so the first five names map to keys 1 to 5 in order.
      for (int key = 1; key <= 5; key++) {
         assertEquals(Long.valueOf(99 + key), p.getLong(key));
      }
      store.deleteBlob("PropertiesStore_v01");
      // Still found after the v01 record is deleted, so the import was saved.
      assertEquals(Long.valueOf(102), open(null, "1.0").getLong(3));
   }
}
