package jeus.servlet.engine;

import jeus.util.pool.ThreadPoolThreadFactory;

/**
 * A ThreadFactory w/ specific identifier names for web container
 */
public class WebThreadPoolThreadFactory extends ThreadPoolThreadFactory {
    /**
     * whether the created threads run a dedicated request processor.
     */
    private final boolean hasDedicatedWork;

    /**
     * Creates a new ThreadFactory with the given namePrefix and daemon flag
     *
     * @param namePrefix       a prefix for the name of the thread
     * @param isDaemon         flag of running daemon thread or not
     * @param hasDedicatedWork true if the thread has dedicated work, otherwise false
     */
    public WebThreadPoolThreadFactory(String namePrefix, boolean isDaemon, boolean hasDedicatedWork) {
        super(namePrefix, isDaemon);
        this.hasDedicatedWork = hasDedicatedWork;
    }

    /**
     * Every thread must be a WebThread; the executor casts pool threads to it when fetching,
     * before running and after running tasks.
     */
    protected Thread createThread(Runnable r, String name) {
        return new WebThread(group, r, name, hasDedicatedWork);
    }
}
