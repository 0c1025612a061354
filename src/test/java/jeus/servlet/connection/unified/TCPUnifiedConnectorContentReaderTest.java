/*
 * Tests how the TCP listener splits a byte stream into messages, using the helpers of
 * TCPListenerTest to start the server, build messages, connect and read replies. The cases are:
 * one message sent in three delayed pieces, two messages in a single write, a message with an
 * empty body followed by another on the same connection, and a body one byte over the
 * max-post-size. The server starts once for the class and stops after it, and each test opens and
 * closes its own socket.
 */
package jeus.servlet.connection.unified;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

import jeus.servlet.ServerHarness;
import jeus.servlet.connection.TCPListenerTest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The TCP listener's framing: header by the dispatcher config's length, body by its body length. */
public class TCPUnifiedConnectorContentReaderTest {
    @BeforeClass
    public static void start() throws Exception {
        // A max-post-size of 100 is the limit that the last test exceeds by one byte.
        TCPListenerTest.startServer("<max-post-size>100</max-post-size>");
    }

    @AfterClass
    public static void stop() {
        ServerHarness.stop();
    }

    @Test
    public void headerAndBodyArriveInPieces() throws Exception {
        byte[] message = TCPListenerTest.message("pieces");
        Socket socket = TCPListenerTest.connect();
        try {
            OutputStream out = socket.getOutputStream();
            // The pieces cover bytes 0 to 10, 10 to 42 and 42 to the end, and the 50 ms pause
            // after each flush makes the server likely to see them as separate reads, so it must
            // wait until a message is complete.
            for (int[] piece : new int[][] { { 0, 10 }, { 10, 42 }, { 42, message.length } }) {
                out.write(Arrays.copyOfRange(message, piece[0], piece[1]));
                out.flush();
                Thread.sleep(50);
            }
            assertEquals("echo: pieces", TCPListenerTest.reply(socket));
        } finally {
            socket.close();
        }
    }

    @Test
    public void messagesInOneWriteAreServedInTurn() throws Exception {
        Socket socket = TCPListenerTest.connect();
        try {
            byte[] first = TCPListenerTest.message("one");
            byte[] second = TCPListenerTest.message("two");
            // Arrays.copyOf pads first with zeros up to the combined length, and arraycopy then
            // fills that tail with second, so both is first followed directly by second.
            byte[] both = Arrays.copyOf(first, first.length + second.length);
            System.arraycopy(second, 0, both, first.length, second.length);
            socket.getOutputStream().write(both);
            // Both replies are read in order from the same socket, so the server must serve the
            // second message left in its buffer after finishing the first.
            assertEquals("echo: one", TCPListenerTest.reply(socket));
            assertEquals("echo: two", TCPListenerTest.reply(socket));
        } finally {
            socket.close();
        }
    }

    @Test
    public void bodilessMessageIsServedAndTheConnectionReadsOn() throws Exception {
        Socket socket = TCPListenerTest.connect();
        try {
            // An empty body still produces a reply, and the next write checks that the connection
            // keeps reading afterwards.
            socket.getOutputStream().write(TCPListenerTest.message(""));
            assertEquals("echo: ", TCPListenerTest.reply(socket));
            socket.getOutputStream().write(TCPListenerTest.message("next"));
            assertEquals("echo: next", TCPListenerTest.reply(socket));
        } finally {
            socket.close();
        }
    }

    @Test
    public void bodyOverMaxPostSizeClosesTheConnection() throws Exception {
        Socket socket = TCPListenerTest.connect();
        try {
            // 101 characters is one more than the configured max-post-size of 100.
            char[] large = new char[101];
            Arrays.fill(large, 'x');
            socket.getOutputStream().write(TCPListenerTest.message(new String(large)));
            // read() returns -1 at end of stream, which shows that the server closed the
            // connection instead of replying.
            assertEquals(-1, socket.getInputStream().read());
        } finally {
            socket.close();
        }
    }
}
