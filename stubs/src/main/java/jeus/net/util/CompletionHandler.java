/*
 * Stand-in for the JEUS server's completion callback (jeus.net.util.CompletionHandler), through which JEUS's NIO
 * layer reports the end of an asynchronous write.
 */
package jeus.net.util;

/**
 * Receives the outcome of an asynchronous operation.
 *
 * @param <V> the result type
 */
public interface CompletionHandler<V> {

    /**
     * The operation completed.
     */
    void completed(V result);

    /**
     * The operation failed.
     */
    void failed(Throwable reason);
}
