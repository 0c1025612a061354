/*
 * Part of the stand-in for the Tmax server (see TmaxPeer): the dispatcher configuration that tells JEUS's Tmax
 * connector how to read TmaxPeer's service calls. A Tmax connector names a jeus.servlet.tcp.TCPDispatcherConfig class
 * (dispatcher-config-class); with this one, the context path is the SUBTYPE field of the Tmax header, the servlet path
 * is "/" + the service name (SVCINAME) and the request body length is SVCILEN; a Tmax header carries no path info
 * and no session id.
 */
package tmax;

import jeus.servlet.tcp.TCPDispatcherConfig;

/**
 * Reads TmaxPeer's service call headers (Tmax 3.x or 4.0, told apart by the magic number).
 */
public class TmaxPeerDispatcherConfig extends TCPDispatcherConfig {

    public void init() {
    }

    /** The Tmax 3.x header length; the Tmax connector reads headers by the configured Tmax version. */
    public int getHeaderLength() {
        return TmaxPeer.V3_HEADER_SIZE;
    }

    public int getBodyLength(byte[] header) {
        return getInt(header, svcilenOffset(header));
    }

    public long getBodyLengthLong(byte[] header) {
        return getBodyLength(header);
    }

    public String getContextPath(byte[] header) {
        return getString(header, TmaxPeer.SUBTYPE_OFFSET, TmaxPeer.SUBTYPE_LENGTH + 1);
    }

    public String getServletPath(byte[] header) {
        int nameLength = isVersion4(header) ? TmaxPeer.V4_NAME_LENGTH : TmaxPeer.V3_NAME_LENGTH;
        return "/" + getString(header, TmaxPeer.SVCINAME_OFFSET, nameLength + 1);
    }

    public String getPathInfo(byte[] header) {
        return null;
    }

    public String getSessionId(byte[] header) {
        return null;
    }

    private boolean isVersion4(byte[] header) {
        return getInt(header, 0) == TmaxPeer.V4_MAGIC;
    }

    private int svcilenOffset(byte[] header) {
        return isVersion4(header) ? TmaxPeer.V4_SVCILEN_OFFSET : TmaxPeer.V3_SVCILEN_OFFSET;
    }
}
