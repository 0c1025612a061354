/*
 * Response for the TMAX connector whose output is sent through the paired connector's stream
 * handler rather than the connection it arrived on.
 */
package jeus.servlet.connector.protocol.tmax;

import java.io.IOException;

import jeus.io.impl.StreamHandlerImpl;
import jeus.servlet.async.FutureServletResponse;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connector.NIOTmaxOutputAdaptor;
import jeus.servlet.connector.WebConnector;
import jeus.servlet.engine.io.WebServerOutputStream;
import jeus.servlet.tcp.TmaxServletResponse;

public class TMAXServletResponseImpl extends TmaxServletResponse implements FutureServletResponse {
    TMAXWebConnector tmaxWebConnector;

    public TMAXServletResponseImpl(WebContainerManager webContainerMngr, WebServerOutputStream out) {
        super(webContainerMngr, null, out);
    }

    public void setWebConnector(WebConnector connector) {
        tmaxWebConnector = (TMAXWebConnector) connector;
    }

    @Override
    public void send() throws IOException {
        // setWebConnector must run first, and the output stream's adaptor must be an NIO TMAX
        // adaptor; it is pointed at the pair's handler before flushing through it.
        StreamHandlerImpl streamHandler = tmaxWebConnector.getPairStreamHandler();
        NIOTmaxOutputAdaptor adaptor = (NIOTmaxOutputAdaptor) out.getAdaptor();
        adaptor.setStreamHandlerImpl(streamHandler);
        adaptor.internalFlush(true, true);
    }
}
