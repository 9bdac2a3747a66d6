/*
 * Holds ints in an array that doubles when full; size counts the used prefix, and get checks
 * against size rather than the array length. clear only resets size and keeps the capacity.
 */
package unnamed;

/**
 * A growable array of ints.
 */
public final class IntList {

   private int[] elements;

   private int size = 0;

   public IntList() {
      this(10, (byte) 0);
   }

   public IntList(int capacity, byte ignored) {
      // A capacity below 1 becomes 1, so doubling can never stay at 0.
      elements = new int[Math.max(capacity, 1)];
   }

   public final void add(int value) {
      if (size >= elements.length) {
         int[] old = elements;
         elements = new int[old.length * 2];
         System.arraycopy(old, 0, elements, 0, old.length);
      }
      elements[size++] = value;
   }

   public final int get(int index) {
      if (index < 0 || index >= size) {
         throw new IndexOutOfBoundsException();
      }
      return elements[index];
   }

   public final int removeAt(int index) {
      int removed = get(index);
      // Shifts the tail left by one: removing index 1 of 4 copies the 2 elements at 2 and 3 down.
      System.arraycopy(elements, index + 1, elements, index, --size - index);
      return removed;
   }

   public final int indexOf(int value) {
      for (int i = 0; i < size; i++) {
         if (elements[i] == value) {
            return i;
         }
      }
      return -1;
   }

   public final void clear() {
      size = 0;
   }

   public final int size() {
      return size;
   }
}
