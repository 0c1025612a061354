/*
 * Exposes one web engine connector as a JMX managed object of type WebListener. The static factory
 * builds the object around the connector and only then registers it under the given parent. The
 * listener id and description are read from the connector on each call, while the listener type
 * stays as it was given at creation.
 */
package jeus.servlet.management;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.management.j2ee.J2EEManagedObject;
import jeus.management.j2ee.servlet.WebListenerMoMBean;
import jeus.servlet.connection.Connector;

/**
 * The managed object of a web listener (connector) of the web engine; its thread pools hang below it.
 */
public class WebListenerMoInternal extends J2EEManagedObject implements WebListenerMoMBean {

    public static final String J2EE_TYPE = "WebListener";

    private final Connector connector;
    private final String listenerType;

    /**
     * Private, so createMBean is the only way in; every instance is registered as soon as it
     * exists.
     */
    private WebListenerMoInternal(ObjectName parent, Connector connector, String listenerType) {
        super(parent);
        this.connector = connector;
        this.listenerType = listenerType;
    }

    public static WebListenerMoInternal createMBean(String listenerId, ObjectName parent, Connector connector,
                                                    String listenerType) throws InstanceAlreadyExistsException {
        WebListenerMoInternal mo = new WebListenerMoInternal(parent, connector, listenerType);
        // Registration comes after the fields are set, so the connector is in place when the MBean
        // becomes reachable. If registration throws, the object is never returned.
        mo.createMBean(listenerId, J2EE_TYPE, parent, null, null);
        return mo;
    }

    public String getListenerId() {
        return connector.getListenerId();
    }

    public String getListenerType() {
        return listenerType;
    }

    /**
     * The description is whatever the connector's toString gives, taken fresh on each call.
     */
    public String getDescription() {
        return connector.toString();
    }
}
