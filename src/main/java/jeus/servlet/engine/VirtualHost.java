/*
 * Maps context paths to deployed web Contexts for one virtual host and picks the Context that
 * serves each lookup. Each path has a ContextHolder: SingleContextHolder holds exactly one
 * Context, while MultiContextsHolder holds several for graceful redeploy, with the newest at index
 * 0. deployContext builds and initialises a Context and either registers it in servletContextMap,
 * or, during graceful redeploy, parks it in distributedServletContextMap until
 * startGracefullyDistributedContext moves it in. getContextByPath finds the longest matching path
 * prefix, and getContextFromHolder chooses among that holder's Contexts under its read lock.
 * undeployContext removes Contexts under the holder's write lock and terminates them after the
 * lock is released.
 */
package jeus.servlet.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.ObjectName;
import javax.servlet.http.Cookie;

import jeus.deploy.deployer.EARDeployer;
import jeus.deploy.deployer.description.GracefulRedeploymentInformation;
import jeus.deploy.deployer.state.ApplicationState;
import jeus.management.j2ee.DeploymentContext;
import jeus.management.j2ee.J2EEManagedObjectSupport;
import jeus.security.base.Policy;
import jeus.server.Server;
import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.deployment.ConfigUtil;
import jeus.servlet.deployment.StartingException;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.deployment.descriptor.ContextDescriptor;
import jeus.servlet.engine.descriptor.VirtualHostDescriptor;
import jeus.servlet.logger.AccessLogger;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.management.WebEngineMoInternal;
import jeus.servlet.management.WebModuleInternal;
import jeus.servlet.property.VirtualHostProperties;
import jeus.util.CopyOnWriteMap;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public final class VirtualHost {
    private static final JeusLogger logger =
            ServletLoggers.getLogger("jeus.servlet.virtualhost");
    private final WebContainerManager webContainerMngr;
    private final VirtualHostDescriptor virtualHostDescriptor;
    private final VirtualHostProperties virtualHostProperties;
    /**
     * Stays null for the host named DEFAULT_HOST or when access log configuration throws;
     * getAccessLogger then falls back to the container's logger.
     */
    private AccessLogger accessLogger;
    /**
     * Live Contexts keyed by context path; one holder per path carries every Context currently
     * registered for that path.
     */
    private final Map<String, ContextHolder> servletContextMap = new CopyOnWriteMap<String, ContextHolder>();
    /**
     * Contexts deployed during graceful redeploy that are not yet in servletContextMap; put
     * replaces, so there is at most one per path.
     */
    private final Map<String, Context> distributedServletContextMap = new CopyOnWriteMap<String, Context>();

    public VirtualHost(WebContainerManager webContainerMngr, VirtualHostDescriptor virtualHostDescriptor) {
        this.webContainerMngr = webContainerMngr;
        this.virtualHostDescriptor = virtualHostDescriptor;

        if (!isDefault()) {
            try {
                accessLogger = ConfigUtil.configureAccessLog(virtualHostDescriptor.getAccessLogType(),
                        virtualHostDescriptor.getVirtualHostName());
            } catch (Throwable th) {
                if (logger.isLoggable(JeusMessage_WebContainer0._1000_LEVEL)) {
                    logger.log(JeusMessage_WebContainer0._1000_LEVEL, JeusMessage_WebContainer0._1000, th);
                }
            }
        }

        // Host properties start from the container-level property set, and init then applies this
        // host descriptor's own properties.
        this.virtualHostProperties = new VirtualHostProperties(webContainerMngr.getContainerProperties().properties);
        virtualHostProperties.init(virtualHostDescriptor.getProperties());
    }

    /**
     * Builds and initialises a Context and routes it to the live map or, during graceful redeploy,
     * to the parked map. On any failure it removes the monitoring name only if it was added,
     * terminates the Context with a zero timeout and rethrows as a StartingException. For example,
     * a ClassCastException from init arrives here wrapped in a new StartingException.
     */
    public Context deployContext(WebEngineMoInternal webEngineMo, ContextDescriptor ctxDesc, Policy appPolicy, ClassLoader classloader,
                                 WebModuleDeployer webModuleDeployer) throws StartingException {
        Context context = null;
        String contextName = ctxDesc.getContextName();
        String contextPath = ctxDesc.getContextPath();
        // Records whether addWebModuleObjectName ran, so the catch block removes only a name this
        // call added.
        boolean isCtxNameRegisteredInMornitoring = false;
        DeploymentContext deploymentContext = DeploymentContext.currentContext();
        try {
            context = new Context(this, webModuleDeployer, ctxDesc);

            // Only a normal deploy registers the module's object name with the web engine MBean;
            // graceful redeploy skips this step and the matching cleanup.
            if (!deploymentContext.isGracefulRedeploymentProgressing()) {
                ObjectName objectName;
                J2EEManagedObjectSupport representativeMBean = webModuleDeployer.getRepresentativeMBean();
                // The representative MBean's name is preferred, and the deployed object's own name
                // is the fallback.
                if (representativeMBean != null) {
                    objectName = representativeMBean.getObjectName();
                } else {
                    objectName = webModuleDeployer.getJ2EEDeployedObject().getObjectName();
                }
                webEngineMo.addWebModuleObjectName(contextName, objectName);
                isCtxNameRegisteredInMornitoring = true;
            }

            ((WebModuleInternal) webModuleDeployer.getJ2EEDeployedObject()).setWebContainerManagerObjectName(webEngineMo.getobjectName());
            context.init(appPolicy, classloader);

            // Graceful redeploy needs a live holder for the same path whose current Context has
            // the same name; otherwise _3167 is thrown. The current Context is then stored as the
            // undeploy candidate, and the new Context waits in the parked map.
            if (deploymentContext.isGracefulRedeploymentProgressing()) {
                ContextHolder contextHolder = servletContextMap.get(contextPath);
                if (contextHolder == null) {
                    throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3167, new Object[]{contextName}));
                }
                Context undeployCandidate = contextHolder.getCurrentContext();
                if (!undeployCandidate.getContextName().equals(contextName)) {
                    throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3167, new Object[]{contextName}));
                }
                deploymentContext.setContextData("jeus.deploy.graceful-redeploy.undeploy-candidate", undeployCandidate);
                distributedServletContextMap.put(contextPath, context);
            } else {
                // A holder is created only the first time a path is seen. A missing
                // redeployment-information object counts as unsupported, which gives a
                // SingleContextHolder.
                GracefulRedeploymentInformation gracefulRedeploymentInformation = webModuleDeployer.getGracefulRedeploymentInformation();
                boolean gracefulRedeploymentSupported =
                    gracefulRedeploymentInformation != null && gracefulRedeploymentInformation.isGracefulRedeploymentSupported();
                addContext(contextPath, context, gracefulRedeploymentSupported);
            }

            return context;
        } catch (Throwable th) {
            if (isCtxNameRegisteredInMornitoring) {
                webEngineMo.removeWebModuleObjectName(contextName);
            }
            if (context != null) {
                // The Context was built but is not being returned, so it is shut down at once with
                // a graceful timeout of 0.
                context.execTerminate(0);
            }

            if (th instanceof StartingException) {
                throw (StartingException) th;
            }

            throw new StartingException(th);
        }
    }

    /**
     * An existing holder receives the Context through addNewContext. The holder type is fixed the
     * first time a path is seen, so gracefulRedeploymentSupported only matters then: a first
     * deploy with true creates a MultiContextsHolder, and a later add puts the new Context at its
     * front.
     */
    public void addContext(String path, Context context, boolean gracefulRedeploymentSupported) {
        ContextHolder contextHolder = servletContextMap.get(path);
        if (contextHolder != null) {
            contextHolder.addNewContext(context);
        } else {
            if (gracefulRedeploymentSupported) {
                contextHolder = new MultiContextsHolder(context);
            } else {
                contextHolder = new SingleContextHolder(context);
            }

            servletContextMap.put(path, contextHolder);
        }
    }

    /**
     * Moves a parked Context into the live map as a multi-context holder entry, where it becomes
     * index 0, the current Context. Does nothing if nothing is parked for the path.
     */
    public void startGracefullyDistributedContext(String contextPath) {
        Context distributedServletContext = distributedServletContextMap.remove(contextPath);
        if (distributedServletContext != null) {
            addContext(contextPath, distributedServletContext, true);
        }
    }

    /**
     * Requests from the admin-purpose listener try the admin context path first and then only the
     * parked distributed Contexts, which needs a running server or IllegalStateException is
     * thrown. Other requests never get an admin context and are matched by longest path prefix in
     * the live map. A null request (a distributed lookup) takes the second branch.
     */
    public Context getContextByPath(String path, HttpServletRequestImpl httpServletRequest,
                                    String expectedAppDeployedName, String expectedMappedAppIndex) {
        String pathResolved = path;
        if (httpServletRequest != null && httpServletRequest.isRequestedFromAdminPurposeHttpListener()) {
            String adminContextPath = webContainerMngr.checkAndGetAdminContextPath(path);
            if (adminContextPath != null) {
                ContextHolder contextHolder = servletContextMap.get(adminContextPath);
                if (contextHolder != null) {
                    return getContextFromHolder(contextHolder, httpServletRequest, expectedAppDeployedName, expectedMappedAppIndex);
                }
            }

            if (Server.getInstance().isRunning()) {
                if (distributedServletContextMap.isEmpty()) {
                    return null;
                }

                // Each step looks up the current path and then trims its last segment, ending
                // after the lookup of "/". For "/a/b" it tries "/a/b", then "/a", then "/", and
                // returns whatever the last lookup found; a path with no '/' is tried once.
                Context context;
                while (true) {
                    context = distributedServletContextMap.get(pathResolved);
                    int i = pathResolved.lastIndexOf('/');
                    if (i > -1 && pathResolved.length() > 1) {
                        pathResolved = pathResolved.substring(0, i);
                        if (pathResolved.length() == 0) {
                            pathResolved = "/";
                        }
                    } else {
                        break;
                    }
                    if (context != null) {
                        break;
                    }
                }
                return context;
            } else {
                throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3159));
            }
        }

        // A non-admin listener asking for an admin context path gets null instead of the admin
        // Context.
        if (webContainerMngr.checkAndGetAdminContextPath(path) != null) {
            return null;
        }

        if (servletContextMap.isEmpty()) {
            return null;
        }

        ContextHolder contextHolder;
        // Longest-prefix match: "/shop/cart/item" misses, then "/shop/cart" misses, then "/shop"
        // hits and the loop stops. If even "/" misses, the loop ends once the path has length 1,
        // and contextHolder is null.
        while (true) {
            contextHolder = servletContextMap.get(pathResolved);
            if (contextHolder == null) {
                int i = pathResolved.lastIndexOf('/');
                if (i > -1 && pathResolved.length() > 1) {
                    pathResolved = pathResolved.substring(0, i);
                    if (pathResolved.length() == 0) {
                        pathResolved = "/";
                    }
                } else {
                    break;
                }
                if (contextHolder != null) {
                    break;
                }
            } else {
                break;
            }
        }

        if (contextHolder != null) {
            return getContextFromHolder(contextHolder, httpServletRequest, expectedAppDeployedName, expectedMappedAppIndex);
        }
        return null;
    }

    /**
     * Picks one Context from a holder while holding its read lock. For a real request it
     * increments the chosen Context's access count and marks the request with
     * setHasServletContextReadLock.
     */
    private Context getContextFromHolder(ContextHolder contextHolder, HttpServletRequestImpl httpServletRequest,
                                         String expectedAppDeployedName, String expectedMappedAppIndex) {
        contextHolder.readLock();
        try {
            // Selection among several Contexts runs only when there is a request or an expected
            // index; with exactly one Context, or with neither input, index 0 is used.
            if ((httpServletRequest != null || expectedMappedAppIndex != null) && contextHolder.sizeWithoutLock() != 1) {
                Context targetContext = null;
                List<Cookie> cookies = null;

                if (httpServletRequest != null) {
                    // Cookies are collected only for real requests. For distributed lookups
                    // cookies stays null, and the loop matches by application name and index
                    // instead.
                    cookies = new ArrayList<Cookie>();
                    RequestUtil
                            .processCookies(httpServletRequest, cookies, null, false);
                }
                    // A non-null empty list means a real request with no cookies, so it goes
                    // straight to index 0, the newest Context.
                    if (cookies != null && cookies.isEmpty()) {
                        // First choice is to choose the current(newest) active Context, not the one being Retired.
                        targetContext = contextHolder.getContextWithoutLock(0);
                        targetContext.incrementAccessCount();
                        httpServletRequest.setHasServletContextReadLock();
                    } else {
                        // Check if it is coming from Retiring-pending Context
                        for (int i = contextHolder.sizeWithoutLock() - 1; i > 0; i--) {
                            Context context = contextHolder.getContextWithoutLock(i);
                            WebModuleDeployer webModuleDeployer = context.getWebModuleDeployer();
                            if (httpServletRequest != null) {// For delivered request
                                // Only retiring modules that the deployer reports as able to serve
                                // this request are tried. A match returns without a further
                                // incrementAccessCount, while each one passed over releases the
                                // request's retiring-state checker access and has
                                // decrementAccessCount called.
                                if (webModuleDeployer.isRetiringModuleServicable(httpServletRequest)) {
                                    if (isContextMatched(cookies, context)) {
                                        targetContext = context;
                                        httpServletRequest.setHasServletContextReadLock();
                                        break;
                                    } else {
                                        // If a retired context does not have the sessionID from the request, and if it has a current state checker then clear it
                                        if (httpServletRequest.hasRetiringStateCheckerAccess()) {
                                            httpServletRequest.setHasRetiringStateCheckerAccess(false);
                                            webModuleDeployer.decrementRetiringStateCheckerAccessCount();
                                        }

                                        context.decrementAccessCount();
                                    }
                                }
                            } else {
                                // Distributed lookups match the EAR's application name and then
                                // its index. Reaching here means expectedMappedAppIndex is
                                // non-null, and expectedAppDeployedName must be non-null too.
                                EARDeployer earDeployer = webModuleDeployer.getEARDeployer();
                                if (earDeployer != null && expectedAppDeployedName.equals(earDeployer.getApplicationName())) {
                                    if (expectedMappedAppIndex.equals(earDeployer.getApplicationIndex())) {
                                        targetContext = context;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                // The access count and request flag are updated only for real requests.
                if (targetContext == null) {
                    // If no Context matches the applicationIndex found through cookie,
                    // then choose the first (latest) one.
                    // Doesn't increment servletStartedCounter for distributed request.(request is not from user)
                    targetContext = contextHolder.getContextWithoutLock(0);
                    if (httpServletRequest != null) {
                        targetContext.incrementAccessCount();
                        httpServletRequest.setHasServletContextReadLock();
                    }
                }

                return targetContext;
            } else {
                // With a single Context, a request gets null when the module's state is not
                // service-providable. The multi-context branch above makes no such check.
                Context context = contextHolder.getContextWithoutLock(0);
                if (httpServletRequest != null) {
                    WebModuleDeployer webModuleDeployer = context.getWebModuleDeployer();
                    ApplicationState state = webModuleDeployer.getState();
                    if (!ApplicationState.isServiceProvidable(state)) {
                        return null;
                    }
                    // servletStartedCounterIncrement
                    context.incrementAccessCount();
                    httpServletRequest.setHasServletContextReadLock();
                }

                return context;
            }
        } finally {
            contextHolder.readUnlock();
        }
    }

    /**
     * A cookie matches when its name is this Context's session cookie name, its value carries the
     * mapped application index starting at getIndexOfSessionId, and the session manager finds that
     * session. For example, with offset 10 and index "02", characters 10 and 11 must be "02". The
     * assert holds because callers reach this only with a non-empty list.
     */
    private boolean isContextMatched(List<Cookie> cookies, Context context) {
        assert !cookies.isEmpty();
        String sessionCookieName = context.getCachedSessionCookieName();
        for (Cookie cookie : cookies) {
            if (sessionCookieName.equals(cookie.getName())) {
                String sessionId = cookie.getValue();
                if (sessionId != null && sessionId.regionMatches(context.getIndexOfSessionId(),
                        context.getMappedApplicationIndex(), 0, context.getMappedApplicationIndex().length())
                        && context.getWebSessionManager().getSession(sessionId) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Drops the whole holder for the path without terminating any of its Contexts.
     */
    public void removeContext(String path) {
        servletContextMap.remove(path);
    }

    /**
     * Returns true only when the path's holder was removed from the live map. A parked Context
     * matching expectedMappedAppIndex is terminated and always removed, and the call then returns
     * false without touching live Contexts. For live Contexts with a holder [idx "03", idx "02"],
     * undeploying "02" leaves ["03"] and returns false, while undeploying "03" afterwards empties
     * the holder and returns true.
     */
    public boolean undeployContext(String contextPath, String expectedMappedAppIndex, long gracefulTimeoutInMillis) {
        // For Distributed Context, try to undeploy first.
        // For Distributed Context, targetApplicationIndex should not be null.
        if (expectedMappedAppIndex != null) {
            Context distributedContext = distributedServletContextMap.get(contextPath);
            if (distributedContext != null) {
                if (expectedMappedAppIndex.equals(distributedContext.getMappedApplicationIndex())) {
                    try {
                        distributedContext.execTerminate(gracefulTimeoutInMillis);
                    } catch (Throwable th) {

                    } finally {
                        // This will be removed anyway even if an error occurs
                        // or undeploying distributed Context is done properly
                        distributedServletContextMap.remove(contextPath);
                    }

                    return false;
                }
            }
        }

        boolean removeFromMap = false;
        ContextHolder contextHolder = servletContextMap.get(contextPath);
        if (contextHolder != null) {
            List<Context> toBeUndeployed = new ArrayList<Context>();
            // The write lock is needed because removals go straight through the holder's own
            // backing list.
            contextHolder.writeLock();
            try {
                if (expectedMappedAppIndex != null) {
                    Iterator<Context> iterator = contextHolder.getAllWithoutLock().iterator();
                    while (iterator.hasNext()) {
                        Context context = iterator.next();
                        String mappedIndex = context.getMappedApplicationIndex();
                        if (expectedMappedAppIndex.equals(mappedIndex)) {
                            toBeUndeployed.add(context);
                            iterator.remove();
                            // Only the first Context with the index is removed, even if several
                            // share it.
                            break;
                        }
                    }
                    removeFromMap = contextHolder.sizeWithoutLock() == 0;
                } else {
                    toBeUndeployed.addAll(contextHolder.getAllWithoutLock());
                    removeFromMap = true;
                }

                if (removeFromMap) {
                    servletContextMap.remove(contextPath);
                }
            } finally {
                contextHolder.writeUnlock();
            }
            // Termination runs after the write lock is released, so request lookups on this holder
            // are not held up while Contexts terminate.
            for (Context context : toBeUndeployed) {
                try {
                    context.execTerminate(gracefulTimeoutInMillis);
                } catch (Throwable th) {
                    // Ignored so that the remaining contexts are still undeployed.
                }
            }
        }

        return removeFromMap;
    }

    public Map<String, String> getJSPConfig() {
        return null;
    }

    public VirtualHostDescriptor getDescriptor() {
        return virtualHostDescriptor;
    }

    public String getName() {
        return virtualHostDescriptor.getVirtualHostName();
    }

    public String toString() {
        return "VirtualHost[" + virtualHostDescriptor.getVirtualHostName() + "]";
    }

    public VirtualHostProperties getVirtualHostProperties() {
        return virtualHostProperties;
    }

    public WebContainerManager getContainerManager() {
        return webContainerMngr;
    }

    /**
     * Clears the live map without terminating Contexts or touching the parked map, and closes only
     * the host's own access logger.
     */
    public void destroy() {
        servletContextMap.clear();
        if (accessLogger != null) {
            accessLogger.close();
        }
    }

    public boolean isDefault() {
        return "DEFAULT_HOST".equals(getName());
    }

    /**
     * With a host logger present, a Context caller gets it only if it is enabled, and a
     * non-Context caller always gets it. For example, a disabled host logger and
     * isContextAccessLogger true fall through to the container's logger.
     */
    public AccessLogger getAccessLogger(boolean isContextAccessLogger) {
        if (accessLogger != null) {
            if (isContextAccessLogger && accessLogger.getEnabled()) {
                return accessLogger;
            }
            // only Context(user Web module) module will choose host's accessLogger.
            if (!isContextAccessLogger) {
                return accessLogger;
            }
        }
        return webContainerMngr.getAccessLogger();
    }

    /**
     * Builds a new list on each call with live Contexts that are service-providable or
     * DISTRIBUTED, read-locking each holder while it is scanned. Parked Contexts in
     * distributedServletContextMap are not included.
     */
    public Collection<Context> getSnapshotContextList() {
        Collection<Context> snapshot = new ArrayList<Context>();
        for (ContextHolder holder : servletContextMap.values()) {
            holder.readLock();
            try {
                for (Context context : holder.getAllWithoutLock()) {
                    ApplicationState state = context.getState();
                    if (ApplicationState.isServiceProvidable(state) || state == ApplicationState.DISTRIBUTED) {
                        snapshot.add(context);
                    }
                }
            } finally {
                holder.readUnlock();
            }
        }
        return snapshot;
    }

    public void addHostName(String hostName) {
        virtualHostDescriptor.addHostNameAndPort(hostName);
    }

    public void removeHostName(String hostName) {
        virtualHostDescriptor.removeHostNameAndPort(hostName);
    }


    /**
     * ContextHolder interface acts as a container of one ore many Contexts
     * which have a same context path among Contexts in a same virtual host.
     * <p>
     * ContextHolder has two different implementation: 'SingleContextHolder' and 'MultiContextsHolder'.
     * 'MultiContextsHolder' will be used only when the deployed EAR module uses service jar
     * which supports the Graceful Redeploy feature.
     */
    private interface ContextHolder {
        Context getCurrentContext();

        /**
         * MultiContextsHolder inserts at index 0, while SingleContextHolder keeps its one Context
         * and ignores the argument.
         */
        void addNewContext(Context context);

        // For read operation of contexts
        void readLock();

        void readUnlock();

        // For write operation of contexts
        void writeLock();

        void writeUnlock();

        // Following methods should be called inside its read/write lock scope
        int sizeWithoutLock();

        /**
         * Index 0 is the current Context; higher indexes hold older ones.
         */
        Context getContextWithoutLock(int i);

        /**
         * Both implementations return their live backing list, so removing through its iterator
         * changes the holder itself.
         */
        Collection<Context> getAllWithoutLock();
    }

    /**
     * SingleContextHolder is for the Contexts which have no service jar
     * or use the service jar which does not support Graceful Redeploy feature.
     * <p>
     * It does not support the Graceful Redeploy feature, and has no lock for both of read/write operation.
     * addNewContext() not implemented, because it can not have many contexts.
     */
    private static class SingleContextHolder implements ContextHolder {
        private final Context context;
        /**
         * Gives getAllWithoutLock and sizeWithoutLock a one-element list to work on.
         */
        private final List<Context> singleCollection = new ArrayList<Context>(1);

        public SingleContextHolder(Context context) {
            this.context = context;
            this.singleCollection.add(context);
        }

        public Context getCurrentContext() {
            return context;
        }

        public void addNewContext(Context context) {
            // DO NOTHING
        }

        /**
         * The lock methods are empty because this holder never gains a second Context through
         * addNewContext.
         */
        public void readLock() {
        }

        public void readUnlock() {
        }

        public void writeLock() {
        }

        public void writeUnlock() {
        }

        public int sizeWithoutLock() {
            return singleCollection.size();
        }

        /**
         * Ignores the index and always returns the single Context.
         */
        public Context getContextWithoutLock(int i) {
            return context;
        }

        public Collection<Context> getAllWithoutLock() {
            return singleCollection;
        }
    }

    /**
     * MultiContextsHolder is for the Contexts which use the service jar which supports Graceful Redeploy feature.
     * It can have more than one Context since the older Context is not immediately undeployed for the Graceful Redeploy.
     */
    private static class MultiContextsHolder implements ContextHolder {
        /**
         * As the first item of contextList is Context which is currently serving requests from users,
         * contextList should be returned in order through Iterator
         */
        private final List<Context> contextList = new ArrayList<Context>();
        /**
         * Guards contextList; request lookups share the read lock, while inserts and undeploy
         * removals take the write lock.
         */
        private final ReadWriteLock contextListFence = new ReentrantReadWriteLock();

        private MultiContextsHolder(Context context) {
            contextList.add(context);
        }

        /**
         * Unlike the WithoutLock methods, this takes the read lock itself, so callers need no lock
         * of their own.
         */
        public Context getCurrentContext() {
            Context context;
            contextListFence.readLock().lock();
            try {
                context = contextList.get(0);
            } finally {
                contextListFence.readLock().unlock();
            }

            return context;
        }

        /**
         * Older Contexts shift to higher indexes: [A] becomes [B, A] after adding B, and
         * getContextFromHolder then checks A at index 1 for retiring sessions.
         */
        public void addNewContext(Context context) {
            contextListFence.writeLock().lock();
            try {
                // To keep the item '0' of contextList always be a Context currently serving requests from users,
                // the Context should be inserted at the index '0'.
                contextList.add(0, context);
            } finally {
                contextListFence.writeLock().unlock();
            }
        }

        public void readLock() {
            contextListFence.readLock().lock();
        }

        public void readUnlock() {
            contextListFence.readLock().unlock();
        }

        public void writeLock() {
            contextListFence.writeLock().lock();
        }

        public void writeUnlock() {
            contextListFence.writeLock().unlock();
        }

        public int sizeWithoutLock() {
            return contextList.size();
        }

        public Context getContextWithoutLock(int i) {
            return contextList.get(i);
        }

        public Collection<Context> getAllWithoutLock() {
            return contextList;
        }
    }
}
