/*
 * Finishes an AJP13 response on a connection served by a NIO UnifiedConnectorSocket. finish
 * flushes the output and completes the AJP flush through the output adaptor, and always cleans up
 * the output stream afterwards. afterFinish hands the socket back to its main NIO stream handler,
 * so the next message on the connection is processed there.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.unified.UnifiedConnectorSocket;
import jeus.servlet.engine.io.Ajp13OutputAdaptor;
import jeus.servlet.engine.io.Ajp13OutputStream;
import jeus.servlet.engine.io.EmulatedBlockingOutputStream;
import jeus.servlet.engine.io.WebServerOutputStream;

public class Ajp13ServletResponse extends HttpServletResponseImpl {
    public Ajp13ServletResponse(WebContainerManager webContainerMngr, WebServerOutputStream out) {
        super(webContainerMngr, out);
    }

    @Override
    protected void afterFinish() {
        HttpServletRequestImpl request = this.request;
        Socket requestSocket = request.getSocket();
        // These casts take for granted that the request socket is a UnifiedConnectorSocket whose
        // main handler is an NIOStreamHandler.
        UnifiedConnectorSocket socket = (UnifiedConnectorSocket) requestSocket;
        NIOStreamHandler mainStreamHandler = (NIOStreamHandler) socket.getMainStreamHandler();

        OutputStream outputStream = socket.getOutputStream();
        // An emulated blocking stream may have been moved to another handler for this request, so
        // it is switched back first.
        if (outputStream instanceof EmulatedBlockingOutputStream) {
            EmulatedBlockingOutputStream emulatedBlockingOutputStream = (EmulatedBlockingOutputStream) outputStream;
            // Change back to the main NIO stream handler
            emulatedBlockingOutputStream.changeStreamHandler(mainStreamHandler);
        }

        // If registering or notifying fails, the socket is closed; an error from close is ignored.
        try {
            // register
            mainStreamHandler.register();

            // notify message processing done
            mainStreamHandler.notifyMessageProcessDone();
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    @Override
    public boolean finish() throws IOException {
        // Stays true when out is null or finalFlush throws, so cleanUpOutputStream then gets true.
        boolean finished = true;

        try {
            try {
                if (out != null) {
                    finished = out.finalFlush();

                    Ajp13OutputStream ajpout = (Ajp13OutputStream) out;

                    // call for finishing flush.
                    ((Ajp13OutputAdaptor) ajpout.getOutputAdapter()).finishFlush();
                }

                return finished;
            } catch (SocketException se) {
                // If web is behind another web server, than it should be checked...
                if (!out.isTargetIntermediary())
                    return finished;
                throw se;
            }
        } finally {
            cleanUpOutputStream(finished);
        }
    }
}
