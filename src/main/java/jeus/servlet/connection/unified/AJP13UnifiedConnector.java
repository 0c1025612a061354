/*
 * Handles AJP13 connections on the unified transport: the base connector is built without a
 * workspace directory, an AJP13 thread pool manager is installed after it, and the singleton AJP13
 * protocol is reported.
 */
package jeus.servlet.connection.unified;

import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.Ajp13ThreadPoolManager;
import jeus.servlet.engine.ContainerException;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.transport.unification.protocol.AJP13;
import jeus.transport.unification.protocol.NetworkProtocol;

public class AJP13UnifiedConnector extends UnifiedConnector {

	public AJP13UnifiedConnector(final WebContainerManager webContainerManager, final ConnectionDescriptor desc)
			throws ContainerException {
		super(webContainerManager, desc, false);
		poolManager = new Ajp13ThreadPoolManager(webContainerManager, desc);
	}

	public NetworkProtocol getProtocol() {
		return AJP13.getInstance();
	}
}
