/*
 * Holds the state shared by all streams of one HTTP/2 connection: the settings each side sent, the
 * connection-level send and receive flow-control windows, the map of live streams, the concurrent
 * stream count and the HPACK encoder for outgoing headers. setClientSettings should run before
 * streams are registered, because putStream gives each new stream the initial window it records.
 * The send window is changed under windowLock, while tryTakeWindow reads it without the lock and
 * relies on the field being volatile.
 */
package jeus.servlet.connection.unified.http2;

import com.twitter.hpack.Encoder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.servlet.engine.ErrorCodeAndMessage;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.JeusProperties;
import jeus.util.message.JeusMessageBundles;

public class Http2Context {
    /**
     * Defaults to 8388608 bytes (8 MiB) and can be overridden by a system property; half of it is
     * the threshold updateReceiveWindow uses.
     */
    public static final int CONNECTION_LEVEL_MAX_RECEIVE_WINDOW_SIZE = JeusProperties.getIntSystemProperty(
            "jeus.servlet.http2.connectionLevelWindowSize",
            8388608);

    private Http2Settings serverSettings; // settings to peer
    private Http2Settings clientSettings; // settings from peer

    /**
     * The peer's initial window size setting; it stays zero until the first client settings
     * arrive.
     */
    private int initialWindow;
    private volatile int connectionWindow; // flow control
    private Object windowLock;

    private int maxReceiveWindow;
    /**
     * Receive credit accumulated but not yet returned to the peer in a window update.
     */
    private int receiveWindow;

    private AtomicInteger concurrentStreamCount = new AtomicInteger(0);

    private Encoder encoder;

    private final Map<Integer, Http2Stream> streamMap = new ConcurrentHashMap<>(128);

    private boolean endHeaders = true;
    private int openedLastStreamId = 0;

    public Http2Context(Http2Settings serverSettings) {
        this.serverSettings = serverSettings;

        this.maxReceiveWindow = CONNECTION_LEVEL_MAX_RECEIVE_WINDOW_SIZE;

        this.windowLock = new Object();

        // setting 1: header table size
        this.encoder = new Encoder(serverSettings.getSetting(Http2Settings.HEADER_TABLE_SIZE));
    }

    public Http2Stream getStream(int streamId) {
        return streamMap.get(streamId);
    }

    public void putStream(int streamId, Http2Stream stream) {
        // Without prior client settings initialWindow is 0, so the stream gets no added send
        // window here.
        stream.updateWindow(initialWindow);
        streamMap.put(streamId, stream);
    }

    /**
     * Marks the stream closed and frees a concurrency slot but leaves it in the map, because
     * removal is a separate call to removeStream. An unknown id returns null without touching the
     * count.
     */
    public Http2Stream resetStream(int streamId) {
        Http2Stream stream = streamMap.get(streamId);
        if (stream == null) {
            return null;
        }
        stream.setState(Http2Stream.State.CLOSED_BY_RST_STREAM);

        decConcurrentStreamCount();

        return stream;
    }

    public Http2Stream removeStream(int streamId) {
        return streamMap.remove(streamId);
    }

    public void setMaxReceiveWindow(int maxReceiveWindow) {
        this.maxReceiveWindow = maxReceiveWindow;
    }

    public Http2Settings getClientSettings() {
        return clientSettings;
    }

    public void setClientSettings(Http2Settings newSettings) {
        // setting 4: initial window size
        if (clientSettings == null) {
            initialWindow = newSettings.getSetting(Http2Settings.INITIAL_WINDOW_SIZE);
            connectionWindow = 0xFFFF; // the connection window starts at 65535 whatever the streams' (RFC 7540 6.9.2)

            clientSettings = newSettings;
            return;
        }

        int newInitialWindow = newSettings.getSetting(Http2Settings.INITIAL_WINDOW_SIZE);
        // Applies only the difference to streams that are not closed, keeping what each has
        // already used: raising the setting from 65535 to 131072 adds 65537 to each open stream.
        if (newInitialWindow != initialWindow) {
            int delta = newInitialWindow - initialWindow;
            // update all of window in streamMap
            for (Http2Stream stream : streamMap.values()) {
                if (!stream.isStateClosed()) {
                    stream.updateWindow(delta);
                }
            }

            initialWindow = newInitialWindow;
        }
    }

    public Encoder getEncoder() {
        return encoder;
    }

    public int updateReceiveWindow(int window) {
        int windowToSend = 0;
        receiveWindow += window;
        // Window credit is batched: with the default maximum the threshold is 4194304, so
        // receiving 3000000 and then 1500000 returns 0 and then 4500000, and resets the tally. A
        // non-zero result is the amount to send in a window update.
        if (receiveWindow >= maxReceiveWindow / 2) {
            windowToSend = receiveWindow;
            receiveWindow = 0;
        }
        return windowToSend;
    }

    // returns a flow control error if the connection window becomes negative
    public ErrorCodeAndMessage updateWindow(int window) {
        int currentWindow;
        // The read-modify-write is locked against takeWindow, and the result is copied inside the
        // lock so the sign check uses the value this call produced.
        synchronized (windowLock) {
            connectionWindow += window;
            currentWindow = connectionWindow;
        }
        if (currentWindow < 0) {
            return new ErrorCodeAndMessage(0, FrameUtil.FLOW_CONTROL_ERROR,
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1917,
                            new Object[]{Integer.valueOf(currentWindow), Integer.valueOf(window)}));
        }

        return ErrorCodeAndMessage.OK;
    }

    public int tryTakeWindow(int window) {
        // Only peeks: returns the smaller of window and connectionWindow without reserving it, so
        // a later takeWindow may grant less.
        int currentWindow = connectionWindow;
        if (currentWindow >= window) {
            return window;
        } else {
            return currentWindow;
        }
    }

    public int takeWindow(int window) {
        int takenWindow = 0;
        synchronized (windowLock) {
            // Grants at most what remains and subtracts it in the same locked step: with 65535
            // left, asking for 100000 yields 65535 and leaves 0.
            if (connectionWindow >= window) {
                takenWindow = window;
            } else {
                takenWindow = connectionWindow;
            }
            connectionWindow -= takenWindow;
        }
        return takenWindow;
    }

    public int incConcurrentStreamCount() {
        return concurrentStreamCount.incrementAndGet();
    }

    public int getConcurrentStreamCount() {
        return concurrentStreamCount.get();
    }

    public int decConcurrentStreamCount() {
        return concurrentStreamCount.decrementAndGet();
    }

    public boolean isEndHeaders() {
        return endHeaders;
    }

    public void endHeaders(boolean endHeaders) {
        this.endHeaders = endHeaders;
    }

    public int getOpenedLastStreamId() {
        return openedLastStreamId;
    }

    public void setOpenedLastStreamId(int streamId) {
        this.openedLastStreamId = streamId;
    }

    public void cleanup() {
        // Closes every registered stream, including ones already reset, and leaves the map
        // populated.
        for (Http2Stream stream : streamMap.values()) {
            stream.closeStream(this);
        }
    }
}
