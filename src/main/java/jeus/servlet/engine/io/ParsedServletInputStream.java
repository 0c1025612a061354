/*
 * Supplies the request body to the servlet from one of three sources, checked in order: a
 * temporary file stream for bodies too large for memory, the connection's original stream once
 * setUseOriginalInputStream is called, or an in-memory Buffer set by setBuffer and clipped to the
 * content length. prepareFileBuffer opens the temporary file when the declared length exceeds the
 * memory threshold. prepareForNextRequest or close deletes that file, so the instance can serve
 * the next request. getRemainingData exposes what is left as a ParsedServletByteBuffer that reads
 * through this stream.
 */
package jeus.servlet.engine.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jeus.io.buffer.Buffer;
import jeus.servlet.ServletLoggers;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.logging.JeusLogger;

/**
 * ParsedServletInputStream is used by JEUS to provide a parsed stream.
 */
public class ParsedServletInputStream extends InputStream implements ServletNIOInputStream {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener");
    /**
     * Tunable through system properties; the defaults are 8192 bytes for plain reads, 18432 for
     * secure reads and 32 MiB as the largest body kept in memory.
     */
    public static final int DEFAULT_BUFFER_SIZE = Integer.getInteger("jeus.servlet.defaultReadBufferSize", 8192);
    public static final int DEFAULT_SECURE_BUFFER_SIZE =
            Integer.getInteger("jeus.servlet.defaultSecureReadBufferSize", 18432);

    public static final int MAX_MEMORY_BUFFER_THRESHOLD =
            Integer.getInteger("jeus.servlet.bodyFileSavingThreshold", 32 * 1024 * 1024);

    /**
     * Defaults to true when the property is unset; when it is set, only the value true, ignoring
     * case, enables it.
     */
    public static final boolean ALLOW_WORKER_THREAD_TO_READ_LARGE_BODY_FROM_SOCKET =
            System.getProperty("jeus.servlet.allowWorkerThreadToReadLargeBodyFromSocket") != null ?
                    Boolean.getBoolean("jeus.servlet.allowWorkerThreadToReadLargeBodyFromSocket") : true;

    private int bufferSize;

    private File bodySavingDirectory;

    private File requestBodyFile;

    private ExtendedBufferedInputStream requestBodyFileInputStream;

    private FileOutputStream requestBodyFileOutputStream;

    private byte[] bufferForNIO;

    private InputStream originalInputStream;
    private boolean useOriginalInputStream;
    private Buffer bodyBuffer;
    /**
     * -1 means no content length is known, so reads from the memory buffer are not clipped.
     */
    private long contentLength = -1l;

    public ParsedServletInputStream(InputStream originalInputStream, File bodySavingDirectory) {
        this.originalInputStream = originalInputStream;
        this.bodySavingDirectory = bodySavingDirectory;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];

        int rc = read(b, 0, 1);
        // Masking maps a negative byte to 128 to 255; 0 or -1 from the array read passes through,
        // -1 meaning end of body.
        return (rc > 0 ? b[0] & 0xff : rc);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // A body saved to a file takes precedence over both other sources.
        if (requestBodyFileInputStream != null) {
            return requestBodyFileInputStream.read(b, off, len);
        }
        if (useOriginalInputStream) {
            return originalInputStream.read(b, off, len);
        }
        // Reads from the memory buffer, which must have been set when neither other source is
        // active, stop at the content length measured against the buffer position: with length
        // 100, position 90 and len 20 only 10 bytes are read, and at position 100 the result is
        // -1.
        if (contentLength != -1 && (bodyBuffer.position() + len > contentLength)) {
            len = (int) contentLength - bodyBuffer.position();

            if (len == 0) {
                // read all.
                return -1;
            }
        }
        // Also returns -1 when the buffer is drained before the content length is reached.
        int copyLength = Math.min(bodyBuffer.remaining(), len);
        if (copyLength > 0) {
            bodyBuffer.get(b, off, copyLength);
            return copyLength;
        }

        return -1;
    }

    @Override
    public int available() throws IOException {
        if (requestBodyFileInputStream != null) {
            return requestBodyFileInputStream.available();
        } else if (bodyBuffer != null) {
            // With a known length the count is the length minus the position, for example 70 for
            // length 100 at position 30, and 0 once the buffer is drained.
            if (contentLength != -1 && (!useOriginalInputStream)) {
                if (bodyBuffer.hasRemaining()) {
                    return (int) contentLength - bodyBuffer.position();
                }
                return 0;
            }
            return bodyBuffer.remaining();
        } else if (useOriginalInputStream) {
            return originalInputStream.available();
        }

        return 0;
    }

    public void setUseOriginalInputStream() {
        this.useOriginalInputStream = true;
    }

    public void setBuffer(Buffer bodyBuffer) {
        this.bodyBuffer = bodyBuffer;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    /**
     * Resets per-request state: the body file is deleted, the length is forgotten, and the buffer
     * is cleared and dropped.
     */
    public void prepareForNextRequest() {
        deleteBodyFile();
        this.contentLength = -1l;

        if (this.bodyBuffer != null) {
            this.bodyBuffer.clear();
            this.bodyBuffer = null;
        }
    }

    @Override
    public void close() {
        deleteBodyFile();
    }

    private boolean deleteBodyFile() {
        // Fields are cleared before closing and deleting, so a second call finds no file and
        // returns false.
        File requestBodyFile = this.requestBodyFile;
        if (requestBodyFile != null) {
            this.requestBodyFile = null;

            ExtendedBufferedInputStream requestBodyFileInputStream = this.requestBodyFileInputStream;
            // Close failures are ignored so the deletion is still attempted.
            try {
                requestBodyFileInputStream.close();
            } catch (IOException ignored) {
            } finally {
                this.requestBodyFileInputStream = null;
            }

            FileOutputStream requestBodyFileOutputStream = this.requestBodyFileOutputStream;
            if (requestBodyFileOutputStream != null) {
                try {
                    requestBodyFileOutputStream.close();
                } catch (IOException ignored) {
                } finally {
                    this.requestBodyFileOutputStream = null;
                }
            }

            // A failed delete is only logged; the method still returns true because a file was
            // present.
            if (!requestBodyFile.delete()) {
                if (logger.isLoggable(JeusMessage_WebContainer0._1654_LEVEL)) {
                    logger.log(JeusMessage_WebContainer0._1654_LEVEL, JeusMessage_WebContainer0._1654, hashCode(), requestBodyFile);
                }
            }

            return true;
        }

        return false;
    }

    public boolean prepareFileBuffer(long contentLengthLong) throws IOException {
        // A body file that already exists is reused.
        if (this.requestBodyFile != null) {
            return true;
        }

        // Only bodies above MAX_MEMORY_BUFFER_THRESHOLD get a file: with the 32 MiB default a 40
        // MiB body gets one, while a 1 MiB body returns false and stays with memory buffering.
        if (contentLengthLong > MAX_MEMORY_BUFFER_THRESHOLD) {
            int hashCode = hashCode();
            // The file name starts with this instance's hash code and the body length, such as
            // 12345_41943040-, followed by a generated part and .tmp.
            String prefix = new StringBuilder(32).append(hashCode).append("_").
                    append(String.valueOf(contentLengthLong)).append("-").toString();
            File tempFile = File.createTempFile(prefix, ".tmp", bodySavingDirectory);
            requestBodyFile = tempFile;
            // An output and an input stream are both opened on the same file, and read() serves
            // from the input stream.
            requestBodyFileOutputStream = new FileOutputStream(tempFile);
            requestBodyFileInputStream = new ExtendedBufferedInputStream(new FileInputStream(tempFile));
            if (logger.isLoggable(JeusMessage_WebContainer0._1623_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1623_LEVEL, JeusMessage_WebContainer0._1623, hashCode, tempFile);
            }

            return true;
        }

        return false;
    }

    /* Methods related to NIO */
    @Override
    public void changeBackingInputStream(InputStream inputStream) {

    }

    @Override
    public byte[] getBufferRef() {
        if (bufferForNIO == null) {
            // Allocated once and reused afterwards.
            bufferForNIO = new byte[DEFAULT_BUFFER_SIZE];
        }
        return bufferForNIO;
    }

    @Override
    public ServletNIOByteBuffer getRemainingData() {
        // Returns null when nothing is left or available() fails; otherwise the returned view
        // reads from this stream rather than holding a copy.
        int remaining;
        try {
            remaining = available();
        } catch (IOException e) {
            return null;
        }
        if (remaining == 0) {
            return null;
        }
        return new ParsedServletByteBuffer(this);
    }

    public File getBodySavingDirectory() {
        return bodySavingDirectory;
    }
}
