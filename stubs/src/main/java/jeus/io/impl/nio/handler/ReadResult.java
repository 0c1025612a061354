/* Stand-in for the JEUS server's NIO framework (jeus.io): the count of a read. */
package jeus.io.impl.nio.handler;

/**
 * The bytes a read returned: a count, 0 when nothing was there, -1 at the end of the stream.
 */
public class ReadResult {
    private final int bytesRead;

    public ReadResult(int bytesRead) {
        this.bytesRead = bytesRead;
    }

    public int getBytesRead() {
        return bytesRead;
    }
}
