package jeus.servlet.engine.io;

import java.util.concurrent.CountDownLatch;

/*
 * NioCompletionLatch is a class to let the caller thread wait for the completion of an intermediate write which
 * is done in the background.
 */
class NioCompletionLatch {

    // No reset method. Rather just allocate a new instance instead.
    private final CountDownLatch latch = new CountDownLatch(1);

    // This is the variable which stores the exception in case that an error has been encountered while writing the
    // previous chunk in the background.
    private Throwable writeCompletionException;

    /**
     * An interrupt ends the wait early and is swallowed, so a return does not prove countDown was
     * called.
     */
    void await() {
        try {
            this.latch.await();
        } catch (InterruptedException e) {
            /* Don't do anything */
        }
    }

    /**
     * With a count of 1, the first call releases all waiters and later calls have no effect.
     */
    void countDown() {
        this.latch.countDown();
    }

    Throwable getWriteCompletionException() {
        return writeCompletionException;
    }

    /**
     * Must be set before countDown; the latch then makes the value visible to threads returning
     * from await.
     */
    void setWriteCompletionException(Throwable writeCompletionException) {
        this.writeCompletionException = writeCompletionException;
    }
}
