/*
 * Holds a socket to the web server together with its connection id, a descriptive string returned
 * by toString, and values assigned after construction. destroy closes the socket and decrements
 * the counter shared with its creator. An atomic flag makes repeated or concurrent calls act only
 * once.
 */
package jeus.servlet.engine;

import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.servlet.ServletLoggers;
import jeus.util.logging.JeusLogger;

public final class WebtoBSocketInfo {
    protected static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");

    private final int connectionId;
    private final AtomicInteger currentConnectionCountRef;
    private final String socketInfo;
    private Socket socket;
    private final AtomicBoolean destroyed = new AtomicBoolean();

    /**
     * The one-argument setSocketInfo sets only svri; the other three keep earlier values, or 0 if
     * never set.
     */
    private int svri;

    @Deprecated
    private int clid;
    @Deprecated
    private int spri;
    @Deprecated
    private int rflag;

    WebtoBSocketInfo(Socket s, String socketInfo, int connectionId, AtomicInteger currentConnectionCountRef) {
        this.socket = s;
        this.socketInfo = socketInfo;
        this.connectionId = connectionId;
        this.currentConnectionCountRef = currentConnectionCountRef;
    }

    void setSocketInfo(int svri) {
        this.svri = svri;
    }

    void setSocketInfo(int svri, int clid, int spri, int rflag) {
        this.svri = svri;
        this.clid = clid;
        this.spri = spri;
        this.rflag = rflag;
    }
        
    public int getConnectionId() {
        return connectionId;
    }

    Socket getSocket() {
        return socket;
    }

    public int getSvri() {
        return svri;
    }

    public int getClid() {
        return clid;
    }

    public int getSpri() {
        return spri;
    }

    public String toString() {
        return this.socketInfo;
    }

    public void destroy() {
        if (destroyed.compareAndSet(false, true)) {
            currentConnectionCountRef.decrementAndGet();

            try {
                // Close failures are ignored; by this point the object is marked destroyed and the
                // count has already been lowered.
                this.socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    public boolean isClosed() {
        return socket.isClosed();
    }

    public int getRflag() {
        return rflag;
    }

}
