/*
 * Gives every part of the program one shared type: each member here defaults to throwing
 * UnsupportedOperationException, and a class overrides only the members its callers use, so a call
 * that reaches the wrong part fails at run time rather than at compile time. ClientCanvas, Logger
 * and ResourceCache are such parts. ResourceCache, for example, receives the logger and the
 * controller as ByteStream and calls logCodeMessage, encode and outbox on them. A new member needs
 * a default here and an override in the part that serves it.
 */
package unnamed;

/**
 * The one type that the program's parts are passed around as. Each part implements the members
 * that its callers use; the others throw UnsupportedOperationException.
 */
public interface ByteStream {

   // The byte buffer (ByteArrayStream)
   default byte[] getData() { throw new UnsupportedOperationException(); }
   default int capacity() { throw new UnsupportedOperationException(); }
   default void flip() { throw new UnsupportedOperationException(); }
   /**
    * ResourceCache sizes buf to remaining() right after the image header and passes it here to
    * take the png and mask bytes up to the end of the packet.
    */
   default void readBytes(byte[] buf) { throw new UnsupportedOperationException(); }
   default boolean readBoolean() { throw new UnsupportedOperationException(); }
   default byte readByte() { throw new UnsupportedOperationException(); }
   /**
    * Signed; ResourceCache reads image offsets, width and height with it and rejects an image
    * whose width or height comes out 0 or negative.
    */
   default short readShort() { throw new UnsupportedOperationException(); }
   default int readInt() { throw new UnsupportedOperationException(); }
   default long readLong() { throw new UnsupportedOperationException(); }
   default String readString() { throw new UnsupportedOperationException(); }
   default short readUnsignedByte() { throw new UnsupportedOperationException(); }
   default int readUnsignedShort() { throw new UnsupportedOperationException(); }
   default int getPosition() { throw new UnsupportedOperationException(); }
   default void setPosition(int newPos) { throw new UnsupportedOperationException(); }
   default void writeRange(byte[] bytes, int off, int len) { throw new UnsupportedOperationException(); }
   default void writeFrom(ByteStream other, int limit) { throw new UnsupportedOperationException(); }
   default void writeBoolean(boolean val) { throw new UnsupportedOperationException(); }
   default void writeByte(byte val) { throw new UnsupportedOperationException(); }
   default void writeShort(short val) { throw new UnsupportedOperationException(); }
   default void writeInt(int val) { throw new UnsupportedOperationException(); }
   default void writeLong(long val) { throw new UnsupportedOperationException(); }
   default void writeString(String val) { throw new UnsupportedOperationException(); }
   /**
    * Counts only unread bytes: ResourceCache reads it after the image header, so with 1,000
    * remaining and a 900-byte png the image keeps length - pngLength, that is 100.
    */
   default int remaining() { throw new UnsupportedOperationException(); }
   default void skip(int numBytes) { throw new UnsupportedOperationException(); }
   default byte[] toArray() { throw new UnsupportedOperationException(); }

   // The logger
   default int getErrorLevel() { throw new UnsupportedOperationException(); }
   default int getWarnLevel() { throw new UnsupportedOperationException(); }
   /**
    * Logger passes a null message, so only the letter, level and code are printed, as in W2 110.
    */
   default void logCode(short level, short code) { throw new UnsupportedOperationException(); }
   /**
    * Logger prints when level is at most the larger of its two levels, prefixed E when level is at
    * most the error level and W otherwise; with error level 1 and warn level 3, level 2 code 20
    * message 7 prints W2 20 7, and level 4 prints nothing.
    */
   default void logCodeMessage(short level, short code, String message) { throw new UnsupportedOperationException(); }
   /**
    * Logger joins the message and value with a space and logs the result as logCodeMessage does.
    */
   default void logCodeMessageTime(short level, short code, String message, long value) { throw new UnsupportedOperationException(); }
   /**
    * Logger logs at level 1 with the message and the error's text, after printing the stack trace
    * when the error level is above 0 and error is not null.
    */
   default void logError(short code, String message, Throwable error) { throw new UnsupportedOperationException(); }

   // The event pump and its targets
   default void postConnecting() { throw new UnsupportedOperationException(); }
   default void postEvent2() { throw new UnsupportedOperationException(); }
   default void postLogin() { throw new UnsupportedOperationException(); }
   default void postAccessDenied() { throw new UnsupportedOperationException(); }
   default void postUnknownClient() { throw new UnsupportedOperationException(); }
   default void postFlags(boolean idle, boolean running) { throw new UnsupportedOperationException(); }
   default void postTarget(int type, ByteStream stream) { throw new UnsupportedOperationException(); }
   default void postRepaint() { throw new UnsupportedOperationException(); }
   /**
    * ClientCanvas implements this by forwarding to its EventPump, which is how the Canvas hide
    * callback reaches the pump.
    */
   default void hideNotify() { throw new UnsupportedOperationException(); }
   /**
    * ClientCanvas only asks for a repaint here and does not wait for paint, unlike repaintNow.
    */
   default void resume() { throw new UnsupportedOperationException(); }
   default int enqueueDelayed(ByteStream target, long delay) { throw new UnsupportedOperationException(); }
   default boolean cancelEvent(int eventId) { throw new UnsupportedOperationException(); }
   default void checkTimeout(int id) { throw new UnsupportedOperationException(); }
   /**
    * QueuedCommand has a constructor taking the same four values that builds a data event of type
    * 51.
    */
   default void postData(long timestamp, byte[] data, int stream, byte endOfStream) { throw new UnsupportedOperationException(); }
   default void postTimed(long timestamp, int value, byte n) { throw new UnsupportedOperationException(); }
   default void postRelease(long timestamp, int value, byte n) { throw new UnsupportedOperationException(); }
   default void postHold(long timestamp, int value, byte n) { throw new UnsupportedOperationException(); }
   default void postCommand(int value, byte n) { throw new UnsupportedOperationException(); }
   default void postRaw(int c, int d0, int x, short d, short d1, int y) { throw new UnsupportedOperationException(); }
   default void postStartVideo() { throw new UnsupportedOperationException(); }
   default void postStopVideo() { throw new UnsupportedOperationException(); }
   default void postSetting(int key) { throw new UnsupportedOperationException(); }

   // The packet handlers
   default void handle(int type, ByteStream stream) { throw new UnsupportedOperationException(); }
   /**
    * Adds the packet types the part takes; ResourceCache adds 3, 4 and 5, and its handle logs any
    * other type at level 2 with code 110.
    */
   default void register(IntList types) { throw new UnsupportedOperationException(); }
   default void reset() { throw new UnsupportedOperationException(); }

   // The codec, the connection and the controller
   default void encode(byte type, ByteStream stream) { throw new UnsupportedOperationException(); }
   default boolean isReliable(byte type) { throw new UnsupportedOperationException(); }
   default boolean isPending() { throw new UnsupportedOperationException(); }
   default String getVersion() { throw new UnsupportedOperationException(); }
   /**
    * ResourceCache calls encode on a fresh stream, writes the payload, then hands the stream to
    * the outbox's send, so encode must come first.
    */
   default ByteStream outbox() { throw new UnsupportedOperationException(); }
   default void send(ByteStream stream) { throw new UnsupportedOperationException(); }
   default ByteStream getHandler() { throw new UnsupportedOperationException(); }
   default Screen getBaseScreen() { throw new UnsupportedOperationException(); }
   default boolean handleMessage(byte type, ByteStream payload) { throw new UnsupportedOperationException(); }
   default void reportDuration(byte kind, int id, int millis, boolean terminating) { throw new UnsupportedOperationException(); }
   default void wakeWorker() { throw new UnsupportedOperationException(); }

   // The canvas
   default int getWidth() { throw new UnsupportedOperationException(); }
   /**
    * ResourceCache reads the canvas size through the manager when a screen packet arrives, so each
    * new Screen is built at the size of that moment.
    */
   default int getHeight() { throw new UnsupportedOperationException(); }
   default void setTitle(String title) { throw new UnsupportedOperationException(); }
   /**
    * ClientCanvas removes the commands it added last time, makes each label a SCREEN command with
    * its index as priority, and keeps keys as the slots posted when a soft key is chosen, so keys
    * needs at least labels.length entries.
    */
   default void setCommands(String[] labels, byte[] keys) { throw new UnsupportedOperationException(); }
   /**
    * ClientCanvas follows repaint with serviceRepaints, so the pending paint has run before the
    * call returns.
    */
   default void repaintNow() { throw new UnsupportedOperationException(); }

   // The properties and the local store
   default Integer getInteger(int key) { throw new UnsupportedOperationException(); }
   default byte[] readBlob(String name) { throw new UnsupportedOperationException(); }
   default boolean writeBlob(String name, ByteStream data) { throw new UnsupportedOperationException(); }
   default void deleteBlob(String name) { throw new UnsupportedOperationException(); }
   default long addRecord(byte[] data) { throw new UnsupportedOperationException(); }
   default byte[] readRecord(long key) { throw new UnsupportedOperationException(); }
   default void deleteRecord(long key) { throw new UnsupportedOperationException(); }
   default int size() { throw new UnsupportedOperationException(); }
   default void clear() { throw new UnsupportedOperationException(); }
   default void close() { throw new UnsupportedOperationException(); }
   default boolean isReady() { throw new UnsupportedOperationException(); }

   // The store command results
   default void recordData(long key, byte[] data, int ref, byte mode) { throw new UnsupportedOperationException(); }
   default void recordMissing(long key, int ref, byte mode) { throw new UnsupportedOperationException(); }
   default void recordDeleted(long key, int ref, byte mode) { throw new UnsupportedOperationException(); }
   default void recordFound(long key, int imageId, byte mode) { throw new UnsupportedOperationException(); }
   default void notFound(int imageId, byte mode) { throw new UnsupportedOperationException(); }
   default void reportSize(int size) { throw new UnsupportedOperationException(); }
   default void reportBenchmark(int bytesRead, int bytesWritten, int readMillis, short reads, short writes, int writeMillis) { throw new UnsupportedOperationException(); }
   default void cleared() { throw new UnsupportedOperationException(); }
   default void done() { throw new UnsupportedOperationException(); }

   // The resource cache and its images
   default BitmapFont getFont(int id) { throw new UnsupportedOperationException(); }
   default byte[] getGlyph(int fontId, char c) { throw new UnsupportedOperationException(); }
   default byte getHintFontId() { throw new UnsupportedOperationException(); }
   /**
    * Returns null even when it sends the request; the screen can be found only after a packet 3
    * for that id has been stored.
    */
   default Screen loadScreen(int id, boolean request) { throw new UnsupportedOperationException(); }
   /**
    * ResourceCache compares with Runtime.freeMemory and then drops the decoded pixels of all
    * images at once before asking for garbage collection.
    */
   default void reserveMemory(int bytes) { throw new UnsupportedOperationException(); }
   /**
    * Tries twice: a first OutOfMemoryError drops all decoded pixels and runs the collector, and a
    * second returns null, which ResourceCache's image handler logs as code 202 before skipping the
    * image.
    */
   default byte[] allocate(int length) { throw new UnsupportedOperationException(); }
   /**
    * ResourceCache ignores mode and returns the image's stored array itself, so changing it
    * changes the cached image.
    */
   default byte[] find(int imageId, byte mode) { throw new UnsupportedOperationException(); }
   /**
    * ResourceCache also remembers a found image as the last one, so the next decodeRows or
    * drawImage on its bytes skips the scan of all images; a missing id leaves that memory
    * unchanged.
    */
   default ByteStream loadImage(int id) { throw new UnsupportedOperationException(); }
   /**
    * Returns false without writing when the area leaves the image or out is too small: width 10
    * and rows 3 need out.length of at least 30, and left 5 with width 10 needs an image at least
    * 15 wide.
    */
   default boolean decodeRows(byte[] data, int maskOffset, int width, int left, int top, int rows, int[] out) { throw new UnsupportedOperationException(); }
   /**
    * Scale is in thousandths, rounded half up: a 64 by 40 image at scale 1500 is drawn 96 by 60,
    * since (64 × 1500 + 500) / 1000 = 96.
    */
   default void drawImage(byte[] data, int x, int y, int top, int bottom, int left, int right, boolean masked, int maskOffset, Surface surface, int scale) { throw new UnsupportedOperationException(); }
   default int getAdvance() { throw new UnsupportedOperationException(); }
   default int getOffsetX() { throw new UnsupportedOperationException(); }
   default int getOffsetY() { throw new UnsupportedOperationException(); }
   default byte[] getPixelData() { throw new UnsupportedOperationException(); }
   default int getStride() { throw new UnsupportedOperationException(); }
}
