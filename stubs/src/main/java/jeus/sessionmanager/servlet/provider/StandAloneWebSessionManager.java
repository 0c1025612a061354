/* Stand-in for the JEUS session manager (jeus.sessionmanager.servlet.provider): the stand-alone session
 * manager. Sessions live in memory on this server only; their ids come from jeus.util.SecureSessionIdGenerator,
 * followed by the server's routing part (see StickyRouter). Sessions past their timeout are expired by
 * scavenge(), which a shared timer runs every SCAVENGE_PERIOD_MILLIS (the web engine's session monitor may run
 * it too). Session events that do not come from a request are fired inside the application's context.
 * Distributed features (backup servers, passivation to files, connections) are not part of it: their figures
 * are zero and their timeouts are only kept. */
package jeus.sessionmanager.servlet.provider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.session.JeusSessionManagerListener;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.stickyrouter.StickyRouter;
import jeus.util.SecureSessionIdGenerator;

public class StandAloneWebSessionManager extends WebSessionManager {

    private static final Logger logger = Logger.getLogger("jeus.session");

    /** Period of the timer that expires the sessions past their timeout. */
    public static final long SCAVENGE_PERIOD_MILLIS = 60000L;

    private static ScheduledExecutorService scavengeTimer;

    /** Sessions by id without routing part. */
    private final Map<String, WebSession> sessions = new ConcurrentHashMap<String, WebSession>();

    /** Application login records: {user, session id without routing part}. */
    private final Map<String, String> loginUsers = new ConcurrentHashMap<String, String>();

    private volatile String name;
    private volatile ServletContextConfig sessionConfig;
    private volatile int maxInactiveInterval = Integer.MAX_VALUE;
    private volatile boolean started;
    private volatile boolean destroyed;
    private volatile boolean reloadPersisted;
    private volatile boolean reloadCallsActivationListeners;
    private ScheduledFuture<?> scavengeTask;

    private volatile long passivationTimeout = -1;
    private volatile long readTimeout = -1;
    private volatile long connectTimeout = -1;

    public StandAloneWebSessionManager(String name) {
        this.name = name;
    }

    /* ------------------------------------------------------------------ configuration */

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setSessionConfig(ServletContextConfig config) {
        this.sessionConfig = config;
    }

    @Override
    public ServletContextConfig getSessionConfig() {
        return sessionConfig;
    }

    @Override
    public void setSharedSessionManager(boolean shared) {
    }

    @Override
    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    @Override
    public void setMaxInactiveInterval(int seconds) {
        this.maxInactiveInterval = seconds;
    }

    /* ------------------------------------------------------------------ life cycle */

    @Override
    public synchronized void start() {
        if (started || destroyed) {
            return;
        }
        started = true;
        scavengeTask = getScavengeTimer().scheduleWithFixedDelay(new Runnable() {
            public void run() {
                try {
                    scavenge(System.currentTimeMillis());
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.log(Level.WARNING, "session manager " + name + ": scavenging failed", t);
                    }
                }
            }
        }, SCAVENGE_PERIOD_MILLIS, SCAVENGE_PERIOD_MILLIS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void destroy() {
        synchronized (this) {
            if (destroyed) {
                return;
            }
            destroyed = true;
            if (scavengeTask != null) {
                scavengeTask.cancel(false);
                scavengeTask = null;
            }
        }
        for (WebSession session : new ArrayList<WebSession>(sessions.values())) {
            expireInContext(session);
        }
        sessions.clear();
        loginUsers.clear();
    }

    private static synchronized ScheduledExecutorService getScavengeTimer() {
        if (scavengeTimer == null) {
            scavengeTimer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "JeusSessionScavenger");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        return scavengeTimer;
    }

    /* ------------------------------------------------------------------ sessions */

    @Override
    public WebSession createSession() {
        return createIndexedSession(-1, null);
    }

    @Override
    public WebSession createIndexedSession(int indexOfSessionId, String mappedIndex) {
        if (destroyed) {
            throw new IllegalStateException("session manager " + name + " is destroyed");
        }
        WebSession session;
        synchronized (sessions) {
            String id = newSessionId(indexOfSessionId, mappedIndex);
            session = new WebSession(this, id, maxInactiveInterval, indexOfSessionId, mappedIndex);
            session.access();
            sessions.put(key(id), session);
        }
        ServletContextConfig config = session.getServletContextConfig();
        ServletContextConfig.ContextEntry entry = config == null ? null : config.enterContext();
        try {
            session.fireSessionCreated();
        } finally {
            if (entry != null) {
                config.leaveContext(entry);
            }
        }
        return session;
    }

    @Override
    public WebSession getSession(String id) {
        return getSession(id, false);
    }

    @Override
    public WebSession getSession(String id, boolean access) {
        if (id == null) {
            return null;
        }
        WebSession session = sessions.get(key(id));
        if (session == null || !session.isValidInternal()) {
            return null;
        }
        if (session.isTimedOut(System.currentTimeMillis())) {
            expireInContext(session);
            return null;
        }
        if (access) {
            session.access();
        }
        return session;
    }

    @Override
    public String changeSessionId(WebSession session) {
        String newId;
        String oldKey = key(session.getId());
        synchronized (sessions) {
            newId = newSessionId(session.getIndexOfSessionId(), session.getMappedIndex());
            sessions.remove(oldKey);
            sessions.put(key(newId), session);
        }
        for (Map.Entry<String, String> login : loginUsers.entrySet()) {
            if (login.getValue().equals(oldKey)) {
                loginUsers.put(login.getKey(), key(newId));
            }
        }
        session.changeId(newId);
        return newId;
    }

    @Override
    public String rerouteCookie(String requestedId) {
        StickyRouter router = getStickyRouter();
        if (router == null || !router.isStickyRoutingEnabled()) {
            return null;
        }
        return router.rerouteCookie(requestedId);
    }

    @Override
    public void updateSession(WebSession session, boolean force) {
        // the sessions live in this manager's memory: nothing to write back; an ended session is forgotten
        if (!session.isValidInternal()) {
            sessions.remove(key(session.getId()), session);
        }
    }

    @Override
    public void scavenge(long timeStamp) {
        for (WebSession session : new ArrayList<WebSession>(sessions.values())) {
            if (session.isValidInternal() && session.isTimedOut(timeStamp)) {
                expireInContext(session);
            }
        }
    }

    @Override
    public void prepareReloadPersist(boolean enabled) {
        if (enabled) {
            reloadCallsActivationListeners = callsActivationListeners();
            for (WebSession session : sessions.values()) {
                session.passivate(reloadCallsActivationListeners);
            }
            reloadPersisted = true;
        } else {
            for (WebSession session : new ArrayList<WebSession>(sessions.values())) {
                expireInContext(session);
            }
        }
    }

    @Override
    public void performReloadPersist() {
        if (!reloadPersisted) {
            return;
        }
        reloadPersisted = false;
        ServletContextConfig config = sessionConfig;
        ClassLoader loader = config == null ? Thread.currentThread().getContextClassLoader() : config.getClassLoader();
        ServletContextConfig.ContextEntry entry = config == null ? null : config.enterContext();
        try {
            for (WebSession session : sessions.values()) {
                session.activate(loader, reloadCallsActivationListeners);
            }
        } finally {
            if (entry != null) {
                config.leaveContext(entry);
            }
        }
    }

    @Override
    public void removeSession(WebSession session) {
        String key = key(session.getId());
        sessions.remove(key, session);
        for (Map.Entry<String, String> login : loginUsers.entrySet()) {
            if (login.getValue().equals(key)) {
                loginUsers.remove(login.getKey(), key);
            }
        }
    }

    @Override
    public boolean requestLogin(WebSession session, String applicationLoginKey, String loginUser) {
        if (loginUser == null || !session.isValidInternal()) {
            return false;
        }
        String key = key(session.getId());
        String previousKey = loginUsers.put(loginUser, key);
        if (previousKey != null && !previousKey.equals(key)) {
            WebSession previous = sessions.get(previousKey);
            if (previous != null && previous.isValidInternal()) {
                // the user logs in again through another session: the previous one loses the login
                if (applicationLoginKey == null) {
                    expireInContext(previous);
                } else {
                    previous.removeAttribute(applicationLoginKey);
                }
            }
            loginUsers.put(loginUser, key);
        }
        return true;
    }

    @Override
    public boolean requestLogout(String logoutUser, String sessionId) {
        if (logoutUser == null || sessionId == null) {
            return false;
        }
        return loginUsers.remove(logoutUser, key(sessionId));
    }

    /* ------------------------------------------------------------------ monitoring */

    public int getActiveSessionCount() {
        int count = 0;
        for (WebSession session : sessions.values()) {
            if (session.isValidInternal()) {
                count++;
            }
        }
        return count;
    }

    public int getAllSessionCount() {
        return getActiveSessionCount();
    }

    public int getPassivatedSessionCount() {
        return 0;
    }

    public long getBackupSessionCount() {
        return 0;
    }

    public long getPassivatedBackupSessionCount() {
        return 0;
    }

    public long getLocalFileDbSize() {
        return 0;
    }

    public long getBackupFileDbSize() {
        return 0;
    }

    public long getConnectionCount() {
        return 0;
    }

    public String getBackupServerName() {
        return null;
    }

    public List<String> getLocalSessionKeys() {
        List<String> keys = new ArrayList<String>();
        for (WebSession session : sessions.values()) {
            if (session.isValidInternal()) {
                keys.add(session.getId());
            }
        }
        return keys;
    }

    public List<HttpSession> getMonitorableSessions(int count) {
        List<HttpSession> result = new ArrayList<HttpSession>();
        for (WebSession session : sessions.values()) {
            if (result.size() >= count) {
                break;
            }
            if (session.isValidInternal()) {
                result.add(session);
            }
        }
        return result;
    }

    public boolean isSessionExist(String id) {
        return getSession(id) != null;
    }

    public boolean invalidateSession(String id) {
        if (id == null) {
            return false;
        }
        WebSession session = sessions.get(key(id));
        if (session == null || !session.isValidInternal()) {
            return false;
        }
        expireInContext(session);
        return true;
    }

    public int removeTimeExceededSession(int timeMin) {
        long now = System.currentTimeMillis();
        long limit = timeMin * 60000L;
        int removed = 0;
        for (WebSession session : new ArrayList<WebSession>(sessions.values())) {
            if (session.isValidInternal() && session.getIdleTime(now) >= limit) {
                expireInContext(session);
                removed++;
            }
        }
        return removed;
    }

    public boolean useFile() {
        return false;
    }

    public long getPassivationTimeout() {
        return passivationTimeout;
    }

    public void setPassivationTimeout(long timeout) {
        this.passivationTimeout = timeout;
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(long timeout) {
        this.readTimeout = timeout;
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(long timeout) {
        this.connectTimeout = timeout;
    }

    /* ------------------------------------------------------------------ helpers */

    private StickyRouter getStickyRouter() {
        ServletContextConfig config = sessionConfig;
        return config == null ? null : config.getStickyRouter();
    }

    /**
     * A new session id: a random id (holding the application index at the given position if any) followed by
     * the routing part of this server. Called with the session map locked.
     */
    private String newSessionId(int indexOfSessionId, String mappedIndex) {
        String base;
        do {
            base = SecureSessionIdGenerator.generateId();
            if (mappedIndex != null && indexOfSessionId >= 0) {
                StringBuilder sb = new StringBuilder(base);
                while (sb.length() < indexOfSessionId) {
                    sb.append(SecureSessionIdGenerator.generateId());
                }
                sb.insert(indexOfSessionId, mappedIndex);
                base = sb.toString();
            }
        } while (sessions.containsKey(base));

        StickyRouter router = getStickyRouter();
        return router == null ? base : router.augment(base);
    }

    private static String key(String id) {
        return StickyRouter.stripRouting(id);
    }

    private boolean callsActivationListeners() {
        ServletContextConfig config = sessionConfig;
        JeusSessionManagerListener listener = config == null ? null : config.getJeusSessionManagerListener();
        if (listener == null) {
            return true;
        }
        ServletContextConfig.ContextEntry entry = config.enterContext();
        try {
            return listener.useActivationListenerIfSerialize();
        } finally {
            config.leaveContext(entry);
        }
    }

    private void expireInContext(WebSession session) {
        ServletContextConfig config = session.getServletContextConfig();
        ServletContextConfig.ContextEntry entry = config == null ? null : config.enterContext();
        try {
            session.expire();
        } catch (Throwable t) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "session manager " + name + ": expiring session " + session.getId()
                        + " failed", t);
            }
        } finally {
            if (entry != null) {
                config.leaveContext(entry);
            }
        }
    }

    @Override
    public String toString() {
        return "StandAloneWebSessionManager[" + name + ", " + sessions.size() + " sessions]";
    }
}
