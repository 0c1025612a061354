/*
 * Reads one HTTP/2 connection from a non-blocking channel and turns its frames into requests for
 * worker threads. process() is a resumable state machine: it may write a 101 upgrade response,
 * checks the client connection preface, sends the server SETTINGS and a connection WINDOW_UPDATE,
 * then loops reading a 9-byte frame header and its payload into readBuffer, tracked by startOffset
 * and bufferedLength. Each frame is checked by checkFrame, bound to its stream, moved through the
 * stream state machine and dispatched by processFrame to per-type handlers that buffer header
 * blocks and bodies, decode HPACK, adjust flow-control windows and schedule Http2StreamSocket
 * work. Errors end in RST_STREAM for one stream, or GOAWAY or a socket close for the whole
 * connection. When the channel has nothing more to read, the current state is saved and process()
 * returns, so the next call resumes there.
 */
package jeus.servlet.connection.unified.http2;

import com.twitter.hpack.Decoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.unified.UnifiedConnector;
import jeus.servlet.connection.unified.UnifiedConnectorSocket;
import jeus.servlet.connection.unified.UnifiedConnectorTimeoutAction;
import jeus.servlet.engine.ErrorCodeAndMessage;
import jeus.servlet.engine.ProtocolVersion;
import jeus.servlet.engine.RequestHeader;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.descriptor.Http2Descriptor;
import jeus.servlet.engine.descriptor.HttpConnectionDescriptor;
import jeus.servlet.engine.io.Http2DataFrameInputStream;
import jeus.servlet.engine.io.ParsedServletInputStream;
import jeus.servlet.engine.io.ServletUnsynchronizedByteArrayOutputStream;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.util.base64.UrlBase64Encoder;
import jeus.util.cnet.NetUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

import static jeus.servlet.logger.message.JeusMessage_WebContainer0.*;

public class Http2ConnectionReader {
    private final static JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener.http");
    /**
     * Name of the HTTP/1.1 request header whose base64url-encoded SETTINGS payload
     * parseHttp2SettingsHeader takes.
     */
    public final static String HTTP2_SETTINGS_HEADER_NAME = "HTTP2-Settings";
    private final static UrlBase64Encoder urlBase64Encoder = new UrlBase64Encoder();

    /**
     * States of the reader, in connection order: optional 101 response, preface check (whole or
     * from "SM"), sending server SETTINGS, then alternating frame header and frame payload reads.
     */
    private enum State {
        STATE_101_RESPONSE,
        STATE_READ_PRI,
        STATE_READ_PRI_FROM_SM,
        STATE_SEND_SETTINGS,
        STATE_READ_FRAME_HEADER,
        STATE_READ_FRAME_PAYLOAD
    }

    /**
     * Written only in STATE_101_RESPONSE, for a cleartext upgrade, before the client preface is
     * read.
     */
    private final static byte[] HTTP2_UPGRADE_RESPONSE_FOR_PLAIN =
            "HTTP/1.1 101 Switching Protocols\r\nConnection: Upgrade\r\nUpgrade: h2c\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
    /**
     * The 24-byte client connection preface; compareClientConnectionPreface matches its tail
     * against buffered bytes.
     */
    private final static byte[] HTTP2_CLIENT_PRI =
            "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
    /**
     * Index of "SM" in HTTP2_CLIENT_PRI, so STATE_READ_PRI_FROM_SM expects 24 - 18 = 6 bytes.
     */
    private final static int PREFACE_SM_INDEX = 18;

    /**
     * When true, process() starts by sending a GOAWAY and a TCP FIN no longer closes the socket
     * from closeConnectionBecauseOfTcpFin.
     */
    private boolean needGracefulClose;
    /**
     * Server MAX_CONCURRENT_STREAMS, read once at construction; a frame that pushes the context's
     * stream count above it gets its stream refused.
     */
    private final int CONCURRENT_STREAMS_LIMIT_COUNT;
    private final NIOStreamHandler nioStreamHandler;
    private final UnifiedConnectorTimeoutAction unifiedConnectorTimeoutAction;
    private final UnifiedConnectorSocket socket;
    private final File bodySavingDirectory;
    private final ThreadPoolManager threadPoolManager;
    private final UnifiedConnector unifiedConnector;
    private final Http2ConnectionOutputStream http2ConnectionOutputStream;
    /**
     * Filled by processSettingsFrame from either the HTTP2-Settings header or SETTINGS frames,
     * then given to Http2Context and to each Http2StreamSocket.
     */
    private Http2Settings clientSettings /* after client settings frame exchanged */ = new Http2Settings();
    private final Http2Settings serverSettings;
    private final Http2Descriptor http2Descriptor;
    /**
     * 16393 bytes is a 9-byte frame header plus 16384 payload bytes; longer payloads are stored in
     * pieces by fillFramePayload.
     */
    private final byte[] readBuffer = new byte[16393];
    /**
     * Index in readBuffer of the first byte not yet consumed; startOffset + bufferedLength never
     * passes readBuffer.length.
     */
    private int startOffset;
    /**
     * Number of unconsumed bytes held from startOffset on.
     */
    private int bufferedLength;
    /**
     * Frame whose payload is still being read; kept so a later process() call can resume
     * STATE_READ_FRAME_PAYLOAD.
     */
    private Http2Frame currentFrame;
    /**
     * Starting state unless setUpgradeRequestInfo picks another; written back only when process()
     * returns to wait for data.
     */
    private State state = State.STATE_101_RESPONSE;
    /**
     * Highest odd stream id handed to a worker; used as the last stream id of a GOAWAY and to drop
     * later frames after one was sent.
     */
    private volatile int processedStreamId;
    /**
     * Set only for a cleartext upgrade; process() turns it into stream 1 in STATE_SEND_SETTINGS.
     */
    private RequestHeader requestHeaderForHttpUpgrade; // nullable
    private ParsedServletInputStream parsedServletInputStreamForHttpUpgrade; // nullable
    /**
     * One HPACK decoder for the whole connection, created on first use, since the dynamic table
     * spans every header block on the connection.
     */
    private Decoder decoder;
    /**
     * Next server push stream id; getPushStreamId hands out 2, 4, 6 and so on, and
     * getStreamFromFrame uses it as the bound for even ids.
     */
    private AtomicInteger pushStreamId = new AtomicInteger(2);
    private Http2Context http2Context;
    /**
     * Shared with Http2ConnectionOutputStream; this reader offers wakeups to it when the peer
     * grows a flow-control window.
     */
    private LinkedBlockingQueue<Http2Output> writeQueue;
    /**
     * Set by closeConnection when it sends a GOAWAY; process() then ignores frames on streams
     * newer than processedStreamId.
     */
    private boolean isGoAwaySent;

    /**
     * Takes the connector, body-saving directory and HTTP/2 descriptor from the socket; the cast
     * assumes the connector's descriptor is an HttpConnectionDescriptor.
     */
    public Http2ConnectionReader(Http2Settings serverSettings,
                                 NIOStreamHandler nioStreamHandler,
                                 UnifiedConnectorTimeoutAction unifiedConnectorTimeoutAction,
                                 UnifiedConnectorSocket socket,
                                 ThreadPoolManager threadPoolManager,
                                 LinkedBlockingQueue<Http2Output> writeQueue) {
        this.serverSettings = serverSettings;
        this.nioStreamHandler = nioStreamHandler;
        this.unifiedConnectorTimeoutAction = unifiedConnectorTimeoutAction;
        this.socket = socket;
        this.unifiedConnector = socket.getUnifiedConnector();
        this.threadPoolManager = threadPoolManager;
        this.bodySavingDirectory = socket.getBodySavingDirectory();
        this.writeQueue = writeQueue;
        // The same Http2Context is passed to the output stream, so reads and writes see one set of
        // streams and windows.
        this.http2Context = new Http2Context(serverSettings);
        this.http2ConnectionOutputStream = new Http2ConnectionOutputStream(nioStreamHandler, http2Context, writeQueue);
        final ConnectionDescriptor connDesc = unifiedConnector.getConnectionDescriptor();
        this.http2Descriptor = ((HttpConnectionDescriptor) connDesc).getHttp2Descriptor();
        this.CONCURRENT_STREAMS_LIMIT_COUNT = serverSettings.getSetting(Http2Settings.MAX_CONCURRENT_STREAMS);
    }

    /**
     * Decodes the base64url HTTP2-Settings value into a synthetic SETTINGS frame on stream 0 and
     * applies it through processSettingsFrame. A decode failure returns status 400 with a message;
     * an empty value becomes a zero-length frame, which applies no settings but still hands
     * clientSettings to the context. For example, an 8-character value decodes to 6 bytes, exactly
     * one identifier-value pair.
     */
    public ErrorCodeAndMessage parseHttp2SettingsHeader(String value) {
        Http2Frame settingsFrame;
        if (!value.isEmpty()) {
            // Twice the character count is more room than the decoded bytes need, since base64
            // yields three bytes per four characters.
            ServletUnsynchronizedByteArrayOutputStream outputStream = new ServletUnsynchronizedByteArrayOutputStream(value.length() * 2);
            int length;
            try {
                length = urlBase64Encoder.decode(value, outputStream);
            } catch (IOException e) {
                return new ErrorCodeAndMessage(400,
                        JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1850, new Object[]{value}));
            }
            // Frame length is the decoded byte count, so processSettingsFrame rejects it unless it
            // is a multiple of the pair length.
            settingsFrame = new Http2Frame(length, Http2Frame.Type.SETTINGS.value, 0, 0);
            settingsFrame.setPayload(outputStream.getAsSimpleByteBuffer().getBuf(), 0);
        } else {
            settingsFrame = new Http2Frame(0, Http2Frame.Type.SETTINGS.value, 0, 0);
        }

        return processSettingsFrame(settingsFrame);
    }

    /**
     * Compares the last length bytes of the preface with the bytes at startOffset. For length 24
     * index is 0 and the whole preface is matched; for length 6 index is 18, so only "SM\r\n\r\n"
     * is matched.
     */
    private boolean compareClientConnectionPreface(int length) {
        final int index = HTTP2_CLIENT_PRI.length - length;
        for (int i = 0; i < length; i++)
            if (readBuffer[startOffset + i] != HTTP2_CLIENT_PRI[index + i])
                return false;
        return true;
    }

    // return 0: required length not received yet. need retry read
    // return -1: fail
    private int fillFrameHeader(int headerLength) throws IOException {
        int startOffset = this.startOffset;
        int bufferedLength = this.bufferedLength;

        for (;;) {
            final int nextToRead = bufferedLength - headerLength;
            if (nextToRead >= 0) {
                if (logger.isLoggable(_1906_LEVEL))
                    logger.log(_1906_LEVEL, _1906, socket.hashCode(), headerLength, startOffset, bufferedLength);

                this.startOffset = startOffset;
                this.bufferedLength = bufferedLength;
                return headerLength;
            }

            // Reads always go after the last buffered byte, up to the end of readBuffer.
            int offsetToBeRead = startOffset + bufferedLength;
            final ByteBuffer byteBuffer = ByteBuffer.wrap(readBuffer, offsetToBeRead, readBuffer.length - offsetToBeRead);
            while (bufferedLength < headerLength) {
                final int bytesRead = nioStreamHandler.readFromChannel(byteBuffer);
                if (logger.isLoggable(_1905_LEVEL))
                    logger.log(_1905_LEVEL, _1905, socket.hashCode(), -nextToRead, bytesRead, byteBuffer.remaining());

                if (bytesRead == 0) {
                    // Space is left but the channel had no data, so the caller must wait for the
                    // next process() call.
                    if (byteBuffer.hasRemaining()) {
                        this.startOffset = startOffset;
                        this.bufferedLength = bufferedLength;
                        return 0;
                    }
                    // With no space left, startOffset + bufferedLength equals readBuffer.length,
                    // so compact() moves the unconsumed bytes to index 0 and leaves the position
                    // right after them, where the next read appends. For example, startOffset
                    // 16390 with 3 buffered bytes moves those 3 bytes to indexes 0 to 2.
                    byteBuffer.position(startOffset);
                    byteBuffer.compact();
                    startOffset = 0;
                    /* re-loop */
                } else if (bytesRead == -1) {
                    closeConnectionBecauseOfTcpFin(bufferedLength);
                    return -1;
                } else {
                    bufferedLength += bytesRead;
                }
            }
            /* re-loop */
        }
    }

    // return 0: required length not received yet. need retry read
    // return -1: fail
    private int fillFramePayload(int lengthToFill, FrameBufferer frameBufferer) throws IOException {
        // A zero-length payload needs no read; the caller then finds no remaining payload and
        // treats the frame as complete.
        if (lengthToFill == 0)
            return 0;

        int startOffset = this.startOffset;
        int bufferedLength = this.bufferedLength;

        for (;;) {
            final int remainedLength = bufferedLength - lengthToFill;
            if (remainedLength >= 0) {
                if (logger.isLoggable(_1940_LEVEL))
                    logger.log(_1940_LEVEL, _1940, socket.hashCode(), lengthToFill, startOffset, bufferedLength);

                ///////// this frame is completed here!
                frameBufferer.store(readBuffer, startOffset, lengthToFill);
                // Resetting to 0 when everything was consumed gives the next frame the whole
                // buffer, which avoids a compaction.
                if (remainedLength == 0) {
                    this.startOffset = 0;
                } else {
                    this.startOffset = startOffset + lengthToFill;
                }
                this.bufferedLength = remainedLength;
                return lengthToFill;
            }

            final int offsetToBeRead = startOffset + bufferedLength;
            final ByteBuffer byteBuffer = ByteBuffer.wrap(readBuffer, offsetToBeRead, readBuffer.length - offsetToBeRead);
            while (bufferedLength < lengthToFill) {
                final int bytesRead = nioStreamHandler.readFromChannel(byteBuffer);
                if (logger.isLoggable(_1905_LEVEL))
                    logger.log(_1905_LEVEL, _1905, socket.hashCode(), -remainedLength, bytesRead, byteBuffer.remaining());

                if (bytesRead == 0) {
                    if (byteBuffer.hasRemaining()) {
                        this.startOffset = startOffset;
                        this.bufferedLength = bufferedLength;
                        return 0;
                    }

                    frameBufferer.store(readBuffer, startOffset, bufferedLength);
                    this.startOffset = 0;
                    this.bufferedLength = 0;
                    return bufferedLength;
                } else if (bytesRead == -1) {
                    closeConnectionBecauseOfTcpFin(bufferedLength);
                    return -1;
                } else {
                    bufferedLength += bytesRead;
                }
            }
            /* re-loop */
        }
    }

    /**
     * Handles an end of stream from the peer according to where the reader was. During
     * STATE_READ_PRI or STATE_SEND_SETTINGS, or in the middle of any frame or other state, the
     * socket is closed without a GOAWAY; at a frame boundary with nothing buffered it is treated
     * as a normal end. With needGracefulClose set, only the preface and settings states close the
     * socket here.
     */
    private void closeConnectionBecauseOfTcpFin(int bufferedLength) {
        final State state = this.state;
        if (state == State.STATE_READ_PRI || state == State.STATE_SEND_SETTINGS) {
            if (logger.isLoggable(_1930_LEVEL))
                logger.log(_1930_LEVEL, _1930, socket);
            closeConnection(-1, false);
        } else if (state == State.STATE_READ_FRAME_HEADER && bufferedLength == 0) {
            // maybe graceful close
            if (logger.isLoggable(_1931_LEVEL))
                logger.log(_1931_LEVEL, _1931, socket);
            if (!needGracefulClose) {
                closeConnection(-1, false);
            }
        } else {
            if (!needGracefulClose) {
                // wrong close
                if (logger.isLoggable(_1902_LEVEL))
                    logger.log(_1902_LEVEL, _1902, socket);
                closeConnection(-1, false);
            }
        }
    }

    // return false: fail
    private boolean processFrame(Http2Frame http2Frame) throws IOException {
        final Http2Frame.Type frameType = http2Frame.getType();
        switch (frameType) {
            case DATA:
                if (!processDataFrame(http2Frame))
                    return false;
                break;
            case HEADERS:
                if (!processHeadersFrame(http2Frame))
                    return false;
                break;
            case PRIORITY:
                if (logger.isLoggable(_1935_LEVEL))
                    logger.log(_1935_LEVEL, _1935, socket, http2Frame);
                if (!processPriorityFrame(http2Frame))
                    return false;
                break;
            case RESET:
                if (!processResetStream(http2Frame))
                    return false;
                break;
            case SETTINGS:
                {
                    // An ack ends the wait armed in STATE_SEND_SETTINGS: the timeout action leaves
                    // that state and the handler leaves the selector's timeout check list.
                    if (FrameUtil.hasAck(http2Frame)) {
                        unifiedConnectorTimeoutAction.setState(3);
                        nioStreamHandler.getSelector().removeStreamHandlerFromTimeoutCheckList(nioStreamHandler);
                    } else {
                        // Any setting the client may not send ends the connection with a GOAWAY
                        // carrying that error code; otherwise the frame is acknowledged.
                        final ErrorCodeAndMessage errorCodeAndMessage = processSettingsFrame(http2Frame);
                        final int http2ErrorCode = errorCodeAndMessage.getHttp2Code();
                        if (http2ErrorCode > 0) {
                            // close connection in this case
                            if (logger.isLoggable(_1913_LEVEL))
                                logger.log(_1913_LEVEL, _1913, socket, errorCodeAndMessage.getMessage());
                            closeConnection(http2ErrorCode, true);
                            return false;
                        } else {
                            // send setting ack
                            nioStreamHandler.write(FrameUtil.CLIENT_SETTINGS_ACK_FRAME);
                            if (logger.isLoggable(_1966_LEVEL))
                                logger.log(_1966_LEVEL, _1966, socket);
                        }
                    }
                }
                break;
            case PUSH:
                // not expected
                break;
            case PING:
                if (!processPingFrame(http2Frame))
                    return false;
                break;
            case GOAWAY:
                if (!processGoAwayFrame(http2Frame))
                    return false;
                break;
            case WINDOW:
                if (!processWindowUpdateFrame(http2Frame))
                    return false;
                break;
            case CONTINUATION:
                // Failures inside processContinuationFrame already send their own GOAWAY or
                // RST_STREAM, so nothing is checked here.
                processContinuationFrame(http2Frame);
                break;
            default:
                if (logger.isLoggable(_1908_LEVEL))
                    logger.log(_1908_LEVEL, _1908, http2Frame, socket);
                // ignore undefined type of frame
                break;
        }

        // The stream was attached to the frame by getStreamFromFrame in process().
        final Http2Stream stream = http2Frame.getStream();
        if (stream != null && stream.isStateClosed()) {
            // close stream once it reached the closed state
            stream.closeStream(http2Context);
        }

        return true;
    }

    // return false: fail
    private boolean processDataFrame(Http2Frame http2Frame) throws IOException {
        final Http2Stream stream = http2Frame.getStream();

        // the receive window is reduced by every DATA frame, so send window updates if needed
        // even if the stream was already closed
        windowUpdateForDataFrame(http2Frame);

        if (stream.isStateClosed()) {
            // a stream could be closed without receiving END_STREAM flag when server or client sends RST_STREAM
            return true;
        }

        final DataFrameBufferer bufferer = stream.getDataFrameBufferer();
        // store DATA incoming
        final byte[] payload = http2Frame.getPayload();
        int offset = http2Frame.getPayloadOffset();
        int length = http2Frame.getPayloadLength();
        // The first payload byte is the pad length. For example, length 10 with pad length 3 keeps
        // 10 - 3 - 1 = 6 data bytes, starting one byte in.
        if (FrameUtil.hasPadding(http2Frame)) {
            int padLength = payload[0] & 0xFF;
            if (padLength >= length) {
                // padding as long as the frame payload or longer is a connection error of type PROTOCOL_ERROR
                closeConnection(FrameUtil.PROTOCOL_ERROR, true);
                return false;
            }
            ++offset;
            length = length - padLength - 1;
        }

        bufferer.store(payload, offset, length);

        if (FrameUtil.hasEndStream(http2Frame)) {
            stream.endStream(true);

            long contentLengthLong = stream.getContentLength();
            // Example: content-length 100 with 100 bytes buffered schedules the request; 90 bytes
            // resets only this stream and keeps the connection.
            if (contentLengthLong > 0) {
                final long bufferedLength = bufferer.getCurrentLength();
                if (contentLengthLong != bufferedLength) {
                    // must be closed with rst_stream with protocol error
                    resetStream(http2Frame.getStreamId(), FrameUtil.PROTOCOL_ERROR);
                    return true;
                }

                // to call next request
                scheduleToWorker(http2Frame);
            }

            bufferer.done(); // deallocate
        }

        return true;
    }

    /**
     * Stores a HEADERS block fragment for its stream, minus padding and priority fields, and on
     * END_HEADERS decodes it. A first HEADERS block holds the request headers; a later one holds
     * trailers, which must end the stream. Unknown or closed streams get RST_STREAM STREAM_CLOSED,
     * and the connection stays open.
     */
    private boolean processHeadersFrame(Http2Frame http2Frame) throws IOException {
        final Http2Stream stream = http2Frame.getStream();
        final int streamId = http2Frame.getStreamId();
        if (stream == null || stream.isStateClosed()) {
            // stream is unknown or already closed: STREAM_CLOSED
            resetStream(streamId, FrameUtil.STREAM_CLOSED);
            return true;
        }

        if (stream.isEndHeaders()) {
            // a second HEADERS frame (trailers) must end the stream
            if (!FrameUtil.hasEndStream(http2Frame)) {
                if (logger.isLoggable(_1924_LEVEL))
                    logger.log(_1924_LEVEL, _1924, socket, http2Frame);
                closeConnection(FrameUtil.PROTOCOL_ERROR, true);
                return false;
            }
            // Trailers continued by CONTINUATION frames leave the context inside a header block,
            // so checkFrame accepts only CONTINUATION next.
            if (!FrameUtil.hasEndHeaders(http2Frame)) {
                // still receiving CONTINUATION frame
                http2Context.endHeaders(false);
            }
        }

        final HeadersFrameBufferer bufferer = stream.getHeadersFrameBufferer();
        // store HEADERS
        final byte[] payload = http2Frame.getPayload();
        int offset = http2Frame.getPayloadOffset();
        int length = http2Frame.getPayloadLength();
        if (FrameUtil.hasPadding(http2Frame)) {
            int padLength = payload[0] & 0xFF;
            if (padLength >= length) {
                // padding as long as the frame payload or longer is a connection error of type PROTOCOL_ERROR
                closeConnection(FrameUtil.PROTOCOL_ERROR, true);
                return false;
            }
            ++offset;
            length = length - padLength - 1;
        }

        // The priority fields are a 4-byte word whose top bit is the exclusive flag and whose low
        // 31 bits are the stream it depends on, then one weight byte. For example, 0x80000003
        // means exclusive on stream 3.
        if (FrameUtil.hasPriority(http2Frame)) {
            ByteBuffer buf = ByteBuffer.wrap(payload, offset, length);
            final int exclusiveAndStreamId = buf.getInt();
            final boolean exclusive = (exclusiveAndStreamId & 0x80000000) == 0x80000000;
            final int dependsOnStreamId = exclusiveAndStreamId & 0x7FFFFFFF;
            final int weight = buf.get() & 0xFF;
            if (streamId == dependsOnStreamId) {
                if (logger.isLoggable(_1924_LEVEL))
                    logger.log(_1924_LEVEL, _1924, socket, http2Frame);

                closeConnection(FrameUtil.PROTOCOL_ERROR, true);
                return false;
            }

            Http2Priority priority = stream.getPriority();
            priority.setPriority(weight, dependsOnStreamId, exclusive);

            // stream dependency (4 bytes) and weight (1 byte)
            offset += 5;
            length -= 5;
        }

        bufferer.store(payload, offset, length);
        // Records whether this frame ends the stream, so a request without a body can be marked
        // finished below.
        stream.endStream(FrameUtil.hasEndStream(http2Frame));

        if (FrameUtil.hasEndHeaders(http2Frame)) {
            // START to decode headers
            http2Context.endHeaders(true);
            // Must be read before endHeaders(true), which would make every block look like
            // trailers.
            final boolean trailers = stream.isEndHeaders(); // the request's own headers came before: these are trailers
            stream.endHeaders(true);

            if (convertHttp2HeadersToHttp1(http2Frame, trailers)) {
                long contentLengthLong = stream.getContentLength();
                // A request without a positive content-length is scheduled as soon as its headers
                // are decoded, while one with a positive content-length waits for its body to end;
                // trailers end that body, so they schedule only in the positive case. For example,
                // a GET without content-length runs here, while a POST with content-length 100
                // runs after its last DATA frame or its trailers.
                if (trailers ? contentLengthLong > 0 : contentLengthLong <= 0) {
                    // requests with a positive content-length are scheduled when their body ends (last DATA frame or trailers)
                    scheduleToWorker(http2Frame);
                }
            }

            bufferer.done();
            if (stream.isEndStream()) {
                stream.getDataFrameBufferer().done(); // no DATA frame follows: the body ends here
            }
        } else {
            // still receiving CONTINUATION frame
            http2Context.endHeaders(false);
        }

        return true;
    }

    // return false: fail
    private boolean processPriorityFrame(Http2Frame http2Frame) {
        final int streamId = http2Frame.getStreamId();
        final byte[] payload = http2Frame.getPayload();
        final int payloadOffset = http2Frame.getPayloadOffset();
        final Http2Stream stream = http2Frame.getStream();

        final int exclusiveAndStreamId = NetUtil.readInt(payload, payloadOffset);
        final int weight = payload[payloadOffset + 4] & 0xFF;
        final boolean exclusive = (exclusiveAndStreamId & 0x80000000) == 0x80000000;
        final int dependsOnStreamId = exclusiveAndStreamId & 0x7FFFFFFF;

        if (streamId == dependsOnStreamId) {
            // a stream cannot depend on itself
            if (logger.isLoggable(_1924_LEVEL))
                logger.log(_1924_LEVEL, _1924, socket, http2Frame);
            closeConnection(FrameUtil.PROTOCOL_ERROR, true);
            return false;
        }
        final Http2Priority priority = stream.getPriority();
        priority.setPriority(weight, dependsOnStreamId, exclusive);
        return true;
    }

    /**
     * Closes the stream the client reset; a reset for a stream not in the context is ignored. The
     * error code in the payload is read only for logging.
     */
    private boolean processResetStream(Http2Frame http2Frame) {
        final int streamId = http2Frame.getStreamId();
        final Http2Stream stream = http2Frame.getStream();
        if (stream == null) {
            // it could happen
            return true;
        }

        stream.closeStream(http2Context);
        if (logger.isLoggable(_1952_LEVEL)) {
            final byte[] payload = http2Frame.getPayload();
            final int payloadOffset = http2Frame.getPayloadOffset();
            final int receivedErrorCode = NetUtil.readInt(payload, payloadOffset);
            logger.log(_1952_LEVEL, _1952, streamId, socket, receivedErrorCode);
        }
        return true;
    }

    /**
     * Answers with a frame made by makePongFrame from the received payload, which checkFrame holds
     * to 8 bytes on stream 0.
     */
    private boolean processPingFrame(Http2Frame http2Frame) throws IOException {
        nioStreamHandler.write(FrameUtil.makePongFrame(http2Frame.getPayload()));
        if (logger.isLoggable(_1934_LEVEL))
            logger.log(_1934_LEVEL, _1934, socket);
        return true;
    }

    /**
     * Parses 6-byte identifier-value pairs into the shared clientSettings and reports the first
     * failure. For example, an 18-byte payload holds 3 settings, while a 7-byte payload fails with
     * FRAME_SIZE_ERROR and status 400. Pairs before a failing one stay applied; the context is
     * updated only when every pair is accepted.
     */
    private ErrorCodeAndMessage processSettingsFrame(Http2Frame http2Frame) {
        final int payloadLength = http2Frame.getPayloadLength();
        // each setting is a 2-byte identifier followed by a 4-byte value
        if (payloadLength % Http2Settings.PAIR_LEN != 0) {
            return new ErrorCodeAndMessage(400, FrameUtil.FRAME_SIZE_ERROR, JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1851));
        }

        final byte[] payload = http2Frame.getPayload();
        final int payloadOffset = http2Frame.getPayloadOffset();
        final Http2Settings clientSettings = this.clientSettings;
        final int numOfSettings = payloadLength / Http2Settings.PAIR_LEN;
        int offset = payloadOffset;
        for (int i = 0; i < numOfSettings; i++) {
            final short id = NetUtil.readShort(payload, offset);
            offset += Http2Settings.ID_LEN;
            final int value = NetUtil.readInt(payload, offset);
            offset += Http2Settings.VALUE_LEN;
            final ErrorCodeAndMessage errorCodeAndMessage = clientSettings.setSetting(id, value);
            if (errorCodeAndMessage.getHttp2Code() > 0)
                return errorCodeAndMessage;
        }

        if (logger.isLoggable(_1967_LEVEL))
            logger.log(_1967_LEVEL, _1967, socket, clientSettings);

        http2Context.setClientSettings(clientSettings);
        return ErrorCodeAndMessage.OK;
    }

    /**
     * Only logs the peer's GOAWAY, as graceful when the error code is 0; the connection is not
     * closed here and the method always returns true.
     */
    private boolean processGoAwayFrame(Http2Frame http2Frame) {
        final byte[] payload = http2Frame.getPayload();
        final int payloadOffset = http2Frame.getPayloadOffset();
        // last stream id is read but not used
        NetUtil.readInt(payload, payloadOffset);
        final int receivedErrorCode = NetUtil.readInt(payload, payloadOffset + 4);
        if (receivedErrorCode == 0) {
            if (logger.isLoggable(_1942_LEVEL))
                logger.log(_1942_LEVEL, _1942, socket);
        } else if (logger.isLoggable(_1944_LEVEL)) {
            logger.log(_1944_LEVEL, _1944, receivedErrorCode, socket);
        }
        return true;
    }

    /**
     * Applies a WINDOW_UPDATE to the connection window (stream 0) or a stream window. A zero
     * increment is a connection error on stream 0 and a stream reset otherwise; an increment the
     * window cannot take is handled the same way with the error code from updateWindow. An update
     * for a stream missing from the context is accepted without effect.
     */
    private boolean processWindowUpdateFrame(Http2Frame http2Frame) throws IOException {
        final int streamId = http2Frame.getStreamId();
        // The top bit is reserved, so only the low 31 bits form the increment.
        final int windowIncrement = NetUtil.readInt(http2Frame.getPayload(), http2Frame.getPayloadOffset()) & 0x7FFFFFFF;
        if (windowIncrement < 1) {
            if (streamId == 0) {
                if (logger.isLoggable(_1911_LEVEL))
                    logger.log(_1911_LEVEL, _1911, socket, windowIncrement);
                closeConnection(FrameUtil.PROTOCOL_ERROR, true);
                return false;
            }
            if (logger.isLoggable(_1912_LEVEL))
                logger.log(_1912_LEVEL, _1912, socket, streamId, windowIncrement);
            resetStream(streamId, FrameUtil.PROTOCOL_ERROR);
        }

        if (logger.isLoggable(_1941_LEVEL))
            logger.log(_1941_LEVEL, _1941, new Object[]{socket, streamId, windowIncrement});

        final ErrorCodeAndMessage errorCodeAndMessage;
        if (streamId == 0) {
            errorCodeAndMessage = http2Context.updateWindow(windowIncrement);
        } else {
            final Http2Stream stream = http2Context.getStream(streamId);
            if (stream == null) {
                errorCodeAndMessage = ErrorCodeAndMessage.OK;
            } else {
                errorCodeAndMessage = stream.updateWindow(windowIncrement);
            }
        }

        final int http2Code = errorCodeAndMessage.getHttp2Code();
        if (http2Code > 0) {
            if (streamId == 0) {
                if (logger.isLoggable(_1918_LEVEL))
                    logger.log(_1918_LEVEL, _1918, socket, errorCodeAndMessage.getMessage());
                closeConnection(http2Code, true);
                return false;
            }
            if (logger.isLoggable(_1919_LEVEL))
                logger.log(_1919_LEVEL, _1919, socket, streamId, errorCodeAndMessage.getMessage());
            resetStream(streamId, http2Code);
        }

        // wake up writers waiting for window
        writeQueue.offer(new WakeupOutput.WindowUpdate(nioStreamHandler, streamId));
        return true;
    }

    /**
     * Appends a CONTINUATION fragment, which has no padding or priority fields, to its stream's
     * header block. On END_HEADERS it decodes and schedules exactly as processHeadersFrame does,
     * including the trailer rules. Frames for a closed stream are dropped.
     */
    private void processContinuationFrame(Http2Frame http2Frame) throws IOException {
        final Http2Stream stream = http2Frame.getStream();
        if (stream.isStateClosed())
            return;

        final HeadersFrameBufferer bufferer = stream.getHeadersFrameBufferer();
        final byte[] payload = http2Frame.getPayload();
        final int offset = http2Frame.getPayloadOffset();
        final int length = http2Frame.getPayloadLength();
        bufferer.store(payload, offset, length);

        if (FrameUtil.hasEndHeaders(http2Frame)) {
            http2Context.endHeaders(true);
            final boolean trailers = stream.isEndHeaders();
            stream.endHeaders(true);

            final Http2Stream http2Stream = http2Context.getStream(http2Frame.getStreamId());
            if (convertHttp2HeadersToHttp1(http2Frame, trailers)) {
                long contentLengthLong = http2Stream.getContentLength();
                if (trailers ? contentLengthLong > 0 : contentLengthLong <= 0) {
                    scheduleToWorker(http2Frame);
                }
            }

            bufferer.done();
            if (stream.isEndStream()) {
                stream.getDataFrameBufferer().done(); // no DATA frame follows: the body ends here
            }
        }
    }

    /**
     * Hands the stream to a worker with its DATA bufferer's input stream as the request body.
     */
    private void scheduleToWorker(Http2Frame http2Frame) throws IOException {
        final Http2Stream stream = http2Frame.getStream();
        final DataFrameBufferer frameBufferer = stream.getDataFrameBufferer();
        scheduleHttp2StreamSocket(frameBufferer.getInputStream(), stream);
    }

    /**
     * Schedules a server-pushed request; its body stream is ended at once, so a worker reading it
     * gets no bytes.
     */
    public void schedulePushRequest(Http2Stream pushStream) throws IOException {
        // a pushed request has no body
        final Http2DataFrameInputStream dummyInputStream = new Http2DataFrameInputStream();
        dummyInputStream.processEndStream();
        scheduleHttp2StreamSocket(dummyInputStream, pushStream);
    }

    /**
     * Builds the Http2StreamSocket a worker uses for one stream: the body stream is set on the
     * shared connection socket, the request header is tied to the new stream socket, and the
     * stream id is recorded before the socket is offered to the thread pool, so a later GOAWAY
     * names it as processed.
     */
    private void scheduleHttp2StreamSocket(InputStream inputStream, Http2Stream stream) throws IOException {
        final int streamId = stream.getStreamId();
        socket.setInputStream(inputStream);
        final Http2StreamSocket http2StreamSocket = new Http2StreamSocket(socket, clientSettings, serverSettings,
                streamId, http2ConnectionOutputStream, this);
        final RequestHeader requestHeader = stream.getRequestHeader();
        requestHeader.setRequestParsingDone(http2StreamSocket);
        http2StreamSocket.setRequestHeader(requestHeader);
        updateProcessedStreamId(streamId);
        threadPoolManager.offerRequestProcessor(http2StreamSocket);
    }

    /**
     * Keeps the highest odd stream id scheduled so far. For example, scheduling 5 and then 3
     * leaves 5; even push ids never change it.
     */
    private void updateProcessedStreamId(int streamId) {
        // only client-initiated (odd) streams are counted
        if (streamId % 2 == 0)
            return;
        final int processedStreamId = this.processedStreamId;
        if (streamId > processedStreamId) {
            this.processedStreamId = streamId;
        }
    }

    /**
     * Counts a DATA frame's whole payload, padding included, against the connection and stream
     * receive windows. Each updateReceiveWindow returns the increment to send back, or 0 when none
     * is due, and the connection update is written before the stream one. Empty DATA frames use no
     * window.
     */
    private void windowUpdateForDataFrame(Http2Frame frame) throws IOException {
        assert FrameUtil.isData(frame);
        final int payloadLength = frame.getPayloadLength();
        if (payloadLength == 0)
            return;

        // connection level
        int windowToSend = http2Context.updateReceiveWindow(payloadLength);
        if (windowToSend > 0) {
            http2ConnectionOutputStream.writeWindowUpdate(0, windowToSend);
        }

        // stream level
        final Http2Stream stream = frame.getStream();
        final int streamId = frame.getStreamId();
        windowToSend = stream.updateReceiveWindow(payloadLength);
        if (windowToSend > 0) {
            http2ConnectionOutputStream.writeWindowUpdate(streamId, windowToSend);
        }
    }

    /**
     * Decodes the stream's buffered header block with the shared HPACK decoder into its request
     * header, or into a throwaway header for trailers. Decoder errors are connection errors
     * because the shared table may now be out of step; a bad request or a trailer body-length
     * mismatch resets just the stream. Returns true only when the caller may schedule the request.
     */
    private boolean convertHttp2HeadersToHttp1(Http2Frame http2Frame, boolean trailers) throws IOException {
        final int streamId = http2Frame.getStreamId();
        final Http2Stream http2Stream = http2Frame.getStream();
        assert http2Stream != null;

        Decoder decoder = this.decoder;
        if (decoder == null) {
            // The decoder's limits come from the server's own MAX_HEADER_LIST_SIZE and
            // HEADER_TABLE_SIZE settings.
            decoder = new Decoder(serverSettings.getSetting(Http2Settings.MAX_HEADER_LIST_SIZE), serverSettings.getSetting(Http2Settings.HEADER_TABLE_SIZE));
            this.decoder = decoder;
        }

        final HeadersFrameBufferer headersFrameBufferer = http2Stream.getHeadersFrameBufferer();
        final InputStream inputStream = headersFrameBufferer.getInputStream();
        final HeaderListenerImpl headerListenerImpl;
        try {
            headerListenerImpl = new HeaderListenerImpl(trailers ? new RequestHeader() : http2Stream.getRequestHeader(), socket, streamId);
            decoder.decode(inputStream, headerListenerImpl);
        } catch (IOException | IllegalStateException e) {
            if (logger.isLoggable(_1928_LEVEL))
                logger.log(_1928_LEVEL, _1928, http2Frame, socket, e);
            closeConnection(FrameUtil.COMPRESSION_ERROR, true);
            return false;
        }
        // Ends the header block in the decoder after each block so the next block starts clean.
        decoder.endHeaderBlock();
        if (trailers) {
            // decoded for HPACK's table only; they end the body, which must be as long as its content-length
            final long contentLengthLong = http2Stream.getContentLength();
            if (contentLengthLong > 0 && contentLengthLong != http2Stream.getDataFrameBufferer().getCurrentLength()) {
                resetStream(streamId, FrameUtil.PROTOCOL_ERROR);
                return false;
            }
            return true;
        }

        // Checks the decoded request and finishes its setup; a non-zero HTTP/2 code from it resets
        // the stream.
        final ErrorCodeAndMessage errorCodeAndMessage = headerListenerImpl.validateAndDoRemainingActions();
        final int http2Code = errorCodeAndMessage.getHttp2Code();
        if (http2Code > 0) {
            if (logger.isLoggable(_1929_LEVEL))
                logger.log(_1929_LEVEL, _1929, socket, streamId, errorCodeAndMessage.getMessage());
            resetStream(http2Stream.getStreamId(), http2Code);
            return false;
        }
        return true;
    }

    /**
     * Marks the stream reset in the context before writing RST_STREAM with the given code to the
     * channel.
     */
    private void resetStream(int streamId, int errorCode) throws IOException {
        http2Context.resetStream(streamId);
        if (logger.isLoggable(_1938_LEVEL))
            logger.log(_1938_LEVEL, _1938, streamId);
        final byte[] resetStreamFrame = FrameUtil.makeResetStreamFrame(streamId, errorCode);
        nioStreamHandler.write(resetStreamFrame);
    }

    /**
     * Has two modes. With sendGoAwayFrame it writes a GOAWAY naming processedStreamId and
     * errorCode, sets isGoAwaySent and leaves the socket open; a write failure is only logged.
     * Without it, errorCode is not used: the context is cleaned up and the socket closed, ignoring
     * any close error.
     */
    private void closeConnection(int errorCode, boolean sendGoAwayFrame) {
        if (sendGoAwayFrame) {
            try {
                if (logger.isLoggable(_1926_LEVEL))
                    logger.log(_1926_LEVEL, _1926, processedStreamId);
                isGoAwaySent = true;
                nioStreamHandler.write(FrameUtil.makeGoAwayFrame(processedStreamId, errorCode));
            } catch (IOException e) {
                if (logger.isLoggable(_1910_LEVEL))
                    logger.log(_1910_LEVEL, _1910, socket);
            }
        } else {
            http2Context.cleanup();
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Entry point, resumed on each call from the saved state; every return in it yields null. It
     * runs frames until a read cannot complete, a GOAWAY is sent or the connection closes, and it
     * writes back this.state only when it has to wait for more data.
     */
    public Object process() throws IOException {
        if (socket.isClosed()) {
            // Assertion
            return null;
        }

        // With needGracefulClose set, pending reads are turned off and a GOAWAY with error code 0
        // names the last opened stream; if that write fails the socket is closed at once.
        if (needGracefulClose) {
            nioStreamHandler.setHasPendingRead(false);
            try {
                nioStreamHandler.write(FrameUtil.makeGoAwayFrame(http2Context.getOpenedLastStreamId(), 0));
            } catch (IOException e) {
                if (logger.isLoggable(_1910_LEVEL))
                    logger.log(_1910_LEVEL, _1910, socket, e);

                closeConnection(FrameUtil.NO_ERROR, false);
                return null;
            }
        }

        State state = this.state;
        for (;;) {
            if (logger.isLoggable(_1903_LEVEL))
                logger.log(_1903_LEVEL, _1903, socket.hashCode(), state, http2Context.getConcurrentStreamCount());
            Http2Frame currentFrame;
            int result;
            switch (state) {
                case STATE_READ_FRAME_HEADER:

                    // 9 is the fixed HTTP/2 frame header size.
                    result = fillFrameHeader(9);
                    if (result == 0){
                        this.state = state;
                        return null;
                    }
                    else if (result < 0) return null;

                    currentFrame = new Http2Frame(readBuffer, startOffset);
                    this.currentFrame = currentFrame;
                    // Only the header is consumed here; the payload bytes stay buffered for the
                    // payload state.
                    startOffset += 9;
                    bufferedLength -= 9;

                    if (logger.isLoggable(_1904_LEVEL))
                        logger.log(_1904_LEVEL, _1904, socket.hashCode(), currentFrame);

                    // A false result means checkFrame already sent a GOAWAY.
                    if (checkFrame(currentFrame) == false)
                        return null;

                    state = State.STATE_READ_FRAME_PAYLOAD;
                    /* fall through */
                case STATE_READ_FRAME_PAYLOAD:
                    assert this.currentFrame != null;
                    currentFrame = this.currentFrame;

                    Http2Stream stream = null;
                    int streamId = currentFrame.getStreamId();
                    // Stream 0 frames (SETTINGS, PING, GOAWAY, connection WINDOW_UPDATE) belong to
                    // no stream. On a resumed payload read the lookup runs again and finds the
                    // stream created the first time.
                    if (streamId != 0) {
                        stream = getStreamFromFrame(currentFrame);
                    }

                    // The frame's own bufferer tracks how much payload is still missing across
                    // process() calls.
                    final FramePayloadBufferer frameBufferer = currentFrame.getFramePayloadBufferer();
                    int lengthToFill = frameBufferer.getRemainingPayloadLength();
                    result = fillFramePayload(lengthToFill, frameBufferer);
                    if (result < 0) return null;

                    if (frameBufferer.getRemainingPayloadLength() > 0) {
                        this.state = state;
                        return null;
                    }

                    ////// This frame is received completely from here
                    if (stream != null) {
                        // Frame-driven stream state change; a connection error stops the reader
                        // after a GOAWAY, while a stream error resets just that stream and the
                        // frame is still dispatched below.
                        Http2Stream.Error error = stream.changeState(currentFrame, http2Context);
                        if (error.errorCode() > 0) {
                            if (error.isConnectionError()) {
                                closeConnection(error.errorCode(), true);
                                return null;
                            } else {
                                resetStream(streamId, error.errorCode());
                            }
                        }

                        // For example, with a limit of 100, the frame that makes the count 101
                        // gets its stream refused with REFUSED_STREAM.
                        final int streamCount = http2Context.getConcurrentStreamCount();
                        if (streamCount > CONCURRENT_STREAMS_LIMIT_COUNT ) {
                            if (logger.isLoggable(_1922_LEVEL))
                                logger.log(_1922_LEVEL, _1922, socket, streamId);
                            resetStream(streamId, FrameUtil.REFUSED_STREAM);
                        }
                    }

                    // After a GOAWAY, frames on newer streams end this call without being handled;
                    // stream 0 frames are still processed because 0 is never above
                    // processedStreamId. For example, with processedStreamId 7, a frame on stream
                    // 9 stops here while a PING goes on.
                    if (isGoAwaySent && streamId > processedStreamId) {
                        if (logger.isLoggable(_1937_LEVEL))
                            logger.log(_1937_LEVEL, _1937, currentFrame);
                        return null;
                    }

                    if (processFrame(currentFrame) == false) {
                        // some error occurs
                        return null;
                    }

                    // go to next frame
                    state = State.STATE_READ_FRAME_HEADER;
                    continue; // -> re-loop

                // Cleartext upgrade: the 101 response goes out before the preface is expected.
                case STATE_101_RESPONSE:
                    nioStreamHandler.write(HTTP2_UPGRADE_RESPONSE_FOR_PLAIN);
                    if (logger.isLoggable(_1965_LEVEL))
                        logger.log(_1965_LEVEL, _1965, socket);
                    state = State.STATE_READ_PRI;
                    /* fall through */
                case STATE_READ_PRI:
                case STATE_READ_PRI_FROM_SM:
                    // STATE_READ_PRI expects the whole client connection preface.
                    // STATE_READ_PRI_FROM_SM expects only the part from "SM" on,
                    // because "PRI * HTTP/2.0\r\n\r\n" was already consumed as an HTTP/1 request line.
                    int prefaceLength = HTTP2_CLIENT_PRI.length;
                    if (state == State.STATE_READ_PRI_FROM_SM) {
                        prefaceLength -= PREFACE_SM_INDEX;
                    }
                    // The preface is gathered with the same buffering as a frame header; on 0 the
                    // state is saved and reading resumes later.
                    result = fillFrameHeader(prefaceLength);
                    if (result <= 0) {
                        this.state = state;
                        return null;
                    }

                    // comparing first preface of client
                    if (compareClientConnectionPreface(prefaceLength) == false) {
                        if (logger.isLoggable(_1901_LEVEL))
                            logger.log(_1901_LEVEL, _1901, socket);
                        closeConnection(-1, false);
                        return null;
                    }
                    if (logger.isLoggable(_1964_LEVEL))
                        logger.log(_1964_LEVEL, _1964, socket);
                    startOffset += prefaceLength;
                    bufferedLength -= prefaceLength;
                    state = State.STATE_SEND_SETTINGS;
                    /* fall through */
                case STATE_SEND_SETTINGS:
                    // The server SETTINGS are sent once the preface is accepted, for every start
                    // state.
                    nioStreamHandler.write(serverSettings.getServerSettingsFrame());
                    if (logger.isLoggable(_1963_LEVEL))
                        logger.log(_1963_LEVEL, _1963, socket, serverSettings);

                    // wait for the client's SETTINGS ack within the settings timeout
                    unifiedConnectorTimeoutAction.setState(100);

                    final int settingsAckTimeout = http2Descriptor.getSettingsTimeout();
                    nioStreamHandler.getSelector().updateTimeoutOfStreamHandler(nioStreamHandler, settingsAckTimeout);

                    // The HTTP/1.1 upgrade request was already complete, so it becomes stream 1 in
                    // half-closed (remote) state, counts as an opened and concurrent stream, and
                    // is scheduled with its already parsed body.
                    if (requestHeaderForHttpUpgrade != null) {
                        // the HTTP/1.1 upgrade request becomes stream 1 with the HTTP/2.0 protocol
                        requestHeaderForHttpUpgrade.getProtocolBytes().setString(ProtocolVersion.HTTP20.getString());
                        Http2Stream firstStream = new Http2Stream(1 /*streamId*/, bodySavingDirectory);
                        firstStream.setState(Http2Stream.State.HALF_CLOSED_REMOTE);
                        firstStream.setRequestHeader(requestHeaderForHttpUpgrade);
                        http2Context.putStream(1/*streamId*/, firstStream);
                        http2Context.setOpenedLastStreamId(1);
                        http2Context.incConcurrentStreamCount();

                        scheduleHttp2StreamSocket(parsedServletInputStreamForHttpUpgrade, firstStream);
                    }

                    // Raises the connection receive window from the server's initial window size
                    // to the connection maximum. For example, a maximum of 1048576 and an initial
                    // size of 65535 send an increment of 983041; nothing is sent when the
                    // difference is not positive.
                    final int updateWindow = Http2Context.CONNECTION_LEVEL_MAX_RECEIVE_WINDOW_SIZE -
                            serverSettings.getSetting(Http2Settings.INITIAL_WINDOW_SIZE);
                    if (updateWindow > 0) {
                        nioStreamHandler.write(FrameUtil.makeWindowUpdateFrame(0, updateWindow));
                    }

                    state = State.STATE_READ_FRAME_HEADER;
                    continue; // -> re-loop
                default:
                    throw new IllegalStateException("internal code error");
            }
        }
    }

    /**
     * Checks a frame header before its payload is read, so a bad frame never fills the buffer. It
     * checks in order: size against the server's MAX_FRAME_SIZE, that only CONTINUATION may follow
     * an unfinished header block, then per-type rules on stream id and payload length. A failure
     * sends a GOAWAY and returns false.
     */
    private boolean checkFrame(Http2Frame frame) throws IOException {
        final int streamId = frame.getStreamId();
        final Http2Frame.Type type = frame.getType();
        final int payloadLength = frame.getPayloadLength();
        // The values 1 and 6 set below are the HTTP/2 PROTOCOL_ERROR and FRAME_SIZE_ERROR codes; 0
        // means the frame passed.
        int errorCode = 0;

        final int maxFrameSize = serverSettings.getSetting(Http2Settings.MAX_FRAME_SIZE);
        // currentFrame is the same frame here, since process() stores it before calling. Oversized
        // frames on a stream that are not HEADERS, CONTINUATION or SETTINGS get FRAME_SIZE_ERROR;
        // all other oversized frames get PROTOCOL_ERROR.
        if (payloadLength > maxFrameSize) {
            if (!FrameUtil.isContinuation(frame) && !FrameUtil.isHeaders(frame) && !FrameUtil.isSettings(frame)
                    && currentFrame.getStreamId() != 0) {
                closeConnection(FrameUtil.FRAME_SIZE_ERROR, true);
            } else {
                closeConnection(FrameUtil.PROTOCOL_ERROR, true);
            }
            return false;
        }

        // only CONTINUATION frames may follow a header block without END_HEADERS
        if (!http2Context.isEndHeaders() && !FrameUtil.isContinuation(frame)) {
            closeConnection(FrameUtil.PROTOCOL_ERROR, true);
            return false;
        }

        switch (type) {
            case DATA:
                if (streamId == 0) {
                    if (logger.isLoggable(_1936_LEVEL))
                        logger.log(_1936_LEVEL, _1936, socket);
                    errorCode = 1;
                }
                break;
            case HEADERS:
                if (streamId == 0) {
                    if (logger.isLoggable(_1920_LEVEL))
                        logger.log(_1920_LEVEL, _1920, socket);
                    errorCode = 1;
                    break;
                }
                // Even stream ids are server-initiated, so a client HEADERS frame may not open
                // one.
                if (streamId % 2 == 0) {
                    if (logger.isLoggable(_1923_LEVEL))
                        logger.log(_1923_LEVEL, _1923, socket, frame);
                    errorCode = 1;
                }
                break;
            case PRIORITY:
                if (streamId == 0) {
                    if (logger.isLoggable(_1954_LEVEL))
                        logger.log(_1954_LEVEL, _1954, frame, socket);
                    errorCode = 1;
                    break;
                }
                // PRIORITY carries exactly the 4-byte dependency and the 1-byte weight.
                if (payloadLength != 5) {
                    if (logger.isLoggable(_1957_LEVEL))
                        logger.log(_1957_LEVEL, _1957, frame, socket);
                    errorCode = 6;
                }
                break;
            case RESET:
                if (streamId == 0) {
                    if (logger.isLoggable(_1950_LEVEL))
                        logger.log(_1950_LEVEL, _1950, frame, socket);
                    errorCode = 1;
                    break;
                }
                // RST_STREAM carries only a 4-byte error code.
                if (frame.getPayloadLength() != 4) {
                    if (logger.isLoggable(_1951_LEVEL))
                        logger.log(_1951_LEVEL, _1951, frame, socket);
                    errorCode = 6;
                }
                break;
            case SETTINGS:
                if (streamId != 0) {
                    if (logger.isLoggable(_1915_LEVEL))
                        logger.log(_1915_LEVEL, _1915, socket, frame);
                    errorCode = 1;
                    break;
                }
                // A SETTINGS ack must be empty; an unacknowledged SETTINGS is checked for size in
                // processSettingsFrame.
                if (FrameUtil.hasAck(frame) && payloadLength != 0) {
                    if (logger.isLoggable(_1914_LEVEL))
                        logger.log(_1914_LEVEL, _1914, socket, frame);
                    errorCode = 6;
                }
                break;
            case PUSH:
                // clients must not send PUSH_PROMISE
                if (logger.isLoggable(_1933_LEVEL))
                    logger.log(_1933_LEVEL, _1933, socket, type);
                errorCode = 1;
                break;
            case PING:
                if (frame.getStreamId() != 0) {
                    if (logger.isLoggable(_1949_LEVEL))
                        logger.log(_1949_LEVEL, _1949, frame, socket);
                    errorCode = 1;
                    break;
                }
                // PING carries exactly 8 opaque bytes, which processPingFrame echoes.
                if (frame.getPayloadLength() != 8) {
                    if (logger.isLoggable(_1948_LEVEL))
                        logger.log(_1948_LEVEL, _1948, frame, socket);
                    errorCode = 6;
                }
                break;
            case GOAWAY:
                if (frame.getStreamId() != 0) {
                    if (logger.isLoggable(_1945_LEVEL))
                        logger.log(_1945_LEVEL, _1945, frame, socket);
                    errorCode = 1;
                    break;
                }
                // GOAWAY needs at least the last stream id and the error code; any further debug
                // bytes are allowed.
                if (frame.getPayloadLength() < 8) {
                    if (logger.isLoggable(_1943_LEVEL))
                        logger.log(_1943_LEVEL, _1943, frame, socket);
                    errorCode = 6;
                }
                break;
            case WINDOW:
                // WINDOW_UPDATE is allowed on stream 0 and on any stream; for example, a 0-byte
                // payload gives code 1, a 3-byte payload code 6.
                if (payloadLength == 0) {
                    if (logger.isLoggable(_1909_LEVEL))
                        logger.log(_1909_LEVEL, _1909, socket, type);
                    errorCode = 1;
                    break;
                }
                if (payloadLength != 4) {
                    if (logger.isLoggable(_1916_LEVEL))
                        logger.log(_1916_LEVEL, _1916, socket, payloadLength);
                    errorCode = 6;
                }
                break;
            case CONTINUATION:
                if (streamId == 0) {
                    if (logger.isLoggable(_1925_LEVEL))
                        logger.log(_1925_LEVEL, _1925, socket);
                    errorCode = 1;
                }
                // A CONTINUATION is only valid while a header block is still open.
                if (http2Context.isEndHeaders()) {
                    errorCode = 1;
                }
                break;
            // Unknown frame types pass here and are ignored by processFrame after their payload is
            // read.
            default:
                break;
        }

        if (errorCode > 0) {
            closeConnection(errorCode, true);
            return false;
        }
        return true;
    }

    /**
     * Picks the start state and must be called before the first process(), which reads it. Secure
     * connections expect the full preface without a 101; a cleartext connection without a request
     * header already consumed "PRI * HTTP/2.0\r\n\r\n" as an HTTP/1 request line, so only the part
     * from "SM" on is read; a cleartext upgrade request sends a 101 first and is kept to become
     * stream 1.
     */
    public void setUpgradeRequestInfo(RequestHeader requestHeader, ParsedServletInputStream parsedServletInputStream,
                                      boolean isSecure) {
        if (isSecure) {
            state = State.STATE_READ_PRI;
        } else if (requestHeader == null && !isSecure) {
            state = State.STATE_READ_PRI_FROM_SM;
        } else {
            state = State.STATE_101_RESPONSE;
            requestHeaderForHttpUpgrade = requestHeader;
            parsedServletInputStreamForHttpUpgrade = parsedServletInputStream;
        }
    }

    /**
     * Atomic, so concurrent callers each get a distinct even id: 2, then 4, then 6.
     */
    public int getPushStreamId() {
        return pushStreamId.getAndAdd(2);
    }

    /**
     * Finds or creates the stream for a frame and attaches it to the frame. Odd ids are compared
     * with the context's last opened client stream id and even ids with the next push id, and any
     * id above that bound opens a new stream. For example, with last opened id 5, a frame on 7
     * creates a stream and one on 3 is looked up; after pushes 2 and 4 the bound is 6, so 6 is
     * looked up and 8 is created.
     */
    private Http2Stream getStreamFromFrame(Http2Frame frame) throws IOException {
        final int streamId = frame.getStreamId();
        Http2Stream stream = null;
        final int lastStreamId;
        if (streamId % 2 == 1) {
            lastStreamId = http2Context.getOpenedLastStreamId();
        } else {
            lastStreamId = pushStreamId.get();
        }

        // a stream id beyond the last one opens a new stream
        if (streamId > lastStreamId) {
            stream = new Http2Stream(streamId, bodySavingDirectory);
            http2Context.putStream(streamId, stream);
        } else {
            stream = http2Context.getStream(streamId);
        }
        frame.setStream(stream);
        return stream;
    }
}
