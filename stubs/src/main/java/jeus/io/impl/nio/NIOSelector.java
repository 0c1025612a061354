/* Stand-in for the JEUS server's NIO framework (jeus.io): the NIO selector. Each of its threads owns a
 * java.nio.channels.Selector, runs the reads and queued writes of the stream handlers registered to it, and
 * watches their idle time. */
package jeus.io.impl.nio;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import jeus.io.Selector;
import jeus.io.handler.StreamHandler;
import jeus.io.impl.nio.handler.NIOStreamHandler;

/**
 * A {@link Selector} with one or more selector threads. A connection always goes to the same thread (chosen from
 * its channel), so that the handlers that take turns on one connection share one {@link SelectionKey}: the key is
 * attached to the handler registered last.
 */
public class NIOSelector extends Selector {
    private static final Logger logger = Logger.getLogger("jeus.io");

    /** true on the threads of NIO selectors */
    public static final ThreadLocal<Boolean> onSelectorThread = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };

    /** how often idle times and write deadlines are checked (milliseconds) */
    private static final long CHECK_INTERVAL = 250;

    private final String name;
    private final SelectorLoop[] loops;
    private volatile boolean destroyed;

    public NIOSelector(String name, int selectorCount) throws IOException {
        this.name = name;
        int count = Math.max(1, selectorCount);
        loops = new SelectorLoop[count];
        for (int i = 0; i < count; i++) {
            loops[i] = new SelectorLoop(count == 1 ? name : name + "-" + i);
        }
        for (SelectorLoop loop : loops) {
            loop.thread.start();
        }
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * The selector thread that serves the given connection.
     */
    public SelectorLoop getLoop(JeusSocketChannel channel) {
        return loops[(System.identityHashCode(channel) & 0x7fffffff) % loops.length];
    }

    @Override
    public void updateTimeoutOfStreamHandler(StreamHandler streamHandler, long timeout) {
        ((NIOStreamHandler) streamHandler).setTimeout(timeout);
    }

    @Override
    public void removeStreamHandlerFromTimeoutCheckList(StreamHandler streamHandler) {
        ((NIOStreamHandler) streamHandler).setTimeout(0);
    }

    @Override
    public void destroySelector() {
        destroyed = true;
        for (SelectorLoop loop : loops) {
            loop.shutdown();
        }
    }

    @Override
    public String toString() {
        return "NIOSelector[" + name + "]";
    }

    /**
     * One selector thread.
     */
    public final class SelectorLoop implements Runnable {
        private final java.nio.channels.Selector selector;
        private final Thread thread;
        private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();
        private final Set<NIOStreamHandler> readyAgain = new LinkedHashSet<NIOStreamHandler>();
        private volatile boolean running = true;
        private long lastCheck;

        SelectorLoop(String threadName) throws IOException {
            selector = java.nio.channels.Selector.open();
            thread = new Thread(this, threadName);
            thread.setDaemon(true);
        }

        public java.nio.channels.Selector getJavaSelector() {
            return selector;
        }

        public NIOSelector getNIOSelector() {
            return NIOSelector.this;
        }

        public boolean inLoop() {
            return Thread.currentThread() == thread;
        }

        /**
         * Runs the task on this selector thread: at once when called on it, else soon.
         */
        public void execute(Runnable task) {
            if (inLoop()) {
                task.run();
            } else {
                tasks.add(task);
                selector.wakeup();
            }
        }

        /**
         * Has the handler's reading run again on this thread without waiting for the connection to be readable.
         */
        public void processAgain(final NIOStreamHandler handler) {
            if (inLoop()) {
                readyAgain.add(handler);
            } else {
                tasks.add(new Runnable() {
                    public void run() {
                        readyAgain.add(handler);
                    }
                });
                selector.wakeup();
            }
        }

        void shutdown() {
            running = false;
            selector.wakeup();
        }

        public void run() {
            onSelectorThread.set(Boolean.TRUE);
            try {
                while (running) {
                    try {
                        runTasks();
                        int n = readyAgain.isEmpty() ? selector.select(CHECK_INTERVAL) : selector.selectNow();
                        if (n > 0) {
                            Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                            while (it.hasNext()) {
                                SelectionKey key = it.next();
                                it.remove();
                                Object attachment = key.attachment();
                                if (key.isValid() && attachment instanceof NIOStreamHandler) {
                                    ((NIOStreamHandler) attachment).handleReady(key.readyOps());
                                }
                            }
                        }
                        if (!readyAgain.isEmpty()) {
                            List<NIOStreamHandler> again = new ArrayList<NIOStreamHandler>(readyAgain);
                            readyAgain.clear();
                            for (NIOStreamHandler handler : again) {
                                handler.processRead();
                            }
                        }
                        long now = System.currentTimeMillis();
                        if (now - lastCheck >= CHECK_INTERVAL) {
                            lastCheck = now;
                            checkTimeouts(now);
                        }
                    } catch (Throwable t) {
                        logger.log(Level.WARNING, "selector " + thread.getName() + " failed an event", t);
                    }
                }
            } finally {
                closeAll();
            }
        }

        private void runTasks() {
            Runnable task;
            while ((task = tasks.poll()) != null) {
                try {
                    task.run();
                } catch (Throwable t) {
                    logger.log(Level.WARNING, "selector " + thread.getName() + " failed a task", t);
                }
            }
        }

        private void checkTimeouts(long now) {
            for (SelectionKey key : new ArrayList<SelectionKey>(selector.keys())) {
                Object attachment = key.attachment();
                if (key.isValid() && attachment instanceof NIOStreamHandler) {
                    try {
                        ((NIOStreamHandler) attachment).checkTimeouts(now);
                    } catch (Throwable t) {
                        logger.log(Level.WARNING, "timeout check of " + attachment + " failed", t);
                    }
                }
            }
        }

        private void closeAll() {
            runTasks();
            try {
                for (SelectionKey key : new ArrayList<SelectionKey>(selector.keys())) {
                    Object attachment = key.attachment();
                    if (attachment instanceof NIOStreamHandler) {
                        ((NIOStreamHandler) attachment).close(null);
                    }
                }
                selector.close();
            } catch (Throwable t) {
                logger.log(Level.FINE, "closing selector " + thread.getName(), t);
            }
        }
    }
}
