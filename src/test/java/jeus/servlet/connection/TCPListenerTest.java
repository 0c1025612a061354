package jeus.servlet.connection;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import jeus.servlet.ServerHarness;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The TCP job: a tcp-listener reads messages framed by its dispatcher config (example.lib.EchoDispatcherConfig: a
 * 40-byte header of context path, servlet path and body length) and the example TCPServlet replies.
 */
public class TCPListenerTest {
    @BeforeClass
    public static void start() throws Exception {
        startServer("");
    }

    @AfterClass
    public static void stop() {
        ServerHarness.stop();
    }

    /** Starts the example server with a tcp-listener on its own server listener tcp-server. */
    public static void startServer(String listenerSettings) throws Exception {
        // Port 0 lets the system pick a free port; it is looked up by listener name afterwards.
        String config = ServerHarness.exampleConfig()
                .replace("</listeners>", "<listener><name>tcp-server</name><listen-port>0</listen-port></listener></listeners>")
                .replace("</web-connections>", "<tcp-listener><name>tcp1</name>" + listenerSettings
                        + "<server-listener-ref>tcp-server</server-listener-ref>"
                        + "<dispatcher-config-class>example.lib.EchoDispatcherConfig</dispatcher-config-class>"
                        + "<thread-pool><min>1</min><max>4</max></thread-pool></tcp-listener></web-connections>");
        ServerHarness.start(config, ServerHarness.EXAMPLE_WEBAPP);
    }

    public static Socket connect() throws IOException {
        Socket socket = new Socket("127.0.0.1", ServerHarness.port("tcp-server"));
        // A missing reply fails the read after 20 seconds instead of hanging the test.
        socket.setSoTimeout(20000);
        return socket;
    }

    /** A message to the example TCPServlet /example/tcpecho. */
    public static byte[] message(String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // 16 bytes of context path, 20 of servlet path, a 4-byte body length, then the body:
        // "second" gives 40 + 6 = 46 bytes.
        ByteBuffer message = ByteBuffer.allocate(40 + bytes.length);
        // Both paths are space-padded to their fields; a path longer than its field would shift
        // the rest of the header.
        message.put(String.format("%-16s%-20s", "/example", "/tcpecho").getBytes(StandardCharsets.US_ASCII));
        // The length counts UTF-8 bytes, not characters, and goes out big-endian, ByteBuffer's
        // default order.
        message.putInt(bytes.length).put(bytes);
        return message.array();
    }

    /** Reads one reply message and returns its body. */
    public static String reply(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] header = new byte[40];
        in.readFully(header);
        // The servlet path field spans offsets 16 to 35; trim drops its padding.
        assertEquals("/tcpecho", new String(header, 16, 20, StandardCharsets.US_ASCII).trim());
        // The body length is the big-endian int in the last four header bytes.
        byte[] body = new byte[ByteBuffer.wrap(header, 36, 4).getInt()];
        in.readFully(body);
        return new String(body, StandardCharsets.UTF_8);
    }

    @Test
    public void servletRepliesToFramedMessages() throws Exception {
        Socket socket = connect();
        try {
            // two messages on one connection (the dispatcher config keeps it open)
            for (String text : new String[] { "first message", "second" }) {
                socket.getOutputStream().write(message(text));
                assertEquals("echo: " + text, reply(socket));
            }
        } finally {
            socket.close();
        }
    }
}
