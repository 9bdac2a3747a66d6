package unnamed;

/**
 * One queued command or event: the CommandThread's store commands and the EventPump's events.
 */
public final class QueuedCommand {

   /**
    * Fields are shared across event types; the type decides which of them are meaningful.
    */
   public final int type;
   public long time;
   public byte[] data;
   public int arg1;
   public int arg2;
   public int arg3;
   public int arg4;
   public byte byteArg;
   public int id;
   public long dueAt;
   public Runnable runnable;
   public ByteStream reader;
   public boolean firstFlag;
   public boolean secondFlag;
   public short code;
   public short level;
   public String text;
   public Throwable error;
   public Command command;
   public Command textHandler;
   public ByteStream timedTarget;

   public QueuedCommand(int type) {
      this.type = type;
   }

   public QueuedCommand(int type, int arg1) {
      this(type);
      this.arg1 = arg1;
   }

   /**
    * A byte third argument selects this constructor and an int selects (type, x, y), so cast as
    * intended.
    */
   public QueuedCommand(int type, int arg1, byte byteArg) {
      this(type, arg1);
      this.byteArg = byteArg;
   }

   public QueuedCommand(int type, int x, int y) {
      this(type, x);
      this.arg2 = y;
   }

   public QueuedCommand(int type, long time, int arg1, byte byteArg) {
      this(type, arg1, byteArg);
      this.time = time;
   }

   /** A data event (51). */
   public QueuedCommand(long time, byte[] data, int stream, byte byteArg) {
      // The stream number goes into arg1 and the time into time.
      this(51, time, stream, byteArg);
      this.data = data;
   }

   /** A raw event (55). */
   public QueuedCommand(int arg1, int arg2, int arg3, short code, short level, int arg4) {
      // Two of the shorts are stored in code and level, which here carry data, not a log code and
      // level.
      this(55, arg1, arg2);
      this.arg3 = arg3;
      this.arg4 = arg4;
      this.code = code;
      this.level = level;
   }

   /** The connection flags event (8). */
   public QueuedCommand(boolean firstFlag, boolean secondFlag) {
      this(8);
      this.firstFlag = firstFlag;
      this.secondFlag = secondFlag;
   }

   /** The shown or hidden event (60). */
   public QueuedCommand(boolean active) {
      this(60);
      this.firstFlag = active;
   }

   /** Code to run on the event thread (40). */
   public QueuedCommand(Runnable runnable) {
      this(40);
      this.runnable = runnable;
   }

   /** A received packet (4). */
   public QueuedCommand(int packetType, ByteStream reader) {
      this(4);
      // The packet type is kept in arg2; arg1 stays 0.
      this.arg2 = packetType;
      this.reader = reader;
   }

   /** An error to log (20). */
   public QueuedCommand(short code, String text, Throwable error) {
      this(20);
      this.code = code;
      this.text = text;
      this.error = error;
   }

   /** A code, message or timed message to log (21, 22, 23). */
   public QueuedCommand(int type, short level, short code, String text, long time) {
      // type must be 21, 22 or 23. time is used only by the timed message.
      this(type);
      this.level = level;
      this.code = code;
      this.text = text;
      this.time = time;
   }

   /** A timer event (31) due at the given time. */
   public QueuedCommand(ByteStream timedTarget, long dueAt, int id) {
      this(31);
      this.timedTarget = timedTarget;
      this.dueAt = dueAt;
      this.id = id;
   }

   /** Text input (30) handed back to its command. */
   public QueuedCommand(Command textHandler, String text) {
      this(30);
      this.textHandler = textHandler;
      this.text = text;
   }

   public final boolean isDue() {
      // dueAt is absolute wall-clock milliseconds, so changing the system clock moves the event.
      return System.currentTimeMillis() >= dueAt;
   }
}
