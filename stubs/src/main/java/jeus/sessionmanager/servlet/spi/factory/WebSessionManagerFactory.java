/* Stand-in for the JEUS session manager (jeus.sessionmanager.servlet.spi.factory): creates the session
 * managers by name (scope). Applications using the same scope share one manager; a manager is destroyed
 * when the last application using it is done. */
package jeus.sessionmanager.servlet.spi.factory;

import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;

public abstract class WebSessionManagerFactory {

    public enum SessionManagerType {
        /** Sessions held by this server only. */
        STAND_ALONE,
        /** Sessions backed up on other servers of a session cluster. */
        DISTRIBUTED
    }

    /**
     * The manager of the given scope for the application of the given configuration, created if needed.
     *
     * @return the manager, or null if a manager of the given type is not available
     */
    public abstract WebSessionManager createWebSessionManager(String name, ServletContextConfig config,
                                                              SessionManagerType type);

    /**
     * An application is done with the manager of the given scope.
     *
     * @return true if the manager was destroyed (no application uses it any more)
     */
    public abstract boolean destroySessionManager(String name);
}
