package jeus.servlet.engine;

import java.net.Socket;

import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;

/**
 * The worker thread pool of an HTTP listener. Each request read from a connection is
 * processed by an {@link HttpRequestProcessor} on one of its threads.
 */
public class HttpThreadPoolManager extends ThreadPoolManager {
    public HttpThreadPoolManager(WebContainerManager webContainerMngr, ConnectionDescriptor desc) {
        // The listener id names both the pool and its cutoff handler.
        super(webContainerMngr, desc, desc.getListenerId(), false, new ConnectionCutoffHandler(desc.getListenerId()));
    }

    @Override
    public RequestProcessor newRequestProcessor(Socket socket) {
        // Each socket handed to the pool gets a new processor.
        return new HttpRequestProcessor(this, socket);
    }
}
