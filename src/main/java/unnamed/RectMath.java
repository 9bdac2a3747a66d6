package unnamed;

/**
 * Helpers for rectangles kept as {x, y, w, h} arrays.
 */
public final class RectMath {

   private RectMath() {
   }

   public static void set(int[] rect, int x, int y, int w, int h) {
      rect[0] = x;
      rect[1] = y;
      rect[2] = w;
      rect[3] = h;
   }

   public static void copy(int[] from, int[] to) {
      System.arraycopy(from, 0, to, 0, 4);
   }

   /** Stores the bounding box of a and b in out, which may be either of them. */
   public static void union(int[] a, int[] b, int[] out) {
      // Every value is read before set writes, so out may alias a or b.
      int x = Math.min(a[0], b[0]);
      int y = Math.min(a[1], b[1]);
      // right and bottom are exclusive. For example, {0,0,2,2} and {1,1,3,3} give {0,0,4,4}.
      int right = Math.max(a[0] + a[2], b[0] + b[2]);
      int bottom = Math.max(a[1] + a[3], b[1] + b[3]);
      set(out, x, y, right - x, bottom - y);
   }
}
