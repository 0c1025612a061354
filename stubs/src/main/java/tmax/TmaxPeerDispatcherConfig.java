/*
 * Part of the stand-in for the Tmax server (see TmaxPeer): the dispatcher configuration that tells JEUS's Tmax
 * connector how to read TmaxPeer's service calls. A Tmax connector names a jeus.servlet.tcp.TCPDispatcherConfig class
 * (dispatcher-config-class); with this one, the context path is the SUBTYPE field of the Tmax header, the servlet path
 * is "/" + the service name (SVCINAME) and the request body length is SVCILEN; a Tmax header carries no path info
 * and no session id.
 */
package tmax;

import jeus.servlet.engine.io.TmaxHeader;
import jeus.servlet.engine.io.TmaxUtil;
import jeus.servlet.tcp.TCPDispatcherConfig;

/**
 * Reads TmaxPeer's service call headers (Tmax 3.x or 4.0, told apart by the magic number).
 */
public class TmaxPeerDispatcherConfig extends TCPDispatcherConfig {

    public void init() {
    }

    /** The Tmax 3.x header length; the Tmax connector reads headers by the configured Tmax version. */
    public int getHeaderLength() {
        return TmaxUtil.VER3_HEADER.TMAX_HEADER_SIZE();
    }

    public int getBodyLength(byte[] header) {
        return getInt(header, tmaxHeader(header).SVCILEN_OFFSET());
    }

    public long getBodyLengthLong(byte[] header) {
        return getBodyLength(header);
    }

    public String getContextPath(byte[] header) {
        TmaxHeader tmaxHeader = tmaxHeader(header);
        return getString(header, tmaxHeader.SUBTYPE_OFFSET(), tmaxHeader.TMAX_SUBTYPE_LENGTH() + 1);
    }

    public String getServletPath(byte[] header) {
        TmaxHeader tmaxHeader = tmaxHeader(header);
        return "/" + getString(header, tmaxHeader.SVCINAME_OFFSET(), tmaxHeader.TMAX_NAME_LENGTH() + 1);
    }

    public String getPathInfo(byte[] header) {
        return null;
    }

    public String getSessionId(byte[] header) {
        return null;
    }

    private TmaxHeader tmaxHeader(byte[] header) {
        return getInt(header, 0) == TmaxUtil.VER4_HEADER.MAGIC_NUMBER() ? TmaxUtil.VER4_HEADER : TmaxUtil.VER3_HEADER;
    }
}
