/*
 * Stand-in for the JEUS server's thread factory for its pools (jeus.util.pool.ThreadPoolThreadFactory): threads
 * named after the pool, numbered, daemon or not.
 */
package jeus.util.pool;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates threads named {@code <namePrefix>-<n>} (n counting from 1) in the thread group of the thread (or
 * security manager) that created the factory, at normal priority. Subclasses choose the thread class through
 * {@link #createThread(Runnable, String)}.
 */
public class ThreadPoolThreadFactory implements ThreadFactory {

    /** The thread group of the created threads. */
    protected final ThreadGroup group;

    /** The prefix of the thread names. */
    protected final String namePrefix;

    /** The number of the next thread. */
    protected final AtomicInteger threadNumber = new AtomicInteger(1);

    /** Whether the created threads are daemon threads. */
    protected final boolean isDaemon;

    public ThreadPoolThreadFactory(String namePrefix, boolean isDaemon) {
        SecurityManager s = System.getSecurityManager();
        this.group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
        this.namePrefix = namePrefix;
        this.isDaemon = isDaemon;
    }

    public Thread newThread(final Runnable r) {
        return AccessController.doPrivileged(new PrivilegedAction<Thread>() {
            public Thread run() {
                Thread t = createThread(r, namePrefix + "-" + threadNumber.getAndIncrement());
                t.setDaemon(isDaemon);
                if (t.getPriority() != Thread.NORM_PRIORITY) {
                    t.setPriority(Thread.NORM_PRIORITY);
                }
                return t;
            }
        });
    }

    /**
     * Creates the thread object.
     *
     * @param r    what the thread runs
     * @param name the thread's name
     */
    protected Thread createThread(Runnable r, String name) {
        return new Thread(group, r, name);
    }
}
