/*
 * Tracks the HTTP session for one request: the session IDs the client sent, the session that was
 * found or created, and the sessions the request touched. initSession parses the requested IDs
 * lazily, from cookies carrying the session cookie name and from a path parameter in the request
 * URI. getSession resolves those IDs through the context's WebSessionManager and caches the
 * result; createSession and changeSessionId issue new IDs, which getCreatedSessionId then reports.
 * accessSession records sessions, and clearAccessedSession ends access to them when the request
 * finishes. setContext must be called first: without a context, getSession and changeSessionId
 * return null.
 */
package jeus.servlet.session;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.servlet.SessionTrackingMode;
import javax.servlet.http.Cookie;

import jeus.servlet.ServletLoggers;
import jeus.servlet.deployment.descriptor.SessionCookieDescriptor;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.session.exception.SessionCreationException;
import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class ServletRequestSession {

	protected static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.request");

	/** The current access mode for this session. */
	private SessionTrackingMode trackingMode;

	private Context context;
	private final HttpServletRequestImpl request; // servlet request
	/**
	 * Every cookie value sent under the session cookie name, in cookie order; a client may send
	 * several.
	 */
	private ArrayList<String> requestSessionIdFromCookies; // requested
	// HttpSession
	// id
	private String requestSessionIdFromURI; // session id carried in the
	// request URI
	private boolean initialized;
	/**
	 * True once this request has created a session or changed its ID; getCreatedSessionId reports
	 * an ID only then.
	 */
	private boolean sessionCreated;
	/**
	 * Session resolved or created for this request; getSession returns it until it expires.
	 */
	private WebSession webSession;

	// session accessed by the request, this is used to end access and manage internal state of the session.
	private HashSet<WebSession> accessedSessions;

	public ServletRequestSession(HttpServletRequestImpl request) {
		this.request = request;
		accessedSessions = new HashSet<>();
	}

	private void initSession() {
		// Parsing runs once per request, and later calls reuse the parsed IDs.
		if (initialized) {
			return;
		}

		initialized = true;
		String sessionCookieName = WebSessionConfigImpl.getJeusSessionCookieName(request);
		Cookie[] cookies = request.getCookies();

		// pick sessionID from cookies
		requestSessionIdFromCookies = new ArrayList<>(2);
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				String cookieName = cookie.getName();
				String cookieValue = cookie.getValue();
				// Cookie names are compared case-sensitively here, and cookies without a value are
				// skipped.
				if (cookieName.equals(sessionCookieName) && cookieValue != null) {
					requestSessionIdFromCookies.add(cookieValue);
				}
			}
		}
		requestSessionIdFromURI = getSessionIdFromURI(request.getRequestURI());

		// store to resolve the session access mode.
		if (!requestSessionIdFromCookies.isEmpty()) {
			trackingMode = SessionTrackingMode.COOKIE;
		} else if (requestSessionIdFromURI != null) {
			trackingMode = SessionTrackingMode.URL;
		}
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public WebSession getSession(boolean access) {
		if (this.context == null) {
			return null;
		}
		initSession();
		WebSession webSession = this.webSession;
		// A cached session is returned without another manager lookup; if it has expired, the
		// cache is dropped and null is returned instead of trying the requested IDs again.
		if (webSession != null) {
			// check expiration for fast-check.
			if (webSession.isExpired()) {
				this.webSession = null;
				return null;
			}
			return webSession;
		}

		String requestedSessionId = null;
		WebSessionManager webSessionManager = context.getWebSessionManager();
		// The URI ID is tried first, and the cookie IDs are tried in order only if it yields no
		// session.
		if (requestSessionIdFromURI != null) {
			webSession = webSessionManager.getSession(requestSessionIdFromURI, access);
			requestedSessionId = requestSessionIdFromURI;
		}

		if (webSession == null) {
			for (String sessionId : requestSessionIdFromCookies) {
				WebSession session = webSessionManager.getSession(sessionId, access);
				if (session != null) {
					webSession = session;
					requestedSessionId = sessionId;
					break;
				} else {
					// With shared sessions, a cookie ID that no longer resolves gets a cookie with
					// max age 0 on the context path, so the client drops it.
					if (context.isSessionShared()) {
						String sessionCookieName = WebSessionConfigImpl.getJeusSessionCookieName(request);
						Cookie removeCookie = new Cookie(sessionCookieName, sessionId);
						String contextPath = request.getContextPath();
						// the root context uses the path "/"
						removeCookie.setPath(contextPath.isEmpty() ? "/" : contextPath);
						removeCookie.setMaxAge(0);
						request.getResponse().addCookie(removeCookie);
					}
				}
			}
		}

		if (webSession != null) {
			// May rewrite the client's session cookie if the manager has rerouted the session.
			checkSessionRerouting(requestedSessionId, webSessionManager);

			if (context.isSessionShared()) {
				// Shared sessions carry this context's session config, so settings apply per
				// application.
				webSession.setServletContextConfig(context.getContextSessionConfig());
			}
			this.webSession = webSession;
		}

		return webSession;
	}

	public WebSession getSession() {
		return getSession(false);
	}

	public WebSession createSession() {
		String mappedIndex = context.getMappedApplicationIndex();
		WebSessionManager webSessionManager = context.getWebSessionManager();
		WebSession session;
		if (mappedIndex != null) {
			// An application mapped to an index gets an indexed session ID from the manager.
			session = webSessionManager.createIndexedSession(context.getIndexOfSessionId(), mappedIndex);
		} else {
			session = webSessionManager.createSession();
		}
		assert session != null;

		// if web app has a shared session, the session get a context session config
		if (context.isSessionShared()) {
			session.setServletContextConfig(context.getContextSessionConfig());
		}
		webSession = session;
		sessionCreated = true;

		// The timeout is configured in minutes and set in seconds, so 30 gives 1800.
		session.setMaxInactiveInterval(context.getSessionTimeoutMin() * 60);
		// Recorded so that clearAccessedSession ends its access when the request finishes.
		accessSession(session);
		return session;
	}

	/**
	 * for generating internal events, not for session's maxInactiverInterval elements.
	 */
	public void accessSession(WebSession session) {
		if (session == null) {
			return;
		}

		if (!accessedSessions.contains(session)) {
			accessedSessions.add(session);
		}
	}

	public String changeSessionId() {
		if (this.context == null) {
			return null;
		}

		// Resolves the session from the requested IDs if it is not yet cached.
		getSession();

		if (webSession != null) {
			if (webSession.isExpired()) {
				webSession = null;
				throw new IllegalStateException("The session was invalidated.");
			} else {
				WebSessionManager sessionManager = context.getWebSessionManager();
				String newSessionId = sessionManager.changeSessionId(webSession);
				// Marks the new ID as created so that getCreatedSessionId reports it.
				sessionCreated = true;
				return newSessionId;
			}
		} else {
			throw new IllegalStateException("The session was invalidated.");
		}
	}

	private String getSessionIdFromURI(String uri) {
		if (uri == null || uri.isEmpty()) {
			return null;
		}

		// The match is lower-cased while indexOf is case-sensitive: with cookie name JSESSIONID,
		// the URI /app/p;jsessionid=ABC;x=1 yields ABC, and without a following ';' the rest of
		// the URI is the ID.
		String cookieName = this.context.getSessionCookieDescriptor().getCookieName();
		String match = ";" + cookieName.toLowerCase() + "=";
		int sessionKeyIndex = uri.indexOf(match);
		if (sessionKeyIndex == -1) {
			return null;
		}
		String rest = uri.substring(sessionKeyIndex + match.length());
		int sessionKeyEnd = rest.indexOf(';');
		if (sessionKeyEnd >= 0) {
			return rest.substring(0, sessionKeyEnd);
		} else {
			return rest;
		}
	}

	public String getRequestSessionFromURI() {
		return requestSessionIdFromURI;
	}

	public String getCreatedSessionId() {
		if (webSession != null && sessionCreated) {
			return webSession.getId();
		} else {
			return null;
		}
	}

	/**
	 * Cookie IDs come first, then the URI ID; a new list is built on each call.
	 */
	public List<String> getRequestedSessionIds() {
		initSession();
		List<String> sessionIds = new ArrayList<>();
		if (requestSessionIdFromCookies != null) {
			sessionIds.addAll(requestSessionIdFromCookies);
		}
		if (requestSessionIdFromURI != null) {
			sessionIds.add(requestSessionIdFromURI);
		}

		return sessionIds;
	}

	public boolean isSessionFromURL() {
		initSession();
		return trackingMode == SessionTrackingMode.URL;
	}

	public boolean isSessionFromCookie() {
		initSession();
		return trackingMode == SessionTrackingMode.COOKIE;
	}

	/**
	 * Checks if the session has been rerouted by the SessionManager. If so, sets the cookie sent by the server to the
	 * new session id.
	 */
	private void checkSessionRerouting(String requestedSessionId, WebSessionManager webSessionManager) {
		String newSessionId = null;

		// Rerouting is requested only when the session ID came by cookie.
		if (isSessionFromCookie()) {
			newSessionId = webSessionManager.rerouteCookie(requestedSessionId);
		}
		if (newSessionId != null) {
			Cookie[] cookies = this.request.getCookies();
			SessionCookieDescriptor cookieDescriptor;
			if (this.context != null) {
				cookieDescriptor = this.context.getSessionCookieDescriptor();
			} else {
				cookieDescriptor = new SessionCookieDescriptor();
			}

			// Only the request cookie whose name matches the session cookie name, ignoring case,
			// and whose value is the old ID is sent back with the new ID and the descriptor's
			// attributes; path and domain are set only when configured.
			for (Cookie cookie : cookies) {
				if (cookie.getName().equalsIgnoreCase(cookieDescriptor.getCookieName()) && cookie.getValue().equals(requestedSessionId)) {
					cookie.setValue(newSessionId);
					String path = cookieDescriptor.getPath();
					if (path != null && path.length() > 0) {
						cookie.setPath(cookieDescriptor.getPath());
					}
					String domain = cookieDescriptor.getDomain();
					if (domain != null && domain.length() > 0) {
						cookie.setDomain(cookieDescriptor.getDomain());
					}
					cookie.setVersion(cookieDescriptor.getVersion());
					cookie.setMaxAge(cookieDescriptor.getMaxAge());
					cookie.setSecure(cookieDescriptor.isSecure());
					cookie.setHttpOnly(cookieDescriptor.isHttpOnly());

					this.request.getResponse().addCookie(cookie);
				}
			}
		}
	}

	/**
	 * Check whether current session count is limited by checking current active count.
	 * @throws SessionCreationException if current session count is limited.
	 */
	public void checkSessionCount() {
		if (context == null) {
			return;
		}

		WebSessionManager webSessionManager = context.getWebSessionManager();
		int limitSessionCount = context.getMaximumSessionCount();
		int activeSessionCount = webSessionManager.getActiveSessionCount();

		// A limit of -1 or lower disables the check; with a limit of 100 and 100 active sessions,
		// a new session is refused.
		if (limitSessionCount > -1 && activeSessionCount >= limitSessionCount) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3530_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3530_LEVEL, JeusMessage_WebContainer2._3530, Integer.valueOf(limitSessionCount));
			}
			throw new SessionCreationException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3530, new Object[]{Integer.valueOf(limitSessionCount)}));
		}
	}

	/**
	 * This method must be involved in the lifetime of request on the demarcation point.
	 * End access for any involved session and clears the access record of sessions.
	 */
	public void clearAccessedSession() {
		if (!accessedSessions.isEmpty()) {
			Iterator<WebSession> sessionIterator = accessedSessions.iterator();
			WebSession session;
			while (sessionIterator.hasNext()) {
				session = sessionIterator.next();
				// Each session's access is ended, then the session is stored through its own
				// context's manager with that context's class loader switched in; update failures
				// are ignored so that every recorded session is processed before the record is
				// emptied.
				session.endAccess();
				// update last access time for session to be recently.
				Context servletContext = (Context) session.getServletContext();
				if (servletContext != null) {
					WebAppContextSwitch.preContextSwitch(servletContext.getContextLoader());
					try {
						WebSessionManager webSessionManager = servletContext.getWebSessionManager();
						webSessionManager.updateSession(session, false);
					} catch (Throwable t) {
						// ignore for update.
					} finally {
						WebAppContextSwitch.postContextSwitch();
					}
				}
			}
			accessedSessions.clear();
		}
	}
}
