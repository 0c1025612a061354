/*
 * A servlet WebConnection given to an HTTP upgrade handler, exposing the request's input and
 * output streams unchanged. close tears down only once: it closes and finishes the output, closes
 * the non-blocking input handler, then destroys the upgrade handler and logs any Throwable it
 * throws. toString builds a description from the request socket once and caches it.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.WebConnection;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.logging.JeusLogger;

public class WebConnectionImpl implements WebConnection {
    protected static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.upgrade");

    private final ServletInputStreamImpl servletInputStreamImpl;

    private final WebServerOutputStream webServerOutputStream;

    private final HttpServletRequestImpl requestImpl;

    /**
     * Set by the first close, so later close calls do nothing.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    private volatile String connectionInfo;

    public WebConnectionImpl(ServletInputStreamImpl servletInputStreamImpl, WebServerOutputStream webServerOutputStream, HttpServletRequestImpl requestImpl) {
        this.servletInputStreamImpl = servletInputStreamImpl;
        this.webServerOutputStream = webServerOutputStream;
        this.requestImpl = requestImpl;
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        return servletInputStreamImpl;
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        return webServerOutputStream;
    }

    @Override
    public void close() throws Exception {
        if (closed.compareAndSet(false, true)) {
            try {
                // An IOException from close is ignored so that finish, input cleanup and handler
                // destroy still run.
                webServerOutputStream.close();

            } catch (IOException ignored) {
            }

            webServerOutputStream.finish();
            servletInputStreamImpl.closeNonBlockingStreamHandler();

            // An upgrade handler is expected to exist whenever this connection is closed, as the
            // assert states.
            HttpUpgradeHandler httpUpgradeHandler = requestImpl.getHttpUpgradeHandler();
            assert httpUpgradeHandler != null;
            try {
                httpUpgradeHandler.destroy();
            } catch (Throwable th) {
                if(logger.isLoggable(JeusMessage_WebContainer2._3065_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3065_LEVEL,
                            JeusMessage_WebContainer2._3065, httpUpgradeHandler.getClass(), th);
                }
            }
        }
    }
    
    /**
     * Concurrent callers may each build the string, and the last write to the volatile field is
     * kept.
     */
    public String toString() {
        String connectionInfo = this.connectionInfo;
        if(connectionInfo == null) {
            StringBuilder builder = new StringBuilder(50);
            builder.append("WebConnection[").append(requestImpl.getSocket().toString()).append(']');
            connectionInfo = builder.toString();

            this.connectionInfo = connectionInfo;
        }
        return connectionInfo;
    }
}
