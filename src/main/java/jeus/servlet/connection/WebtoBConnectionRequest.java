/*
 * Value holder for one request to build a connection: the hth index it targets, plus an optional
 * connection id, svri, retry interval, failover flag, backup reconnect counter, phase and deque
 * number. After construction only the reconnect counter can change, through its setter or
 * decrement; every other field is fixed once one of the three constructors has run.
 */
package jeus.servlet.connection;

/**
 * Class to request {@link jeus.servlet.connection.WebtoBConnector} to create connection.
 */
public class WebtoBConnectionRequest {

    private final int hthId;
    private int connectionId;
    private final int svri;
    private long interval;
    private boolean needFailOver;
    private int reconnectCountForBackup;
    private final int phase;
    private int removeConnectionRequestDequeNum;

    /**
     * Sets only hthId; phase and svri are 0 and every other field keeps its default of 0 or false.
     */
    WebtoBConnectionRequest(final int hthId) {
        this.hthId = hthId;
        this.phase = 0;
        this.svri = 0;
    }

    /**
     * Phase-carrying form; connectionId, interval, needFailOver and the reconnect counter stay at
     * 0 or false.
     */
    WebtoBConnectionRequest(final int hthId, final int phase, final int removeConnectionRequestDequeNum) {
        this.hthId = hthId;
        this.phase = phase;
        this.svri = 0;
        this.removeConnectionRequestDequeNum = removeConnectionRequestDequeNum;
    }

    /**
     * Full form; removeConnectionRequestDequeNum is the one field it leaves at 0.
     */
    public WebtoBConnectionRequest(final int hthId, final int connectionId, final int svri, final long interval, final boolean needFailOver, final int reconnectCountForBackup, final int phase) {
        this.hthId = hthId;
        this.connectionId = connectionId;
        this.svri = svri;
        this.interval = interval;
        this.needFailOver = needFailOver;
        this.reconnectCountForBackup = reconnectCountForBackup;
        this.phase = phase;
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

    public long getInterval() {
        return interval;
    }

    public boolean needFailOver() {
        return needFailOver;
    }

    public void setReconnectCountForBackup(final int reconnectCountForBackup) {
        this.reconnectCountForBackup = reconnectCountForBackup;
    }

    public int getReconnectCountForBackup() {
        return reconnectCountForBackup;
    }

    /**
     * No lower bound: starting from 0 it yields -1, so callers must check the value themselves.
     */
    public void decrementReconnectCountForBackup() {
        this.reconnectCountForBackup -= 1;
    }

    public int getPhase() {
        return phase;
    }

    public int getRemoveConnectionRequestDequeNum() {
        return removeConnectionRequestDequeNum;
    }
}
