/*
 * Implements the servlet context of one deployed web module and drives that module through its
 * whole lifecycle. The constructor fixes paths, properties and the async thread pools. init and
 * init0 read web.xml, merge annotations and web fragments, and build the class loader, naming
 * environment and listener and servlet managers. preDistribute2 binds JNDI entries and managed
 * beans, and postDistribute2, which must come after the other two, starts listeners, security,
 * filters, servlets and the session manager. Requests hold a read lock on
 * contextAccessSynchronizer, while reload, terminate and servlet restart take its write lock;
 * reload reruns doStop, init0, preDistribute2 and distributeInternal on the same object.
 */
package jeus.servlet.engine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.ManagedBean;
import javax.enterprise.inject.spi.DefinitionException;
import javax.naming.NamingException;
import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.ServletRequestAttributeListener;
import javax.servlet.ServletRequestListener;
import javax.servlet.ServletSecurityElement;
import javax.servlet.SessionTrackingMode;
import javax.servlet.SingleThreadModel;
import javax.servlet.annotation.WebInitParam;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionIdListener;
import javax.servlet.http.HttpSessionListener;
import javax.xml.bind.JAXBException;

import jeus.cdi.util.CDIArchiveInfo;
import jeus.cdi.util.CDIScanner;
import jeus.container.annotation.ClassAnnotationReader;
import jeus.container.managedbean.ManagedBeanAnnotationProcessor;
import jeus.container.managedbean.ManagedBeanInfo;
import jeus.container.managedbean.ManagedBeanManager;
import jeus.container.namingenv.ApplicationNamingEnvManager;
import jeus.container.namingenv.DuplicateEntryException;
import jeus.container.namingenv.EnvironmentAnnotationProcessor;
import jeus.container.namingenv.EnvironmentContext;
import jeus.container.namingenv.EnvironmentDescriptorProcessor;
import jeus.container.namingenv.JndiEnvironmentMappingGroup;
import jeus.container.namingenv.JndiEnvironmentRefsGroup;
import jeus.container.namingenv.NamingEnvManager;
import jeus.container.namingenv.NamingEnvironment;
import jeus.container.security.WebSecurityAnnotationInfo;
import jeus.container.security.WebSecurityAnnotationProcessor;
import jeus.deploy.InvalidDescriptorException;
import jeus.deploy.ValidationException;
import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.deployer.EJBModuleDeployer;
import jeus.deploy.deployer.GracefulUndeployer;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.GracefulRedeploymentInformation;
import jeus.deploy.deployer.description.ModuleDeploymentDescription;
import jeus.deploy.deployer.state.ApplicationState;
import jeus.deploy.io.DescriptorConstants;
import jeus.deploy.io.WebDeploymentDescriptorFile;
import jeus.deploy.util.JavaEEClassAnnotationChecker;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.descriptor.sessioncluster.SessionClusterDescriptor;
import jeus.io.Selector;
import jeus.management.j2ee.DeploymentContext;
import jeus.management.j2ee.EJBModule;
import jeus.management.j2ee.J2EEDeployedObject;
import jeus.management.j2ee.J2EEServer;
import jeus.management.j2ee.servlet.RegistrationType;
import jeus.security.base.Policy;
import jeus.security.base.SecurityCommonService;
import jeus.security.container.web.ServletSecurity;
import jeus.server.identity.JeusEngineType;
import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.deployment.ConfigUtil;
import jeus.servlet.deployment.ServletAnnotationProcessor;
import jeus.servlet.deployment.StartingException;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.deployment.descriptor.AbsoluteOrderingDescriptor;
import jeus.servlet.deployment.descriptor.ContextDescriptor;
import jeus.servlet.deployment.descriptor.DescriptorException;
import jeus.servlet.deployment.descriptor.JspConfigDescriptorImpl;
import jeus.servlet.deployment.descriptor.ListenerDescriptor;
import jeus.servlet.deployment.descriptor.ServletDescriptor;
import jeus.servlet.deployment.descriptor.SessionCookieDescriptor;
import jeus.servlet.deployment.descriptor.SessionDescriptor;
import jeus.servlet.deployment.descriptor.UrlMappingRequestEncodingMaps;
import jeus.servlet.deployment.descriptor.WebAnnotationException;
import jeus.servlet.deployment.descriptor.WebAppDescriptor;
import jeus.servlet.deployment.descriptor.WebCommonDescriptor;
import jeus.servlet.deployment.descriptor.WebContainerManagedThreadPoolDescriptor;
import jeus.servlet.deployment.descriptor.WebXmlJaxbHelper;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.mapper.MapperResult;
import jeus.servlet.filter.FilterDef;
import jeus.servlet.jsp.JspEngine;
import jeus.servlet.jsp.JspMonitor;
import jeus.servlet.listener.HandlesTypesNavigator;
import jeus.servlet.listener.ListenerManager;
import jeus.servlet.loader.ClassLoaderManager;
import jeus.servlet.loader.ContainerManagedInstanceReloader;
import jeus.servlet.loader.ContextLoader;
import jeus.servlet.loader.ResourceCache;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.servlet.property.ContextProperties;
import jeus.servlet.security.RedirectStrategy;
import jeus.servlet.util.ContextAccessSynchronizer;
import jeus.servlet.util.CookieUtil;
import jeus.servlet.util.FileUtil;
import jeus.servlet.util.MimeMap;
import jeus.servlet.websocket.ServerContainerManagementView;
import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.WebSessionManagerServiceProvider;
import jeus.sessionmanager.servlet.spi.factory.WebSessionManagerFactory;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.stickyrouter.StickyRouter;
import jeus.sessionmanager.util.SerializedObjectTable;
import org.objectweb.asm.ClassReader;
import jeus.transport.unification.UnifiedTransportServer;
import jeus.util.ErrorMsgManager;
import jeus.util.ExecutionContext;
import jeus.util.JeusProperties;
import jeus.util.JeusVersion;
import jeus.util.LeftTime;
import jeus.util.Runner;
import jeus.util.SecureSessionIdGenerator;
import jeus.util.StringUtil;
import jeus.util.XmlUtils;
import jeus.util.file.FileUtils;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.pool.ScheduledExecutor;
import jeus.util.pool.ThreadPoolExecutor;
import jeus.util.server.JeusEnvironment;
import jeus.util.server.ServerContext;
import jeus.webservices.spi.EWSProvider;
import jeus.xml.binding.j2ee.WebAppType;
import jeus.xml.binding.jeusDD.ContextType;
import jeus.xml.binding.jeusDD.SessionConfigType;
import jeus.xml.binding.jeusDD.WebCommonLogType;

import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;

/**
 * Context of a single web module, used both through the standard ServletContext API and through
 * container-side getters for dispatching, sessions and deployment. Configuration fields are
 * rebuilt by init0 on every reload. Final fields such as the context path, document base, async
 * pools and session id index keep their construction-time values for the object's whole life.
 */
@SuppressWarnings("unchecked")
public class Context implements ServletContext {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");
    /**
     * Milliseconds that restartServlet and terminateServlet wait for the write lock before giving
     * up, so 30000 means 30 seconds.
     */
    public static final long WRITE_LOCK_TIMEOUT = 30000L;
    /**
     * Shared placeholder value for asyncContextList, which is used as a concurrent set.
     * ConcurrentHashMap rejects null values, so a non-null object has to be stored.
     */
    private static final Object EMPTY_OBJECT = new Object();
    /**
     * Resolved once per class load and returned unchanged by getServerInfo.
     */
    private static final String SERVLET_ENGINE_INFO = JeusVersion.getVersion();
    /**
     * Initial session manager scope with a random suffix, so a context that never reaches
     * createSessionManager does not share a scope name with anything. createSessionManager always
     * overwrites it before a manager is built.
     */
    private static final String DEFAULT_SESSION_MANAGER_SCOPE = "servlet-" + SecureSessionIdGenerator.generateId();
    /**
     * Lower-cased operating system name, read by normPath; backslashes are converted only when
     * this contains "window".
     */
    private static String OSNAME = System.getProperty("os.name").toLowerCase();

    /**
     * Per-context request counters, updated by the update methods near the end of the class and
     * reset by clearStatistic.
     */
    private final WebRequestStatistic webRequestStatistic = new WebRequestStatistic();

    /**
     * Set at the start of each init0 run, so after a reload it shows the reload time; used only by
     * toString.
     */
    private Date creationTime;

    private ServletManager servletManager;
    private ListenerManager listenerManager;
    /**
     * Created in distributeInternal. A reload keeps the same manager, because doStop destroys it
     * only when reload is false.
     */
    private WebSessionManager webSessionManager;
    /**
     * Session settings handed to the session manager provider; cleared in doStop on final shutdown
     * only.
     */
    private ServletContextConfig contextSessionConfig;

    private NamingEnvManager namingEnvManager;
    /**
     * Container-side descriptor for this context. It is the source of properties, encodings,
     * aliasing, the reload timeout and the vendor naming mappings.
     */
    private ContextDescriptor contextDesc;
    /**
     * Vendor deployment descriptor in its JAXB form, refreshed in init0 and read for the target
     * session cluster, security policy and service refs.
     */
    private ContextType jeusWebDD;
    /**
     * The merged web.xml view: standard descriptor, then annotations, then web fragments. It is
     * rebuilt by init0, so references held across a reload go stale.
     */
    private WebAppDescriptor webAppDesc;

    /**
     * Effective session configuration, built in layers by initSessionDescriptor. While it is null,
     * the session getters fall back to schema defaults.
     */
    private SessionDescriptor thisSessionConfig;
    /**
     * Cookie settings computed in distributeInternal from the programmatic config, the session
     * descriptor and the computed cookie path.
     */
    private SessionCookieDescriptor mergedSessionCookieDescriptor;

    /**
     * Module naming environment, recreated by initNamingEnvManager each init0. It also records
     * which classes have already had environment annotations processed.
     */
    private NamingEnvironment namingEnvironment;
    /**
     * Vendor mapping of environment references, built in preDistribute2 and consumed by
     * bindAllEntries.
     */
    private EnvironmentContext envContext;

    /**
     * Names of every class passed through executeAnnotationProcessors, exposed by
     * getAnnotaionProcessedClasses and cleared in doStop. Its copy-on-write form lets readers
     * iterate while a reload refills it.
     */
    private final Set<String> annProcessedClasses = new CopyOnWriteArraySet<String>();

    /**
     * Read/write gate for the context: request handling takes the read side through the
     * access-count methods, while reload, terminate and servlet restart take the write side.
     */
    private final ContextAccessSynchronizer contextAccessSynchronizer = new ContextAccessSynchronizer();
    /**
     * Volatile so request threads see termination without locking. execTerminate sets it once and
     * checks it both before and after taking the write lock.
     */
    private volatile boolean shutdown;
    /**
     * Reload generation counter. doReload compares a snapshot taken before waiting for the lock,
     * so a reload queued behind another one is skipped instead of repeated.
     */
    private int age;

    private final VirtualHost virtualHost;
    /**
     * Owns the archives, naming managers, managed beans and CDI state that this context reads and
     * drives.
     */
    private final WebModuleDeployer webModuleDeployer;

    /**
     * Parent loader handed to init. When it is null, init0 creates the context loader without an
     * explicit parent.
     */
    private ClassLoader parentClassLoader;
    /**
     * Web module class loader, created in init0 and destroyed and set to null in doStop. All
     * annotation scanning and class loading in this class goes through it.
     */
    private ContextLoader contextLoader;

    /**
     * Application security policy from init. When it is null, getSecurityDomain reports no domain
     * and execTerminate skips servlet policy removal.
     */
    private Policy applicationPolicy;
    /**
     * Factory from the selected session manager provider; doStop asks it to destroy the manager
     * under sessionManagerLifeCycle.
     */
    private WebSessionManagerFactory sessionManagerFactory;
    /**
     * Roles added through declareRoles, passed to the servlet policy in initSecurityEnvironment
     * and cleared in doStop.
     */
    private final Set<String> declaredRoleNames = new HashSet<String>();
    /**
     * Programmatic security constraints keyed by URL pattern. Any pattern present here suppresses
     * the annotation-based entry for the same pattern in getUrlToSecurityAnnotationInfoMap.
     */
    private final Map<String, ServletSecurityElement> servletSecurityElementMap = new HashMap<String, ServletSecurityElement>();
    /**
     * Security annotation results keyed by class name, written by executeAnnotationProcessors
     * whenever a security processor was supplied; a later run for the same class replaces the
     * earlier entry.
     */
    private final Map<String, WebSecurityAnnotationInfo> securityAnnotationInfos =
            new HashMap<String, WebSecurityAnnotationInfo>();

    /**
     * Alias table from the context descriptor. getRealPathInternal and getResourceURLs consult it
     * before the document base.
     */
    private Aliasing aliasing;
    /**
     * Virtual host properties overridden by context descriptor properties; fixed at construction.
     */
    private final ContextProperties contextProperties;

    /**
     * Application log target; it stays null if configuration failed, and log() then drops
     * messages.
     */
    private JeusLogger userLogger;
    /**
     * Extension-to-MIME table, filled from every web common descriptor passed to
     * configureCommonPartsOfWebXml.
     */
    private MimeMap mimeMap = new MimeMap();

    /**
     * Context init parameters: web.xml context-params, values from setInitParameter and the
     * self-closing JSP flag.
     */
    private final Map<String, String> initParams = new HashMap<String, String>();
    /**
     * JSP engine parameters. Virtual host values are added first, then container and context
     * values are laid over them, then the resolved work and output directories.
     */
    private final Map<String, String> jspConfigParams = new HashMap<String, String>();
    /**
     * Servlet context attributes. ConcurrentHashMap rejects null keys and values, which is why the
     * public accessors screen out nulls before touching it.
     */
    private final ConcurrentHashMap<String, Object> attributes = new ConcurrentHashMap<String, Object>();

    /**
     * JNDI and module information built in init0 and exposed by getExecutionContextMap; cleared in
     * doStop.
     */
    private final Map<String, Object> execContextParamMap = new HashMap<String, Object>();

    private Map serviceEndpointInterfaceMap;

    /**
     * Present only when PERSISTENT_CONTEXT_ATTRIBUTE is on. It selects the serialize-and-restore
     * path for attributes across reload.
     */
    private SerializedObjectTable serAttributes;
    /**
     * Scope name under which the session manager is created, named and destroyed; chosen in
     * createSessionManager.
     */
    private String sessionManagerLifeCycle = DEFAULT_SESSION_MANAGER_SCOPE;
    private final String contextName;
    private final String contextPath;
    /**
     * Web root directory, stored without one trailing separator.
     */
    private final String documentBase;
    /**
     * Specific session cluster from the vendor descriptor, set in checkSpecificScopeClusterConfig
     * and used to pick the session scope and distribution.
     */
    private String sessionClusterName;

    //context flags
    private boolean isJsfApplication;
    /**
     * False until listenerManager.start returns in distributeInternal. While it is false,
     * programmatic registration is allowed, and reload sets it back to false.
     */
    private boolean contextInitialized;
    /**
     * When set, checkContextStatus(false) rejects servlet and filter additions even before
     * initialization; calls that pass true skip this check.
     */
    private boolean needTLDListenersThrowIllegalStateException;

    /**
     * Programmatic session cookie settings, returned by getSessionCookieConfig and merged in
     * distributeInternal.
     */
    private final SessionCookieConfigImpl sessionCookieConfig = new SessionCookieConfigImpl(this);
    /**
     * Effective tracking modes; replaced wholesale by setSessionTrackingModesInternal.
     */
    private final Set<SessionTrackingMode> sessionTrackingModes = new HashSet<SessionTrackingMode>();
    /**
     * Session cookie name computed in distributeInternal. The getter asserts it is set, so it must
     * not be read before the first distribution.
     */
    private String cachedSessionCookieName;

    // optimization
    private final List<AbstractArchive> webModuleStandardArchiveList = new ArrayList<AbstractArchive>();
    /**
     * Returned directly by getStandardArchiveList and cleared in doStop.
     */
    private final List<AbstractArchive> standardArchiveList = new ArrayList<AbstractArchive>();
    /**
     * META-INF/resources archives, searched after the document base by the resource lookups. On
     * reload their directories are deleted from disk before the list is cleared.
     */
    private final List<FileArchive> metainfResourcesArchiveList = new ArrayList<FileArchive>();

    /**
     * Every fragment read in readWebFragments, keyed by its relative jar path, including ones left
     * out of the final order.
     */
    private final Map<String, WebAppDescriptor> webFragmentLists = new HashMap<String, WebAppDescriptor>();
    /**
     * Relative paths of jars dropped by absolute ordering. Their classes are not scanned for
     * HandlesTypes, and their servlet container initializers are excluded.
     */
    private final Set<String> excludedJars = new HashSet<String>();
    /**
     * Initializer class names read from the service files of excluded jars and passed to
     * prepareServletContainerInitializer.
     */
    private final Set<String> excludedServletContainerInitializers = new HashSet<String>();

    /**
     * Deployer for EJBs packaged inside the web module. It stays null when none is needed or when
     * distribute1 found no beans.
     */
    private EJBModuleDeployer embeddedEjbModuleDeployer;
    private BeanDeploymentArchive beanDeploymentArchive;
    /**
     * Environment annotation processor bound to the current namingEnvironment, reused for CDI bean
     * classes.
     */
    private EnvironmentAnnotationProcessor envProcessor;

    /**
     * Executes async servlet background work; shut down only on final stop, never on reload.
     */
    private final WebThreadPoolExecutor asyncBackgroundProcessorPool;
    /**
     * Dispatches async servlet work; it shares the lifecycle of the background pool.
     */
    private final WebThreadPoolExecutor asyncDispatcherPool;

    /**
     * Application index from the deployer, fixed at construction; toString and the distribution
     * log show it when it is non-null.
     */
    private final String mappedApplicationIndex;
    /**
     * Per-context value in the range 7 to 57, picked once in the constructor and exposed for
     * session id handling.
     */
    private final int indexOfSessionId;

    /**
     * Periodic JSP change checker, present only when graceful JSP reloading is on with a positive
     * period.
     */
    private JspMonitor jspMonitor;
    private ScheduledFuture<?> jspMonitorFuture;

    /**
     * Optional user class from the context descriptor, instantiated in init0.
     */
    private RedirectStrategy redirectStrategy;

    /**
     * Result of registering the servlet policy in initSecurityEnvironment.
     */
    private boolean noSecurityLogin;

    /**
     * Managed beans found for programmatically added components. Insertion order is kept so
     * distributeInternal binds them in the order they were added.
     */
    private final Set<ManagedBeanInfo> programmaticallyAddedManagedBeans = new LinkedHashSet<ManagedBeanInfo>();

    /**
     * Permissions for the module class loader, computed only when a security manager is installed.
     */
    private PermissionCollection webPermissions;
    /**
     * Holds HandlesTypes matches from searchAnnotationsForHandlesTypes until distributeInternal
     * hands them to the listener manager; set to null afterwards.
     */
    private HandlesTypesNavigator handlesTypesNavigator;

    /**
     * Live async contexts, drained by cleanUpAsyncContext at terminate.
     */
    private final ConcurrentHashMap<AsyncContextImpl, Object> asyncContextList =
            new ConcurrentHashMap<AsyncContextImpl, Object>();

    /**
     * Set when any scanned class carries an EJB annotation. When there is no ejb-jar.xml, it
     * decides whether an embedded EJB module is deployed.
     */
    private boolean hasEjb;
    private ServerContainerManagementView webSocketServerContainerManagementView;

    private String targetSessionClusterName;

    /**
     * Builds the fixed parts of the context from its descriptor. It requires a non-empty document
     * base and both async thread pool descriptors, and it does no class loading or descriptor
     * reading.
     */
    public Context(VirtualHost vh, WebModuleDeployer wmd, ContextDescriptor desc) {
        virtualHost = vh;
        webModuleDeployer = wmd;
        contextDesc = desc;

        mappedApplicationIndex = wmd.getApplicationIndex();

        /* In order to reduce the difference
         * of (x % cookieNameMap.length) value, set start range to 7(min length of $JSESSIONID)
         * and end range to 57(max length of $JSESSIONID)
         *
         * Why is this needed?
         * Similar indexOfSessionId value can occur between different applications,
         * so if many users logged in application which have similar indexOfSessionId,
         * sticky operation does not work properly
         */
        final Random random = new Random(System.currentTimeMillis());
        // nextInt(64) yields 0 to 63. Draws below 7 or above 57 are rejected and redrawn, so the
        // result is spread evenly over the 51 values 7 to 57; for example, a draw of 3 is
        // discarded and a draw of 40 is kept.
        int indexOfSessionId = random.nextInt(64);
        while (indexOfSessionId < 7 || indexOfSessionId > 57) {
            indexOfSessionId = random.nextInt(64);
        }
        this.indexOfSessionId = indexOfSessionId;

        // Virtual host properties form the base, and contextProperties.init on the next step lays
        // the context descriptor properties over them.
        if (vh.getVirtualHostProperties() != null) {
            contextProperties = new ContextProperties(vh.getVirtualHostProperties().properties);
        } else {
            contextProperties = new ContextProperties(new HashMap<String, String>());
        }
        contextProperties.init(contextDesc.getProperties());

        // Allocating the table here fixes, for the context's life, whether reload serializes
        // attributes or simply drops them.
        if (contextProperties.PERSISTENT_CONTEXT_ATTRIBUTE.value) {
            serAttributes = SerializedObjectTable.getSerializedObjectTable(true);
        }

        contextName = desc.getContextName();

        String contextPath = desc.getContextPath();
        // A trailing slash is removed only from paths longer than one character, so "/shop/"
        // becomes "/shop" while the root "/" stays as is.
        if (contextPath != null && contextPath.length() > 1 && contextPath.endsWith("/")) {
            contextPath = contextPath.substring(0, contextPath.length() - 1);
        }
        this.contextPath = contextPath;

        String documentBase = desc.getDocumentBase();
        assert documentBase != null && !documentBase.isEmpty();

        // Only one trailing separator is removed, so "/apps/web/" becomes "/apps/web".
        if (documentBase.endsWith(File.separator)) {
            documentBase = documentBase.substring(0, documentBase.length() - 1);
        }

        this.documentBase = documentBase;

        // The virtual host JSP settings go in first; initJspConfigParameter later overrides them
        // with container and context values.
        if (vh.getJSPConfig() != null) {
            jspConfigParams.putAll(vh.getJSPConfig());
        }

        WebContainerManagedThreadPoolDescriptor backgroundThreadPoolDescriptor = desc.getAsyncBackgroundThreadPoolDescriptor();
        String poolName = backgroundThreadPoolDescriptor.getName();
        if (poolName == null) {
            // Default name when the descriptor gives none, for example
            // "AsyncServletBackgroundProcessor-" followed by the context name.
            poolName = "AsyncServletBackgroundProcessor-" + desc.getContextName();
        }
        asyncBackgroundProcessorPool = makeAsyncWorkThreadPool(poolName, backgroundThreadPoolDescriptor);

        WebContainerManagedThreadPoolDescriptor asyncDispatchThreadPoolDescriptor = desc.getAsyncDispatchThreadPoolDescriptor();
        poolName = asyncDispatchThreadPoolDescriptor.getName();
        if (poolName == null) {
            // Same naming rule for the dispatcher pool, with the "AsyncServletDispatcher-" prefix.
            poolName = "AsyncServletDispatcher-" + desc.getContextName();
        }
        asyncDispatcherPool = makeAsyncWorkThreadPool(poolName, asyncDispatchThreadPoolDescriptor);

        // Registering with the deployer comes last, so the deployer only sees a context whose
        // final fields are all set.
        wmd.setContext(this);
    }

    /**
     * Builds one async work pool from its descriptor. The queue size, the stuck-thread settings
     * and the check period decide which executor constructor is used.
     */
    private WebThreadPoolExecutor makeAsyncWorkThreadPool(String poolName,
                                                          WebContainerManagedThreadPoolDescriptor threadPoolDescriptor) {
        LinkedBlockingQueue<Runnable> workQueue;
        // A queue size of zero or less means an unbounded queue; a positive size bounds it, and
        // the AbortPolicy below applies when it is full.
        if (threadPoolDescriptor.getQueueSize() <= 0) {
            workQueue = new LinkedBlockingQueue<Runnable>();
        } else {
            workQueue = new LinkedBlockingQueue<Runnable>(threadPoolDescriptor.getQueueSize());
        }

        WebThreadPoolThreadFactory threadFactory =
                new AsyncWebThreadPoolThreadFactory(poolName, true, false, contextLoader);

        // Stuck-thread monitoring is wired in only for a positive maximum stuck time; otherwise
        // the plain constructor is used.
        if (threadPoolDescriptor.getMaxStuckThreadTime() > 0) {
            long stuckThreadCheckPeriod = threadPoolDescriptor.getStuckThreadCheckPeriod();

            // A check period of 0 means the container's monitoring period is used instead.
            if (stuckThreadCheckPeriod == 0) {
                stuckThreadCheckPeriod = virtualHost.getContainerManager().getMonitoringPeriod(0);
            }

            return new WebThreadPoolExecutor(threadPoolDescriptor.getMin(), threadPoolDescriptor.getMax(),
                    threadPoolDescriptor.getKeepAliveTime(), workQueue, threadFactory,
                    new ThreadPoolExecutor.AbortPolicy(), threadPoolDescriptor.getMaxStuckThreadTime(),
                    threadPoolDescriptor.getStuckThreadHandlingActionType(), stuckThreadCheckPeriod);
        } else {
            return new WebThreadPoolExecutor(threadPoolDescriptor.getMin(), threadPoolDescriptor.getMax(),
                    threadPoolDescriptor.getKeepAliveTime(), workQueue, threadFactory);
        }
    }

    /**
     * Resolves the JSP settings for this context. Container values are overridden by the context
     * descriptor, and the work and compile output directories are resolved to full paths. It must
     * run before init0, whose precompile step reads both directory keys.
     */
    private void initJspConfigParameter() {
        Map<String, String> jspConfigMerged = new HashMap<String, String>();
        jspConfigMerged.putAll(virtualHost.getContainerManager().getJspConfig());
        //Overriding jsp config values
        if (contextDesc.getJspConfig() != null) {
            // Context-level JSP settings replace container-level ones that use the same key.
            jspConfigMerged.putAll(contextDesc.getJspConfig());
        }
        jspConfigParams.putAll(jspConfigMerged);

        String jspWorkDirectoryPath = getJspDirectoryParam(jspConfigMerged,
                "jeus.servlet.jsp.JspWorkDir");
        String compileOutputDirectoryPath = getJspDirectoryParam(jspConfigMerged,
                "jeus.servlet.jsp.CompileOutputDir");

        // With no configured work directory, the generation directory's "__jspwork" folder is
        // used.
        if (jspWorkDirectoryPath == null) {
            jspWorkDirectoryPath = getDefaultJspWorkDirectory();
        }
        // The compile output falls back to the work directory, so by default sources and classes
        // share one folder.
        if (compileOutputDirectoryPath == null) {
            compileOutputDirectoryPath = jspWorkDirectoryPath;
        }

        assert jspWorkDirectoryPath != null;

        jspConfigParams.put("jeus.servlet.jsp.JspWorkDir", jspWorkDirectoryPath);
        jspConfigParams.put("jeus.servlet.jsp.CompileOutputDir", compileOutputDirectoryPath);

        // Choosing the eclipse compiler only produces a log entry here.
        if (jspConfigParams.containsKey("JavaCompiler") &&
                jspConfigParams.get("JavaCompiler").equals("eclipse")) {
            if (logger.isLoggable(JeusMessage_WebContainer5_4._5703_LEVEL)) {
                logger.log(JeusMessage_WebContainer5_4._5703_LEVEL, JeusMessage_WebContainer5_4._5703);
            }
        }

        // Context-level switch that the JSP engine reads from the init parameters.
        if (contextProperties.JSP_DISABLE_SELF_CLOSING.value) {
            initParams.put("jeus.servlet.jsp.ignore-self-closing", "true");
        }
    }

    /**
     * if workDir is absolute path, renew workDir(real path)
     * TODO: the path would be double-nested if we rely to work-dir value in virtual host and context
     */
    private String getJspWorkDirectoryFullPath(String userInputDirectoryPath) {
        // An absolute directory receives domain, server and application subfolders. For example,
        // "/work/" with context "app#web" becomes "/work/" + domain + "/" + server + "/app/web/",
        // with the friendly application time inserted before the final separator when one exists.
        // A relative value is placed under the document base instead.
        if (FileUtil.isAbsolutePath(userInputDirectoryPath)) {
            // Each '#' in the context name becomes one directory level.
            String path_from_application = contextName.replace("#", File.separator);
            if (webModuleDeployer.getApplicationTime() != null) {
                path_from_application += File.separator + FileUtils.makeFriendlyFileName(webModuleDeployer.getApplicationTime());
            }
            userInputDirectoryPath += JeusEnvironment.currentDomain().getName() +
                    File.separator + JeusEnvironment.getCurrentServerName() +
                    File.separator + path_from_application + File.separator;
        } else {
            userInputDirectoryPath = documentBase + File.separator + userInputDirectoryPath + File.separator;
        }
        return userInputDirectoryPath;
    }

    /**
     * Reads a JSP directory setting and returns its full path, or null when the map or the key is
     * missing. A separator is appended first, because getJspWorkDirectoryFullPath concatenates
     * onto the value directly.
     */
    private String getJspDirectoryParam(Map<String, String> jspConfig, String key) {
        if (jspConfig != null) {
            String value = jspConfig.get(key);
            if (value != null) {
                if (!value.endsWith(File.separator)) {
                    value += File.separator;
                }

                return getJspWorkDirectoryFullPath(value);
            }
        }
        return null;
    }

    private String getDefaultJspWorkDirectory() {
        return webModuleDeployer.getGenerationDirectory().getAbsolutePath() +
                File.separator + "__jspwork" + File.separator;
    }

    /**
     * Configures the application logger from the context descriptor. Any failure is logged and
     * leaves userLogger null, which makes log() a no-op.
     */
    private void initLogger() {
        WebCommonLogType webCommonLogType = contextDesc.getLogging();
        try {
            // The virtual host name is passed only for non-default hosts; the default host passes
            // null.
            userLogger = ConfigUtil.configureWebDDUserLog(webCommonLogType,
                    virtualHost.isDefault() ? null : virtualHost.getName(), contextName);
        } catch (Throwable t) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3853_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3853_LEVEL, JeusMessage_WebContainer2._3853, contextName, t);
            }
        }
    }

    /**
     * Builds the effective session configuration in three layers, each overriding the previous:
     * the container's common web settings, the session config from the vendor descriptor combined
     * with the engine config, and finally the module's web.xml. It calls
     * configureCommonPartsOfWebXml, which uses servletManager, so it must run after ServletManager
     * is created.
     */
    private void initSessionDescriptor() {
        thisSessionConfig = new SessionDescriptor();
        WebContainerManager webContainerMngr = virtualHost.getContainerManager();
        SessionConfigType webDDSessionConfig = contextDesc.getSessionDescType();
        SessionConfigType webEngineSessionConfig = webContainerMngr.getWebContainerDescriptor().getSessionDescType();

        //Configure session information if it exists
        //Apply default session-config of the web container
        configureCommonPartsOfWebXml(thisSessionConfig,
                virtualHost.getContainerManager().getWebCommonDescriptor());
        //Apply session-config in jeus-web-dd.xml
        thisSessionConfig = SessionDescriptor.getSessionDescriptor(thisSessionConfig,
                webDDSessionConfig, webEngineSessionConfig);
        //Apply session-config in web.xml
        configureCommonPartsOfWebXml(thisSessionConfig, webAppDesc.getWebCommonDescriptor());

        if (logger.isLoggable(JeusMessage_WebContainer2._3857_LEVEL)) {
            logger.log(JeusMessage_WebContainer2._3857_LEVEL, JeusMessage_WebContainer2._3857, contextName,
                    thisSessionConfig.toString());
        }
    }

    /**
     * Entry point for a first start: it stores the policy, resolves JSP settings and the logger,
     * builds permissions when a security manager is installed, then runs init0. Any permission
     * failure becomes a StartingException.
     */
    public void init(Policy appPolicy, ClassLoader classloader) throws StartingException {
        this.applicationPolicy = appPolicy;
        initJspConfigParameter();
        initLogger();
        this.parentClassLoader = classloader;

        // Permissions come from the deployed object, plus the context descriptor's permission spec
        // when one exists, plus the deployer's additions.
        if (System.getSecurityManager() != null) {
            try {
                ArrayList permissionsList = new ArrayList();
                J2EEDeployedObject j2EEDeployedObject = webModuleDeployer.getJ2EEDeployedObject();

                if (contextDesc.getJavaSecurityPermissionSpec() != null) {
                    j2EEDeployedObject.addDescPermission(contextDesc.getJavaSecurityPermissionSpec(), permissionsList);
                }

                PermissionCollection permissions = j2EEDeployedObject.getPermissions(permissionsList);
                webPermissions = webModuleDeployer.addJavaPermissionsToPermissionCollection(permissions);

            } catch (Throwable th) {
                throw new StartingException(th);
            }
        }
        init0();
    }

    /**
     * Rebuilds everything that depends on the module contents and is rerun by reload. It covers
     * the temp directory, JSP precompile copies, the class loader, naming, descriptor merging, the
     * embedded EJB module, and the listener and servlet managers. The step order matters, because
     * later steps read what earlier ones produce.
     */
    private void init0() throws StartingException {
        creationTime = new Date();
        String applicationName;

        // Inside an EAR the application name and an EAR flag are published; a standalone module
        // publishes a null name and no flag.
        if (webModuleDeployer.isBelongToEAR()) {
            applicationName = webModuleDeployer.getEARDeployer().getApplicationName();
            execContextParamMap.put("jeus.jndi.ear", true);
        } else {
            applicationName = null;
        }
        execContextParamMap.put("jeus.jndi.app.name", applicationName);
        execContextParamMap.put("jeus.jndi.module.name", webModuleDeployer.getModuleName());
        execContextParamMap.put("jeus.jndi.component.name", null);

        //FIXME see whether this is still needed
        execContextParamMap.put("jeus.compnamespace.refer.modulenamespace", Boolean.TRUE);

        execContextParamMap.put("jeus.jndi.app.index",
                mappedApplicationIndex);

        //override application info stored in current thread with current application context
        execContextParamMap.put("jeus.container.execution-module", webModuleDeployer);

        // The temp directory is tried in order: the workspace "tempdir", then java.io.tmpdir plus
        // the internal unique name, then java.io.tmpdir itself when both creations fail.
        File tmpDir = new File(webModuleDeployer.getWorkspaceArchive().getFile(), "tempdir");

        if (!tmpDir.exists() && (!tmpDir.mkdirs())) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3700_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3700_LEVEL, JeusMessage_WebContainer2._3700, tmpDir);
            }

            tmpDir = new File(System.getProperty("java.io.tmpdir"), webModuleDeployer.getInternalUniqueName());

            if (!tmpDir.exists() && (!tmpDir.mkdir())) {
                if (logger.isLoggable(JeusMessage_WebContainer2._3700_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3700_LEVEL, JeusMessage_WebContainer2._3700, tmpDir);
                }

                tmpDir = new File(System.getProperty("java.io.tmpdir"));
            }

        }

        // Published as the standard temp directory attribute; backupAttributesOnReload keeps this
        // one entry when it drops the rest.
        attributes.put(ServletContext.TEMPDIR, tmpDir);
        //----------jsp_precompile
        File warjspworkDir = new File(documentBase, "WEB-INF" + File.separator + ".warjspwork");
        File checkFile = new File(warjspworkDir, ".precompiled_result_file");
        if (checkFile.exists()) {
            File workDir = new File(jspConfigParams.get("jeus.servlet.jsp.JspWorkDir"));
            File outputDir = new File(jspConfigParams.get("jeus.servlet.jsp.CompileOutputDir"));
            boolean needCopy = true;
            File prevCheckFile = new File(workDir, ".precompiled_result_file");
            if (workDir.exists()) {
                boolean prevCheckFileExist = prevCheckFile.exists();
                // needCopy stays true when the previous marker is missing or its timestamp
                // differs.
                if (prevCheckFileExist && (checkFile.lastModified() == prevCheckFile.lastModified())) {
                    needCopy = false;
                }
                // A missing marker is created here, and the copy below gives it the source
                // marker's timestamp.
                if (!prevCheckFileExist) {
                    try {
                        prevCheckFile.createNewFile();
                    } catch (IOException ignored) {
                    }
                }
            } else {
                workDir.mkdirs();
                try {
                    prevCheckFile.createNewFile();
                } catch (IOException ignored) {
                }
            }
            if (needCopy) {
                try {
                    // .java files go to the work directory and .class files to the compile output
                    // directory; copy failures are ignored.
                    FileUtils.copyDirectoryWithExtension(warjspworkDir, workDir, ".java");
                } catch (IOException ignored) {
                }
                if (!outputDir.exists()) {
                    outputDir.mkdirs();
                }
                try {
                    FileUtils.copyDirectoryWithExtension(warjspworkDir, outputDir, ".class");
                } catch (IOException ignored) {
                }
                // Syncing the timestamp is what lets the next start skip the copy.
                prevCheckFile.setLastModified(checkFile.lastModified());
            }
        } else if (warjspworkDir.exists()) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3255_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3255_LEVEL, JeusMessage_WebContainer2._3255, contextName,
                        warjspworkDir);
            }
        }
        //---------jsp_precompile(END)

        jeusWebDD = contextDesc.getJeusWebDDJaxb();

        ClassLoaderManager loadManager = virtualHost.getContainerManager().getClassLoaderManager();

        // The loader is built with or without an explicit parent, depending on what init received.
        if (parentClassLoader == null) {
            contextLoader = loadManager.createContextLoader(this, webPermissions);
        } else {
            contextLoader = loadManager.createContextLoader(this, parentClassLoader, webPermissions);
        }

        // add library dependencies to contextLoader
        getWebModuleDeployer().addLibraryDependencies(contextLoader);

        // The naming environment must exist before descriptor merging, because annotation
        // processing records checked classes in it.
        initNamingEnvManager();

        try {
            //fill wrapper
            webAppDesc = readWebXml();

            //check metadataComplete is true or not
            if (contextProperties.USE_METADATA_COMPLETE_DEPLOY.value) {
                webAppDesc.setMetadataComplete(true);
            }

            //web-11. The deployment descriptor maps the servlet name to the servlet class name.
            if (!webAppDesc.isMetadataComplete()) {
                //web-12. When annotations are used, the information from annotations declared in the web application
                //must be combined with the information from the deployment descriptor that is logically subordinate.
                List<WebAppDescriptor> annotations = this.searchAnnotations();
                // Annotations are validated and merged before fragments, so fragments are merged
                // into a descriptor that already holds the annotation data.
                webAppDesc.validateWith(annotations);
                webAppDesc.mergeWith(annotations);

                //web-13. When metadata-complete is not present or is set to false, annotations and the deployment descriptor
                //must also be combined with the information in any web fragments that may be present.
                List<WebAppDescriptor> webFragments = readWebFragments(webAppDesc.getAbsoluteOrderingDescriptor());
                webAppDesc.validateWith(webFragments);
                webAppDesc.mergeWith(webFragments);
            }
            // Final consistency check on the merged result, run whether or not merging happened.
            webAppDesc.afterMergeValidate();

        } catch (Exception e) {
            // StartingException passes through unchanged; any other failure is wrapped with a
            // generic descriptor message.
            if (e instanceof StartingException) {
                throw (StartingException) e;
            }
            throw new StartingException(
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3117), e);
        }

        // JSF is detected only by a servlet declared with the FacesServlet class; the loop stops
        // at the first match.
        Map<String, ServletDescriptor> servletDescriptors = webAppDesc.getServletDescriptors();
        for (ServletDescriptor servletDesc : servletDescriptors.values()) {
            String servletClass = servletDesc.getServletClass();
            if ("javax.faces.webapp.FacesServlet".equals(servletClass)) {
                isJsfApplication = true;
                break;
            }
        }

        aliasing = new Aliasing(contextDesc.getAliasing());

        // The strategy class is loaded through the module loader and created with its no-argument
        // constructor. Any failure, including a class that is not a RedirectStrategy, stops the
        // start.
        String redirectStrategyRefClass = contextDesc.getRedirectStrategyRefClass();
        if (redirectStrategyRefClass != null) {
            try {
                Class<?> clazz = contextLoader.loadClass(redirectStrategyRefClass);
                redirectStrategy = (RedirectStrategy) clazz.newInstance();
            } catch (Throwable th) {
                throw new StartingException(
                        JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3118), th);
            }
        }

        try {
            // Persistence units are prepared after the descriptors are merged and before any
            // embedded EJB deployment.
            webModuleDeployer.initPersistenceUnits();
        } catch (Exception ex) {
            throw new StartingException(
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3119), ex);
        }

        assert webAppDesc != null;

        try {
            // The web services provider is optional; when present it sees the module before EJB
            // deployment.
            EWSProvider provider = EWSProvider.getProvider();
            if (provider != null) {
                provider.preDeploy(webModuleDeployer, this, isFastDeploy(), isKeepGenerated());
            }
        } catch (Exception e) {
            throw new StartingException(e.getMessage(), e);
        }

        // An embedded EJB module is considered only for descriptors newer than 2.4. It is deployed
        // when ejb-jar.xml exists, or, when metadata-complete is off, when scanning set hasEjb.
        if (webAppDesc.isMoreThan_2_4()) {
            FileArchive webRootArchive = webModuleDeployer.getDeploymentRootArchive();

            String configPath = "WEB-INF" + File.separator + "ejb-jar.xml";
            File ejbJarFile = webRootArchive.getFile(configPath);

            // EJB3.0 2.2
            if (webAppDesc.isMetadataComplete()) {
                if (ejbJarFile != null) {
                    // ejb-jar.xml only
                    embeddedEjbModuleDeployer = deployEmbeddedEJBModule();
                }
            } else {
                if (ejbJarFile != null) {
                    // full descriptor or both
                    embeddedEjbModuleDeployer = deployEmbeddedEJBModule();
                } else {
                    // annotation only
                    if (hasEjb) {
                        embeddedEjbModuleDeployer = deployEmbeddedEJBModule();
                    }
                }
            }
        }
        // Makes contextLoader the active loader for listener, servlet and initializer setup; the
        // finally block restores the previous one.
        WebAppContextSwitch.preContextSwitch(contextLoader);
        try {
            listenerManager = new ListenerManager(this, contextLoader);

            // ServletManager must exist before initSessionDescriptor, because that method sets
            // welcome files on it.
            servletManager = new ServletManager(this, contextLoader);
            servletManager.initialize();

            initSessionDescriptor();
            // Effective tracking modes start out as the descriptor defaults.
            setSessionTrackingModesInternal(getDefaultSessionTrackingModes());

            configureWebApp(webModuleDeployer);
            //read lib dir and exclude some of jars by web.xml ordering element
            //read meta-inf/resources dir
            //want to read at once but thread pool needs web.xml ordering elements so separate them
            fillExcludedServletContainerInitializer();

            Set<Class> handlesTypesClasses;
            // With initializer scanning off, an empty set makes searchAnnotationsForHandlesTypes
            // return immediately.
            if (contextProperties.SCAN_SERVLET_CONTAINER_INITIALIZERS.value) {
                //get annotation classes located in servlet container initalizer directory in webapp.
                //also register listener, initializer, etc.

                handlesTypesClasses = listenerManager.prepareServletContainerInitializer(excludedServletContainerInitializers);
            } else {
                handlesTypesClasses = Collections.emptySet();
            }

            searchAnnotationsForHandlesTypes(handlesTypesClasses);

            // Listener, CDI and managed bean annotation work is skipped for metadata-complete
            // modules, matching the scan skip above.
            if (!webAppDesc.isMetadataComplete()) {
                searchAnnotationsForListener();
                searchAnnotationsForCDIArchive();

                //Processes Managed Bean annotations and create corresponding ManagedBeanInfo's.
                ManagedBeanManager managedBeanManager = webModuleDeployer.prepareManagedBeanManager(contextLoader);
                managedBeanManager.initAllManagedBeans();
            }
        } catch (Exception e) {
            if (e instanceof StartingException) {
                throw (StartingException) e;
            }

            throw new StartingException(e);
        } finally {
            WebAppContextSwitch.postContextSwitch();
        }
        // Session cluster settings are validated last, after the vendor descriptor has been
        // refreshed.
        checkSpecificScopeClusterConfig();
    }

    /**
     * Reads the target session cluster from the vendor descriptor and rejects it when a
     * domain-wide cluster is configured, when sessions are shared, or when no specific-scope
     * configuration with that name exists. Without a cluster name it returns at once.
     */
    private void checkSpecificScopeClusterConfig() throws StartingException {
        if (jeusWebDD.isSetTargetSessionCluster()) {
            sessionClusterName = jeusWebDD.getTargetSessionCluster();
        }
        if (sessionClusterName == null) {
            return;
        }

        //Get proper session-cluster
        JEUSDomainDescriptor domainDescriptor = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor();
        SessionClusterDescriptor sessionClusterDescriptor = domainDescriptor.getSessionClusterDescriptor();

        if (sessionClusterDescriptor.isDomainWideSessionCluster()) {
            throw new StartingException(
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer2.SpecificScopeConflictWithDomainWide_4100,
                            new Object[]{sessionClusterName})
            );
        }

        if (isSessionShared()) {
            throw new StartingException(
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer2.SpecificScopeConflictWithShared_4101,
                            new Object[]{sessionClusterName})
            );
        }

        if (sessionClusterDescriptor.getSpecificScopeClusterConfigJaxb(sessionClusterName) == null) {
            throw new StartingException(
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer2.CanNotFindSpecificScope_4200,
                            new Object[]{sessionClusterName})
            );
        }
    }

    /**
     * Deploys the EJBs inside the web module through a new EJB module deployer. That deployer
     * shares this module's class loader, archives, persistence units and naming environments. It
     * returns null when distribution finds no beans, and on failure it tries to undistribute
     * before throwing.
     */
    private EJBModuleDeployer deployEmbeddedEJBModule() throws StartingException {
        // The EJB engine must be enabled at all; it is started here on demand when it is neither
        // running nor set to start with the server.
        if (!J2EEServer.useEJBEngine()) {
            throw new StartingException(
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3180));
        }
        try {
            if (!J2EEServer.isEJBEngineOn() && !J2EEServer.isEngineInitOnStartup()) {
                J2EEServer.createAndStartEngine(JeusEngineType.EJB);
            }
        } catch (Exception e) {
            throw new StartingException(e.getMessage(), e);
        }
        EJBModuleDeployer ejbModuleDeployer = null;
        try {
            // The EJB module object is named after the web module's deployed object.
            EJBModule mbean = new EJBModule(webModuleDeployer.getJ2EEDeployedObject().getObjectName(), true);
            ejbModuleDeployer = new EJBModuleDeployer(mbean);
            mbean.setDeployer(ejbModuleDeployer);

            ApplicationDeploymentDescription applicationDeploymentDescription =
                    webModuleDeployer.getApplicationDeploymentDescription();

            ModuleDeploymentDescription moduleDeploymentDescription = new ModuleDeploymentDescription();
            moduleDeploymentDescription.setEARDeployer(webModuleDeployer.getEARDeployer());
            moduleDeploymentDescription.setModuleUri(webModuleDeployer.getModuleUri());
            moduleDeploymentDescription.setModuleName(webModuleDeployer.getModuleName());

            ejbModuleDeployer.initialize(applicationDeploymentDescription,
                    moduleDeploymentDescription, webModuleDeployer.getGracefulRedeploymentInformation());

            String path = webModuleDeployer.getApplicationPath();
            ejbModuleDeployer.setDeploymentPlanWithXML(path);

            ejbModuleDeployer.setDeploymentRootArchive(webModuleDeployer.getDeploymentRootArchive());

            //about managedbean
            for (AbstractArchive archive : webModuleStandardArchiveList) {
                ejbModuleDeployer.addAnotherRootArchive(archive);
            }

            ejbModuleDeployer.setModuleUri(webModuleDeployer.getModuleUri());
            ejbModuleDeployer.setClassLoader(contextLoader);
            ejbModuleDeployer.setWebMetadataComplete(webAppDesc.isMetadataComplete());

            ejbModuleDeployer.setServletContext(this);
            ejbModuleDeployer.setOwnerDeployer(webModuleDeployer);

            //set persistenceUnitRefInfo
            ejbModuleDeployer.setPersistenceUnits(webModuleDeployer.getPersistenceUnits());

            //set naming environment
            ejbModuleDeployer.setNamingEnvironment(namingEnvManager.getNamingEnvironment());
            ejbModuleDeployer.setModuleNamingEnvironment(namingEnvironment);
            ejbModuleDeployer.setAppNamingEnvManager(webModuleDeployer.getAppNamingEnvManager());

            // The first distribution phase runs here; later phases are driven by preDistribute2
            // and postDistribute2 of this class.
            ejbModuleDeployer.distribute1();
            // A module without beans gets no MBean, and the caller receives null.
            if (ejbModuleDeployer.containsBeans()) {
                ((EJBModule) ejbModuleDeployer.getJ2EEDeployedObject()).registerMBean();
            } else {
                ejbModuleDeployer = null;
            }
            return ejbModuleDeployer;
        } catch (Exception e) {
            if (ejbModuleDeployer != null) {
                try {
                    ejbModuleDeployer.undistribute();
                } catch (Exception e1) {
                    // ignore
                }
            }
            throw new StartingException(
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3120), e);
        }
    }

    /**
     * Produces the base web.xml descriptor. When the deployment plan supplies a JAXB web.xml, an
     * optional WEB-INF/jeus_jspmap.xml is read first as the base and the standard descriptor is
     * applied over it. Otherwise the file system is searched, and an empty descriptor is returned
     * when no web.xml is found anywhere.
     */
    private WebAppDescriptor readWebXml() throws Exception {
        WebAppDescriptor webAppDescriptor = new WebAppDescriptor();
        WebAppType webAppType = (WebAppType) webModuleDeployer.getDeploymentPlanApplier().getStandardDDJAXB();

        if (webAppType != null) {
            try {
                WebDeploymentDescriptorFile mapFile =
                        new WebDeploymentDescriptorFile("WEB-INF", "jeus_jspmap.xml");
                WebAppType jspMap = (WebAppType) mapFile.getDeploymentDescriptor(new FileArchive(documentBase));
                webAppDescriptor = WebXmlJaxbHelper.configureWeb(jspMap);
            } catch (Exception ignore) {
            }
            return WebXmlJaxbHelper.configureWeb(webAppType, webAppDescriptor);
        } else {
            //myConfigPath : web.xml location path of user.
            //systemConfigpath : the path of web.xml as default values.
            //If you cannot find "web.xml" in webapp location, web.xml as default values will be located.
            String myConfigPath = documentBase;
            String systemConfigPath = virtualHost.getContainerManager().getConfigDir();
            if (!myConfigPath.endsWith(File.separator)) {
                myConfigPath += File.separator;
            }
            if (!systemConfigPath.endsWith(File.separator)) {
                systemConfigPath += File.separator;
            }

            // A "file:" prefix is removed, so "file:/apps/web/" becomes "/apps/web/".
            if (myConfigPath.startsWith("file:")) {
                myConfigPath = myConfigPath.substring(5);
            }
            if (systemConfigPath.startsWith("file:")) {
                systemConfigPath = systemConfigPath.substring(5);
            }

            //if web.xml is in webapp.
            File myConfigFile = new File(myConfigPath + "WEB-INF" + File.separator + "web.xml");
            String configPath;
            boolean isSystemConfig;

            // The module's own WEB-INF/web.xml takes precedence over container defaults.
            if (myConfigFile.exists()) {
                configPath = myConfigPath;
                isSystemConfig = false;

            } else { //if web.xml is system default web.xml
                // Container defaults are looked up first under a folder named after the current
                // server, then directly in the config directory.
                String serverName = JeusEnvironment.getCurrentServerName();
                File systemConfigFile = new File(systemConfigPath +
                        File.separator + serverName + File.separator + "web.xml");
                if (systemConfigFile.exists()) {
                    systemConfigPath += File.separator + serverName;
                } else {
                    systemConfigFile = new File(systemConfigPath + "web.xml");
                    if (!systemConfigFile.exists()) {
                        return new WebAppDescriptor();
                    }
                }

                configPath = systemConfigPath;
                isSystemConfig = true;

                if (logger.isLoggable(JeusMessage_WebContainer2._3702_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3702_LEVEL, JeusMessage_WebContainer2._3702, configPath);
                }
            }

            // isSystemConfig tells the reader that the file is a container default rather than the
            // module's own.
            return ConfigUtil.readWebAppDescriptor(configPath, isSystemConfig);
        }
    }

    /**
     * Reads web fragments from each jar in WEB-INF/lib, merging jar annotations when the fragment
     * allows it, and returns them in effective order. With absolute ordering, named fragments are
     * kept and unnamed ones go to the others slot if present; otherwise the jar is excluded.
     * Without it, every fragment is kept and relative ordering is applied. The result is empty
     * when there is no lib directory.
     */
    private List<WebAppDescriptor> readWebFragments(AbsoluteOrderingDescriptor absoluteOrdering)
            throws StartingException, JAXBException {

        List<WebAppDescriptor> webFragments = new ArrayList<WebAppDescriptor>();
        List<WebAppDescriptor> otherWebFragments = new ArrayList<WebAppDescriptor>();
        boolean isOrderingUsed = false;

        // Managed bean annotations found in jars are registered with this manager during the scan.
        ManagedBeanManager managedBeanManager = webModuleDeployer.prepareManagedBeanManager(contextLoader);
        FileArchive rootArchive = webModuleDeployer.getDeploymentRootArchive();
        if (!rootArchive.contains(DescriptorConstants.WEB_INF_LIB_DIR)) {
            return webFragments;
        }

        FileArchive libArchive = null;
        try {
            libArchive = (FileArchive) rootArchive.getEmbeddedArchive(DescriptorConstants.WEB_INF_LIB_DIR);
            File libDirectory = libArchive.getFile();

            // Only entries ending in ".jar" are read, in the order the file system lists them.
            for (String jarEntry : libDirectory.list()) {
                if (jarEntry.endsWith(".jar")) {
                    AbstractArchive jarArchive = libArchive.getEmbeddedArchive(jarEntry);
                    try {
                        String relativeJarPath = makeRelativeWebLibJarPath(jarEntry);
                        WebAppDescriptor webAppDesc = ConfigUtil.readWebFragmentDescriptor(jarArchive);
                        boolean annotationsScanned = false;

                        // A jar without web-fragment.xml becomes a synthetic fragment only if its
                        // classes carry servlet, filter or listener annotations; the fragment is
                        // marked as such and given the jar path.
                        if (webAppDesc == null) {
                            annotationsScanned = true;
                            List<WebAppDescriptor> annotationDescriptors = scanAnnotationsInArchives(
                                    Arrays.asList(new AbstractArchive[]{jarArchive}), managedBeanManager);

                            if (!annotationDescriptors.isEmpty()) {
                                webAppDesc = new WebAppDescriptor();
                                webAppDesc.setRelativeJarPath(relativeJarPath);
                                webAppDesc.setFragment(true);
                                webAppDesc.mergeWith(annotationDescriptors);
                            }
                        }
                        if (webAppDesc != null) {
                            // A jar with its own fragment descriptor is scanned only when that
                            // fragment is not metadata-complete, and annotationsScanned prevents
                            // scanning the same jar twice.
                            if (!annotationsScanned && !webAppDesc.isMetadataComplete()) {
                                List<WebAppDescriptor> annotationDescriptors = scanAnnotationsInArchives(
                                        Arrays.asList(new AbstractArchive[]{jarArchive}), managedBeanManager);

                                if (!annotationDescriptors.isEmpty()) {
                                    webAppDesc.validateWith(annotationDescriptors);
                                    webAppDesc.mergeWith(annotationDescriptors);
                                }
                            }

                            webAppDesc.setRelativeJarPath(relativeJarPath);
                            if (absoluteOrdering != null) {
                                // A fragment whose name matches one already accepted, ignoring
                                // case, is logged and left out of both lists.
                                if (checkIfExist(webAppDesc, webFragments) || checkIfExist(webAppDesc, otherWebFragments)) {
                                    if (logger.isLoggable(JeusMessage_WebContainer2._3701_LEVEL)) {
                                        logger.log(JeusMessage_WebContainer2._3701_LEVEL, JeusMessage_WebContainer2._3701,
                                                webAppDesc.getRelativeJarPath(), relativeJarPath);
                                    }
                                } else if (absoluteOrdering.exist(webAppDesc.getName())) {
                                    webFragments.add(webAppDesc);
                                } else {
                                    // An unnamed fragment goes to the others slot only if the
                                    // absolute ordering contains <others/>; otherwise its jar
                                    // joins excludedJars.
                                    if (absoluteOrdering.hasOthers()) {
                                        otherWebFragments.add(webAppDesc);
                                    } else {
                                        excludedJars.add(relativeJarPath);
                                    }
                                }
                            } else {
                                // Any fragment that declares relative ordering turns on the
                                // duplicate-name check and the ordered libs attribute below.
                                if (webAppDesc.getOrderingDescriptor() != null) {
                                    isOrderingUsed = true;
                                }
                                webFragments.add(webAppDesc);
                            }
                            // Every fragment is recorded by jar path, whether or not it ends up in
                            // the returned list.
                            webFragmentLists.put(relativeJarPath, webAppDesc);

                        } else if (absoluteOrdering != null && !absoluteOrdering.hasOthers()) {
                            excludedJars.add(relativeJarPath);
                        }
                    } finally {
                        try {
                            if (jarArchive != null) {
                                // Each jar archive is closed as soon as it has been processed,
                                // even when reading it failed.
                                jarArchive.close();
                            }
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
            }
        } catch (IOException ex) {
            throw new StartingException(
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3121), ex);
        } finally {
            if (libArchive != null) {
                try {
                    libArchive.close();
                } catch (IOException ignored) {
                }
            }
        }

        if (!webFragments.isEmpty()) {
            if (absoluteOrdering == null) {
                // Check if fragment name is duplicated if the ordering element is existed.
                if (isOrderingUsed) {
                    Set<String> webFragmentNames = new HashSet<String>();
                    for (WebAppDescriptor webFragment : webFragments) {
                        if (webFragment.getName() != null && !webFragmentNames.add(webFragment.getName())) {
                            throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3002,
                                    new Object[]{webFragment.getName()}));
                        }
                    }
                }

                // Relative ordering is resolved by ConfigUtil; the ordered libs attribute is
                // published only when some fragment used ordering.
                webFragments = ConfigUtil.sortWebFragments(webFragments);
                if (isOrderingUsed) {
                    setOrderLibsAttribute(webFragments);
                }
            } else { //sort with the ordering
                List<Object> orders = absoluteOrdering.getOrders();
                List<WebAppDescriptor> tempConfigurationList = new ArrayList<WebAppDescriptor>();

                // Fragments are placed in the order of the absolute ordering, with the others list
                // inserted where the marker appears. For example, orders [A, others, B] with named
                // fragments A and B and an unnamed X yield [A, X, B]; names that match no jar are
                // skipped.
                for (Object obj : orders) {
                    if (obj == AbsoluteOrderingDescriptor.othersMarker) {
                        tempConfigurationList.addAll(otherWebFragments);
                        continue;
                    }

                    for (WebAppDescriptor webAppDesc : webFragments) {
                        // Name matching here ignores case, consistent with checkIfExist.
                        if (webAppDesc.getName().equalsIgnoreCase((String) obj)) {
                            tempConfigurationList.add(webAppDesc);
                            break;
                        }
                    }
                }

                webFragments = tempConfigurationList;
                setOrderLibsAttribute(webFragments);
            }
        }

        return webFragments;
    }

    /**
     * Reads the servlet container initializer service file of each excluded jar and records every
     * line as a class name to skip. Lines are stored as read, without trimming.
     */
    private void fillExcludedServletContainerInitializer() throws IOException {
        FileArchive rootArchive = webModuleDeployer.getDeploymentRootArchive();
        for (String relativeJarPath : excludedJars) {
            AbstractArchive jarArchive = rootArchive.getEmbeddedArchive(relativeJarPath);
            if (jarArchive.contains(DescriptorConstants.SERVLET_CONTAINER_INITIALIZER_SERVICE_FILE)) {
                InputStream inputStream = jarArchive.getEntry(DescriptorConstants.SERVLET_CONTAINER_INITIALIZER_SERVICE_FILE);
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(inputStream));

                    String containerInitializerClassName;
                    while ((containerInitializerClassName = reader.readLine()) != null) {
                        excludedServletContainerInitializers.add(containerInitializerClassName);
                    }
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException ignored) {

                        }
                    }
                    try {
                        // The raw stream is closed separately in case the reader was never
                        // created.
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Publishes the fragment names in effective order as the standard ordered libs attribute;
     * unnamed fragments are left out. setAttribute fires listener events only when a listener
     * manager already exists.
     */
    private void setOrderLibsAttribute(List<WebAppDescriptor> webFragments) {
        List<String> orderd_libs = new ArrayList<String>();
        for (WebAppDescriptor webFragment : webFragments) {
            if (webFragment.getName() != null) {
                orderd_libs.add(webFragment.getName());
            }
        }
        setAttribute(ServletContext.ORDERED_LIBS, orderd_libs);
    }

    /**
     * Case-insensitive name match against a list. A candidate with a null name never matches,
     * because equalsIgnoreCase(null) returns false.
     */
    private boolean checkIfExist(WebAppDescriptor toCheck, List<WebAppDescriptor> descriptors) {
        for (WebAppDescriptor desc : descriptors) {
            if (desc.getName() != null && desc.getName().equalsIgnoreCase(toCheck.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Creates a fresh naming manager and environment rooted at the module's internal unique name.
     * Inside an application with its own naming manager, the module environment is also registered
     * there and published on the current thread's execution context.
     */
    private void initNamingEnvManager() {
        namingEnvManager = new NamingEnvManager();
        namingEnvManager.setEnvRoot(webModuleDeployer.getInternalUniqueName());

        namingEnvironment = new NamingEnvironment();
        namingEnvManager.setNamingEnvironment(namingEnvironment);
        // envProcessor is tied to this specific environment, so it is recreated whenever the
        // environment is.
        envProcessor = new EnvironmentAnnotationProcessor(namingEnvironment);

        ApplicationNamingEnvManager appNamingEnvManager = webModuleDeployer.getAppNamingEnvManager();
        if (appNamingEnvManager != null) {
            appNamingEnvManager.addModuleNamingEnvironment(webModuleDeployer.getModuleName(), namingEnvironment);
            execContextParamMap.put("jeus.jndi.app.naming.environment", appNamingEnvManager);

            ExecutionContext context = ExecutionContext.getExecutionContext();
            context.put("jeus.jndi.app.naming.environment", appNamingEnvManager);
            context.put("jeus.jndi.module.name", webModuleDeployer.getModuleName());
        }

        webModuleDeployer.setModuleNamingEnvironment(namingEnvironment);
    }

    /**
     * Registers this module's servlet security policy from web.xml, the vendor descriptor,
     * programmatic constraints, annotations and declared roles; any failure stops the start.
     */
    private void initSecurityEnvironment() throws StartingException {
        try {
            Map<String, WebSecurityAnnotationInfo> securityAnnotationInfoMap = getUrlToSecurityAnnotationInfoMap();

            noSecurityLogin = ServletSecurity.addServletPolicyToApp(
                    webModuleDeployer.getPolicyIdForServlet(), webAppDesc.getWebApp(), jeusWebDD,
                    applicationPolicy, webModuleDeployer.getSecurityDomainName(),
                    servletSecurityElementMap, securityAnnotationInfoMap, webModuleDeployer.getApplicationIndex(),
                    declaredRoleNames, webAppDesc.isDenyUncoveredHttpMethods());
        } catch (Exception e) {
            throw new StartingException(
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3712, new Object[]{contextName}), e);
        }
    }

    /**
     * Maps URL patterns to security annotation info by asking the servlet manager for the patterns
     * of each annotated class. It returns null when no class was processed at all, and patterns
     * with a programmatic constraint keep that constraint instead.
     */
    private Map<String, WebSecurityAnnotationInfo> getUrlToSecurityAnnotationInfoMap() {
        if (securityAnnotationInfos.isEmpty()) {
            return null;
        }

        Map<String, WebSecurityAnnotationInfo> urlToSecurityAnnotationInfos =
                new HashMap<String, WebSecurityAnnotationInfo>();
        for (Map.Entry<String, WebSecurityAnnotationInfo> entry : securityAnnotationInfos.entrySet()) {

            WebSecurityAnnotationInfo securityAnnotationInfo = entry.getValue();

            if (securityAnnotationInfo.getSecurityAnnotation() != null
                    || securityAnnotationInfo.getRunAsRole() != null) {

                // Besides returning the patterns, this call applies the annotation's run-as role
                // to the matching servlets.
                List<String> urls = servletManager.getAllUrlPatternsAndUpdateRunAsRole(
                        entry.getKey(), securityAnnotationInfo.getSecurityAnnotation() != null,
                        securityAnnotationInfo.getRunAsRole());

                if (urls == null || urls.isEmpty()) {
                    continue;
                }

                for (String url : urls) {
                    if (!servletSecurityElementMap.containsKey(url)) {
                        urlToSecurityAnnotationInfos.put(url, securityAnnotationInfos.get(entry.getKey()));
                    }
                }
            }
        }
        return urlToSecurityAnnotationInfos;
    }

    /**
     * Run-as role recorded for a class by its security annotation processing, or null when the
     * class was not processed.
     */
    private String getRunAsInAnnotation(String className) {
        WebSecurityAnnotationInfo info = securityAnnotationInfos.get(className);
        if (info != null) {
            return info.getRunAsRole();
        } else {
            return null;
        }
    }

    /**
     * Second distribution phase: it finishes the embedded EJB module first, then starts the web
     * side. Any failure is logged and rethrown as a StartingException.
     */
    public void postDistribute2() throws StartingException {
        try {
            if (embeddedEjbModuleDeployer != null) {
                try {
                    embeddedEjbModuleDeployer.postDistribute2();
                } catch (Exception e) {
                    throw new StartingException(
                            JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3122), e);
                }
            }
            distributeInternal(false);
        } catch (Throwable t) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3481_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3481_LEVEL, JeusMessage_WebContainer2._3481, contextName, t);
            }

            if (t instanceof StartingException) {
                throw (StartingException) t;
            }

            throw new StartingException(
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3481, new Object[]{contextName}), t);
        }
    }

    /**
     * Reload that reports its outcome as a boolean and logs success or failure instead of
     * throwing.
     */
    public boolean execReload(boolean hasReadLock) {
        try {
            execReloadWithException(hasReadLock);
            if (logger.isLoggable(JeusMessage_WebContainer2._3482_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3482_LEVEL, JeusMessage_WebContainer2._3482, contextName);
            }
        } catch (StartingException e) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3483_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3483_LEVEL, JeusMessage_WebContainer2._3483, contextName, e);
            }
            return false;
        }
        return true;
    }

    /**
     * Runs doReload as the code subject and inside this module's deployment context. Both are
     * undone in reverse order even if the reload fails.
     */
    public void execReloadWithException(boolean hasReadLock) throws StartingException {
        SecurityCommonService.loginCodeSubjectWithRuntimeException();
        DeploymentContext deploymentContext = webModuleDeployer.getDeploymentContext();
        DeploymentContext.pushContext(deploymentContext);
        try {
            doReload(hasReadLock);
        } finally {
            DeploymentContext.popContext();
            SecurityCommonService.logoutWithRuntimeException();
        }
    }

    /**
     * Stops the context for good. It waits up to the graceful timeout for the write lock and for
     * embedded EJB calls, but proceeds with the stop even if the lock was not obtained. It returns
     * at once when already shut down.
     */
    public void execTerminate(long gracefullTimeoutInMillis) {
        if (shutdown) {
            return;
        }

        LeftTime leftTime = new LeftTime(gracefullTimeoutInMillis);

        boolean islocked = false;
        try {
            // A false result means active requests still hold read locks; termination continues
            // anyway, and only the unlock at the end depends on this flag.
            islocked = contextAccessSynchronizer.tryWriteLock(leftTime.leftTime());

            if (embeddedEjbModuleDeployer != null) {
                embeddedEjbModuleDeployer.waitUntilCompleteCall(leftTime.check());
            }
        } catch (InterruptedException e) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3716_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3716_LEVEL, JeusMessage_WebContainer2._3716, contextName, e);
            }
        }

        try {
            // Checked again after waiting, because another thread may have finished terminating in
            // the meantime.
            if (shutdown) {
                return;
            }
            shutdown = true;

            // Remaining time in whole seconds, truncated: 1500 ms left gives 1, while 800 ms gives
            // 0, which the next check raises to 1 when a graceful timeout was requested.
            int remainedTime = (int) (leftTime.check() / 1000L);
            //If current remained time to shutdown graceful period is less than 1 or equal to 1,
            //1 is used for parameter gracefulTimeoutInSec of method doUndistribute(...)
            //in method doUndistribute(...), if gracefulTimeoutInSec is smaller than specified value 1,
            //it forcedly shutdowns embedded EJB module even if there is being executed transaction
            if (gracefullTimeoutInMillis > 0 && remainedTime == 0) {
                remainedTime = 1;
            }

            // A non-reload stop also destroys the session manager and shuts down the async pools.
            doStop(false, remainedTime);
            cleanUpAsyncContext();

            // The servlet policy is removed only when the application policy holds resource policy
            // ids; a failure is logged.
            if (applicationPolicy != null && !applicationPolicy.getResourcePolicyIds().isEmpty()) {
                try {
                    ServletSecurity.removeServletPolicy(webModuleDeployer.getPolicyIdForServlet(),
                            webModuleDeployer.getSecurityDomainName(), webModuleDeployer.getApplicationIndex());
                } catch (Exception ex) {
                    if (logger.isLoggable(JeusMessage_WebContainer2._3714_LEVEL)) {
                        logger.log(JeusMessage_WebContainer2._3714_LEVEL, JeusMessage_WebContainer2._3714,
                                contextName, ex);
                    }
                }
            }

            if (embeddedEjbModuleDeployer != null) {
                try {
                    embeddedEjbModuleDeployer.getJ2EEDeployedObject().destroyMBean();
                } catch (Exception e) {
                    if (logger.isLoggable(JeusMessage_WebContainer2._3737_LEVEL)) {
                        logger.log(JeusMessage_WebContainer2._3737_LEVEL, JeusMessage_WebContainer2._3737,
                                contextName, e);
                    }
                }
            }

            if (userLogger != null) {
                userLogger.close();
            }
        } finally {
            // The write lock is released only if this call acquired it.
            if (islocked) {
                contextAccessSynchronizer.writeUnlock();
            }
        }
    }

    /**
     * First distribution phase for the web side, run under the module loader. It binds managed
     * beans and interceptors, processes environment references, builds the vendor mapping, binds
     * all JNDI entries and processes service refs. The embedded EJB module runs its own phase
     * afterwards, then the CDI bootstrap starts. Weld definition errors pass through unwrapped.
     */
    public void preDistribute2() throws StartingException {
        WebAppContextSwitch.preContextSwitch(contextLoader);

        try {
            webModuleDeployer.bindManagedBean(false);
            webModuleDeployer.initManagedBeanInterceptors();
            // Environment references are processed before initEnvironmentContext builds the
            // mapping that bindAllEntries consumes.
            initJndiEnvRefsGroup();
            initEnvironmentContext();
            bindAllEntries();

            EWSProvider provider = EWSProvider.getProvider();
            if (provider != null) {
                try {
                    provider.processServiceRefs(webModuleDeployer, isFastDeploy(), isKeepGenerated(), jeusWebDD, this);
                } catch (Exception ex) {
                    throw new StartingException(
                            JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3123,
                                    new Object[]{contextName}), ex);
                }
            }
        } catch (Throwable th) {
            if (th instanceof StartingException) {
                throw (StartingException) th;
            }

            if (th instanceof DefinitionException) {
                throw (DefinitionException) th;
            }

            throw new StartingException(th);
        } finally {
            WebAppContextSwitch.postContextSwitch();
        }

        if (embeddedEjbModuleDeployer != null) {
            // The EJB phase runs inside the EJB module's own deployment context, which is popped
            // even on failure.
            embeddedEjbModuleDeployer.pushDeploymentContext();
            try {
                embeddedEjbModuleDeployer.preDistribute2();
            } catch (Exception e) {
                throw new StartingException(
                        JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1510), e);
            } finally {
                embeddedEjbModuleDeployer.popDeploymentContext();
            }
        }
        webModuleDeployer.startWeldBootstrap();
    }

    /**
     * Starts the web side and returns true when done. Listeners and initializers start first,
     * which closes programmatic registration. Then come programmatically added managed beans,
     * security, filters, servlet preload, the JSP monitor and finally the session manager. The
     * reload flag only selects the log message.
     */
    private boolean distributeInternal(boolean reload) throws StartingException {
        WebAppContextSwitch.preContextSwitch(contextLoader);
        try {
            // HandlesTypes matches are passed only on the run that follows a scan; the finally
            // block below clears the navigator.
            listenerManager.start(handlesTypesNavigator != null ? handlesTypesNavigator.getClassToRealClassesMap() : null);
            contextInitialized = true;
            for (ManagedBeanInfo managedBeanInfo : programmaticallyAddedManagedBeans) {
                managedBeanInfo.bindManagedBean(false);
                managedBeanInfo.initInterceptors();
            }
            // Security setup is skipped when the environment reports it is running in others.
            if (!JeusEnvironment.isRunningInOthers()) {
                initSecurityEnvironment();
            }
            servletManager.startFilters();
        } catch (Throwable th) {
            if (th instanceof StartingException) {
                throw (StartingException) th;
            }

            throw new StartingException(th);
        } finally {
            WebAppContextSwitch.postContextSwitch();
            handlesTypesNavigator = null;
        }

        // Computed after listenerManager.start, so values set through getSessionCookieConfig
        // during start are included.
        mergedSessionCookieDescriptor = CookieUtil.getMergedSessionCookieDescriptor(
                getSessionCookieConfig(), getSessionDescriptor().getSessionCookieDescriptor(), getJeusCookiePath());

        servletManager.preloadServlets();

        cachedSessionCookieName = CookieUtil.getJeusSessionCookieName(
                getSessionCookieConfig(), getSessionDescriptor().getSessionCookieDescriptor());

        if (logger.isLoggable(JeusMessage_WebContainer2._3480_LEVEL)) {
            StringBuilder builder = new StringBuilder(contextName);
            if (getMappedApplicationIndex() != null) {
                builder.append(", packaged time=").append(getWebModuleDeployer().getApplicationTime());
                builder.append(", index=").append(getMappedApplicationIndex());
            }
            if (reload) {
                if (logger.isLoggable(JeusMessage_WebContainer2._3479_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3479_LEVEL, JeusMessage_WebContainer2._3479,
                            builder.toString());
                }
            } else {
                if (logger.isLoggable(JeusMessage_WebContainer2._3480_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3480_LEVEL, JeusMessage_WebContainer2._3480,
                            builder.toString());
                }
            }
        }

        // Graceful JSP reloading needs both the flag and a positive period; the monitor is
        // scheduled with no initial delay and a fixed delay of that period in milliseconds.
        JspEngine jspEngine = servletManager.getJspEngine();
        if (jspEngine != null) {
            boolean useGracefulReload = jspEngine.getJspConfig().isGracefulJspReloading();
            long period = jspEngine.getJspConfig().getGracefulJspReloadingPeriod();

            if (useGracefulReload && period > 0) {
                jspMonitor = new JspMonitor(this, period);
                jspMonitorFuture = ScheduledExecutor.getInstance().scheduleWithFixedDelay(
                        jspMonitor, 0L, period, TimeUnit.MILLISECONDS);
                if (logger.isLoggable(JeusMessage_WebContainer2._3486_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3486_LEVEL, JeusMessage_WebContainer2._3486,
                            Long.valueOf(period));
                }
            }
        }

        try {
            // The session manager is created last, after its timeout has been aligned with the
            // context.
            webSessionManager = createSessionManager();
            setSessionManagerTimeout(webSessionManager);
            webSessionManager.start();
            return true;
        } catch (Throwable th) {
            if (th instanceof StartingException) {
                throw (StartingException) th;
            }

            throw new StartingException(th);
        }
    }

    /**
     * Creates and registers this context's session manager. It selects the provider, the scope
     * name and the distributed or stand-alone type from license, domain cluster settings, session
     * sharing and context properties. A null manager from the factory is a start failure.
     */
    private WebSessionManager createSessionManager() throws StartingException {
        boolean lightVersion = false;
        int edition = Runner.getLicenseEdition();
        // License editions other than 2 and 5 set lightVersion, which restricts the manager type
        // to STAND_ALONE.
        if ((edition != 2) && (edition != 5)) {
            lightVersion = true;
        }
        WebSessionManager manager = null;

        WebContainerManager webContainerManager = virtualHost.getContainerManager();

        ServerContext serverContext = JeusEnvironment.currentServerContext();

        //Get proper session-cluster
        JEUSDomainDescriptor domainDescriptor = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor();
        SessionClusterDescriptor sessionClusterDescriptor = domainDescriptor.getSessionClusterDescriptor();

        //Provider info
        String providerOption = sessionClusterDescriptor.getSessionManagerProvider();
        WebSessionManagerServiceProvider provider;

        // The web profile always uses the default provider and ignores the configured provider
        // option.
        if (JeusEnvironment.currentDomain().isWebProfile()) {
            //In web-profile, only Jeus internal session manager can be used
            provider = SessionManagerProviderLoader.getProvider(SessionManagerProviderLoader.DEFAULT_SESSION_MANAGER_PROVIDER);
        } else {
            provider = SessionManagerProviderLoader.getProvider(providerOption);
        }

        sessionManagerFactory = provider.createSessionManagerFactory();

        StickyRouter stickyRouter = webContainerManager.getStickyRouter();
        contextSessionConfig = provider.createServletContextConfig(stickyRouter,
                this, listenerManager.getEventListeners());
        boolean excludeInCluster = false;
        // The domain administration server can be excluded from session clustering; excluded
        // servers neither get forced sharing nor a distributed manager.
        if (sessionClusterDescriptor.isExcludeDasInCluster()) {
            if (serverContext.isAdminServer()) {
                // exclude DAS from cluster
                excludeInCluster = true;
            }
        }

        boolean configurationShared = false;
        // A domain-wide cluster forces sharing on, so that for example an unshared context on a
        // cluster member ends up with the server-wide scope.
        if (sessionClusterDescriptor.isDomainWideSessionCluster()) {
            if (!isSessionShared() && !excludeInCluster) {
                if (logger.isLoggable(JeusMessage_WebContainer2.SessionShareForciblyActivated_4300_LEVEL)) {
                    logger.log(
                            JeusMessage_WebContainer2.SessionShareForciblyActivated_4300_LEVEL,
                            JeusMessage_WebContainer2.SessionShareForciblyActivated_4300);
                }
                thisSessionConfig.setShared(true);
            }
        }

        // Scope selection in priority order: a standard context gets the module's unique scope and
        // sharing turned off; a shared context gets the server name; a specific cluster gets its
        // cluster name; everything else gets the module's unique scope.
        if (isStandardContext()) {
            sessionManagerLifeCycle = webModuleDeployer.getUniqueSessionScope();
            thisSessionConfig.setShared(false);
        } else if (isSessionShared()) {
            // If shared, a session is accessible by the other web applications.
            // When a session scope is same, created web session manager is
            // accessible by the other applications.
            sessionManagerLifeCycle = JeusEnvironment.getCurrentServerName();
            configurationShared = true;
        } else if (sessionClusterName != null) {
            sessionManagerLifeCycle = sessionClusterName;
        } else {
            sessionManagerLifeCycle = webModuleDeployer.getUniqueSessionScope();
        }

        WebSessionManagerFactory.SessionManagerType type;
        // Distributed only when all of the following hold: a full license, not a standard context,
        // not an excluded server, and either a clustered application, a specific cluster or a
        // domain-wide cluster.
        if (!lightVersion && !isStandardContext() && !excludeInCluster && isSessionDistributable()) {
            type = WebSessionManagerFactory.SessionManagerType.DISTRIBUTED;
        } else {
            type = WebSessionManagerFactory.SessionManagerType.STAND_ALONE;
        }

        manager = sessionManagerFactory.createWebSessionManager(sessionManagerLifeCycle, contextSessionConfig, type);

        if (manager == null) {
            throw new StartingException(
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer2.SessionManagerCreationFailed_4301,
                            new Object[]{contextName}));
        }
        // The manager is named after its scope, and doStop later uses the same name to destroy it.
        manager.setName(sessionManagerLifeCycle);

        if (configurationShared) {
            manager.setSharedSessionManager(true);
        }

        manager.setSessionConfig(contextSessionConfig);
        // The config and the manager reference each other, so both links are set before
        // registration.
        contextSessionConfig.setWebSessionManager(manager);

        //Register the session manager as MBean
        webContainerManager.registerSessionManagerMBean(
                type, manager, sessionManagerLifeCycle, this);

        return manager;
    }

    /**
     * Finds classes matching the HandlesTypes of the collected initializers across
     * WEB-INF/classes, the lib directory and its non-excluded jars, storing the result in
     * handlesTypesNavigator. All scanned archives are closed afterwards.
     */
    private void searchAnnotationsForHandlesTypes(Set<Class> handlesTypesClasses) throws Exception {
        if (handlesTypesClasses.isEmpty()) {
            // there is nothing to scan anyway
            return;
        }

        FileArchive rootArchive = webModuleDeployer.getDeploymentRootArchive();

        List<AbstractArchive> webArchivesOfStandardLocations = new ArrayList<AbstractArchive>();

        // scan classes
        FileArchive classesArchive = null;
        if (rootArchive.contains("WEB-INF/classes")) {
            classesArchive = (FileArchive) rootArchive.getEmbeddedArchive("WEB-INF/classes");
            webArchivesOfStandardLocations.add(classesArchive);
        }

        // scan jars in lib
        if (rootArchive.contains(DescriptorConstants.WEB_INF_LIB_DIR)) {
            FileArchive webinfLibArchive = (FileArchive) rootArchive.getEmbeddedArchive(DescriptorConstants.WEB_INF_LIB_DIR);
            webArchivesOfStandardLocations.add(webinfLibArchive);

            Enumeration<String> libDirEntry = webinfLibArchive.entries();
            while (libDirEntry.hasMoreElements()) {
                String jarEntry = libDirEntry.nextElement();

                // Entries other than jar, war and zip are skipped, and of the remaining ones only
                // jars are added as archives.
                if (!jarEntry.endsWith(".jar") && !jarEntry.endsWith(".war") && !jarEntry.endsWith(".zip")) {
                    continue;
                }

                String relativeJarPath = makeRelativeWebLibJarPath(jarEntry);
                if (jarEntry.endsWith(".jar") && !excludedJars.contains(relativeJarPath)) {
                    AbstractArchive jarArchive = webinfLibArchive.getEmbeddedArchive(jarEntry);
                    webArchivesOfStandardLocations.add(jarArchive);
                }
            }
        }

        handlesTypesNavigator = new HandlesTypesNavigator(handlesTypesClasses, webArchivesOfStandardLocations,
                contextLoader);
        //navigate classes in jars.
        try {
            for (AbstractArchive archive : webArchivesOfStandardLocations) {
                Enumeration<String> e = archive.entries();
                while (e.hasMoreElements()) {
                    String entry = e.nextElement();
                    // Class entries whose path starts with "jsp" are skipped, as in the other
                    // scans.
                    if (entry.endsWith(".class") && !entry.startsWith("jsp") && handlesTypesNavigator != null) {
                        handlesTypesNavigator.navigateClass(entry, archive);
                    }
                }
            }
        } finally {
            try {
                for (AbstractArchive abstractArchive : webArchivesOfStandardLocations) {
                    abstractArchive.close();
                }
            } catch (IOException ignored) {
            }

        }

    }

    /**
     * Scans WEB-INF/classes and manifest class path archives for servlet, filter, listener,
     * security, managed bean and environment annotations. It then processes the
     * descriptor-declared servlets and filters, wherever they live, for security, managed bean and
     * environment annotations. Failures on single classes are logged and skipped.
     */
    private List<WebAppDescriptor> searchAnnotations() throws IOException, WebAnnotationException {
        ManagedBeanManager managedBeanManager = webModuleDeployer.prepareManagedBeanManager(contextLoader);

        FileArchive rootArchive = webModuleDeployer.getDeploymentRootArchive();

        List<AbstractArchive> webArchivesOfStandardLocations = new ArrayList<AbstractArchive>();

        FileArchive classesArchive = null;
        List<String> enumerationsClasses = new ArrayList<String>();
        List<String> lamdaClasses = new ArrayList<String>();

        if (rootArchive.contains("WEB-INF/classes")) {
            classesArchive = (FileArchive) rootArchive.getEmbeddedArchive("WEB-INF/classes");
            webArchivesOfStandardLocations.add(classesArchive);
        }

        String manifestClassPaths = webModuleDeployer.getManifestClassPaths();
        if (manifestClassPaths != null) {
            List<String> pathList = StringUtil.parseAttributeInManifest(manifestClassPaths);

            for (String path : pathList) {
                AbstractArchive abstractArchive;

                // Manifest paths resolve against the EAR root for EAR modules and against the
                // module root otherwise; unresolved paths are ignored.
                if (webModuleDeployer.isBelongToEAR()) {
                    abstractArchive = webModuleDeployer.getEARDeployer().getDeploymentRootArchive()
                            .getEmbeddedArchive(path);
                } else {
                    abstractArchive = rootArchive.getEmbeddedArchive(path);
                }

                if (abstractArchive != null) {
                    webArchivesOfStandardLocations.add(abstractArchive);
                }
            }
        }

        List<WebAppDescriptor> annotationDescriptors = Collections.emptyList();
        if (!webArchivesOfStandardLocations.isEmpty()) {
            try {
                annotationDescriptors = scanAnnotationsInArchives(webArchivesOfStandardLocations, managedBeanManager);
            } finally {
                // Scanned archives are closed even when the scan throws.
                try {
                    for (AbstractArchive abstractArchive : webArchivesOfStandardLocations) {
                        abstractArchive.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }

        Map<String, ServletDescriptor> servletDescriptors = webAppDesc.getServletDescriptors();
        for (ServletDescriptor servletDesc : servletDescriptors.values()) {
            String servletClass = servletDesc.getServletClass();
            try {
                if (servletClass != null && !servletClass.isEmpty()) {
                    Class cls = contextLoader.loadClass(servletClass);

                    // The web services transport servlet class is skipped entirely.
                    if (cls.getName().equals(
                            "jeus.webservices.jaxws.transport.http.servlet.WSServlet")) //For Jeus WSServlet
                    {
                        continue;
                    }

                    // Classes already processed, for example during the archive scan, are not
                    // processed a second time.
                    if (namingEnvironment.isCheckedClass(cls)) {
                        continue;
                    }

                    executeAnnotationProcessors(cls, null, new WebSecurityAnnotationProcessor(),
                            getManagedBeanAnnotationProcessor(managedBeanManager, cls));
                }
            } catch (Throwable th) {
                if (logger.isLoggable(JeusMessage_WebContainer2._3910_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3910_LEVEL, JeusMessage_WebContainer2._3910, servletClass, th
                            .toString());
                }
            }
        }

        Map<String, FilterDef> filterDefs = webAppDesc.getFilterDefs();
        for (FilterDef filterDef : filterDefs.values()) {
            String filterClass = filterDef.getFilterClass();
            try {
                Class cls = contextLoader.loadClass(filterClass);
                if (namingEnvironment.isCheckedClass(cls)) {
                    continue;
                }
                // Filters get no security processor, only managed bean and environment processing.
                executeAnnotationProcessors(cls, null, null, getManagedBeanAnnotationProcessor(managedBeanManager, cls));
            } catch (Throwable th) {
                if (logger.isLoggable(JeusMessage_WebContainer2._3910_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3910_LEVEL, JeusMessage_WebContainer2._3910, filterClass,
                            th.toString());
                }
            }
        }
        return annotationDescriptors;
    }

    /**
     * Runs managed bean and environment annotation processing on every listener named in
     * descriptors, except the web services context listener and classes already processed;
     * failures are logged per class.
     */
    private void searchAnnotationsForListener() {
        ManagedBeanManager managedBeanManager = webModuleDeployer.prepareManagedBeanManager(contextLoader);

        for (String listenerClass : listenerManager.getAllDescriptorConfiguredListeners()) {
            try {
                Class cls = contextLoader.loadClass(listenerClass);

                if (cls.getName().equals(
                        "jeus.webservices.jaxws.transport.http.servlet.WSServletContextListener")) { //For Jeus WSServlet
                    continue;
                }

                if (namingEnvironment.isCheckedClass(cls)) {
                    continue;
                }
                executeAnnotationProcessors(cls, null, null, getManagedBeanAnnotationProcessor(managedBeanManager, cls));

            } catch (Throwable th) {
                if (logger.isLoggable(JeusMessage_WebContainer2._3910_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3910_LEVEL, JeusMessage_WebContainer2._3910, listenerClass,
                            th.toString());
                }
            }
        }
    }

    /**
     * Runs the CDI scan of the WAR and, when the module is CDI-enabled, processes environment
     * annotations on bean classes that have not yet been checked. When the embedded EJB module is
     * CDI-enabled and the WAR has no bean archive, an empty one is created so both can be merged.
     */
    private void searchAnnotationsForCDIArchive() throws ValidationException {
        webModuleDeployer.cdiArchiveInfo = CDIScanner.scanWar(
                webModuleDeployer.getDeploymentRootArchive(), contextLoader, webModuleDeployer.getInternalUniqueName());

        EJBModuleDeployer embeddedEJB = webModuleDeployer.getEmbeddedEJBModuleDeployer();
        if (embeddedEJB != null &&
                embeddedEJB.isCDIApplication() &&
                webModuleDeployer.cdiArchiveInfo == null) {
            //if embeddedEJB exists and is a CDI application, we must create a empty bean.xml's archive also.

            webModuleDeployer.cdiArchiveInfo = CDIScanner.createEmptyCDIArchiveInfo(
                    webModuleDeployer.getDeploymentRootArchive(), contextLoader, webModuleDeployer.getInternalUniqueName());
        }

        //if cdiArchiveInfo no null, this module will be activated CDI service.
        if (webModuleDeployer.cdiArchiveInfo != null) {
            Class cls = null;

            try {
                List<Class> classesToBeProcessed =
                        webModuleDeployer.cdiArchiveInfo.getClassesToBeProcessed(
                                webModuleDeployer.cdiArchiveInfo.getBeanClasses(), namingEnvironment.getCheckedClassList());

                // A ValidationException stops the loop, and the class being processed at that
                // moment is logged.
                for (Iterator<Class> iterator = classesToBeProcessed.iterator(); iterator.hasNext(); ) {
                    cls = iterator.next();
                    ClassAnnotationReader reader = new ClassAnnotationReader(cls);
                    reader.addAnnotationProcessor(envProcessor);
                    reader.process(true);
                }

                //merge EJB in a CDI application into a CDI module/application
                if (embeddedEJB != null &&
                        embeddedEJB.isCDIApplication()) {
                    CDIArchiveInfo.mergeEjbInAWarArchiveInfo(
                            webModuleDeployer.cdiArchiveInfo, embeddedEJB.getCDIArchiveInfo());
                }

            } catch (ValidationException e) {
                if (cls != null && logger.isLoggable(JeusMessage_WebContainer2._3910_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3910_LEVEL, JeusMessage_WebContainer2._3910, cls.getName(), e
                            .toString());
                }
            }

        }
    }

    private ManagedBeanAnnotationProcessor getManagedBeanAnnotationProcessor(
            ManagedBeanManager managedBeanManager, Class cls) {
        if (managedBeanManager == null) {
            return null;
        }

        ManagedBeanAnnotationProcessor managedBeanAnnotationProcessor = null;
        if (cls.getAnnotation(ManagedBean.class) != null) {
            managedBeanAnnotationProcessor =
                    new ManagedBeanAnnotationProcessor(managedBeanManager);
        }
        return managedBeanAnnotationProcessor;
    }

    /**
     * Builds the path of a lib jar relative to the module root, used as the key in excludedJars
     * and webFragmentLists.
     */
    private String makeRelativeWebLibJarPath(String jarEntry) {
        return DescriptorConstants.WEB_INF_LIB_DIR + File.separator + jarEntry;
    }

    /**
     * Scans for all archives in the specified list in order
     * to find annotations that are defined in <code>WEB-INF/classes</code> and <code>WEB-INF/lib</code>.
     */
    private List<WebAppDescriptor> scanAnnotationsInArchives(List<AbstractArchive> archives, ManagedBeanManager managedBeanManager) throws WebAnnotationException {
        List<WebAppDescriptor> descs = new ArrayList<WebAppDescriptor>();

        // Classes are first checked with bytecode inspection so most are never loaded. Classes
        // whose only relevant annotation is EJB just set hasEjb. Each class declaring a servlet,
        // filter or listener yields its own WebAppDescriptor. A DescriptorException aborts the
        // scan, while any other failure skips the class.
        for (AbstractArchive archive : archives) {

            Enumeration<String> e = archive.entries();
            while (e.hasMoreElements()) {
                String entry = e.nextElement();
                if (entry.endsWith(".class") && !entry.startsWith("jsp")) {
                    try {
                        Set<JavaEEClassAnnotationChecker.CheckerType> visitedAnnotations = checkIfAnnotationProcessingIsNecessary(
                                archive, entry);

                        if (visitedAnnotations.isEmpty()) {
                            continue;
                        }

                        // EJB classes are still processed when they also carry managed bean,
                        // servlet or default Java EE annotations.
                        if (visitedAnnotations.contains(JavaEEClassAnnotationChecker.CheckerType.EJB)) {
                            hasEjb = true;
                            if (!visitedAnnotations.contains(JavaEEClassAnnotationChecker.CheckerType.MANAGEDBEAN) &&
                                    !visitedAnnotations.contains(JavaEEClassAnnotationChecker.CheckerType.SERVLET) &&
                                    !visitedAnnotations.contains(JavaEEClassAnnotationChecker.CheckerType.JAVAEE_DEFAULT)) {
                                continue;
                            }
                        }

                        // The class name comes from the entry path, for example "com/x/A.class"
                        // becomes "com.x.A".
                        String className = entry.substring(0, entry.lastIndexOf(".class")).replace('/', '.');
                        Class clazz = (Class) contextLoader.loadClass(className);
                        assert (clazz != null);

                        assert (namingEnvManager != null);

                        ServletAnnotationProcessor annotationProcessor = new ServletAnnotationProcessor();
                        ManagedBeanAnnotationProcessor managedBeanAnnotationProcessor = null;
                        if (visitedAnnotations.contains(JavaEEClassAnnotationChecker.CheckerType.MANAGEDBEAN)) {
                            managedBeanAnnotationProcessor = new ManagedBeanAnnotationProcessor(managedBeanManager);
                        }

                        // All processors run in a single reader pass; the security info it records
                        // is read back right after for run-as.
                        executeAnnotationProcessors(clazz, annotationProcessor, new WebSecurityAnnotationProcessor(),
                                managedBeanAnnotationProcessor);
                        if (annotationProcessor.getServletName() != null || annotationProcessor.getFilterName() != null
                                || annotationProcessor.getListenerName() != null) {
                            WebAppDescriptor annotationDescriptor = new WebAppDescriptor();
                            descs.add(annotationDescriptor);

                            // annotation processor have something
                            if (annotationProcessor.getServletName() != null) {  // @WebServlet
                                String servletName = annotationProcessor.getServletName();
                                ServletDescriptor servletDescriptor = new ServletDescriptor(annotationDescriptor);

                                servletDescriptor.setServletName(servletName);
                                servletDescriptor.setServletClass(annotationProcessor.getClassName());
                                servletDescriptor.setAsyncSupported(annotationProcessor.isAsyncSupported());
                                // The load-on-startup value is stored as text, for example 1
                                // becomes "1".
                                servletDescriptor.setLoadOnStartUp(String.valueOf(annotationProcessor
                                        .getLoadOnStartup()));
                                servletDescriptor.setRunAs(getRunAsInAnnotation(annotationProcessor.getClassName()));

                                servletDescriptor.setRegistrationType(RegistrationType.ANNOTATION);

                                for (String urlPattern : annotationProcessor.getUrlPatterns()) {
                                    annotationDescriptor.addServletMapping(servletName, urlPattern);
                                }

                                if (annotationProcessor.getServletInitParameters() != null) {
                                    for (WebInitParam webInitParam : annotationProcessor.getServletInitParameters()) {
                                        servletDescriptor.addInitParam(webInitParam.name(), webInitParam.value(), "");
                                    }
                                }

                                annotationDescriptor.addServletDescriptor(servletName, servletDescriptor);
                            }

                            if (annotationProcessor.getFilterName() != null) { // @WebFilter
                                FilterDef filterDef = new FilterDef();
                                filterDef.setFilterName(annotationProcessor.getFilterName());
                                filterDef.setClassName(annotationProcessor.getClassName());
                                filterDef.setAsyncSupported(annotationProcessor.isAsyncSupported());
                                filterDef.setRegistrationType(RegistrationType.ANNOTATION);
                                if (annotationProcessor.getFilterInitParameters() != null) {
                                    for (WebInitParam webInitParam : annotationProcessor.getFilterInitParameters()) {
                                        filterDef.addInitParameter(webInitParam.name(), webInitParam.value());
                                    }
                                }
                                annotationDescriptor.addFilterDef(annotationProcessor.getFilterName(), filterDef);
                                // Servlet-name mappings pass false and URL-pattern mappings pass
                                // true as the third argument.
                                for (String servletName : annotationProcessor.getServletNames()) {
                                    annotationDescriptor.addFilterMapping(annotationProcessor.getFilterName(), servletName,
                                            false, annotationProcessor.getDispatcherTypes());
                                }

                                for (String urlPattern : annotationProcessor.getUrlPatterns()) {
                                    annotationDescriptor.addFilterMapping(annotationProcessor.getFilterName(), urlPattern,
                                            true, annotationProcessor.getDispatcherTypes());
                                }
                            }

                            if (annotationProcessor.getListenerName() != null) {  // @WebListener annotation
                                ListenerDescriptor listenerDescriptor = new ListenerDescriptor();
                                listenerDescriptor.setListenerClass(annotationProcessor.getClassName());
                                listenerDescriptor.setRegistrationType(RegistrationType.ANNOTATION);
                                annotationDescriptor.addListenerDescriptor(listenerDescriptor);
                            }
                        }
                    } catch (Throwable th) {
                        // Descriptor errors are fatal and become WebAnnotationException; every
                        // other error only skips this class.
                        if (th instanceof DescriptorException) {
                            throw new WebAnnotationException(th.getMessage());
                        }

                        if (logger.isLoggable(JeusMessage_WebContainer2._3910_LEVEL)) {
                            logger.log(JeusMessage_WebContainer2._3910_LEVEL, JeusMessage_WebContainer2._3910, entry,
                                    th.toString());
                        }
                    }
                }
            }
        }

        return descs;
    }

    /**
     * Same per-class scan as scanAnnotationsInArchives, but everything found in the archive is
     * added into the single descriptor supplied by the caller, rather than creating one descriptor
     * per class.
     */
    private void scanAnnotationsInArchive(WebModuleDeployer webModuleDeployer, AbstractArchive archive,
                                          ManagedBeanManager managedBeanManager, WebAppDescriptor annotationDescriptor)
            throws WebAnnotationException {

        Enumeration<String> e = archive.entries();
        while (e.hasMoreElements()) {
            String entry = e.nextElement();
            if (entry.endsWith(".class") && !entry.startsWith("jsp")) {
                try {
                    Set<JavaEEClassAnnotationChecker.CheckerType> visitedAnnotations = checkIfAnnotationProcessingIsNecessary(archive, entry);

                    if (visitedAnnotations.isEmpty()) {
                        continue;
                    }

                    if (visitedAnnotations.contains(JavaEEClassAnnotationChecker.CheckerType.EJB)) {
                        hasEjb = true;
                        if (!visitedAnnotations.contains(JavaEEClassAnnotationChecker.CheckerType.MANAGEDBEAN) &&
                                !visitedAnnotations.contains(JavaEEClassAnnotationChecker.CheckerType.SERVLET) &&
                                !visitedAnnotations.contains(JavaEEClassAnnotationChecker.CheckerType.JAVAEE_DEFAULT)) {
                            continue;
                        }
                    }

                    String className = entry.substring(0, entry.lastIndexOf(".class")).replace('/', '.');
                    Class clazz = (Class) contextLoader.loadClass(className);
                    assert (clazz != null);

                    assert (namingEnvManager != null);

                    ServletAnnotationProcessor annotationProcessor = new ServletAnnotationProcessor();
                    ManagedBeanAnnotationProcessor managedBeanAnnotationProcessor = null;
                    if (visitedAnnotations.contains(JavaEEClassAnnotationChecker.CheckerType.MANAGEDBEAN)) {
                        managedBeanAnnotationProcessor = new ManagedBeanAnnotationProcessor(managedBeanManager);
                    }

                    executeAnnotationProcessors(clazz, annotationProcessor, new WebSecurityAnnotationProcessor(),
                            managedBeanAnnotationProcessor);
                    // The three annotation kinds are checked independently, so one class can add a
                    // servlet, a filter and a listener to the same descriptor.
                    if (annotationProcessor.getServletName() != null) { // @WebServlet
                        // annotation processor have something
                        String servletName = annotationProcessor.getServletName();
                        ServletDescriptor servletDescriptor = new ServletDescriptor(annotationDescriptor);

                        servletDescriptor.setServletName(servletName);
                        servletDescriptor.setServletClass(annotationProcessor.getClassName());
                        servletDescriptor.setAsyncSupported(annotationProcessor.isAsyncSupported());
                        servletDescriptor.setLoadOnStartUp(String.valueOf(annotationProcessor
                                .getLoadOnStartup()));
                        servletDescriptor.setRunAs(getRunAsInAnnotation(annotationProcessor.getClassName()));
                        servletDescriptor.setRegistrationType(RegistrationType.ANNOTATION);

                        for (String urlPattern : annotationProcessor.getUrlPatterns()) {
                            annotationDescriptor.addServletMapping(servletName, urlPattern);
                        }

                        if (annotationProcessor.getServletInitParameters() != null) {
                            for (WebInitParam webInitParam : annotationProcessor.getServletInitParameters()) {
                                servletDescriptor.addInitParam(webInitParam.name(), webInitParam.value(), "");
                            }
                        }

                        annotationDescriptor.addServletDescriptor(servletName, servletDescriptor);
                    }

                    if (annotationProcessor.getFilterName() != null) { // @WebFilter
                        FilterDef filterDef = new FilterDef();
                        filterDef.setFilterName(annotationProcessor.getFilterName());
                        filterDef.setClassName(annotationProcessor.getClassName());
                        filterDef.setAsyncSupported(annotationProcessor.isAsyncSupported());
                        filterDef.setRegistrationType(RegistrationType.ANNOTATION);
                        if (annotationProcessor.getFilterInitParameters() != null) {
                            for (WebInitParam webInitParam : annotationProcessor.getFilterInitParameters()) {
                                filterDef.addInitParameter(webInitParam.name(), webInitParam.value());
                            }
                        }
                        annotationDescriptor.addFilterDef(annotationProcessor.getFilterName(), filterDef);
                        for (String servletName : annotationProcessor.getServletNames()) {
                            annotationDescriptor.addFilterMapping(annotationProcessor.getFilterName(), servletName,
                                    false, annotationProcessor.getDispatcherTypes());
                        }

                        for (String urlPattern : annotationProcessor.getUrlPatterns()) {
                            annotationDescriptor.addFilterMapping(annotationProcessor.getFilterName(), urlPattern, true,
                                    annotationProcessor.getDispatcherTypes());
                        }
                    }

                    if (annotationProcessor.getListenerName() != null) { // @WebListener annotation
                        ListenerDescriptor listenerDescriptor = new ListenerDescriptor();
                        listenerDescriptor.setListenerClass(annotationProcessor.getClassName());
                        listenerDescriptor.setRegistrationType(RegistrationType.ANNOTATION);
                        annotationDescriptor.addListenerDescriptor(listenerDescriptor);
                    }

                } catch (Throwable th) {
                    if (th instanceof DescriptorException) {
                        throw new WebAnnotationException(th.getMessage());
                    }

                    if (logger.isLoggable(JeusMessage_WebContainer2._3910_LEVEL)) {
                        logger.log(JeusMessage_WebContainer2._3910_LEVEL, JeusMessage_WebContainer2._3910, entry,
                                th.toString());
                    }
                }
            }
        }
    }

    /**
     * Runs the supplied processors and, for classes not yet checked, environment annotation
     * processing over a class in a single reader pass. Classes the reader reports are marked as
     * checked so later passes skip their environment processing. The class name is recorded, and
     * security info is stored under it when a security processor was given.
     */
    private void executeAnnotationProcessors(Class clazz, ServletAnnotationProcessor servletAnnotationProcessor,
                                             WebSecurityAnnotationProcessor webSecurityAnnotationProcessor,
                                             ManagedBeanAnnotationProcessor managedBeanAnnotationProcessor)
            throws ValidationException {
        ClassAnnotationReader reader = new ClassAnnotationReader(clazz);
        if (servletAnnotationProcessor != null) {
            reader.addAnnotationProcessor(servletAnnotationProcessor);
        }
        if (webSecurityAnnotationProcessor != null) {
            reader.addAnnotationProcessor(webSecurityAnnotationProcessor);
        }
        if (managedBeanAnnotationProcessor != null) {
            reader.addAnnotationProcessor(managedBeanAnnotationProcessor);
        }
        if (!namingEnvironment.isCheckedClass(clazz)) {
            EnvironmentAnnotationProcessor environmentProcessor = new EnvironmentAnnotationProcessor(namingEnvironment);
            reader.addAnnotationProcessor(environmentProcessor);
        }
        // process(true) returns the classes it handled, which become the checked list consulted
        // throughout this class.
        List<Class> classList = reader.process(true);
        if (classList != null && !classList.isEmpty()) {
            namingEnvironment.addCheckedClassList(classList);
        }

        annProcessedClasses.add(clazz.getName());

        if (webSecurityAnnotationProcessor != null) {
            securityAnnotationInfos.put(clazz.getName(), webSecurityAnnotationProcessor.getSecurityInfo());
        }
    }

    /**
     * Reads the class bytes with an ASM ClassReader, without loading the class, and returns which
     * of the servlet, managed bean, EJB and default Java EE annotation groups appear. A missing
     * entry gives an empty set, and the stream is always closed.
     */
    private Set<JavaEEClassAnnotationChecker.CheckerType> checkIfAnnotationProcessingIsNecessary(AbstractArchive moduleHome, String entry)
            throws IOException {
        InputStream is = moduleHome.getEntry(entry);
        if (is == null) {
            return Collections.emptySet();
        }

        try {
            ClassReader cr = new ClassReader(is);
            JavaEEClassAnnotationChecker classVisitor =
                    new JavaEEClassAnnotationChecker(JavaEEClassAnnotationChecker.CheckerType.JAVAEE_DEFAULT,
                            new JavaEEClassAnnotationChecker.CheckerType[]{
                                    JavaEEClassAnnotationChecker.CheckerType.SERVLET,
                                    JavaEEClassAnnotationChecker.CheckerType.MANAGEDBEAN,
                                    JavaEEClassAnnotationChecker.CheckerType.EJB});
            cr.accept(classVisitor, 0);

            return classVisitor.getVisitedCheckerTypes();
        } finally {
            try {
                is.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Copies session timeout, session cookie, tracking modes, MIME mappings and welcome files from
     * one web common descriptor. Timeout and cookie apply only when set, tracking modes and MIME
     * types accumulate, and welcome files are replaced, so the last descriptor applied wins.
     */
    private void configureCommonPartsOfWebXml(SessionDescriptor sessionDesc,
                                              WebCommonDescriptor webCommonDesc) {
        //Set session configuration
        if (webCommonDesc.isSetSessionTimeout()) {
            sessionDesc.setTimeout(webCommonDesc.getSessionTimeout());
        }
        //If session-cookie is set in the descriptor,
        // set it.
        //Do not set null.  Set if not null only.
        if (webCommonDesc.getSessionCookieDescriptor() != null) {
            sessionDesc.setSessionCookieDescriptor(webCommonDesc.getSessionCookieDescriptor());
        }

        //if web-app-desc's tracking-mode ("tracking-mode" element in web.xml) is set,
        //add it
        for (String mode : webCommonDesc.getSessionTrackingModes()) {
            // SessionTrackingMode.valueOf throws IllegalArgumentException for a name that is not
            // an enum constant, such as a misspelled mode.
            sessionDesc.getTrackingModes().add(SessionTrackingMode.valueOf(mode));
        }

        Map<String, String> mimeMappings = webCommonDesc.getMimeMappings();
        if (mimeMappings != null) {
            for (Map.Entry<String, String> entry : mimeMappings.entrySet()) {
                mimeMap.addContentType(entry.getKey(), entry.getValue());
            }
        }

        servletManager.setWelcomeFiles(webCommonDesc.getWelcomeFileList());
    }

    /**
     * Combines the container's common servlets with the module's; a module servlet with the same
     * name replaces the common one, and the LinkedHashMap keeps common entries first.
     */
    private Map<String, ServletDescriptor> getMergedServletDescriptorMap() {
        Map<String, ServletDescriptor> servletDescriptorMap = new LinkedHashMap<String, ServletDescriptor>();
        WebAppDescriptor commonWebAppDesc = virtualHost.getContainerManager().getCommonWebAppDescriptor();

        servletDescriptorMap.putAll(commonWebAppDesc.getServletDescriptors());
        servletDescriptorMap.putAll(webAppDesc.getServletDescriptors());

        return servletDescriptorMap;
    }

    /**
     * Combines servlet mappings the same way. A module entry replaces the whole pattern list of a
     * same-named common servlet, for example common "X" → ["/a"] and module "X" → ["/b"] give
     * ["/b"].
     */
    private Map<String, List<String>> getMergedServletMappings() {
        Map<String, List<String>> servletMappings = new LinkedHashMap<String, List<String>>();
        WebAppDescriptor commonWebAppDesc = virtualHost.getContainerManager().getCommonWebAppDescriptor();

        servletMappings.putAll(commonWebAppDesc.getServletMappings());
        servletMappings.putAll(webAppDesc.getServletMappings());

        return servletMappings;
    }

    /**
     * Registers the module's components: context params, then listeners in the order common, login
     * manager and module, then filters from both descriptors, then all servlets, and finally the
     * resource servlet and JSP mappings.
     */
    private void configureWebApp(WebModuleDeployer webModuleDeployer) throws StartingException {
        //set attribute map
        initParams.putAll(webAppDesc.getContextParamDescriptors());

        WebAppDescriptor commonWebAppDesc = virtualHost.getContainerManager().getCommonWebAppDescriptor();

        listenerManager.addListeners(commonWebAppDesc.getListenerDescriptors());

        if (contextDesc.isUsingJeusLoginManager()) {
            listenerManager.addJeusLoginListener();
        }

        List<ListenerDescriptor> listenerDescs = webAppDesc.getListenerDescriptors();
        listenerManager.addListeners(listenerDescs);
        listenerManager.checkJsfListeners();

        servletManager.initFiltersByDescriptor(
                commonWebAppDesc.getFilterDefs(), commonWebAppDesc.getFilterMappings(),
                webAppDesc.getFilterDefs(), webAppDesc.getFilterMappings());

        Map<String, ServletDescriptor> servletDescriptorMap = getMergedServletDescriptorMap();
        Map<String, List<String>> servletMappings = getMergedServletMappings();

        servletManager.initServletByDescriptorAll(servletDescriptorMap, servletMappings, webModuleDeployer);

        // When a mapping exists under the resource servlet name, its patterns are added once more
        // through addServletMappings with false as the last argument.
        if (servletMappings.containsKey("jeus.servlet.servlets.ResourceServlet")) {
            List<String> urlPatterns = servletMappings.get("jeus.servlet.servlets.ResourceServlet");
            if (urlPatterns != null) {
                servletManager.addServletMappings("jeus.servlet.servlets.ResourceServlet", urlPatterns, false);
            }
        }

        // JSP mappings are added after all descriptor servlets.
        servletManager.addJspMappings();
    }

    /**
     * Gathers every environment reference type from the merged web.xml and processes them into the
     * naming environment. Service refs are included only for descriptors newer than 2.4. An
     * invalid descriptor becomes a CDI DefinitionException when the module or its EAR is a CDI
     * application, and a StartingException otherwise.
     */
    private void initJndiEnvRefsGroup() throws StartingException {
        WebAppDescriptor webAppDesc = getWebAppDesc();
        JndiEnvironmentRefsGroup envRefs = new JndiEnvironmentRefsGroup();

        envRefs.simpleEnvEntryList = webAppDesc.getEnvEntryTypes();
        envRefs.ejbRefList = webAppDesc.getEjbRefTypes();
        envRefs.ejbLocalRefList = webAppDesc.getEjbLocalRefTypes();

        boolean isJaxWsServiceRef = webAppDesc.isMoreThan_2_4();
        if (isJaxWsServiceRef) {
            envRefs.serviceRefList = webAppDesc.getServiceRefTypes();
        }

        envRefs.resourceRefList = webAppDesc.getResourceRefTypes();
        envRefs.resourceEnvRefList = webAppDesc.getResourceEnvRefTypes();
        envRefs.messageDestinationRefList = webAppDesc.getMessageDestinationRefTypes();
        envRefs.persistenceContextRefList = webAppDesc.getPersistenceContextRefTypes();
        envRefs.persistenceUnitRefList = webAppDesc.getPersistenceUnitRefTypes();
        envRefs.postConstructList = webAppDesc.getPostConstructTypes();
        envRefs.preDestroyList = webAppDesc.getPreDestoryTypes();

        envRefs.dataSourceList = webAppDesc.getDataSources();
        envRefs.mailSessionList = webAppDesc.getMailSessions();
        envRefs.jmsConnectionFactoryList = webAppDesc.getJmsConnectionFactoryTypes();
        envRefs.jmsDestinationList = webAppDesc.getJmsDestinationTypes();
        envRefs.connectionFactoryList = webAppDesc.getConnectionFactoryResourceTypes();
        envRefs.administeredObjectList = webAppDesc.getAdministeredObjectTypes();

        EnvironmentDescriptorProcessor envDescProcessor =
                new EnvironmentDescriptorProcessor(namingEnvironment, contextLoader);

        try {
            envDescProcessor.process(envRefs);

        } catch (InvalidDescriptorException e) {

            if (webModuleDeployer.isCDIApplication() ||
                    (webModuleDeployer.isBelongToEAR() && webModuleDeployer.getEARDeployer().isCDIApplication())
                    ) {
                throw new DefinitionException(
                        JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3125), e);
            } else {
                throw new StartingException(
                        JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3125), e);
            }
        }
    }

    /**
     * Builds the vendor mapping of environment references from the context descriptor; service ref
     * mappings follow the same version rule as initJndiEnvRefsGroup.
     */
    private void initEnvironmentContext() {
        JndiEnvironmentMappingGroup mapping = new JndiEnvironmentMappingGroup();
        mapping.setSimpleEnvMapping(contextDesc.getEnvType());
        mapping.setEjbRefMapping(contextDesc.getEjbRefType());
        mapping.setResRefMapping(contextDesc.getResRefType());
        mapping.setResEnvMapping(contextDesc.getResEnvRefType());
        mapping.setMessageDistinationRefMapping(contextDesc.getMessageDestRefType());

        boolean isJaxWsServiceRef = webAppDesc.isMoreThan_2_4();
        if (isJaxWsServiceRef) {
            mapping.setServiceRefMapping(contextDesc.getServiceRefType());
        }

        envContext = new EnvironmentContext(webModuleDeployer, mapping);
    }

    /**
     * Merges each managed bean's naming environment into the module environment, then binds every
     * entry through envContext, so initEnvironmentContext must run first. A duplicate entry is
     * printed and that bean's merge is skipped; any other failure is reported as in
     * initJndiEnvRefsGroup.
     */
    private void bindAllEntries() throws StartingException {
        try {
            for (ManagedBeanInfo managedBeanInfo : webModuleDeployer.getManagedBeanInfoList()) {
                NamingEnvironment env = managedBeanInfo.getNamingEnvironment();
                if (env != null) {
                    try {
                        namingEnvironment.mergeWith(env);
                    } catch (DuplicateEntryException e) {
                        e.printStackTrace();
                    }
                }
            }

            namingEnvManager.bindAllEntries(envContext);
        } catch (Exception e) {

            if (webModuleDeployer.isCDIApplication() ||
                    (webModuleDeployer.isBelongToEAR() && webModuleDeployer.getEARDeployer().isCDIApplication())
                    ) {
                throw new DefinitionException(
                        JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3125), e);
            } else {
                throw new StartingException(
                        JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3126), e);
            }
        }
    }

    //If   context timeout < session manager's timeout
    //     timeout = context timeout
    //else
    //     timeout = session manager timeout
    private void setSessionManagerTimeout(WebSessionManager manager) {
        if (manager == null) {
            return;
        }

        // The context timeout is in minutes, so 30 becomes 1800 seconds.
        int contextTimeoutSec = getSessionTimeoutMin() * 60;
        int managerTimeoutSec = manager.getMaxInactiveInterval();

        // A manager still at Integer.MAX_VALUE gets the context timeout, for example 1800.
        if (managerTimeoutSec == Integer.MAX_VALUE) {
            manager.setMaxInactiveInterval(contextTimeoutSec);
        } else if (isSessionShared() && managerTimeoutSec > 0) {
            if (contextTimeoutSec > 0 && managerTimeoutSec >= contextTimeoutSec) {
                // Session manager lifetime is longer than the session
                // lifetime. This is normal.
                return;
            }
            // If session manager lifetime is shorter than the session lifetime,
            // session manager will terminate before session. Thus, the session
            // manager lifetime should be the same as default context timeout.
            manager.setMaxInactiveInterval(contextTimeoutSec);
        }
    }

    /**
     * Runs a reload under the write lock within the descriptor's reload timeout. The caller's read
     * lock is released first, otherwise the write lock could never be granted to this thread, and
     * it is taken back in finally. A reload that finds the context shut down or its age changed
     * does nothing, because another thread already reloaded.
     */
    private void doReload(boolean hasReadLock) throws StartingException {
        int selfAge = age;
        Long timeOut = contextDesc.getReloadTimeOut();

        LeftTime leftTime = new LeftTime(timeOut);

        WebThread webThread = null;
        Thread thread = Thread.currentThread();
        if (thread instanceof WebThread) {
            webThread = (WebThread) thread;
        }

        try {
            if (hasReadLock) {
                contextAccessSynchronizer.readUnlock();
            }
            if (webThread != null) {
                // Marks the current request thread as the one asking for the reload while it
                // waits.
                webThread.setReloadingRequester(true);
            }
            if (contextAccessSynchronizer.tryWriteLock(leftTime.leftTime())) {
                try {
                    if (shutdown || selfAge != age) {
                        return;
                    }
                    reload(leftTime.check());

                    age++;
                    // Wraps the generation counter to 0 instead of letting it overflow.
                    if (age >= Integer.MAX_VALUE) {
                        age = 0;
                    }
                } finally {
                    contextAccessSynchronizer.writeUnlock();
                }
            } else {
                // Not getting the write lock within the timeout is reported as a failure.
                throw new StartingException(
                        JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3127)
                );
            }
        } catch (InterruptedException e) {
            throw new StartingException(e);
        } finally {
            if (webThread != null) {
                webThread.setReloadingRequester(false);
            }
            if (hasReadLock) {
                contextAccessSynchronizer.readLock();
            }
        }
    }

    /**
     * Performs the reload itself while holding the write lock: back up attributes and prepare
     * session persistence, stop without destroying the session manager or pools, rebuild with
     * init0 and preDistribute2, restore sessions and attributes, then distribute again. The
     * graceful timeout is passed to doStop in whole seconds.
     */
    private void reload(long gracefulTimeout) throws StartingException {
        boolean reloadPersistEnabled = sessionReloadPersistentEnabled();

        try {
            backupAttributesOnReload();

            if (webSessionManager != null) {
                webSessionManager.prepareReloadPersist(reloadPersistEnabled);
            }
        } catch (Throwable t) {
            // Backup failures are printed and do not stop the reload.
            t.printStackTrace();
        }

        doStop(true, (int) (gracefulTimeout / 1000));

        // Reset before init0 so programmatic registration is accepted again while listeners
        // restart.
        contextInitialized = false;

        init0();

        preDistribute2();

        if (webSessionManager != null && reloadPersistEnabled) {
            webSessionManager.performReloadPersist();
        }

        restoreAttributesOnReload();

        distributeInternal(true);
    }

    /**
     * With persistent attributes on, non-container attributes are serialized, and the serialized
     * ones are removed with removal events; prefixes "jeus.servlet", "org.apache.tomcat" and
     * "org.apache.jasper" are never serialized. Without it, every attribute is removed with events
     * and only the temp directory is put back.
     */
    private void backupAttributesOnReload() {
        if (serAttributes != null) {
            Map<String, Object> contextAttributes = new HashMap<String, Object>();
            for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                String key = entry.getKey();
                if (key.startsWith("jeus.servlet")
                        || key.startsWith("org.apache.tomcat")
                        || key.startsWith("org.apache.jasper")) {
                    continue;
                }
                contextAttributes.put(key, entry.getValue());
            }

            // The returned names are the attributes that were actually serialized, and only those
            // are removed here.
            List deserialized = serAttributes.serialize(contextAttributes);
            Iterator iter = deserialized.iterator();
            while (iter.hasNext()) {
                String name = (String) iter.next();
                Object value = attributes.remove(name);
                if (value != null && listenerManager != null) {
                    ServletContextAttributeEvent event = new ServletContextAttributeEvent(this, name, value);
                    listenerManager.fireContextAttributeRemovedEvent(event);
                }
            }
        } else {
            Object file = attributes.get(ServletContext.TEMPDIR);
            removeAttributes();
            attributes.put(ServletContext.TEMPDIR, file);
        }
    }

    /**
     * Puts serialized attributes back, resolving their classes through the new contextLoader, so
     * this must follow init0.
     */
    private void restoreAttributesOnReload() {
        if (serAttributes != null) {
            serAttributes.deserialize(attributes, contextLoader);
        }
    }

    /**
     * Tears down everything init0 and the distribution phases built, under the module loader. A
     * reload keeps the session manager and async pools but deletes the META-INF resource
     * directories. A final stop destroys the session manager and shuts down the pools instead. The
     * class loader is destroyed last.
     */
    private void doStop(boolean reload, int gracefulTimeoutInSec) {
        WebAppContextSwitch.preContextSwitch(contextLoader);
        try {
            webModuleDeployer.unbindManagedBean();

            if (jspMonitor != null) {
                // cancel(true) also interrupts a check that is running at that moment.
                jspMonitorFuture.cancel(true);
                jspMonitor = null;
            }
            if (namingEnvManager != null) {
                try {
                    namingEnvManager.unbindAllEntries();
                } catch (NamingException e) {
                    e.printStackTrace();
                }
            }

            if (namingEnvironment != null) {
                namingEnvironment.clear();
            }
            annProcessedClasses.clear();

            if (!reload && (webSessionManager != null)) {
                // The session manager MBean is unregistered only when the factory reports that it
                // actually destroyed the manager, which may not happen if another context still
                // uses a shared scope.
                if (sessionManagerFactory.destroySessionManager(sessionManagerLifeCycle)) {
                    WebContainerManager webContainerManager = virtualHost.getContainerManager();
                    webContainerManager.unRegisterSessionManagerMBean(webSessionManager, sessionManagerLifeCycle);
                }
                contextSessionConfig = null;
            }

            if (servletManager != null) {
                servletManager.destroy();
            }

            if (listenerManager != null) {
                listenerManager.stop();
            }

            removeAttributes();

            if (embeddedEjbModuleDeployer != null) {
                DeploymentContext context = DeploymentContext.currentContext();
                // Without a deployment context, the EJB undeployment is treated as a user request.
                boolean undeployByUserRequest = true;
                if (context != null) {
                    undeployByUserRequest = context.isUndeploymentByUserRequest();
                }
                try {
                    embeddedEjbModuleDeployer.doUndistribute(undeployByUserRequest, gracefulTimeoutInSec);
                } catch (Exception e) {
                    if (logger.isLoggable(JeusMessage_WebContainer2._3973_LEVEL)) {
                        logger.log(JeusMessage_WebContainer2._3973_LEVEL, JeusMessage_WebContainer2._3973, e);
                    }
                }
            }

            // Only a standalone WAR shuts down its own CDI bootstrap, with contextLoader as the
            // thread context loader for the duration of the call.
            if (!webModuleDeployer.isBelongToEAR() && webModuleDeployer.getWeldBootstrap() != null) {
                ClassLoader oldTCCL = Thread.currentThread().getContextClassLoader();
                try {
                    Thread.currentThread().setContextClassLoader(contextLoader);
                    webModuleDeployer.getWeldBootstrap().shutdown();
                } finally {
                    Thread.currentThread().setContextClassLoader(oldTCCL);
                }
            }

            execContextParamMap.clear();

            securityAnnotationInfos.clear();
            servletSecurityElementMap.clear();
            webModuleStandardArchiveList.clear();
            standardArchiveList.clear();

            programmaticallyAddedManagedBeans.clear();
            declaredRoleNames.clear();

            if (reload) {
                for (FileArchive fileArchive : metainfResourcesArchiveList) {
                    try {
                        List<File> files = FileUtils.deleteDirectoryRecursively(fileArchive.getFile());
                        if (!files.isEmpty() && logger.isLoggable(JeusMessage_WebContainer2._3976_LEVEL)) {
                            StringBuilder builder = new StringBuilder();
                            for (File file : files) {
                                builder.append(file.getAbsolutePath()).append('\n');
                            }

                            logger.log(JeusMessage_WebContainer2._3976_LEVEL, JeusMessage_WebContainer2._3976,
                                    builder.toString());
                        }
                    } catch (IOException e) {
                        if (logger.isLoggable(JeusMessage_WebContainer2._3975_LEVEL)) {
                            logger.log(JeusMessage_WebContainer2._3975_LEVEL, JeusMessage_WebContainer2._3975,
                                    fileArchive.getFile(), e);
                        }
                    }
                }
            } else {
                asyncBackgroundProcessorPool.shutdownNow();
                asyncDispatcherPool.shutdownNow();
            }
            metainfResourcesArchiveList.clear();

            if (contextLoader != null) {
                virtualHost.getContainerManager().getClassLoaderManager().destroyContextLoader(contextLoader);
                contextLoader = null;
            }
        } finally {
            WebAppContextSwitch.postContextSwitch();
        }
    }

    /**
     * Fires a removal event for every attribute when a listener manager exists, then empties the
     * map.
     */
    private void removeAttributes() {

        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            if (listenerManager != null) {
                ServletContextAttributeEvent event =
                        new ServletContextAttributeEvent(this, entry.getKey(), entry.getValue());
                listenerManager.fireContextAttributeRemovedEvent(event);
            }
        }

        attributes.clear();
    }

    /**
     * Rebuilds one servlet from the merged web.xml under the write lock, waiting at most
     * WRITE_LOCK_TIMEOUT. It returns false when the context is shut down and throws when the
     * servlet is not in web.xml or the lock cannot be obtained.
     */
    public boolean restartServlet(String servletName) throws StartingException, InterruptedException {
        if (contextAccessSynchronizer.tryWriteLock(WRITE_LOCK_TIMEOUT)) {
            try {
                if (shutdown) {
                    return false;
                }
                ServletDescriptor servletDesc = webAppDesc.getServletDescriptor(servletName);

                if (servletDesc == null) {
                    throw new StartingException(
                            ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer2._3395, contextName)
                    );
                }

                // The servlet's own pattern list is looked up by name; a servlet with no mappings
                // passes null.
                Map<String, List<String>> servletMappings = webAppDesc.getServletMappings();

                servletManager.initServletByDescriptor(servletName, servletDesc,
                        servletMappings.get(servletName), webModuleDeployer);
            } finally {
                contextAccessSynchronizer.writeUnlock();
            }
        } else {
            throw new StartingException(
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3128, new Object[]{servletName}));
        }
        return true;
    }

    /**
     * Removes a running servlet under the write lock. A lock timeout, shutdown, missing manager or
     * interruption all give false.
     */
    public boolean terminateServlet(String name) {
        try {
            if (!contextAccessSynchronizer.tryWriteLock(WRITE_LOCK_TIMEOUT)) {
                return false;
            }
            try {
                if (shutdown) {
                    return false;
                }
                if (servletManager != null) {
                    return servletManager.terminateServlet(name);
                } else {
                    return false;
                }
            } finally {
                contextAccessSynchronizer.writeUnlock();
            }
        } catch (InterruptedException e) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3168_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3168_LEVEL, JeusMessage_WebContainer2._3168, name, e);
            }
        }
        return false;
    }

    /**
     * DEFAULT VALUE = ""
     */
    public String getContextPath() {
        // Both the root path "/" and a null path report "", while "/shop" is returned unchanged.
        if (contextPath != null && !contextPath.equals("/")) {
            return contextPath;
        } else {
            return "";
        }
    }

    public String getTargetSessionClusterName() {
        return contextDesc.getTargetSessionClusterName();
    }

    public String getServletContextName() {
        // Display name from the merged web.xml, so it is only available after init0.
        return webAppDesc.getDisplayName();
    }

    public Object getAttribute(String name) {
        // Checked first because ConcurrentHashMap.get throws on a null key.
        if (name == null) {
            return null;
        }

        return attributes.get(name);
    }

    public Enumeration<String> getAttributeNames() {
        // Keys from ConcurrentHashMap are weakly consistent: iteration never fails under
        // concurrent change, but it may or may not show those changes.
        return attributes.keys();
    }

    /**
     * Null names are ignored and a null value acts as removeAttribute. Listeners get an added
     * event for a new name and a replaced event carrying the old value otherwise.
     */
    public void setAttribute(String name, Object object) {
        if (name == null) {
            return;
        }
        if (object == null) {
            removeAttribute(name);
            return;
        }

        Object prev = attributes.put(name, object);

        if (listenerManager != null) {
            if (prev == null) {
                ServletContextAttributeEvent e = new ServletContextAttributeEvent(this, name, object);
                listenerManager.fireContextAttributeAddedEvent(e);
            } else {
                ServletContextAttributeEvent e = new ServletContextAttributeEvent(this, name, prev);
                listenerManager.fireContextAttributeReplacedEvent(e);
            }
        }
    }

    public void removeAttribute(String name) {
        if (name == null) {
            return;
        }
        // A removal event fires only when something was actually removed.
        Object o = attributes.remove(name);
        if (o != null && listenerManager != null) {
            ServletContextAttributeEvent e = new ServletContextAttributeEvent(this, name, o);
            listenerManager.fireContextAttributeRemovedEvent(e);
        }
    }

    /**
     * Finds a sibling context by path: "" becomes "/", a relative path gives null, and this
     * context's own path returns this. Other paths are searched in this virtual host, scoped to
     * the same EAR when an index applies, then in the default host.
     */
    public ServletContext getContext(String path) {
        if (path == null) {
            return null;
        }

        if (path.equals("")) {
            path = "/";
        }

        if (!path.startsWith("/")) {
            return null;
        }

        if (contextPath.equals(path)) {
            return this;
        }

        String applicationIndex = webModuleDeployer.isBelongToEAR() ? 
        		webModuleDeployer.getApplicationIndex() : null;

        // An index of "-1" counts as no EAR scope, so the lookup is not restricted to an
        // application.
        if ("-1".equals(applicationIndex)) {
            applicationIndex = null;
        }

        String earName = applicationIndex != null ? webModuleDeployer.getApplicationName() : null;

        // search this virtual host first, then the default host
        Context ctx = virtualHost.getContextByPath(path, null, earName, applicationIndex);

        if (ctx != null) {
            return ctx;
        }

        return virtualHost.getContainerManager()
                .getContextByPathFromDefaultHost(path, null, earName, webModuleDeployer.getApplicationIndex());
    }

    /**
     * The reported specification version is fixed at 3.1 whatever the module declares; see
     * getEffectiveMajorVersion for the declared one.
     */
    public int getMajorVersion() {
        return 3;
    }

    public int getMinorVersion() {
        return 1;
    }

    public String getMimeType(String filename) {
        return mimeMap.getContentTypeFor(filename);
    }

    /**
     * Resolves a path to a file system path. A "file:/" URI gives its path part. Otherwise the
     * path is normalized and tried in order: an existing alias target, the document base, then the
     * first META-INF resource archive containing it. When nothing exists, it returns null and
     * stores the document base candidate in refRealPath[0], or returns that candidate, depending
     * on the flag.
     */
    public String getRealPathInternal(String path, boolean returnNullWhenFileNotFound, String[] refRealPath) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("file:" + "/")) {
            try {
                URI uri = new URI(path);
                return uri.getPath();
            } catch (URISyntaxException e) {
                return null;
            }
        }

        // Normalizing adds a leading slash, so "index.jsp" is looked up as documentBase +
        // "/index.jsp".
        path = normPath(path);

        String realPath = aliasing.getRealPath(path);
        if (realPath == null || !new File(realPath).exists()) {
            File fileInDocRoot = new File(documentBase, path);
            //else if local file
            if (fileInDocRoot.exists()) {
                return fileInDocRoot.getPath();
            }

            if (!metainfResourcesArchiveList.isEmpty()) {
                for (FileArchive fileArchive : metainfResourcesArchiveList) {
                    if (fileArchive.contains(path)) {
                        File fileInArchive = fileArchive.getFile(path);
                        if (fileInArchive != null) {
                            realPath = fileInArchive.getPath();
                            break;
                        }
                    }
                }
            }

            if (realPath == null) {
                if (returnNullWhenFileNotFound) {
                    if (refRealPath != null && refRealPath.length > 0) {
                        refRealPath[0] = fileInDocRoot.getPath();
                    }
                    return null;
                } else {
                    realPath = fileInDocRoot.getPath();
                }
            }
        }
        return realPath;
    }

    /**
     * The document base candidate is returned even when no such file exists.
     */
    public String getRealPath(String path) {
        return getRealPathInternal(path, false, null);
    }

    /**
     * Opens a resource found by getRealPathInternal. A missing resource gives null, and a path
     * that cannot be opened, such as a directory, is logged and also gives null.
     */
    public InputStream getResourceAsStream(String path) {
        if (path == null) {
            return null;
        }

        String realPath = getRealPathInternal(path, true, null);
        if (realPath == null) {
            return null;
        }

        File file = new File(realPath);
        InputStream is = null;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3769_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3769_LEVEL, JeusMessage_WebContainer2._3769, path, e);
            }
        }
        return is;
    }

    /**
     * Only the first match in lookup order is returned: alias, then document base, then META-INF
     * resources.
     */
    public URL getResource(String path) throws MalformedURLException {
        List<URL> resourceURLs = getResourceURLs(path, true);

        if (resourceURLs.isEmpty()) {
            return null;
        }

        return resourceURLs.get(0);
    }

    /**
     * Collects URLs for a resource in lookup order, stopping at the first one when asked. An
     * existing alias target always ends the search. In CTS mode a path without a leading slash
     * throws MalformedURLException. An archive read failure is thrown in first-only mode and
     * logged otherwise.
     */
    private List<URL> getResourceURLs(String path, boolean returnFirstOneOnly) throws MalformedURLException {
        if (path == null) {
            return Collections.emptyList();
        }
        if (JeusProperties.CTS_ENABLED) {
            if (!path.startsWith("/")) {
                throw new MalformedURLException(
                        JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3711));
            }
        }

        path = normPath(path);

        List<URL> urls = new ArrayList<URL>();

        URL url = aliasing.getRealPathAsURL(path);
        if (url != null && new File(url.getFile()).exists()) {
            urls.add(url);
            return urls;
        }
        //else if local file
        String filePath = documentBase + path;
        // The file path is forced to start with a slash, so a document base "docs" with "/a"
        // becomes "/docs/a".
        if (!filePath.startsWith("/")) {
            filePath = "/" + filePath;
        }

        File file = new File(filePath);

        if (file.exists()) {
            urls.add(file.toURI().toURL());
            if (returnFirstOneOnly) {
                return urls;
            }
        }

        if (!metainfResourcesArchiveList.isEmpty()) {
            for (FileArchive fileArchive : metainfResourcesArchiveList) {
                if (fileArchive.contains(path)) {
                    try {
                        URL entryURL = fileArchive.getEntryURL(path);
                        urls.add(entryURL);
                        if (returnFirstOneOnly) {
                            return urls;
                        }
                    } catch (IOException e) {
                        if (returnFirstOneOnly) {
                            MalformedURLException urlException = new MalformedURLException(
                                    JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3765,
                                            new Object[]{fileArchive}));
                            urlException.initCause(e);
                            throw urlException;
                        } else {
                            if (logger.isLoggable(JeusMessage_WebContainer2._3765_LEVEL)) {
                                logger.log(JeusMessage_WebContainer2._3765_LEVEL, JeusMessage_WebContainer2._3765,
                                        fileArchive, e);
                            }
                        }
                    }
                }
            }
        }

        return urls;
    }

    /**
     * Lists the files under a resource directory as paths relative to the context, combining every
     * matching location. A missing resource gives null, and any match that is not a directory
     * makes the whole result empty. The TreeSet returns the paths sorted.
     */
    public Set<String> getResourcePaths(String path) {
        if (path == null) {
            return null;
        }
        List<URL> resourceURLs;
        try {
            resourceURLs = getResourceURLs(path, false);
        } catch (MalformedURLException e) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3767_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3767_LEVEL, JeusMessage_WebContainer2._3767, this, e);
            }
            return null;
        }

        if (resourceURLs.isEmpty()) {
            return null;
        }

        TreeSet<String> set = new TreeSet<String>();

        for (URL url : resourceURLs) {
            String realpath = url.getFile();
            String decodedPath;
            try {
                // The URL path is decoded before the directory check, so "%20" in a file name
                // becomes a space.
                decodedPath = URLDecoder.decode(realpath, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                decodedPath = realpath;
            }
            if (!(new File(decodedPath)).isDirectory()) {
                if (logger.isLoggable(JeusMessage_WebContainer2._3768_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3768_LEVEL, JeusMessage_WebContainer2._3768, path,
                            decodedPath);
                }
                return Collections.emptySet();
            }
            if (!realpath.endsWith("/") && !realpath.endsWith("\\")) {
                realpath += java.io.File.separator;
            }

            if (!path.endsWith("/")) {
                path += "/";
            }

            ArrayList<String> list = new ArrayList<String>();
            FileUtil.listFiles(realpath, list);
            for (String file : list) {
                // Each listed file loses the directory prefix and gets the request path in front,
                // with separators turned into '/'; for example "/web/img/a.png" under "/web/img/"
                // with path "/img" becomes "/img/a.png".
                file = file.substring(realpath.length());
                set.add(path + file.replace(File.separatorChar, '/'));
            }
        }

        return set;
    }

    /**
     * Like getResourcePaths but lists whole subtrees and skips excluded paths. A single
     * non-directory match returns a set holding just the requested path. The exclusion list is
     * modified in place, each entry being prefixed with the real directory.
     */
    public Set<String> getResourcePathsRecursively(String path, List<String> exclusivePathList) {
        if (path == null) {
            return null;
        }
        List<URL> resourceURLs;
        try {
            resourceURLs = getResourceURLs(path, false);
        } catch (MalformedURLException e) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3767_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3767_LEVEL, JeusMessage_WebContainer2._3767, this, e);
            }
            return null;
        }

        if (resourceURLs.isEmpty()) {
            return null;
        }

        TreeSet<String> set = new TreeSet<String>();

        for (URL url : resourceURLs) {
            String realpath = url.getFile();
            if (!(new File(realpath)).isDirectory()) {
                set.add(path);
                return set;
            }
            if (!realpath.endsWith("/") && !realpath.endsWith("\\")) {
                realpath += java.io.File.separator;
            }

            if (!path.endsWith("/")) {
                path += "/";
            }

            ArrayList<String> fileList = new ArrayList<String>();

            if (exclusivePathList == null) {
                exclusivePathList = new ArrayList<String>();
            }

            if (exclusivePathList.size() > 0) {
                String prefixPath = null;
                if (realpath.endsWith("/")) {
                    prefixPath = realpath.substring(0, realpath.length() - 1);
                }

                for (int i = 0; i < exclusivePathList.size(); i++) {
                    exclusivePathList.set(i, prefixPath + exclusivePathList.get(i));
                }
            }

            FileUtil.listFilesRecursively(realpath, fileList, exclusivePathList);

            // The directory itself is dropped from the listing, so only its contents are returned.
            fileList.remove(realpath);

            for (String item : fileList) {
                item = item.substring(realpath.length());
                set.add(path + item.replace(File.separatorChar, '/'));
            }
        }

        return set;
    }

    /**
     * Backslashes become slashes only on Windows, then a leading slash is added; on Windows
     * "a\b.jsp" becomes "/a/b.jsp".
     */
    public static String normPath(String path) {
        if (path.indexOf('\\') >= 0 && OSNAME.contains("window")) {
            path = path.replace('\\', '/');
        }

        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        return path;
    }

    /**
     * Adds a leading slash and returns a dispatcher without checking that anything is mapped at
     * the path.
     */
    public RequestDispatcherImpl getRequestDispatcher(String path) {
        if (path == null) {
            return null;
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return new RequestDispatcherImpl(this, path, null);
    }

    /**
     * Unknown names give null, except "WorkerServlet", the resource servlet name and "default",
     * which get a dispatcher with a null wrapper.
     */
    public RequestDispatcher getNamedDispatcher(String name) {
        if (name == null) {
            return null;
        }
        ServletWrapper wrapper = servletManager.getServletByName(name);

        if (wrapper == null &&
                !name.equals("WorkerServlet") &&
                !name.equals("jeus.servlet.servlets.ResourceServlet") &&
                !name.equals("default")) {
            return null;
        }

        return new RequestDispatcherImpl(this, null, wrapper);
    }

    public String getServerInfo() {
        return SERVLET_ENGINE_INFO;
    }

    public void log(String msg) {
        log(msg, null);
    }

    public void log(String msg, Throwable t) {
        // Messages go only to the application logger, so nothing is written when logger
        // configuration failed.
        if (userLogger != null &&
                userLogger.isLoggable(JeusMessage_WebContainer2._3000_LEVEL)) {
            userLogger.log(JeusMessage_WebContainer2._3000_LEVEL, JeusMessage_WebContainer2._3000, contextName, msg, t);
        }
    }

    public String getInitParameter(String name) {
        return initParams.get(name);
    }

    public Enumeration<String> getInitParameterNames() {
        return Collections.enumeration(initParams.keySet());
    }

    public void log(Exception e, String msg) {
        log(msg, e);
    }

    /**
     * These three legacy servlet lookups always report no servlets.
     */
    public Servlet getServlet(String name) throws ServletException {
        return null;
    }

    public Enumeration<Servlet> getServlets() {
        return Collections.enumeration(Collections.emptyList());
    }

    public Enumeration<String> getServletNames() {
        return Collections.enumeration(Collections.emptyList());
    }

    public String getForcedRequestEncoding() {
        return contextDesc.getForcedRequestEncoding();
    }

    public String getClientOverrideRequestEncoding() {
        return contextDesc.getClientOverrideRequestEncoding();
    }

    public String getDefaultRequestEncoding() {
        return contextDesc.getDefaultRequestEncoding();
    }

    public UrlMappingRequestEncodingMaps getUrlMappingRequestEncodingMaps() {
        return contextDesc.getUrlMappingRequestEncodingMaps();
    }

    public String getForcedResponseEncoding() {
        return contextDesc.getForcedResponseEncoding();
    }

    public String getDefaultResponseEncoding() {
        return contextDesc.getDefaultResponseEncoding();
    }

    /**
     * Non-blocking read lock attempt used to count a request; every success must be paired with
     * decrementAccessCount.
     */
    public boolean tryIncrementAccessCount() {
        return contextAccessSynchronizer.tryReadLock();
    }

    public void incrementAccessCount() {
        contextAccessSynchronizer.readLock();
    }
    
    public void decrementAccessCount() {
        contextAccessSynchronizer.readUnlock();
    }
    
    ContextAccessSynchronizer getContextAccessSynchronizer() {
        return contextAccessSynchronizer;
    }
    
    /**
     * True when no request currently holds the read lock.
     */
    public boolean isUndeployable() {
        return contextAccessSynchronizer.getCurrentAccessCount() == 0;
    }

    public ContextDescriptor getContextDescriptor() {
        return contextDesc;
    }

    public VirtualHost getVirtualHost() {
        return virtualHost;
    }

    public String getContextName() {
        return contextName;
    }

    public final String getBindingName() {
        return webModuleDeployer.getInternalUniqueName();
    }

    public String getDocumentBase() {
        return documentBase;
    }

    public ContextLoader getContextLoader() {
        return contextLoader;
    }

    private boolean isFastDeploy() {
        return webModuleDeployer.isFastDeploy();
    }

    private boolean isKeepGenerated() {
        return webModuleDeployer.isKeepGenerated();
    }

    /**
     * Finds an error page: first by error code, then by the exception's own class, then up its
     * superclasses, stopping before Object. A ServletException with a root cause is retried on
     * that cause without a code. For example, a FileNotFoundException with a page registered only
     * for java.io.IOException is found at the first superclass step.
     */
    public final String getErrorPage(String errorCode, Throwable t) {
        Map<String, String> errorPages = webAppDesc.getWebCommonDescriptor().getErrorPages();

        if (errorPages.isEmpty()) {
            return null;
        }

        if (errorCode != null) {
            String page = errorPages.get(errorCode);

            if (page != null) {
                return page;
            }
        }

        if (t == null) {
            return null;
        }
        Class klass = t.getClass();
        String exceptionClassName = klass.getName();

        String page = errorPages.get(exceptionClassName);

        if (page != null) {
            return page;
        }

        // A plain Throwable has only Object above it, so the superclass walk would find nothing.
        if (exceptionClassName.equals("java.lang.Throwable")) {
            return null;
        }

        while (true) {
            klass = klass.getSuperclass();
            if (klass == null) {
                break;
            }

            exceptionClassName = klass.getName();
            if (exceptionClassName.equals("java.lang.Object")) {
                break;
            }
            page = errorPages.get(exceptionClassName);
            if (page != null) {
                return page;
            }
        }

        // The root cause is searched with a null code, so only class-based pages can match there.
        if (t instanceof ServletException) {
            Throwable t2 = ((ServletException) t).getRootCause();
            if (t2 != null) {
                return getErrorPage(null, t2);
            }
        }
        return null;
    }

    /**
     * @return Returns the enableJSP.
     */
    public boolean enableJSP() {
        return contextDesc.isJspEnable();
    }

    /**
     * @return Returns the jspConfigParams.
     */
    public Map<String, String> getJSPConfig() {
        // Returns the live map, so callers see later reload changes and can also change it.
        return jspConfigParams;
    }

    public Map<String, String> getTaglibConfigs() {
        return webAppDesc.getWebCommonDescriptor().getTagLibs();
    }

    public List<String> getAddedClassPath() {
        return contextDesc.getAddedClassPath();
    }

    public ResourceCache getResourceCache() {
        return null;
    }

    /**
     * @return the maxInstancePoolSize
     */
    public int getMaxInstancePoolSize() {
        return contextDesc.getMaxInstancePoolSize();
    }

    public WebModuleDeployer getDeployer() {
        return webModuleDeployer;
    }

    public WebAppDescriptor getWebAppDesc() {
        return webAppDesc;
    }

    public MapperResult<ExecutionWrapper> getServletByPath(String lookupPath) {
        return servletManager.lookupServlet(lookupPath);
    }

    public ServletWrapper getServletByName(String name) {
        return servletManager.getServletByName(name);
    }

    public String getEncoding(String languageName, String localeFullName) {
        return webAppDesc.getEncoding(languageName, localeFullName);
    }

    public String getPolicyID() {
        // The servlet policy id is the module's internal unique name, the same value as
        // getBindingName.
        return webModuleDeployer.getInternalUniqueName();
    }

    public String getSecurityDomain() {
        // The security domain is reported only when an application policy was given to init.
        if (applicationPolicy != null) {
            return webModuleDeployer.getSecurityDomainName();
        } else {
            return null;
        }
    }

    public boolean isJsfApplication() {
        return isJsfApplication;
    }

    public ContextProperties getContextProperties() {
        return contextProperties;
    }

    public Map<String, Object> getExecutionContextMap() {
        return execContextParamMap;
    }

    public EnvironmentContext getEnvContext() {
        return envContext;
    }

    public Map getServiceEndpointInterfaceMap() {
        // The map is created on first access.
        if (serviceEndpointInterfaceMap == null) {
            serviceEndpointInterfaceMap = new HashMap();
        }
        return serviceEndpointInterfaceMap;
    }

    public NamingEnvManager getNamingEnvManager() {
        return namingEnvManager;
    }

    public ServletManager getServletManager() {
        return servletManager;
    }

    public ListenerManager getListenerManager() {
        return listenerManager;
    }

    // Session related

    public WebSessionManager getWebSessionManager() {
        return webSessionManager;
    }

    public void scavengeSessions(long timeStamp) {
        webSessionManager.scavenge(timeStamp);
    }

    /**
     * Sessions are distributable when the application is clustered, when a specific session
     * cluster is set, or when a domain-wide cluster exists.
     */
    private boolean isSessionDistributable() {
        JEUSDomainDescriptor domainDescriptor = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor();
        SessionClusterDescriptor sessionClusterDescriptor = domainDescriptor.getSessionClusterDescriptor();
        return webModuleDeployer.isClusteredApplication() ||
                sessionClusterName != null ||
                sessionClusterDescriptor.isDomainWideSessionCluster();
    }

    /**
     * Before initSessionDescriptor runs, the answer comes from the schema default of the session
     * config type; the same fallback applies to the getters below.
     */
    public boolean isSessionShared() {
        if (thisSessionConfig != null) {
            return thisSessionConfig.isShared();
        } else {
            return (Boolean) XmlUtils.getDefaultValue(
                    SessionConfigType.class, "shared", Boolean.class);
        }
    }

    /**
     * The value is in minutes; setSessionManagerTimeout multiplies it by 60.
     */
    public int getSessionTimeoutMin() {
        if (thisSessionConfig != null) {
            return thisSessionConfig.getTimeout();
        } else {
            return (Integer) XmlUtils.getDefaultValue(
                    SessionConfigType.class, "timeout", Integer.class);
        }
    }

    public int getMaximumSessionCount() {
        if (thisSessionConfig != null) {
            return thisSessionConfig.getMaximumSessionCount();
        } else {
            return (Integer) XmlUtils.getDefaultValue(
                    SessionConfigType.class, "maxSessionCount", Integer.class);
        }
    }

    private boolean sessionReloadPersistentEnabled() {
        if (thisSessionConfig != null) {
            return thisSessionConfig.isReloadPersistent();
        } else {
            return (Boolean) XmlUtils.getDefaultValue(
                    SessionConfigType.class, "reloadPersistent", Boolean.class);
        }
    }

    public SessionDescriptor getSessionDescriptor() {
        return thisSessionConfig;
    }

    public SessionCookieDescriptor getSessionCookieDescriptor() {
        return mergedSessionCookieDescriptor;
    }

    /**
     * Produces for example "ServletContext[name=web, path=/shop, ctime=...]", adding application
     * time and index when an index is mapped.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder(32);
        builder.append("ServletContext")
                .append("[name=").append(contextName)
                .append(", path=").append(contextPath)
                .append(", ctime=").append(creationTime);
        if (mappedApplicationIndex != null) {
            builder.append(", apptime=").append(webModuleDeployer.getApplicationTime())
                    .append(", index=").append(mappedApplicationIndex);
        }
        builder.append("]");
        return builder.toString();
    }

    public void setBeanDeploymentArchive(BeanDeploymentArchive beanDeploymentArchive) {
        this.beanDeploymentArchive = beanDeploymentArchive;
    }

    public BeanDeploymentArchive getBeanDeploymentArchive() {
        return beanDeploymentArchive;
    }

    public Set<String> getExcludedJars() {
        return excludedJars;
    }

    public void clearStatistic() {
        webRequestStatistic.clear();
    }

    public void updateSuccessfulRequestStatistic(long processingTime) {
        webRequestStatistic.updateSuccessfulRequestStatistic(processingTime);
    }

    public void updateUnsuccessfulRequestStatistic() {
        webRequestStatistic.updateUnsuccessfulRequestStatistic();
    }

    public void updateAsynchronousProcessingCount() {
        webRequestStatistic.incrementAsynchronousProcessingCount();
    }

    public WebRequestStatistic getWebRequestStatistic() {
        return webRequestStatistic;
    }

    public boolean isAttachStacktrace() {
        return contextDesc.isAttachStacktrace();
    }

    //ServletContext3.0
    private void checkStringArgument(String s) {
        if (s == null || s.isEmpty()) {
            throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3141));
        }
    }

    /**
     * Guards programmatic configuration with IllegalStateException. Callers passing false are also
     * rejected when TLD listeners were flagged, and every caller is rejected once the context is
     * initialized.
     */
    private void checkContextStatus(boolean ignoreTldListenerCheck) {
        //3.0
        if (!ignoreTldListenerCheck && needTLDListenersThrowIllegalStateException) {
            throw new IllegalStateException(
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3003, new Object[]{contextName}));
        }

        if (isContextInitialized()) {
            throw new IllegalStateException(
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3004, new Object[]{contextName}));
        }
    }

    /**
     * Throws UnsupportedOperationException only when the current deployment context explicitly
     * marks the listener as unsupported; with no context or no flag the call is allowed.
     */
    private void checkUnsupportedOperation() {
        DeploymentContext deploymentContext = DeploymentContext.currentContext();

        if (deploymentContext != null) {
            Object contextData = deploymentContext.getContextData("jeus.servlet.listener.isSupported");

            if (contextData != null) {
                boolean isSupported = (Boolean) contextData;

                if (!isSupported) {
                    throw new UnsupportedOperationException(
                            JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3860));
                }
            }
        }
    }

    //check annotations existence of added Servlet. If exist annotations, **Initialize them.
    private void processRequiredAnnotationsOfAddedComponent(Class<?> clazz, boolean needSecurityAnnotationProcessing)
            throws ValidationException {

        if (!namingEnvironment.isCheckedClass(clazz)) {
            ManagedBeanManager managedBeanManager = webModuleDeployer.prepareManagedBeanManager(contextLoader);

            WebSecurityAnnotationProcessor securityAnnotationProcessor = null;

            // Web Spec 2.2 Spec
            if (needSecurityAnnotationProcessing) {
                securityAnnotationProcessor = new WebSecurityAnnotationProcessor();
            }

            ManagedBeanAnnotationProcessor managedBeanAnnotationProcessor =
                    getManagedBeanAnnotationProcessor(managedBeanManager, clazz);

            executeAnnotationProcessors(clazz, null, securityAnnotationProcessor, managedBeanAnnotationProcessor);
            ManagedBeanInfo managedBeanInfo = managedBeanManager.initManagedBean(clazz.getName());
            if (managedBeanInfo != null) {
                programmaticallyAddedManagedBeans.add(managedBeanInfo);
            }
        }
    }

    /**
     * Registers a servlet by class name. The class is loaded first to process its annotations and
     * read its run-as role; a load or validation failure is only logged, and registration still
     * proceeds with a null run-as.
     */
    public javax.servlet.ServletRegistration.Dynamic addServlet(String servletName, String className) {
        checkStringArgument(servletName);

        //check context status
        checkContextStatus(false);
        checkUnsupportedOperation();

        String runAs = null;

        if (className != null && !className.isEmpty()) {
            try {
                Class<?> clazz = contextLoader.loadClass(className);
                processRequiredAnnotationsOfAddedComponent(clazz, true);
                runAs = getRunAsInAnnotation(className);
            } catch (ClassNotFoundException e) {
                if (logger.isLoggable(JeusMessage_WebContainer2._3061_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3061_LEVEL, JeusMessage_WebContainer2._3061, className, e);
                }
            } catch (ValidationException e) {
                if (logger.isLoggable(JeusMessage_WebContainer2._3062_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3062_LEVEL, JeusMessage_WebContainer2._3062, className, e);
                }
            }
        }

        return servletManager.initServletProgrammatically(servletName, className, null, runAs, webModuleDeployer);
    }

    /**
     * SingleThreadModel instances are rejected before the state checks. No annotation processing
     * is done for a ready-made instance, so run-as is null.
     */
    public javax.servlet.ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) {
        checkStringArgument(servletName);

        //throw IllegalArgumentException if SingleThreadModel
        if (servlet instanceof SingleThreadModel) {
            throw new IllegalArgumentException(
                    JeusMessageBundles.getMessage(
                            JeusMessage_WebContainer2._3130, new Object[]{SingleThreadModel.class.getName()}));
        }

        checkContextStatus(false);
        checkUnsupportedOperation();

        return servletManager.initServletProgrammatically(servletName, servlet.getClass().getName(), servlet, null,
                webModuleDeployer);
    }

    /**
     * Annotations on the class are processed and supply the run-as role; a validation failure is
     * logged and the servlet is still registered.
     */
    public javax.servlet.ServletRegistration.Dynamic addServlet(String servletName,
                                                                Class<? extends Servlet> servletClass) {
        checkStringArgument(servletName);

        checkContextStatus(false);
        checkUnsupportedOperation();

        String runAs = null;
        String servletClassName = servletClass.getName();

        //Annotations should be taken for attributes if an deployment descriptor doesn't mention.
        try {
            processRequiredAnnotationsOfAddedComponent(servletClass, true);

            //fill runAs from annotation
            runAs = getRunAsInAnnotation(servletClassName);
        } catch (ValidationException e) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3062_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3062_LEVEL, JeusMessage_WebContainer2._3062, servletClassName, e);
            }
        }

        return servletManager.initServletProgrammatically(servletName, servletClassName, null, runAs,
                webModuleDeployer);
    }

    /**
     * Creates a container-managed servlet instance with injection. It has no initialization-state
     * check, and every failure, including from annotation processing, becomes a ServletException.
     */
    public <T extends Servlet> T createServlet(Class<T> clazz) throws ServletException {
        checkUnsupportedOperation();

        String servletClassName = clazz.getName();
        try {
            processRequiredAnnotationsOfAddedComponent(clazz, true);
            T servlet = (T) ContainerManagedInstanceReloader.getManagedInstance(
                    clazz, webModuleDeployer, namingEnvManager, contextLoader);
            return servlet;
        } catch (Throwable t) {
            throw new ServletException(
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3131, new Object[]{servletClassName}), t);
        }
    }

    /**
     * A null name gives null before the operation check is applied.
     */
    public ServletRegistration getServletRegistration(String servletName) {
        if (servletName == null) {
            return null;
        }

        checkUnsupportedOperation();

        return servletManager.getServletRegistration(servletName);
    }

    public Map<String, ? extends ServletRegistration> getServletRegistrations() {
        checkUnsupportedOperation();

        return servletManager.getServletRegistrations();
    }

    /**
     * Filters are processed without security annotations; load or validation failures are logged
     * and the filter is still registered.
     */
    public javax.servlet.FilterRegistration.Dynamic addFilter(String filterName, String className) {
        checkStringArgument(filterName);

        checkContextStatus(false);
        checkUnsupportedOperation();

        if (className != null && !className.isEmpty()) {
            try {
                Class<?> clazz = contextLoader.loadClass(className);
                processRequiredAnnotationsOfAddedComponent(clazz, false);
            } catch (ClassNotFoundException e) {
                if (logger.isLoggable(JeusMessage_WebContainer2._3061_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3061_LEVEL, JeusMessage_WebContainer2._3061, className, e);
                }
            } catch (ValidationException e) {
                if (logger.isLoggable(JeusMessage_WebContainer2._3062_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3062_LEVEL, JeusMessage_WebContainer2._3062, className, e);
                }
            }
        }

        return servletManager.initFilterProgrammatically(filterName, className, null);
    }

    public javax.servlet.FilterRegistration.Dynamic addFilter(String filterName, Filter filter) {
        checkStringArgument(filterName);

        checkContextStatus(false);
        checkUnsupportedOperation();

        // A ready-made filter instance gets no annotation processing.
        return servletManager.initFilterProgrammatically(filterName, filter.getClass().getName(), filter);
    }

    public javax.servlet.FilterRegistration.Dynamic addFilter(String filterName, Class<? extends Filter> filterClass) {
        checkStringArgument(filterName);

        checkContextStatus(false);
        checkUnsupportedOperation();

        //Annotations should be taken for attributes if an deployment descriptor doesn't mention.
        try {
            processRequiredAnnotationsOfAddedComponent(filterClass, false);
        } catch (ValidationException e) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3062_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3062_LEVEL, JeusMessage_WebContainer2._3062,
                        filterClass.getName(), e);
            }
        }

        return servletManager.initFilterProgrammatically(filterName, filterClass.getName(), null);
    }

    /**
     * Creates a container-managed filter instance. Unlike addFilter, annotation processing here
     * runs with the security processor enabled.
     */
    public <T extends Filter> T createFilter(Class<T> clazz) throws ServletException {
        checkUnsupportedOperation();

        try {
            processRequiredAnnotationsOfAddedComponent(clazz, true);
            T filter = (T) ContainerManagedInstanceReloader.getManagedInstance(
                    clazz, webModuleDeployer, namingEnvManager, contextLoader);
            return filter;
        } catch (Throwable t) {
            throw new ServletException(
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3132, new Object[]{clazz.getName()}), t);
        }
    }

    /**
     * A null name gives null before the operation check is applied.
     */
    public FilterRegistration getFilterRegistration(String filterName) {
        if (filterName == null) {
            return null;
        }

        checkUnsupportedOperation();

        return servletManager.getFilterRegistration(filterName);
    }

    public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
        checkUnsupportedOperation();

        return servletManager.getFilterRegistrations();
    }

    /**
     * Listeners pass true to checkContextStatus, so the TLD listener flag does not block them,
     * only initialization does.
     */
    public void addListener(String className) {
        checkStringArgument(className);

        checkContextStatus(true);
        checkUnsupportedOperation();

        try {
            Class<?> clazz = contextLoader.loadClass(className);
            processRequiredAnnotationsOfAddedComponent(clazz, false);
        } catch (ClassNotFoundException e) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3061_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3061_LEVEL, JeusMessage_WebContainer2._3061, className, e);
            }
        } catch (ValidationException e) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3062_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3062_LEVEL, JeusMessage_WebContainer2._3062, className, e);
            }
        }

        listenerManager.addListenerProgrammatically(className, null);
    }

    public void addListener(Class<? extends EventListener> listenerClass) {
        checkContextStatus(true);
        checkUnsupportedOperation();

        //Annotations should be taken for attributes if an deployment descriptor doesn't mention.
        try {
            processRequiredAnnotationsOfAddedComponent(listenerClass, false);
        } catch (ValidationException e) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3062_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3062_LEVEL, JeusMessage_WebContainer2._3062,
                        listenerClass.getName(), e);
            }
        }

        listenerManager.addListenerProgrammatically(listenerClass.getName(), null);
    }

    /**
     * A ready-made listener instance gets no annotation processing.
     */
    public <T extends EventListener> void addListener(T t) {
        checkContextStatus(true);
        checkUnsupportedOperation();

        listenerManager.addListenerProgrammatically(t.getClass().getName(), t);
    }

    /**
     * Creates a managed listener instance, but only for the seven listener interfaces checked
     * below. Any other type throws IllegalArgumentException, and a null class gives null.
     */
    public <T extends EventListener> T createListener(Class<T> clazz) throws ServletException {
        checkUnsupportedOperation();

        if (clazz == null) {
            return null;
        }

        if (!ServletContextListener.class.isAssignableFrom(clazz) &&
                !ServletContextAttributeListener.class.isAssignableFrom(clazz) &&
                !ServletRequestListener.class.isAssignableFrom(clazz) &&
                !ServletRequestAttributeListener.class.isAssignableFrom(clazz) &&
                !HttpSessionAttributeListener.class.isAssignableFrom(clazz) &&
                !HttpSessionIdListener.class.isAssignableFrom(clazz) &&
                !HttpSessionListener.class.isAssignableFrom(clazz)) {
            throw new IllegalArgumentException(
                    JeusMessageBundles.getMessage(
                            JeusMessage_WebContainer2._3114, new Object[]{clazz.getName()}));
        }

        try {
            processRequiredAnnotationsOfAddedComponent(clazz, true);
            T listener = (T) ContainerManagedInstanceReloader.getManagedInstance(
                    clazz, webModuleDeployer, namingEnvManager, contextLoader);
            return listener;
        } catch (Throwable t) {
            throw new ServletException(
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3133, new Object[]{clazz.getName()}), t);
        }
    }

    /**
     * Internal callers such as distributeInternal and getJeusCookiePath go through this method
     * too, so they are subject to the same operation check.
     */
    public SessionCookieConfigImpl getSessionCookieConfig() {
        checkUnsupportedOperation();

        return sessionCookieConfig;
    }

    /**
     * Returns false without changing anything when the name already exists, including names from
     * web.xml context-params.
     */
    public boolean setInitParameter(String name, String value) {
        checkContextStatus(true);
        checkUnsupportedOperation();

        if (initParams.containsKey(name)) {
            return false;
        } else {
            initParams.put(name, value);
            return true;
        }
    }

    public boolean isEnabledSessionTrackingByCookie() {
        return sessionTrackingModes.contains(SessionTrackingMode.COOKIE);
    }

    public boolean isEnabledSessionTrackingByUrlRewriting() {
        return sessionTrackingModes.contains(SessionTrackingMode.URL);
    }

    public boolean isEnabledSessionTrackingBySsl() {
        return sessionTrackingModes.contains(SessionTrackingMode.SSL);
    }

    /**
     * Only COOKIE and URL, alone or together, are accepted. Any set containing SSL throws, with
     * one message when it is combined with another mode and another when it stands alone. An empty
     * set is accepted.
     */
    public void setSessionTrackingModes(Set<SessionTrackingMode> sessionTrackingModes) {
        //Exception conditions

        //java.lang.IllegalStateException
        checkContextStatus(true);
        checkUnsupportedOperation();

        //java.lang.IllegalArgumentException
        if (sessionTrackingModes == null) {
            throw new IllegalArgumentException(
                    JeusMessageBundles.getMessage(
                            JeusMessage_WebContainer2._3134));
        }
        if (sessionTrackingModes.contains(SessionTrackingMode.SSL)) {
            if (sessionTrackingModes.contains(SessionTrackingMode.COOKIE) ||
                    sessionTrackingModes.contains(SessionTrackingMode.URL)) {
                throw new IllegalArgumentException(
                        JeusMessageBundles.getMessage(
                                JeusMessage_WebContainer2._3858));
            }

            throw new IllegalArgumentException(
                    JeusMessageBundles.getMessage(
                            JeusMessage_WebContainer2._3859, new Object[]{JeusVersion.getVersion()}));
        }

        setSessionTrackingModesInternal(sessionTrackingModes);
    }

    /**
     * Replaces the effective modes and logs when cookie tracking is absent.
     */
    private void setSessionTrackingModesInternal(Set<SessionTrackingMode> sessionTrackingModes) {
        if (!sessionTrackingModes.contains(SessionTrackingMode.COOKIE) &&
                logger.isLoggable(JeusMessage_WebContainer5_4._5704_LEVEL)) {
            logger.log(JeusMessage_WebContainer5_4._5704_LEVEL, JeusMessage_WebContainer5_4._5704);
        }

        this.sessionTrackingModes.clear();
        this.sessionTrackingModes.addAll(sessionTrackingModes);
    }

    /**
     * Returns a read-only view of the descriptor's set, so later changes to the descriptor show
     * through.
     */
    public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
        checkUnsupportedOperation();

        return Collections.unmodifiableSet(thisSessionConfig.getTrackingModes());
    }

    public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
        checkUnsupportedOperation();

        return Collections.unmodifiableSet(sessionTrackingModes);
    }

    public WebModuleDeployer getWebModuleDeployer() {
        return webModuleDeployer;
    }

    public EJBModuleDeployer getEmbeddedEjbModuleDeployer() {
        return embeddedEjbModuleDeployer;
    }

    public boolean isWebInfFirst() {
        return contextDesc.isWebinfFirst();
    }

    public boolean isContextInitialized() {
        return contextInitialized;
    }

    public String getSessionCookieName() {
        return sessionCookieConfig.getName();
    }

    public void setNeedTLDListenersThrowIllegalStateException(boolean b) {
        needTLDListenersThrowIllegalStateException = b;
    }

    public ContextLoader getClassLoader() {
        checkUnsupportedOperation();

        return contextLoader;
    }

    public int getEffectiveMajorVersion() {
        checkUnsupportedOperation();

        return webAppDesc.getEffectiveMajorVersion();
    }

    public int getEffectiveMinorVersion() {
        checkUnsupportedOperation();

        return webAppDesc.getEffectiveMinorVersion();
    }

    public JspConfigDescriptorImpl getJspConfigDescriptor() {
        checkUnsupportedOperation();

        return webAppDesc.getJspConfigDescriptor();
    }

    /**
     * Every name is validated before any is added, so ["a", ""] throws and leaves "a" undeclared.
     */
    public void declareRoles(String... roleNames) {
        checkUnsupportedOperation();
        checkContextStatus(true);

        for (String roleName : roleNames) {
            if (roleName == null || roleName.equals("")) {
                throw new IllegalArgumentException(
                        JeusMessageBundles.getMessage(
                                JeusMessage_WebContainer2._3135));
            }
        }

        declaredRoleNames.addAll(Arrays.asList(roleNames));
    }

    public boolean isRoleDeclared(String roleName) {
        return declaredRoleNames.contains(roleName);
    }

    public String getVirtualServerName() {
        checkUnsupportedOperation();

        return virtualHost.getName();
    }

    public void addServletSecurityElement(String urlPattern, ServletSecurityElement constraint) {
        // Called without a state check; entries are consumed by initSecurityEnvironment and
        // cleared in doStop.
        servletSecurityElementMap.put(urlPattern, constraint);
    }

    public WebThreadPoolExecutor getAsyncBackgroundProcessorPool() {
        return asyncBackgroundProcessorPool;
    }

    public WebThreadPoolExecutor getAsyncDispatcherPool() {
        return asyncDispatcherPool;
    }

    public ApplicationState getState() {
        return webModuleDeployer.getState();
    }

    public String getMappedApplicationIndex() {
        return mappedApplicationIndex;
    }

    public int getIndexOfSessionId() {
        return indexOfSessionId;
    }

    public String getCachedSessionCookieName() {
        // Valid only after distributeInternal has run at least once.
        assert cachedSessionCookieName != null;

        return cachedSessionCookieName;
    }

    public List<AbstractArchive> getStandardArchiveList() {
        return standardArchiveList;
    }

    public List<AbstractArchive> getWebModuleStandardArchiveList() {
        return webModuleStandardArchiveList;
    }

    public List<FileArchive> getMetainfResourcesArchiveList() {
        return metainfResourcesArchiveList;
    }

    public RedirectStrategy getRedirectStrategy() {
        return redirectStrategy;
    }

    public boolean isStandardContext() {
        // When this property is on, the session manager is stand-alone, unshared and uses the
        // module's unique scope.
        return contextProperties.FORCE_STANDARD_SESSION_MANAGER.value;
    }

    public void setGracefulUndeployerRef(GracefulUndeployer gracefulUndeployer) {
        contextAccessSynchronizer.setGracefulUndeployer(gracefulUndeployer);
    }

    public boolean isNoSecurityLogin() {
        return noSecurityLogin;
    }

    public Set<String> getAnnotaionProcessedClasses() {
        return annProcessedClasses;
    }

    public boolean isGracefulRedeploymentSupported() {
        // Graceful redeployment is considered supported exactly when the redeployment information
        // carries an application index.
        GracefulRedeploymentInformation gracefulRedeploymentInformation = webModuleDeployer.getGracefulRedeploymentInformation();
        return gracefulRedeploymentInformation.getApplicationIndex() != null;
    }

    public void addAsyncContextList(AsyncContextImpl asyncContext) {
        asyncContextList.put(asyncContext, EMPTY_OBJECT);
    }

    public void removeAsyncContextList(AsyncContextImpl asyncContext) {
        // The containsKey check is an extra lookup; remove on a missing key is harmless either
        // way.
        if (asyncContextList.containsKey(asyncContext)) {
            asyncContextList.remove(asyncContext);
        }
    }

    /**
     * Closes the connections of async contexts that could still be withdrawn from the timeout
     * pool. Those already handled by the timeout side are left to it. The list is cleared before
     * closing, so new registrations are not affected.
     */
    public void cleanUpAsyncContext() {
        List<AsyncContextImpl> destroyCandidateList = new ArrayList<AsyncContextImpl>();
        for (AsyncContextImpl asyncContext : asyncContextList.keySet()) {
            if (asyncContext.removeFromTimeOutThreadPool()) {
                destroyCandidateList.add(asyncContext);
            }
        }

        asyncContextList.clear();
        if (!destroyCandidateList.isEmpty()) {
            for (AsyncContextImpl asyncContext : destroyCandidateList) {
                asyncContext.asyncContextCloseConnection();
            }
        }
    }

    /**
     * Same path as the create methods, minus security processing and exception wrapping.
     */
    Object getManagedInstance(Class<?> clazz) throws Throwable {
        processRequiredAnnotationsOfAddedComponent(clazz, false);
        return ContainerManagedInstanceReloader.getManagedInstance(clazz, webModuleDeployer, namingEnvManager, contextLoader);
    }

    public ContextType getJeusWebDD() {
        return jeusWebDD;
    }

    public ServletContextConfig getContextSessionConfig() {
        return contextSessionConfig;
    }

    public void setWebSocketServerContainerManagementView(ServerContainerManagementView webSocketServerContainerManagementView) {
        this.webSocketServerContainerManagementView = webSocketServerContainerManagementView;
    }

    public ServerContainerManagementView getWebSocketServerContainerManagementView() {
        return webSocketServerContainerManagementView;
    }

    /**
     * Cookie path in priority order: "/" for shared sessions, the programmatic path, the
     * descriptor path, then the context path. An empty result becomes "/", so the root context
     * gives "/" and "/shop" gives "/shop".
     */
    public String getJeusCookiePath() {
        if (isSessionShared()) {
            return "/";
        }

        if (getSessionCookieConfig().isPathSet()) {
            return getSessionCookieConfig().getPath();
        } else {
            String cookiePath = getSessionDescriptor().getSessionCookieDescriptor().getPath();

            if (cookiePath == null) {
                cookiePath = getContextPath();
            }

            if (cookiePath != null && cookiePath.equals("")) {
                cookiePath = "/";
            }

            return cookiePath;
        }
    }

    /**
     * Maps each HTTP listener id to the selector of its transport server; the listener type is
     * compared ignoring case and other listener types are skipped.
     */
    public Map<String, Selector> getHttpListenerSelectors() {
        Map<String, Selector> listenerNameAndPort = new HashMap<String, Selector>();

        Collection<ConnectionDescriptor> connectionDescs =
                virtualHost.getContainerManager().getWebContainerDescriptor().getConnectionDescriptor().values();

        for (ConnectionDescriptor descriptor : connectionDescs) {
            if (descriptor.getListenerType().equalsIgnoreCase("HttpListener")) {
                UnifiedTransportServer unifiedTransportServer =
                        UnifiedTransportServer.getUnifiedTransportServer(descriptor.getServerListenerRefName());

                listenerNameAndPort.put(descriptor.getListenerId(), unifiedTransportServer.getSelector());
            }
        }

        return listenerNameAndPort;
    }
}
