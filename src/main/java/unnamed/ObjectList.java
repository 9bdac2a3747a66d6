/*
 * Holds objects in an array that doubles when full, matched by identity in indexOf. elements and
 * size are public, so callers can read or change them directly and must keep size within the
 * array.
 */
package unnamed;

/**
 * A growable array of objects.
 */
public final class ObjectList {

   public Object[] elements;

   public int size = 0;

   public ObjectList() {
      this(10, (byte) 0);
   }

   public ObjectList(int capacity, byte ignored) {
      elements = new Object[Math.max(capacity, 1)];
   }

   public final void add(Object element) {
      if (size >= elements.length) {
         grow();
      }
      elements[size++] = element;
   }

   public final Object get(int index) {
      if (index < 0 || index >= size) {
         throw new IndexOutOfBoundsException();
      }
      return elements[index];
   }

   public final Object removeAt(int index) {
      Object removed = get(index);
      System.arraycopy(elements, index + 1, elements, index, --size - index);
      // Clears the slot that the shift left holding a duplicate, so the list keeps no stale
      // reference.
      elements[size] = null;
      return removed;
   }

   public final int indexOf(Object element) {
      for (int i = 0; i < size; i++) {
         if (elements[i] == element) {
            return i;
         }
      }
      return -1;
   }

   public final void clear() {
      while (size > 0) {
         // Nulls each used slot, unlike IntList.clear, so the objects can be collected.
         elements[--size] = null;
      }
   }

   public final boolean isEmpty() {
      return size == 0;
   }

   public final void grow() {
      Object[] old = elements;
      elements = new Object[old.length * 2];
      System.arraycopy(old, 0, elements, 0, old.length);
   }
}
