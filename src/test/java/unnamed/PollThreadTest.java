/*
 * Runs HttpConnection against a local HttpServer whose one handler answers every request with the
 * current code and body. Each answer call builds a fresh Fake and connection, sends one packet and
 * waits for the call the reply leads to. That call is a posted record, log code 97 carrying the
 * error text, or event 41.
 */
package unnamed;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class PollThreadTest {

   private final HttpServer server;
   private volatile int code;
   private volatile byte[] body;

   public PollThreadTest() throws Exception {
      // Port 0 lets the system pick a free port, read back through getAddress.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", ex -> {
         while (ex.getRequestBody().read(new byte[512]) > 0) { }
         // A length of -1 sends no body when the body is empty.
         ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
         ex.getResponseBody().write(body);
         ex.close();
      });
      server.start();
   }

   @After
   public void stop() {
      server.stop(0);
   }

   /** Connects, sends one packet and returns the call (awaited) that the answer (code, body) leads to. */
   private String answer(int code, byte[] body, String expected) throws Exception {
      this.code = code;
      this.body = body;
      Fixtures.Fake f = new Fixtures.Fake();
      HttpConnection con = new HttpConnection(f, f, f, f, f, "127.0.0.1", server.getAddress().getPort(),
            new ConnectionFactory(), new ServerInfo(null, null));
      con.connect();
      ByteStream p = new ByteArrayStream();
      f.encode((byte) 2, p);
      con.send(p);
      String call = f.await(expected, 5000);
      con.setState(0);
      synchronized (f.calls) {
         assertNotNull(f.calls.toString(), call);
      }
      return call;
   }

   private static byte[] bytes(int... values) {
      byte[] b = new byte[values.length];
      for (int i = 0; i < b.length; i++) {
         b[i] = (byte) values[i];
      }
      return b;
   }

   @Test
   public void recordsAreFramedByTheirLengthsAndBadFramesFailWithTheirCode() throws Exception {
      // Records are a two-byte length followed by that many bytes: 6 covers type 4, the int and p.
      answer(200, bytes(0, 6, 4, 0, 0, 0, 0, 'p', 0, 5, 5, 0, 0, 0, 0), "target 4 p");
      // One byte left after a full record gives E201; below, a length of 5 with only 4 bytes after
      // it gives E205.
      assertTrue(answer(200, bytes(0, 5, 5, 0, 0, 0, 0, 0), "log 97").contains("E204,java.io.IOException: E201,"));
      assertTrue(answer(200, bytes(0, 5, 5, 0, 0, 0), "log 97").contains("E204,java.io.IOException: E205,"));
      byte[] big = new byte[15003];
      big[0] = 15001 >> 8;
      big[1] = (byte) 15001;
      // 15001 is too long while 15000 passes, with 15002 bytes holding exactly one record.
      assertTrue(answer(200, big, "log 97").contains("E204,java.io.IOException: MTL:15001"));
      big[0] = 15000 >> 8;
      big[1] = (byte) 15000;
      big[2] = 4;
      answer(200, java.util.Arrays.copyOf(big, 15002), "target 4 ");
      assertTrue(answer(500, new byte[1], "log 97").contains("E204,java.io.IOException: ECODE: 500"));
   }

   @Test
   public void notFoundAsksToLogInAgain() throws Exception {
      answer(404, new byte[1], "event 41");
   }
}
