/* Stand-in for the JEUS server's NIO framework (jeus.io): an input stream fed by a stream handler's events. */
package jeus.io.impl.nio.protocol.raw;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream whose bytes are announced by the selector side: {@link #onRead(int)} with a byte that was read
 * (or -1 at the end of the stream), {@link #onException(IOException)} when reading failed.
 */
public abstract class NIORawInputStream extends InputStream {
    public abstract void onRead(int b);

    public abstract void onException(IOException e);
}
