/*
 * Tracks which phase a unified-connector connection is in, and holds that connection's socket and
 * request header while the connection is being read. Once a worker takes the connection over, it
 * drops both references. passErrorTaskToWorker marks the header as finished with an error,
 * switches to the worker state and hands the socket to the connector. runTimeout returns false and
 * takes no other action.
 */
package jeus.servlet.connection.unified;

import jeus.io.handler.StreamHandler;
import jeus.io.handler.TimeoutAction;
import jeus.io.impl.nio.IdleTimeoutHolder;
import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.RequestHeader;
import jeus.util.logging.JeusLogger;

public class UnifiedConnectorTimeoutAction implements  TimeoutAction {
    private static final JeusLogger   logger                = ServletLoggers.getLogger("jeus.servlet.listener");

    public final static int           KEEP_ALIVE_STATE      = 0;
    final static int                  READING_HEADER_STATE  = 1;
    final static int                  READING_BODY_STATE    = 2;
    public final static int           USING_BY_WORKER_STATE = 3;

    protected final String            listenerId;
    protected final UnifiedConnector  unifiedConnector;
    /**
     * Volatile, so a state set on one thread is visible to other threads without locking. Every
     * new action starts in the keep-alive state.
     */
    protected volatile int            state                = UnifiedConnectorTimeoutAction.KEEP_ALIVE_STATE;
    private UnifiedConnectorSocket    socket;
    private RequestHeader             requestHeader;

    public UnifiedConnectorTimeoutAction(String listenerId, UnifiedConnector unifiedConnector) {
        this.listenerId = listenerId;
        this.unifiedConnector = unifiedConnector;
    }

    @Override
    public boolean runTimeout(IdleTimeoutHolder actionHolder) {
        return false;
    }

    protected final void passErrorTaskToWorker(StreamHandler reader, int errorCode, String errorMessage) {
        // The socket is copied to a local first because the setState call below clears the field.
        // Without the copy, receiveContent would be given null.
        UnifiedConnectorSocket taskSocket = socket;
        // setSocketAndRequestHeader must have been called first, or requestHeader is null here and
        // this line throws.
        requestHeader.setErrorCodeAndDone(errorCode, errorMessage, taskSocket);
        setState(UnifiedConnectorTimeoutAction.USING_BY_WORKER_STATE);
        unifiedConnector.receiveContent(taskSocket, reader, null);
    }

    public void setState(int state) {
        this.state = state;
        // Only the worker state releases the socket and header; other states keep them. The header
        // is cleared only when a socket was set.
        if (state == UnifiedConnectorTimeoutAction.USING_BY_WORKER_STATE) {
            if (socket != null) {
                socket = null;
                requestHeader = null;
            }
       }
    }

    public void setSocketAndRequestHeader(UnifiedConnectorSocket socket, RequestHeader requestHeader) {
        this.socket = socket;
        this.requestHeader = requestHeader;
    }
}
