/*
 * Writer base that routes each standard Writer call to an autoFlush variant with autoFlush set to
 * true, leaving subclasses to implement only the four-argument writes plus buffer control. The
 * lock object given to the constructor becomes the Writer lock that subclasses synchronize on.
 * newLine writes the platform line separator read once from the line.separator system property.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.io.Writer;

public abstract class ServletStreamWriter extends Writer {
    protected static final int defaultBufferSize = 8096;
    private static final String lineSeparator = System.getProperty("line.separator");

    protected boolean flushed;

    protected ServletStreamWriter(Object lock) {
        super(lock);
    }

    public void newLine() throws IOException {
        write(lineSeparator, 0, lineSeparator.length(), true);
    }

    @Override
    public void write(String s) throws IOException {
        write(s, 0, s.length(), true);
    }

    @Override
    public void write(String s, int off, int len) throws IOException {
        write(s, off, len, true);
    }

    @Override
    public void write(int c) throws IOException {
        write(c, true);
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        write(cbuf, off, len, true);
    }

    abstract public void flushBuffer() throws IOException;

    public void newLine(boolean autoFlush) throws IOException {
        write(lineSeparator, 0, lineSeparator.length(), autoFlush);
    }

    public void write(String s, boolean autoFlush) throws IOException {
        write(s, 0, s.length(), autoFlush);
    }

    abstract public void write(int c, boolean autoFlush) throws IOException;

    abstract public void write(char cbuf[], int off, int len, boolean autoFlush) throws IOException;

    abstract public void write(String s, int off, int len, boolean autoFlush) throws IOException;

    /**
     * Returns b when the values are equal.
     */
    protected final int min(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    abstract public void clear() throws IOException;

    abstract public void clearBuffer() throws IOException;

    abstract public int getUsed();
}
