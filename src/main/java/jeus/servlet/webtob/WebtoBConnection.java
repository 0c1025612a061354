/*
 * Pairs one socket with the WebtoB endpoint it talks to and the ids that identify it to that
 * endpoint. connect() opens the socket to the endpoint's address, or uses PipeSocket's own connect
 * when the endpoint has no socket address. The setters record the connection id, service request
 * index, shutdown flag and registration reply as the exchange goes on. getConnectionRequest()
 * copies the current values into an immutable-by-API Request. NEW_REQUEST and WAKEUP hold
 * identical fields, so callers can only tell them apart by reference.
 */
package jeus.servlet.webtob;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;

import jeus.servlet.engine.WJPRegistration;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_NetUtil;
import jeus.util.net.PipeSocket;

/**
 * Holds a Socket connected to WebtoB together with the information needed
 * to build a connection request for it.
 */
public class WebtoBConnection {
    /**
     * Identifier of the connected Socket, used for reconnection.
     */
    private final int hthId;

    /** Session or connection id. */
    private int connectionId;

    /** Service request index. */
    private int svri;

    /** Whether a Shutdown-Reason has been set for this connection. */
    private boolean shutdownReason;

    /** Socket connected to WebtoB. */
    private Socket socket;

    /**
     * Registration reply kept for later use; null until setReply is called.
     */
    private WJPRegistration.Reply reply;

    private final WebtoB webtob;

    /**
     * connectionId starts at 0, unlike Request's -1 default, until setConnectionId is called.
     */
    public WebtoBConnection(WebtoB webtob, Socket socket, int hthId) {
        this.webtob = webtob;
        this.socket = socket;
        this.hthId = hthId;
        this.svri = 0;
    }

    /**
     * Throws NullPointerException with a message when no socket was given. If the endpoint has no
     * socket address and the socket is not a PipeSocket, neither branch runs and the call returns
     * without connecting.
     */
    public void connect(int connectTimeout) throws IOException {
        if (socket == null) {
            throw new NullPointerException(JeusMessageBundles.getMessage(JeusMessage_NetUtil._0001));
        }
        SocketAddress socketAddress = webtob.getSocketAddress();
        if (socketAddress != null) {
            socket.connect(socketAddress, connectTimeout);
        } else if (socket instanceof PipeSocket) {
            ((PipeSocket) socket).connect(true);
        }
    }

    public WebtoB getWebtoB() {
        return webtob;
    }

    public int getHthId() {
        return hthId;
    }

    public void setConnectionId(int connectionId) {
        this.connectionId = connectionId;
    }

    public int getConnectionId() {
        return connectionId;
    }

    public Socket getSocket() {
        return socket;
    }

    public void setSvri(int svri) {
        this.svri = svri;
    }

    public int getSvri() {
        return svri;
    }

    public void setShutdownReason() {
        shutdownReason = true;
    }

    public void setReply(WJPRegistration.Reply reply) {
        this.reply = reply;
    }

    public WJPRegistration.Reply getReply() {
        return reply;
    }

    /**
     * Takes a snapshot, so later setter calls on this connection do not change a Request already
     * built.
     */
    public Request getConnectionRequest() {
        return new Request(webtob, hthId, svri, connectionId, shutdownReason);
    }

    /**
     * IOException on close is swallowed, so callers cannot tell whether the close succeeded.
     */
    public void close() {
        Socket socket = getSocket();
        try {
            socket.close();
        } catch (IOException ignore) {
        }
    }

    @Override
    public String toString() {
        return webtob + ", sid=" + connectionId;
    }

    public static class Request {
        private WebtoB webtob;

        private int hthId;
        private int svri;
        private int connectionId;

        /** Whether a Shutdown-Reason has been set for this request. */
        private boolean shutdownReason;

        /** New request or Wakeup request */
        public Request(int hthId) {
            this.hthId = hthId;
            svri = 0;
            connectionId = -1;
        }

        /**
         * Chains to the public constructor for its defaults, then overwrites all of them with the
         * connection's current values.
         */
        Request(WebtoB webtob, int hthId, int svri, int connectionId, boolean shutdownReason) {
            this(hthId);
            this.webtob = webtob;
            this.svri = svri;
            this.connectionId = connectionId;
            this.shutdownReason = shutdownReason;
        }

        public int getHthId() {
            return hthId;
        }

        public int getConnectionId() {
            return connectionId;
        }

        public int getSvri() {
            return svri;
        }

        public boolean hasShutdownReason() {
            return shutdownReason;
        }

        public void unSetShutdownReason() {
            this.shutdownReason = false;
        }

        public WebtoB getWebtoB() {
            return webtob;
        }
    }

    public static final Request NEW_REQUEST = new Request(-1);
    public static final Request WAKEUP = new Request(-1);
}
