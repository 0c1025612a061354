/*
 * Receives each decoded HTTP/2 request header from the HPACK decoder through addHeader. It copies
 * :method, :path (split into URI and query string) and regular headers into the RequestHeader, and
 * checks the block against HTTP/2 request rules. Problems never throw: only the first is kept in
 * malformedError, and later ones are dropped. After the whole block is decoded, the caller invokes
 * validateAndDoRemainingActions, which returns that error or a missing-pseudo-header error, and
 * otherwise derives a host header from :authority. The flags are never reset, so one instance
 * serves a single header block of a single stream.
 */
package jeus.servlet.connection.unified.http2;

import com.twitter.hpack.HeaderListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.unified.UnifiedConnectorSocket;
import jeus.servlet.engine.ErrorCodeAndMessage;
import jeus.servlet.engine.RequestHeader;
import jeus.servlet.engine.WebServletRequest;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import org.apache.tomcat.util.buf.MessageBytes;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class HeaderListenerImpl implements HeaderListener {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener.http");

    /**
     * Exact byte spellings matched against decoded names by compareByteArrays; the match is
     * case-sensitive.
     */
    public static final byte[] PSEUDO_METHOD_HEADER_NAME_BYTES = ":method".getBytes();
    public static final byte[] PSEUDO_SCHEME_HEADER_NAME_BYTES = ":scheme".getBytes();
    public static final byte[] PSEUDO_PATH_HEADER_NAME_BYTES = ":path".getBytes();
    public static final byte[] PSEUDO_AUTHORITY_HEADER_NAME_BYTES = ":authority".getBytes();

    /**
     * Compared with the name after its byte-to-string conversion; any of these makes the request
     * malformed. Uppercase names are flagged separately, so only lowercase spellings need to be
     * listed.
     */
    private static final Set<String> CONNECTION_SPECIFIC_HEADER_FIELDS =
            new HashSet<String>(Arrays.asList("connection", "keep-alive", "proxy-connection", "transfer-encoding", "upgrade"));

    /**
     * The only value accepted for a te header, matched byte for byte, so "Trailers" or "trailers,
     * gzip" are rejected.
     */
    private static final byte[] TRAILERS_HEADER_VALUE_BYTES = "trailers".getBytes();

    private final RequestHeader requestHeader;
    private final UnifiedConnectorSocket socket;
    private final int streamId;

    /**
     * Copy of the last :authority value seen; being non-null also marks that one was received,
     * which is how a repeat is detected.
     */
    private byte[] authorityValue;
    /**
     * First validation failure in this block, or null; every check tests for null before
     * assigning, so the earliest cause is the one reported.
     */
    private ErrorCodeAndMessage malformedError;
    private boolean hasMethodPseudoHeader;
    private boolean hasSchemePseudoHeader;
    private boolean hasPathPseudoHeader;
    /**
     * Set by the first regular header; any pseudo-header arriving after it is flagged, which
     * enforces that pseudo-headers come first.
     */
    private boolean isRegularHeader;

    HeaderListenerImpl(RequestHeader requestHeader, UnifiedConnectorSocket socket, int streamId) {
        this.requestHeader = requestHeader;
        this.socket = socket;
        this.streamId = streamId;
    }

    /**
     * Called once per decoded field, in block order. A name starting with ':' is a pseudo-header;
     * name must hold at least one byte because name[0] is read unguarded. The sensitive flag is
     * not used.
     */
    public void addHeader(byte[] name, byte[] value, boolean sensitive) {
        if (name[0] == ':') {
            if (isRegularHeader && malformedError == null) {
                malformedError = new ErrorCodeAndMessage(0, FrameUtil.PROTOCOL_ERROR,
                        JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1974));
            }

            // On a repeated :method the first value stays and only the error is recorded.
            if (compareByteArrays(PSEUDO_METHOD_HEADER_NAME_BYTES, name)) {
                if (hasMethodPseudoHeader) {
                    if (malformedError == null) {
                        malformedError = new ErrorCodeAndMessage(0, FrameUtil.PROTOCOL_ERROR,
                                JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1955, new Object[]{":method"}));
                    }
                } else {
                    MessageBytes methodBytes = requestHeader.getMethodBytes();
                    methodBytes.setString(WebServletRequest.makeISOString(value, 0, value.length));
                    hasMethodPseudoHeader = true;
                }
            } else if (compareByteArrays(PSEUDO_SCHEME_HEADER_NAME_BYTES, name)) {
                if (hasSchemePseudoHeader) {
                    if (malformedError == null) {
                        malformedError = new ErrorCodeAndMessage(0, FrameUtil.PROTOCOL_ERROR,
                                JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1955, new Object[]{":scheme"}));
                    }
                } else {
                    // :scheme is tracked only for presence and duplication; its value is not
                    // stored anywhere.
                    hasSchemePseudoHeader = true;
                }
            } else if (compareByteArrays(PSEUDO_PATH_HEADER_NAME_BYTES, name)) {
                if (hasPathPseudoHeader && malformedError == null) {
                    malformedError = new ErrorCodeAndMessage(0, FrameUtil.PROTOCOL_ERROR,
                            JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1955, new Object[]{":path"}));
                }

                // Splits at the first '?': for "/a?b=1", queryIndicator is 2, the URI becomes "/a"
                // and the query string "b=1" (length 6 - 2 - 1 = 3). Without '?', the whole value
                // is the URI and the query string is left untouched.
                int queryIndicator = -1;
                for (int i = 0; i < value.length; i++) {
                    // value contains maybe '?' to separate request uri and query string.
                    if (value[i] == '?') {
                        queryIndicator = i;
                        break;
                    }
                }

                MessageBytes originalRequestURIBytes = requestHeader.getOriginalRequestURIBytes();
                if (queryIndicator < 0) {
                    originalRequestURIBytes.setString(WebServletRequest.makeISOString(value, 0, value.length));
                } else {
                    originalRequestURIBytes.setString(WebServletRequest.makeISOString(value, 0, queryIndicator));
                    requestHeader.getQueryStringBytes().setString(
                            WebServletRequest.makeISOString(value, queryIndicator + 1, value.length - queryIndicator - 1));
                }

                hasPathPseudoHeader = true;
            } else if (compareByteArrays(PSEUDO_AUTHORITY_HEADER_NAME_BYTES, name)) {
                if (authorityValue != null) {
                    // two or more authority header
                    if (malformedError == null) {
                        malformedError = new ErrorCodeAndMessage(0, FrameUtil.PROTOCOL_ERROR,
                                JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1955, new Object[]{":authority"}));
                    }
                }
                // A repeated :authority overwrites the stored copy, so the last value is the one
                // validation sees.
                authorityValue = Arrays.copyOf(value, value.length);
            } else {
                // Undefined headers also make malformed.
                if (malformedError == null) {
                    malformedError = new ErrorCodeAndMessage(0, FrameUtil.PROTOCOL_ERROR,
                            JeusMessageBundles.getMessage(
                                    JeusMessage_WebContainer0._1962,
                                    new Object[]{WebServletRequest.makeISOString(name, 0, name.length)}));
                }
            }

            // Logged with the socket's hash code and the stream id, so lines from concurrent
            // streams on one connection can be told apart.
            if (logger.isLoggable(JeusMessage_WebContainer0._1932_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1932_LEVEL,
                        JeusMessage_WebContainer0._1932,
                        socket.hashCode(),
                        streamId,
                        WebServletRequest.makeISOString(name, 0, name.length),
                        WebServletRequest.makeISOString(value, 0, value.length));
            }

        } else {
            //
            // regular headers
            //

            isRegularHeader = true;

            // Header field names MUST be converted to lowercase prior to their encoding in HTTP/2
            String nameStr = WebServletRequest.makeISOString(name, 0, name.length);
            // Any ASCII uppercase byte makes the block malformed; the header is still added below,
            // because errors surface only at validation.
            for (byte c : name) {
                if (c >= 'A' && c <= 'Z') {
                    if (malformedError == null) {
                        malformedError = new ErrorCodeAndMessage(0, FrameUtil.PROTOCOL_ERROR,
                                JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1956, new Object[]{nameStr}));
                    }
                }
            }

            // A request or response containing connection-specific header fields MUST be treated as malformed
            if (CONNECTION_SPECIFIC_HEADER_FIELDS.contains(nameStr) && malformedError == null) {
                malformedError = new ErrorCodeAndMessage(0,
                        FrameUtil.PROTOCOL_ERROR, JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1953, new Object[]{nameStr}));
            }

            // te is not in CONNECTION_SPECIFIC_HEADER_FIELDS, so it is checked here by its value
            // instead.
            if ("te".equals(nameStr)) {
                // The only exception to this is the TE header field, which MAY be present in an HTTP/2 request;
                // when it is, it MUST NOT contain any value other than "trailers".
                if (!compareByteArrays(TRAILERS_HEADER_VALUE_BYTES, value) && malformedError == null) {
                    malformedError = new ErrorCodeAndMessage(0, FrameUtil.PROTOCOL_ERROR,
                            JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1969, new Object[]{new String(value)}));
                }
            }

            // Added even when the block is already malformed; the recorded error decides the
            // outcome, not whether the header was stored.
            requestHeader.addHeader(nameStr, value, 0, value.length, false);

            if (logger.isLoggable(JeusMessage_WebContainer0._1932_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1932_LEVEL, JeusMessage_WebContainer0._1932,
                        socket.hashCode(), streamId, nameStr, WebServletRequest.makeISOString(value, 0, value.length));
            }
        }
    }

    /**
     * True only when both arrays have the same length and identical bytes; a length mismatch
     * returns early. Neither argument may be null.
     */
    private boolean compareByteArrays(byte[] bytes1, byte[] bytes2) {
        if (bytes1.length != bytes2.length) {
            return false;
        }

        for (int i = 0; i < bytes1.length; i++) {
            if (bytes1[i] != bytes2[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Call after the whole header block has been passed to addHeader. Check order decides which
     * error is returned: a recorded malformed error first, then a missing :method, :scheme or
     * :path in that order. Only a fully valid block reaches the host step and can return OK.
     */
    ErrorCodeAndMessage validateAndDoRemainingActions() {
        if (malformedError != null) {
            return malformedError;
        }

        // The :method, :scheme and :path pseudo-headers are all required.
        if (!hasMethodPseudoHeader) {
            return new ErrorCodeAndMessage(0, FrameUtil.PROTOCOL_ERROR,
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1960, new Object[]{":method"}));
        }

        if (!hasSchemePseudoHeader) {
            return new ErrorCodeAndMessage(0, FrameUtil.PROTOCOL_ERROR,
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1960, new Object[]{":scheme"}));
        }

        if (!hasPathPseudoHeader) {
            return new ErrorCodeAndMessage(0, FrameUtil.PROTOCOL_ERROR,
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1960, new Object[]{":path"}));
        }

        // Without a host header, the :authority value is used as host.
        String host = requestHeader.getHeader("host");
        // An explicit host header wins; :authority is used only when host is absent, and with
        // neither present no host is added.
        if (host == null) {
            if (authorityValue != null) {
                MessageBytes mb = MessageBytes.newInstance();
                mb.setBytes(authorityValue, 0, authorityValue.length);

                // An authority such as "u@h:80" carries userinfo, which is refused with a protocol
                // error instead of becoming the host.
                if (mb.indexOf("@") > -1) {
                    // authority header might be in use for storing username and password.
                    return new ErrorCodeAndMessage(0, FrameUtil.PROTOCOL_ERROR,
                            JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1961));
                }

                requestHeader.addHeader("host", mb, true);
            }
        }

        return ErrorCodeAndMessage.OK;
    }
}
