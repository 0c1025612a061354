/*
 * Reads the fixed-size WJP header from a nonblocking WebtoB connection and then acts on it.
 * createContentReader stores the stream handler, and readMessage needs it, so it must run first.
 * readMessage fills the per-socket header buffer, first from the buffered input stream and then
 * from the channel, and returns the socket info only once the header is complete. receiveContent
 * takes that socket info as its attachment and parses the header. It answers pings with pongs,
 * ends the connection on WebtoB system messages, and otherwise removes read interest and hands the
 * socket to a request processor. A failed read or parse destroys the socket and asks the thread
 * pool manager for a new connection.
 */
package jeus.servlet.engine;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReader;
import jeus.io.handler.StreamContentReceiver;
import jeus.io.handler.StreamContentWriter;
import jeus.io.handler.TimeoutAction;
import jeus.io.impl.StreamHandlerImpl;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.io.impl.nio.handler.ReadResult;
import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.unified.UnifiedConnectorDummyWriter;
import jeus.servlet.engine.io.WebtoBBufferedInputStream;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

/**
 * This class parses messages received from Webtob and processes them accordingly.
 */
public class WJPMessageHeaderReceiver implements StreamContentReceiver, StreamContentReader,
        StreamContentHandlerCreator {
    private static final JeusLogger logger =
            ServletLoggers.getLogger("jeus.servlet.threadpool.webtob");
    private final WebtoBThreadPoolManager threadPoolManager;
    private final int uniqueSequence;
    private NIOStreamHandler streamHandler;
    /**
     * Counts the pings still to pass before a pong carries JEUS information; it starts at 0, so
     * the first pong carries it. With wjpConnectionNum 3 it goes 3, 2, 1, 0, so every fourth pong
     * carries it.
     */
    private int sendJeusInformationThreshold;

    public WJPMessageHeaderReceiver(WebtoBThreadPoolManager threadPoolManager) {
        this.threadPoolManager = threadPoolManager;
        uniqueSequence = threadPoolManager.getWjpStreamHandlerUniqueSequence();
    }

    public Object readMessage() throws Exception {
        // Works on a local copy of the handler that createContentReader set; it is null if that
        // method has not run yet.
        NIOStreamHandler streamHandler = this.streamHandler;
        // Nothing to do unless read interest is set.
        if ((streamHandler.getInterestEvents() & 1) == 0) {
            return null;
        }
        // A handler that is no longer registered yields null, so nothing is dispatched for it.
        if (!streamHandler.isRegistered()) {
            return null;
        }

        WebtoBSocketInfo socketInfo =
                (WebtoBSocketInfo) streamHandler.attachment();
        WebtoBBufferedInputStream webtoBBufferedInputStream =
                socketInfo.getWebtoBBufferedInputStream();
        ByteBuffer wjpHeaderByteBuffer = socketInfo.getWJPHeaderByteBuffer();
        // After this call the header buffer may already be full, and then the channel is not read
        // at all.
        webtoBBufferedInputStream.fillWJPHeader(wjpHeaderByteBuffer);

        try {
            if (wjpHeaderByteBuffer.hasRemaining()) {
                ByteBuffer byteBuffer = webtoBBufferedInputStream.getAsByteBuffer();
                while (wjpHeaderByteBuffer.hasRemaining()) {
                    // Reads into the stream's own buffer rather than the header buffer, so bytes
                    // that arrive after the header stay in that stream buffer.
                    ReadResult readResult =
                            streamHandler.readFromChannel(byteBuffer);
                    int read = readResult.getBytesRead();

                    if (read > 0) {
                        // For example, with 10 header bytes missing and 25 bytes read, only 10 are
                        // copied: after flip the limit is cut to 10. updateBufferIndex then gets
                        // position 10 and the saved limit 25.
                        int headerLengthToRead = Math.min(wjpHeaderByteBuffer.remaining(), read);
                        byteBuffer.flip();
                        int limit = byteBuffer.limit();
                        byteBuffer.limit(headerLengthToRead);
                        wjpHeaderByteBuffer.put(byteBuffer);
                        webtoBBufferedInputStream.updateBufferIndex(byteBuffer.position(), limit);
                        if (wjpHeaderByteBuffer.hasRemaining()) {
                            // The buffer is cleared only while the header is still incomplete;
                            // once it is full, the leftover bytes past the header keep their
                            // indexes.
                            byteBuffer.clear();
                        }
                    } else if (read == 0) {
                        // No bytes available right now: return null and keep the partial header in
                        // its buffer, so the next call goes on from there.
                        return null;
                    } else {
                        // A negative count means the peer closed the stream; the catch below
                        // treats this like any other read failure.
                        throw new EOFException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3352,
                                new Object[]{socketInfo}));
                    }
                }
            }
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3351_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3351_LEVEL,
                        JeusMessage_WebContainer2._3351, socketInfo, e);
            }
            // Every failure destroys the socket and requests a replacement with the same
            // connection id and svri.
            socketInfo.destroy();
            threadPoolManager.requestNewConnection(socketInfo.getConnectionId(),
                    socketInfo.getSvri());
            return null;
        }
        return socketInfo;
    }

    public void receiveContent(Object attachment, StreamHandlerImpl streamHandler,
                               byte[] headerBuf) {
        WebtoBSocketInfo socketInfo = (WebtoBSocketInfo) attachment;
        ByteBuffer wjpHeaderByteBuffer = socketInfo.getWJPHeaderByteBuffer();
        // Clearing sets position 0 and limit to capacity, so readMessage's next header starts from
        // an empty buffer and the ping branch writes the whole buffer.
        wjpHeaderByteBuffer.clear();
        // The headerBuf argument is ignored; the socket's own header array is parsed instead.
        headerBuf = socketInfo.getWJPHeaderBuffer();

        try {
            WJPHeader wjpHeader = threadPoolManager.createWJPHeader();

            wjpHeader.parseHeader(headerBuf, threadPoolManager.isLongTypeLengthBodySupported());
            if (wjpHeader.isPing()) { // Handle Ping/Pong message

                if (logger.isLoggable(JeusMessage_WebContainer2._3365_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3365_LEVEL,
                            JeusMessage_WebContainer2._3365, socketInfo);
                }

                // Information is sent only when the countdown has reached zero; otherwise the
                // countdown drops by one.
                boolean sendJeusInformation = (sendJeusInformationThreshold == 0);
                if (!sendJeusInformation) {
                    --sendJeusInformationThreshold;
                }

                byte[] newHeader = wjpHeader.makePongMessage(headerBuf, sendJeusInformation);
                // Comparing references tells whether makePongMessage returned the header array
                // itself or a new one.
                if (headerBuf == newHeader) {
                    // Use wjpHeaderByteBuffer to return Pong message.
                    streamHandler.write(wjpHeaderByteBuffer);
                    // The write moves the buffer's position forward, so it is cleared again before
                    // the next header is read.
                    wjpHeaderByteBuffer.clear();
                } else {
                    // A different header was made for the Pong message; write it instead.
                    streamHandler.write(ByteBuffer.wrap(newHeader));
                }

                if (sendJeusInformation) {
                    // Restarts the countdown from the configured WJP connection count.
                    sendJeusInformationThreshold = threadPoolManager.
                            getConnectionDescriptor().
                            getThreadPoolDescriptor().
                            getWjpConnectionNum();
                }
                return;
            } else if (wjpHeader.isSystemMessage()) {
                // Handle system messages originated by WebtoB

                if (wjpHeader.isWebtoBShutdown()) {

                    if (logger.isLoggable(JeusMessage_WebContainer2._3362_LEVEL)) {
                        logger.log(JeusMessage_WebContainer2._3362_LEVEL,
                                JeusMessage_WebContainer2._3362, socketInfo);
                    }

                    reconnect(socketInfo);
                    return;
                } else if (wjpHeader.isClientClosed()) {

                    if (logger.isLoggable(JeusMessage_WebContainer2._3363_LEVEL)) {
                        logger.log(JeusMessage_WebContainer2._3363_LEVEL,
                                JeusMessage_WebContainer2._3363, socketInfo);
                    }

                    reconnect(socketInfo);
                    return;
                } else if (wjpHeader.isUnregisterReply()) {
                    // An unregister reply only destroys the socket; unlike shutdown or client
                    // close, no new connection is requested.
                    socketInfo.destroy();
                    return;
                } else if (wjpHeader.isSuspendReply()) {

                    // Ignore suspend reply
                    wjpHeaderByteBuffer.clear();
                }

                return;
            }

            // Invoke service invocation. Remove read interest.
            streamHandler.deregister(false);

            // The socket switches to blocking-mode emulation on the same selector, and its header
            // is set before it is offered, so the request processor gets a socket that already
            // carries the header.
            WebtoBNonblockingSocket socket =
                    (WebtoBNonblockingSocket) socketInfo.getSocket();

            socket.registerBlockingModeEmulationStreamHandler(streamHandler.getSelector());
            socketInfo.setCurrentWJPHeader(wjpHeader);
            threadPoolManager.offerRequestProcessor(socket);
        } catch (Throwable e) {
            // Close connection
            if (logger.isLoggable(JeusMessage_WebContainer2._3353_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3353_LEVEL,
                        JeusMessage_WebContainer2._3353, socketInfo, e);
            }

            // Any Throwable, including an Error, clears the header buffer and replaces the
            // connection.
            wjpHeaderByteBuffer.clear();
            reconnect(socketInfo);
        }
    }

    /**
     * Destroys the socket, then requests a new connection under the same connection id and svri.
     */
    private void reconnect(WebtoBSocketInfo socketInfo) {
        socketInfo.destroy();
        threadPoolManager.requestNewConnection(socketInfo.getConnectionId(), socketInfo.getSvri());
    }

    public void receiveException(Exception e, StreamHandlerImpl reader) {

    }

    public void writeDone() {
        // Ignore writeDone
    }

    /**
     * Must be called before readMessage, because it supplies the handler that readMessage uses; it
     * also returns this object as the reader.
     */
    public StreamContentReader createContentReader(StreamHandlerImpl endpoint, int selectorType) throws IOException {
        this.streamHandler = (NIOStreamHandler) endpoint;
        return this;
    }

    /**
     * Each call returns a new UnifiedConnectorDummyWriter.
     */
    public StreamContentWriter createContentWriter(int selectorType, StreamHandlerImpl endpoint) {
        return new UnifiedConnectorDummyWriter();
    }

    public TimeoutAction createTimeoutAction() {
        return new WJPConnectionTimeoutAction(threadPoolManager);
    }

    public ByteBuffer createByteBuffer(int size) {
        return ByteBuffer.allocate(size);
    }

    public int getUniqueSequence() {
        return 0;
    }

    public Object getPiggybackData(byte[] readContent) throws IOException {
        return null;
    }

    public void eventOccurred(NIOStreamHandler.SELECTION_KEY_EVENT event) {

    }

    public void close() {

    }
}
