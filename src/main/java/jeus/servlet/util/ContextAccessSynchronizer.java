package jeus.servlet.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.AbstractQueuedSynchronizer;

import jeus.deploy.deployer.GracefulUndeployer;
import jeus.servlet.engine.WebThread;

/**
 * Read/write synchronizer built on AQS, in the manner of {@link java.util.concurrent.locks.ReentrantReadWriteLock}. <br>
 * <br>
 * This class is used to guarantee that threads already using a servlet or servlet context at reload or redeploy time have returned
 * before the servlet is replaced or destroys its servlet context.
 */
public class ContextAccessSynchronizer {
    /** Synchronizer providing all implementation mechanics */
    private final Sync sync;

    private final AtomicReference<GracefulUndeployer> gracefulUndeployerRef;

    public ContextAccessSynchronizer() {
        this.sync = new Sync();
        this.gracefulUndeployerRef = new AtomicReference<>();
    }

    /**
     * Blocks while the write lock is held, or while the head of the AQS queue is a non-WebThread
     * or a WebThread that requested the reload.
     */
    public void readLock() {
        sync.acquireShared(1);
    }

    public boolean tryReadLock() {
        return sync.tryReadLock();
    }

    public void readUnlock() {
        // releaseShared returns true only when the whole state drops to 0, meaning the last reader
        // left and no writer holds the lock. Only then is the undeployer told that access has
        // ended.
        if (sync.releaseShared(1)) {
            GracefulUndeployer gracefulUndeployer = gracefulUndeployerRef.get();
            if (gracefulUndeployer != null) {
                gracefulUndeployer.signalNoMoreAccess();
            }
        }
    }

    /**
     * Synchronization implementation. Supports only a write lock and a read lock. Unlike ReentrantReadWriteLock,
     * tryAcquireShared checks the status of the write lock to determine whether the read lock can be acquired.
     *
     * @see jeus.servlet.util.ContextAccessSynchronizer
     */
    private static class Sync extends AbstractQueuedSynchronizer {

        /** Upper 16 bits of the state hold the shared count, lower 16 bits the exclusive count */
        static final int SHARED_SHIFT = 16;
        /**
         * Each reader adds SHARED_UNIT to the upper 16 bits. For example, 3 readers give state 3
         * << 16 = 196608, and EXCLUSIVE_MASK (0xFFFF) keeps only the writer bits.
         */
        static final int SHARED_UNIT = (1 << SHARED_SHIFT);
        static final int EXCLUSIVE_MASK = (1 << SHARED_SHIFT) - 1;

        /** Returns number of shared holds represented in count  */
        static int sharedCount(int c) {
            return c >>> SHARED_SHIFT;
        }

        /** Returns number of exclusive holds represented in count  */
        static int exclusiveCount(int c) {
            return c & EXCLUSIVE_MASK;
        }

        /*
         * A reader blocks when a thread is queued, unless the queued thread is a WebThread that is not
         * the requester of a reload.
         */
        private boolean readerShouldBlock() {
            // Only the head of the queue is examined. Queued ordinary WebThreads let new readers
            // through, so in-flight requests keep being served until the reload requester reaches
            // the head.
            final Thread firstThread = getFirstQueuedThread();
            final boolean hasSuspended;

            if (firstThread != null) {
                if (firstThread instanceof WebThread) {
                    WebThread webThread = (WebThread) firstThread;
                    hasSuspended = webThread.isReloadingRequester();
                } else {
                    hasSuspended = true;
                }
            } else {
                hasSuspended = false;
            }

            return hasSuspended;
        }

        int getCurrentSharedCount() {
            return sharedCount(getState());
        }

        /**
         * The write lock is acquired only when neither read nor write lock is held.
         */
        @Override
        protected boolean tryAcquire(int acquires) {
            // State must be exactly 0, with no readers and no writer. The lock is not reentrant: a
            // second acquire by the same writer fails.
            int state = getState();
            return state == 0 && compareAndSetState(state, state + acquires);
        }

        @Override
        protected boolean tryRelease(int releases) {
            // Returns true once the exclusive bits reach zero, which lets AQS wake the queued
            // threads.
            int nextSharedCount = getState() - releases;
            boolean isFree = exclusiveCount(nextSharedCount) == 0;
            setState(nextSharedCount);
            return isFree;
        }

        @Override
        protected int tryAcquireShared(int ignore) {
            // Retries the CAS whenever another thread changed the state in between. Returning 1
            // (positive) lets AQS propagate the wakeup to further queued readers.
            for (; ; ) {
                int c = getState();
                if (exclusiveCount(c) != 0) { // write lock is held
                    return -1;
                }
                if (readerShouldBlock()) {
                    return -1;
                }
                int nextc = c + SHARED_UNIT;
                if (compareAndSetState(c, nextc)) {
                    return 1;
                }
            }
        }

        /** Acquires the read lock without checking queued threads; fails only while the write lock is held */
        final boolean tryReadLock() {
            int nextc;
            for (; ; ) {
                int c = getState();
                if (exclusiveCount(c) != 0) {
                    return false;
                }
                nextc = c + SHARED_UNIT;
                if (compareAndSetState(c, nextc)) {
                    return true;
                }
            }
        }

        @Override
        protected boolean tryReleaseShared(int ignore) {
            for (; ; ) {
                int c = getState();
                int nextc = c - SHARED_UNIT;
                if (compareAndSetState(c, nextc)) {
                    return nextc == 0;
                }
            }
        }
    }

    /**
     * The timeout is in milliseconds. Returns false if readers still hold the lock when it
     * expires, and throws if the thread is interrupted while waiting.
     */
    public boolean tryWriteLock(long timeout) throws InterruptedException {
        return sync.tryAcquireNanos(1, TimeUnit.MILLISECONDS.toNanos(timeout));
    }

    public void writeUnlock() {
        sync.release(1);
    }

    /**
     * Passing null stops the last-reader notification.
     */
    public void setGracefulUndeployer(GracefulUndeployer gracefulUndeployer) {
        this.gracefulUndeployerRef.set(gracefulUndeployer);
    }

    public int getCurrentAccessCount() {
        return sync.getCurrentSharedCount();
    }
}
