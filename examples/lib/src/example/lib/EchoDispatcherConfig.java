package example.lib;

import jeus.servlet.tcp.TCPDispatcherConfig;

/**
 * The message format of the example TCP listener (a server library: the server loads it by the tcp-listener's
 * dispatcher-config-class). A message is a 40-byte header, then the body:
 * <pre>
 *  0..15  context path, ASCII, padded with spaces or NULs (e.g. "/example")
 * 16..35  servlet path, likewise (e.g. "/tcpecho")
 * 36..39  body length, a big-endian int
 * </pre>
 * A client may send several messages on one connection.
 */
public class EchoDispatcherConfig extends TCPDispatcherConfig {
    /**
     * The class comment's table gives the layout: 0..15 context path, 16..35 servlet path, 36..39
     * body length.
     */
    public static final int HEADER_LENGTH = 40;
    public static final int SERVLET_PATH_OFFSET = 16;
    public static final int BODY_LENGTH_OFFSET = 36;

    public void init() {
    }

    public int getHeaderLength() {
        return HEADER_LENGTH;
    }

    public int getBodyLength(byte[] header) {
        // Reads header bytes 36..39, which the class comment gives as a big-endian int.
        return getInt(header, BODY_LENGTH_OFFSET);
    }

    public long getBodyLengthLong(byte[] header) {
        // Widened from the int length, so a body announced here never exceeds Integer.MAX_VALUE
        // bytes.
        return getBodyLength(header);
    }

    public String getContextPath(byte[] header) {
        return getString(header, 0, SERVLET_PATH_OFFSET);
    }

    public String getServletPath(byte[] header) {
        // Length 36 - 16 = 20 bytes, covering offsets 16..35.
        return getString(header, SERVLET_PATH_OFFSET, BODY_LENGTH_OFFSET - SERVLET_PATH_OFFSET);
    }

    public String getPathInfo(byte[] header) {
        return null;
    }

    public String getSessionId(byte[] header) {
        return null;
    }

    public boolean isPersistentConnection() {
        // True keeps the connection open after each reply, so one client can send several messages
        // on it.
        return true;
    }
}
