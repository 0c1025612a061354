package example;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;

import jeus.servlet.tcp.TCPServlet;
import jeus.servlet.tcp.TCPServletRequest;
import jeus.servlet.tcp.TCPServletResponse;

/**
 * Reached through the example tcp-listener (message format: example.lib.EchoDispatcherConfig): replies with a message
 * of the same format, the request's header with the reply length, and the body "echo: " + the request body.
 */
@WebServlet("/tcpecho")
public class TcpEchoServlet extends TCPServlet {
    @Override
    public void service(TCPServletRequest request, TCPServletResponse response) throws ServletException, IOException {
        byte[] body = request.getBody();
        // A missing body gives the reply "echo: ". Bytes that are not valid UTF-8 become
        // replacement characters.
        byte[] reply = ("echo: " + (body == null ? "" : new String(body, StandardCharsets.UTF_8)))
                .getBytes(StandardCharsets.UTF_8);
        // Cloned so the length written below does not alter the request's header array.
        byte[] header = request.getHeader().clone();
        // The last four bytes hold the body length: offset 36 in the 40-byte header.
        ByteBuffer.wrap(header).putInt(header.length - 4, reply.length);
        OutputStream out = response.getOutputStream();
        out.write(header);
        out.write(reply);
    }
}
