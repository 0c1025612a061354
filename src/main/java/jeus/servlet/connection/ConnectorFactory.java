/*
 * Builds the connectors described by a web container descriptor and prepares each one for use.
 * getConnectors maps each connection descriptor's listener type to a concrete connector class and
 * keys the result by listener id. initConnector then initializes one connector, registers its
 * management bean under the web engine bean and hands its thread pool managers to the container
 * manager under the same listener id.
 */
package jeus.servlet.connection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.unified.AJP13UnifiedConnector;
import jeus.servlet.connection.unified.HTTPUnifiedConnector;
import jeus.servlet.connection.unified.TCPUnifiedConnector;
import jeus.servlet.engine.ContainerException;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.descriptor.WebContainerDescriptor;
import jeus.servlet.management.WebEngineMoInternal;

public class ConnectorFactory {
    public final static String ADMIN_HTTP_LISTENER_NAME = "ADMIN-HTTP";

    // connector name
    public static final String HTTP_CONNECTOR = "HttpListener";
    public static final String TCP_CONNECTOR = "TCPListener";
    public static final String AJP13_CONNECTOR = "Ajp13Listener";
    public static final String WEBTOB_CONNECTOR = "WebtobConnector";
    public static final String TMAX_CONNECTOR = "TmaxConnector";

    /**
     * A descriptor whose type matches none of the five names is skipped without error, so the
     * result can hold fewer entries than the descriptors, or none. Two descriptors with the same
     * listener id leave only the later connector in the map. A ContainerException from any
     * constructor propagates and no map is returned.
     */
    public static Map<String, Connector> getConnectors(final WebContainerManager webContainerManager, final WebContainerDescriptor webContainerDesc)
            throws ContainerException {
        // ConcurrentHashMap rejects null keys and values, so put needs a non-null listener id; c
        // is checked for null before the put.
        final Map<String, Connector> connectors = new ConcurrentHashMap<String, Connector>();
        Connector c = null;

        final Map<String, ConnectionDescriptor> connDescs = webContainerDesc.getConnectionDescriptor();

        for (final ConnectionDescriptor connectionDescriptor : connDescs.values()) {
            final String id = connectionDescriptor.getListenerId();
            final String type = connectionDescriptor.getListenerType();

            // Reset on each pass so an unmatched type cannot put the previous iteration's
            // connector again under a new id.
            c = null;
            if (type.equals(HTTP_CONNECTOR)) {
                c = new HTTPUnifiedConnector(webContainerManager, connectionDescriptor);
            } else if (type.equals(WEBTOB_CONNECTOR)) {
                c = new WebtoBConnector(webContainerManager, connectionDescriptor);
            } else if (type.equals(TCP_CONNECTOR)) {
                c = new TCPUnifiedConnector(webContainerManager, connectionDescriptor);
            } else if (type.equals(AJP13_CONNECTOR)) {
                c = new AJP13UnifiedConnector(webContainerManager, connectionDescriptor);
            } else if (type.equals(TMAX_CONNECTOR)) {
                c = new TmaxConnector(webContainerManager, connectionDescriptor);
            }

            if (c != null) {
                connectors.put(id, c);
            }
        }

        return connectors;
    }

    /**
     * init runs first so a ContainerException stops before any bean is registered or any pool
     * manager is handed over. The pool managers are read after registration; a destroyed
     * WebtoBConnector returns an empty array here.
     */
    public static void initConnector(final WebContainerManager webContainerManager, final Connector connector) throws ContainerException {
        final WebEngineMoInternal webEngineMo = webContainerManager.getWebEngineMBeanInstance();

        connector.init();
        connector.registerMBean(webEngineMo, connector.getListenerType());

        webContainerManager.addThreadPoolManager(connector.getListenerId(), connector.getThreadPoolManager());
    }
}
