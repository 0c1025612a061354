/*
 * Runs connection bookkeeping around the end of a response on the container's connector sockets.
 * beforeFinish resets a parsed request stream for the next request on the connection, releases a
 * unified socket from its worker thread and records whether the output stream is keep-alive.
 * afterFinish then asks the socket what happens next: close it, hand it straight to the thread
 * pool, or keep it on its main stream handler. The keep-alive flag links the two hooks, so
 * beforeFinish must run before afterFinish on the same response.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import jeus.io.handler.TimeoutAction;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.unified.RequestHeaderSocket;
import jeus.servlet.connection.unified.UnifiedConnectorSocket;
import jeus.servlet.connection.unified.UnifiedConnectorTimeoutAction;
import jeus.servlet.engine.io.EmulatedBlockingOutputStream;
import jeus.servlet.engine.io.ParsedServletInputStream;
import jeus.servlet.engine.io.WebServerOutputStream;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.logging.JeusLogger;

/**
 * The Class WebServletResponse.
 */
public class WebServletResponse extends HttpServletResponseImpl {

    /**
     * The Constant logger.
     */
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener.http");

    /**
     * Written only in beforeFinish and read only in afterFinish; when the socket is not a
     * UnifiedConnectorSocket it is never written, and afterFinish returns before reading it.
     */
    private boolean isKeepAliveBeforeFinish;

    /**
     * Instantiates a new web servlet response.
     *
     * @param webContainerMngr
     *            the web container mngr
     * @param out
     *            the out
     */
    public WebServletResponse(WebContainerManager webContainerMngr, WebServerOutputStream out) {
        super(webContainerMngr, out);
    }

    protected void beforeFinish() {
        HttpServletRequestImpl request = this.request;
        if (logger.isLoggable(JeusMessage_WebContainer0._1650_LEVEL)) {
            logger.log(JeusMessage_WebContainer0._1650_LEVEL, JeusMessage_WebContainer0._1650, request.getRequestHeader().hashCode());
        }

        // prepare the parsed input stream for the next request on this connection
        InputStream realInputStream = request.getInputStreamInternal().getInputStream();
        // Any other stream type is left as it is.
        if (realInputStream instanceof ParsedServletInputStream) {
            ParsedServletInputStream requestBufferedInputStream = (ParsedServletInputStream) realInputStream;
            requestBufferedInputStream.prepareForNextRequest();
        }

        Socket requestSocket = request.getSocket();
        // Sockets of other types need no connector bookkeeping, so the method stops after the
        // stream reset.
        if (!(requestSocket instanceof UnifiedConnectorSocket)) {
            return;
        }
        UnifiedConnectorSocket socket = (UnifiedConnectorSocket) requestSocket;
        // Marks the socket first, then drops the worker-thread claim, so later socket checks see
        // both changes.
        socket.setBeforeResponseFinished();
        if (socket.isUsingByWorkerThread()) {
            socket.setUsingByWorkerThread(false);
        }

        // Clears the header the socket held for this request.
        if (socket instanceof RequestHeaderSocket) {
            ((RequestHeaderSocket) socket).setRequestHeader(null);
        }

        // Saved after the socket bookkeeping; afterFinish uses it to choose its keep-alive branch.
        this.isKeepAliveBeforeFinish = out.isKeepAlive();
    }

    protected void afterFinish() {
        HttpServletRequestImpl request = this.request;
        Socket requestSocket = request.getSocket();
        if (!(requestSocket instanceof UnifiedConnectorSocket)) {
            return;
        }

        if (logger.isLoggable(JeusMessage_WebContainer0._1651_LEVEL)) {
            logger.log(JeusMessage_WebContainer0._1651_LEVEL, JeusMessage_WebContainer0._1651, request.getRequestHeader().hashCode());
        }

        UnifiedConnectorSocket socket = (UnifiedConnectorSocket) requestSocket;
        // The socket decides the outcome; states 4 and 5 return here, and any other value falls
        // through to handling on the main stream handler.
        int state = socket.checkIfCloseSocketOrScheduleSocketByWorker();
        // 4: the socket is to be closed
        if (state == 4) {
            if (logger.isLoggable(JeusMessage_WebContainer0._1652_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1652_LEVEL, JeusMessage_WebContainer0._1652, socket);
            }
            try {
                // A close failure is ignored, and the method returns either way.
                socket.close();
            } catch (IOException ignored) {
            }
            return;
        // 5: the socket is handed to a worker right away
        } else if (state == 5) {
            if (logger.isLoggable(JeusMessage_WebContainer0._1655_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1655_LEVEL, JeusMessage_WebContainer0._1655, request.getRequestHeader().hashCode(),
                        socket);
            }
            // The socket is marked initialized before it is offered to the thread pool.
            socket.setInitialized();
            request.getThreadPoolManager().offerRequestProcessor(socket);
            return;
        }

        NIOStreamHandler mainStreamHandler = (NIOStreamHandler) socket.getMainStreamHandler();
        boolean mainStreamHandlerExchangedBeforeThisResponse;
        // Three cases: the socket needs a handler exchange, so an emulated blocking output stream
        // switches to the main handler; the response was keep-alive, so the handler's timeout is
        // reset; or neither applies, and no notification follows.
        if (socket.isNeedStreamHandlerExchange()) {
            mainStreamHandlerExchangedBeforeThisResponse = true;

            OutputStream outputStream = socket.getOutputStream();
            if (outputStream instanceof EmulatedBlockingOutputStream) {
                EmulatedBlockingOutputStream emulatedBlockingOutputStream = (EmulatedBlockingOutputStream) outputStream;
                emulatedBlockingOutputStream.changeStreamHandler(mainStreamHandler);
            }
        } else if (isKeepAliveBeforeFinish) {
            mainStreamHandlerExchangedBeforeThisResponse = true;

            // Skipped when the handler is not registered or the request asked for an upgrade.
            if (mainStreamHandler.isRegistered() && !request.isUpgradeRequested()) {
                try {
                    TimeoutAction timeoutAction = mainStreamHandler.getTimeoutAction();
                    if (timeoutAction != null) {
                        // Any throwable here, including a failed cast, is swallowed, so
                        // setAfterResponseFinished still runs.
                        UnifiedConnectorTimeoutAction unifiedConnectorTimeoutAction = (UnifiedConnectorTimeoutAction) timeoutAction;
                        unifiedConnectorTimeoutAction.setState(0);
                    }
                    mainStreamHandler.updateLastNotifiedTime();
                } catch (Throwable th) {
                    // ignore
                }
            }

            socket.setAfterResponseFinished();
        } else {
            mainStreamHandlerExchangedBeforeThisResponse = false;
        }

        // Example: a keep-alive response with protocol value 11 notifies the handler, while the
        // same response with value 20 or more, or a response that took neither of the first two
        // branches, does not.
        if (mainStreamHandlerExchangedBeforeThisResponse && request.protocolVersion.getValue() < 20) {
            mainStreamHandler.notifyMessageProcessDone();
        }
    }
}
