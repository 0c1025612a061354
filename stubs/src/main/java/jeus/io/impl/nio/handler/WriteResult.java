/* Stand-in for the JEUS server's NIO framework (jeus.io): the outcome of a write that the caller can wait for. */
package jeus.io.impl.nio.handler;

import java.io.IOException;
import java.io.InterruptedIOException;

import jeus.net.util.CompletionHandler;

/**
 * The outcome of a write: {@link #waitDone()} returns when the bytes were written and throws when the write failed.
 * It is also the completion handler of the write it stands for.
 */
public class WriteResult implements CompletionHandler<Void> {
    private boolean done;
    private Throwable failure;
    private long written;

    public synchronized void completed(Void result) {
        done = true;
        notifyAll();
    }

    public synchronized void failed(Throwable reason) {
        failure = reason;
        done = true;
        notifyAll();
    }

    /**
     * Adds to the count of bytes written.
     */
    public synchronized void addWritten(long count) {
        written += count;
    }

    public synchronized long getWritten() {
        return written;
    }

    public synchronized boolean isDone() {
        return done;
    }

    /**
     * Waits until the write is done.
     *
     * @throws IOException the reason the write failed
     */
    public synchronized void waitDone() throws IOException {
        try {
            while (!done) {
                wait();
            }
        } catch (InterruptedException e) {
            throw (IOException) new InterruptedIOException().initCause(e);
        }
        if (failure != null) {
            if (failure instanceof IOException) {
                throw (IOException) failure;
            }
            throw new IOException(failure);
        }
    }
}
