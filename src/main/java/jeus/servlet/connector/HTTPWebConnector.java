package jeus.servlet.connector;

import static jeus.servlet.logger.message.JeusMessage_WebContainer10.*;

import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connector.protocol.http.HTTPProcessorTask;
import jeus.servlet.connector.protocol.http.HTTPWebContentHandlerCreator;
import jeus.servlet.engine.ContainerException;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;

/**
 * This class creates a HTTP Web Server Connector.
 */
public class HTTPWebConnector extends PassiveWebConnector {
	/**
	 * Constructs a HTTP Web Server Connector.
	 * 
	 * @param webContainerMngr
	 *            the {@link WebContainerManager} which this HTTP Connector is belonged.
	 * @param connectionDescriptor
	 *            Deployment descriptor of HTTP Connector.
	 * @exception jeus.servlet.connector.WebConnectorException
	 */
	public HTTPWebConnector(WebContainerManager webContainerMngr, ConnectionDescriptor connectionDescriptor)
			throws WebConnectorException {
		super(webContainerMngr, connectionDescriptor);
		String dispatcherConfigClass = connectionDescriptor.getDispatcherConfigClass();
		// A missing dispatcher config class is only logged; construction still succeeds.
		if (dispatcherConfigClass == null) {
			if (logger.isLoggable(_10200_LEVEL)) {
				logger.log(_10200_LEVEL, _10200, name);
			}
		}
	}

	/**
	 * Builds this connector from the specified arguments.
	 * 
	 * @exception jeus.servlet.engine.ContainerException
	 */
	@Override
	public void initialize() throws ContainerException {
		try {
			// Any Throwable here, Errors included, is logged and rethrown wrapped in a
			// ContainerException, with the original as its cause.
			super.setPersistentConnection();

			// Create the webContentHandlerCreator object.
			webContentHandlerCreator = new HTTPWebContentHandlerCreator(this, null, null);
		} catch (Throwable t) {
			if (logger.isLoggable(_10202_LEVEL)) {
				logger.log(_10202_LEVEL, _10202, name, t);
			}
			throw new ContainerException(t);
		}
	}

	/**
	 * Cleans up this one.
	 */
	@Override
	public void destroy() {
		// Only the content handler creator is released. Clearing it makes a second call a no-op.
		if (webContentHandlerCreator != null) {
			webContentHandlerCreator.destroy();
			webContentHandlerCreator = null;
		}
	}

	@Override
	public ProcessorTask newProcessorTask(WebThreadPoolManager ignored) {
		// Every call returns a new task; the pool manager argument is not used.
		return new HTTPProcessorTask();
	}
}
