/*
 * Handles requests arriving over an AJP13 socket inside the shared RequestProcessor flow. It
 * supplies AJP13 request, response and output stream objects and ties each socket to the pool's
 * keep-alive reuse. After a request, the socket goes back to the pool manager or is closed.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.io.Ajp13OutputStream;
import jeus.servlet.engine.io.WebServerOutputStream;

public class Ajp13RequestProcessor extends RequestProcessor {
    
    private Ajp13ThreadPoolManager ajp13mngr;
    private final Socket socket;

    public Ajp13RequestProcessor(ThreadPoolManager poolmngr, Socket socket) {
        super(poolmngr);
        // The cast requires the pool manager to be an Ajp13ThreadPoolManager; any other type
        // throws ClassCastException here.
        this.ajp13mngr = (Ajp13ThreadPoolManager) poolmngr;
        this.socket = socket;
        clientInfo = socket.toString();
    }

    @Override
    protected HttpServletRequestImpl createRequest(
            ThreadPoolManager poolManager, RequestHeader header,
            WebServerOutputStream sos) {
        return new Ajp13ServletRequest(poolManager, (Ajp13OutputStream) sos,
                header);
    }

    @Override
    protected HttpServletResponseImpl createResponse(
            WebContainerManager poolManager, WebServerOutputStream sos) {
        return new Ajp13ServletResponse(poolManager, sos);
    }

    @Override
    protected WebServerOutputStream createOutputStream(OutputStream os,
                                                       int bufsize) {
        // The buffer size comes from the AJP13 manager, not from the bufsize argument. The
        // post-data read timeout comes from the connection descriptor.
        return new Ajp13OutputStream(os, ajp13mngr.getOutputBufferSize(),
                connectionDescriptor.getPostdataReadTimeout());
    }

    @Override
    public void terminate() {
        // The terminated flag is set before the socket is closed.
        terminated = true;
        closeSocket(socket);
    }

    @Override
    public void threadExitCallback() {
        terminate();
    }

    @Override
    protected boolean prepareProcessing() throws IOException {
        initializeRequestAndResponse(false, socket);
        request.setSocket(socket);
        response.setSocket(socket);
        // Responses are marked keep-alive so the same socket can carry later requests.
        response.setKeepAlive();

        return true;
    }

    @Override
    protected void prepareRequest() throws RequestBodyTooLargeException {
        checkPostFormBodyLength();
    }

    @Override
    protected void afterCleanupRequest(Throwable throwable) {
        // An upgraded connection is left as is, neither freed nor closed.
        if (request.isUpgraded()) return;
        // The socket returns to the pool only when the body was fully consumed, the read succeeded
        // and nothing was thrown. For example, 10 unread body bytes give a remaining length of 10,
        // which leads to terminate.
        if (request.getRemainedLength() <= 0 && requestSuccessfullyRead && throwable == null) {
            poolManager.free(socket, false);
        } else {
            terminate();
        }
    }

    @Override
    protected void cleanupForAsynchronousProcessing() {
        // The flag is set before the superclass cleanup runs, so that cleanup already sees it.
        asyncProcessingStarted = true;

        super.cleanupForAsynchronousProcessing();
    }

    public String toString() {
        return "ajp13:" + clientInfo;
    }
}
