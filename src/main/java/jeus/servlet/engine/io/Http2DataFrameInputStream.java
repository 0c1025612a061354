package jeus.servlet.engine.io;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.NIO_EVENT_TYPE;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

/**
 * Request body fed by HTTP/2 DATA frame payloads through a queue: a producer thread offers
 * payloads and the reading thread drains them. A payload whose backing array is empty marks the
 * end of the stream.
 */
public class Http2DataFrameInputStream extends ServletInputStreamImpl {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.request");

    // This is the queue to store the payloads as response of DATA frame. Note that DATA frame divides the payload if
    // payload size is bigger than the SETTING_MAX_FRAME_SIZE. For this reason, the unit of this queue is the byte
    // buffer not the DATA frame.
    private final LinkedBlockingQueue<SimpleByteBuffer> dataFramePayloads = new LinkedBlockingQueue<>();

    // This is the array which contains the byte data to be served by the InputStream.
    private byte[] currentPayload;

    // This shows how many bytes are read in the range of current payload array.
    private int bytesRead;

    // Length of current payload array which is being served by the client application (mostly between bytesRead~length)
    // Note that this length is not the length of the payload of current DATA frame.
    private int length;

    // This is flag which is set when the end stream signal is read from the queue.
    private boolean done;

    // This is read time out which tells readings byte data from the queue should not repeat more than this time. This
    // is eventually the simple read time out which can be applied when consecutive two DATA frame cannot be received
    // within this time out milliseconds.
    private int readTimeout;

    public Http2DataFrameInputStream() {
        // There is no underlying stream; all data arrives through the payload queue.
        super(null, null);
    }

    public void setRequest(HttpServletRequestImpl requestImpl) {
        this.requestImpl = requestImpl;
    }

    public void setReadTimeout(int timeout) {
        readTimeout = timeout;
    }

    /**
     * This put the DataFrame payload into the payload queue, and notify the reading thread.
     *
     * @param payload DataFrame payload bytes
     */
    public void putDataFramePayload(SimpleByteBuffer payload) {
        final boolean notifyEvent;
        // The offer and the flag check share the lock with isReady's empty check, so a payload
        // arriving right after isReady sees an empty queue still triggers an AVAILABLE event.
        synchronized (nonblockingReadLock) {
            dataFramePayloads.offer(payload);
            if (needToNotifyReadEvent) {
                needToNotifyReadEvent = false;
                notifyEvent = true;
            } else {
                notifyEvent = false;
            }
        }

        /*
         * Performs operations that must be by caller thread.
         */
        if (notifyEvent) {
            // Run outside the lock so the event processor never holds nonblockingReadLock.
            executeEventProcessor(NIO_EVENT_TYPE.AVAILABLE, null);
        }
    }

    /**
     * Same as putDataFramePayload, but a whole batch raises at most one AVAILABLE event.
     */
    public void putDataFramePayloads(List<SimpleByteBuffer> payloads) {
        final boolean notifyEvent;
        synchronized (nonblockingReadLock) {
            for (SimpleByteBuffer payload : payloads) {
                dataFramePayloads.offer(payload);
            }

            if (needToNotifyReadEvent) {
                needToNotifyReadEvent = false;
                notifyEvent = true;
            } else {
                notifyEvent = false;
            }
        }

        /*
         * Performs operations that must be by caller thread.
         */
        if (notifyEvent) {
            executeEventProcessor(NIO_EVENT_TYPE.AVAILABLE, null);
        }
    }

    @Override
    public boolean isReady() {
        // Only meaningful in non-blocking mode, where a read listener is set.
        if (readListenerWrapper == null) {
            return false;
        }

        int bytesRead = this.bytesRead;
        int length = this.length;
        int remaining = length - bytesRead;
        if (remaining > 0) {
            return true;
        } else {
            synchronized (nonblockingReadLock) {
                int size = dataFramePayloads.size();
                if (size == 0) {
                    // Arms the flag so the next queued payload raises an AVAILABLE event.
                    needToNotifyReadEvent = true;
                    return false;
                }
                return true;
            }
        }
    }

    /**
     * Returns 0 if it is reached at the end of the stream (which is marked by END_STREAM flag)
     */
    @Override
    public int available() throws IOException {
        int remaining;
        {
            int bytesRead = this.bytesRead;
            int length = this.length;
            remaining = length - bytesRead;
        }

        if (isFinished()) {
            return 0;
        }

        if (remaining == 0) {
            // Never blocks. If the end-stream marker is taken here, the -1 becomes 0.
            remaining = getPayloadFromQueue(false);
        }

        if (remaining == -1) {
            return 0;
        }

        return remaining;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        }

        if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        }

        if (len == 0) {
            return 0;
        }

        // Once the end marker has been read, every later read returns -1.
        if (done) {
            return -1;
        }

        int remaining, bytesRead;
        {
            bytesRead = this.bytesRead;
            int length = this.length;
            remaining = length - bytesRead;
        }
        if (remaining == 0) {
            // pull next frame.
            remaining = getPayloadFromQueue(true);
            if (remaining == -1) {
                done = true;
                return -1;
            }
            // getPayloadFromQueue already reset the field; the local copy must follow.
            bytesRead = 0;
        }

        byte[] currentPayload = this.currentPayload;
        // Example: 100 bytes left in the payload and len 30 copies 30 bytes, leaving bytesRead at
        // 30.
        int toCopy = remaining < len ? remaining : len;
        System.arraycopy(currentPayload, bytesRead, b, off, toCopy);
        bytesRead += toCopy;
        this.bytesRead = bytesRead;
        return toCopy;
    }

    /**
     * @param block true if blocking mode should be used
     * @return the number of read bytes from the {@link #dataFramePayloads}.
     * @throws IOException if the read time out occurs
     */
    private int getPayloadFromQueue(boolean block) throws IOException {
        SimpleByteBuffer payload = null;
        if (block) {
            try {
                // A non-positive timeout waits indefinitely; otherwise, no payload within
                // readTimeout ms fails the read.
                if (readTimeout <= 0) {
                    payload = dataFramePayloads.take();
                } else {
                    // This wait is read time out.
                    payload = dataFramePayloads.poll(readTimeout, TimeUnit.MILLISECONDS);
                    if (payload == null) {
                        throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1975));
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt surfaces to the reader as an IOException.
                throw new IOException(e);
            }
        } else {
            payload = dataFramePayloads.poll();
            if (payload == null) {
                return 0;
            }
        }

        byte[] buf = payload.getBuf();
        if (buf.length == 0) {
            // end stream.
            done = true;
            // With a listener, readers are told of completion. Without one, closed is set so
            // isFinished() reports true.
            if (readListenerWrapper != null) {
                notifyAllRead();
            } else {
                closed = true; // isFinished()
            }
            return -1;
        }

        int length = payload.getLength();
        // a padded frame's data begins after its pad length
        currentPayload = payload.getOffset() == 0 ? buf : Arrays.copyOfRange(buf, payload.getOffset(), payload.getOffset() + length);
        this.length = length;
        bytesRead = 0;

        return length;
    }

    /**
     * For this type of adaptor, we do both reading and preparing reading in the
     * caller thread.
     */
    @Override
    protected void prepareReadEvent() throws IOException {
        // Both preparing and reading happen in the caller thread.
        executeEventProcessor(NIO_EVENT_TYPE.AVAILABLE, null);
    }

    /**
     * Called when END_STREAM is received.
     */
    public void processEndStream() {
        // The marker is queued behind earlier payloads, so readers see all data before the end.
        putDataFramePayload(new SimpleByteBuffer(new byte[0])); // serve the end stream signal in the sequence of the data frame.
    }
}
