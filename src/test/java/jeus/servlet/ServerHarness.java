/*
 * Boots the server in the test JVM and speaks HTTP/1.1 to it over hand-written socket I/O. start
 * writes the configuration text into a new temporary domain directory and passes that path,
 * followed by the application paths, to Server.start. Because exampleConfig sets every listen port
 * to 0, tests ask port for the port a listener actually bound. get and send use a new socket for
 * each request and always close it, while Connection keeps one socket for several requests read in
 * order. Connection.read parses each response into a Response.
 */
package jeus.servlet;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import jeus.server.Server;
import jeus.transport.unification.UnifiedTransportServer;

/**
 * Starts the JEUS server stand-in in the test's JVM through the same entry as the start command
 * ({@link Server#start(String[])}), with every listener on a free port and the server home in a temporary
 * directory, and talks HTTP to it over plain sockets.
 */
public final class ServerHarness {

    /**
     * These relative paths resolve against the JVM's working directory.
     */
    public static final File EXAMPLE_CONFIG = new File("examples/server/server.xml");
    public static final File EXAMPLE_WEBAPP = new File("target/examples/webapp");
    public static final File EXAMPLE_WAR = new File("target/examples/example-war.war");

    private ServerHarness() {
    }

    /** The example server configuration with every listen port set to 0 (a free port). */
    public static String exampleConfig() throws IOException {
        String xml = new String(Files.readAllBytes(EXAMPLE_CONFIG.toPath()), StandardCharsets.UTF_8);
        // Only all-digit ports match the pattern, so any other listen-port text is left unchanged.
        // Port 0 lets the OS choose.
        return xml.replaceAll("<listen-port>\\d+</listen-port>", "<listen-port>0</listen-port>");
    }

    /** Writes the configuration into a new domain directory and starts the server on it with the applications. */
    public static Server start(String configXml, File... applications) throws Exception {
        // Each start gets a new domain directory; nothing here deletes it.
        File domain = Files.createTempDirectory("jeus-domain").toFile();
        File config = new File(domain, "server.xml");
        Files.write(config.toPath(), configXml.getBytes(StandardCharsets.UTF_8));
        // The accounts file next to the example server.xml is copied only if it exists, so its
        // absence is not an error.
        File accounts = new File(EXAMPLE_CONFIG.getParentFile(), "accounts");
        if (accounts.isFile()) {
            Files.copy(accounts.toPath(), new File(domain, "accounts").toPath());
        }
        // The config path goes first, then the applications in order; two applications give an
        // array of three.
        String[] args = new String[applications.length + 1];
        args[0] = config.getPath();
        for (int i = 0; i < applications.length; i++) {
            args[i + 1] = applications[i].getPath();
        }
        return Server.start(args);
    }

    /** A copy of a directory tree in a new temporary directory, under the same name (an application to edit). */
    public static File copyOf(File dir) throws IOException {
        final Path source = dir.toPath();
        final Path target = Files.createTempDirectory("jeus-app").resolve(dir.getName());
        Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes attrs) throws IOException {
                // preVisitDirectory runs before a directory's entries are visited, so each parent
                // exists before visitFile copies into it. The root maps to the empty relative
                // path, which is the target itself.
                Files.createDirectories(target.resolve(source.relativize(d).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path f, BasicFileAttributes attrs) throws IOException {
                Files.copy(f, target.resolve(source.relativize(f).toString()));
                return FileVisitResult.CONTINUE;
            }
        });
        return target.toFile();
    }

    public static void stop() {
        Server.shutdown();
    }

    /** The port the running server's listener of that name is bound to. */
    public static int port(String listenerName) {
        // A null result (no listener registered under that name) becomes an
        // IllegalArgumentException.
        UnifiedTransportServer server = UnifiedTransportServer.getUnifiedTransportServer(listenerName);
        if (server == null) {
            throw new IllegalArgumentException("no listener " + listenerName);
        }
        return server.getLocalPort();
    }

    /** Waits for a state: true as soon as the condition holds, false if it still does not after 20 seconds. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        // The deadline is checked only after a failed check, so the condition is always evaluated
        // at least once; it is polled every 50 ms.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    /** Sends one request on a new connection and reads its response. */
    public static Response get(int port, String path) throws IOException {
        return get(port, path, "");
    }

    /** The same with further header lines, each ending in CRLF. */
    public static Response get(int port, String path, String headers) throws IOException {
        // Connection: close is written last, so extra headers come before it and the server ends
        // the connection after this response.
        return send(port, "GET " + path + " HTTP/1.1\r\nHost: localhost\r\n" + headers + "Connection: close\r\n\r\n");
    }

    public static Response send(int port, String rawRequest) throws IOException {
        // Always the IPv4 loopback address, whatever the configured listen-address.
        return send(new Socket("127.0.0.1", port), rawRequest);
    }

    /** Sends one request on the given (connected) socket, reads its response and closes the socket. */
    public static Response send(Socket socket, String rawRequest) throws IOException {
        Connection connection = new Connection(socket);
        try {
            connection.write(rawRequest);
            // A HEAD response may carry Content-Length but never a body, so read must not wait for
            // body bytes.
            return connection.read(rawRequest.startsWith("HEAD "));
        } finally {
            connection.close();
        }
    }

    /** A keep-alive connection: write requests, read responses in order. */
    public static final class Connection {
        private final Socket socket;
        private final InputStream in;
        private final OutputStream out;

        public Connection(int port) throws IOException {
            this(new Socket("127.0.0.1", port));
        }

        public Connection(Socket socket) throws IOException {
            this.socket = socket;
            // A read that blocks for 20 seconds throws SocketTimeoutException instead of hanging
            // the test.
            socket.setSoTimeout(20000);
            in = new BufferedInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        public void write(String data) throws IOException {
            // ISO-8859-1 maps each char to one byte, so the request text goes out byte for byte.
            out.write(data.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }

        public Response read() throws IOException {
            return read(false);
        }

        public Response read(boolean head) throws IOException {
            Response response = new Response();
            String statusLine = line();
            // null means the peer closed the connection before sending any status-line bytes.
            if (statusLine == null) {
                return null;
            }
            response.statusLine = statusLine;
            // The second space-separated token: "HTTP/1.1 404 Not Found" gives 404.
            response.status = Integer.parseInt(statusLine.split(" ")[1]);
            // Loops until the empty line or end of stream. Names are lowercased so header() is
            // case-insensitive, and a repeated header joins its values with '\n' in arrival order.
            for (String header = line(); header != null && !header.isEmpty(); header = line()) {
                int colon = header.indexOf(':');
                String name = header.substring(0, colon).trim().toLowerCase(Locale.ENGLISH);
                String value = header.substring(colon + 1).trim();
                String previous = response.headers.get(name);
                response.headers.put(name, previous == null ? value : previous + "\n" + value);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            String length = response.header("Content-Length");
            if (head || response.status == 304 || response.status == 100) {
                // no body
            } else if ("chunked".equalsIgnoreCase(response.header("Transfer-Encoding"))) {
                for (int size = Integer.parseInt(line().trim(), 16); size > 0; size = Integer.parseInt(line().trim(), 16)) {
                    copy(body, size);
                    line();
                }
                line();
            } else if (length != null) {
                // Reading exactly Content-Length bytes leaves the stream at the start of the next
                // response on a keep-alive connection.
                copy(body, Integer.parseInt(length));
            } else {
                // With neither length nor chunking, the body runs to end of stream, so this needs
                // the server to close the connection.
                for (int b = in.read(); b >= 0; b = in.read()) {
                    body.write(b);
                }
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            response.body = new String(body.toByteArray(), StandardCharsets.UTF_8);
            return response;
        }

        private void copy(ByteArrayOutputStream body, int size) throws IOException {
            for (int i = 0; i < size; i++) {
                int b = in.read();
                if (b < 0) {
                    throw new IOException("connection closed in a body");
                }
                body.write(b);
            }
        }

        /**
         * Reads up to LF and drops one CR before it; each byte becomes one char. At end of stream
         * it returns the partial text, or null if nothing was read.
         */
        private String line() throws IOException {
            StringBuilder sb = new StringBuilder();
            for (int b = in.read(); b >= 0; b = in.read()) {
                if (b == '\n') {
                    int end = sb.length();
                    return end > 0 && sb.charAt(end - 1) == '\r' ? sb.substring(0, end - 1) : sb.toString();
                }
                sb.append((char) b);
            }
            return sb.length() == 0 ? null : sb.toString();
        }

        public void close() throws IOException {
            socket.close();
        }
    }

    public static final class Response {
        public String statusLine;
        public int status;
        /**
         * LinkedHashMap keeps header names in the order they arrived.
         */
        public final Map<String, String> headers = new LinkedHashMap<String, String>();
        public String body;

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ENGLISH));
        }

        @Override
        public String toString() {
            return statusLine + " " + headers + "\n" + body;
        }
    }
}
