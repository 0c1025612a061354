/* Stand-in for the JEUS session manager (jeus.sessionmanager.servlet.provider): the default session manager
 * provider, the one the web engine looks for by name, registered in
 * META-INF/services/jeus.sessionmanager.servlet.spi.WebSessionManagerServiceProvider. It hands out the
 * stand-alone session managers. */
package jeus.sessionmanager.servlet.provider;

import java.util.EventListener;
import java.util.List;

import jeus.servlet.engine.Context;
import jeus.sessionmanager.servlet.spi.WebSessionManagerServiceProvider;
import jeus.sessionmanager.servlet.spi.factory.WebSessionManagerFactory;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.stickyrouter.StickyRouter;

public class JeusDefaultWebSessionManagerProvider extends WebSessionManagerServiceProvider {

    @Override
    public WebSessionManagerFactory createSessionManagerFactory() {
        return StandAloneSessionManagerFactory.INSTANCE;
    }

    @Override
    public ServletContextConfig createServletContextConfig(StickyRouter stickyRouter, Context context,
                                                           List<EventListener> listeners) {
        return new ServletContextConfig(stickyRouter, context, listeners);
    }
}
