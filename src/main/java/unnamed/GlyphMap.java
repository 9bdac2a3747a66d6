/*
 * Maps int keys to objects in two parallel arrays; a null value marks a free slot, so an absent
 * key reads as null. slot hashes the key and probes forward to the key or the first free slot. put
 * doubles the table past three quarters full, and remove reinserts the rest of the cluster so that
 * later probes still reach their keys. No locking of its own; ConnectionFactory locks around it.
 */
package unnamed;

/**
 * A hash table from int keys to objects (open addressing, linear probing).
 */
public final class GlyphMap {

   private int[] keys;

   private Object[] values;

   private int count = 0;

   public GlyphMap() {
      this((byte) 0);
   }

   public GlyphMap(byte ignored) {
      keys = new int[16];
      values = new Object[16];
   }

   private int slot(int key) {
      int mask = keys.length - 1;
      // The length stays a power of two (16, then doubling), so the mask wraps the index; the hash
      // takes the bits from 16 up.
      int i = (key * 0x9E3779B9 >>> 16) & mask;
      while (values[i] != null && keys[i] != key) {
         i = (i + 1) & mask;
      }
      return i;
   }

   public final void put(int key, Object value) {
      int i = slot(key);
      if (values[i] == null) {
         // With 16 slots, adding a 13th key gives 52 > 48, so the table grows to 32 and the put
         // starts again there.
         if ((count + 1) * 4 > keys.length * 3) {
            int[] oldKeys = keys;
            Object[] oldValues = values;
            keys = new int[oldKeys.length * 2];
            values = new Object[oldKeys.length * 2];
            count = 0;
            for (int j = 0; j < oldKeys.length; j++) {
               if (oldValues[j] != null) {
                  put(oldKeys[j], oldValues[j]);
               }
            }
            put(key, value);
            return;
         }
         count++;
         keys[i] = key;
      }
      values[i] = value;
   }

   public final Object get(int key) {
      return values[slot(key)];
   }

   public final boolean contains(int key) {
      return get(key) != null;
   }

   public final Object remove(int key) {
      int i = slot(key);
      Object removed = values[i];
      if (removed != null) {
         values[i] = null;
         count--;
         // put back the entries of the cluster behind the freed slot
         int mask = keys.length - 1;
         for (int j = (i + 1) & mask; values[j] != null; j = (j + 1) & mask) {
            Object value = values[j];
            values[j] = null;
            count--;
            put(keys[j], value);
         }
      }
      return removed;
   }

   public final void clear() {
      for (int i = 0; i < values.length; i++) {
         values[i] = null;
      }
      count = 0;
   }

   public final int[] keys() {
      int[] result = new int[count];
      int n = 0;
      for (int i = 0; i < values.length; i++) {
         if (values[i] != null) {
            result[n++] = keys[i];
         }
      }
      return result;
   }
}
