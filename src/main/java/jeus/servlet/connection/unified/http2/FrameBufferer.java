/*
 * Receives frame payload bytes in chunks through store and is told the input is complete through
 * done.
 */
package jeus.servlet.connection.unified.http2;

import java.io.IOException;

public interface FrameBufferer {

    void store(byte[] buf, int off, int len) throws IOException;

    void done() throws IOException;
}
