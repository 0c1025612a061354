package jeus.servlet.tcp;

import java.io.IOException;

import jeus.annotation.Published;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.HttpServletResponseImpl;
import jeus.servlet.engine.io.TCPOutputStream;
import jeus.servlet.engine.io.WebServerOutputStream;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.message.JeusMessageBundles;

/**
 * TCP Servlet Response
 */
@Published
public class TCPServletResponse extends HttpServletResponseImpl {
    /**
     * Set by closeOnExit and read through isCloseOnExit.
     */
    private boolean doClose;

    public TCPServletResponse(WebContainerManager webContainerMngr, WebServerOutputStream out) {
        super(webContainerMngr, out);
    }

    /**
     * If this method is called at the time of committing the response, the
     * connection on which the response will be sent is closed.
     */
    public void closeOnExit() {
        doClose = true;
    }

    public boolean isCloseOnExit() {
        return doClose;
    }

    /**
     * clears the TCP output stream before the common response clearing.
     */
    @Override
    public void clearing(boolean socketReused) {
        ((TCPOutputStream) this.out).clearing(socketReused);
        // The TCP stream is cleared before the common response state.
        super.clearing(socketReused);
    }

    @Override
    public void sendError(int sc, String msg) throws IOException {
        // Only the status is set. The message is ignored and no error page is written.
        statusLine.status(sc);
    }

    @Override
    public void sendError(int sc) throws IOException {
        statusLine.status(sc);
    }

    /**
     * Always throws: a TCP response has no redirect.
     */
    @Override
    public void sendRedirect(String location) throws IOException {
        // redirect is not supported
        throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3164));
    }

    @Override
    public void sendError(int sc, String msg, Throwable t) throws IOException {
        // The message and throwable are ignored; only the status is set.
        statusLine.status(sc);
    }
    
    /**
     * Does nothing; the work is done in clearing(boolean).
     */
    public void clearing(){
    }
}
