/*
 * Starts the example server plus a JSP application named secure, and talks raw AJP13 over one
 * socket to the listener registered as ajp-server. forwardRequest builds a FORWARD_REQUEST
 * payload, and packet frames any payload with the 0x12 0x34 prefix and its length. readResponse
 * sends the body's first chunk and then reads server packets until END_RESPONSE, answering each
 * GET_BODY_CHUNK with the next piece. The three requests share the socket in turn, so each
 * readResponse must consume the whole previous response, and END_RESPONSE must report reuse for
 * the next request to follow.
 */
package jeus.servlet.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import jeus.servlet.ServerHarness;
import jeus.servlet.TestWebApp;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The AJP13 job: the example's ajp13-listener takes forward requests from a web server in front, as Apache's
 * mod_proxy_ajp sends them, and answers with SEND_HEADERS, SEND_BODY_CHUNK and END_RESPONSE on a reused connection.
 */
public class Ajp13ListenerTest {
    /**
     * Set in start() once the server runs, and read by the test.
     */
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        // The page prints exactly what the forward packet fixes: scheme, secure flag, server name
        // and port, and remote address. Each field written by forwardRequest can therefore be
        // checked at the request.
        TestWebApp app = new TestWebApp("secure").file("scheme.jsp", "<%@ page contentType=\"text/plain\" %>"
                + "scheme=<%= request.getScheme() %> secure=<%= request.isSecure() %>"
                + " server=<%= request.getServerName() %>:<%= request.getServerPort() %>"
                + " remote=<%= request.getRemoteAddr() %>");
        // Deploys the example web application together with this one.
        ServerHarness.start(ServerHarness.exampleConfig(), ServerHarness.EXAMPLE_WEBAPP, app.dir());
        port = ServerHarness.port("ajp-server");
    }

    @AfterClass
    public static void stop() {
        ServerHarness.stop();
    }

    @Test
    public void forwardRequestsOnOneConnection() throws Exception {
        // All three requests travel on this one socket; the 20-second timeout makes a missing
        // reply fail the test rather than hang it.
        Socket socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(20000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();

        // GET over TLS at the web server: the request is secure, for the web server's name and port
        out.write(forwardRequest(2, "/secure/scheme.jsp", null, 0xA00B, "www.example.com", 0xA00E, "ajp-test"));
        assertEquals("200 text/plain;charset=ISO-8859-1|scheme=https secure=true server=www.example.com:443 remote=10.0.0.7",
                readResponse(in, out, null));

        // a POST whose body takes three packets, the later ones asked for with GET_BODY_CHUNK
        StringBuilder form = new StringBuilder("x=");
        // The padding brings the body to 20001 bytes. It then needs three packets: 8186 bytes sent
        // unasked, 8186 after the first GET_BODY_CHUNK, and 3629 after the second.
        while (form.length() < 20000) {
            form.append('a');
        }
        byte[] body = form.toString().getBytes(StandardCharsets.ISO_8859_1);
        // Method code 4 is POST. The query name=ajp and the form field x both become parameters,
        // hence "[name, x]".
        out.write(forwardRequest(4, "/example/hello", "name=ajp", 0xA007, "application/x-www-form-urlencoded",
                0xA008, String.valueOf(body.length)));
        String response = readResponse(in, out, body);
        assertTrue(response, response.startsWith("200 text/plain;charset=ISO-8859-1|Hello, ajp!\nmethod: POST\n"));
        // This request carries only content type and length headers, so the servlet sees no user
        // agent.
        assertTrue(response, response.contains("user-agent: null\n") && response.endsWith("parameters: [name, x]\n"));

        // a method not in AJP13's table comes as code 0xFF, its name as the attribute SC_A_STORED_METHOD
        out.write(forwardRequest("PATCH", "/example/echo/stored", null, 0xA00B, "www.example.com"));
        assertEquals("200 text/plain;charset=ISO-8859-1|servletPath: /echo\npathInfo: /stored\n"
                + "requestURI: /example/echo/stored\n", readResponse(in, out, null));
        socket.close();
    }

    /**
     * a FORWARD_REQUEST packet (method code, or the name of a method sent as stored, URI, query string, then header
     * codes with values); the body's first packet follows
     */
    private static byte[] forwardRequest(Object method, String uri, String query, Object... headers) throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(packet);
        // Prefix 2 marks a forward request; 0xFF in place of a method code means the method's name
        // follows later as attribute 13.
        data.write(2);
        data.write(method instanceof String ? 0xFF : (Integer) method);
        // Protocol, request URI, remote address, remote host and server name, in the order AJP13
        // fixes.
        for (String s : new String[]{"HTTP/1.1", uri, "10.0.0.7", "client.example", "www.example.com"}) {
            string(data, s);
        }
        // Server port 443 and is_ssl 1, which the JSP reports as port 443 and scheme https.
        data.writeShort(443);
        data.write(1);
        // Header arguments come in code and value pairs, so half their count is the number of
        // headers.
        data.writeShort(headers.length / 2);
        for (int i = 0; i < headers.length; i += 2) {
            data.writeShort((Integer) headers[i]);
            string(data, (String) headers[i + 1]);
        }
        // Attributes follow the headers: 5 carries the query string, 13 the stored method name,
        // and 0xFF ends the list.
        if (query != null) {
            data.write(5);
            string(data, query);
        }
        if (method instanceof String) {
            data.write(13);
            string(data, (String) method);
        }
        data.write(0xFF);
        // A forward request is not a body chunk, so it gets no inner data length.
        return packet(packet.toByteArray(), false);
    }

    /**
     * An AJP string is a two-byte length, then ISO-8859-1 bytes, then a 0 terminator the length
     * does not count. "HTTP/1.1" becomes 00 08, eight bytes, then 00.
     */
    private static void string(DataOutputStream data, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
        data.writeShort(bytes.length);
        data.write(bytes);
        data.write(0);
    }

    /**
     * A body chunk carries its own two-byte data length, and the outer length counts it. An
     * 8186-byte chunk therefore gets an outer length of 8188, giving an 8192-byte packet with the
     * 4-byte header.
     */
    private static byte[] packet(byte[] payload, boolean bodyChunk) {
        int length = payload.length + (bodyChunk ? 2 : 0);
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(0x12);
        packet.write(0x34);
        // Big-endian; ByteArrayOutputStream.write keeps only the low eight bits, so no masking is
        // needed.
        packet.write(length >> 8);
        packet.write(length);
        if (bodyChunk) {
            packet.write(payload.length >> 8);
            packet.write(payload.length);
        }
        packet.write(payload, 0, payload.length);
        return packet.toByteArray();
    }

    /** "status content-type|body", sending the body in packets as they are asked for; ends at END_RESPONSE (reuse) */
    private static String readResponse(DataInputStream in, OutputStream out, byte[] body) throws IOException {
        int sent = 0;
        if (body != null) {
            // The first chunk is sent unasked, right after the forward request; 8186 is the most
            // that fits an 8192-byte packet.
            sent = Math.min(body.length, 8186);
            out.write(packet(Arrays.copyOfRange(body, 0, sent), true));
        }
        StringBuilder response = new StringBuilder();
        for (;;) {
            // Packets from the container start with "AB" rather than 0x12 0x34.
            assertEquals("AB", "" + (char) in.readUnsignedByte() + (char) in.readUnsignedByte());
            byte[] payload = new byte[in.readUnsignedShort()];
            in.readFully(payload);
            DataInputStream message = new DataInputStream(new ByteArrayInputStream(payload));
            int type = message.readUnsignedByte();
            if (type == 4) {                    // SEND_HEADERS
                response.append(message.readUnsignedShort());
                // The status message is read and dropped; only the numeric status is kept.
                readString(message);
                for (int n = message.readUnsignedShort(); n > 0; n--) {
                    int code = message.readUnsignedShort();
                    // A code whose high byte is not 0xA0 is the length of a header name sent as
                    // text. Skipping code + 1 bytes passes the name and its terminator: a
                    // 4-character name gives code 4, so 5 bytes are skipped.
                    if ((code & 0xFF00) != 0xA000) {
                        message.skipBytes(code + 1);
                    }
                    String value = readString(message);
                    if (code == 0xA001) {       // Content-Type
                        response.append(' ').append(value).append('|');
                    }
                }
            } else if (type == 3) {             // SEND_BODY_CHUNK
                byte[] chunk = new byte[message.readUnsignedShort()];
                message.readFully(chunk);
                response.append(new String(chunk, StandardCharsets.UTF_8));
            } else if (type == 6) {             // GET_BODY_CHUNK
                // The request carries the size asked for. The reply is capped at 8186 and at what
                // remains: for 20001 bytes, sent goes 8186, then 16372, then 20001. Once the body
                // is exhausted, an empty chunk is sent.
                int next = Math.min(body.length, sent + Math.min(8186, message.readUnsignedShort()));
                out.write(packet(Arrays.copyOfRange(body, sent, next), true));
                sent = next;
            } else {
                assertEquals(5, type);          // END_RESPONSE
                // A reuse byte of 1 lets the next forward request follow on the same socket.
                assertEquals("the connection is kept for the next request", 1, message.readUnsignedByte());
                return response.toString();
            }
        }
    }

    /**
     * Reads the length, that many bytes, and then the terminator, which is discarded.
     */
    private static String readString(DataInputStream message) throws IOException {
        byte[] bytes = new byte[message.readUnsignedShort()];
        message.readFully(bytes);
        message.readUnsignedByte();
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }
}
