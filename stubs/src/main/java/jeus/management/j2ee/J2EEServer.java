/* Stand-in for the JEUS server's management framework (jeus.management.j2ee): the server managed object
 * (JSR-77 J2EEServer) and the server's engine switches. The stand-in server runs the web engine only:
 * no EJB engine is configured, so the EJB engine queries answer no and starting an engine other than the
 * web engine is not available. */
package jeus.management.j2ee;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.server.identity.JeusEngineType;

public class J2EEServer extends J2EEManagedObject {

    private static volatile J2EEServer instance;

    private final String serverName;

    private J2EEServer(String serverName) {
        this.serverName = serverName;
    }

    /**
     * Registers the managed object of the named server (JEUS:j2eeType=J2EEServer,name=&lt;server&gt;) and
     * returns its object name, the parent of the engines' managed objects. Registering again returns the
     * name already registered.
     */
    public static synchronized ObjectName registerServer(String serverName) throws InstanceAlreadyExistsException {
        if (instance != null && instance.serverName.equals(serverName) && instance.isRegistered()) {
            return instance.getObjectName();
        }
        J2EEServer server = new J2EEServer(serverName);
        server.createMBean(serverName, "J2EEServer", null, null, null);
        instance = server;
        return server.getObjectName();
    }

    /** Moves the managed object of the server to the running state (it serves) or to the stopped state. */
    public static synchronized void setRunning(boolean running) throws Exception {
        if (running) {
            instance.start();
        } else {
            instance.setState(STOPPED);
        }
    }

    /** Whether the server is configured with an EJB engine: not in the stand-in. */
    public static boolean useEJBEngine() {
        return false;
    }

    /** Whether the EJB engine is running: not in the stand-in. */
    public static boolean isEJBEngineOn() {
        return false;
    }

    /** Whether the engines are initialized on server startup: the stand-in starts the web engine only. */
    public static boolean isEngineInitOnStartup() {
        return false;
    }

    /**
     * Creates and starts an engine of the given type: not available in the stand-in.
     */
    public static void createAndStartEngine(JeusEngineType engineType) throws Exception {
        throw new UnsupportedOperationException("the " + engineType + " engine is not available in this server");
    }
}
