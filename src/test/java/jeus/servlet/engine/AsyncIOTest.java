/*
 * Deploys an application named asyncapp at /async: annotated filters, servlets and an upgrade
 * handler, plus a background thread pool bgpool declared in its jeus-web-dd. The server is started
 * once for the class, and each test sends requests to the http-server port, through ServerHarness
 * helpers or raw sockets. The tests cover async start, dispatch, completion and timeout; a
 * ReadListener fed a chunked body with pauses; and a WriteListener that outruns a slow reader.
 * They also cover multi-byte text printed through ServletOutputStream and an upgraded connection
 * that echoes in upper case. The anonymous listeners keep their counters in their own fields, one
 * listener per request.
 */
package jeus.servlet.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.annotation.WebFilter;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.WebConnection;

import jeus.servlet.ServerHarness;
import jeus.servlet.ServerHarness.Response;
import jeus.servlet.TestWebApp;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The async servlet, non-blocking I/O and HTTP upgrade jobs, on a test application. */
public class AsyncIOTest {

    /**
     * Sets the attribute that complete mode reports, showing the filter ran first. asyncSupported
     * lets startAsync work behind it on /async.
     */
    @WebFilter(urlPatterns = "/*", asyncSupported = true)
    public static class AsyncFilter implements Filter {
        public void init(FilterConfig config) {
        }

        public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
                throws IOException, ServletException {
            req.setAttribute("filtered", "yes");
            chain.doFilter(req, resp);
        }

        public void destroy() {
        }
    }

    /**
     * Inherits doFilter, but its annotation leaves async support off. On /plain the chain
     * therefore holds a filter without async support, and startAsync throws IllegalStateException.
     */
    @WebFilter(urlPatterns = "/plain")
    public static class BlockingFilter extends AsyncFilter {
    }

    /**
     * ?mode=complete (on the background pool), dispatch, twice (complete on the request thread, then again), or
     * timeout; /plain passes a filter without async support.
     */
    @WebServlet(urlPatterns = {"/async", "/plain"}, asyncSupported = true)
    public static class AsyncServlet extends HttpServlet {
        @Override
        protected void doGet(final HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // After async.dispatch() the servlet runs again with dispatcher type ASYNC, and this
            // attribute holds the first request's URI, /async/async.
            if (req.getDispatcherType() == javax.servlet.DispatcherType.ASYNC) {
                resp.getWriter().print("dispatched from " + req.getAttribute(AsyncContext.ASYNC_REQUEST_URI));
                return;
            }
            final AsyncContext async;
            try {
                async = req.startAsync();
            } catch (IllegalStateException e) {
                resp.getWriter().print("not async");
                return;
            }
            String mode = req.getParameter("mode");
            if ("complete".equals(mode)) {
                // The task runs on a container thread, which the test expects to be named after
                // bgpool. req is final so the filter's attribute can still be read from that
                // thread.
                async.start(new Runnable() {
                    public void run() {
                        try {
                            async.getResponse().getWriter().print("done on " + Thread.currentThread().getName()
                                    + " filtered=" + req.getAttribute("filtered"));
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                        async.complete();
                    }
                });
            } else if ("dispatch".equals(mode)) {
                // Without a path, dispatch targets the original request URI.
                async.dispatch();
            } else if ("twice".equals(mode)) {
                // The second complete throws IllegalStateException. The test expects the text
                // printed after the first complete to reach the client.
                async.complete();
                try {
                    async.complete();
                } catch (IllegalStateException e) {
                    resp.getWriter().print("completed once");
                }
            } else {
                // Reached for mode=timeout and any other mode. After 300 ms, onTimeout writes to
                // the supplied response and completes the context itself.
                async.setTimeout(300);
                async.addListener(new AsyncListener() {
                    public void onTimeout(AsyncEvent event) throws IOException {
                        event.getSuppliedResponse().getWriter().print("timed out");
                        event.getAsyncContext().complete();
                    }

                    public void onComplete(AsyncEvent event) {
                    }

                    public void onError(AsyncEvent event) {
                    }

                    public void onStartAsync(AsyncEvent event) {
                    }
                });
            }
        }
    }

    /** Reads the body with a ReadListener; answers how many bytes in how many onDataAvailable calls. */
    @WebServlet(urlPatterns = "/read", asyncSupported = true)
    public static class ReadServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            final AsyncContext async = req.startAsync();
            final ServletInputStream in = req.getInputStream();
            in.setReadListener(new ReadListener() {
                // Counters live in the listener, so they belong to one request.
                int bytes;
                int calls;

                // Each call counts once; reading continues while isReady holds, and a read of -1
                // stops the loop early.
                public void onDataAvailable() throws IOException {
                    calls++;
                    byte[] buffer = new byte[100];
                    while (in.isReady()) {
                        int n = in.read(buffer);
                        if (n < 0) {
                            break;
                        }
                        bytes += n;
                    }
                }

                public void onAllDataRead() throws IOException {
                    // Runs after the last chunk has been read, so bytes holds the whole body
                    // length.
                    async.getResponse().getWriter().print(bytes + " bytes in " + calls + " calls");
                    async.complete();
                }

                public void onError(Throwable t) {
                    async.complete();
                }
            });
        }
    }

    /** Writes SIZE bytes with a WriteListener, then how often isReady() said false. */
    @WebServlet(urlPatterns = "/write", asyncSupported = true)
    public static class WriteServlet extends HttpServlet {
        /**
         * 16 << 20 is 16 MiB, enough to fill socket buffers while the client has not started
         * reading.
         */
        static final int SIZE = 16 << 20;

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            final AsyncContext async = req.startAsync();
            final ServletOutputStream out = resp.getOutputStream();
            out.setWriteListener(new WriteListener() {
                int written;
                int notReady;
                // A 32 KiB chunk divides SIZE exactly (512 writes), so written reaches SIZE and
                // the equality check ends the loop.
                final byte[] chunk = new byte[32768];

                public void onWritePossible() throws IOException {
                    // The body is all 'x', which lets the client strip it and find the trailing
                    // report.
                    java.util.Arrays.fill(chunk, (byte) 'x');
                    // When isReady turns false the loop ends, and a later onWritePossible resumes
                    // from written. notReady counts how many times that happened.
                    while (out.isReady()) {
                        if (written == SIZE) {
                            out.print("|notReady=" + notReady);
                            async.complete();
                            return;
                        }
                        out.write(chunk);
                        written += chunk.length;
                    }
                    notReady++;
                }

                public void onError(Throwable t) {
                    async.complete();
                }
            });
        }
    }

    /**
     * Prints UTF-8 text with a WriteListener: ?short in two prints within its content-length, else one long print
     * converted in parts of 1000 characters.
     */
    @WebServlet(urlPatterns = "/text", asyncSupported = true)
    public static class TextServlet extends HttpServlet {
        /**
         * 3500 characters cycling through 20 letters from U+00E0 to U+00F3, each two bytes in
         * UTF-8, for 7000 bytes.
         */
        static String longText() {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < 3500; i++) {
                text.append((char) ('\u00e0' + i % 20));
            }
            return text.toString();
        }

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.setCharacterEncoding("UTF-8");
            final String[] parts;
            if ("short".equals(req.getQueryString())) {
                parts = new String[]{"h\u00e9llo ", "w\u00f6rld"};
                resp.setContentLength(13);
            } else {
                parts = new String[]{longText()};
                // With a threshold of 1000, the 3500 characters are converted as 1000, 1000, 1000
                // and 500; the test checks that nothing is lost or split at the part boundaries.
                req.setAttribute("jeus.servlet.response.characterConversionSizeThreshold", 1000);
            }
            final AsyncContext async = req.startAsync();
            final ServletOutputStream out = resp.getOutputStream();
            out.setWriteListener(new WriteListener() {
                int printed;

                public void onWritePossible() throws IOException {
                    // One part is printed per pass while isReady holds; printed indexes the next
                    // part and ends the loop once all are out.
                    while (out.isReady()) {
                        if (printed == parts.length) {
                            async.complete();
                            return;
                        }
                        out.print(parts[printed++]);
                    }
                }

                public void onError(Throwable t) {
                    async.complete();
                }
            });
        }
    }

    @WebServlet("/upgrade")
    public static class UpgradeServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
            // The 101 status and upgrade headers are set before upgrade, so they go out as the
            // handshake reply.
            resp.setStatus(101);
            resp.setHeader("Upgrade", "echo");
            resp.setHeader("Connection", "Upgrade");
            req.upgrade(EchoHandler.class);
        }
    }

    /** Echoes what it reads in upper case. */
    public static class EchoHandler implements HttpUpgradeHandler {
        /**
         * Each read is upper-cased byte for byte, since ISO-8859-1 maps each byte to one
         * character, and is flushed so the client receives it at once.
         */
        public void init(WebConnection connection) {
            try {
                final ServletInputStream in = connection.getInputStream();
                final ServletOutputStream out = connection.getOutputStream();
                in.setReadListener(new ReadListener() {
                    public void onDataAvailable() throws IOException {
                        byte[] buffer = new byte[100];
                        while (in.isReady()) {
                            int n = in.read(buffer);
                            if (n < 0) {
                                return;
                            }
                            out.write(new String(buffer, 0, n, StandardCharsets.ISO_8859_1)
                                    .toUpperCase().getBytes(StandardCharsets.ISO_8859_1));
                            out.flush();
                        }
                    }

                    public void onAllDataRead() {
                    }

                    public void onError(Throwable t) {
                    }
                });
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        public void destroy() {
        }
    }

    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        // Sets the context path /async and the bgpool background pool in jeus-web-dd, and packages
        // every nested class so the annotations are found.
        TestWebApp app = new TestWebApp("asyncapp")
                .jeusWebDd("/async", "<async-config><background-thread-pool><name>bgpool</name>"
                        + "</background-thread-pool></async-config>")
                .webXml("")
                .classes(AsyncFilter.class, BlockingFilter.class, AsyncServlet.class, ReadServlet.class,
                        WriteServlet.class, TextServlet.class, UpgradeServlet.class, EchoHandler.class);
        ServerHarness.start(ServerHarness.exampleConfig(), app.dir());
        port = ServerHarness.port("http-server");
    }

    @AfterClass
    public static void stop() {
        ServerHarness.stop();
    }

    @Test
    public void asyncServlets() throws Exception {
        Response complete = ServerHarness.get(port, "/async/async?mode=complete");
        assertEquals(200, complete.status);
        // The thread name must be bgpool- plus digits, and the filter's attribute must have been
        // visible on that thread.
        assertTrue(complete.body, complete.body.matches("done on bgpool-\\d+ filtered=yes"));
        assertEquals("dispatched from /async/async", ServerHarness.get(port, "/async/async?mode=dispatch").body);
        assertEquals("timed out", ServerHarness.get(port, "/async/async?mode=timeout").body);
        assertEquals("completed once", ServerHarness.get(port, "/async/async?mode=twice").body);
        // /plain passes BlockingFilter, so startAsync fails.
        assertEquals("not async", ServerHarness.get(port, "/async/plain").body);
    }

    @Test
    public void readListenerGetsTheBodyInPieces() throws Exception {
        // a chunked body is read by the application as it arrives (one of known length is read ahead before)
        ServerHarness.Connection connection = new ServerHarness.Connection(port);
        try {
            // Three 10-byte chunks ("a" is hex 10) arrive 300 ms apart, for 30 bytes in all. Two
            // or three calls are accepted, because chunks may be merged.
            connection.write("POST /async/read HTTP/1.1\r\nHost: localhost\r\nTransfer-Encoding: chunked\r\n"
                    + "Connection: close\r\n\r\n");
            for (int i = 0; i < 3; i++) {
                Thread.sleep(300);
                connection.write("a\r\n0123456789\r\n");
            }
            connection.write("0\r\n\r\n");
            Response response = connection.read();
            assertTrue(response.body, response.body.matches("30 bytes in [23] calls"));
        } finally {
            connection.close();
        }
    }

    @Test
    public void writeListenerWaitsForTheClient() throws Exception {
        ServerHarness.Connection connection = new ServerHarness.Connection(port);
        try {
            connection.write("GET /async/write HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n");
            // The pause lets the server fill the socket buffers before the client reads, so
            // isReady must turn false at least once.
            Thread.sleep(500);
            String body = connection.read().body;
            // Removing every x leaves only the report; the length difference counts the x bytes,
            // which must equal SIZE.
            String end = body.replace("x", "");
            assertEquals(WriteServlet.SIZE, body.length() - end.length());
            assertTrue(end, end.matches("\\|notReady=[1-9]\\d*"));
        } finally {
            connection.close();
        }
    }

    @Test
    public void writeListenerPrintsMultiByteText() throws Exception {
        assertEquals("h\u00e9llo w\u00f6rld", ServerHarness.get(port, "/async/text?short").body);
        assertEquals(TextServlet.longText(), ServerHarness.get(port, "/async/text").body);
    }

    @Test
    public void upgradeHandsTheConnectionToTheHandler() throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(10000);
        try {
            OutputStream out = socket.getOutputStream();
            // The head is read one byte at a time up to the blank line, so no echoed byte is
            // consumed with it.
            out.write("GET /async/upgrade HTTP/1.1\r\nHost: localhost\r\nUpgrade: echo\r\nConnection: Upgrade\r\n\r\n"
                    .getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = socket.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                head.append((char) in.read());
            }
            assertTrue(head.toString(), head.toString().startsWith("HTTP/1.1 101"));
            // After the 101 reply the bytes go to EchoHandler, not to a servlet.
            out.write("hello".getBytes(StandardCharsets.ISO_8859_1));
            byte[] echo = new byte[5];
            // Reads exactly five bytes, one by one, since the echo may arrive in several flushes.
            for (int i = 0; i < 5; i++) {
                echo[i] = (byte) in.read();
            }
            assertEquals("HELLO", new String(echo, StandardCharsets.ISO_8859_1));
        } finally {
            socket.close();
        }
    }
}
