/*
 * Adapts a TMAX web connector manager to the Connector lifecycle: the constructor builds the
 * manager, startConnector initializes it, destroy finishes and releases it, and thread pool
 * queries go to it, while init and run do nothing.
 */
package jeus.servlet.connection;

import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connector.protocol.tmax.TMAXWebConnectorManager;
import jeus.servlet.engine.ContainerException;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;

public class NIOTmaxConnector extends Connector {
	TMAXWebConnectorManager webConnector;

	public NIOTmaxConnector(WebContainerManager webContainerMngr, ConnectionDescriptor desc) throws ContainerException {
		super(webContainerMngr, desc);
		webConnector = new TMAXWebConnectorManager(webContainerMngr, desc);
	}

	@Override
	public void init() throws ContainerException {
	}
	
	@Override
	public void startConnector() throws ContainerException {
		webConnector.init();
	}

	@Override
	public void run() {
	}

	@Override
	public void destroy() {
		if (webConnector != null) {
			webConnector.finish();
			// Clearing the reference makes any later destroy call skip finish.
			webConnector = null;
		}
	}

	@Override
	public ThreadPoolManager[] getThreadPoolManager() {
		return webConnector.getThreadPoolManagers();
	}
}
