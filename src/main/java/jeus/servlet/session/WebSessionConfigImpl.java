/*
 * Supplies the session manager with per-application session settings: the listener dispatchers to
 * call on session events and the attributes of the session-tracking cookie. The listener getters
 * hand back the ListenerManager of the web context bound to the current thread. The cookie getters
 * find the context from the request and fall back to that thread-bound context. Domain, max age,
 * secure and httpOnly are resolved in one order: a value marked as set on the context's session
 * cookie config, then the deployment SessionCookieDescriptor, then the schema default declared for
 * SessionCookieConfigType. The name, version, comment and path follow their own rules. The public
 * static helpers let a full session Cookie be built without an instance.
 */
package jeus.servlet.session;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import jeus.servlet.deployment.descriptor.SessionCookieDescriptor;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.listener.ListenerManager;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.sessionmanager.AbstractSessionConfig;
import jeus.sessionmanager.Router;
import jeus.sessionmanager.SessionActivationListener;
import jeus.sessionmanager.SessionAttributeListener;
import jeus.sessionmanager.SessionIdListener;
import jeus.sessionmanager.SessionListener;
import jeus.sessionmanager.WebRouterConfig;
import jeus.sessionmanager.WebSessionConfig;
import jeus.util.XmlUtils;
import jeus.xml.binding.jeusDD.SessionCookieConfigType;

public class WebSessionConfigImpl extends AbstractSessionConfig
        implements WebSessionConfig, WebRouterConfig {

    /**
     * The Router goes straight to AbstractSessionConfig; this class keeps no fields of its own, so
     * every answer is computed at call time.
     */
    public WebSessionConfigImpl(Router router) {
        super(router);
    }

    @Override
    public ServletContext getServletContext() {
        // Looked up at each call, so the result depends on which application the calling thread is
        // currently switched into.
        return WebAppContextSwitch.getCurrentWebContext();
    }

    @Override
    public SessionListener getPostCreationListenerSupport() {
        // All six listener getters return the same ListenerManager, which therefore serves
        // creation, destruction, activation, passivation, attribute and id events; each yields
        // null when no web context is bound to the thread.
        return getCurrentContextListenerSupport();
    }

    @Override
    public SessionListener getPreDestructionListenerSupport() {
        return getCurrentContextListenerSupport();
    }

    @Override
    public SessionActivationListener getPostActivationListenerSupport() {
        return getCurrentContextListenerSupport();
    }

    @Override
    public SessionActivationListener getPrePassivationListenerSupport() {
        return getCurrentContextListenerSupport();
    }

    @Override
    public SessionAttributeListener getAttributeListenerSupport() {
        return getCurrentContextListenerSupport();
    }

    @Override
    public SessionIdListener getSessionIdListenerSupport() {
        return getCurrentContextListenerSupport();
    }

    @Override
    public String getSessionCookieName(HttpServletRequest request) {
        return getJeusSessionCookieName(request);
    }

    @Override
    public String getSessionUrlParamName(HttpServletRequest request) {
        // A fixed name, independent of the request and of any cookie configuration, unlike the
        // cookie name.
        return "jsessionid";
    }

    @Override
    public String getSessionCookiePath(HttpServletRequest request) {
        return getJeusCookiePath(request);
    }

    @Override
    public String getSessionCookieDomain(HttpServletRequest request) {
        return getJeusCookieDomain(request);
    }

    @Override
    public int getSessionCookieVersion(HttpServletRequest request) {
        return getJeusCookieVersion(request);
    }

    @Override
    public int getSessionCookieMaxAge(HttpServletRequest request) {
        return getJeusCookieMaxAge(request);
    }

    @Override
    public boolean isSessionCookieSecure(HttpServletRequest request) {
        return isJeusCookieSecure(request);
    }

    @Override
    public boolean isSessionCookieHttpOnly(HttpServletRequest request) {
        return isJeusCookieHttpOnly(request);
    }

    /**
     * Each helper looks the context up again, so every attribute is resolved from the same request
     * but through a separate lookup.
     */
    public static Cookie getJeusJSessionIdCookie(HttpServletRequest request, String sessionId) {
        Cookie sessionCookie = new Cookie(getJeusSessionCookieName(request), sessionId);
        sessionCookie.setVersion(getJeusCookieVersion(request));
        sessionCookie.setMaxAge(getJeusCookieMaxAge(request));
        sessionCookie.setSecure(isJeusCookieSecure(request));
        sessionCookie.setComment(getJeusCookieComment(request));
        sessionCookie.setHttpOnly(isJeusCookieHttpOnly(request));

        // Path and domain are applied only when non-empty, so a null or empty result leaves the
        // cookie without that attribute instead of setting a blank one.
        String path = getJeusCookiePath(request);
        if (path != null && path.length() > 0) {
            sessionCookie.setPath(path);
        }

        String domain = getJeusCookieDomain(request);
        if (domain != null && domain.length() > 0) {
            sessionCookie.setDomain(domain);
        }
        return sessionCookie;
    }

    /**
     * Without a context the schema default for cookieName is used; with one, the context's cached
     * name is returned and neither config nor descriptor is read here.
     */
    public static String getJeusSessionCookieName(HttpServletRequest request) {
        Context jeusContext = getJeusContext(request);
        if (jeusContext == null) {
            return (String) XmlUtils.getDefaultValue(SessionCookieConfigType.class, "cookieName", String.class);
        } else {
            return jeusContext.getCachedSessionCookieName();
        }
    }

    /**
     * Version skips the session cookie config and goes straight to the descriptor, then to the
     * schema default.
     */
    private static int getJeusCookieVersion(HttpServletRequest request) {
        Context jeusContext = getJeusContext(request);
        if (jeusContext == null) {
            return (int) XmlUtils.getDefaultValue(SessionCookieConfigType.class, "version", Integer.class);
        } else {
            SessionCookieDescriptor sessionCookieDescriptor = jeusContext.getSessionCookieDescriptor();
            if (sessionCookieDescriptor == null) {
                return (int) XmlUtils.getDefaultValue(SessionCookieConfigType.class, "version", Integer.class);
            } else {
                return sessionCookieDescriptor.getVersion();
            }
        }
    }

    /**
     * The comment comes only from the session cookie config; with no context, or no comment set,
     * it is null and no descriptor or default is consulted.
     */
    private static String getJeusCookieComment(HttpServletRequest request) {
        Context jeusContext = getJeusContext(request);
        if (jeusContext != null && jeusContext.getSessionCookieConfig().isCommentSet()) {
            return jeusContext.getSessionCookieConfig().getComment();
        }

        return null;
    }

    private static String getJeusCookieDomain(HttpServletRequest request) {
        Context jeusContext = getJeusContext(request);
        if (jeusContext == null) {
            return (String) XmlUtils.getDefaultValue(SessionCookieConfigType.class, "domain", String.class);
        } else {
            // A set config domain wins even when the descriptor also names one.
            if (jeusContext.getSessionCookieConfig().isDomainSet()) {
                return jeusContext.getSessionCookieConfig().getDomain();
            }

            SessionCookieDescriptor sessionCookieDescriptor = jeusContext.getSessionCookieDescriptor();
            if (sessionCookieDescriptor == null) {
                return (String) XmlUtils.getDefaultValue(SessionCookieConfigType.class, "domain", String.class);
            } else {
                return sessionCookieDescriptor.getDomain();
            }
        }
    }

    private static String getJeusCookiePath(HttpServletRequest request) {
        Context jeusContext = getJeusContext(request);
        if (jeusContext == null) {
            return (String) XmlUtils.getDefaultValue(SessionCookieConfigType.class, "path", String.class);
        } else {
            // This should be checked first.
            // session should be shared with all under the host
            if (jeusContext.isSessionShared()) {
                return "/";
            }

            // Reached only for unshared sessions; a set config path wins over the descriptor.
            if (jeusContext.getSessionCookieConfig().isPathSet()) {
                return jeusContext.getSessionCookieConfig().getPath();
            }

            String cookiePath = null;
            if (jeusContext.getSessionCookieDescriptor() != null) {
                cookiePath = jeusContext.getSessionCookieDescriptor().getPath();
            }

            // Falls back to the context path when the descriptor is absent or has no path, e.g.
            // context path /shop gives cookie path /shop.
            if (cookiePath == null) {
                cookiePath = jeusContext.getContextPath();
            }

            // The root application has an empty context path, which is turned into "/" so the
            // cookie covers the whole host; a null path is returned as is and later leaves the
            // cookie path unset.
            if (cookiePath != null && cookiePath.isEmpty()) {
                cookiePath = "/";
            }
            return cookiePath;
        }
    }

    /**
     * Also used when no context exists, in which case the schema default for maxAge is returned
     * directly.
     */
    private static int getJeusCookieMaxAge(HttpServletRequest request) {
        Context jeusContext = getJeusContext(request);
        if (jeusContext == null) {
            return (int) XmlUtils.getDefaultValue(SessionCookieConfigType.class, "maxAge", Integer.class);
        }

        if (jeusContext.getSessionCookieConfig().isMaxAgeSet()) {
            return jeusContext.getSessionCookieConfig().getMaxAge();
        }

        SessionCookieDescriptor sessionCookieDescriptor = jeusContext.getSessionCookieDescriptor();
        if (sessionCookieDescriptor == null) {
            return (int) XmlUtils.getDefaultValue(SessionCookieConfigType.class, "maxAge", Integer.class);
        } else {
            return sessionCookieDescriptor.getMaxAge();
        }
    }

    private static boolean isJeusCookieSecure(HttpServletRequest request) {
        Context jeusContext = getJeusContext(request);
        if (jeusContext == null) {
            return (boolean) XmlUtils.getDefaultValue(SessionCookieConfigType.class, "secure", Boolean.class);
        }

        if (jeusContext.getSessionCookieConfig().isSecureSet()) {
            return jeusContext.getSessionCookieConfig().isSecure();
        }

        SessionCookieDescriptor sessionCookieDescriptor = jeusContext.getSessionCookieDescriptor();
        if (sessionCookieDescriptor == null) {
            return (boolean) XmlUtils.getDefaultValue(SessionCookieConfigType.class, "secure", Boolean.class);
        } else {
            return sessionCookieDescriptor.isSecure();
        }
    }

    private static boolean isJeusCookieHttpOnly(HttpServletRequest request) {
        Context jeusContext = getJeusContext(request);
        if (jeusContext == null) {
            return (boolean) XmlUtils.getDefaultValue(SessionCookieConfigType.class, "httpOnly", Boolean.class);
        }

        if (jeusContext.getSessionCookieConfig().isHttpOnlySet()) {
            return jeusContext.getSessionCookieConfig().isHttpOnly();
        }

        SessionCookieDescriptor sessionCookieDescriptor = jeusContext.getSessionCookieDescriptor();
        if (sessionCookieDescriptor == null) {
            return (boolean) XmlUtils.getDefaultValue(SessionCookieConfigType.class, "httpOnly", Boolean.class);
        } else {
            return sessionCookieDescriptor.isHttpOnly();
        }
    }

    /**
     * Prefers the context carried by the container's own request class; wrapper or foreign request
     * objects fall back to the thread-bound context, which may be null.
     */
    private static Context getJeusContext(HttpServletRequest request) {
        Context jeusContext;
        if (request instanceof HttpServletRequestImpl) {
            HttpServletRequestImpl jeusRequest = (HttpServletRequestImpl) request;
            jeusContext = jeusRequest.getContext();
        } else {
            jeusContext = WebAppContextSwitch.getCurrentWebContext();
        }

        return jeusContext;
    }

    /**
     * Returns null rather than failing when no web context is bound, so callers of the listener
     * getters must handle null.
     */
    private ListenerManager getCurrentContextListenerSupport() {
        Context jeusContext = WebAppContextSwitch.getCurrentWebContext();
        if (jeusContext == null) {
            return null;
        }
        
        return jeusContext.getListenerManager();
    }
}
