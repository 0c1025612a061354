/*
 * Stand-in for the JEUS server's discarding writer (jeus.util.NullWriter).
 */
package jeus.util;

import java.io.Writer;

/**
 * A {@link Writer} that discards everything written to it.
 */
public class NullWriter extends Writer {

    /** A shared instance (it has no state). */
    public static final NullWriter NULL_WRITER = new NullWriter();

    @Override
    public void write(char[] cbuf, int off, int len) {
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
