package unnamed;

/**
 * The resource cache: the fonts, images and screens that the server sends (packets 4, 5 and 3),
 * kept by id. It decodes and draws the images, requests missing screens (packet 7), and frees
 * decoded pixels when memory runs short.
 */
public final class ResourceCache implements ByteStream {

   private final ByteStream logger;

   // the controller: packet codec and outbox
   private final ByteStream output;

   // set after the manager is made (it takes this cache)
   public ScreenManager manager;

   private final GlyphMap fonts = new GlyphMap();

   private final GlyphMap images = new GlyphMap();

   private final GlyphMap screens = new GlyphMap();

   // the image loaded last: drawImage and decodeRows usually follow its loadImage
   private ResourceImage lastImage;

   public ResourceCache(ByteStream logger, ByteStream output) {
      this.logger = logger;
      this.output = output;
   }

   public final void register(IntList types) {
      types.add(3);
      types.add(4);
      types.add(5);
   }

   public final void handle(int type, ByteStream in) {
      switch (type) {
         case 3: {
            // screen: int id, boolean show, then the screen
            int id = in.readInt();
            boolean show = in.readBoolean();
            // The screen takes the canvas size at the moment it arrives.
            Screen screen = new Screen(manager.canvas.getWidth(), manager.canvas.getHeight(), manager);
            screen.load(in);
            screens.put(id, screen);
            manager.addScreen(id, screen, show, true);
            return;
         }
         case 4: {
            // font: byte id, then the font
            int id = in.readByte();
            // The font already under this id, or null, is handed to readFont.
            fonts.put(id, BitmapFont.readFont(getFont(id), in));
            manager.updateSurface(0);
            return;
         }
         case 5: {
            // image: header, png, alpha mask to the end
            int id = in.readInt();
            int offsetX = in.readShort();
            int offsetY = in.readShort();
            int width = in.readShort();
            int height = in.readShort();
            int pngLength = in.readInt();
            int length = in.remaining();
            // The png must fit in the rest of the packet. The mask takes what follows it and may
            // be empty.
            if (pngLength <= 0 || pngLength > length || width <= 0 || height <= 0) {
               logger.logCodeMessage((short) 2, (short) 20, String.valueOf(id));
               return;
            }
            // allocate may free all decoded pixels to make room.
            byte[] data = allocate(length);
            if (data == null) {
               logger.logCodeMessage((short) 2, (short) 202, String.valueOf(id));
               return;
            }
            in.readBytes(data);
            // loadImage, find and imageFor read the images under the same lock.
            synchronized (this) {
               images.put(id, new ResourceImage(data, length - pngLength, width, height, offsetX, offsetY));
               // Cleared so that imageFor cannot keep returning a replaced image through the fast
               // path.
               lastImage = null;
            }
            // The manager is told only after the image can be found.
            manager.imageArrived(id);
            return;
         }
         default:
            logger.logCode((short) 2, (short) 110);
      }
   }

   /**
    * Called on every new login: drops the kept screens, so that the new session's screens are
    * requested again (the shown ones stay on the manager's stack). Fonts and images stay: shown
    * text needs its fonts, and a resent image replaces the old one.
    */
   public final void reset() {
      screens.clear();
   }

   public final BitmapFont getFont(int id) {
      return (BitmapFont) fonts.get(id);
   }

   /** The glyph of c in that font, null when the font or the glyph is missing. */
   public final byte[] getGlyph(int fontId, char c) {
      BitmapFont font = getFont(fontId);
      return font == null ? null : font.getGlyph(c);
   }

   /** The font of the alerts' hint: 2, else 1, else -1 when neither is loaded. */
   public final byte getHintFontId() {
      if (fonts.contains(2)) {
         return 2;
      }
      return (byte) (fonts.contains(1) ? 1 : -1);
   }

   /**
    * The kept screen, or null. When it is missing and request is set, asks the server for it
    * (packet 7) and marks it pending, so that the manager shows it when it arrives.
    */
   public final Screen loadScreen(int id, boolean request) {
      Screen screen = (Screen) screens.get(id);
      if (screen == null && request) {
         ByteStream out = new ByteArrayStream();
         // encode writes the packet type first; the screen id follows.
         output.encode((byte) 7, out);
         out.writeInt(id);
         output.outbox().send(out);
         // The pending mark is set on every call that misses, and each such call sends another
         // request.
         manager.pendingId = new Integer(id);
         manager.requestedAt = new Long(System.currentTimeMillis());
      }
      return screen;
   }

   public final synchronized ByteStream loadImage(int id) {
      ResourceImage image = (ResourceImage) images.get(id);
      if (image != null) {
         // A miss leaves lastImage unchanged.
         lastImage = image;
      }
      return image;
   }

   /** The stored bytes (png + mask) of an image, for the local store; null when missing. */
   public final synchronized byte[] find(int imageId, byte mode) {
      ResourceImage image = (ResourceImage) images.get(imageId);
      return image == null ? null : image.data;
   }

   /** Frees the decoded pixels when less than bytes are free. */
   public final void reserveMemory(int bytes) {
      // Decoded pixels are dropped only when free memory is below bytes; the stored image bytes
      // stay.
      if (Runtime.getRuntime().freeMemory() < bytes) {
         dropDecoded();
         System.gc();
      }
   }

   /** A new array, or null when there is no memory for it even without the decoded pixels. */
   public final byte[] allocate(int length) {
      try {
         return new byte[length];
      } catch (OutOfMemoryError e) {
         // After the first failure the decoded pixels are dropped and collected, then the
         // allocation is tried once more.
         dropDecoded();
         System.gc();
      }
      try {
         return new byte[length];
      } catch (OutOfMemoryError e) {
         return null;
      }
   }

   /**
    * Writes rows [top, top + rows) x columns [left, left + width) of the decoded image into out
    * (row stride width). The caller applies the mask.
    */
   public final boolean decodeRows(byte[] data, int maskOffset, int width, int left, int top, int rows, int[] out) {
      ResourceImage image = imageFor(data);
      // Any rows or columns outside the image, or an out array too small for width * rows, reject
      // the call.
      if (image == null || left < 0 || top < 0 || left + width > image.getWidth() || top + rows > image.getHeight()
            || width * rows > out.length) {
         return false;
      }
      // 1000 asks for the unscaled pixels.
      int[] pixels = decoded(image, 1000);
      int stride = image.getWidth();
      for (int row = 0; row < rows; row++) {
         System.arraycopy(pixels, (top + row) * stride + left, out, row * width, width);
      }
      return true;
   }

   /**
    * Draws the image scaled by scale thousandths; (x, y) gets its
    * first visible pixel, top/bottom/left/right are the scaled rows and columns clipped away.
    * The decoded pixels already carry the mask's alpha, so masked and maskOffset are not needed.
    */
   public final void drawImage(byte[] data, int x, int y, int top, int bottom, int left, int right, boolean masked,
         int maskOffset, Surface surface, int scale) {
      ResourceImage image = imageFor(data);
      if (image != null) {
         int w = image.getWidth();
         int h = image.getHeight();
         if (scale != 1000) {
            // Rounds to the nearest pixel. For example, 101 px at 750 gives (75750 + 500) / 1000 =
            // 76.
            w = (w * scale + 500) / 1000;
            h = (h * scale + 500) / 1000;
         }
         // Drawing starts at (x - left, y - top), so the clipped rows and columns fall before (x,
         // y).
         surface.drawPixels(x - left, y - top, decoded(image, scale), 0, w, h, true);
      }
   }

   // the image whose stored bytes are data
   private synchronized ResourceImage imageFor(byte[] data) {
      // The fast path checks the last loaded image; otherwise all images are scanned.
      ResourceImage image = lastImage;
      if (image != null && image.data == data) {
         return image;
      }
      int[] ids = images.keys();
      for (int i = 0; i < ids.length; i++) {
         image = (ResourceImage) images.get(ids[i]);
         // Matches the array by identity, not by content.
         if (image.data == data) {
            return image;
         }
      }
      return null;
   }

   // the decoded (and scaled) pixels; on low memory drops the others' and tries once more
   private int[] decoded(ResourceImage image, int scale) {
      try {
         // If the second attempt also runs out of memory, the OutOfMemoryError reaches the caller.
         return scale == 1000 ? image.pixels() : image.pixels(scale);
      } catch (OutOfMemoryError e) {
         dropDecoded();
         System.gc();
         return scale == 1000 ? image.pixels() : image.pixels(scale);
      }
   }

   private synchronized void dropDecoded() {
      int[] ids = images.keys();
      for (int i = 0; i < ids.length; i++) {
         ((ResourceImage) images.get(ids[i])).drop();
      }
   }
}
