package unnamed;

/**
 * The ARGB frame buffer that every widget paints into: pixels, clip rectangle and stack, blending and scrolling.
 */
public final class Surface {

   /** The visible frame, row by row (may be longer than pixelCount). */
   public int[] pixels;

   /** The second frame for transitions and scrolling; null until ScreenManager.paint creates it. */
   public int[] backBuffer = null;

   public int stride;

   public int width;

   public int height;

   public int pixelCount;

   /** Scratch channel masks for Widget.drawAt. */
   public final int[] channels = new int[2];

   /** The border styles (ScreenManager.sprites). */
   public int[][] borderStyles;

   /** Clip rectangle; right and bottom are exclusive. */
   public int clipLeft;

   public int clipTop;

   public int clipRight;

   public int clipBottom;

   /** Scratch lists for TextBlock.paintLines. */
   public final IntList lineLengths = new IntList();

   public final IntList lineStarts = new IntList();

   public final IntList lineWidths = new IntList();

   private int[] clipStack = new int[32];

   private int clipDepth = 0;

   public Surface(int w, int h, int[][] sprites, ByteStream logger) {
      this(w, h, sprites, logger, null);
   }

   /** Reuses the buffers of previous when they are large enough. */
   public Surface(int w, int h, int[][] sprites, ByteStream logger, Surface previous) {
      width = w;
      height = h;
      stride = w;
      pixelCount = w * h;
      borderStyles = sprites;
      // Buffers are reused only when they hold pixelCount ints; the back buffer only together with
      // pixels, otherwise it stays null.
      if (previous != null && previous.pixels.length >= pixelCount) {
         pixels = previous.pixels;
         if (previous.backBuffer != null && previous.backBuffer.length >= pixelCount) {
            backBuffer = previous.backBuffer;
         }
      } else {
         pixels = new int[pixelCount];
      }
      resetClip();
   }

   // ---- clip

   public final void save() {
      // Grows by doubling when one more set of four does not fit.
      if (clipDepth + 4 > clipStack.length) {
         int[] old = clipStack;
         clipStack = new int[old.length * 2];
         System.arraycopy(old, 0, clipStack, 0, old.length);
      }
      clipStack[clipDepth++] = clipLeft;
      clipStack[clipDepth++] = clipTop;
      clipStack[clipDepth++] = clipRight;
      clipStack[clipDepth++] = clipBottom;
   }

   public final void restore() {
      // A restore without a matching save leaves the clip unchanged.
      if (clipDepth >= 4) {
         clipBottom = clipStack[--clipDepth];
         clipRight = clipStack[--clipDepth];
         clipTop = clipStack[--clipDepth];
         clipLeft = clipStack[--clipDepth];
      }
   }

   /** Intersects the clip with the rectangle; an empty result has right == left or bottom == top. */
   public final void setClip(int x, int y, int w, int h) {
      // Each edge only moves inward, so the clip never grows past resetClip.
      if (x > clipLeft) {
         clipLeft = x;
      }
      if (y > clipTop) {
         clipTop = y;
      }
      if (x + w < clipRight) {
         clipRight = x + w;
      }
      if (y + h < clipBottom) {
         clipBottom = y + h;
      }
      // An empty intersection collapses to zero width or height, never a negative one.
      if (clipRight < clipLeft) {
         clipRight = clipLeft;
      }
      if (clipBottom < clipTop) {
         clipBottom = clipTop;
      }
   }

   public final void resetClip() {
      clipLeft = 0;
      clipTop = 0;
      clipRight = width;
      clipBottom = height;
   }

   // ---- colour helpers

   /** t = {alpha, red/blue mask, green mask} of c. */
   public static void fillColorTable(int[] t, int c) {
      t[0] = c >>> 24;
      t[1] = c & 0xFF00FF;
      t[2] = c & 0xFF00;
   }

   /** t = {255 - alpha, red/blue mask, green mask} of c. */
   public static void fillBackgroundTable(int[] t, int c) {
      t[0] = 255 - (c >>> 24);
      t[1] = c & 0xFF00FF;
      t[2] = c & 0xFF00;
   }

   /** The colour (rb, g masks) with alpha 0..255 over dst; opaque result. */
   public static int blend(int alpha, int rb, int g, int dst) {
      // Maps 255 to 256 so that an opaque colour replaces dst exactly: rb * 256 >>> 8 = rb.
      int a = alpha + (alpha >> 7); // 0..256
      int b = 256 - a;
      // Red and blue blend in one int; 0x800080 rounds each lane, and >>> is needed because
      // 0xFF00FF * 256 sets the sign bit.
      return 0xFF000000
            | (((rb * a + (dst & 0xFF00FF) * b + 0x800080) >>> 8) & 0xFF00FF)
            | (((g * a + (dst & 0xFF00) * b + 0x8000) >>> 8) & 0xFF00);
   }

   /** The colour with alpha (255 - invAlpha) over dst. */
   public static int blendOver(int invAlpha, int rb, int g, int dst) {
      return blend(255 - invAlpha, rb, g, dst);
   }

   /** Advances the alpha-mask decoder state {position - maskOffset, run, alpha} by count pixels, as Widget.drawAt does. */
   public static void skipRle(int count, byte[] data, int maskOffset, int[] state) {
      int pos = state[0] + maskOffset;
      int run = state[1];
      int alpha = state[2];
      while (count > 0) {
         if (run == 0) {
            int b = data[pos++] & 0xFF;
            alpha = b << 2;
            if (b >= 64) {
               // The byte's own pixel is counted now, so the run holds count - 1; a count of 0
               // gives -1.
               run = (data[pos++] & 0xFF) - 1;
               // b << 2 spills into bit 8 for run bytes; the mask keeps (b & 63) * 4, so b = 70
               // gives 280 & 0xFC = 24.
               alpha &= 0xFC;
            }
            count--;
         } else if (run > 0) {
            int n = run < count ? run : count;
            run -= n;
            count -= n;
         } else {
            // a zero count byte: drawAt keeps counting down
            run -= count;
            count = 0;
         }
      }
      state[0] = pos - maskOffset;
      state[1] = run;
      state[2] = alpha;
   }

   // ---- drawing (clipped)

   public final void fillRow(int x, int y, int w, int color) {
      if (y < clipTop || y >= clipBottom) {
         return;
      }
      // right can fall at or before x; fill then draws nothing.
      int right = Math.min(x + w, clipRight);
      if (x < clipLeft) {
         x = clipLeft;
      }
      fill(x + y * stride, right - x, 1, color);
   }

   public final void fillColumn(int x, int y, int h, int color) {
      if (x < clipLeft || x >= clipRight) {
         return;
      }
      int bottom = Math.min(y + h, clipBottom);
      if (y < clipTop) {
         y = clipTop;
      }
      fill(x + y * stride, bottom - y, stride, color);
   }

   // fills n pixels from i, step apart (1: a row, stride: a column); blends when not opaque
   private void fill(int i, int n, int step, int color) {
      int alpha = color >>> 24;
      // Fully transparent colours draw nothing.
      if (n <= 0 || alpha == 0) {
         return;
      }
      int[] p = pixels;
      if (alpha == 255) {
         for (; --n >= 0; i += step) {
            p[i] = color;
         }
      } else {
         int rb = color & 0xFF00FF;
         int g = color & 0xFF00;
         for (; --n >= 0; i += step) {
            p[i] = blend(alpha, rb, g, p[i]);
         }
      }
   }

   /** Draws a w x h block of src (row stride w) at x, y inside the clip; blend uses each pixel's alpha. */
   public final void drawPixels(int x, int y, int[] src, int offset, int w, int h, boolean blend) {
      blit(x, y, src, offset, w, h, blend, clipLeft, clipTop, clipRight, clipBottom);
   }

   private void blit(int x, int y, int[] src, int offset, int w, int h, boolean blend,
                     int left, int top, int right, int bottom) {
      int x0 = Math.max(x, left);
      int y0 = Math.max(y, top);
      int x1 = Math.min(x + w, right);
      int y1 = Math.min(y + h, bottom);
      int cols = x1 - x0;
      if (cols <= 0 || y1 <= y0) {
         return;
      }
      // Skips the source rows and columns cut off at the top and left.
      int s = offset + (y0 - y) * w + (x0 - x);
      int d = x0 + y0 * stride;
      int[] p = pixels;
      for (int row = y0; row < y1; row++) {
         if (blend) {
            for (int c = 0; c < cols; c++) {
               int v = src[s + c];
               int a = v >>> 24;
               if (a == 255) {
                  p[d + c] = v;
               } else if (a != 0) {
                  p[d + c] = blend(a, v & 0xFF00FF, v & 0xFF00, p[d + c]);
               }
            }
         } else {
            // Unblended copies carry the source alpha unchanged.
            System.arraycopy(src, s, p, d, cols);
         }
         s += w;
         d += stride;
      }
   }

   /** Dims the whole surface (under a translucent screen): halves each channel, alpha opaque. */
   public final void shade() {
      int[] p = pixels;
      for (int i = pixelCount; --i >= 0;) {
         // The mask drops the bit each channel receives from the one above: 0xFF804020 becomes
         // 0xFF402010.
         p[i] = ((p[i] >> 1) & 0x7F7F7F) | 0xFF000000;
      }
   }

   // ---- frames and scrolling

   /** Exchanges pixels and backBuffer when a back buffer exists. */
   public final void swapBuffers() {
      if (backBuffer != null) {
         int[] t = pixels;
         pixels = backBuffer;
         backBuffer = t;
      }
   }

   /**
    * Moves the h rows at y up by delta. With a back buffer the whole frame, scrolled, goes into it
    * (swapBuffers then shows it); without one it scrolls in place.
    */
   public final void scrollRows(int x, int y, int w, int h, int delta) {
      moveRows(x, y, w, h, -delta);
   }

   /** Moves the h rows at y down by delta (as scrollRows). */
   public final void scrollRowsDown(int x, int y, int w, int h, int delta) {
      moveRows(x, y, w, h, delta);
   }

   private void moveRows(int x, int y, int w, int h, int dy) {
      int[] src = pixels;
      int[] dst = backBuffer;
      if (dst == null) {
         dst = src;
      } else {
         // The whole frame is copied first, so rows outside the moved range match the visible
         // frame.
         System.arraycopy(src, 0, dst, 0, pixelCount);
      }
      // keep source and destination rows inside the surface
      int x0 = Math.max(x, 0);
      int cols = Math.min(x + w, width) - x0;
      // Source and destination rows both stay inside 0..height: with height 100 and dy -10, rows
      // 10..99 move to 0..89.
      int first = Math.max(y, Math.max(0, -dy));
      int last = Math.min(y + h, Math.min(height, height - dy));
      if (cols <= 0 || first >= last || dy == 0) {
         return;
      }
      // Up copies top-down and down bottom-up, so an in-place move reads each row before it is
      // overwritten.
      if (dy < 0) {
         for (int row = first; row < last; row++) {
            System.arraycopy(src, x0 + row * stride, dst, x0 + (row + dy) * stride, cols);
         }
      } else {
         for (int row = last; --row >= first;) {
            System.arraycopy(src, x0 + row * stride, dst, x0 + (row + dy) * stride, cols);
         }
      }
   }

   /** Makes the exposed rows the clip, so that the following full paint redraws exactly them. */
   public final void copyRows(int x, int y, int w, int h) {
      // Reset first so that an earlier clip cannot hide the exposed rows.
      resetClip();
      setClip(x, y, w, h);
   }

   /** Copies a w x h block of src (row stride w) into pixels at x, y, clipped to the surface only. */
   public final void copyRowsFrom(int x, int y, int[] src, int srcOffset, int w, int h, boolean blend) {
      // Ignores the current clip and cuts only at the surface edges.
      blit(x, y, src, srcOffset, w, h, blend, 0, 0, width, height);
   }
}
