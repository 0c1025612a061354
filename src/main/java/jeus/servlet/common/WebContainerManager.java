package jeus.servlet.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.InstanceAlreadyExistsException;
import javax.servlet.GenericServlet;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspFactory;

import jeus.deploy.deployer.description.GracefulRedeploymentInformation;
import jeus.deploy.io.WebDeploymentDescriptorFile;
import jeus.management.j2ee.DeploymentContext;
import jeus.management.j2ee.J2EEManagedObject;
import jeus.management.j2ee.servlet.SessionContainerMo;
import jeus.management.j2ee.servlet.SessionRouterMo;
import jeus.management.j2ee.servlet.ThreadStateInfo;
import jeus.security.base.Policy;
import jeus.security.base.SecurityCommonService;
import jeus.server.Server;
import jeus.server.classloader.RootClassLoaderHelper;
import jeus.server.config.Observer;
import jeus.server.config.ObserverFactory;
import jeus.server.service.internal.ConfigurationManagerAgentService;
import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.AutoScaleReceiver;
import jeus.servlet.connection.Connector;
import jeus.servlet.connection.ConnectorFactory;
import jeus.servlet.connection.TmaxConnector;
import jeus.servlet.deployment.ConfigUtil;
import jeus.servlet.deployment.StartingException;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.deployment.descriptor.ContextDescriptor;
import jeus.servlet.deployment.descriptor.DescriptorException;
import jeus.servlet.deployment.descriptor.WebAppDescriptor;
import jeus.servlet.deployment.descriptor.WebCommonDescriptor;
import jeus.servlet.deployment.descriptor.WebXmlJaxbHelper;
import jeus.servlet.engine.ContainerException;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.RequestUtil;
import jeus.servlet.engine.ServletWrapper;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.VirtualHost;
import jeus.servlet.engine.WebContainer;
import jeus.servlet.engine.config.AccessLogHandlerTypeListModifyHandler;
import jeus.servlet.engine.config.Ajp13ListenerTypeModifyObserver;
import jeus.servlet.engine.config.CommonWebListenerTypeModifyObserver;
import jeus.servlet.engine.config.HttpListenerTypeModifyObserver;
import jeus.servlet.engine.config.TcpListenerTypeModifyObserver;
import jeus.servlet.engine.config.TmaxConnectorTypeModifyObserver;
import jeus.servlet.engine.config.VirtualHostAccessLogHandlerTypeListModifyHandler;
import jeus.servlet.engine.config.VirtualHostTypeListHandler;
import jeus.servlet.engine.config.VirtualHostTypeModifyObserver;
import jeus.servlet.engine.config.WebConnectionsTypeListHandler;
import jeus.servlet.engine.config.WebEngineAccessLogTypeModifyHandler;
import jeus.servlet.engine.config.WebEngineTypeModifyHandler;
import jeus.servlet.engine.config.WebtobConnectorTypeModifyObserver;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.descriptor.ContainerMonitorDescriptor;
import jeus.servlet.engine.descriptor.ResponseHeaderDescriptor;
import jeus.servlet.engine.descriptor.VirtualHostDescriptor;
import jeus.servlet.engine.descriptor.WebContainerDescriptor;
import jeus.servlet.jsp.JarScannerImpl;
import jeus.servlet.jsp.JspServletWrapper;
import jeus.servlet.loader.ClassLoaderManager;
import jeus.servlet.logger.AccessLogger;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.management.WebEngineMoInternal;
import jeus.servlet.property.ContainerProperties;
import jeus.servlet.servlets.SuspendServlet;
import jeus.servlet.servlets.UnavailableServlet;
import jeus.servlet.session.stickyrouter.JKStickyRouter;
import jeus.servlet.util.NotAllowedAddressException;
import jeus.sessionmanager.servlet.spi.factory.WebSessionManagerFactory;
import jeus.sessionmanager.servlet.spi.monitoring.SessionManagerMonitoring;
import jeus.sessionmanager.stickyrouter.StickyRouter;
import jeus.util.CopyOnWriteMap;
import jeus.util.HostInfo;
import jeus.util.LeftTime;
import jeus.util.LicenseUtil;
import jeus.util.Runner;
import jeus.util.StringUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_Session4;
import jeus.util.server.DomainContext;
import jeus.util.server.JeusEnvironment;
import jeus.util.server.ServerContext;
import jeus.xml.binding.j2ee.WebAppType;
import jeus.xml.binding.jeusDD.SessionConfigType;

import org.apache.jasper.runtime.JspFactoryImpl;

public final class WebContainerManager {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");
    protected final static JeusLogger shutdownLogger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.engine.shutdown");

    /**
     * Property file which admin context paths for protecting purpose are defined in
     */
    private final static String ADMIN_CONTEXT_PATHS_PROPERTY_FILE = "META-INF/admincontextpaths.properties";

    /**
     * Deployment context data key of the old Context to be undeployed after a graceful redeployment.
     */
    public static final String UNDEPLOY_CANDIDATE = "jeus.deploy.graceful-redeploy.undeploy-candidate";

    /**
     * String holding the null character.
     */
    private static final String NULL_CHARACTER = String.valueOf('\u0000');

    private static final String FORWARDED_HEADER_NAME = "Forwarded";

    private static final String X_FORWARDED_FOR_HEADER_NAME = "X-Forwarded-For";

    private final WebContainerDescriptor webContainerDescriptor;

    private WebContainerMonitor containerMonitor;

    private WebAppDescriptor commonWebAppDesc;

    private AccessLogger accessLogger;

    /**
     * servlet for no available.
     */
    private GenericServlet suspendServlet;
    private GenericServlet unavailableServlet;

    protected ClassLoaderManager classLoaderManager;

    private final String domainName;

    private final String serverName;

    // domain/server.
    private final String sessionRoutingName;

    /**
     * The default HTTP version of this WebContainer.
     */
    private final String defaultHttpVersion;

    /**
     * the immutable byte array representation of '100 continue' HTTP Response.
     */
    private final byte[] _100ContinueByteArray;

    private final boolean isAdminServer;

    private final AtomicBoolean adminHttpListenerStarted = new AtomicBoolean();

    /**
     * The name of the "base" server listener.
     */
    private final String baseServerListenerName;

    public static String ENGINE_NAME;

    private final String localHostName;

    /**
     * &lt;DOMAIN_HOME&gt;/servlet-config
     */
    private final String servletConfigDir;

    /**
     * &lt;DOMAIN_HOME&gt;/servlet-config/webcommon.xml
     */
    private final String domainWebCommonPath;

    /**
     * &lt;DOMAIN_HOME&gt;/servlet-config/&lt;SERVER_NAME&gt;/webcommon.xml
     */
    private final String serverWebCommonPath;

    private WebEngineMoInternal webEngineMo;

    private VirtualHost defaultVirtualHost;
    private final Map<String, VirtualHost> managedVirtualHosts = new CopyOnWriteMap();
    private final Map<String, VirtualHost> hostNameToVirtualHostMap = new CopyOnWriteMap();

    /*
     * Data structures regarding to the deployed context paths in each virtual host.
     * These data structures should be managed by a one lock which is contextPathManagementLock.
     * We do not use ConcurrentHashSet and ConcurrentHashMap to be sure of the behaviors.
     */
    private final Object contextPathManagementLock = new Object();
    private final Map<String, Set<String>> virtualHostNameToContextPathsMap = new HashMap<String, Set<String>>(); // {virtualHostName, {contextPath}}
    private final Map<String, String> contextNameToPathMap = new HashMap<String, String>(); // {contextName, contextPath}
    private final Map<String, List<String>> contextNameToVirtualHostNamesMap = new HashMap<String, List<String>>(); // {contextName, [virtualHostName]}

    private final Map<String, ThreadPoolManager[]> threadPools = new ConcurrentHashMap<String, ThreadPoolManager[]>();

    private boolean checkJspWrapper;

    private volatile int currentUsedFlag = 1;

    private final int maxJspLoaderCount;

    private Hashtable<String, J2EEManagedObject> sessionManagedObjectMap = new Hashtable<String, J2EEManagedObject>();

    private Map<String, Connector> connectors;

    private Map<String, String> jspConfig;

    private final String serializedCustomHeaders;

    private final Map<String, List<String>> customHeaderList;

    private final Map<String, List<String>> customHeaderListWithLowerCaseKey;

    // Map {clientAddr, clientAddr}
    // clientAddr is either ip address or host name
    // for concurrent modification
    private final Map<String, String> clientInfos = new HashMap<String, String>();

    /**
     * 라이션스에서 지원하는 최대 동시 접속 수
     * (라이센스의 접속 수 제한이 아닌 환경에서는 0)
     */
    private int licensedClientNum;

    private final Collection<Observer> observers = new ArrayList<Observer>();

    /**
     * This set contains reserved web context paths for admin purposes.
     * The set of the reserved context paths differs according to the server type
     * (the domain administration server or a managed server).
     * This context paths are defined in the META-INF/admincontextpaths.properties file.
     */
    private final Set<String> adminContextPaths = new CopyOnWriteArraySet<String>();

    private final Object sessionMBeanLock = new Object();

    /**
     * Sticky router for the session routing.
     */
    private StickyRouter stickyRouter;

    /**
     * It means the map of the NodeJava service applications.
     */
    private volatile Map<String, Context> nodeJavaServiceAppList = new HashMap<String, Context>();

    private List<AutoScaleReceiver> autoScaleReceivers;

    // for test
    public WebContainerManager(WebContainerDescriptor descriptor) {
        ENGINE_NAME = "test";
        maxJspLoaderCount = 0;
        isAdminServer = false;
        localHostName = "testhost";
        domainName = "testdomain";
        serverName = "testserver";
        sessionRoutingName = domainName + '/' + serverName;
        stickyRouter = new JKStickyRouter(sessionRoutingName, descriptor.getSessionRoutingRule());
        baseServerListenerName = "base";
        serverWebCommonPath = null;
        domainWebCommonPath = null;
        servletConfigDir = null;

        _100ContinueByteArray = null;

        serializedCustomHeaders = null;
        customHeaderList = Collections.emptyMap();
        customHeaderListWithLowerCaseKey = null;
        defaultHttpVersion = "HTTP/1.1";

        this.webContainerDescriptor = descriptor;
        defaultVirtualHost = new VirtualHost(this, this.webContainerDescriptor.getDefaultVirtualHostDescriptor());
    }

    public WebContainerManager(List<String> args, WebContainerDescriptor descriptor) throws IOException {
        ENGINE_NAME = args.get(0);
        baseServerListenerName = args.get(1);
        this.webContainerDescriptor = descriptor;

        DomainContext domainContext = JeusEnvironment.currentDomain();
        this.domainName = domainContext.getName();

        ServerContext serverContext = JeusEnvironment.currentServerContext();
        isAdminServer = serverContext.isAdminServer();
        this.serverName = serverContext.getServerName();
        this.localHostName = serverContext.getLocalHostName();

        this.sessionRoutingName = domainName + '/' + serverName;
        this.stickyRouter = new JKStickyRouter(this.sessionRoutingName, descriptor.getSessionRoutingRule());

        this.servletConfigDir = domainContext.getServletDirPath();
        this.domainWebCommonPath = servletConfigDir + File.separator + "webcommon.xml";
        this.serverWebCommonPath = servletConfigDir + File.separator + serverName + File.separator + "webcommon.xml";

        /* ResponseHeaderDescriptors */
        ResponseHeaderDescriptor rhDesc = this.webContainerDescriptor.getResponseHeaderDescriptor();
        Map<String, List<String>> customHeaders = rhDesc.getCustomHeaders();
        if (customHeaders.isEmpty()) {
            this.serializedCustomHeaders = null;
        } else {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, List<String>> entry : customHeaders.entrySet()) {
                for (String value : entry.getValue()) {
                    sb.append(entry.getKey()).append(": ").append(value).append("\r\n");
                }
            }
            String hdrs = sb.toString();
            if (hdrs.length() > 0) {
                this.serializedCustomHeaders = hdrs;
            } else {
                this.serializedCustomHeaders = null;
            }
        }
        this.customHeaderList = customHeaders;
        this.customHeaderListWithLowerCaseKey = new HashMap<String, List<String>>();
        for (Map.Entry<String, List<String>> entry : customHeaders.entrySet()) {
            this.customHeaderListWithLowerCaseKey.put(StringUtil.toLowerCase(entry.getKey()), entry.getValue());
        }
        /* ResponseHeaderDescriptors */

        ContainerProperties containerProperties = descriptor.getContainerProperties();

        maxJspLoaderCount = containerProperties.MAX_JSPCOUNT.value;

        InputStream resource = null;
        try {
            // load url string for admin application
            resource =
                    getClass().getClassLoader().getResourceAsStream(WebContainerManager.ADMIN_CONTEXT_PATHS_PROPERTY_FILE);
            Properties properties = new Properties();
            properties.load(resource); // read from the property file

            String contextPaths;
            if (isAdminServer) {
                contextPaths = (String) properties.get("domain-admin-server-reserved-context-paths");
            } else {
                contextPaths = (String) properties.get("managed-server-reserved-context-paths");
            }

            StringTokenizer tokenizer = new StringTokenizer(contextPaths, ",");
            while (tokenizer.hasMoreTokens()) {
                adminContextPaths.add(tokenizer.nextToken().trim());
            }
        } finally {
            if (resource != null) {
                try {
                    resource.close();
                } catch (IOException ignored) {
                }
            }
        }

        WebContainer instance = WebContainer.getInstance();
        defaultHttpVersion = instance.getDefaultHttpVersion();
        _100ContinueByteArray = instance.get_100ContinueByteArray();
    }

    protected void initJSP() throws ContainerException {
        Map<String, String> jspconf = webContainerDescriptor.getJspConfig();
        if (jspconf == null)
            jspconf = new HashMap<String, String>();
        else
            jspconf = new HashMap<String, String>(jspconf);

        String jspwork = jspconf.get("jeus.servlet.jsp.JspWorkDir");

        if (jspwork != null) {
            if (!jspwork.endsWith(File.separator)) {
                jspwork = jspwork + File.separator;
            }

            jspconf.put("jeus.servlet.jsp.JspWorkDir", jspwork);
        }

        String outputdir = jspconf.get("jeus.servlet.jsp.CompileOutputDir");
        if (outputdir != null) {
            if (!outputdir.endsWith(File.separator)) {
                outputdir = outputdir + File.separator;
            }

            jspconf.put("jeus.servlet.jsp.CompileOutputDir", outputdir);
        }

        // jeus.servlet.jsp.DefaultResponseEncoding
        String encoding = webContainerDescriptor.getDefaultResponseEncoding();
        if (encoding != null) {
            jspconf.put("jeus.servlet.jsp.DefaultResponseEncoding", encoding);
        }

        // jeus.servlet.jsp.ForcedResponseEncoding
        encoding = webContainerDescriptor.getForcedResponseEncoding();
        if (encoding != null) {
            jspconf.put("jeus.servlet.jsp.ForcedResponseEncoding", encoding);
        }

        jspConfig = jspconf;

        /* * * * * * * *
         * initialize default factory for JSP
         * * * * * * * */
        String ignored = "This is modified jasper.";
        JspFactory.setDefaultFactory(new JspFactoryImpl());

        /* * * * * * * * * *
         * getJspPackageName
         * * * * * * * * * */
        String jspPackageName = getJspPackageName();

        if (System.getSecurityManager() != null) {
            PrivilegedAction dp = new SetPropertyAction(jspPackageName);
            AccessController.doPrivileged(dp);
        } else {
            JarScannerImpl.setJasperSystemProperties(jspPackageName);
        }
    }

    public String getConfigDir() {
        return servletConfigDir;
    }

    /**
     * Get the package name for the JSP deployment.
     * If the JSP_NO_PACKAGE_PREFIX container property is true, then return the empty string.
     *
     * @return the package name for the JSP deployment
     */
    public String getJspPackageName() {
        String jspPackageName;
        if (getContainerProperties().JSP_NO_PACKAGE_PREFIX.value) {
            jspPackageName = "";
        } else {
            jspPackageName = "jeus_jspwork";
        }
        return jspPackageName;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getEngineName() {
        return ENGINE_NAME;
    }

    public void addVirtualHostToHostNameMap(String hostName, VirtualHost managedVirtualHost) {
        if (!hostNameToVirtualHostMap.containsKey(hostName)) {
            hostNameToVirtualHostMap.put(hostName, managedVirtualHost);
        }
    }

    public void removeVirtualHostFromHostNameMap(String hostName) {
        hostNameToVirtualHostMap.remove(hostName);
    }

    /**
     * Get Local Host Name.
     *
     * @return the local host name
     */
    public String getLocalHostName() {
        return localHostName;
    }

    class SetPropertyAction implements PrivilegedAction {
        private final String jspPackageName;

        public SetPropertyAction(String jspPackageName) {
            this.jspPackageName = jspPackageName;
        }

        @Override
        public Object run() {
            JarScannerImpl.setJasperSystemProperties(jspPackageName);
            return null;
        }
    }

    public void setMonitoringPeriod(long period, int monId) {
        ContainerMonitorDescriptor monitorDescriptor = webContainerDescriptor.getContainerMonitorDescriptor();
        switch (monId) {
            case 0:
                monitorDescriptor.setThreadPoolCheckPeriod(period);
                break;

            case 2:
                monitorDescriptor.setSessionCheckPeriod(period);
                break;

            case 3:
                monitorDescriptor.setContextReloadCheckPeriod(period);
                break;

            default:
                return;
        }

        if (containerMonitor != null)
            containerMonitor.startMonitor();
    }

    public long getMonitoringPeriod(int monId) {
        ContainerMonitorDescriptor monitorDescriptor = webContainerDescriptor.getContainerMonitorDescriptor();
        switch (monId) {
            case 0:
                return monitorDescriptor.getThreadPoolCheckPeriod();

            case 2:
                return monitorDescriptor.getSessionCheckPeriod();

            case 3:
                return monitorDescriptor.getServletReloadCheckPeriod();

            default:
                return -1;
        }
    }

    /* register session manager to jeus mbean manager
     * then session manager will be provide session monitoring service
     * for jeus administrator
     * type : session tracking type  */
    public void registerSessionManagerMBean(WebSessionManagerFactory.SessionManagerType managerType,
                                            SessionManagerMonitoring manager,
                                            String scope,
                                            Context context) {
        if (manager != null && webEngineMo != null) {

            if (scope == null) scope = ENGINE_NAME;

            SessionManagerAdaptor adaptor =
                    new SessionManagerAdaptor(manager, scope, context);

            synchronized (sessionMBeanLock) {
                if (sessionManagedObjectMap.get(scope) == null) {
                    try {
                        final J2EEManagedObject sessionManagedObject;
                        if (managerType == WebSessionManagerFactory.SessionManagerType.STAND_ALONE) {
                            sessionManagedObject =
                                    SessionContainerMo.createMBean(scope, webEngineMo.getObjectName(), adaptor);
                        } else {
                            sessionManagedObject =
                                    SessionRouterMo.createMBean(scope, webEngineMo.getObjectName(), adaptor);
                        }
                        sessionManagedObjectMap.put(scope, sessionManagedObject);
                    } catch (InstanceAlreadyExistsException e) {
                        if (logger.isLoggable(JeusMessage_Session4._47804_LEVEL)) {
                            logger.log(JeusMessage_Session4._47804_LEVEL,
                                    JeusMessage_Session4._47804,
                                    new String[]{manager.toString(), scope}, e);
                        }
                    }
                }
            }
        }
    }


    /* unregister session manager from jeus mbean manager
     * then session manager will no longer provide session monitoring service
     * for jeus administrator */
    public void unRegisterSessionManagerMBean(SessionManagerMonitoring manager,
                                              String scope) {
        if (manager != null && webEngineMo != null) {

            if (scope == null) scope = ENGINE_NAME;

            synchronized (sessionMBeanLock) {
                J2EEManagedObject sessionManagedObject =
                        sessionManagedObjectMap.remove(scope);
                if (sessionManagedObject != null) {
                    sessionManagedObject.destroyMBean();
                }
            }
        }
    }

    public ClassLoaderManager getClassLoaderManager() {
        return this.classLoaderManager;
    }

    public Servlet getSuspendServlet() {
        return suspendServlet;
    }

    public Servlet getUnavailableServlet() {
        return unavailableServlet;
    }

    public Map<String, Connector> getConnectors() {
        return connectors;
    }

    public StickyRouter getStickyRouter() {
        return stickyRouter;
    }

    public WebContainerDescriptor getWebContainerDescriptor() {
        return webContainerDescriptor;
    }

    public void startContainer() throws ContainerException {

        setLicensedClientNum();

        classLoaderManager = new ClassLoaderManager(RootClassLoaderHelper.loader);

        try {
            suspendServlet = new SuspendServlet();
            suspendServlet.init();
        } catch (ServletException se) {
        }

        try {
            unavailableServlet = new UnavailableServlet();
            unavailableServlet.init();
        } catch (ServletException se) {
        }

        registerMBean();

        // Access Logger Config
        try {
            accessLogger = ConfigUtil.configureAccessLog(webContainerDescriptor.getAccessLogType(), null);
        } catch (Throwable t) {
            if (logger.isLoggable(JeusMessage_WebContainer0._1000_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1000_LEVEL, JeusMessage_WebContainer0._1000, t);
            }
        }

        initJSP();
        readWebCommonByXML();

        defaultVirtualHost = new VirtualHost(this, this.webContainerDescriptor.getDefaultVirtualHostDescriptor());
        for (VirtualHostDescriptor vhDesc : this.webContainerDescriptor.getVirtualHostDescriptors().values()) {
            addVirtualHost(vhDesc);
        }
        // the Context and binding list are created at the deployment time.
        createWebListeners();

        containerMonitor = new WebContainerMonitor(this, this.webContainerDescriptor.getContainerMonitorDescriptor(), this.classLoaderManager);
        containerMonitor.startMonitor(); // for monitoring the status of session and context.

        createConfigurationObservers();


        if (logger.isLoggable(JeusMessage_WebContainer0._1030_LEVEL)) {
            logger.log(JeusMessage_WebContainer0._1030_LEVEL, JeusMessage_WebContainer0._1030);
        }
    }

    private void createConfigurationObservers() {
        /**
         * Observer for WebEngine
         */
        observers.add(ObserverFactory.getObserver(new WebEngineTypeModifyHandler()));

        /**
         * Observer for WebEngineAccessLog
         */
        observers.add(ObserverFactory.getObserver(new WebEngineAccessLogTypeModifyHandler()));
        observers.add(ObserverFactory.getObserver(new AccessLogHandlerTypeListModifyHandler()));

        /**
         * Observer for Web Connections
         */
        observers.add(ObserverFactory.getObserver(new WebConnectionsTypeListHandler()));

        /**
         * Observers for Virtual Host List
         * VirtualHostTypeListHandler is watching to add or remove of virtual host.
         * VirtualHostTypeModifyObserver is watching to modify of virtual host element.
         */
        observers.add(ObserverFactory.getObserver(new VirtualHostTypeListHandler()));
        for (String virtualHostName : webContainerDescriptor.getVirtualHostDescriptors().keySet()) {
            observers.add(new VirtualHostTypeModifyObserver(virtualHostName));

            observers.add(ObserverFactory.getObserver(new VirtualHostAccessLogHandlerTypeListModifyHandler(virtualHostName)));
        }

        /**
         * Observer for ListenerTypes
         */
        for (Map.Entry<String, ConnectionDescriptor> entry : webContainerDescriptor.getConnectionDescriptor().entrySet()) {
            String name = entry.getKey();
            String type = entry.getValue().getListenerType();
            if ("HttpListener".equals(type)) {
                observers.add(new HttpListenerTypeModifyObserver(name));
            } else if ("WebtobConnector".equals(type)) {
                observers.add(new WebtobConnectorTypeModifyObserver(name));
            } else if ("Ajp13Listener".equals(type)) {
                observers.add(new Ajp13ListenerTypeModifyObserver(name));
            } else if ("TCPListener".equals(type)) {
                observers.add(new TcpListenerTypeModifyObserver(name));
            } else if ("TmaxConnector".equals(type)) {
                observers.add(new TmaxConnectorTypeModifyObserver(name));
            }
        }

        for (Observer observer : observers) {
            ConfigurationManagerAgentService.addDomainListener(observer);
        }
    }

    public void addVirtualHost(VirtualHostDescriptor descriptor) throws ContainerException {
        VirtualHost newVirtualHost = new VirtualHost(this, descriptor);
        if (managedVirtualHosts.put(newVirtualHost.getName(), newVirtualHost) != null) {
            throw new ContainerException(JeusMessage_WebContainer0._1344, newVirtualHost.getName());
        }

        for (String hostNameAndPort : descriptor.getHostNameAndPortList()) {
            if (hostNameToVirtualHostMap.put(hostNameAndPort, newVirtualHost) != null) {
                throw new ContainerException(JeusMessage_WebContainer0._1342, hostNameAndPort);
            }
        }
    }

    public void removeVirtualHost(String name, List<String> hostNameList) {
        for (String hostName : hostNameList) {
            hostNameToVirtualHostMap.remove(hostName);
        }

        VirtualHost virtualHost = managedVirtualHosts.remove(name);
        virtualHost.destroy();
    }

    /**
     * Stops the web container.
     */
    public void shutdown() {

        destroyConfigurationObservers();

        // 1. Unregister all MBeans
        if (connectors != null) {
            for (Connector connector : connectors.values()) {
                connector.unregisterMBean();
            }
        }

        if (webEngineMo != null) {
            try {
                webEngineMo.destroyMBean();
            } catch (Exception e) {
                // ignore
            }
        }

        // 2. destroy components
        try {
            if (containerMonitor != null) {
                containerMonitor.stopMonitor();
            }

            if (accessLogger != null)
                accessLogger.close();

            for (VirtualHost virtualHost : managedVirtualHosts.values()) {
                virtualHost.destroy();
            }
            if (defaultVirtualHost != null) {
                defaultVirtualHost.destroy();
            }
        } catch (Throwable t) {
            if (logger.isLoggable(JeusMessage_WebContainer0._1038_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1038_LEVEL, JeusMessage_WebContainer0._1038, t);
            }
        }

        if (logger.isLoggable(JeusMessage_WebContainer0._1031_LEVEL)) {
            logger.log(JeusMessage_WebContainer0._1031_LEVEL, JeusMessage_WebContainer0._1031);
        }
    }

    private void destroyConfigurationObservers() {
        synchronized (observers) {
            for (Observer observer : observers) {
                ConfigurationManagerAgentService.removeDomainListener(observer);
            }
        }
    }

    public List<VirtualHostDescriptor> getTargetVirtualHostDescritors(String targetString) throws StartingException {
        List<VirtualHostDescriptor> virtualHostDescriptors = new ArrayList<VirtualHostDescriptor>();
        if ( targetString == null || targetString.isEmpty()) {
            virtualHostDescriptors.add(defaultVirtualHost.getDescriptor());
        } else {
            StringTokenizer stk = new StringTokenizer(targetString, ",");
            while (stk.hasMoreTokens()) {
                String virtualHostName = stk.nextToken();
                VirtualHost virtualHost = managedVirtualHosts.get(virtualHostName);

                if (virtualHost != null) {
                    virtualHostDescriptors.add(virtualHost.getDescriptor());
                } else {
                    throw new StartingException(JeusMessage_WebContainer0._1341, virtualHostName);
                }
            }
        }
        return virtualHostDescriptors;
    }

    public void deployContext(ContextDescriptor ctxDesc, Policy appPolicy, ClassLoader classloader,
                              WebModuleDeployer webModuleDeployer) throws StartingException {
        /*
         * Determine Deployment Targets: the specified targets or default virtual host
         */
        List<VirtualHost> deployCandidates = new ArrayList<VirtualHost>();
        List<String> deployCandidateNames = new ArrayList<String>();
        String targetString = webModuleDeployer.getApplicationDeploymentDescription().getVirtualHostName();
        if ( targetString == null || targetString.isEmpty()) {
            deployCandidates.add(defaultVirtualHost);
            deployCandidateNames.add(defaultVirtualHost.getName());
        } else {
            List<String> targetVirtualHostNameList = new ArrayList<String>();
            StringTokenizer stk = new StringTokenizer(targetString, ",");
            while (stk.hasMoreTokens()) {
                String virtualHost = stk.nextToken() ;
                targetVirtualHostNameList.add(virtualHost);
            }

            for (String virtualHostName : targetVirtualHostNameList) {
                if (managedVirtualHosts.containsKey(virtualHostName)) {
                    deployCandidates.add(managedVirtualHosts.get(virtualHostName));
                    deployCandidateNames.add(virtualHostName);
                } else {
                    throw new StartingException(JeusMessage_WebContainer0._1341, virtualHostName);
                }
            }
        }

        /*
         * Context Path Validation and Management Data Manipulation
         */
        String targetContextPath = ctxDesc.getContextPath();
        synchronized (contextPathManagementLock) {
            // Step 1: check that the deployment target virtual hosts have the target context path
            for (VirtualHost virtualHost : deployCandidates) {
                if (virtualHostNameToContextPathsMap.containsKey(virtualHost.getName())) {
                    Set<String> contextPaths = virtualHostNameToContextPathsMap.get(virtualHost.getName());
                    if (contextPaths.contains(targetContextPath)) {
                        throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1343,
                                new Object[]{virtualHost.getName(), targetContextPath}));
                    }
                }
            }

            // Step 2: add the mapping (virtual host, context path) to the virtualHostNameToContextPathsMap
            for (VirtualHost virtualHost : deployCandidates) {
                Set<String> contextPaths = virtualHostNameToContextPathsMap.get(virtualHost.getName());
                if (contextPaths == null) {
                    contextPaths = new HashSet<String>();
                    virtualHostNameToContextPathsMap.put(virtualHost.getName(), contextPaths);
                }
                contextPaths.add(targetContextPath);
            }

            // Step 3: record the relation between the context name and the context path.
            contextNameToPathMap.put(ctxDesc.getContextName(), ctxDesc.getContextPath());
            contextNameToVirtualHostNamesMap.put(ctxDesc.getContextName(), deployCandidateNames);
        }

        try {
            createAndAddContext(deployCandidates, ctxDesc, appPolicy, classloader, webModuleDeployer);
        } catch (Throwable th) {
            // Rollback from the step 3.
            synchronized (contextPathManagementLock) {
                for (VirtualHost virtualHost : deployCandidates) {
                    removeContextPathInfoFromMap(ctxDesc.getContextPath(), virtualHost.getName());
                }
                contextNameToVirtualHostNamesMap.remove(ctxDesc.getContextName());
                contextNameToPathMap.remove(ctxDesc.getContextName());
            }

            if (th instanceof StartingException) {
                throw (StartingException) th;
            } else {
                throw new StartingException(th);
            }
        }
    }

    private Context createAndAddContext(
            List<VirtualHost> deployCandidates, ContextDescriptor ctxDesc, Policy appPolicy, ClassLoader classloader,
            WebModuleDeployer webModuleDeployer) throws StartingException {
        Context context = null;
        String targetContextPath = ctxDesc.getContextPath();
        VirtualHost virtualHost = deployCandidates.get(0);

        SecurityCommonService.loginCodeSubjectWithRuntimeException();
        try {
            context = virtualHost.deployContext(webEngineMo, ctxDesc, appPolicy, classloader, webModuleDeployer);
            if (deployCandidates.size() > 1) {
                for (int i = 1; i < deployCandidates.size(); i++) {
                    virtualHost = deployCandidates.get(i);
                    // Do not make a separate context clone but reuse the created context.
                    GracefulRedeploymentInformation gracefulRedeploymentInformation =
                            webModuleDeployer.getGracefulRedeploymentInformation();
                    boolean gracefulRedeploymentSupported =
                            gracefulRedeploymentInformation != null && gracefulRedeploymentInformation.isGracefulRedeploymentSupported();
                    virtualHost.addContext(targetContextPath, context, gracefulRedeploymentSupported);
                }
            }
        } catch (Throwable th) {
            if (context != null) {
                deployCandidates.get(0).undeployContext(targetContextPath, context.getMappedApplicationIndex(), 0L);
            }

            if (th instanceof StartingException) {
                throw (StartingException) th;
            } else {
                throw new StartingException(th);
            }
        } finally {
            SecurityCommonService.logoutWithRuntimeException();
        }

        if (ctxDesc.isNodeJavaContext()) {
            // context path is the key.
            nodeJavaServiceAppList.put(targetContextPath, context);
        }

        DeploymentContext deploymentContext = DeploymentContext.currentContext();
        if (!deploymentContext.isGracefulRedeploymentProgressing()) {
            if (logger.isLoggable(JeusMessage_WebContainer0._1032_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1032_LEVEL, JeusMessage_WebContainer0._1032,
                        ctxDesc.getContextName(), ctxDesc.printDescriptor(virtualHost.getName(), context.getWebAppDesc()));
            }
        }
        return context;
    }

    public void redeployContextGracefully(
            ContextDescriptor ctxDesc, Policy appPolicy, ClassLoader classloader, WebModuleDeployer webModuleDeployer
    ) throws StartingException {
        // Step 1: deployment target virtual hosts are not changed
        List<String> targetVirtualHostNameList;
        synchronized (contextPathManagementLock) {
            // targetVirtualHostNames is already validated when initially deployed.
            targetVirtualHostNameList = contextNameToVirtualHostNamesMap.get(ctxDesc.getContextName());
        }

        List<VirtualHost> deployCandidates = new ArrayList<VirtualHost>();
        for (String targetVirtualHostName : targetVirtualHostNameList) {
            if (managedVirtualHosts.containsKey(targetVirtualHostName)) {
                deployCandidates.add(managedVirtualHosts.get(targetVirtualHostName));
            } else if (targetVirtualHostName.equals(defaultVirtualHost.getName())) {
                deployCandidates.add(defaultVirtualHost);
            }
        }

        // Step 2: context paths are not changed
        // The virtualHostNameToContextPathsMap data structure does not changed.

        // Step 3: the context path of the specified context name is not changed
        // contextNameToPathMap and contextNameToVirtualHostNamesMap data structure does not changed.

        // Step 4: create a new context
        Context newContext = createAndAddContext(deployCandidates, ctxDesc, appPolicy, classloader, webModuleDeployer);

        Context oldContext = (Context) DeploymentContext.currentContext().removeContextData(UNDEPLOY_CANDIDATE);
        if (oldContext != null && oldContext.getDeployer().getEARDeployer() == null) {
            // If earDeployer is null, then the graceful undeployment manager of the new context is changed for
            // the oldContext. Because the oldContext is redeployment candidate, it needs all resources for
            // graceful undeployment.
            newContext.getWebModuleDeployer().prepareGracefulUndeployer(oldContext);
        }
        if (logger.isLoggable(JeusMessage_WebContainer0._1037_LEVEL)) {
            // deployCandidates must have at least one element.
            VirtualHost virtualHost = deployCandidates.get(0);
            logger.log(JeusMessage_WebContainer0._1037_LEVEL, JeusMessage_WebContainer0._1037,
                    ctxDesc.getContextName(), ctxDesc.printDescriptor(virtualHost.getName(), newContext.getWebAppDesc()));
        }
    }

    public void undeployContext(String contextName, String mappedApplicationIndex, long gracefullTimeout) {
        // Step 1: find the context path and the target virtual host list from the context name
        List<String> targetVirtualHostNameList;
        String contextPath;
        synchronized (contextPathManagementLock) {
            targetVirtualHostNameList = contextNameToVirtualHostNamesMap.get(contextName);
            contextPath = contextNameToPathMap.get(contextName);
        }

        if (targetVirtualHostNameList == null) {
            return;
        } else {
            boolean removeMap = false;

            // Step 2: destroy the undeployment target context
            String targetVirtualHostName = targetVirtualHostNameList.get(0);
            try {
                VirtualHost virtualHost = managedVirtualHosts.get(targetVirtualHostName);
                if (virtualHost == null && defaultVirtualHost.getName().equals(targetVirtualHostName)) {
                    virtualHost = defaultVirtualHost;
                }

                if (virtualHost != null) {
                    removeMap = virtualHost.undeployContext(contextPath, mappedApplicationIndex, gracefullTimeout);
                }
            } catch (Throwable th) {
                if (logger.isLoggable(JeusMessage_WebContainer0._1503_LEVEL)) {
                    logger.log(JeusMessage_WebContainer0._1503_LEVEL,
                            JeusMessage_WebContainer0._1503, contextName, th);
                }
            } finally {
                if (removeMap) {
                    synchronized (contextPathManagementLock) {
                        removeContextPathInfoFromMap(contextPath, targetVirtualHostName);
                        contextNameToVirtualHostNamesMap.remove(contextName);
                        contextNameToPathMap.remove(contextName);
                    }
                }
            }

            // Step 3: destroy the virtual context
            for (int i = 1; i < targetVirtualHostNameList.size(); i++) {
                targetVirtualHostName = targetVirtualHostNameList.get(i);

                VirtualHost virtualHost = managedVirtualHosts.get(targetVirtualHostName);
                if (virtualHost == null && defaultVirtualHost.getName().equals(targetVirtualHostName)) {
                    virtualHost = defaultVirtualHost;
                }

                if (virtualHost != null) {
                    virtualHost.removeContext(contextPath);
                }

                if (removeMap) {
                    synchronized (contextPathManagementLock) {
                        removeContextPathInfoFromMap(contextPath, targetVirtualHostName);
                    }
                }
            }

            DeploymentContext deploymentContext = DeploymentContext.currentContext();
            if (deploymentContext.isNormalUndeployment()) {
                webEngineMo.removeWebModuleObjectName(contextName);
            }
        }
    }

    private void removeContextPathInfoFromMap(String contextPath, String targetVirtualHostName) {
        Set<String> contextPaths;
        contextPaths = virtualHostNameToContextPathsMap.get(targetVirtualHostName);
        if (contextPaths != null) {
            contextPaths.remove(contextPath);
            if (contextPaths.isEmpty()) {
                virtualHostNameToContextPathsMap.remove(targetVirtualHostName);
            }
        }
    }

    private void registerMBean() {

        try {
            webEngineMo = WebEngineMoInternal.createMBean(ENGINE_NAME, Server.getObjectName(), this);
            webEngineMo.start();
        } catch (InstanceAlreadyExistsException e) {
        } catch (Exception e) {
            // do not need to throw exception
            // because don't affect server's operation
            // ex) MBeanRegistrationException, NotComplianceMBeanException
        }
    }

    public jeus.servlet.property.ContainerProperties getContainerProperties() {
        return webContainerDescriptor.getContainerProperties();
    }

    private void setLicensedClientNum() {
        int licType = LicenseUtil.getLicenseType();

        if (licType == 4 || licType == 5) {
            licensedClientNum = Runner.getNumOfLicensedClient();
            if (licensedClientNum < 0) {
                throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1027));
            }
        }
    }

    public void checkAllowedClientCounts(HttpServletRequest request,
                                         boolean considerForwardedHeader) throws NotAllowedAddressException {
        // Check the number of allowed client
        if (licensedClientNum != 0) {
            String clientAddr = null;
            if (considerForwardedHeader) {
                try {
                    // 'Forwarded' is given a priority to 'X-Forwarded-For'.
                    String forwarded = request.getHeader(FORWARDED_HEADER_NAME);
                    if (forwarded == null) {
                        String xForwardedFor = request.getHeader(X_FORWARDED_FOR_HEADER_NAME);
                        if (xForwardedFor != null) {
                            HostInfo hostInfo = RequestUtil.parseXForwardedForHeader(xForwardedFor);
                            if (hostInfo != null)
                                clientAddr = hostInfo.getHostname();
                        }
                    } else {
                        HostInfo hostInfo = RequestUtil.parseForwardedHeader(forwarded);
                        clientAddr = hostInfo.getHostname();
                    }
                } catch (Exception ignored) {
                }
            }
            if (clientAddr == null)
                clientAddr = request.getRemoteAddr();
            if (!checkAllowedClientCounts(clientAddr)) {
                throw new NotAllowedAddressException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1806));
            }
        }
    }

    public boolean checkAllowedClientCounts(String clientAddr) {
        if (licensedClientNum == 0) {
            return true;
        }

        synchronized (clientInfos) {
            if (!clientInfos.containsKey(clientAddr)) {
                int num = clientInfos.size();
                if (num == licensedClientNum) {
                    if (logger.isLoggable(JeusMessage_WebContainer0._1805_LEVEL)) {
                        logger.log(JeusMessage_WebContainer0._1805_LEVEL, JeusMessage_WebContainer0._1805,
                                licensedClientNum);
                    }
                    return false;
                }

                clientInfos.put(clientAddr, clientAddr);
            }
        }

        return true;
    }

    private void createWebListeners() throws ContainerException {
        connectors = ConnectorFactory.getConnectors(this, webContainerDescriptor);

        for (Connector connector : connectors.values()) {
            ConnectorFactory.initConnector(this, connector);
        }

        if (isAdminServer && adminHttpListenerStarted.compareAndSet(false, true)) {
            Connector adminHttpListener = connectors.get("ADMIN-HTTP");
            assert adminHttpListener != null;
            try {
                adminHttpListener.startConnector();
            } catch (ContainerException ignored) {
            }
        }
    }

    public boolean isAdminHttpListenerStarted() {
        return adminHttpListenerStarted.get();
    }

    /**
     * This method register an admin purpose web context to the webcontainer with a context path only for the ADMIN web
     * listener.
     *
     * @param contextPath the context path your admin purpose web context uses.
     */
    public void addAdminPurposeWebContext(String contextPath) {
        if (isAdminServer && isAdminHttpListenerStarted()) {
            if (adminContextPaths.contains(contextPath)) {
                return;
            }

            adminContextPaths.add(contextPath);
        }
    }

    /**
     * This method remove an admin purpose web context from the webcontainer registered context paths only for the ADMIN
     * web listener.
     *
     * @param contextPath the context path your admin purpose web context uses.
     */
    public void removeAdminPurposeWebContext(String contextPath) {
        if (isAdminServer && isAdminHttpListenerStarted()) {
            if (adminContextPaths.contains(contextPath)) {
                adminContextPaths.remove(contextPath);
            }
        }
    }

    public void startWebListeners() throws ContainerException {
        assert connectors != null;

        Iterator<Connector> iterator = connectors.values().iterator();
        List<Connector> sortedWebListeners = new ArrayList<Connector>();
        List<TmaxConnector> tmaxConnectors = new ArrayList<TmaxConnector>();
        Connector tempConnector;

        while (iterator.hasNext()) {
            tempConnector = iterator.next();

            if (tempConnector instanceof TmaxConnector) {
                tmaxConnectors.add((TmaxConnector) tempConnector);
            } else {
                sortedWebListeners.add(tempConnector);
            }
        }

        Collections.sort(sortedWebListeners);
        Collections.sort(tmaxConnectors);

        // First start the web listeners other than Tmax connectors.
        for (Connector webConnection : sortedWebListeners) {
            if (isAdminServer &&
                    "ADMIN-HTTP".equals(webConnection.getListenerId())) {
                // Already Admin Http Listener is started.
            } else {
                webConnection.startConnector();
            }
        }

        // Then start Tmax Listeners.
        for (TmaxConnector tmaxConnector : tmaxConnectors) {
            tmaxConnector.startConnector();
        }

        if (logger.isLoggable(JeusMessage_WebContainer2._3413_LEVEL)) {
            logger.log(JeusMessage_WebContainer2._3413_LEVEL, JeusMessage_WebContainer2._3413);
        }
    }

    /**
     * The connectors are destroyed.
     */
    public void blockNewRequests() {
        for (Connector connector : connectors.values()) {
            if (shutdownLogger.isLoggable(JeusMessage_WebContainer2._3980_LEVEL)) {
                shutdownLogger.log(JeusMessage_WebContainer2._3980_LEVEL,
                        JeusMessage_WebContainer2._3980, connector);
            }
            connector.destroy();
        }
    }

    public long stopWebListeners ( long shutdownTimeout) {
        boolean forcible = (shutdownTimeout == -1);
        boolean infiniteWait = false;
        LeftTime shutdownLeftTime = null;

        // Interpret shutdownTimeout parameter.
        if (shutdownTimeout == 0) {
            infiniteWait = true;
        } else if (shutdownTimeout > 0) {
            shutdownLeftTime = new LeftTime(shutdownTimeout);
        }

        if (infiniteWait || shutdownLeftTime != null) {

            for (Connector connector : connectors.values()) {

                if (infiniteWait) {
                    if (shutdownLogger.isLoggable(JeusMessage_WebContainer2._3979_LEVEL)) {
                        shutdownLogger.log(JeusMessage_WebContainer2._3979_LEVEL, JeusMessage_WebContainer2._3979,
                                connector, "waiting infintely");
                    }
                    connector.waitUntilWorkersDone(null);
                    continue;
                }

                if (shutdownLogger.isLoggable(JeusMessage_WebContainer2._3979_LEVEL)) {
                    shutdownLogger.log(JeusMessage_WebContainer2._3979_LEVEL,
                            JeusMessage_WebContainer2._3979,
                            connector, "remained time=" + shutdownLeftTime.leftTime() + "msec");
                }

                try {
                    connector.waitUntilWorkersDone(shutdownLeftTime);
                    // We do not care whether workers stop to work or timeout.
                    // Next iteration will be foreclosed by left time check.
                } finally {
                    shutdownLeftTime.check(); // to refresh current time
                }

                if (shutdownLeftTime.leftTime() <= 0) {
                    if (shutdownLogger.isLoggable(JeusMessage_WebContainer2._3982_LEVEL)) {
                        shutdownLogger.log(JeusMessage_WebContainer2._3982_LEVEL,
                                JeusMessage_WebContainer2._3982,
                                connector, "remained time=" + shutdownLeftTime.leftTime() + "msec");
                    }
                    break;
                }
            }
        }

        long leftTime = -1;
        if (shutdownLeftTime != null) {
            // If infinite waiting, then
            // left time cannot be got because LeftTime is not continued in this
            // case.
            leftTime = shutdownLeftTime.leftTime();
            if (shutdownLogger.isLoggable(JeusMessage_WebContainer2._3981_LEVEL)) {
                shutdownLogger.log(JeusMessage_WebContainer2._3981_LEVEL, JeusMessage_WebContainer2._3981,
                        leftTime);
            }
        }

        // "0": waited infinitely, returns 0.
        // "-1": forcible, returns -1.
        // "integer greater than 0": waited until the timeout, returns the left time.
        if (infiniteWait) {
            return 0;
        } else if (forcible) {
            return -1;
        } else {
            return leftTime;
        }
    }

    public void removeThreadPoolManager(String id) {
        threadPools.remove(id);
    }

    public void addThreadPoolManager(String id, ThreadPoolManager[] pool) {
        threadPools.put(id, pool);
    }

    public void checkThreadPools() {
        for (ThreadPoolManager[] poolManagers : threadPools.values()) {
            if (poolManagers != null) {
                for (ThreadPoolManager poolManager : poolManagers) {
                    poolManager.checkThreadPool();
                    if (logger.isLoggable(JeusMessage_WebContainer2._3972_LEVEL)) {
                        String threadPoolId = poolManager.getThreadPoolId();
                        Collection<ThreadStateInfo> threadStates = poolManager.getThreadState(2);
                        logger.log(JeusMessage_WebContainer2._3972_LEVEL,
                                JeusMessage_WebContainer2._3972,
                                threadPoolId, threadStates);
                    }
                }
            }
        }
    }

    public String getForcedRequestUrlEncoding() {
        return webContainerDescriptor.getForcedRequestUrlEncoding();
    }

    public String getDefaultRequestUrlEncoding() {
        return webContainerDescriptor.getDefaultRequestUrlEncoding();
    }

    public String getForcedResponseEncoding() {
        return webContainerDescriptor.getForcedResponseEncoding();
    }

    public String getDefaultResponseEncoding() {
        return webContainerDescriptor.getDefaultResponseEncoding();
    }

    public final String getSerializedCustomHeaders() {
        return serializedCustomHeaders;
    }

    public final Map<String, List<String>> getCustomHeaderList() {
        return customHeaderList;
    }

    public Map<String, List<String>> getCustomHeaderListWithLowerCaseKey() {
        return customHeaderListWithLowerCaseKey;
    }

    public AccessLogger getAccessLogger() {
        return accessLogger;
    }

    public WebCommonDescriptor getWebCommonDescriptor() {
        return commonWebAppDesc.getWebCommonDescriptor();
    }

    public WebAppDescriptor getCommonWebAppDescriptor() {
        return commonWebAppDesc;
    }

    public Map<String, String> getJspConfig() {
        return jspConfig;
    }

    protected void readWebCommonByXML() throws ContainerException {
        String targetWebCommonPath;

        if (new File(serverWebCommonPath).exists()) {
            // use Server Level webcommon.xml
            targetWebCommonPath = serverWebCommonPath;
        } else if (new File(domainWebCommonPath).exists()) {
            // use Domain Level webcommon.xml
            targetWebCommonPath = domainWebCommonPath;
        } else {
            if (logger.isLoggable(JeusMessage_WebContainer0._1024_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1024_LEVEL, JeusMessage_WebContainer0._1024, domainWebCommonPath);
            }
            commonWebAppDesc = new WebAppDescriptor(); // used default args.
            return;
        }

        WebDeploymentDescriptorFile file = new WebDeploymentDescriptorFile();
        FileInputStream fileInputStream = null;
        WebAppType webApp;

        try {
            fileInputStream = new FileInputStream(targetWebCommonPath);
            webApp = (WebAppType) file.getDeploymentDescriptor(fileInputStream);
        } catch (Exception e) {
            throw new ContainerException(JeusMessage_WebContainer0._1025, targetWebCommonPath, e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        try {
            commonWebAppDesc = WebXmlJaxbHelper.configureWeb(webApp);
        } catch (DescriptorException e) {
            throw new ContainerException(JeusMessage_WebContainer0._1026, e);
        }
    }

    public final Context getContextByPath(HostInfo hostHeaderInfo, String path, HttpServletRequestImpl httpServletRequest) {
        if (hostHeaderInfo != null) {
            String virtualHostSearchInfo;

            boolean hasVirtualHostHostNameAndPortMapping = webContainerDescriptor.hasVirtualHostHostNameAndPortMapping();
            if (hasVirtualHostHostNameAndPortMapping) {
                virtualHostSearchInfo = hostHeaderInfo.composeServerAddress();
            } else {
                virtualHostSearchInfo = hostHeaderInfo.getQualifiedHostName();
            }

            VirtualHost virtualHost = hostNameToVirtualHostMap.get(virtualHostSearchInfo);
            if (virtualHost == null && hasVirtualHostHostNameAndPortMapping) {
                // try it without considering port.
                virtualHost = hostNameToVirtualHostMap.get(hostHeaderInfo.getQualifiedHostName());
            }

            if (virtualHost != null) {
                Context ctx = virtualHost.getContextByPath(path, httpServletRequest, null, null);
                if (ctx != null) {
                    return ctx;
                }
            }
        }

        return defaultVirtualHost.getContextByPath(path, httpServletRequest, null, null);
    }

    public final Context getContextByPathFromDefaultHost(String path,
                                                         HttpServletRequestImpl httpServletRequest,
                                                         String earName,
                                                         String applicationIndex) {
        return defaultVirtualHost.getContextByPath(path, httpServletRequest, earName, applicationIndex);
    }

    /**
     * Gets the Context corresponding to the specified name.
     *
     * @param name Context name
     * @return the corresponding Context, null if not found
     */
    public Context getContextByName(String name) {
        Collection<Context> snapshotContextList = getSnapshotContextList();

        for (Context context : snapshotContextList) {
            if(context.getContextName().equals(name)){
                return context;
            }
        }

        return null;
    }

    public int getCurrentUsedFlag() {
        return currentUsedFlag;
    }

    public boolean getCheckJspWrapper() {
        return this.checkJspWrapper;
    }

    public void checkJspWrapperCount() {
        int totalCount = 0;
        Collection<Context> snapshotContextList = getSnapshotContextList();
        if (!checkJspWrapper) {
            for (Context context : snapshotContextList) {
                Collection<ServletWrapper> servlets =
                        context.getServletManager().getServletWrappersSnapshot();
                for (ServletWrapper wrapper : servlets) {
                    if (wrapper instanceof JspServletWrapper) {
                        totalCount++;
                    }
                }
            }

            if (totalCount > maxJspLoaderCount) {
                checkJspWrapper = true;
            }

            if (logger.isLoggable(JeusMessage_WebContainer2._3418_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3418_LEVEL,
                        JeusMessage_WebContainer2._3418, totalCount);
            }
        } else {
            List<String> removeList = new ArrayList<String>();
            for (Context context : snapshotContextList) {

                Collection<ServletWrapper> servlets =
                        context.getServletManager().getServletWrappersSnapshot();
                for (ServletWrapper wrapper : servlets) {
                    String servletName = wrapper.getName();
                    if ((wrapper instanceof JspServletWrapper) &&
                            ((JspServletWrapper) wrapper).getUsedFlag() !=
                                    currentUsedFlag) {
                        if (logger.isLoggable(JeusMessage_WebContainer2._3417_LEVEL)) {
                            logger.log(JeusMessage_WebContainer2._3417_LEVEL,
                                    JeusMessage_WebContainer2._3417,
                                    servletName);
                        }
                        removeList.add(servletName);
                    }
                }

                if (!removeList.isEmpty()) {
                    context.getServletManager().removeThoseServlets(removeList);
                }
                if (logger.isLoggable(JeusMessage_WebContainer2._3419_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3419_LEVEL,
                            JeusMessage_WebContainer2._3419,
                            removeList.size());
                }
            }

            // toggle the used flag between 0 and 1
            if (currentUsedFlag == 0) {
                currentUsedFlag = 1;
            } else {
                currentUsedFlag = 0;
            }

            checkJspWrapper = false;
        }

    }

    public void start() throws Exception {
        webEngineMo.startRecursive();
    }

    public boolean isAttachStacktraceOnError() {
        return webContainerDescriptor.isAttachStacktraceOnError();
    }

    public String getSessionRoutingName() {
        return this.sessionRoutingName;
    }

    public String[] getEncodedSessionRoutingName() {
        String[] result = {sessionRoutingName, stickyRouter.encodeSticky(sessionRoutingName)};
        return result;
    }

    public void setSessionTimeout(String timeout) {
        SessionConfigType sessionDescType = webContainerDescriptor.getSessionDescType();

        if(sessionDescType != null) {
            try {
                sessionDescType.setTimeout(Integer.parseInt(timeout));
            } catch(NumberFormatException ignore) {
            }
        }
    }

    public Collection<Context> getSnapshotContextList() { // safe copy
        Collection<Context> contextList = new HashSet<Context>();

        contextList.addAll(defaultVirtualHost.getSnapshotContextList());
        for (VirtualHost virtualHost : managedVirtualHosts.values()) {
            contextList.addAll(virtualHost.getSnapshotContextList());
        }

        return contextList;
    }

    public int getAllWebSessionSize() {
        int total = 0;
        SessionManagerMonitoring manager;

        Collection<Context> contexts = getSnapshotContextList();
        for (Context context : contexts) {
            manager = context.getWebSessionManager();
            // if all context using backing map then, it return whole active
            // session count
            // but not supported backing map then return total active session
            // count.
            if (context.isSessionShared()) {
                total = manager.getAllSessionCount();
                break;
            } else {
                total += manager.getAllSessionCount();
            }
        }

        return total;
    }

    /**
     * Returns the number of all sessions of the given web application context.
     *
     * @param ctx context information retrieved from PageContext object
     * @return the number of created session in the
     *         context, 0 if the context has no session manager
     * @see jeus.sessionmanager.servlet.spi.monitoring.SessionManagerMonitoring#getAllSessionCount()
     */
    public int getAllSessionsSize(Context ctx) {
        SessionManagerMonitoring manager = ctx.getWebSessionManager();
        if (manager != null) {
            return manager.getAllSessionCount();
        } else {
            return 0;
        }
    }

    /**
     * Returns the active session count of the given web application context.
     *
     * @param ctx context information retrieved from PageContext object
     * @return the number of activated session in
     *         this context, 0 if the context has no session manager
     * @see jeus.sessionmanager.servlet.spi.monitoring.SessionManagerMonitoring#getActiveSessionCount()
     */
    public int getActiveSessionsSize(Context ctx) {
        SessionManagerMonitoring manager = ctx.getWebSessionManager();
        if (manager != null) {
            return manager.getActiveSessionCount();
        } else {
            return 0;
        }
    }

    /**
     * Returns the passivated session count of the given web application context.
     *
     * @param ctx context information retrieved from PageContext object
     * @return the number of passivated session in
     *         this context, 0 if the context has no session manager
     * @see jeus.sessionmanager.servlet.spi.monitoring.SessionManagerMonitoring#getPassivatedSessionCount()
     */
    public int getPassivateSessionsSize(Context ctx) {
        SessionManagerMonitoring manager = ctx.getWebSessionManager();
        if (manager != null) {
            return manager.getPassivatedSessionCount();
        } else {
            return 0;
        }
    }

    /**
     * Returns the local session count of the given web application context,
     * taken as the active session count of its session manager.
     *
     * @param ctx context information retrieved from PageContext object
     * @return the number of local session in the context, 0 if the context has no session manager
     * @see jeus.sessionmanager.servlet.spi.monitoring.SessionManagerMonitoring#getActiveSessionCount()
     */
    public int getLocalSessionsSize(Context ctx) {
        SessionManagerMonitoring manager = ctx.getWebSessionManager();
        if (manager != null) {
            return manager.getActiveSessionCount();
        } else {
            return 0;
        }
    }

    public WebEngineMoInternal getWebEngineMBeanInstance() {
        return webEngineMo;
    }

    public void addConnector(Connector connector) {
        this.connectors.put(connector.getListenerId(), connector);
    }

    public VirtualHost getManagedVirtualHost(String name) {
        return managedVirtualHosts.get(name);
    }

    public String getBaseServerListenerName() {
        return baseServerListenerName;
    }

    public void addWebListenerTypeModifyObserver(String name, String type) {
        Observer observer;
        if ("HttpListener".equals(type)) {
            observer = new HttpListenerTypeModifyObserver(name);
        } else if ("WebtobConnector".equals(type)) {
            observer = new WebtobConnectorTypeModifyObserver(name);
        } else if ("Ajp13Listener".equals(type)) {
            observer = new Ajp13ListenerTypeModifyObserver(name);
        } else if ("TCPListener".equals(type)) {
            observer = new TcpListenerTypeModifyObserver(name);
        } else if ("TmaxConnector".equals(type)) {
            observer = new TmaxConnectorTypeModifyObserver(name);
        } else{
            return;
        }

        synchronized (observers) {
            observers.add(observer);
        }
        ConfigurationManagerAgentService.addDomainListener(observer);
    }

    public void addVirtualHostTypeModifyObserver(String name) {
        VirtualHostTypeModifyObserver observer = new VirtualHostTypeModifyObserver(name);

        synchronized (observers) {
            observers.add(observer);
        }
        ConfigurationManagerAgentService.addDomainListener(observer);
    }

    public void removeCommonWebListenerTypeModifyObserver(String name) {
        Observer toBeRemoved = null;
        synchronized (observers) {
            for (Iterator<Observer> it = observers.iterator(); it.hasNext();) {
                Observer observer = it.next();

                if (!(observer instanceof CommonWebListenerTypeModifyObserver)) {
                    continue;
                }

                CommonWebListenerTypeModifyObserver modifyObserver = (CommonWebListenerTypeModifyObserver) observer;
                if (name.equals(modifyObserver.getName())) {
                    toBeRemoved = observer;
                    it.remove();
                    break;
                }
            }
        }

        if (toBeRemoved != null) {
            ConfigurationManagerAgentService.removeDomainListener(toBeRemoved);
        }
    }

    public void removeVirtualHostTypeModifyObserver(String virtualHostName) {
        Observer toBeRemoved = null;
        synchronized (observers) {
            for (Iterator<Observer> it = observers.iterator(); it.hasNext();) {
                Observer observer = it.next();

                if (!(observer instanceof VirtualHostTypeModifyObserver)) {
                    continue;
                }

                VirtualHostTypeModifyObserver modifyObserver = (VirtualHostTypeModifyObserver) observer;
                if (virtualHostName.equals(modifyObserver.getVirtualHostName())) {
                    toBeRemoved = observer;
                    it.remove();
                    break;
                }
            }
        }

        if (toBeRemoved != null) {
            ConfigurationManagerAgentService.removeDomainListener(toBeRemoved);
        }
    }

    public boolean isAdminServer() {
        return isAdminServer;
    }

    /**
     * This method check if his requested context path is reserved for the administration.
     * We confirm that the requestedContextPath starts with a reserved context path plus "/", "?" or ";".
     * If a reserved context path is "/", then return it.
     *
     * @param path the requested context path
     * @return the found reserved context path if the requestedContextPath user tried is the reserved context path,
     *         otherwise return null.
     */
    public String checkAndGetAdminContextPath(String path) {
        for (String adminContextPath : adminContextPaths) {
            if ("/".equals(adminContextPath)) {
                // A reserved context path "/" matches every requested path.
                return adminContextPath;
            }

            String modified = adminContextPath;
            if (adminContextPath.endsWith("/")) {
                modified = adminContextPath.substring(0, adminContextPath.length() - 1);
            }

            if (path.startsWith(modified)) {
                // If path is longer, let me check the character at the length of the modified.
                char c = path.length() <= modified.length() ? '/' : path.charAt(modified.length());

                // the reserved context path matches only when it is followed by '/', '?' or ';'
                if (c == '/' || c == '?' || c == ';') {
                    return adminContextPath;
                }
            }
        }

        return null;
    }

    public boolean isEncodedUriVulnerable(String encodedRequestUri) {
        WebContainerDescriptor webContainerDescriptor = this.webContainerDescriptor;
        Collection<String> blockedEncodedUrlPatternsForUrlEncoding = webContainerDescriptor.getBlockedEncodedUrlPatternsForUrlEncoding();
        Collection<String> blockedEncodedUrlPatternsForOthers = webContainerDescriptor.getBlockedEncodedUrlPatternsForOthers();
        if (blockedEncodedUrlPatternsForUrlEncoding.isEmpty() && blockedEncodedUrlPatternsForOthers.isEmpty()) {
            return false;
        }

        boolean needToCheckPercentPattern = !blockedEncodedUrlPatternsForUrlEncoding.isEmpty() &&
                encodedRequestUri.lastIndexOf('%') >= 0;
        if (needToCheckPercentPattern || !blockedEncodedUrlPatternsForOthers.isEmpty()) {
            encodedRequestUri = StringUtil.toLowerCase(encodedRequestUri);
        }

        if (needToCheckPercentPattern) {
            for (String pattern : blockedEncodedUrlPatternsForUrlEncoding) {
                if (encodedRequestUri.contains(pattern)) {
                    return true;
                }
            }
        }

        for (String pattern : blockedEncodedUrlPatternsForOthers) {
            if (encodedRequestUri.contains(pattern)) {
                return true;
            }
        }

        return false;
    }

    public boolean isDecodedUriVulnerable(String decodedRequestUri) {
        WebContainerDescriptor webContainerDescriptor = this.webContainerDescriptor;
        if (webContainerDescriptor.isDenyLastSpaceCharacterInUrlPattern() && Character.isWhitespace(decodedRequestUri.charAt(decodedRequestUri.length() - 1))) {
            return true;
        }
        if (webContainerDescriptor.isDenyNullCharacterInUrlPattern() && decodedRequestUri.contains(NULL_CHARACTER)) {
            return true;
        }

        for (String pattern : webContainerDescriptor.getBlockedDecodedUrlPatterns()) {
            if (decodedRequestUri.contains(pattern)) {
                return true;
            }
        }

        return false;
    }

    public String getDefaultHttpVersion() {
        return defaultHttpVersion;
    }

    public byte[] get100ContinueByteArray() {
        return _100ContinueByteArray;
    }

    public Map<String, Context> getNodeJavaServiceAppList() {
        return nodeJavaServiceAppList;
    }

    public void addAutoScaleReceiver(AutoScaleReceiver recevier) {
        if (autoScaleReceivers == null) {
            autoScaleReceivers = new ArrayList<AutoScaleReceiver>();
        }
        autoScaleReceivers.add(recevier);
    }

    public List<AutoScaleReceiver> getAutoScaleReceviers() {
        if (autoScaleReceivers == null) {
            return Collections.emptyList();
        }
        return autoScaleReceivers;
    }
}
