/*
 * Builds the client's parts in startApp and wires them to each other before anything runs. Each
 * packet handler, including this class, lists its packet types in an IntList, and those types are
 * mapped to it, so postTarget can route each incoming packet by type. Each outgoing packet is
 * started by packet(type), which writes the header through encode; the caller appends fields and
 * passes the result to the connection. The exiting flag is shared by destroyApp, which sets it,
 * and isPending, which reports it.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates and joins the program's parts, and is the controller between them and the server.
 * It keeps the packet-type table, writes the packet headers, answers the connection events and the store
 * commands, and starts uploads.
 */
public final class ThinClient extends MIDlet implements ByteStream {

   /**
    * Sent only in the login header, the one for packet type 1.
    */
   private static final int PROTOCOL_VERSION = 1;

   private Logger logger;

   private RecordReader store;

   private PropertyStore properties;

   private EventPump pump;

   private ClientCanvas canvas;

   private ResourceCache resources;

   private ScreenManager manager;

   private CommandThread commandThread;

   private SyncedRecordStore uploads;

   private HttpConnection connection;

   private Screen baseScreen;

   // packet type -> the handler of that type
   private final GlyphMap handlers = new GlyphMap();

   /**
    * Every registered handler, in registration order, so that postLogin can reset each one.
    */
   private final ObjectList handlerList = new ObjectList();

   /**
    * Set once by destroyApp; it stops a second shutdown and makes isPending return false from then
    * on.
    */
   private boolean exiting = false;

   protected final void startApp() {
      // A MIDlet can be started again after a pause; a non-null manager means the parts already
      // exist, so nothing is built twice.
      if (manager != null) {
         return;
      }
      String level = getAppProperty("Log-Level");
      // Defaults to level 2 when the property is absent; a non-numeric value throws
      // NumberFormatException.
      logger = new Logger(1, level == null ? 2 : Integer.parseInt(level), System.out);
      store = new RecordReader("records");
      properties = new PropertyStore(store, getClass().getResourceAsStream("/defaults.bin"), logger, getAppProperty("MIDlet-Version"));
      canvas = new ClientCanvas();
      pump = new EventPump(logger, this, this, canvas);
      // These back references can only be set after both sides exist, and all of them are set
      // before the pump thread starts.
      canvas.pump = pump;
      Display.getDisplay(this).setCurrent(canvas);
      resources = new ResourceCache(logger, this);
      manager = new ScreenManager(logger, resources, canvas, properties, canvas, this, properties, store);
      resources.manager = manager;
      canvas.manager = manager;
      pump.setScreen(manager);
      new Thread(pump).start();
      commandThread = new CommandThread(logger, this, store, manager, resources);
      manager.pendingListener = commandThread;
      uploads = new SyncedRecordStore(this, store);
      baseScreen = new Screen(canvas.getWidth(), canvas.getHeight(), manager);
      // Slot 0 gets a type-1 command, which Screen labels "Exit".
      baseScreen.addCommand(0, (byte) 1, (short) 0, null);
      // All handlers are registered before the connection is created, so the type table is
      // complete before any packet can come in.
      register(manager);
      register(uploads);
      register(resources);
      register(this);
      // Integer.parseInt throws when Server-Port is missing or not a number.
      connection = new HttpConnection(pump, pump, pump, this, resources, getAppProperty("Server-Host"),
            Integer.parseInt(getAppProperty("Server-Port")), new ConnectionFactory(), serverInfo());
      connection.connect();
   }

   protected final void pauseApp() {
   }

   /** Logs out, waits for the queue to drain, and closes the store. */
   protected final void destroyApp(boolean unconditional) {
      if (exiting) {
         return;
      }
      // Shutdown order: the manager is told first, then a ping is queued, and only then is exiting
      // set and the connection flushed.
      manager.onClosed(true);
      connection.sendPing();
      exiting = true;
      connection.flush();
      commandThread.requestClose();
      pump.running = false;
   }

   /** Exits the program. */
   public final void close() {
      destroyApp(true);
      notifyDestroyed();
   }

   private ServerInfo serverInfo() {
      return new ServerInfo(properties.getString(1), properties.getString(2));
   }

   private void register(ByteStream handler) {
      // The handler adds its own packet types to this list, and each one is mapped to it.
      IntList types = new IntList();
      handler.register(types);
      for (int i = 0; i < types.size(); i++) {
         handlers.put(types.get(i), handler);
      }
      handlerList.add(handler);
   }

   // The controller's own packet types

   public final void register(IntList types) {
      types.add(2);
      types.add(6);
      types.add(11);
      types.add(12);
   }

   public final void reset() {
   }

   public final void handle(int type, ByteStream in) {
      switch (type) {
         case 2:
            // welcome: the client id, then the server's settings
            properties.setLong(3, in.readLong());
            properties.restore(in);
            // The server's settings may change properties 1 and 2, so ServerInfo is rebuilt before
            // the connection is marked ready.
            connection.setServerInfo(serverInfo());
            connection.signalReady();
            manager.showMain();
            break;
         case 6:
            manager.dispatchData(in.readInt(), in);
            break;
         case 11:
            // The command code is read unsigned, so codes 201 to 207 compare as positive ints; 205
            // has no case and is logged.
            switch (in.readUnsignedByte()) {
               case 201:
                  commandThread.requestRecord(in.readLong(), in.readInt());
                  break;
               case 202:
                  commandThread.requestSearch(in.readInt());
                  break;
               case 203:
                  commandThread.requestDelete(in.readLong(), in.readInt(), (byte) 1);
                  break;
               case 204:
                  commandThread.requestFlush();
                  break;
               case 206:
                  commandThread.requestBenchmark();
                  break;
               case 207:
                  commandThread.requestSize();
                  break;
               default:
                  logger.logCode((short) 2, (short) 115);
            }
            break;
         case 12: {
            // upload a local record, paced by the server's acks
            short uploadId = in.readShort();
            byte packets = in.readByte();
            short packetSize = in.readShort();
            long key = in.readLong();
            byte[] data = store.readRecord(key);
            // A missing record is only logged, and no reply goes to the server.
            if (data == null) {
               logger.logCodeMessage((short) 2, (short) 116, String.valueOf(key));
            } else {
               uploads.pendingKeys.put(uploadId, new Integer((int) key));
               uploads.queue(uploadId, new ByteArrayStream(data), packets, packetSize);
            }
            break;
         }
      }
   }

   /** A received packet, on the event thread: goes to the handler of its type. */
   public final void postTarget(int type, ByteStream stream) {
      ByteStream handler = (ByteStream) handlers.get(type);
      if (handler == null) {
         logger.logCodeMessage((short) 2, (short) 110, String.valueOf(type));
      } else {
         handler.handle(type, stream);
      }
   }

   // The codec

   public final void encode(byte type, ByteStream out) {
      Long id = properties.getLong(3);
      // Before the welcome packet there is no id, so 0 is sent.
      long clientId = id == null ? 0L : id.longValue();
      // The header starts with a zero short and the type byte. Login, type 1, adds version, id,
      // properties 4 and 5, a zero short and a zero long, so 2+1+4+8+8+8+2+8+4 = 45 bytes with the
      // closing int. Any other type adds only the id, so 2+1+8+4 = 15 bytes.
      out.writeShort((short) 0);
      out.writeByte(type);
      if (type == 1) {
         out.writeInt(PROTOCOL_VERSION);
         out.writeLong(clientId);
         out.writeLong(longProperty(4));
         out.writeLong(longProperty(5));
         out.writeShort((short) 0);
         out.writeLong(0L);
      } else {
         out.writeLong(clientId);
      }
      out.writeInt(0);
   }

   private long longProperty(int key) {
      Long value = properties.getLong(key);
      return value == null ? 0L : value.longValue();
   }

   public final boolean isReliable(byte type) {
      // True only for packet types that have a registered handler.
      return handlers.contains(type);
   }

   public final boolean isPending() {
      // Stays true until destroyApp sets exiting.
      return !exiting;
   }

   public final String getVersion() {
      return getAppProperty("MIDlet-Version");
   }

   public final ByteStream outbox() {
      return connection;
   }

   private ByteStream packet(int type) {
      ByteStream out = new ByteArrayStream();
      encode((byte) type, out);
      return out;
   }

   // The screen manager's output

   public final ByteStream getHandler() {
      return canvas;
   }

   public final Screen getBaseScreen() {
      return baseScreen;
   }

   /** A message that no widget took goes to the server for the shown screen. */
   public final boolean handleMessage(byte type, ByteStream payload) {
      ByteStream out = packet(3);
      out.writeInt(manager.currentId());
      out.writeByte(type);
      // Copies whatever the payload still holds after the screen id and type.
      out.writeFrom(payload, payload.remaining());
      connection.send(out);
      return true;
   }

   public final void reportDuration(byte kind, int id, int millis, boolean terminating) {
      ByteStream out = packet(5);
      out.writeByte(kind);
      out.writeInt(id);
      out.writeInt(millis);
      out.writeBoolean(terminating);
      connection.send(out);
   }

   // The connection events, on the event thread

   public final void postConnecting() {
      manager.showWaiting("Connecting");
   }

   /** Logs in, from the first number on. */
   public final void postLogin() {
      // Both the connection and every handler are reset before the login packet is queued, so no
      // earlier state is carried into the new session.
      connection.reset();
      for (int i = 0; i < handlerList.size; i++) {
         ((ByteStream) handlerList.get(i)).reset();
      }
      connection.send(packet(1));
   }

   public final void postAccessDenied() {
      manager.showAlert("Network access denied", null);
   }

   /** The connection dropped: connect again when it worked before, else tell the user. */
   public final void postFlags(boolean idle, boolean running) {
      // A drop while running reconnects at once; otherwise the user sees an alert and no retry is
      // made here.
      if (running) {
         connection.connect();
      } else {
         manager.showAlert("Cannot reach the server", null);
      }
   }

   /** The server does not know this client: forget its id and log in again. */
   public final void postUnknownClient() {
      // With the id at 0, the login header that follows carries 0 as the client id.
      properties.setLong(3, 0L);
      postLogin();
   }

   public final void postRepaint() {
      canvas.repaint();
   }

   public final void hideNotify() {
      manager.setPaused(false);
   }

   // The store command results

   private ByteStream result(int kind) {
      // Every store result is a type-4 packet whose first body byte is the result kind, from 1 for
      // record data to 9 for done.
      ByteStream out = packet(4);
      out.writeByte((byte) kind);
      return out;
   }

   private void keyResult(int kind, long key, int ref, byte mode) {
      ByteStream out = result(kind);
      out.writeLong(key);
      out.writeInt(ref);
      out.writeByte(mode);
      connection.send(out);
   }

   public final void recordData(long key, byte[] data, int ref, byte mode) {
      ByteStream out = result(1);
      out.writeLong(key);
      out.writeInt(ref);
      out.writeByte(mode);
      // The data is written with its length in front, so the reader knows where the bytes end.
      out.writeInt(data.length);
      out.writeRange(data, 0, data.length);
      connection.send(out);
   }

   public final void recordMissing(long key, int ref, byte mode) {
      keyResult(2, key, ref, mode);
   }

   public final void recordDeleted(long key, int ref, byte mode) {
      keyResult(3, key, ref, mode);
   }

   public final void recordFound(long key, int imageId, byte mode) {
      // The image id goes in the ref field, so this result has the same layout as missing and
      // deleted.
      keyResult(4, key, imageId, mode);
   }

   public final void notFound(int imageId, byte mode) {
      ByteStream out = result(5);
      out.writeInt(imageId);
      out.writeByte(mode);
      connection.send(out);
   }

   public final void reportSize(int size) {
      ByteStream out = result(6);
      out.writeInt(size);
      connection.send(out);
   }

   public final void reportBenchmark(int bytesRead, int bytesWritten, int readMillis, short reads, short writes, int writeMillis) {
      ByteStream out = result(7);
      out.writeInt(bytesRead);
      out.writeInt(bytesWritten);
      out.writeInt(readMillis);
      out.writeShort(reads);
      out.writeShort(writes);
      out.writeInt(writeMillis);
      connection.send(out);
   }

   public final void cleared() {
      connection.send(result(8));
   }

   public final void done() {
      connection.send(result(9));
   }
}
