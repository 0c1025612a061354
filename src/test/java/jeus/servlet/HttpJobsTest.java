package jeus.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jeus.servlet.ServerHarness.Connection;
import jeus.servlet.ServerHarness.Response;
import jeus.util.server.JeusEnvironment;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HTTP jobs on the example application (a copy of the exploded one, so its JSP can be edited) and the .war
 * deployed to the virtual host "other"; the session monitor runs every second.
 */
public class HttpJobsTest {

    /**
     * Shared by every test of the class, against one server started once.
     */
    private static File webapp;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // A copy, so that editing hello.jsp and adding skip.jsp leave the built example unchanged.
        webapp = ServerHarness.copyOf(ServerHarness.EXAMPLE_WEBAPP);
        // A 1-second monitor period lets the idle-session check finish well within its 10-second
        // wait.
        String config = ServerHarness.exampleConfig()
                .replace("<check-session>5000</check-session>", "<check-session>1000</check-session>");
        ServerHarness.start(config, webapp, new File(ServerHarness.EXAMPLE_WAR.getPath() + "@other"));
        port = ServerHarness.port("http-server");
    }

    @AfterClass
    public static void stopServer() {
        ServerHarness.stop();
    }

    @Test
    public void servesServlets() throws Exception {
        Connection connection = new Connection(port);
        try {
            // exact mapping, query and form parameters, a header and a cookie each way, filters in order
            String form = "name=Form";
            // Content-Length is form.length(), which equals the byte count because the form is
            // ASCII.
            connection.write("POST /example/hello?q=1&cookie=out HTTP/1.1\r\nHost: localhost\r\nUser-Agent: test\r\n"
                    + "Cookie: in=1\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: "
                    + form.length() + "\r\n\r\n" + form);
            Response post = connection.read();
            assertEquals(200, post.status);
            // "trail: first,second" shows that both filters ran, in that order.
            assertTrue(post.body, post.body.startsWith("Hello, Form!\nmethod: POST\ntrail: first,second\n"
                    + "user-agent: test\ncookie: in=1\n"));
            assertTrue(post.body, post.body.contains("parameters: [q, cookie, name]"));
            assertEquals("hello", post.header("X-Example"));
            assertEquals("example=out", post.header("Set-Cookie"));
            // on the same connection: HEAD sends no body, then prefix and extension mappings
            connection.write("HEAD /example/hello HTTP/1.1\r\nHost: localhost\r\n\r\n");
            // A HEAD response has headers but no body. Reading a body here would consume the next
            // response.
            Response head = connection.read(true);
            assertEquals(200, head.status);
            assertNotNull(head.header("Content-Length"));
            connection.write("GET /example/echo/a/b HTTP/1.1\r\nHost: localhost\r\n\r\n");
            Response echo = connection.read();
            assertTrue(echo.body.startsWith("servletPath: /echo\npathInfo: /a/b\n"));
            // HEAD of a body written in several writes: the length of the whole body
            connection.write("HEAD /example/echo/a/b HTTP/1.1\r\nHost: localhost\r\n\r\n");
            // The length must cover all the servlet's writes, not only the first.
            assertEquals(String.valueOf(echo.body.length()), connection.read(true).header("Content-Length"));
            // a chunked body that the servlet does not read is skipped before the next request
            connection.write("POST /example/hello?name=Chunked HTTP/1.1\r\nHost: localhost\r\nContent-Type: text/plain\r\n"
                    + "Transfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n0\r\n\r\n");
            assertTrue(connection.read().body.startsWith("Hello, Chunked!"));
            connection.write("GET /example/x.do HTTP/1.1\r\nHost: localhost\r\n\r\n");
            assertTrue(connection.read().body.startsWith("servletPath: /x.do\npathInfo: null\n"));
            // unknown length on a kept-alive connection: chunked
            connection.write("GET /example/stream?lines=2 HTTP/1.1\r\nHost: localhost\r\n\r\n");
            Response stream = connection.read();
            assertEquals("chunked", stream.header("Transfer-Encoding"));
            assertEquals("line 1\nline 2\n", stream.body);
        } finally {
            connection.close();
        }
        // forward and include
        assertTrue(ServerHarness.get(port, "/example/dispatch?mode=forward").body
                .contains("pathInfo: /forwarded\nrequestURI: /example/echo/forwarded\nforwarded from: /example/dispatch"));
        assertTrue(ServerHarness.get(port, "/example/dispatch").body
                .matches("(?s)before include\n.*included as: /example/echo/included\nafter include\n"));
        // error pages: for a status code (404, also an unknown path) and for an exception
        Response notFound = ServerHarness.get(port, "/example/nothing");
        assertEquals(404, notFound.status);
        assertTrue(notFound.body.contains("example: no such page"));
        Response failed = ServerHarness.get(port, "/example/fail");
        assertEquals(500, failed.status);
        assertTrue(failed.body, failed.body.contains("error: java.lang.IllegalStateException: example failure"));
        assertEquals(404, ServerHarness.get(port, "/nothing").status);
        // a malformed request line
        assertEquals(400, ServerHarness.send(port, "GET /a b HTTP/1.1\r\nHost: localhost\r\n\r\n").status);
    }

    /** After a chunked body broken by a bad chunk size, the servlet's answer is sent and the connection closed. */
    @Test
    public void brokenChunkedBodyEndsTheConnection() throws Exception {
        Connection connection = new Connection(port);
        try {
            connection.write("POST /example/echo/a HTTP/1.1\r\nHost: x\r\nTransfer-Encoding: chunked\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n-5\r\nGET /example/hello HTTP/1.1\r\nHost: x\r\n\r\n");
            assertTrue(connection.read().body.startsWith("servletPath: /echo\n"));
            assertNull(connection.read()); // the rest of the body is no request
        } finally {
            connection.close();
        }
    }

    /** A chunked body whose client stops sending within a chunk: the servlet's answer is sent and the connection closed. */
    @Test
    public void chunkedBodyCutShortEndsTheConnection() throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        Connection connection = new Connection(socket);
        try {
            // Chunk size 10 is hex for 16 bytes, but only 5 are sent before output is shut.
            connection.write("POST /example/hello?name=Cut HTTP/1.1\r\nHost: x\r\nTransfer-Encoding: chunked\r\n"
                    + "Content-Type: text/plain\r\n\r\n10\r\nhello");
            // This sends the end of the stream while input stays open for the answer.
            socket.shutdownOutput();
            assertTrue(connection.read().body.startsWith("Hello, Cut!"));
            assertNull(connection.read());
        } finally {
            connection.close();
        }
    }

    /** skip takes the count asked for, also when it is no multiple of the skip buffer (2048 bytes) */
    @Test
    public void skipsPartOfTheBody() throws Exception {
        // skip(3000) spans one full 2048-byte buffer plus 952 bytes, and 5000 - 3000 = 2000 bytes
        // are left to read.
        Files.write(new File(webapp, "skip.jsp").toPath(), ("<%@ page contentType=\"text/plain\" %><%"
                + " java.io.InputStream in = request.getInputStream(); long skipped = in.skip(3000); int rest = 0;"
                + " while (in.read() != -1) rest++; %>skipped=<%= skipped %> rest=<%= rest %>").getBytes(StandardCharsets.UTF_8));
        StringBuilder body = new StringBuilder();
        while (body.length() < 5000) {
            body.append('a');
        }
        Response skip = ServerHarness.send(port, "POST /example/skip.jsp HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n"
                + "Content-Type: application/octet-stream\r\nContent-Length: 5000\r\n\r\n" + body);
        assertEquals("skipped=3000 rest=2000", skip.body.trim());
    }

    @Test
    public void servesStaticFiles() throws Exception {
        Response welcome = ServerHarness.get(port, "/example/");
        assertEquals(200, welcome.status);
        assertTrue(welcome.body.contains("<h1>JEUS example application</h1>"));
        Response note = ServerHarness.get(port, "/example/static/readme.note");
        assertEquals("text/x-example-note", note.header("Content-Type"));
        String lastModified = note.header("Last-Modified");
        assertNotNull(lastModified);
        // The exact Last-Modified value gives 304, and a 1998 date older than the file gives 200.
        assertEquals(304, ServerHarness.get(port, "/example/static/readme.note",
                "If-Modified-Since: " + lastModified + "\r\n").status);
        assertEquals(200, ServerHarness.get(port, "/example/static/readme.note",
                "If-Modified-Since: Thu, 01 Jan 1998 00:00:00 GMT\r\n").status);
        // a file named with a trailing slash is not served
        assertEquals(404, ServerHarness.get(port, "/example/hello.jsp/").status);
    }

    @Test
    public void keepsSessions() throws Exception {
        Response first = ServerHarness.get(port, "/example/session");
        String cookie = first.header("Set-Cookie");
        // The id is the cookie value up to the first ';', so the Set-Cookie must carry attributes
        // after it.
        Matcher id = Pattern.compile("^JSESSIONID=([^;]+);").matcher(cookie);
        assertTrue(cookie, id.find());
        // no cookie came with the request: encodeURL rewrites
        assertTrue(first.body, first.body.contains("url: /example/session;jsessionid=" + id.group(1)));
        // The created count must stay the same, showing that the cookie and URL requests reuse the
        // session.
        String created = stat("created");
        String byCookie = ServerHarness.get(port, "/example/session",
                "Cookie: JSESSIONID=" + id.group(1) + "\r\n").body;
        assertTrue(byCookie, byCookie.contains("visits: 2\n"));
        assertTrue(byCookie, byCookie.contains("url: /example/session\n"));
        // tracked by the URL; its own URL, which holds the id already, is not rewritten twice
        String byUrl = ServerHarness.get(port, "/example/session;jsessionid=" + id.group(1)).body;
        assertTrue(byUrl, byUrl.contains("visits: 3\n"));
        assertTrue(byUrl, byUrl.endsWith("url: /example/session;jsessionid=" + id.group(1) + "\n"));
        assertEquals(created, stat("created"));

        String destroyed = stat("destroyed");
        // Invalidation destroys exactly one session, and the same id afterwards starts a fresh
        // session with visits 1.
        ServerHarness.get(port, "/example/session?action=invalidate", "Cookie: JSESSIONID=" + id.group(1) + "\r\n");
        assertEquals(Integer.parseInt(destroyed) + 1, Integer.parseInt(stat("destroyed")));
        assertTrue(ServerHarness.get(port, "/example/session", "Cookie: JSESSIONID=" + id.group(1) + "\r\n").body
                .contains("visits: 1\n"));

        // a session idle past its timeout (1 s) is scavenged by the session monitor without a request for it
        destroyed = stat("destroyed");
        // No cookie is sent, so this creates a new session with a 1-second timeout that no later
        // request touches.
        ServerHarness.get(port, "/example/session?timeout=1");
        long deadline = System.currentTimeMillis() + 10000;
        while (stat("destroyed").equals(destroyed) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertEquals(Integer.parseInt(destroyed) + 1, Integer.parseInt(stat("destroyed")));
    }

    private static String stat(String name) throws Exception {
        Matcher m = Pattern.compile(name + ": (\\d+)").matcher(ServerHarness.get(port, "/example/session?action=stats").body);
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    public void compilesAndRecompilesJsp() throws Exception {
        Response jsp = ServerHarness.get(port, "/example/hello.jsp?name=JEUS");
        assertEquals(200, jsp.status);
        assertEquals("JSP says: Hello, JEUS, request /example/hello.jsp", jsp.body.trim());
        File file = new File(webapp, "hello.jsp");
        String source = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Only the file changes. The next request must show the edit, so the JSP is recompiled
        // without a redeploy.
        Files.write(file.toPath(), source.replace("JSP says", "Edited JSP says").getBytes(StandardCharsets.UTF_8));
        assertEquals("Edited JSP says: Hello, JEUS, request /example/hello.jsp",
                ServerHarness.get(port, "/example/hello.jsp?name=JEUS").body.trim());
    }

    @Test
    public void writesAccessLog() throws Exception {
        ServerHarness.get(port, "/example/hello?name=log");
        File log = new File(JeusEnvironment.currentServerContext().getServerLogDirPath(), "servlet/access.log");
        // Common log format: client address, two dashes, the bracketed time with its zone offset,
        // the quoted request line, the status and the byte count.
        Pattern line = Pattern.compile("127\\.0\\.0\\.1 - - \\[\\d\\d/\\w{3}/\\d{4}:\\d\\d:\\d\\d:\\d\\d [+-]\\d{4}\\] "
                + "\"GET /example/hello\\?name=log HTTP/1\\.1\" 200 \\d+");
        // The line may be written after the response is sent, so the file is polled for up to 5
        // seconds.
        long deadline = System.currentTimeMillis() + 5000;
        do {
            List<String> lines = log.isFile() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8) : null;
            if (lines != null) {
                for (String l : lines) {
                    if (line.matcher(l).matches()) {
                        return;
                    }
                }
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < deadline);
        throw new AssertionError("no access log line for the request in " + log);
    }

    @Test
    public void picksVirtualHostByHostHeader() throws Exception {
        String request = "GET /example-war/hello HTTP/1.1\r\nConnection: close\r\nHost: ";
        // Only other.localhost reaches the .war. Host localhost selects a virtual host without
        // /example-war.
        assertEquals(200, ServerHarness.send(port, request + "other.localhost\r\n\r\n").status);
        assertEquals(404, ServerHarness.send(port, request + "localhost\r\n\r\n").status);
    }
}
