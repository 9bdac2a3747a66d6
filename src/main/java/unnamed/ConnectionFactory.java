/*
 * Keeps open MIDP connections in a GlyphMap under increasing numbers, so threads pass ints instead
 * of connection objects; open issues a number, the other methods look it up, and close removes it
 * before closing. Map access is synchronized on this object, but header, stream and close calls on
 * a connection run outside the lock.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;

/**
 * Numbered MIDP HTTP connections, so that the poll threads can open, write, read and close them by number.
 */
public final class ConnectionFactory {

   private final GlyphMap connections = new GlyphMap();

   private int lastId = 0;

   /** Opens url with the connection suffix appended and returns its number. */
   public final synchronized int open(String url, String suffix) throws IOException {
      String address = suffix == null ? url : url + suffix;
      // Pre-increment makes the first number 1; the third argument asks Connector for timeout
      // exceptions.
      connections.put(++lastId, Connector.open(address, Connector.READ_WRITE, true));
      return lastId;
   }

   public final synchronized javax.microedition.io.HttpConnection getConnection(int id) {
      return (javax.microedition.io.HttpConnection) connections.get(id);
   }

   public final void setHeader(int id, String key, String value) throws IOException {
      // A null value sets no header at all.
      if (value != null) {
         getConnection(id).setRequestProperty(key, value);
      }
   }

   public final DataInputStream openInput(int id) throws IOException {
      return getConnection(id).openDataInputStream();
   }

   public final OutputStream openOutput(int id) throws IOException {
      return getConnection(id).openOutputStream();
   }

   public final void close(int id) {
      javax.microedition.io.HttpConnection connection;
      synchronized (this) {
         // Removed under the lock but closed outside it; an IOException on close is dropped, and
         // an unknown id does nothing.
         connection = (javax.microedition.io.HttpConnection) connections.remove(id);
      }
      if (connection != null) {
         try {
            connection.close();
         } catch (IOException e) {
         }
      }
   }
}
