package jeus.servlet.engine.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream utilities of the multipart processing.
 */
public final class Streams {
    private static final int DEFAULT_BUFFER_SIZE = 8192;

    private Streams() {
    }

    /**
     * Copies the input stream to the output stream, and closes the input stream.
     *
     * @param closeOutputStream
     *            whether the output stream is closed afterwards
     * @return the number of bytes copied
     */
    public static long copy(InputStream in, OutputStream out, boolean closeOutputStream) throws IOException {
        final byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        long total = 0;
        try {
            int n;
            // Zero-byte reads are skipped. Only -1 ends the copy.
            while ((n = in.read(buffer)) >= 0) {
                if (n > 0) {
                    out.write(buffer, 0, n);
                    total += n;
                }
            }
            // Closing inside the try lets a close error reach the caller. The quiet close in
            // finally then repeats it.
            if (closeOutputStream) {
                out.close();
            } else {
                out.flush();
            }
        } finally {
            // The input is closed even when the copy fails. Its close error is dropped so it
            // cannot replace the original exception.
            try {
                in.close();
            } catch (IOException ignored) {
            }
            if (closeOutputStream) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        return total;
    }
}
