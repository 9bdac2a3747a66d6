package unnamed;

/**
 * Receives the text or code that an event carries back to the code that posted it.
 */
public interface Command {

   /**
    * handle gets an event's text; execute gets an event's short code.
    */
   void handle(String text);

   void execute(short code);
}
