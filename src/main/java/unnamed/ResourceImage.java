package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One image of the resource cache: the server's PNG and alpha mask in one array (packet 5),
 * its header values, and its decoded ARGB pixels, which can be dropped and rebuilt.
 */
public final class ResourceImage implements ByteStream {

   // png bytes, then the alpha mask
   final byte[] data;

   private final int maskLength;

   private final int width;

   private final int height;

   private final int offsetX;

   private final int offsetY;

   // decoded pixels, alpha taken from the mask when there is one
   int[] argb;

   // the last scaled copy and its scale in thousandths
   int[] scaled;

   int scale;

   public ResourceImage(byte[] data, int maskLength, int width, int height, int offsetX, int offsetY) {
      this.data = data;
      this.maskLength = maskLength;
      this.width = width;
      this.height = height;
      this.offsetX = offsetX;
      this.offsetY = offsetY;
   }

   /** The mask's length; 0 = no mask. */
   public final int getAdvance() {
      return maskLength;
   }

   public final int getWidth() {
      return width;
   }

   public final int getHeight() {
      return height;
   }

   /** -1 = centred. */
   public final int getOffsetX() {
      return offsetX;
   }

   /** -1 = centred. */
   public final int getOffsetY() {
      return offsetY;
   }

   public final byte[] getPixelData() {
      return data;
   }

   public final int getStride() {
      return data.length;
   }

   /** The decoded pixels (width x height), decoding them when they were dropped. */
   final int[] pixels() {
      int[] pixels = argb;
      if (pixels == null) {
         // The alpha mask trails the PNG, so the PNG is the first data.length - maskLength bytes.
         int pngLength = data.length - maskLength;
         Image image = Image.createImage(data, 0, pngLength);
         pixels = new int[width * height];
         // Copies at most the PNG's own size; when it is smaller than width x height, the
         // remaining pixels stay 0, fully transparent.
         image.getRGB(pixels, 0, width, 0, 0, Math.min(width, image.getWidth()), Math.min(height, image.getHeight()));
         if (maskLength > 0) {
            applyMask(pixels, pngLength);
         }
         // Kept until drop(), so later calls skip the decode.
         argb = pixels;
      }
      return pixels;
   }

   /** The pixels scaled by nearest neighbour to (width * scale + 500) / 1000 columns, the same for rows. */
   final int[] pixels(int newScale) {
      int[] pixels = scaled;
      if (pixels == null || scale != newScale) {
         int[] src = pixels();
         // Rounds to nearest: width 10 at scale 1500 gives (15000 + 500) / 1000 = 15 columns;
         // scale 0 gives an empty array.
         int w = (width * newScale + 500) / 1000;
         int h = (height * newScale + 500) / 1000;
         pixels = new int[w * h];
         int dst = 0;
         for (int y = 0; y < h; y++) {
            // Samples the centre of each target row: height 10, h 15, y 14 gives 29 * 10 / 30 = 9,
            // always below height.
            int row = ((2 * y + 1) * height / (2 * h)) * width;
            for (int x = 0; x < w; x++) {
               pixels[dst++] = src[row + (2 * x + 1) * width / (2 * w)];
            }
         }
         scaled = pixels;
         scale = newScale;
      }
      return pixels;
   }

   /** Forgets the decoded pixels. */
   final void drop() {
      argb = null;
      scaled = null;
   }

   // b < 64: one pixel of alpha b*4; b >= 64: next byte's count pixels of alpha (b&63)*4; 252 is opaque
   private void applyMask(int[] pixels, int pos) {
      int end = data.length;
      int i = 0;
      while (i < pixels.length && pos < end) {
         int b = data[pos++] & 0xFF;
         int count = 1;
         if (b >= 64) {
            // A run byte at the very end of the data has count 0 and paints nothing.
            count = pos < end ? data[pos++] & 0xFF : 0;
         }
         int alpha = (b & 63) << 2;
         // Raised so that the top mask level is fully opaque.
         if (alpha == 252) {
            alpha = 255;
         }
         alpha <<= 24;
         // Runs are cut at the last pixel; pixels after the mask's end keep the PNG's own alpha.
         for (count = Math.min(count, pixels.length - i); --count >= 0; i++) {
            pixels[i] = pixels[i] & 0xFFFFFF | alpha;
         }
      }
   }
}
