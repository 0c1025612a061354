/* Stand-in for the JEUS session manager (jeus.sessionmanager.servlet.spi): a session manager provider, found
 * by the web engine through java.util.ServiceLoader (META-INF/services). */
package jeus.sessionmanager.servlet.spi;

import java.util.EventListener;
import java.util.List;

import jeus.servlet.engine.Context;
import jeus.sessionmanager.servlet.spi.factory.WebSessionManagerFactory;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.stickyrouter.StickyRouter;

public abstract class WebSessionManagerServiceProvider {

    public abstract WebSessionManagerFactory createSessionManagerFactory();

    /**
     * The session configuration of one web application.
     *
     * @param stickyRouter the session router of the server
     * @param context      the web application
     * @param listeners    the session listeners of the application
     */
    public abstract ServletContextConfig createServletContextConfig(StickyRouter stickyRouter, Context context,
                                                                    List<EventListener> listeners);
}
