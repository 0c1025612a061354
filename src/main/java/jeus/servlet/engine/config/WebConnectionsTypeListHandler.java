/*
 * Reacts to web listeners and connectors being added to or removed from the server configuration.
 * On add, defaults are filled into the new JAXB object and a connection descriptor is built for
 * its kind (HTTP, AJP13, WebtoB, TCP or Tmax). The descriptor is registered with the container
 * descriptor, a live connector is started, and a modify observer is registered. The change is then
 * marked activated and the object is appended to the web-connections node read from the
 * observable's root. A TCP or Tmax dispatcher config class that cannot be loaded, or any throwable
 * on the way, leaves the change pending instead. On remove, no connector is stopped: the change is
 * marked pending and only the listener's modify observer is dropped.
 */
package jeus.servlet.engine.config;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.server.classloader.RootClassLoaderHelper;
import jeus.server.config.AbstractModifyObserver;
import jeus.server.config.Observable;
import jeus.server.config.Utils;
import jeus.server.config.observer.ListHandler;
import jeus.server.config.util.QueryFactory;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.Connector;
import jeus.servlet.connection.ConnectorFactory;
import jeus.servlet.connection.TmaxConnector;
import jeus.servlet.connection.WebtoBConnector;
import jeus.servlet.connection.unified.AJP13UnifiedConnector;
import jeus.servlet.connection.unified.HTTPUnifiedConnector;
import jeus.servlet.connection.unified.TCPUnifiedConnector;
import jeus.servlet.deployment.descriptor.DescriptorException;
import jeus.servlet.engine.ContainerException;
import jeus.servlet.engine.WebContainer;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.descriptor.WebContainerDescriptor;
import jeus.servlet.engine.descriptor.WebContainerJaxbHelper;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.XmlUtils;
import jeus.util.logging.JeusLogger;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.Ajp13ListenerType;
import jeus.xml.binding.jeusDD.CommonWebListenerType;
import jeus.xml.binding.jeusDD.HttpListenerType;
import jeus.xml.binding.jeusDD.ServerType;
import jeus.xml.binding.jeusDD.TcpListenerType;
import jeus.xml.binding.jeusDD.TmaxConnectorType;
import jeus.xml.binding.jeusDD.WebConnectionsType;
import jeus.xml.binding.jeusDD.WebtobConnectorType;

public class WebConnectionsTypeListHandler extends AbstractModifyObserver implements ListHandler<Object> {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.config.web");

	public WebConnectionsTypeListHandler() {
		// Points this observer at the web-connections node of the configuration tree.
		this.query = QueryFactory.getWebConnectionsQuery();
	}

	@Override
	public String getId() {
		// List entries are identified by their "name" property, matching remove(), which uses
		// getName() as the listener id.
		return "name";
	}

	@Override
	public void add(Observable observable, String query, Object value) {
		// Defaults are filled in before any descriptor is built, so the descriptor and the entry
		// appended to the list later both see the same filled-in values.
		XmlUtils.fillDefault(value);

		WebContainerManager wcm = WebContainer.getInstance().getContainerManager();
		WebContainerDescriptor wcd = wcm.getWebContainerDescriptor();
		// The live web-connections node under the server query; each successful branch appends the
		// new object to its matching list here as its last step.
		WebConnectionsType resultJaxb = (WebConnectionsType) Utils.read(observable.getRootObject(), getServerQuery() + "." + QueryFactory.getWebConnectionsQuery());
		try {
			ServerType serverType = JEUSConfigurationRoot.getInstance().getServerDescriptor().getServerType();
			// Every branch keeps the same order: build descriptor, register it in wcd under its
			// listener id, start the connector, activate the change, append to the list. HTTP,
			// AJP13 and TCP descriptors also take the server's listener list; WebtoB and Tmax are
			// built from the object alone.
			if (value instanceof HttpListenerType) {
				HttpListenerType type = (HttpListenerType) value;

				ConnectionDescriptor cd = WebContainerJaxbHelper.makeHttpListenerDescriptor((HttpListenerType) value,
				        serverType.getListeners());

				Connector connector = new HTTPUnifiedConnector(wcm, cd);
				wcd.addConnectionDescriptor(cd.getListenerId(), cd);
				startConnector(connector, wcm);

				changeConfiguration(cd, observable, value);

				resultJaxb.getHttpListener().add(type);
			} else if (value instanceof Ajp13ListenerType) {
				Ajp13ListenerType type = (Ajp13ListenerType) value;

				ConnectionDescriptor cd = WebContainerJaxbHelper.makeAjpListenerDescriptor(
				        (Ajp13ListenerType) value, serverType.getListeners());

				Connector connector = new AJP13UnifiedConnector(wcm, cd);
				wcd.addConnectionDescriptor(cd.getListenerId(), cd);
				startConnector(connector, wcm);

				changeConfiguration(cd, observable, value);

				resultJaxb.getAjp13Listener().add(type);
			} else if (value instanceof WebtobConnectorType) {
				WebtobConnectorType type = (WebtobConnectorType) value;

				ConnectionDescriptor cd = WebContainerJaxbHelper.makeWebtoBConnectionDescriptor(type);

				Connector connector = new WebtoBConnector(wcm, cd);
				wcd.addConnectionDescriptor(cd.getListenerId(), cd);
				startConnector(connector, wcm);

				changeConfiguration(cd, observable, value);

				resultJaxb.getWebtobConnector().add(type);
			} else if (value instanceof TcpListenerType) {
				TcpListenerType tcpListenerType = (TcpListenerType)value;

				// The dispatcher config class must load through the root class loader before
				// anything is built; on failure the name is logged, the change is left pending and
				// the method returns with no descriptor, connector or list entry created.
				try {
					RootClassLoaderHelper.loader.loadClass(tcpListenerType
					        .getDispatcherConfigClass());
				} catch (Throwable e) {
					if (logger.isLoggable(JeusMessage_WebContainer0._1039_LEVEL)) {
						logger.log(JeusMessage_WebContainer0._1039_LEVEL, JeusMessage_WebContainer0._1039, tcpListenerType
						        .getName(), e);
					}
					
					ConfigurationChange change = getObserverConfigurationChange(observable,
							null, value, value);
					change.setPending();
					return;
				}

				ConnectionDescriptor cd = WebContainerJaxbHelper.makeTcpListenerDescriptor(tcpListenerType,
				        serverType.getListeners());

				Connector connector = new TCPUnifiedConnector(wcm, cd);
				wcd.addConnectionDescriptor(cd.getListenerId(), cd);
				startConnector(connector, wcm);

				changeConfiguration(cd, observable, value);

				resultJaxb.getTcpListener().add(tcpListenerType);
			} else if (value instanceof TmaxConnectorType) {
				TmaxConnectorType tmaxConnectorType = (TmaxConnectorType)value;

				// Same load check as for TCP listeners, with its own log message.
				try {
					RootClassLoaderHelper.loader.loadClass(tmaxConnectorType.getDispatcherConfigClass());
				} catch (Throwable e) {
					if (logger.isLoggable(JeusMessage_WebContainer0._1040_LEVEL)) {
						logger.log(JeusMessage_WebContainer0._1040_LEVEL, JeusMessage_WebContainer0._1040,
								tmaxConnectorType.getName(), e);
					}
					
					ConfigurationChange change = getObserverConfigurationChange(observable,
							null, value, value);
					change.setPending();
					return;
				}
				ConnectionDescriptor cd = WebContainerJaxbHelper.makeTmaxConnectorDescriptor(tmaxConnectorType);

				Connector connector = new TmaxConnector(wcm, cd);
				wcd.addConnectionDescriptor(cd.getListenerId(), cd);
				startConnector(connector, wcm);

				changeConfiguration(cd, observable, value);

				resultJaxb.getTmaxConnector().add(tmaxConnectorType);
			}
		} catch (Throwable e) {
			// The failed object is cast to CommonWebListenerType only to log its name; the change
			// is then recorded with old value null and new value the object, and left pending.
			CommonWebListenerType listener = (CommonWebListenerType) value;
			if (logger.isLoggable(JeusMessage_WebContainer0._1033_LEVEL)) {
				logger.log(JeusMessage_WebContainer0._1033_LEVEL, JeusMessage_WebContainer0._1033, listener
						.getName(), e);
			}
			
			ConfigurationChange change = getObserverConfigurationChange(observable, null, value, value);
			change.setPending();
			return;
		}
	}

	/**
	 * Initializes the connector through ConnectorFactory and registers it with the manager before
	 * starting it; a ContainerException from any step propagates to add(), whose catch leaves the
	 * change pending.
	 */
	private void startConnector(Connector connector, WebContainerManager wcm) throws ContainerException {
		ConnectorFactory.initConnector(wcm, connector);

		wcm.addConnector(connector);

		connector.startConnector();
	}

	/**
	 * Registers a modify observer keyed by listener id and type so later edits to this listener's
	 * attributes are handled, then marks the add as activated with old value null and the new
	 * object as both new and effective value.
	 */
	private void changeConfiguration(ConnectionDescriptor cd, Observable observable, Object value)
	        throws DescriptorException {
		WebContainerManager wcm = WebContainer.getInstance().getContainerManager();
		wcm.addWebListenerTypeModifyObserver(cd.getListenerId(), cd.getListenerType());
		ConfigurationChange change = getObserverConfigurationChange(observable, null, value, value);
		change.setActivated();
	}

	@Override
	public void remove(Observable observable, String query, Object value) {
		// The listener's name serves as its id, the same key used when its modify observer was
		// registered on add.
		String listenerId = ((CommonWebListenerType) value).getName();

		// Removal is recorded as pending with the object as old value and null as new and
		// effective value; the running connector and its descriptor stay in place.
		ConfigurationChange change = getObserverConfigurationChange(observable, 
				value, null, null);
		change.setPending();

		WebContainerManager wcm = WebContainer.getInstance().getContainerManager();
		wcm.removeCommonWebListenerTypeModifyObserver(listenerId);
		
		// A null name only suppresses the log line; the observer removal above has already been
		// attempted with it.
		if (listenerId != null && logger.isLoggable(JeusMessage_WebContainer0._1034_LEVEL)) {
			logger.log(JeusMessage_WebContainer0._1034_LEVEL, JeusMessage_WebContainer0._1034, listenerId);
		}
	}
}
