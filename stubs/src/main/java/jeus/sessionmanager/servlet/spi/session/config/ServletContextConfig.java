/* Stand-in for the JEUS session manager (jeus.sessionmanager.servlet.spi.session.config): what a session
 * manager knows of one web application: its context, the session listeners it handed over (the
 * javax.servlet.http session listeners and the engine's JeusSessionManagerListener), the server's session
 * router, and the session manager serving it. Session events that do not come from a request of the
 * application (timer, management) are fired inside the application's context through it. */
package jeus.sessionmanager.servlet.spi.session.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.List;

import jeus.servlet.engine.Context;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.session.JeusSessionManagerListener;
import jeus.sessionmanager.stickyrouter.StickyRouter;

public class ServletContextConfig {

    private final StickyRouter stickyRouter;
    private final Context context;
    private final List<EventListener> listeners;

    public ServletContextConfig(StickyRouter stickyRouter, Context context, List<EventListener> listeners) {
        this.stickyRouter = stickyRouter;
        this.context = context;
        if (listeners == null) {
            this.listeners = Collections.emptyList();
        } else {
            this.listeners = Collections.unmodifiableList(new ArrayList<EventListener>(listeners));
        }
    }

    public StickyRouter getStickyRouter() {
        return stickyRouter;
    }

    public Context getServletContext() {
        return context;
    }

    /** The session listeners of the application, in their registration order. */
    public List<EventListener> getListeners() {
        return listeners;
    }

    public JeusSessionManagerListener getJeusSessionManagerListener() {
        for (EventListener listener : listeners) {
            if (listener instanceof JeusSessionManagerListener) {
                return (JeusSessionManagerListener) listener;
            }
        }
        return null;
    }

    public void setWebSessionManager(WebSessionManager webSessionManager) {
    }

    /** The class loader of the application. */
    public ClassLoader getClassLoader() {
        ClassLoader loader = context == null ? null : context.getContextLoader();
        return loader != null ? loader : Thread.currentThread().getContextClassLoader();
    }

    /**
     * Enters the application's context on the current thread (unless the thread is in it already).
     *
     * @return the handle to leave it with {@link #leaveContext(ContextEntry)}
     */
    public ContextEntry enterContext() {
        if (context == null || WebAppContextSwitch.getCurrentWebContext() == context) {
            return new ContextEntry(false, null);
        }
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        WebAppContextSwitch.preContextSwitch(context.getContextLoader());
        thread.setContextClassLoader(getClassLoader());
        return new ContextEntry(true, previous);
    }

    public void leaveContext(ContextEntry entry) {
        if (entry.switched) {
            Thread.currentThread().setContextClassLoader(entry.previousLoader);
            WebAppContextSwitch.postContextSwitch();
        }
    }

    public static final class ContextEntry {
        private final boolean switched;
        private final ClassLoader previousLoader;

        private ContextEntry(boolean switched, ClassLoader previousLoader) {
            this.switched = switched;
            this.previousLoader = previousLoader;
        }
    }

    @Override
    public String toString() {
        return "ServletContextConfig[" + (context == null ? "no context" : context.getContextName()) + ", "
                + listeners.size() + " listeners]";
    }
}
