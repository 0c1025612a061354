package jeus.servlet.engine;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Set;

import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.unified.http2.Http2StreamSocket;
import jeus.servlet.engine.io.GenericOutputStream;
import jeus.servlet.engine.io.WebServerOutputStream;

/**
 * Processes one HTTP request read from a connection of an HTTP listener.
 * <p>
 * The request header has already been parsed from the NIO connection by the
 * listener's content reader (HTTP/1.x) or by the HTTP/2 connection reader (one
 * stream of an HTTP/2 connection). This processor builds the request and the
 * response over the connection, decides whether the connection is kept alive, runs
 * the request (see {@link RequestProcessor#run()}) and finally hands the connection
 * back to the listener or closes it.
 */
public class HttpRequestProcessor extends RequestProcessor {

    private final Socket socket;

    public HttpRequestProcessor(ThreadPoolManager poolManager, Socket socket) {
        super(poolManager);
        this.socket = socket;
        // toString reports the processor as "http:" followed by this socket text.
        clientInfo = socket.toString();
    }

    @Override
    protected HttpServletRequestImpl createRequest(ThreadPoolManager poolManager, RequestHeader requestHeader,
                                                   WebServerOutputStream output) {
        return new WebServletRequest(poolManager, requestHeader);
    }

    @Override
    protected HttpServletResponseImpl createResponse(WebContainerManager webContainerManager,
                                                     WebServerOutputStream output) {
        return new WebServletResponse(webContainerManager, output);
    }

    @Override
    protected WebServerOutputStream createOutputStream(OutputStream outputStream, int bufferSize) {
        return new GenericOutputStream(outputStream, bufferSize, connectionDescriptor.getPostdataReadTimeout(),
                connectionDescriptor, false);
    }

    @Override
    protected boolean prepareProcessing() throws IOException {
        // The request and response must exist before the socket is set on them and the keep-alive
        // state is reset.
        initializeRequestAndResponse(false, socket);
        request.setSocket(socket);
        response.setSocket(socket);

        // the connection is closed unless the request turns out to be one that keeps it alive
        keepAlive = false;
        response.unsetKeepAlive();
        response.setHasPersistentConnection(false);

        // SSL support is bound to the socket before the SSL attributes are set from it.
        setSSLSupport(socket, request);
        setSSLAttribute();
        return true;
    }

    /**
     * Decides from the protocol version and the Connection header of the request
     * whether the connection is kept alive after the response.
     */
    @Override
    protected void prepareRequest() throws AbnormalRequestException {
        // The superclass runs first, so the protocol version and headers read below come from a
        // prepared request.
        super.prepareRequest();

        final Set<String> connectionHeaders = request.getConnectionHeaders();
        switch (request.getProtocolVersion()) {
            case HTTP20:
                // a stream of an HTTP/2 connection; the connection outlives the stream
                keepAlive = true;
                break;
            case HTTP11:
                // A missing Host header rejects an HTTP/1.1 request before keepAlive is decided
                // here.
                if (request.getHeader("Host") == null) {
                    throw new BadRequestException("An HTTP/1.1 request must have a Host header.");
                }
                // HTTP/1.1 connections persist by default. "Connection: close" gives false, and no
                // Connection header gives true.
                keepAlive = !connectionHeaders.contains("close");
                break;
            case HTTP10:
            case HTTP09:
            case EMPTY:
                // the body of such a response may be delimited by closing the connection
                keepAlive = false;
                break;
            // UNKNOWN ends up here and is answered with 505.
            default:
                throw new HttpVersionNotSupportedException("The HTTP version of the request is not supported: "
                        + request.getProtocol());
        }

        if (keepAlive) {
            response.setKeepAlive();
        } else {
            response.unsetKeepAlive();
        }
        // the request's own decision after an asynchronous completion (HttpServletRequestImpl.handleConnection)
        response.setHasPersistentConnection(keepAlive);
    }

    @Override
    protected boolean checkIfRequestTypeNeedsToStop(int requestType) {
        // A request type that must stop also closes the connection after this request.
        boolean stop = super.checkIfRequestTypeNeedsToStop(requestType);
        if (stop) {
            keepAlive = false;
        }
        return stop;
    }

    @Override
    protected boolean handleThrowableByProtocol(Throwable throwable) {
        // A completely read request keeps its keep-alive decision. Either way the method returns
        // false.
        if (!requestSuccessfullyRead) {
            // the state of the connection is unknown
            keepAlive = false;
        }
        return false;
    }

    @Override
    protected void cleanupForAsynchronousProcessing() {
        // This marks asynchronous processing before the common cleanup runs.
        asyncProcessingStarted = true;

        super.cleanupForAsynchronousProcessing();
    }

    @Override
    protected void afterCleanupRequest(Throwable throwable) {
        if (request.isUpgraded() || isHttp2Stream()) {
            // the connection belongs to the upgrade handler, or to the HTTP/2 connection reader
            return;
        }

        // The connection is reused only if all of these hold: keep-alive, a fully read request, no
        // throwable, no unread body left, and no close requested by the response. Unread body
        // bytes would otherwise be parsed as the next request.
        if (keepAlive && requestSuccessfullyRead && throwable == null && request.getRemainedLength() <= 0
                && !response.isCloseOnExit()) {
            poolManager.free(socket, false);
        } else {
            terminate();
        }
    }

    private boolean isHttp2Stream() {
        // The streams of an HTTP/2 connection share one socket, which must not be closed for a
        // single stream.
        return socket instanceof Http2StreamSocket;
    }

    @Override
    public void terminate() {
        // The flag is set for HTTP/2 streams too, though their socket is left open.
        terminated = true;
        if (!isHttp2Stream()) {
            closeSocket(socket);
        }
    }

    @Override
    public String toString() {
        return "http:" + clientInfo;
    }
}
