package unnamed;

import java.io.PrintStream;

/**
 * Prints the program's log lines. Messages of a level above both the error and the warning level are
 * left out; an error level above 0 also prints the stack traces of logged errors.
 */
public final class Logger implements ByteStream {

   private final int errorLevel;

   private final int warnLevel;

   private final PrintStream out;

   public Logger(int errorLevel, int warnLevel, PrintStream out) {
      this.errorLevel = errorLevel;
      this.warnLevel = warnLevel;
      this.out = out;
   }

   public final int getErrorLevel() {
      return errorLevel;
   }

   public final int getWarnLevel() {
      return warnLevel;
   }

   public final void logCode(short level, short code) {
      logCodeMessage(level, code, null);
   }

   public final void logCodeMessage(short level, short code, String message) {
      // Example: errorLevel 1, warnLevel 3. Level 1 prints "E1 code", level 2 prints "W2 code",
      // and level 4 prints nothing.
      if (level <= Math.max(errorLevel, warnLevel)) {
         out.println(new StringBuffer().append(level <= errorLevel ? "E" : "W").append(level).append(" ").append(code)
               .append(message == null ? "" : " " + message).toString());
      }
   }

   public final void logCodeMessageTime(short level, short code, String message, long value) {
      logCodeMessage(level, code, new StringBuffer().append(ByteArrayStream.nonNull(message)).append(" ").append(value).toString());
   }

   public final void logError(short code, String message, Throwable error) {
      // The trace prints even though the line below goes through the level filter.
      if (errorLevel > 0 && error != null) {
         error.printStackTrace();
      }
      // Errors are always logged at level 1.
      logCodeMessage((short) 1, code, new StringBuffer().append(ByteArrayStream.nonNull(message)).append(" ").append(error).toString());
   }
}
