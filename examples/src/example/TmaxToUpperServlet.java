package example;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;

import jeus.servlet.engine.io.TmaxHeader;
import jeus.servlet.engine.io.TmaxUtil;
import jeus.servlet.tcp.TmaxServlet;
import jeus.servlet.tcp.TmaxServletRequest;
import jeus.servlet.tcp.TmaxServletResponse;

/**
 * The Tmax service TOUPPER (reached through a tmax-connector): replies with the request data in upper case. The reply
 * header is the request's Tmax header with the reply message type and the reply data length (SVCILEN).
 */
@WebServlet("/TOUPPER")
public class TmaxToUpperServlet extends TmaxServlet {
    @Override
    public void service(TmaxServletRequest request, TmaxServletResponse response) throws ServletException, IOException {
        byte[] data = request.getBody();
        String text = data == null ? "" : new String(data, StandardCharsets.UTF_8);
        // Locale.ENGLISH keeps the result independent of the server's default locale.
        byte[] reply = text.toUpperCase(Locale.ENGLISH).getBytes(StandardCharsets.UTF_8);

        // Changed in place below; the class comment takes this array as the reply header.
        byte[] header = response.getTmaxHeader();
        // Only the header size tells the version 4 layout from version 3, and the offsets below
        // depend on it.
        TmaxHeader format = header.length == TmaxUtil.VER4_HEADER.TMAX_HEADER_SIZE() ? TmaxUtil.VER4_HEADER
                : TmaxUtil.VER3_HEADER;
        int msgtype = TmaxUtil.readInt(header, format.MSGTYPE_OFFSET());
        // Adding REPLY_START to the request's message type marks the message as the reply.
        TmaxUtil.writeInt(header, msgtype + TmaxHeader.REPLY_START, format.MSGTYPE_OFFSET());
        TmaxUtil.writeInt(header, reply.length, format.SVCILEN_OFFSET());
        response.getOutputStream().write(reply);
    }
}
