/*
 * Serves requests read from a plain TCP socket by supplying TCP-specific request, response and
 * output stream types to the RequestProcessor flow, each built with the TCPDispatcherConfig given
 * by the pool manager. prepareProcessing attaches the socket to the request and response. After a
 * request is cleaned up, the socket goes back to the pool manager only when the connection may
 * persist; otherwise it is closed.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.io.TCPOutputStream;
import jeus.servlet.engine.io.WebServerOutputStream;
import jeus.servlet.tcp.TCPDispatcherConfig;
import jeus.servlet.tcp.TCPServletRequestImpl;
import jeus.servlet.tcp.TCPServletResponseImpl;

public final class TCPRequestProcessor extends RequestProcessor {
    private final Socket socket;
    private final TCPDispatcherConfig config;
    
    public TCPRequestProcessor(ThreadPoolManager poolmngr, Socket socket, TCPDispatcherConfig config) {
        super(poolmngr);
        this.socket = socket;
        clientInfo = socket.toString();
        this.config = config;
    }

    protected HttpServletRequestImpl createRequest(ThreadPoolManager mngr,
            RequestHeader rh, WebServerOutputStream wsos) {
        return new TCPServletRequestImpl(mngr, config, rh);
    }

    protected HttpServletResponseImpl createResponse(
            WebContainerManager mngr, WebServerOutputStream wsos) {
        return new TCPServletResponseImpl(mngr, wsos, config);
    }
    
    protected WebServerOutputStream createOutputStream(OutputStream oStream, int bufSize) {
        // The output stream takes its timeout from the connection descriptor's post-data read
        // timeout.
        return new TCPOutputStream(oStream, bufSize, connectionDescriptor.getPostdataReadTimeout());
    }

    protected boolean prepareProcessing() throws IOException {
        // The request and response must exist before the socket and the persistence setting can be
        // attached to them below.
        initializeRequestAndResponse(false, this.socket);
        request.setSocket(socket);
        response.setSocket(socket);		
	response.setHasPersistentConnection(config.isPersistentConnection());
        setSSLSupport(socket, request);
        setSSLAttribute();
        return true;
    }
    
    protected boolean checkIfRequestTypeNeedsToStop(int requestCompileResult) {
        boolean r = super.checkIfRequestTypeNeedsToStop(requestCompileResult);
        // Clearing keepAlive here makes afterCleanupRequest close the socket instead of returning
        // it to the pool.
        if (r) {
            this.keepAlive = false;
        }
        return r;
    }

    protected boolean handleThrowableByProtocol(Throwable t) {
        // Any throwable ends the connection, and returning false leaves no protocol-specific
        // handling done here.
        this.keepAlive = false;
        return false;
    }

    protected void afterCleanupRequest(Throwable t) {
	// All five conditions must hold to reuse the socket: the request was read, the response was
	// not marked close-on-exit, the config allows persistence, keepAlive is still set and no
	// throwable occurred.
	if (requestSuccessfullyRead && !response.isCloseOnExit() && config.isPersistentConnection() && keepAlive
	    && t == null) {
            poolManager.free(socket, false);
	} else {
	    terminate();
	}
    }

    public String toString() {
        return "tcp:" + clientInfo;
    }

    public void terminate() {
        // The flag is set before the socket is closed.
        terminated = true;
        closeSocket(socket);
    }
}
