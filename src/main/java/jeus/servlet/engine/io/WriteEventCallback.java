/*
 * Callback for when output can accept more data; it may throw IOException.
 */
package jeus.servlet.engine.io;

import java.io.IOException;

public interface WriteEventCallback {
    void onWriteAvailable() throws IOException;

}
