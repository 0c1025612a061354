/*
 * Drives a running server's HTTP/2 listener over raw sockets and checks what servlets report back
 * about the request bodies they read. A class-level harness starts the server once, and each test
 * opens its own Client. Each test writes the connection preface and SETTINGS, then queues HEADERS
 * and DATA frames in a buffer and flushes them together. Client.readResponses then gathers DATA by
 * stream id until the expected number of streams end. BodyServlet answers on /h2/body with its
 * byte count and isFinished, read either blocking or through a ReadListener.
 */
package jeus.servlet.connection.unified.http2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.AsyncContext;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.twitter.hpack.Encoder;
import jeus.servlet.ServerHarness;
import jeus.servlet.TestWebApp;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.io.ParsedServletInputStream;
import jeus.util.server.JeusEnvironment;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HTTP/2 job: the example's http-listener (with {@code <http2>}) serves several streams on one connection, with
 * prior knowledge and after an upgrade from HTTP/1.1, spoken by a small frame-level client.
 */
public class Http2ListenerTest {
    /**
     * Client connection preface, which must precede the first frame of a prior-knowledge
     * connection and follow the 101 of an upgrade.
     */
    private static final byte[] PREFACE = "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
    /**
     * Frame type codes of HTTP/2, compared against the type byte of each frame header.
     */
    private static final int DATA = 0, HEADERS = 1, RST_STREAM = 3, SETTINGS = 4, GOAWAY = 7, WINDOW_UPDATE = 8;

    /** Answers how much of its body it read: blocking, or by a ReadListener with ?async; ?push pushes itself first. */
    @WebServlet(urlPatterns = "/body", asyncSupported = true)
    public static class BodyServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, final HttpServletResponse resp) throws IOException {
            // Only the ?push query pushes; the pushed request carries no query string, so it takes
            // the blocking branch below and never pushes again.
            if ("push".equals(req.getQueryString())) {
                ((HttpServletRequestImpl) req).getPushBuilder().path("/h2/body").push();
            }
            final ServletInputStream in = req.getInputStream();
            final byte[] buf = new byte[100];
            // A one-element array so the anonymous ReadListener can add to the count the enclosing
            // method also reads.
            final int[] read = {0};
            if (!"async".equals(req.getQueryString())) {
                // Blocking read to end of stream; a body of zero length gives "read 0" at once,
                // which several tests expect.
                for (int n = in.read(buf); n != -1; n = in.read(buf)) {
                    read[0] += n;
                }
                resp.getWriter().print("read " + read[0] + " finished=" + in.isFinished());
                return;
            }
            final AsyncContext async = req.startAsync();
            // The response is written only from onAllDataRead, so a stream whose body never ends
            // gets no DATA and readResponses would wait until the socket timeout.
            in.setReadListener(new ReadListener() {
                public void onDataAvailable() throws IOException {
                    // Reads only while data is ready and the body is not done; Math.max drops the
                    // -1 that a read at end of stream returns.
                    while (in.isReady() && !in.isFinished()) {
                        read[0] += Math.max(0, in.read(buf));
                    }
                }

                public void onAllDataRead() throws IOException {
                    resp.getWriter().print("all read " + read[0] + " finished=" + in.isFinished());
                    async.complete();
                }

                // Completes without writing, so the client sees an empty or missing body rather
                // than a count.
                public void onError(Throwable t) {
                    async.complete();
                }
            });
        }
    }

    /**
     * Set once in start and read by every Client constructor.
     */
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        // Deploys BodyServlet under the /h2 context next to the example application that serves
        // /example/hello.
        TestWebApp app = new TestWebApp("h2app").jeusWebDd("/h2", "").classes(BodyServlet.class);
        ServerHarness.start(ServerHarness.exampleConfig(), ServerHarness.EXAMPLE_WEBAPP, app.dir());
        port = ServerHarness.port("http-server");
    }

    @AfterClass
    public static void stop() {
        ServerHarness.stop();
    }

    /** Request bodies of three streams sent in one burst: every frame is read, however the reads split them. */
    @Test
    public void priorKnowledgeStreamsWithBodies() throws Exception {
        Client client = new Client();
        client.out.write(PREFACE);
        // An empty SETTINGS frame keeps every default, including a 16384-byte maximum frame size.
        client.frame(SETTINGS, 0, 0, new byte[0]);
        client.out.flush();
        while (client.readFrame()[0] != WINDOW_UPDATE) {
            // the server's SETTINGS, then the window of the connection that lets the bodies through
        }
        // The form body "x=" followed by 59998 'a' characters, so the servlet sees a parameter x
        // besides name.
        byte[] body = new byte[60000];
        Arrays.fill(body, (byte) 'a');
        body[0] = 'x';
        body[1] = '=';
        // Streams 1, 3 and 5 each send 60000 bytes, 180000 in all, more than the default
        // 65535-byte connection window. This is why the loop above waits for the server's
        // WINDOW_UPDATE first.
        for (int stream = 1; stream <= 5; stream += 2) {
            client.headers(stream, "POST", "/example/hello?name=s" + stream, true,
                    "content-type", "application/x-www-form-urlencoded", "content-length", "60000");
            // Chunks of 16384: three full frames (49152 bytes) and a last one of 10848 that
            // carries END_STREAM.
            for (int sent = 0; sent < body.length; sent += 16384) {
                int end = Math.min(body.length, sent + 16384);
                client.frame(DATA, end == body.length ? 1 : 0, stream, Arrays.copyOfRange(body, sent, end));
            }
        }
        client.out.flush();
        // Three streams must end; any GOAWAY or RST_STREAM fails the test inside readResponses.
        Map<Integer, String> bodies = client.readResponses(3);
        for (int stream = 1; stream <= 5; stream += 2) {
            assertTrue(bodies.get(stream), bodies.get(stream).startsWith("Hello, s" + stream + "!\nmethod: POST"));
            assertTrue(bodies.get(stream), bodies.get(stream).contains("parameters: [name, x]"));
        }
        client.socket.close();
    }

    /**
     * A request body ends with the stream, however the stream ends: on HEADERS, by an empty DATA frame, after a
     * content-length of 0, for a ReadListener, for a pushed request, and by trailers (the request is run once, and
     * then if it has a content-length; the headers of a later stream are still read right).
     */
    @Test
    public void bodiesEndWithTheirStream() throws Exception {
        Client client = new Client();
        client.out.write(PREFACE);
        client.frame(SETTINGS, 0, 0, new byte[0]);
        client.headers(1, "GET", "/h2/body", false);
        // HEADERS without END_STREAM, then the body ends on an empty DATA frame with END_STREAM.
        client.headers(3, "POST", "/h2/body", true);
        client.frame(DATA, 1, 3, new byte[0]);
        client.headers(5, "POST", "/h2/body", false, "content-length", "0");
        client.headers(7, "POST", "/h2/body?async", true);
        // Body of stream 7 split as "abc" then "de" with END_STREAM, so the ReadListener must
        // count 5.
        client.frame(DATA, 0, 7, "abc".getBytes(StandardCharsets.ISO_8859_1));
        client.frame(DATA, 1, 7, "de".getBytes(StandardCharsets.ISO_8859_1));
        client.headers(9, "GET", "/h2/body?push", false);
        client.headers(11, "POST", "/h2/body", true);
        client.headers(13, "POST", "/h2/body?async", true, "content-length", "3");
        for (int stream = 11; stream <= 13; stream += 2) {
            client.frame(DATA, 0, stream, "abc".getBytes(StandardCharsets.ISO_8859_1));
            ByteArrayOutputStream trailers = new ByteArrayOutputStream();
            // The same encoder as the request headers, so its dynamic table stays in step with
            // what the server has decoded.
            client.encoder.encodeHeader(trailers, "x-trailer".getBytes(StandardCharsets.ISO_8859_1),
                    "t1".getBytes(StandardCharsets.ISO_8859_1), false);
            // Trailers: flags 0x5 are END_HEADERS and END_STREAM, ending streams 11 and 13 after
            // their "abc".
            client.frame(HEADERS, 0x5, stream, trailers.toByteArray());
        }
        client.headers(15, "GET", "/h2/body?async", false);
        client.out.flush();
        // Nine ended streams: the eight odd client streams 1 to 15 plus stream 2, the even stream
        // the server opens for the push of stream 9.
        Map<Integer, String> bodies = client.readResponses(9);
        for (int stream : new int[]{1, 3, 5, 9, 2}) {
            assertEquals("stream " + stream, "read 0 finished=true", bodies.get(stream));
        }
        assertEquals("all read 5 finished=true", bodies.get(7));
        assertEquals("read 3 finished=true", bodies.get(11));
        assertEquals("all read 3 finished=true", bodies.get(13));
        assertEquals("all read 0 finished=true", bodies.get(15));
        client.socket.close();
    }

    /** A padded DATA frame's body is read without its pad length and padding. */
    @Test
    public void paddedDataFrame() throws Exception {
        Client client = new Client();
        client.out.write(PREFACE);
        client.frame(SETTINGS, 0, 0, new byte[0]);
        client.headers(1, "POST", "/example/hello", true, "content-type", "application/x-www-form-urlencoded",
                "content-length", "8");
        client.frame(DATA, 0x9, 1, new byte[]{2, 'n', 'a', 'm', 'e', '=', 'p', 'a', 'd', 0, 0});
        client.out.flush();
        String body = client.readResponses(1).get(1);
        assertTrue(body, body.startsWith("Hello, pad!"));
        client.socket.close();
    }

    /**
     * A later SETTINGS frame changes only its own parameters (push stays disabled), and the server decodes header
     * blocks with its own table size, not with the one the client set for its decoder.
     */
    @Test
    public void clientSettingsStayAcrossFrames() throws Exception {
        Client client = new Client();
        client.out.write(PREFACE);
        // HEADER_TABLE_SIZE 0 and ENABLE_PUSH 0, then INITIAL_WINDOW_SIZE 65535 alone
        client.frame(SETTINGS, 0, 0, new byte[]{0, 1, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0});
        // Six bytes, one setting: identifier 4 with value 0x0000ffff.
        client.frame(SETTINGS, 0, 0, new byte[]{0, 4, 0, 0, (byte) 0xff, (byte) 0xff});
        client.headers(1, "GET", "/h2/body?push", false);
        client.headers(3, "GET", "/h2/body?push", false);
        client.out.flush();
        // With push off, no pushed stream answers, so exactly the two requested streams end.
        Map<Integer, String> bodies = client.readResponses(2);
        assertEquals("read 0 finished=true", bodies.get(1));
        assertEquals("read 0 finished=true", bodies.get(3));
        client.socket.close();
    }

    /** A body above the memory threshold is read from a temporary file, which is deleted when its stream closes. */
    @Test
    public void bodyFileGoesWithItsStream() throws Exception {
        Client client = new Client();
        client.out.write(PREFACE);
        client.frame(SETTINGS, 0, 0, new byte[0]);
        // One byte over the threshold forces the body onto a temporary file.
        int length = ParsedServletInputStream.MAX_MEMORY_BUFFER_THRESHOLD + 1;
        client.headers(1, "POST", "/h2/body", true, "content-length", String.valueOf(length));
        // Indexed by stream id: 0 for the connection and 1 for stream 1, the only stream opened,
        // so read[2] below picks the window.
        long[] windows = {65535, 65535}; // of the connection and of stream 1, as the server's frames open them
        byte[] frame = new byte[16384];
        for (int sent = 0; sent < length; ) {
            int size = Math.min(length - sent, frame.length);
            // A frame is sent only when both windows hold it. After three full frames (49152
            // bytes) 16383 bytes remain, so the fourth frame waits for a WINDOW_UPDATE.
            if (Math.min(windows[0], windows[1]) < size) {
                client.out.flush();
                int[] read = client.readFrame();
                if (read[0] == WINDOW_UPDATE) {
                    windows[read[2]] += new DataInputStream(new ByteArrayInputStream(client.payload)).readInt();
                } else if (read[0] == SETTINGS && (read[1] & 1) == 0) {
                    client.frame(SETTINGS, 1, 0, new byte[0]);
                }
                // Re-checks the windows instead of sending, since one frame read may not have
                // opened enough room.
                continue;
            }
            // Full frames reuse one zeroed buffer; only the shorter last frame needs a new array,
            // and it carries END_STREAM.
            client.frame(DATA, sent + size == length ? 1 : 0, 1, size == frame.length ? frame : new byte[size]);
            sent += size;
            windows[0] -= size;
            windows[1] -= size;
        }
        client.out.flush();
        assertEquals("read " + length + " finished=true", client.readResponses(1).get(1));
        final File bodies = new File(JeusEnvironment.currentServerContext().getWebNioDirPath(), "http1");
        // Waits for the "http1" body directory to empty, since deletion follows the stream's close
        // and can lag the response.
        assertTrue(Arrays.toString(bodies.list()), ServerHarness.await(new Callable<Boolean>() {
            public Boolean call() {
                return bodies.list().length == 0;
            }
        }));
        client.socket.close();
    }

    /** After an h2c upgrade, frames for the upgraded stream 1 (curl resets it) leave the connection open for more. */
    @Test
    public void upgradeThenMoreStreams() throws Exception {
        Client client = new Client();
        // An HTTP/1.1 request asking to upgrade to h2c, with its settings in the HTTP2-Settings
        // header. Its answer comes as stream 1 once HTTP/2 starts.
        client.out.write(("GET /example/hello?name=up HTTP/1.1\r\nHost: localhost\r\nConnection: Upgrade, HTTP2-Settings\r\n"
                + "Upgrade: h2c\r\nHTTP2-Settings: AAMAAABkAAQCAAAAAAIAAAAA\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        client.out.flush();
        StringBuilder head = new StringBuilder();
        // Reads one byte at a time up to the blank line, so no byte of the frames that follow the
        // 101 is consumed here.
        while (!head.toString().endsWith("\r\n\r\n")) {
            head.append((char) client.in.readUnsignedByte());
        }
        assertTrue(head.toString(), head.toString().startsWith("HTTP/1.1 101 "));
        client.out.write(PREFACE);
        client.frame(SETTINGS, 0, 0, new byte[0]);
        client.out.flush();
        assertTrue(client.readResponses(1).get(1).startsWith("Hello, up!"));

        // Error code 5 is STREAM_CLOSED; the connection must survive a reset of the already
        // answered upgrade stream.
        client.frame(RST_STREAM, 0, 1, new byte[]{0, 0, 0, 5});
        client.headers(3, "GET", "/example/hello?name=second", false);
        client.headers(5, "GET", "/example/hello?name=third", false);
        client.out.flush();
        Map<Integer, String> bodies = client.readResponses(2);
        assertTrue(bodies.get(3).startsWith("Hello, second!"));
        assertTrue(bodies.get(5).startsWith("Hello, third!"));
        client.socket.close();
    }

    /**
     * One connection per instance. The socket is opened at construction against the port found in
     * start, and every test closes it.
     */
    private static final class Client {
        final Socket socket = new Socket("127.0.0.1", port);
        final DataInputStream in;
        final OutputStream out;
        /**
         * One HPACK encoder for the whole connection, because its dynamic table must match the
         * server's decoder. Header blocks must go out in the order they were encoded.
         */
        final Encoder encoder = new Encoder(4096);
        byte[] payload;

        Client() throws IOException {
            // A frame that never comes fails the test with a socket timeout after 20 seconds
            // instead of hanging.
            socket.setSoTimeout(20000);
            in = new DataInputStream(socket.getInputStream());
            // A 256 KiB buffer holds every frame a test queues, such as the 180000 body bytes of
            // three streams, until the explicit flush.
            out = new BufferedOutputStream(socket.getOutputStream(), 1 << 18);
        }

        void frame(int type, int flags, int stream, byte[] payload) throws IOException {
            int length = payload.length;
            // Nine-byte frame header: a 24-bit length, then type and flags, then a 31-bit stream
            // id, all big-endian.
            out.write(new byte[]{(byte) (length >> 16), (byte) (length >> 8), (byte) length, (byte) type, (byte) flags,
                    (byte) (stream >> 24), (byte) (stream >> 16), (byte) (stream >> 8), (byte) stream});
            out.write(payload);
        }

        void headers(int stream, String method, String path, boolean body, String... more) throws IOException {
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            // Pseudo-headers are encoded before the extra fields in more, which come as name/value
            // pairs.
            String[] fields = {":method", method, ":scheme", "http", ":authority", "localhost", ":path", path};
            for (String[] list : new String[][]{fields, more}) {
                for (int i = 0; i < list.length; i += 2) {
                    encoder.encodeHeader(block, list[i].getBytes(StandardCharsets.ISO_8859_1),
                            list[i + 1].getBytes(StandardCharsets.ISO_8859_1), false);
                }
            }
            // Flags 0x4 are END_HEADERS alone, leaving the stream open for DATA; 0x5 also ends the
            // stream with the headers.
            frame(HEADERS, body ? 0x4 : 0x5, stream, block.toByteArray());
        }

        /** {type, flags, stream} of the next frame; its payload goes to {@link #payload} */
        int[] readFrame() throws IOException {
            byte[] header = new byte[9];
            in.readFully(header);
            // The payload length is the first three header bytes as an unsigned 24-bit number.
            payload = new byte[((header[0] & 0xff) << 16) | ((header[1] & 0xff) << 8) | (header[2] & 0xff)];
            in.readFully(payload);
            // 0x7f clears the reserved top bit of the stream id.
            int stream = ((header[5] & 0x7f) << 24) | ((header[6] & 0xff) << 16) | ((header[7] & 0xff) << 8) | (header[8] & 0xff);
            return new int[]{header[3], header[4], stream};
        }

        /** reads until that many streams have ended; their DATA by stream */
        Map<Integer, String> readResponses(int count) throws IOException {
            Map<Integer, String> bodies = new HashMap<Integer, String>();
            for (int ended = 0; ended < count; ) {
                int[] frame = readFrame();
                // Frames of other types, such as HEADERS, SETTINGS, WINDOW_UPDATE or PUSH_PROMISE,
                // pass through without being counted.
                assertTrue("GOAWAY or RST_STREAM from the server", frame[0] != GOAWAY && frame[0] != RST_STREAM);
                if (frame[0] == DATA) {
                    String previous = bodies.get(frame[2]);
                    // DATA of one stream is appended as UTF-8 in arrival order. A stream ending on
                    // an empty DATA frame still gets an entry.
                    bodies.put(frame[2], (previous == null ? "" : previous) + new String(payload, StandardCharsets.UTF_8));
                    if ((frame[1] & 1) != 0) {
                        ended++;
                    }
                }
            }
            // Two ended DATA frames for one stream would count twice but add one key, so this
            // catches a stream that ended more than once.
            assertEquals(count, bodies.size());
            return bodies;
        }
    }
}
