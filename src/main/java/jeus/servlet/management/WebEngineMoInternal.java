/*
 * Manages the server's web engine through a WebContainerManager, which supplies the contexts,
 * connectors, descriptors and auto-scale receivers. The engine also keeps its own map of web
 * module object names by context name, which callers fill and empty as modules come and go. Read
 * operations turn engine and context state into text or lists. A request path can be resolved to
 * the context and servlet that would serve it. Write operations reload a context, precompile a
 * context's JSPs under that context's class loader, suspend or resume the thread pools of a WebtoB
 * listener, and pass web server scale events to every receiver.
 */
package jeus.servlet.management;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.management.JeusManagementException;
import jeus.management.j2ee.J2EEManagedObject;
import jeus.management.j2ee.servlet.WebEngineMoMBean;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.AutoScaleReceiver;
import jeus.servlet.connection.Connector;
import jeus.servlet.connection.WebtoBConnector;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.ExecutionWrapper;
import jeus.servlet.engine.ServletManager;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.WebtoBThreadPoolManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.descriptor.ContainerMonitorDescriptor;
import jeus.servlet.engine.descriptor.VirtualHostDescriptor;
import jeus.servlet.engine.descriptor.WebContainerDescriptor;
import jeus.servlet.engine.mapper.MapperResult;
import jeus.servlet.jsp.JspServletWrapper;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.util.JeusException;

/**
 * The managed object of the web engine of the server: its configuration, its web modules and listeners, and
 * the operations on them (context reload, JSP precompilation, WebtoB listener suspension, web server
 * scaling).
 */
public class WebEngineMoInternal extends J2EEManagedObject implements WebEngineMoMBean {

    public static final String J2EE_TYPE = "WebEngine";

    private final WebContainerManager manager;

    /** Object names of the web modules, by context name. */
    private final Map<String, ObjectName> webModuleObjectNames = new ConcurrentHashMap<String, ObjectName>();

    private WebEngineMoInternal(ObjectName parent, WebContainerManager manager) {
        super(parent);
        this.manager = manager;
    }

    /**
     * The object is built first and then registered; if the name is already taken,
     * InstanceAlreadyExistsException propagates and nothing is returned.
     */
    public static WebEngineMoInternal createMBean(String engineName, ObjectName parent, WebContainerManager manager)
            throws InstanceAlreadyExistsException {
        WebEngineMoInternal mo = new WebEngineMoInternal(parent, manager);
        mo.createMBean(engineName, J2EE_TYPE, parent, null, null);
        return mo;
    }

    /**
     * A later call for the same context name replaces the earlier object name. ConcurrentHashMap
     * rejects a null key or value with a NullPointerException.
     */
    public void addWebModuleObjectName(String contextName, ObjectName objectName) {
        webModuleObjectNames.put(contextName, objectName);
    }

    public void removeWebModuleObjectName(String contextName) {
        webModuleObjectNames.remove(contextName);
    }

    /**
     * Copies the entries into a new HashMap of canonical name strings, so later changes to the
     * live map do not show in the returned result.
     */
    public Map<String, String> getWebModuleObjectNames() {
        Map<String, String> names = new HashMap<String, String>();
        for (Map.Entry<String, ObjectName> entry : webModuleObjectNames.entrySet()) {
            names.put(entry.getKey(), entry.getValue().getCanonicalName());
        }
        return names;
    }

    public String[] getContextNames() {
        List<String> names = new ArrayList<String>();
        for (Context context : manager.getSnapshotContextList()) {
            names.add(context.getContextName());
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * A null connector map yields an empty array rather than null.
     */
    public String[] getWebListenerNames() {
        Map<String, Connector> connectors = manager.getConnectors();
        if (connectors == null) {
            return new String[0];
        }
        Set<String> names = connectors.keySet();
        return names.toArray(new String[names.size()]);
    }

    public int getAllWebSessionSize() {
        return manager.getAllWebSessionSize();
    }

    /**
     * The monitoring line and the default virtual host line appear only when those descriptors
     * exist; virtual hosts and listeners are printed by their toString. The module list comes from
     * the registered object names, not from the manager's contexts.
     */
    public String getConfigInfo() {
        WebContainerDescriptor descriptor = manager.getWebContainerDescriptor();
        StringBuilder sb = new StringBuilder();
        sb.append("web engine: ").append(manager.getEngineName()).append('\n');
        sb.append("default HTTP version: ").append(manager.getDefaultHttpVersion()).append('\n');
        sb.append("default request URL encoding: ").append(descriptor.getDefaultRequestUrlEncoding()).append('\n');
        sb.append("forced request URL encoding: ").append(descriptor.getForcedRequestUrlEncoding()).append('\n');
        sb.append("default response encoding: ").append(descriptor.getDefaultResponseEncoding()).append('\n');
        sb.append("forced response encoding: ").append(descriptor.getForcedResponseEncoding()).append('\n');
        sb.append("attach stack trace on error: ").append(descriptor.isAttachStacktraceOnError()).append('\n');

        ContainerMonitorDescriptor monitor = descriptor.getContainerMonitorDescriptor();
        if (monitor != null) {
            sb.append("monitoring: enabled=").append(monitor.isEnable())
                    .append(", thread pool check period=").append(monitor.getThreadPoolCheckPeriod())
                    .append("ms, session check period=").append(monitor.getSessionCheckPeriod())
                    .append("ms, servlet reload check period=").append(monitor.getServletReloadCheckPeriod())
                    .append("ms\n");
        }

        VirtualHostDescriptor defaultHost = descriptor.getDefaultVirtualHostDescriptor();
        if (defaultHost != null) {
            sb.append("default virtual host: ").append(defaultHost).append('\n');
        }
        for (VirtualHostDescriptor host : descriptor.getVirtualHostDescriptors().values()) {
            sb.append("virtual host: ").append(host).append('\n');
        }
        for (ConnectionDescriptor connection : descriptor.getConnectionDescriptor().values()) {
            sb.append("web listener: ").append(connection).append('\n');
        }
        sb.append("web modules: ").append(webModuleObjectNames.keySet()).append('\n');
        return sb.toString();
    }

    public String getSessionConfigInfo() {
        StringBuilder sb = new StringBuilder();
        // Index 0 is printed as the routing name and index 1 as its encoded form, so the array
        // must hold at least two entries.
        String[] routing = manager.getEncodedSessionRoutingName();
        sb.append("session routing name: ").append(routing[0]).append(" (encoded ").append(routing[1]).append(")\n");
        for (Context context : manager.getSnapshotContextList()) {
            sb.append("context ").append(context.getContextName())
                    .append(": timeout=").append(context.getSessionTimeoutMin()).append("min")
                    .append(", shared=").append(context.isSessionShared())
                    .append(", cookie=").append(context.getCachedSessionCookieName());
            // The session count is added only for contexts that have a session manager.
            if (context.getWebSessionManager() != null) {
                sb.append(", sessions=").append(context.getWebSessionManager().getActiveSessionCount());
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Picks the matching context with the longest path. With contexts "/" and "/shop", the path
     * "/shop/cart" matches both, "/shop" wins, and "/cart" is looked up there. "/shopping" does
     * not match "/shop" because the path must equal the context path or continue with "/", so the
     * root context serves it. A null path gives an empty list.
     */
    public List<String> getRequestProcessingFlow(String requestPath, String hostName) {
        List<String> flow = new ArrayList<String>();
        if (requestPath == null) {
            return flow;
        }
        Context target = null;
        for (Context context : manager.getSnapshotContextList()) {
            String contextPath = normalized(context.getContextPath());
            // The root context normalizes to "", so it matches every path that starts with "/".
            boolean matches = requestPath.equals(contextPath) || requestPath.startsWith(contextPath + "/");
            if (matches && (target == null || contextPath.length() > normalized(target.getContextPath()).length())) {
                target = context;
            }
        }
        if (target == null) {
            flow.add("no web context serves " + requestPath);
            return flow;
        }
        String contextPath = normalized(target.getContextPath());
        flow.add("context: " + target.getContextName() + " (" + (contextPath.isEmpty() ? "/" : contextPath) + ")");
        // When the path equals the context path exactly, the remainder is empty, so "/" is looked
        // up instead.
        String lookupPath = requestPath.substring(contextPath.length());
        if (lookupPath.isEmpty()) {
            lookupPath = "/";
        }
        MapperResult<ExecutionWrapper> result = target.getServletByPath(lookupPath);
        // If no servlet is mapped, the flow holds only the context line.
        if (result != null && result.wrapper() != null) {
            ExecutionWrapper wrapper = result.wrapper();
            flow.add("servlet: " + wrapper.getName() + " (" + wrapper.getClassName() + ")");
            flow.add("servlet path: " + result.servletPath());
            if (result.pathInfo() != null) {
                flow.add("path info: " + result.pathInfo());
            }
        }
        return flow;
    }

    /**
     * Both null and "/" become "", which gives the root context length 0 so that any other
     * matching context wins.
     */
    private static String normalized(String contextPath) {
        return contextPath == null || contextPath.equals("/") ? "" : contextPath;
    }

    /**
     * Returns failed JSP URIs mapped to the error text; an empty map means every selected JSP
     * compiled or none were selected. An unknown context name throws before any work is done.
     */
    public Map<String, String> precompileJsps(String contextName, String inclusivePaths, String excludedPaths)
            throws JeusManagementException {
        Context context = manager.getContextByName(contextName);
        if (context == null) {
            throw new JeusManagementException("no web context named " + contextName);
        }
        List<String> included = splitPaths(inclusivePaths);
        List<String> excluded = splitPaths(excludedPaths);
        Map<String, String> failures = new HashMap<String, String>();

        // The context's loader is switched in before the try, and postContextSwitch in finally
        // restores it on every exit, including the early return and any thrown exception.
        WebAppContextSwitch.preContextSwitch(context.getContextLoader());
        try {
            ServletManager servletManager = context.getServletManager();
            Set<String> resources = context.getResourcePathsRecursively("/", new ArrayList<String>());
            if (resources == null) {
                return failures;
            }
            for (String uri : resources) {
                // A URI is kept only if it is a JSP, lies under an included prefix (an empty
                // include list means all), and lies under no excluded prefix (an empty exclude
                // list means none).
                if (uri == null || !isJsp(uri) || !matches(uri, included, true) || matches(uri, excluded, false)) {
                    continue;
                }
                try {
                    String jspUri = uri;
                    // When the JSP config ignores filename case, the lowercased URI is used as
                    // both the servlet name and the path.
                    if (servletManager.getJspEngine().getJspConfig().isFilenameCaseIgnored()) {
                        jspUri = jspUri.toLowerCase();
                    }
                    JspServletWrapper wrapper = servletManager.addJsp(
                            servletManager.createJspServletConfig(jspUri, jspUri, null, null, false), false);
                    wrapper.getReloader().batchCompile();
                } catch (Throwable t) {
                    failures.put(uri, t.toString());
                }
            }
        } finally {
            WebAppContextSwitch.postContextSwitch();
        }
        return failures;
    }

    /**
     * A URI with no dot, or one whose only dot comes first, is not a JSP. Otherwise the extension,
     * including its dot, is looked up in JSP_EXTENSION.
     */
    private static boolean isJsp(String uri) {
        int dot = uri.lastIndexOf('.');
        return dot > 0 && ServletManager.JSP_EXTENSION.get(uri.substring(dot)) != null;
    }

    /**
     * Splits on commas, trims each part and drops blanks: " /a, ,/b " gives ["/a", "/b"], and null
     * gives an empty list.
     */
    private static List<String> splitPaths(String paths) {
        List<String> list = new ArrayList<String>();
        if (paths != null) {
            for (String path : paths.split(",")) {
                String trimmed = path.trim();
                if (!trimmed.isEmpty()) {
                    list.add(trimmed);
                }
            }
        }
        return list;
    }

    /**
     * Matching is by whole path segments: "/admin" matches "/admin" and "/admin/x.jsp" but not
     * "/administrator.jsp". A prefix that already ends in "/" is used as it is.
     */
    private static boolean matches(String uri, List<String> prefixes, boolean emptyMatches) {
        if (prefixes.isEmpty()) {
            return emptyMatches;
        }
        for (String prefix : prefixes) {
            if (uri.equals(prefix) || uri.startsWith(prefix.endsWith("/") ? prefix : prefix + "/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * An unknown context name throws; otherwise the reload runs with the argument false, and any
     * exception from it reaches the caller.
     */
    public void reloadContext(String contextName) throws JeusException {
        Context context = manager.getContextByName(contextName);
        if (context == null) {
            throw new JeusManagementException("no web context named " + contextName);
        }
        context.execReloadWithException(false);
    }

    /**
     * Returns false if the listener is missing, is not WebtoB, or does not support suspension. A
     * JeusException from one pool ends the loop with false, and pools suspended before it stay
     * suspended. Pools that are not WebtoB pools are skipped.
     */
    public boolean suspendWebtobListener(String listenerId) {
        WebtoBConnector connector = getWebtoBConnector(listenerId);
        if (connector == null || !connector.isSupportSuspend()) {
            return false;
        }
        try {
            for (ThreadPoolManager pool : connector.getThreadPoolManager()) {
                if (pool instanceof WebtoBThreadPoolManager) {
                    ((WebtoBThreadPoolManager) pool).suspend();
                }
            }
            return true;
        } catch (JeusException e) {
            return false;
        }
    }

    /**
     * Unlike suspend, this does not check suspension support. It returns true once a WebtoB
     * connector is found, even if none of its pools are WebtoB pools.
     */
    public boolean resumeWebtobListener(String listenerId) {
        WebtoBConnector connector = getWebtoBConnector(listenerId);
        if (connector == null) {
            return false;
        }
        for (ThreadPoolManager pool : connector.getThreadPoolManager()) {
            if (pool instanceof WebtoBThreadPoolManager) {
                ((WebtoBThreadPoolManager) pool).resume();
            }
        }
        return true;
    }

    /**
     * Returns null when there is no connector map, no entry for the id, or the entry is not a
     * WebtoBConnector.
     */
    private WebtoBConnector getWebtoBConnector(String listenerId) {
        Map<String, Connector> connectors = manager.getConnectors();
        Connector connector = connectors == null ? null : connectors.get(listenerId);
        return connector instanceof WebtoBConnector ? (WebtoBConnector) connector : null;
    }

    /**
     * Every receiver gets the same event. A type equal to neither scale constant is ignored
     * without any error.
     */
    public void notifyAutoScale(int type, String address, int port) {
        Collection<AutoScaleReceiver> receivers = manager.getAutoScaleReceviers();
        for (AutoScaleReceiver receiver : receivers) {
            if (type == AutoScaleReceiver.WEBSERVER_SCALE_OUT) {
                receiver.webServerScaleOut(address, port);
            } else if (type == AutoScaleReceiver.WEBSERVER_SCALE_IN) {
                receiver.webServerScaleIn(address, port);
            }
        }
    }
}
