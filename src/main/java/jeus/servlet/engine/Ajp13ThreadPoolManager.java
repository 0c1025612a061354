/*
 * Thread pool manager for AJP13 listeners: the descriptor's listener id serves both as the pool id
 * and as the id of a ConnectionCutoffHandler, and each accepted socket gets a new
 * Ajp13RequestProcessor.
 */
package jeus.servlet.engine;

import java.net.Socket;

import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;

public class Ajp13ThreadPoolManager extends ThreadPoolManager {
    public Ajp13ThreadPoolManager(WebContainerManager webContainerMngr, ConnectionDescriptor desc) {
        super(webContainerMngr, desc, desc.getListenerId(), false, new ConnectionCutoffHandler(desc.getListenerId()));
    }

    @Override
    public RequestProcessor newRequestProcessor(Socket socket) {
        return new Ajp13RequestProcessor(this, socket);
    }
}
