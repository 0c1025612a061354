/*
 * Drives one worker thread's connection to the web server through repeated request cycles for the
 * base RequestProcessor. When no connection is held, prepareProcessing requests one from the
 * connection manager, reusing the previous connection's request when reconnecting. It then binds
 * the socket to the request and response and sends any suspend that was deferred. A system
 * message, an I/O failure outside the service phase, or unread body bytes mark the connection for
 * reconnect; afterCleanupRequest then closes it and clears webtobConnection, so the next cycle
 * fetches a new one. Suspend and resume calls from other threads share suspendSync with the
 * processing thread: each is either written to the output stream at once or recorded in
 * suspendRequested for the next cycle.
 */
package jeus.servlet.engine;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.io.WebServerOutputStream;
import jeus.servlet.engine.io.WebtoBOutputStream;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.webtob.WebtoBConnection;
import jeus.util.logging.JeusLogger;

public class WebtoBRequestProcessor extends RequestProcessor {

    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.threadpool.webtob");

    private final WebtoBConnectionManager connectionManager;
    private final WebtoBThreadPoolManager threadPoolManager;

    /**
     * Set by createOutputStream and cleared by cleanupForAsynchronousProcessing; suspendWork,
     * resumeWork and terminate read it from other threads, hence volatile.
     */
    private volatile WebtoBOutputStream webtobOut;

    private volatile WebtoBConnection webtobConnection;
    /**
     * Connection closed by reconnect; prepareProcessing resubmits its connection request once and
     * then clears it, so NEW_REQUEST is used only when there is no predecessor.
     */
    private WebtoBConnection oldWebtoBConnection;
    /**
     * Set when a suspend cannot be sent at once; the next prepareProcessing sends it, or
     * resumeWork cancels it, whichever comes first.
     */
    private volatile boolean suspendRequested;
    private final Object suspendSync = new Object();

    /**
     * Set during a cycle by checkIfRequestTypeNeedsToStop or handleThrowableByProtocol, and
     * consumed by afterCleanupRequest.
     */
    private boolean needReconnect;

    public WebtoBRequestProcessor(ThreadPoolManager tpoolManager, WebtoBConnectionManager connectionManager) {
        super(tpoolManager);
        reconnecting = true;//Reconnect when processor is first created.
        this.threadPoolManager = (WebtoBThreadPoolManager)tpoolManager;
        this.connectionManager = connectionManager;
    }

    protected HttpServletRequestImpl createRequest(ThreadPoolManager tpoolManager, RequestHeader requestHeader, WebServerOutputStream webServerOutputStream) {
        return new WebtoBServletRequest(tpoolManager, connectionManager, requestHeader);
    }
    
    protected HttpServletResponseImpl createResponse(WebContainerManager webContainerMngr, WebServerOutputStream webServerOutputStream) {
        return new HttpServletResponseImpl(webContainerMngr, webServerOutputStream);
    }
    
    /**
     * The buffer size comes from the thread pool manager, not the bufferSize argument, and the
     * stream is kept in webtobOut so suspend, resume and shutdown messages can be written through
     * it.
     */
    protected WebServerOutputStream createOutputStream(OutputStream out, int bufferSize) {
        webtobOut = new WebtoBOutputStream(out, threadPoolManager.getOutputBufferSize(), connectionDescriptor.getPostdataReadTimeout(), connectionManager.getWJPRegistration(), connectionDescriptor, false);
        return webtobOut;
    }

    /**
     * Returns false without binding anything when no connection could be obtained or its socket
     * could not be bound; returns true once the request and response are bound to a held
     * connection.
     */
    protected boolean prepareProcessing() throws IOException {
        Socket sock;
        if (webtobConnection == null) {
            if(logger.isLoggable(JeusMessage_WebContainer2._3966_LEVEL)) {
            	logger.log(JeusMessage_WebContainer2._3966_LEVEL, JeusMessage_WebContainer2._3966, threadId);
            }
            // After a dropped connection its own connection request is resubmitted; otherwise
            // NEW_REQUEST is used. A false result ends the cycle before getConnection is tried.
            reconnecting = oldWebtoBConnection != null ? 
                    connectionManager.requestConnection(oldWebtoBConnection.getConnectionRequest()) : connectionManager.requestConnection(WebtoBConnection.NEW_REQUEST);
            // Cleared at once, so a refused attempt falls back to NEW_REQUEST on the next cycle.
            oldWebtoBConnection = null;
            if (reconnecting == false) {
                return false;
            }
            webtobConnection = connectionManager.getConnection();
            if (webtobConnection == null) {
                return false;
            }
            clientInfo = webtobConnection.toString();
            if(logger.isLoggable(JeusMessage_WebContainer2._3967_LEVEL)) {
            	logger.log(JeusMessage_WebContainer2._3967_LEVEL, JeusMessage_WebContainer2._3967, threadId, clientInfo);
            }

            sock = webtobConnection.getSocket();
            initializeRequestAndResponse(false, sock);
            try {
                request.setSocket(sock);
                response.setSocket(sock);
                // reconnecting is cleared only after both bindings succeed, which
                // canRequestShutdown relies on to avoid shutting down a half-set-up connection.
                reconnecting = false;
                thread.setIdleStartedTime(System.currentTimeMillis());
            }
            catch (IOException ex) {
                // The failed connection is closed and kept in oldWebtoBConnection, so the next
                // cycle re-requests it.
                reconnect();
                return false;
            }

        } else {
            sock = webtobConnection.getSocket();
            initializeRequestAndResponse(true, sock);
            // A held connection is bound only when the reinitialised request has no socket yet;
            // otherwise the existing binding is kept.
            if(request.getSocket()==null) {
                try {
                    request.setSocket(sock);
                    response.setSocket(sock);
                }
                catch (IOException ex) {
                    reconnect();
                    return false;
                }
            }
        }

        ((WebtoBServletRequest) request).setWebtoBConnection(webtobConnection);

        // The volatile read skips locking in the common case; the re-check under suspendSync
        // avoids sending a suspend that resumeWork has just cancelled.
        if (suspendRequested) {
            synchronized (suspendSync) {
                if (suspendRequested) {
                    webtobOut.requestSuspend(webtobConnection);
                    suspendRequested = false;
                }
            }
        }

        response.setKeepAlive();
        
        return true;
    }

    /**
     * Clearing requestSuccessfullyRead lets suspendWork send a suspend at once and lets
     * canRequestShutdown succeed until the next request has been read.
     */
    protected void finalizeProcessing() {
        this.executionCompleted = false;
        this.requestSuccessfullyRead = false;
    }

    /**
     * The requestType argument is not consulted; only the parsed header decides. Any system
     * message stops the cycle, a shutdown or client-close message also marks the connection for
     * reconnect, and an unregister reply ends the run loop.
     */
    protected boolean checkIfRequestTypeNeedsToStop(int requestType) {
        WebtoBServletRequest wjpRequest = (WebtoBServletRequest)request;
        WJPHeader wjpHeader = wjpRequest.getWjpHeader();

        boolean needStop = false;
        if (wjpHeader.isSystemMessage()) {
            if (wjpHeader.isWebtoBShutdown() || wjpHeader.isClientClosed() ) {
                needReconnect = true;
            } 
            else if(wjpHeader.isUnregisterReply()){
                //Unregistration acknowledged: stop this processor
                running = false;
            }
            needStop = true;
        }

        return needStop;
    }

    protected WebThread currentWebThread() {
        return thread;
    }

    /**
     * After asynchronous processing the processor takes whatever connection getConnection now
     * yields (null makes prepareProcessing acquire one) and drops its output stream and any
     * pending reconnect.
     */
    protected void cleanupForAsynchronousProcessing() {
        webtobOut = null;
        needReconnect = false;
        webtobConnection = connectionManager.getConnection();
        super.cleanupForAsynchronousProcessing();
    }

    /**
     * Reconnects only while running, and only when body bytes were left unread (they would
     * otherwise be read as the next WJP header), needReconnect was set, or cleanup saw a
     * throwable.
     */
    protected void afterCleanupRequest(Throwable t) {
        if(running && (request.getRemainedLength() > 0L || needReconnect || t != null)) {
        	reconnect();
        	needReconnect = false;
        }
    }

    /**
     * Unregisters the processor from the pool manager and closes any held connection as the thread
     * exits.
     */
    public void threadExitCallback() {
        threadPoolManager.removeWebtoBRequestProcessor(this);
        if(webtobConnection != null) {
            webtobConnection.close();
        }
    }

    /**
     * Requires a non-null webtobConnection. The closed connection is kept so prepareProcessing can
     * resubmit its connection request.
     */
    private void reconnect() {
        webtobConnection.close();
        oldWebtoBConnection = webtobConnection;
        webtobConnection = null;
    }

    /**
     * Returns true only when the suspend was written immediately. With no connection or output
     * stream yet, or while a read request is being handled, the suspend is deferred to the next
     * prepareProcessing and false is returned.
     */
    public boolean suspendWork() {
        boolean isThreadAlive = Thread.currentThread().isAlive();
        if (!isThreadAlive) {
        	return false;
        }

        synchronized (suspendSync) {
            if( webtobConnection == null
                    || webtobOut == null
                    || requestSuccessfullyRead
                    ) {
                suspendRequested = true;
            } else {
                webtobOut.requestSuspend(webtobConnection);
                if(logger.isLoggable(JeusMessage_WebContainer2._3970_LEVEL)) {
                	logger.log(JeusMessage_WebContainer2._3970_LEVEL, JeusMessage_WebContainer2._3970, threadId);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * A deferred suspend is only cancelled, because nothing was sent for it; otherwise a resume is
     * written when a connection and output stream exist.
     */
    public void resumeWork() {
        synchronized (suspendSync) {
            if (suspendRequested) {
                suspendRequested = false;
                return;
            }

            if( webtobConnection != null
                    && webtobOut != null) {
                webtobOut.requestResume(webtobConnection);
                if(logger.isLoggable(JeusMessage_WebContainer2._3971_LEVEL)) {
                	logger.log(JeusMessage_WebContainer2._3971_LEVEL, JeusMessage_WebContainer2._3971, threadId);
                }
            }
        }

    }
    
    /**
     * Only the first call acts: it stops the run loop and asks for a connection shutdown, but only
     * when the processor is not reconnecting, is not handling a read request, and has an output
     * stream.
     */
    public void terminate() {
       if(setRunningToFalse()) {
           return;
       }
       if(canRequestShutdown())
           webtobOut.requestShutdown();
    }
    
    protected boolean setRunningToFalse() {
        if (!running)
            return true;
        running = false;
        return false;
    }
    
    boolean canRequestShutdown() {
        return !reconnecting && !requestSuccessfullyRead && webtobOut!=null;
    }
    
    /**
     * Always returns false, so the throwable is left to other handling; the method only decides
     * whether the connection needs reconnecting. A FileNotFoundException never sets that flag,
     * even though it is an IOException.
     */
    protected boolean handleThrowableByProtocol(Throwable t) {
        if (t instanceof IOException && !(t instanceof FileNotFoundException)) {
            // I/O errors outside the service phase require a reconnect
            if(GeneralRequestProcessor.RequestProcessorState.SERVICE != webThreadStatistic.getRequestProcessorState()) {
                needReconnect = true;                
            }
        }
        return false;
    }

    /**
     * Formats the thread id and the connection, or "reconnecting" when none is held, e.g.
     * "7/reconnecting".
     */
    public String toString() {
        StringBuilder strBuilder = new StringBuilder(20);
        strBuilder.append(threadId).append('/');
        if(webtobConnection!=null) {
            strBuilder.append(webtobConnection.toString());
        } else {
            strBuilder.append("reconnecting");
        }
        return strBuilder.toString();
    }

    /**
     * Gives the server address of the held connection, or null while none is held.
     */
    public String getAddress() {
        String ret = null;
        if(webtobConnection != null)
            return webtobConnection.getWebtoB().getAddress();
        return ret;
    }
}
