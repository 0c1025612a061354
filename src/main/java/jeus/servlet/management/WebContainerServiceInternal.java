/*
 * Routes web-engine administration requests (context reload, configuration and request-flow
 * queries, JSP precompilation, and WebtoB listener and servlet suspend/resume) either to this
 * server's own engine or to remote servers. Each public operation first compares the target with
 * the current server name. On a match it calls the local WebEngineMoMBean or WebModuleMBean
 * through the local MBean server. Otherwise getTargetServerNames expands the name to one server or
 * a cluster's members, and a JMX proxy is built for each server with the caller's security
 * Subject. Query operations return the first running server's answer, while changing operations
 * visit every server and report per-server outcomes in maps. The single eagerly built instance
 * also keeps per-group web server lists for auto-scaling and forwards each change to the alive
 * members of that group.
 */
package jeus.servlet.management;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.management.ClientSideJMXUtility;
import jeus.management.JMXManagerException;
import jeus.management.JMXUtility;
import jeus.management.JeusManagementException;
import jeus.management.enterprise.agent.MBeanServerConnectionManager2;
import jeus.management.j2ee.J2EEManagedObjectMBean;
import jeus.management.j2ee.WebModuleMBean;
import jeus.management.j2ee.servlet.WebEngineMoMBean;
import jeus.scf.MemberInfo;
import jeus.scf.SCFContext;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;
import jeus.server.admin.ManagedServerManager;
import jeus.server.config.Observer;
import jeus.server.service.JEUSService;
import jeus.server.service.JeusLifeCycleService;
import jeus.server.service.internal.JEUSGroupManagementService;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.WebContainer;
import jeus.servlet.util.ListMap;
import jeus.util.HostInfo;
import jeus.util.JeusException;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_Admin;
import jeus.util.server.JeusEnvironment;
import jeus.util.server.ServerContext;

/**
 * Registered as a JEUS service and as an MBean; its lifecycle hooks are empty, so all work happens
 * in the MBean operations invoked on the singleton.
 */
public class WebContainerServiceInternal extends JEUSService implements WebContainerServiceInternalMBean, JeusLifeCycleService {

    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.service.domain.webengine");

    /**
     * Eagerly created singleton; the constructor is private, so getInstance is the only way to
     * reach it and the webServerGroup map below is shared by every caller.
     */
    private static final WebContainerServiceInternal instance = new WebContainerServiceInternal();

    private Collection<Observer> observers = new ArrayList<Observer>();
    
    //key: group id, value: list of web server (address, port) entries
    private ListMap<String, AbstractMap.SimpleEntry<String, Integer>> webServerGroup = 
            new ListMap<String, AbstractMap.SimpleEntry<String, Integer>>();

    /**
     * Private so that only the static instance can exist.
     */
    private WebContainerServiceInternal() {
        super();
        setParentType(1);
    }

    /**
     * Registers the singleton as an MBean of type JeusService named WebContainerService under
     * parent, passing the parent key map inherited from JEUSService.
     */
    public void createMBean(String srvName, ObjectName parent) throws InstanceAlreadyExistsException {
        instance.createMBean(srvName, "JeusService", parent, super.parentKeyMap, "WebContainerService");
    }
    
    /**
     * Reads the parent MBean's permission name through a proxy on mbs and appends the JEUS type
     * and this MBean's own name, so a parent permission P and name N give P.WebContainerService.N.
     */
    @Override
    protected String initPermissionName() throws JMXManagerException {
        J2EEManagedObjectMBean parent = (J2EEManagedObjectMBean) ClientSideJMXUtility.getProxy(mbs,parentObjectName, J2EEManagedObjectMBean.class, false);
        return parent.getPermissionName() + "." + this.getJeusType() + "." + this.myNameString;
    }
    
    public static WebContainerServiceInternal getInstance() {
        return instance;
    }

    public String getJeusType() {
        return "WebContainerService";
    }
    
    /**
     * On the current server an exception from the local reload propagates to the caller; for a
     * remote server or cluster each member is tried in turn, and failures are collected instead of
     * thrown.
     */
    public Map<String, String> reloadContext(String targetName, String contextName) throws JeusException {
        if (targetName == null || contextName == null) {
            throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_Admin._1315));
        }
        Map<String, String> failedServerInfos = new HashMap<String, String>();
        if (JeusEnvironment.getCurrentServerName().equals(targetName)) {
            getLocalWebEngineMBean().reloadContext(contextName);
        } else {
            // getTargetServerNames throws IllegalArgumentException for an unknown name before any
            // server is contacted.
            for (String serverName : getTargetServerNames(targetName)) {
                try {
                    WebEngineMoMBean remoteWebEngineMBean = getRemoteWebEngineMBean(serverName);
                    // A null proxy means the server is not running, which is recorded as a failure
                    // for that server name.
                    if (remoteWebEngineMBean != null) {
                        try {
                            remoteWebEngineMBean.reloadContext(contextName);
                        } catch (JeusException e) {
                            failedServerInfos.put(serverName, e.getMessage());
                        }
                    } else {
                        if(logger.isLoggable(JeusMessage_Admin._1301_LEVEL))
                            logger.log(JeusMessage_Admin._1301_LEVEL, JeusMessage_Admin._1301, serverName);
                        failedServerInfos.put(serverName, JeusMessageBundles.getMessage(JeusMessage_Admin._1301, new Object[]{serverName}));
                    }
                } catch (Throwable th) {
                    if(logger.isLoggable(JeusMessage_Admin._1300_LEVEL))
                        logger.log(JeusMessage_Admin._1300_LEVEL, JeusMessage_Admin._1300, contextName, serverName, th);
                    failedServerInfos.put(serverName, th.getMessage());
                }
            }
        }
        // An empty map means every targeted server reloaded the context; otherwise keys are server
        // names and values are failure messages.
        return failedServerInfos;
    }

    /**
     * Returns the configuration text of the first running server in target order; for a cluster of
     * s1 and s2 with s1 stopped, s2's answer is returned and s1 is skipped without a log entry.
     */
    @Override
    public String getConfiguration(String targetName) throws JeusException {
        if (targetName == null) {
            throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_Admin._1315));
        }
        if (JeusEnvironment.getCurrentServerName().equals(targetName)) {
            return getLocalWebEngineMBean().getConfigInfo();
        }
        for (String serverName : getTargetServerNames(targetName)) {
            if (isServerReady(serverName)) {
                WebEngineMoMBean remoteWebEngineMBean = getRemoteWebEngineMBean(serverName);
                if (remoteWebEngineMBean != null) {
                    return remoteWebEngineMBean.getConfigInfo();
                } else {
                    if(logger.isLoggable(JeusMessage_Admin._1301_LEVEL))
                        logger.log(JeusMessage_Admin._1301_LEVEL, JeusMessage_Admin._1301, serverName);
                }
            }
        }
        // Reached when no targeted server is running or none of them yields a proxy.
        throw new JeusManagementException(JeusMessageBundles.getMessage(JeusMessage_Admin._1314));
    }
    
    /**
     * Uses the same first-running-server lookup as getConfiguration, but reads the session
     * configuration text.
     */
    @Override
    public String getSessionConfiguration(String targetName) throws JeusException {
        if (targetName == null) {
            throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_Admin._1315));
        }
        if (JeusEnvironment.getCurrentServerName().equals(targetName)) {
            return getLocalWebEngineMBean().getSessionConfigInfo();
        }
        for (String serverName : getTargetServerNames(targetName)) {
            if (isServerReady(serverName)) {
                WebEngineMoMBean remoteWebEngineMBean = getRemoteWebEngineMBean(serverName);
                if (remoteWebEngineMBean != null) {
                    return remoteWebEngineMBean.getSessionConfigInfo();
                } else {
                    if(logger.isLoggable(JeusMessage_Admin._1301_LEVEL))
                        logger.log(JeusMessage_Admin._1301_LEVEL, JeusMessage_Admin._1301, serverName);
                }
            }
        }
        throw new JeusManagementException(JeusMessageBundles.getMessage(JeusMessage_Admin._1314));
    }
    
    /**
     * Only targetName and urlPattern are null-checked; hostName is passed on unchanged, and as
     * with getConfiguration only the first running server of a cluster answers.
     */
    public List<String> getRequestProcessingFlow(String targetName, String urlPattern, String hostName) throws JeusException {
        if (targetName == null || urlPattern == null) {
            throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_Admin._1315));
        }
        if (JeusEnvironment.getCurrentServerName().equals(targetName)) {
            return getLocalWebEngineMBean().getRequestProcessingFlow(urlPattern, hostName);
        }
        for (String serverName : getTargetServerNames(targetName)) {
            if (isServerReady(serverName)) {
                WebEngineMoMBean remoteWebEngineMBean = getRemoteWebEngineMBean(serverName);
                if (remoteWebEngineMBean != null) {
                    return remoteWebEngineMBean.getRequestProcessingFlow(urlPattern, hostName);
                } else {
                    if(logger.isLoggable(JeusMessage_Admin._1301_LEVEL))
                        logger.log(JeusMessage_Admin._1301_LEVEL, JeusMessage_Admin._1301, serverName);
               }
            }
        }
        throw new JeusManagementException(JeusMessageBundles.getMessage(JeusMessage_Admin._1314));
    }

    /**
     * Unlike the other operations, this accepts a single server name only. A cluster name fails
     * isIndicatingServer and is rejected with _1316 instead of being expanded. The path filters
     * are forwarded unchanged.
     */
    public Map<String, String> precompileJsps(String serverName, String contextName, String inclusivePaths, String excludedPaths) throws JeusManagementException {
        if (serverName == null || contextName == null) {
            throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_Admin._1315));
        }
        if (JeusEnvironment.getCurrentServerName().equals(serverName)) {
            return getLocalWebEngineMBean().precompileJsps(contextName, inclusivePaths, excludedPaths);
        }
        if(!isIndicatingServer(serverName)) {
            throw new JeusManagementException(JeusMessageBundles.getMessage(JeusMessage_Admin._1316));
        }
        // A stopped server, or a running one that yields no web engine proxy, falls through to the
        // _1314 exception.
        if (isServerReady(serverName)) {
            WebEngineMoMBean remoteWebEngineMBean = getRemoteWebEngineMBean(serverName);
            if (remoteWebEngineMBean != null) {
                return remoteWebEngineMBean.precompileJsps(contextName, inclusivePaths, excludedPaths);
            } else {
                if(logger.isLoggable(JeusMessage_Admin._1301_LEVEL))
                    logger.log(JeusMessage_Admin._1301_LEVEL, JeusMessage_Admin._1301, serverName);
           }
        }
        throw new JeusManagementException(JeusMessageBundles.getMessage(JeusMessage_Admin._1314));
    }

    /**
     * Suspends a WebtoB listener by connector id on one server or on every member of a cluster.
     * The result always holds two maps under the keys SUCCEEDED and FAILDED as written, which
     * callers must match. Succeeded entries map a server to the connector id, and failed entries
     * map a server to a message.
     */
    public Map<String, Map<String, String>> suspendWebtobListener(String targetName, String connectorId) throws JeusException {
        if (targetName == null || connectorId == null) {
            throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_Admin._1315));
        }
        Map<String, String> succeededServerInfos = new HashMap<String, String>();
        Map<String, String> failedServerInfos = new HashMap<String, String>();
        if (JeusEnvironment.getCurrentServerName().equals(targetName)) {
            // A false return from the engine means the listener was not suspended and is reported
            // as _1322 instead of thrown; exceptions on this local path propagate, unlike on the
            // remote path.
            if (getLocalWebEngineMBean().suspendWebtobListener(connectorId)) {
                putResultToMap(succeededServerInfos, targetName, connectorId);
            } else {
                putResultToMap(failedServerInfos, targetName, JeusMessageBundles.getMessage(JeusMessage_Admin._1322, new Object[]{connectorId}));
            }
        } else {
            for (String serverName : getTargetServerNames(targetName)) {
                try {
                    WebEngineMoMBean remoteWebEngineMBean = getRemoteWebEngineMBean(serverName);
                    if (remoteWebEngineMBean != null) {
                        if (remoteWebEngineMBean.suspendWebtobListener(connectorId)) {
                            putResultToMap(succeededServerInfos, serverName, connectorId);
                        } else {
                            putResultToMap(failedServerInfos, serverName, JeusMessageBundles.getMessage(JeusMessage_Admin._1322, new Object[]{connectorId}));
                        }
                    } else {
                        if(logger.isLoggable(JeusMessage_Admin._1301_LEVEL))
                            logger.log(JeusMessage_Admin._1301_LEVEL, JeusMessage_Admin._1301, serverName);
                        putResultToMap(failedServerInfos, serverName, JeusMessageBundles.getMessage(JeusMessage_Admin._1301, new Object[]{serverName}));
                    }
                } catch (Throwable th) {
                    if(logger.isLoggable(JeusMessage_Admin._1302_LEVEL))
                        logger.log(JeusMessage_Admin._1302_LEVEL, JeusMessage_Admin._1302, connectorId, serverName, th);
                    putResultToMap(failedServerInfos, serverName, th.getMessage());
                }
            }
        }
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
        result.put("SUCCEEDED", succeededServerInfos);
        result.put("FAILDED", failedServerInfos);
        return result;
    }

    /**
     * Mirrors suspendWebtobListener with the same result layout and failure handling; _1321 is
     * reported when the engine returns false, and _1303 is logged for exceptions.
     */
    public Map<String, Map<String, String>> resumeWebtobListener(String targetName, String connectorId) throws JeusException {
        if (targetName == null || connectorId == null) {
            throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_Admin._1315));
        }
        Map<String, String> succeededServerInfos = new HashMap<String, String>();
        Map<String, String> failedServerInfos = new HashMap<String, String>();
        if (JeusEnvironment.getCurrentServerName().equals(targetName)) {
            if (getLocalWebEngineMBean().resumeWebtobListener(connectorId)) {
                putResultToMap(succeededServerInfos, targetName, connectorId);
            } else {
                putResultToMap(failedServerInfos, targetName, JeusMessageBundles.getMessage(JeusMessage_Admin._1321, new Object[]{connectorId}));
            }
        } else {
            for (String serverName : getTargetServerNames(targetName)) {
                try {
                    WebEngineMoMBean remoteWebEngineMBean = getRemoteWebEngineMBean(serverName);
                    if (remoteWebEngineMBean != null) {
                        if (remoteWebEngineMBean.resumeWebtobListener(connectorId)) {
                            putResultToMap(succeededServerInfos, serverName, connectorId);
                        } else {
                            putResultToMap(failedServerInfos, serverName, JeusMessageBundles.getMessage(JeusMessage_Admin._1321, new Object[]{connectorId}));
                        }
                    } else {
                        if(logger.isLoggable(JeusMessage_Admin._1301_LEVEL))
                            logger.log(JeusMessage_Admin._1301_LEVEL, JeusMessage_Admin._1301, serverName);
                        putResultToMap(failedServerInfos, serverName, JeusMessageBundles.getMessage(JeusMessage_Admin._1301, new Object[]{serverName}));
                    }
                } catch (Throwable th) {
                    if(logger.isLoggable(JeusMessage_Admin._1303_LEVEL))
                        logger.log(JeusMessage_Admin._1303_LEVEL, JeusMessage_Admin._1303, connectorId, serverName, th);
                    putResultToMap(failedServerInfos, serverName, th.getMessage());
                }
            }
        }
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
        result.put("SUCCEEDED", succeededServerInfos);
        result.put("FAILDED", failedServerInfos);
        return result;
    }

    /**
     * Suspends one servlet inside the web module whose ObjectName name key equals context, on the
     * current server or on each server the target resolves to, and returns the same
     * SUCCEEDED/FAILDED layout as the listener operations.
     */
    public Map<String, Map<String, String>> suspendServlet(String targetName, String context, String servlet) throws JeusException {
        if (targetName == null || context == null || servlet == null) {
            throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_Admin._1315));
        }
        Map<String, String> succeededServerInfos = new HashMap<String, String>();
        Map<String, String> failedServerInfos = new HashMap<String, String>();
        if (JeusEnvironment.getCurrentServerName().equals(targetName)) {
            // A null module means no registered web module matched the context name; this is
            // recorded under _1308 instead of thrown.
            WebModuleMBean webModule = getLocalWebModuleMBean(context);
            if (webModule != null) {
                if (webModule.suspendServlet(servlet)) {
                    putResultToMap(succeededServerInfos, targetName, servlet);
                } else {
                    putResultToMap(failedServerInfos, targetName, JeusMessageBundles.getMessage(JeusMessage_Admin._1318, new Object[]{servlet}));
                }
            } else {
                if(logger.isLoggable(JeusMessage_Admin._1308_LEVEL))
                    logger.log(JeusMessage_Admin._1308_LEVEL, JeusMessage_Admin._1308, servlet);
                putResultToMap(failedServerInfos, targetName, JeusMessageBundles.getMessage(JeusMessage_Admin._1308, new Object[]{servlet}));
            }
        } else {
            for (String serverName : getTargetServerNames(targetName)) {
                try {
                    // Null here covers both a stopped server and a missing module, and both are
                    // reported with the same _1308 message.
                    WebModuleMBean remoteWebModuleMBean = getRemoteWebModuleMBean(serverName, context);
                    if (remoteWebModuleMBean != null) {
                        if (remoteWebModuleMBean.suspendServlet(servlet)) {
                            putResultToMap(succeededServerInfos, serverName, servlet);
                        } else {
                            putResultToMap(failedServerInfos, serverName, JeusMessageBundles.getMessage(JeusMessage_Admin._1318, new Object[]{servlet}));
                        }
                    } else {
                        if(logger.isLoggable(JeusMessage_Admin._1308_LEVEL))
                            logger.log(JeusMessage_Admin._1308_LEVEL, JeusMessage_Admin._1308, servlet);
                        putResultToMap(failedServerInfos, serverName, JeusMessageBundles.getMessage(JeusMessage_Admin._1308, new Object[]{servlet}));
                    }
                } catch (Throwable th) {
                    if(logger.isLoggable(JeusMessage_Admin._1306_LEVEL))
                        logger.log(JeusMessage_Admin._1306_LEVEL, JeusMessage_Admin._1306, servlet, context, serverName, th);
                    putResultToMap(failedServerInfos, serverName, th.getMessage());
                }
            }
        }
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
        result.put("SUCCEEDED", succeededServerInfos);
        result.put("FAILDED", failedServerInfos);
        return result;
    }
    
    /**
     * Counterpart of suspendServlet with the same module lookup and result layout; a false return
     * is reported with _1317, and exceptions are logged with _1307.
     */
    public Map<String, Map<String, String>> resumeServlet(String targetName, String context, String servlet) throws JeusException {
        if (targetName == null || context == null || servlet == null) {
            throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_Admin._1315));
        }
        Map<String, String> succeededServerInfos = new HashMap<String, String>();
        Map<String, String> failedServerInfos = new HashMap<String, String>();
        if (JeusEnvironment.getCurrentServerName().equals(targetName)) {
            WebModuleMBean webModule = getLocalWebModuleMBean(context);
            if (webModule != null) {
                if (webModule.resumeServlet(servlet)) {
                    putResultToMap(succeededServerInfos, targetName, servlet);
                } else {
                    putResultToMap(failedServerInfos, targetName, JeusMessageBundles.getMessage(JeusMessage_Admin._1317, new Object[]{servlet}));
                }
            } else {
                if(logger.isLoggable(JeusMessage_Admin._1308_LEVEL))
                    logger.log(JeusMessage_Admin._1308_LEVEL, JeusMessage_Admin._1308, servlet);
                putResultToMap(failedServerInfos, targetName, JeusMessageBundles.getMessage(JeusMessage_Admin._1308, new Object[]{servlet}));
            }
        } else {
            for (String serverName : getTargetServerNames(targetName)) {
                try {
                    WebModuleMBean remoteWebModuleMBean = getRemoteWebModuleMBean(serverName, context);
                    if (remoteWebModuleMBean != null) {
                        if (remoteWebModuleMBean.resumeServlet(servlet)) {
                            putResultToMap(succeededServerInfos, serverName, servlet);
                        } else {
                            putResultToMap(failedServerInfos, serverName, JeusMessageBundles.getMessage(JeusMessage_Admin._1317, new Object[]{servlet}));
                        }
                    } else {
                        if(logger.isLoggable(JeusMessage_Admin._1308_LEVEL))
                            logger.log(JeusMessage_Admin._1308_LEVEL, JeusMessage_Admin._1308, servlet);
                        putResultToMap(failedServerInfos, serverName, JeusMessageBundles.getMessage(JeusMessage_Admin._1308, new Object[]{servlet}));
                    }
                } catch (Throwable th) {
                    if(logger.isLoggable(JeusMessage_Admin._1307_LEVEL))
                        logger.log(JeusMessage_Admin._1307_LEVEL, JeusMessage_Admin._1307, servlet, context, serverName, th);
                    putResultToMap(failedServerInfos, serverName, th.getMessage());
                }
            }
        }
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
        result.put("SUCCEEDED", succeededServerInfos);
        result.put("FAILDED", failedServerInfos);
        return result;
    }
    
    /**
     * A null map is ignored, and a server name that occurs twice overwrites its earlier entry
     * because the maps are keyed by server.
     */
    private void putResultToMap(Map<String, String> targetMap, String server, String result) {
        if (targetMap != null) {
            targetMap.put(server, result);
        }
    }
    
    /**
     * Acts only on this JVM's web container manager; no other server is contacted, and the same
     * holds for disableAdminPurposeWebContext.
     */
    public void enableAdminPurposeWebContext(String contextPath) {
        WebContainerManager containerManager = WebContainer.getInstance().getContainerManager();
        containerManager.addAdminPurposeWebContext(contextPath);
    }
    
    public void disableAdminPurposeWebContext(String contextPath) {
        WebContainerManager containerManager = WebContainer.getInstance().getContainerManager();
        containerManager.removeAdminPurposeWebContext(contextPath);
    }
    
    /**
     * True only for a configured server name, so cluster names and unknown names both return
     * false.
     */
    private boolean isIndicatingServer(String targetName) {
        JEUSDomainDescriptor domainDescriptor = JEUSConfigurationRoot.getInstance().getDomainDescriptor();
        List<String> allServerNames = domainDescriptor.getAllServerNames();
        return allServerNames.contains(targetName);
    }
    
    /**
     * A name matching a configured server is taken as that single server, even if a cluster has
     * the same name; otherwise the name is treated as a cluster. An empty result, from an unknown
     * name or an empty cluster, becomes IllegalArgumentException carrying _1309.
     */
    private List<String> getTargetServerNames(String targetName) throws IllegalArgumentException {
        List<String> targetServerNames = new ArrayList<String>();
        JEUSDomainDescriptor domainDescriptor = JEUSConfigurationRoot.getInstance().getDomainDescriptor();
        List<String> allServerNames = domainDescriptor.getAllServerNames();
        if (allServerNames.contains(targetName)) {
            targetServerNames.add(targetName);
        } else {
            targetServerNames.addAll(domainDescriptor.getServerNamesFromClusterName(targetName));
        }
        if (targetServerNames.isEmpty()) {
            throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_Admin._1309, new Object[]{targetName}));
        }
        return targetServerNames;
    }
    
    /**
     * Scans every web module registered on the local MBean server and proxies the first one whose
     * name key property equals context, or returns null when none matches. The false flag builds a
     * proxy that is not a notification emitter.
     */
    private WebModuleMBean getLocalWebModuleMBean(String context) throws JeusManagementException {
        MBeanServerConnection localMBeanServer = MBeanServerConnectionManager2.getInstance().getLocalMBeanServer();
        ObjectName[] objectNames = null;
        try {
            objectNames = JMXUtility.queryWebModules(localMBeanServer);
        } catch (IOException ioe) {
            throw new JeusManagementException(JeusMessageBundles.getMessage(JeusMessage_Admin._1312, new Object[]{context}), ioe);
        }
        // context is dereferenced here, so it must be non-null; every public caller rejects null
        // before reaching this point.
        for (ObjectName targetObjectName : objectNames) {
            if (context.equals(targetObjectName.getKeyProperty("name"))) {
                return MBeanServerInvocationHandler.newProxyInstance(localMBeanServer, targetObjectName, WebModuleMBean.class, false);
            }
        }
        return null;
    }

    /**
     * Returns null both when the server is not running and when no web module matches context, so
     * callers cannot tell the two apart. The connection is requested for the server's host info
     * together with the current security Subject.
     */
    private WebModuleMBean getRemoteWebModuleMBean(String serverName, String context) throws JeusManagementException {
        ServerContext serverContext = JeusEnvironment.currentServerContext();
        if (isServerReady(serverName)) {
            HostInfo serverHostInfo = serverContext.getServerHostInfo(serverName);
            Subject currentSubject = SecurityCommonService.getCurrentSubject();
            MBeanServerConnection connection = null;
            ObjectName[] objectNames = null;
            try {
                connection = MBeanServerConnectionManager2.getInstance().get(serverHostInfo, currentSubject);
            } catch (IOException e) {
                // Connection failures and query failures are wrapped with different messages,
                // _1313 and _1312, so a caller can tell which step failed.
                throw new JeusManagementException(JeusMessageBundles.getMessage(JeusMessage_Admin._1313), e);
            }
            try {
                objectNames = JMXUtility.queryWebModules(connection);
            } catch (IOException ioe) {
                throw new JeusManagementException(JeusMessageBundles.getMessage(JeusMessage_Admin._1312, new Object[]{context}), ioe);
            }
            for (ObjectName targetObjectName : objectNames) {
                if (context.equals(targetObjectName.getKeyProperty("name"))) {
                    return MBeanServerInvocationHandler.newProxyInstance(connection, targetObjectName,  WebModuleMBean.class, false);
                }
            }
        }
        return null;
    }

    /**
     * Resolves the current server's web engine on the local MBean server; a lookup failure
     * surfaces as JeusManagementException carrying _1323 with this server's name.
     */
    private WebEngineMoMBean getLocalWebEngineMBean() throws JeusManagementException {
        MBeanServerConnection localMBeanServer = MBeanServerConnectionManager2.getInstance().getLocalMBeanServer();
        ObjectName targetObjectName = getTargetObjectName(localMBeanServer, JeusEnvironment.getCurrentServerName());
        return MBeanServerInvocationHandler.newProxyInstance(localMBeanServer, targetObjectName, WebEngineMoMBean.class, false);
    }

    /**
     * Returns null when the server is not running; otherwise it connects with the current Subject
     * and proxies that server's web engine. Callers that already checked isServerReady are checked
     * again here, and a server that stops between the two checks simply yields null.
     */
    private WebEngineMoMBean getRemoteWebEngineMBean(String serverName) throws JeusManagementException {
        ServerContext serverContext = JeusEnvironment.currentServerContext();
        if (isServerReady(serverName)) {
            HostInfo serverHostInfo = serverContext.getServerHostInfo(serverName);
            Subject currentSubject = SecurityCommonService.getCurrentSubject();
            MBeanServerConnection connection = null;
            try {
                connection = MBeanServerConnectionManager2.getInstance().get(serverHostInfo, currentSubject);
            } catch (IOException e) {
                throw new JeusManagementException(JeusMessageBundles.getMessage(JeusMessage_Admin._1313), e);
            }
            ObjectName targetObjectName = getTargetObjectName(connection, serverName);
            return MBeanServerInvocationHandler.newProxyInstance(connection, targetObjectName, WebEngineMoMBean.class, false);
        }
        return null;
    }

    /**
     * Rewraps the lookup failure so that the message names the server whose web engine could not
     * be found, and keeps the original exception as the cause.
     */
    private ObjectName getTargetObjectName(MBeanServerConnection connection, String targetServer) throws JeusManagementException {
        try {
            return JMXUtility.queryWebEngine(connection, targetServer);
        } catch (JeusManagementException jme) {
            throw new JeusManagementException(JeusMessageBundles.getMessage(JeusMessage_Admin._1323, new Object[]{targetServer}), jme);
        }
    }

    /**
     * A server counts as ready when the managed server manager reports it running; this is checked
     * both by callers and inside the remote proxy helpers.
     */
    private boolean isServerReady(String serverName) {
        return ManagedServerManager.isRunning(serverName);
    }
    
    /**
     * The lifecycle hooks do nothing, and isStartOnBoot reports true whatever value setStartOnBoot
     * was given.
     */
    public void startService() {}
    public void stopService() {}
    public boolean isStartOnBoot() {return true;}
    public void setStartOnBoot(boolean start) {}
    
    /**
     * Uses the runtime class's simple name, so the service name is WebContainerServiceInternal.
     */
    public String getServiceName() {
        return this.getClass().getSimpleName();
    }
    
    /**
     * Updates this server's web server list for an auto-scale group, then forwards the same change
     * to every alive domain member whose cwdp group attribute equals groupId, this server
     * included. Type 1 adds an (address, port) entry and type 0 removes an equal entry. Any other
     * type leaves the list unchanged but is still forwarded.
     */
    @Override
    public void notifyAutoScale(String groupId, int type, String address, int port) 
    throws JeusException {
        
        // type 1: web server added, type 0: web server removed
        List<AbstractMap.SimpleEntry<String, Integer>> list = webServerGroup.getList(groupId);
        if (type == 1) {
            // Nothing here checks for an existing entry, so adding the same address and port twice
            // appends a second entry.
            list.add(new AbstractMap.SimpleEntry<String, Integer>(address, port));
        } else if (type == 0){
            // SimpleEntry equality compares both key and value, so removal matches only an entry
            // with the same address and the same port.
            webServerGroup.remove(groupId, new AbstractMap.SimpleEntry<String, Integer>(address, port));
        }
        
        SCFContext scfContext = JEUSGroupManagementService.getDomainSCFContext();
        Set<MemberInfo> memberInfos = scfContext.getCurrentAliveMembers();
        for (MemberInfo member : memberInfos) {
            String memberCwdpGroup = (String) member.getAttribute("jeus.servlet.service.cwdp.group-id-key");
            // Members that lack the group attribute give null and are skipped; groupId itself must
            // be non-null or this comparison throws.
            if (groupId.equals(memberCwdpGroup)) {
                String serverName = member.getName();
                if (JeusEnvironment.getCurrentServerName().equals(serverName)) {
                    try {
                        WebEngineMoMBean localWebEngineMBean = getLocalWebEngineMBean();
                        localWebEngineMBean.notifyAutoScale(type, address, port);
                    } catch (JeusManagementException e) {
                        if (logger.isLoggable(Level.FINE))
                            logger.log(Level.FINE, JeusMessage_Admin._1324, serverName, e);
                    }
                } else {
                    try {
                        WebEngineMoMBean remoteWebEngineMBean = getRemoteWebEngineMBean(serverName);
                        if (remoteWebEngineMBean != null) {
                            remoteWebEngineMBean.notifyAutoScale(type, address, port);
                        }
                    } catch (Throwable th) {
                        if(logger.isLoggable(JeusMessage_Admin._1324_LEVEL))
                            logger.log(JeusMessage_Admin._1324_LEVEL, JeusMessage_Admin._1324, serverName, th);
                    }
                }
            }
        }
    }
    
    /**
     * Returns whatever ListMap.getList gives for the group; it reflects only this server's own
     * map, which notifyAutoScale changes, and is not gathered from other members.
     */
    @Override
    public List<AbstractMap.SimpleEntry<String, Integer>> getWebServerList(String groupId) 
            throws JeusException {
        return webServerGroup.getList(groupId);
    }
}
