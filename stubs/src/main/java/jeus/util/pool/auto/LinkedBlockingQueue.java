/*
 * Stand-in for the JEUS server's growing work queue (jeus.util.pool.auto.LinkedBlockingQueue): the work queue of
 * JEUS's thread pools, which makes the pool grow toward its maximum size before tasks are left waiting.
 */
package jeus.util.pool.auto;

import jeus.util.pool.ThreadPoolExecutor;

/**
 * A {@link java.util.concurrent.LinkedBlockingQueue} that, once it belongs to a {@link ThreadPoolExecutor},
 * refuses a task offered while no worker of the pool is idle and the pool can still grow, so that the pool starts
 * a new worker for it instead. Tasks the pool could not give to a new worker after all are put in with
 * {@link #force(Object)}.
 *
 * @param <E> element type
 */
public class LinkedBlockingQueue<E> extends java.util.concurrent.LinkedBlockingQueue<E> {

    private static final long serialVersionUID = 1L;

    private transient volatile ThreadPoolExecutor executor;

    public LinkedBlockingQueue() {
        super();
    }

    public LinkedBlockingQueue(int capacity) {
        super(capacity);
    }

    /**
     * Makes this queue the queue of the given pool (called by the pool).
     */
    public void setThreadPoolExecutor(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    @Override
    public boolean offer(E e) {
        ThreadPoolExecutor executor = this.executor;
        if (executor != null && executor.shouldAddWorkerRatherThanQueue(size())) {
            return false;
        }
        return super.offer(e);
    }

    /**
     * Puts a task in the queue without asking whether the pool should grow instead.
     *
     * @return false if the queue is full
     */
    public boolean force(E e) {
        return super.offer(e);
    }
}
