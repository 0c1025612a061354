package jeus.servlet.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * A {@link PrintWriter} that collects what is written to it (stack traces printed with
 * {@link Throwable#printStackTrace(PrintWriter)}, page fragments) so that the text can be taken with
 * {@link #getString()}, escaped or arranged, and then written to the response by the caller.
 */
public class JeusStackTraceWriter extends PrintWriter {

    private final StringWriter buffer;

    /**
     * @param out the writer the collected text is meant for; nothing is written to it by this class
     */
    public JeusStackTraceWriter(Writer out) {
        // PrintWriter stores the StringWriter in its protected field out, and it is read back from
        // there.
        super(new StringWriter());
        this.buffer = (StringWriter) this.out;
    }

    /**
     * Returns everything written since creation or the last {@link #clear()}.
     */
    public String getString() {
        // Flushing first makes text still held in the PrintWriter part of the result.
        flush();
        return buffer.toString();
    }

    /**
     * Drops the collected text.
     */
    public void clear() {
        flush();
        buffer.getBuffer().setLength(0);
    }
}
