/*
 * Tmax-flavoured HTTP request that exposes raw header and body bytes. The body is read lazily from
 * the servlet input stream, up to the declared content length, and cached. clearBody drains an
 * uncached body without keeping it. The request does not support non-blocking I/O, and
 * returnConnection does nothing.
 */
package jeus.servlet.tcp;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.RequestHeader;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public abstract class TmaxServletRequest extends HttpServletRequestImpl {
    protected static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.request.tmax");

    protected TCPDispatcherConfig config;

    protected byte[] header;
    protected byte[] body;

    protected TmaxServletRequest(ThreadPoolManager manager, TCPDispatcherConfig config, RequestHeader requestHeader) {
        super(manager, requestHeader);
        this.config = config;
    }

    public byte[] getHeader() {
       return header;
    }

    /**
     * Returns the cached body if there is one, and null when the content length is zero or
     * negative. Otherwise it reads in chunks of at most 8192 bytes; contentLength 20000 reads
     * 8192, 8192 and 3616. Hitting end of stream early throws EOFException and leaves nothing
     * cached.
     */
    public byte[] getBody() throws IOException {
        if (body != null) {
            return body;
        }

        int contentLength = getContentLength();
        if (contentLength <= 0) {
            return null;
        }
        byte[] buf = new byte[Math.min(contentLength, 8192)];
        ByteArrayOutputStream collected = new ByteArrayOutputStream(buf.length);
        int remaining = contentLength;
        while (remaining > 0) {
            int read = servletInputStreamImpl.readFully(buf, 0, Math.min(remaining, buf.length), false);
            if(read == -1) {
                throw new EOFException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3325));
            }
            collected.write(buf, 0, read);
            remaining -= read;
        }
        body = collected.toByteArray();
        return body;
    }

    /**
     * Skips over the unread body in 1024-byte chunks when it has not been cached. It stops quietly
     * on end of stream or on InterruptedIOException, so the body may be only partly drained.
     */
    public void clearBody() throws IOException {
        if (body != null) return;

        int contentLength = getContentLength();
        if (contentLength <= 0) {
            return;
        }

        long toRead = contentLength;
        byte[] buf = new byte[1024];
        try {
            while(toRead > 0) {
                int n = servletInputStreamImpl.readFully(buf, 0, (int) Math.min(toRead, buf.length), false);
                if(n == -1) return;
                toRead -= n;
            }
        } catch (InterruptedIOException iioe) {
            return;
        }
    }

    public String getServerGroupName() {
        // Always null at this level.
        return null;
    }

    @Override
    protected void returnConnection() {
    }

    @Override
    public boolean supportNonblockingIO() {
        return false;
    }
}
