/*
 * Gathers an HTTP/2 stream's request body from DATA frame payloads and exposes it as one input
 * stream. The constructor picks the sink once, from the stream's content length. A body over the
 * memory threshold is written to a temp file and read back through a second stream on that file; a
 * smaller body is queued in an in-memory frame stream. Each frame is passed to store, then done
 * ends writing, and a second done on a file-backed body closes the reader and deletes the file.
 */
package jeus.servlet.connection.unified.http2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.io.ExtendedBufferedInputStream;
import jeus.servlet.engine.io.Http2DataFrameInputStream;
import jeus.servlet.engine.io.SimpleByteBuffer;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.logging.JeusLogger;

public class DataFrameBufferer implements FrameBufferer {

    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener.http");

    private final long contentLength;
    private long currentLength;
    private File bodyFile;
    private ExtendedBufferedInputStream bodyFileInputStream;
    private OutputStream bodyFileOutputStream;

    private Http2DataFrameInputStream http2DataFrameInputStream;

    public DataFrameBufferer(int maxMemoryBufferThreshold, Http2Stream http2Stream, File bodySavingDirectory,
            boolean needFileWriteBuffer) throws IOException {

        contentLength = http2Stream.getContentLength();
        // The comparison is strict: with a threshold of 65536, a content length of 65536 stays in
        // memory and 65537 goes to a file.
        if (contentLength > maxMemoryBufferThreshold) {
            int hashCode = http2Stream.hashCode();
            // The "_" and "-" keep the prefix at least three characters long, which createTempFile
            // requires.
            String prefix = (new StringBuilder(32)).append(hashCode).append("_").append(String.valueOf(http2Stream)).append("-").toString();
            File tempFile = File.createTempFile(prefix, ".tmp", bodySavingDirectory);
            FileOutputStream tempFos = new FileOutputStream(tempFile);
            if (needFileWriteBuffer) {
                bodyFileOutputStream = new BufferedOutputStream(tempFos);
            } else {
                bodyFileOutputStream = tempFos;
            }
            // The reader is opened before anything is written, so it sees only bytes that have
            // been flushed to the file.
            bodyFileInputStream = new ExtendedBufferedInputStream(new FileInputStream(tempFile));
            bodyFile = tempFile;
            if (logger.isLoggable(JeusMessage_WebContainer0._1623_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1623_LEVEL, JeusMessage_WebContainer0._1623,
                        Integer.valueOf(http2Stream.hashCode()), tempFile);
            }
        } else {
            http2DataFrameInputStream = new Http2DataFrameInputStream();
        }
    }

    @Override
    public void store(byte[] buf, int off, int len) throws IOException {
        // Counted for both sinks, so getCurrentLength reports the bytes received whichever path
        // holds them.
        currentLength += len;
        if (len == 0) {
            return; // an empty DATA frame (one that only ends the stream) has no payload
        }
        if (bodyFileOutputStream != null) {
            bodyFileOutputStream.write(buf, off, len);
        } else {
            http2DataFrameInputStream.putDataFramePayload(new SimpleByteBuffer(buf, off, len));
        }
    }

    @Override
    public void done() throws IOException {
        // On the first call for a file-backed body only the writer is closed; the file stays for
        // reading.
        if (bodyFileOutputStream != null) {
            bodyFileOutputStream.flush();
            bodyFileOutputStream.close();
            // Reset output stream for preventing to close again.
            bodyFileOutputStream = null;
        } else if (bodyFile != null) {
            // done again when the stream closes: the body file is read no more
            bodyFileInputStream.close();
            bodyFile.delete();
            bodyFile = null;
        } else {
            http2DataFrameInputStream.processEndStream ();
        }
    }

    /**
     * After construction exactly one of the two streams is non-null, so this picks the sink chosen
     * there.
     */
    public InputStream getInputStream() {
        if (bodyFileInputStream != null) {
            return bodyFileInputStream;
        } else {
            return http2DataFrameInputStream;
        }
    }

    public long getCurrentLength() {
        return currentLength;
    }
}
