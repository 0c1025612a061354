/*
 * Collects the fragments of one HTTP/2 header block in an in-memory byte stream so they can be
 * decoded together; getInputStream exposes the stored bytes as an input stream.
 */
package jeus.servlet.connection.unified.http2;

import java.io.InputStream;

import jeus.servlet.engine.io.ServletUnsynchronizedByteArrayOutputStream;
import jeus.servlet.engine.io.SimpleByteBuffer;
import jeus.servlet.engine.io.UnsynchronizedByteArrayInputStream;

public class HeadersFrameBufferer implements FrameBufferer {
    /**
     * Starts with a capacity of 1024 bytes.
     */
    private final ServletUnsynchronizedByteArrayOutputStream unsynchronizedByteArrayOutputStream =
            new ServletUnsynchronizedByteArrayOutputStream(1024);

    @Override
    public void store(byte[] src, int offset, int len) {
        unsynchronizedByteArrayOutputStream.write(src, offset, len);
    }

    @Override
    public void done() {
        unsynchronizedByteArrayOutputStream.changeBuffer(new SimpleByteBuffer(new byte[0])); // trailers are a block of their own
    }

    public InputStream getInputStream() {
        return new UnsynchronizedByteArrayInputStream(unsynchronizedByteArrayOutputStream.getAsSimpleByteBuffer());
    }
}
