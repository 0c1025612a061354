package jeus.servlet.connector;

import java.io.IOException;

import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;

public abstract class ActiveWebConnector extends WebConnector {
	
	// Opens the outgoing connections and registers the connected sockets.
	private Connector connector;
	
	public ActiveWebConnector(WebContainerManager webContainerMngr, ConnectionDescriptor connDesc, String postFix) throws WebConnectorException {
		super(webContainerMngr, connDesc, postFix);

		// Create the connector only once.
		if (connector == null) {
			connector = new Connector(this, jeusSelector, connDesc.isSecure());
		}
		
	}

	@Override
	protected void export() throws IOException {
		// Outgoing connections are opened only after the base export has finished.
		super.export();

		if (connector != null) {
			connector.init(
					name + "-Acceptor", 	// name of the connector
					ip,						// host name or ip
					port,					// port
					webContentHandlerCreator
				);
		}
	}

	@Override
	protected void unexport() {
		if (connector != null) {
			// The Connector is destroyed before the base unexport, so no new sockets are
			// registered while the base shuts down.
			connector.destroy();
			connector = null;
		}
		super.unexport();
	}
	
	public int getServerSocketPort() {
		if (connector != null)
			return connector.getServerSocketPort();
		// This also gives -1 while a Connector exists, because Connector.getServerSocketPort
		// always returns -1.
		return Constants.INVALID_PORT;
	}
}
