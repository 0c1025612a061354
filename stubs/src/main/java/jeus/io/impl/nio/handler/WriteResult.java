/* Stand-in for the JEUS server's NIO framework (jeus.io): the outcome of a write that the caller can wait for. */
package jeus.io.impl.nio.handler;

import java.io.IOException;

/**
 * The outcome of a write. The writes that hand one out ({@link NIOStreamHandler#write(java.nio.ByteBuffer, int)})
 * block until they are done, so {@link #waitDone()} only reports how the write ended.
 */
public class WriteResult {
    private final IOException failure;

    /**
     * @param failure the reason the write failed, null when it succeeded
     */
    WriteResult(IOException failure) {
        this.failure = failure;
    }

    /**
     * Returns when the write is done.
     *
     * @throws IOException the reason the write failed
     */
    public void waitDone() throws IOException {
        if (failure != null) {
            throw failure;
        }
    }
}
