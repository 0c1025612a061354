/*
 * Runs the end-of-response steps for TCP servlet requests. beforeFinish resets parsed request
 * input for the next request. For unified-connector sockets it also marks the socket and records
 * whether the connection should stay open. afterFinish then either closes the socket, gives it to
 * the thread pool, or returns it to its NIO stream handler. isKeepAliveBeforeFinish carries the
 * keep-alive decision from beforeFinish to afterFinish, so beforeFinish must run first.
 */
package jeus.servlet.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.unified.UnifiedConnectorSocket;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.io.EmulatedBlockingOutputStream;
import jeus.servlet.engine.io.ParsedServletInputStream;
import jeus.servlet.engine.io.WebServerOutputStream;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.logging.JeusLogger;

public class TCPServletResponseImpl extends TCPServletResponse {

    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener.tcp");
    private final TCPDispatcherConfig config;

    /**
     * Written only in beforeFinish, and only for unified-connector sockets. It is read by
     * afterFinish's keep-alive branch and is false until first set.
     */
    private boolean isKeepAliveBeforeFinish;

    public TCPServletResponseImpl(WebContainerManager webContainerMngr, WebServerOutputStream out,
                                  TCPDispatcherConfig config) {
        super(webContainerMngr, out);
        this.config = config;
    }

    @Override
    protected void beforeFinish() {
        HttpServletRequestImpl request = this.request;
        if (logger.isLoggable(JeusMessage_WebContainer0._1750_LEVEL)) {
            logger.log(JeusMessage_WebContainer0._1750_LEVEL, JeusMessage_WebContainer0._1750,
                    request.getRequestHeader().hashCode());
        }

        InputStream realInputStream = request.getInputStreamInternal().getInputStream();
        // Only parsed input streams are reset; other stream types are left as they are.
        if (realInputStream instanceof ParsedServletInputStream) {
            ParsedServletInputStream requestBufferedInputStream = (ParsedServletInputStream) realInputStream;
            requestBufferedInputStream.prepareForNextRequest();
        }

        Socket requestSocket = request.getSocket();
        // Sockets other than unified-connector ones need no further handling. afterFinish likewise
        // returns early for them.
        if (!(requestSocket instanceof UnifiedConnectorSocket)) {
            return;
        }

        final UnifiedConnectorSocket socket = (UnifiedConnectorSocket) requestSocket;
        socket.setBeforeResponseFinished();
        // Releases the worker-thread claim so afterFinish can decide who handles the socket next.
        if (socket.isUsingByWorkerThread()) socket.setUsingByWorkerThread(false);

        // Keeps the connection unless the response must close it and the config does not force
        // persistence. For example, isCloseOnExit true with isPersistentConnection false gives
        // false; either one flipped gives true.
        isKeepAliveBeforeFinish = !this.isCloseOnExit() || config.isPersistentConnection();
    }

    @Override
    protected void afterFinish() {
        HttpServletRequestImpl request = this.request;
        Socket requestSocket = request.getSocket();
        if (!(requestSocket instanceof UnifiedConnectorSocket)) {
            return;
        }

        if (logger.isLoggable(JeusMessage_WebContainer0._1751_LEVEL)) {
            logger.log(JeusMessage_WebContainer0._1751_LEVEL, JeusMessage_WebContainer0._1751,
                    request.getRequestHeader().hashCode());
        }

        final UnifiedConnectorSocket socket = (UnifiedConnectorSocket) requestSocket;
        int state = socket.checkIfCloseSocketOrScheduleSocketByWorker();
        // 4: the socket is to be closed, 5: the socket is to be handed to a worker
        if (state == 4) {
            if (logger.isLoggable(JeusMessage_WebContainer0._1752_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1752_LEVEL, JeusMessage_WebContainer0._1752, socket.toString());
            }
            // A failure while closing is ignored, since the socket is dropped either way.
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return;
        } else if (state == 5) {
            // The socket is marked initialized before it is queued, so the processor that takes it
            // sees that state.
            socket.setInitialized();
            request.getThreadPoolManager().offerRequestProcessor(socket);
            return;
        }

        // The cast fails with ClassCastException if the main handler is not an NIOStreamHandler.
        NIOStreamHandler mainStreamHandler = (NIOStreamHandler) socket.getMainStreamHandler();
        boolean needSetOPRead = true;
        // When a handler exchange is pending, an emulated blocking output stream is pointed back
        // at the main handler, and read interest is still re-armed below.
        if (socket.isNeedStreamHandlerExchange()) {
            OutputStream outputStream = socket.getOutputStream();
            if (outputStream instanceof EmulatedBlockingOutputStream) {
                EmulatedBlockingOutputStream emulatedBlockingOutputStream = (EmulatedBlockingOutputStream) outputStream;
                emulatedBlockingOutputStream.changeStreamHandler(mainStreamHandler);
            }
        } else if (isKeepAliveBeforeFinish) {
            // The notification time is refreshed only on a registered handler. Any failure is
            // swallowed so that it cannot stop the socket being released.
            if (mainStreamHandler.isRegistered()) {
                try {
                    mainStreamHandler.updateLastNotifiedTime();
                } catch (Throwable th) {
                }
            }
            socket.setAfterResponseFinished();
        } else {
            // Without keep-alive, the handler is not told processing is done, so no further read
            // is requested on this connection.
            needSetOPRead = false;
            socket.setAfterResponseFinished();
        }

        if(needSetOPRead) mainStreamHandler.notifyMessageProcessDone();
    }
}
