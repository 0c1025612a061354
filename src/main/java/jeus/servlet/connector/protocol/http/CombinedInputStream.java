package jeus.servlet.connector.protocol.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * The <b>CombinedInputStream</b> reads the first bytes, up to the front
 * stream size, from the front InputStream and the rest from the back
 * InputStream, stopping once the content length has been exceeded.
 */

public class CombinedInputStream extends InputStream {
    int readCount = 0;
    InputStream frontInputStream;
    InputStream backInputStream;
    private int frontInputStreamSize;
    private boolean blockingMode;
    private int contentLength;

    public void setInputStream(InputStream frontInputStream,
                               InputStream backInputStream) {
        this.frontInputStream = frontInputStream;
        this.backInputStream = backInputStream;
    }

    public void setFrontInputStreamSize(int size) {
        this.frontInputStreamSize = size;
    }

    public int read() throws IOException {
        // readCount goes up on every call, including calls served by the back stream, so it counts
        // all bytes handed out; only the first frontInputStreamSize calls read from the front
        // stream.
        if (readCount++ < frontInputStreamSize) {
            return frontInputStream.read();
        } else {
            // A contentLength of zero or less means no limit. Otherwise, with contentLength 10,
            // the 11th call sees readCount 11 and returns -1 without touching the back stream.
            if ( readCount > contentLength && contentLength >0 ) {
                return -1;
            }
            // Any failure from the back stream is turned into end of stream instead of being
            // thrown.
            try {
                return backInputStream.read();
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
    }

    public void setBlockingMode(boolean mode) {
        this.blockingMode = mode;
    }
    public void setContentLength(int length) {
        contentLength = length;
    }
}
