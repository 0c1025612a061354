/*
 * Runs one writer thread that drains HTTP/2 outputs from a blocking queue and writes their frames
 * to each connection's channel. When a channel takes only part of a write, its handler is marked
 * unavailable. The unsent frames and any later outputs for that connection are then parked in a
 * per-handler PendingOutputs until the channel reports it can be written again. Other threads hand
 * work over through getWriteQueue or onWriteAvailable. start must be called once to spawn the
 * thread, and destroy stops it.
 */
package jeus.servlet.connection.unified.http2;

import java.io.IOException;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

import jeus.io.buffer.Buffer;
import jeus.io.buffer.ByteBufferArray;
import jeus.io.handler.WriteEventListener;
import jeus.io.impl.nio.JeusSocketChannel;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.ServletLoggers;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.logging.JeusLogger;

public class Http2WriteProcessor implements Runnable, WriteEventListener {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.response.http2");

    /**
     * Set to true for the whole of run on the writer thread and reset to false when run exits, so
     * code can tell whether it is executing on that thread.
     */
    public static final ThreadLocal<Boolean> onWriteThread = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    /**
     * Volatile because destroy and start are called from other threads while the loop reads these
     * flags.
     */
    private volatile boolean destroyed;
    private volatile boolean started;

    private String name;
    /**
     * Handlers whose last write left bytes unsent; an entry is cleared only when a WriteEvent for
     * that handler is taken from the queue.
     */
    private HashSet<NIOStreamHandler> unavailableSet;
    /**
     * Parked outputs per connection; an entry is dropped by pollFromPendingMap once its
     * PendingOutputs is empty.
     */
    private HashMap<NIOStreamHandler, PendingOutputs> pendingMap = new HashMap<>();
    /**
     * Round-robin order in which pollFromPendingMap visits handlers that have parked outputs.
     */
    private Deque<NIOStreamHandler> pendingList = new LinkedList<NIOStreamHandler>();
    /**
     * Entry point for work from other threads, including wakeup signals queued by
     * onWriteAvailable.
     */
    private LinkedBlockingQueue<Http2Output> writeQueue = new LinkedBlockingQueue<Http2Output>();

    public Http2WriteProcessor(String name) {
        this.unavailableSet = new HashSet<>();
        this.name = name;
    }

    public void run() {
        onWriteThread.set(true);
        while (!destroyed) {
            Http2Output output = null;
            try {
                // Parked work is served first; the thread blocks on the queue only when no parked
                // output on any writable connection is ready.
                if ((output = pollFromPendingMap()) == null) {
                    output = writeQueue.take();

                    // check output
                    NIOStreamHandler handler = output.getStreamHandler();
                    // The channel accepted writes again; removing the handler lets
                    // pollFromPendingMap serve its priority list on the next pass.
                    if (output instanceof WakeupOutput.WriteEvent) {
                        unavailableSet.remove(handler);
                        continue;
                    } else if (output instanceof WakeupOutput.WindowUpdate) {
                        if (unavailableSet.contains(handler)) {
                            // check windows size later
                            continue;
                        } else {
                            PendingOutputs pendingOutputs = getPendingOutputs(handler);
                            output = pendingOutputs.poll(output.getStreamId());
                            if (output == null) {
                                continue;
                            }
                        }
                    } else {
                        // New output for a blocked connection is queued behind that stream's
                        // earlier outputs, so its frames keep their order.
                        if (unavailableSet.contains(handler)) {
                            PendingOutputs pendingOutputs = getPendingOutputs(handler);
                            pendingOutputs.addLast(output);
                            continue;
                        } else {
                            PendingOutputs pendingOutputs = pendingMap.get(handler);
                            // Even on a writable connection, an output whose stream already has
                            // parked outputs waits behind them rather than overtaking them.
                            if (pendingOutputs != null && pendingOutputs.hasPendingStream(output.getStreamId())) {
                                pendingOutputs.addLast(output);
                                continue;
                            }
                        }
                    }
                }

                if (!destroyed) {
                    NIOStreamHandler handler = output.getStreamHandler();
                    // Output for a closed connection or stream is cleared instead of written.
                    if (!handler.isClosed() && !output.isStreamClosed()) {
                        Buffer[] frames = output.getWritableFrame();
                        if (frames.length > 0) {
                            for (Buffer buf : frames) {
                                // For a combined buffer the array view is written, then restored,
                                // and then the buffer position is advanced by the bytes actually
                                // sent. For example, position 0 with 100 bytes written becomes
                                // 100, so a retry resumes there.
                                if (buf.isCombined()) {
                                    ByteBufferArray array = buf.toByteBufferArray();
                                    long written = handler.writeToChannel(array.getBuffers(), null);
                                    array.restore();
                                    buf.position(buf.position() + (int) written);
                                } else {
                                    handler.writeToChannel(buf.toByteBufferArray().getBuffers(), null);
                                }
                            }

                            // On a partial write, the leftover frames go on the priority list so
                            // they are sent before anything else on this connection. Unwrapping
                            // first keeps wrappers from nesting when a retry is partial again.
                            // Registering this listener makes the handler call onWriteAvailable
                            // later.
                            if (hasRemainingBuffer(handler, frames)) {
                                unavailableSet.add(handler);

                                PendingOutputs pendingOutputs = getPendingOutputs(handler);

                                if (output instanceof UnwrittenOutput) {
                                    output = ((UnwrittenOutput) output).output;
                                }
                                pendingOutputs.addToPriorityList(new UnwrittenOutput(output, frames));

                                handler.setWriteEventListener(this);

                                if (logger.isLoggable(JeusMessage_WebContainer0._1983_LEVEL)) {
                                    logger.log(JeusMessage_WebContainer0._1983_LEVEL, JeusMessage_WebContainer0._1983, output);
                                }

                                continue;
                            }

                            // write complete
                            for (Buffer buf : frames) {
                                buf.free();
                            }
                        }

                        // A finished output is completed, and the inner output is unwrapped only
                        // for the log message.
                        if (output.isDone()) {
                            output.complete();

                            if (output instanceof UnwrittenOutput) {
                                output = ((UnwrittenOutput) output).output;
                            }

                            if (logger.isLoggable(JeusMessage_WebContainer0._1987_LEVEL)) {
                                logger.log(JeusMessage_WebContainer0._1987_LEVEL, JeusMessage_WebContainer0._1987, output);
                            }
                        } else {
                            // An unfinished output is put back at the head of its stream queue,
                            // ahead of later outputs for that stream, to produce its next frames.
                            PendingOutputs pendingOutputs = getPendingOutputs(output.getStreamHandler());

                            if (output instanceof UnwrittenOutput) {
                                output = ((UnwrittenOutput) output).output;
                            }
                            pendingOutputs.addFirst(output);

                            if (logger.isLoggable(JeusMessage_WebContainer0._1984_LEVEL)) {
                                logger.log(JeusMessage_WebContainer0._1984_LEVEL, JeusMessage_WebContainer0._1984, output);
                            }
                        }
                    } else {
                        // clear
                        output.clear();
                    }
                } else {
                    break;
                }
            } catch (Throwable th) {
                if (th instanceof RuntimeException) {
                    if (logger.isLoggable(JeusMessage_WebContainer0._1979_LEVEL)) {
                        logger.log(JeusMessage_WebContainer0._1979_LEVEL, JeusMessage_WebContainer0._1979, th);
                    }
                } else {
                    if (logger.isLoggable(JeusMessage_WebContainer0._1980_LEVEL)) {
                        logger.log(JeusMessage_WebContainer0._1980_LEVEL, JeusMessage_WebContainer0._1980, th);
                    }
                }
                if (output != null) {
                    output.clear();
                }
            }
        }

        try {
            if (logger.isLoggable(JeusMessage_WebContainer0._1982_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1982_LEVEL, JeusMessage_WebContainer0._1982, this);
            }
        } finally {
            onWriteThread.set(false);
        }
    }

    /**
     * Runs on the handler's thread, so it only enqueues a WriteEvent; the shared sets and maps are
     * then updated on the writer thread.
     */
    public void onWriteAvailable(NIOStreamHandler handler) throws IOException {
        if (logger.isLoggable(JeusMessage_WebContainer0._1985_LEVEL)) {
            logger.log(JeusMessage_WebContainer0._1985_LEVEL, JeusMessage_WebContainer0._1985, handler);
        }

        writeQueue.offer(new WakeupOutput.WriteEvent(handler));
    }

    public LinkedBlockingQueue<Http2Output> getWriteQueue() {
        return writeQueue;
    }

    /**
     * Creates the PendingOutputs lazily and appends the handler to the round-robin list only when
     * a new entry is made.
     */
    public PendingOutputs getPendingOutputs(NIOStreamHandler handler) {
        PendingOutputs pendingOutputs = pendingMap.get(handler);
        if (pendingOutputs == null) {
            pendingOutputs = new PendingOutputs();
            pendingMap.put(handler, pendingOutputs);
            pendingList.addLast(handler);
        }
        return pendingOutputs;
    }

    /**
     * Takes handlers from the head of the list, skipping blocked ones and ones with nothing
     * writable into backupList. Handlers with empty pending outputs are dropped from both
     * structures. When an output is found, the skipped handlers and then the current one go to the
     * tail. For example, [A,B,C] with A blocked and B yielding gives [C,A,B].
     */
    private Http2Output pollFromPendingMap() {
        Http2Output output = null;
        if (pendingMap.isEmpty() || pendingList.isEmpty()) {
            return null;
        }

        Deque<NIOStreamHandler> backupList = new LinkedList<>();
        PendingOutputs pendingOutputs = null;
        while (!pendingList.isEmpty()) {
            NIOStreamHandler currentHandler = pendingList.pollFirst();

            if (unavailableSet.contains(currentHandler)) {
                backupList.add(currentHandler);
                continue;
            }
            pendingOutputs = pendingMap.get(currentHandler);
            if (pendingOutputs.isEmpty()) {
                pendingMap.remove(currentHandler);
                continue;
            }

            if ((output = pendingOutputs.poll()) != null) {
                pendingList.addAll(backupList);
                pendingList.addLast(currentHandler);
                break;
            } else {
                backupList.add(currentHandler);
            }
        }

        // With nothing found, skipped handlers are returned to the list so they are not lost from
        // the rotation.
        if (output == null) {
            // prevent list leak
            pendingList.addAll(backupList);
            return null;
        }

        return output;
    }

    private boolean hasRemainingBuffer(NIOStreamHandler handler, Buffer[] buffers) {
        JeusSocketChannel channel = handler.getChannel();
        return channel.hasRemainingToWrite(buffers);
    }

    /**
     * Carries the frames left over from a partial write; getWritableFrame returns those same
     * buffers with their advanced positions so the retry resumes mid-frame. Every other call goes
     * to the wrapped output.
     */
    private class UnwrittenOutput implements Http2Output {
        private Http2Output output;
        private Buffer[] buffers;

        public UnwrittenOutput(Http2Output output, Buffer[] buffers) {
            this.output = output;
            this.buffers = buffers;
        }

        @Override
        public Buffer[] getWritableFrame() throws IOException {
            return buffers;
        }

        @Override
        public int getStreamId() {
            return output.getStreamId();
        }

        @Override
        public boolean isStreamClosed() {
            return output.isStreamClosed();
        }

        @Override
        public boolean isDone() {
            return output.isDone();
        }

        @Override
        public boolean isLast() {
            return output.isLast();
        }

        @Override
        public void complete() {
            output.complete();
        }

        @Override
        public NIOStreamHandler getStreamHandler() {
            return output.getStreamHandler();
        }

        @Override
        public boolean isWritable() {
            return true;
        }

        @Override
        public void clear() {
            output.clear();
        }
    }

    /**
     * Synchronized and guarded by started, so repeated calls spawn at most one daemon thread,
     * named from name as it stands at that moment.
     */
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        Thread thread = new Thread(this, name);
        thread.setDaemon(true);
        thread.start();
        if (logger.isLoggable(JeusMessage_WebContainer0._1981_LEVEL)) {
            logger.log(JeusMessage_WebContainer0._1981_LEVEL, JeusMessage_WebContainer0._1981, this);
        }
    }

    public boolean isStarted() {
        return started;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The loop checks the flag at each pass, but a thread blocked in take only notices it once
     * another item arrives on the queue.
     */
    public void destroy() {
        destroyed = true;
    }
}
