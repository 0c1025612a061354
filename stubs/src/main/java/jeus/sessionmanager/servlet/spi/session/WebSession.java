/* Stand-in for the JEUS session manager (jeus.sessionmanager.servlet.spi.session): the HttpSession the web
 * engine hands to applications. It keeps its attributes in memory and fires the servlet session events to
 * the listeners of its application (see ServletContextConfig) and to its attribute values (binding and
 * activation listeners). The events carry this session. */
package jeus.sessionmanager.servlet.spi.session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionIdListener;
import javax.servlet.http.HttpSessionListener;

import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;

@SuppressWarnings("deprecation")
public class WebSession extends jeus.sessionmanager.session.WebSession {

    private static final Logger logger = Logger.getLogger("jeus.session");

    private final WebSessionManager manager;
    private final int indexOfSessionId;
    private final String mappedIndex;
    private volatile ServletContextConfig servletContextConfig;

    /**
     * @param manager             the manager holding the session
     * @param id                  the session id
     * @param maxInactiveInterval seconds, zero or negative for no timeout
     * @param indexOfSessionId    where the application index is embedded in the id, -1 for none
     * @param mappedIndex         the application index embedded in the id, null for none
     */
    public WebSession(WebSessionManager manager, String id, int maxInactiveInterval, int indexOfSessionId,
                      String mappedIndex) {
        super(id, maxInactiveInterval);
        this.manager = manager;
        this.indexOfSessionId = indexOfSessionId;
        this.mappedIndex = mappedIndex;
    }

    public int getIndexOfSessionId() {
        return indexOfSessionId;
    }

    public String getMappedIndex() {
        return mappedIndex;
    }

    /* ------------------------------------------------------------------ engine side */

    /** The session the application sees. */
    public HttpSession getHttpWrapper() {
        return this;
    }

    /** Binds the session to the configuration of the application using it (shared sessions). */
    public void setServletContextConfig(ServletContextConfig servletContextConfig) {
        this.servletContextConfig = servletContextConfig;
    }

    /** The configuration of the application the session belongs to. */
    public ServletContextConfig getServletContextConfig() {
        ServletContextConfig config = servletContextConfig;
        return config != null ? config : manager.getSessionConfig();
    }

    /** Whether the session was invalidated or timed out. */
    public boolean isExpired() {
        return !valid || isTimedOut(System.currentTimeMillis());
    }

    /** Whether the session is still valid; a timed out session is expired on the way. */
    public boolean validate() {
        if (!valid) {
            return false;
        }
        if (isTimedOut(System.currentTimeMillis())) {
            expire();
            return false;
        }
        return true;
    }

    /**
     * Records the login of an application user on this session (application login key set).
     *
     * @param applicationLoginKey the attribute naming the user; null to invalidate the user's other session
     *                            instead of removing that attribute from it
     * @return whether the login was recorded
     */
    public boolean requestLogin(String applicationLoginKey, String loginUser) {
        return manager.requestLogin(this, applicationLoginKey, loginUser);
    }

    /** Removes the login record of an application user made on the given session. */
    public boolean requestLogout(String logoutUser, String sessionId) {
        return manager.requestLogout(logoutUser, sessionId);
    }

    /* ------------------------------------------------------------------ HttpSession */

    public long getCreationTime() {
        checkValid("getCreationTime");
        return creationTime;
    }

    public long getLastAccessedTime() {
        checkValid("getLastAccessedTime");
        return getLastAccessedTimeInternal();
    }

    public ServletContext getServletContext() {
        ServletContextConfig config = getServletContextConfig();
        return config == null ? null : config.getServletContext();
    }

    public void setMaxInactiveInterval(int interval) {
        this.maxInactiveInterval = interval;
        if (interval == 0) {
            ServletContextConfig config = getServletContextConfig();
            JeusSessionManagerListener listener = config == null ? null : config.getJeusSessionManagerListener();
            if (listener != null) {
                listener.onSetMaxInactiveIntervalSetZero(this);
            }
        }
    }

    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    public javax.servlet.http.HttpSessionContext getSessionContext() {
        return new javax.servlet.http.HttpSessionContext() {
            public HttpSession getSession(String sessionId) {
                return null;
            }

            public Enumeration<String> getIds() {
                return Collections.enumeration(Collections.<String>emptyList());
            }
        };
    }

    public Object getAttribute(String name) {
        checkValid("getAttribute");
        if (name == null) {
            return null;
        }
        return attributes.get(name);
    }

    public Object getValue(String name) {
        return getAttribute(name);
    }

    public Enumeration<String> getAttributeNames() {
        checkValid("getAttributeNames");
        return Collections.enumeration(new ArrayList<String>(attributes.keySet()));
    }

    public String[] getValueNames() {
        checkValid("getValueNames");
        return attributes.keySet().toArray(new String[0]);
    }

    public void setAttribute(String name, Object value) {
        checkValid("setAttribute");
        if (name == null) {
            throw new IllegalArgumentException("the attribute name is null");
        }
        if (value == null) {
            removeAttribute(name);
            return;
        }

        Object current = attributes.get(name);
        if (value instanceof HttpSessionBindingListener && value != current) {
            try {
                ((HttpSessionBindingListener) value).valueBound(new HttpSessionBindingEvent(this, name, value));
            } catch (Throwable t) {
                logListenerFailure("valueBound", t);
            }
        }

        Object old = attributes.put(name, value);

        if (old != null && old != value && old instanceof HttpSessionBindingListener) {
            try {
                ((HttpSessionBindingListener) old).valueUnbound(new HttpSessionBindingEvent(this, name, old));
            } catch (Throwable t) {
                logListenerFailure("valueUnbound", t);
            }
        }

        HttpSessionBindingEvent event = null;
        for (EventListener listener : listeners()) {
            if (listener instanceof HttpSessionAttributeListener) {
                try {
                    if (old == null) {
                        if (event == null) {
                            event = new HttpSessionBindingEvent(this, name, value);
                        }
                        ((HttpSessionAttributeListener) listener).attributeAdded(event);
                    } else {
                        if (event == null) {
                            event = new HttpSessionBindingEvent(this, name, old);
                        }
                        ((HttpSessionAttributeListener) listener).attributeReplaced(event);
                    }
                } catch (Throwable t) {
                    logListenerFailure(old == null ? "attributeAdded" : "attributeReplaced", t);
                }
            }
        }
    }

    public void putValue(String name, Object value) {
        setAttribute(name, value);
    }

    public void removeAttribute(String name) {
        checkValid("removeAttribute");
        removeAttributeInternal(name);
    }

    public void removeValue(String name) {
        removeAttribute(name);
    }

    public void invalidate() {
        checkValid("invalidate");
        expire();
    }

    public boolean isNew() {
        checkValid("isNew");
        return isNew;
    }

    /* ------------------------------------------------------------------ manager side */

    /** Fires the creation of this session to the application's session listeners. */
    public void fireSessionCreated() {
        HttpSessionEvent event = getHttpSessionEvent();
        for (EventListener listener : listeners()) {
            if (listener instanceof HttpSessionListener) {
                try {
                    ((HttpSessionListener) listener).sessionCreated(event);
                } catch (Throwable t) {
                    logListenerFailure("sessionCreated", t);
                }
            }
        }
    }

    /**
     * Gives the session a new id and fires the change to the application's session id listeners.
     *
     * @return the previous id
     */
    public String changeId(String newId) {
        String previousId = this.id;
        this.id = newId;
        HttpSessionEvent event = getHttpSessionEvent();
        for (EventListener listener : listeners()) {
            if (listener instanceof HttpSessionIdListener) {
                try {
                    ((HttpSessionIdListener) listener).sessionIdChanged(event, previousId);
                } catch (Throwable t) {
                    logListenerFailure("sessionIdChanged", t);
                }
            }
        }
        return previousId;
    }

    /**
     * Ends the session: the destruction is fired (listeners in reverse order; the session is still usable
     * meanwhile), the attributes are removed with their events, then the session is invalid and leaves its
     * manager. Does nothing if the session is already ending.
     */
    public void expire() {
        synchronized (this) {
            if (!valid || expiring) {
                return;
            }
            expiring = true;
        }
        try {
            HttpSessionEvent event = getHttpSessionEvent();
            List<EventListener> listeners = listeners();
            for (int i = listeners.size() - 1; i >= 0; i--) {
                EventListener listener = listeners.get(i);
                if (listener instanceof HttpSessionListener) {
                    try {
                        ((HttpSessionListener) listener).sessionDestroyed(event);
                    } catch (Throwable t) {
                        logListenerFailure("sessionDestroyed", t);
                    }
                }
            }
            for (String name : new ArrayList<String>(attributes.keySet())) {
                removeAttributeInternal(name);
            }
        } finally {
            valid = false;
            expiring = false;
            manager.removeSession(this);
        }
    }

    private void removeAttributeInternal(String name) {
        if (name == null) {
            return;
        }
        Object value = attributes.remove(name);
        if (value == null) {
            return;
        }
        HttpSessionBindingEvent event = new HttpSessionBindingEvent(this, name, value);
        if (value instanceof HttpSessionBindingListener) {
            try {
                ((HttpSessionBindingListener) value).valueUnbound(event);
            } catch (Throwable t) {
                logListenerFailure("valueUnbound", t);
            }
        }
        for (EventListener listener : listeners()) {
            if (listener instanceof HttpSessionAttributeListener) {
                try {
                    ((HttpSessionAttributeListener) listener).attributeRemoved(event);
                } catch (Throwable t) {
                    logListenerFailure("attributeRemoved", t);
                }
            }
        }
    }

    /**
     * Prepares the session for a reload of its application: tells the activation listener attributes that the
     * session passivates (if asked to), then keeps every serializable attribute in serialized form; the other
     * attributes are dropped (they hold classes of the application's class loader being replaced).
     */
    public void passivate(boolean callActivationListeners) {
        if (callActivationListeners) {
            HttpSessionEvent event = getHttpSessionEvent();
            for (Object value : attributes.values()) {
                if (value instanceof HttpSessionActivationListener) {
                    try {
                        ((HttpSessionActivationListener) value).sessionWillPassivate(event);
                    } catch (Throwable t) {
                        logListenerFailure("sessionWillPassivate", t);
                    }
                }
            }
        }
        for (Map.Entry<String, Object> entry : new ArrayList<Map.Entry<String, Object>>(attributes.entrySet())) {
            Object value = entry.getValue();
            if (value instanceof SerializedValue) {
                continue;
            }
            try {
                attributes.put(entry.getKey(), new SerializedValue(serialize(value)));
            } catch (IOException e) {
                attributes.remove(entry.getKey());
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "session " + id + ": attribute " + entry.getKey()
                            + " is dropped on reload", e);
                }
            }
        }
    }

    /**
     * Reads back the attributes kept by {@link #passivate(boolean)} through the given class loader, then tells
     * the activation listener attributes that the session was activated (if asked to).
     */
    public void activate(ClassLoader classLoader, boolean callActivationListeners) {
        for (Map.Entry<String, Object> entry : new ArrayList<Map.Entry<String, Object>>(attributes.entrySet())) {
            Object value = entry.getValue();
            if (!(value instanceof SerializedValue)) {
                continue;
            }
            try {
                attributes.put(entry.getKey(), deserialize(((SerializedValue) value).bytes, classLoader));
            } catch (Exception e) {
                attributes.remove(entry.getKey());
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "session " + id + ": attribute " + entry.getKey()
                            + " cannot be read back after reload", e);
                }
            }
        }
        if (callActivationListeners) {
            HttpSessionEvent event = getHttpSessionEvent();
            for (Object value : attributes.values()) {
                if (value instanceof HttpSessionActivationListener) {
                    try {
                        ((HttpSessionActivationListener) value).sessionDidActivate(event);
                    } catch (Throwable t) {
                        logListenerFailure("sessionDidActivate", t);
                    }
                }
            }
        }
    }

    /* ------------------------------------------------------------------ helpers */

    private List<EventListener> listeners() {
        ServletContextConfig config = getServletContextConfig();
        if (config == null) {
            return Collections.emptyList();
        }
        return config.getListeners();
    }

    private void checkValid(String method) {
        if (!valid) {
            throw new IllegalStateException(method + ": the session " + id + " was invalidated");
        }
    }

    private void logListenerFailure(String event, Throwable t) {
        if (logger.isLoggable(Level.WARNING)) {
            logger.log(Level.WARNING, "session " + id + ": a listener failed on " + event, t);
        }
    }

    public static byte[] serialize(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        try {
            out.writeObject(value);
        } finally {
            out.close();
        }
        return bytes.toByteArray();
    }

    public static Object deserialize(byte[] bytes, ClassLoader classLoader) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new LoaderObjectInputStream(new ByteArrayInputStream(bytes), classLoader);
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    /**
     * Reads objects resolving their classes through a given class loader.
     */
    private static final class LoaderObjectInputStream extends ObjectInputStream {
        private final ClassLoader classLoader;

        LoaderObjectInputStream(InputStream in, ClassLoader classLoader) throws IOException {
            super(in);
            this.classLoader = classLoader;
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            if (classLoader != null) {
                try {
                    return Class.forName(desc.getName(), false, classLoader);
                } catch (ClassNotFoundException ignored) {
                }
            }
            return super.resolveClass(desc);
        }
    }

    private static final class SerializedValue {
        private final byte[] bytes;

        SerializedValue(byte[] bytes) {
            this.bytes = bytes;
        }
    }

    @Override
    public String toString() {
        return "WebSession[" + id + (valid ? "" : ", invalid") + "]";
    }
}
