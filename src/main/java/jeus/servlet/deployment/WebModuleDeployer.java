/*
 * Deploys, starts and undeploys one web module, either on its own or inside an enterprise
 * application. distribute1 builds a ContextDescriptor from the extracted module directory and
 * hands it to the web container manager. The later phases (preDistribute2, startWeldBootstrap,
 * postDistribute2, doStart, postStart) work on the Context stored through setContext. During
 * graceful redeployment, the new deployer takes over the representative MBeans from the old one
 * and schedules a WebModuleGracefulUndeployer for it. retiringStateCheckerRef counts in-flight
 * requests so that a retiring module is released only once no requests or sessions remain.
 */
package jeus.servlet.deployment;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.enterprise.inject.spi.BeanManager;

import jeus.cdi.weld.WeldContainer;
import jeus.container.managedbean.ManagedBeanManager;
import jeus.container.namingenv.ApplicationNamingEnvManager;
import jeus.container.namingenv.NamingEnvironment;
import jeus.deploy.JeusDeploymentException;
import jeus.deploy.TargetModuleIDImpl;
import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.archivist.FileArchiveFactory;
import jeus.deploy.archivist.InputJarArchive;
import jeus.deploy.deployer.AbstractDeployer;
import jeus.deploy.deployer.AbstractGracefulRedeploymentHttpSessionListener;
import jeus.deploy.deployer.EARDeployer;
import jeus.deploy.deployer.EJBModuleDeployer;
import jeus.deploy.deployer.GracefulUndeployer;
import jeus.deploy.deployer.ModuleDeployer;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.deploy.deployer.state.ApplicationState;
import jeus.deploy.io.ConfigurationDeploymentDescriptorFile;
import jeus.deploy.io.DeploymentDescriptorFile;
import jeus.deploy.io.DescriptorConstants;
import jeus.deploy.io.WebDeploymentDescriptorFile;
import jeus.deploy.io.runtime.WebRuntimeDDFile;
import jeus.deploy.plan.WebModuleDeploymentPlanApplier;
import jeus.deploy.util.ClassPathProcessor;
import jeus.management.j2ee.DeploymentContext;
import jeus.management.j2ee.DeploymentException;
import jeus.management.j2ee.J2EEDeployedObject;
import jeus.management.j2ee.J2EEDeployedObjectMBean;
import jeus.security.base.Policy;
import jeus.security.container.ear.ApplicationSecurity;
import jeus.security.container.web.ServletSecurity;
import jeus.server.Server;
import jeus.server.jbatch.JeusBatchHelper;
import jeus.service.library.ClassPathEntry;
import jeus.service.library.LibraryNotFoundException;
import jeus.service.library.LibraryRef;
import jeus.service.library.shared.SharedLibraryManager;
import jeus.service.library.shared.SharedLibraryRef;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.deployment.descriptor.ContextDescriptor;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.ServletManager;
import jeus.servlet.engine.VirtualHost;
import jeus.servlet.engine.WebContainer;
import jeus.servlet.engine.WebModuleGracefulRedeploymentHttpSessionListener;
import jeus.servlet.engine.WebModuleGracefulUndeployer;
import jeus.servlet.engine.descriptor.VirtualHostDescriptor;
import jeus.servlet.loader.ContextLoader;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.management.ServletInternalDelegate;
import jeus.servlet.management.WebModuleInternal;
import jeus.servlet.management.WebModuleInternalDelegate;
import jeus.util.file.FileUtils;
import jeus.util.file.ZipUtility;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_JMX;
import jeus.util.pool.WorkItem;
import jeus.xml.binding.j2ee.ApplicationType;
import jeus.xml.binding.j2ee.ModuleType;
import jeus.xml.binding.j2ee.Persistence;
import jeus.xml.binding.j2ee.WebType;
import jeus.xml.binding.jeusDD.DedicatedPoolType;
import jeus.xml.binding.jeusDD.LibraryRefType;

import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.servlet.WeldListener;

/**
 * Deployer for a WAR module that adds servlet-engine, security, CDI, batch, persistence and
 * shared-library handling to the generic module deployment phases.
 */
public class WebModuleDeployer extends ModuleDeployer {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.deployer");

    /**
     * Servlet engine context of this module, null until setContext runs; getClassLoader,
     * isUndeployable and setGracefulUndeployerRef check for null, while most other accessors
     * dereference it directly and so require setContext first.
     */
    private Context                                                                  context;
    /**
     * Key passed to undeployContext; fillBasicInfo sets it to the unique module name and
     * setContext overwrites it with the context's own name.
     */
    private String                                                                   contextName;
    /**
     * context-root taken from the enclosing application descriptor by processSpecificPreparation;
     * fillBasicInfo ranks it second when choosing the context path.
     */
    private String                                                                   contextRoot;

    /**
     * Ensures postDistribute2 forwards to the context at most once, even when it is called again
     * or from several threads.
     */
    private final AtomicBoolean distributed = new AtomicBoolean();

    /**
     * Raw Class-Path attribute of the module manifest, or null when there is no manifest or no
     * such attribute.
     */
    private String    manifestClassPaths;

    /**
     * Set by prepareGracefulUndeployer for the old context; doStart treats a non-null value as a
     * standalone graceful redeployment, and postStart schedules it and then clears it.
     */
    private WebModuleGracefulUndeployer    gracefulUndeployer;

    /**
     * Work item of the scheduled graceful undeployer; undeployInternal takes it with
     * getAndSet(null), so it is cancelled at most once.
     */
    private final AtomicReference<WorkItem> gracefulUndeployerWorkItem = new AtomicReference<>();
    
	/**
	 * Memo flag for hasBeansXml, so the archive is searched only once.
	 */
	private boolean hasBeansXmlChecked;
	private boolean hasBeansXml;

    public WebModuleDeployer(J2EEDeployedObject j2eeDeployedObject) {
        super(j2eeDeployedObject);
    }

    /**
     * First distribution phase, run inside this deployer's deployment context: prepares policy and
     * naming, applies the deployment plan, registers the context with the container, then adds
     * security subjects and the policy. Any failure other than JeusDeploymentException is wrapped
     * with the module name. targetModuleID is built only after the whole sequence succeeds.
     */
    public void distribute1() throws JeusDeploymentException {
        
        isDeployed = true;
        // Paired with popDeploymentContext in the finally block, so the context stack is restored
        // even on failure.
        pushDeploymentContext();
        try {
            String extractedDirPath = deploymentRootArchive.getArchiveUri();

            // The Policy is kept on this deployer because undeployInternal removes the same
            // instance later.
            if (appPolicy == null) {
                appPolicy = new Policy();
            }

            // A standalone module gets its own naming environment; a module inside an EAR shares
            // the EAR's manager, so application-scoped names are common to its modules.
            if (getEARDeployer() == null) {
                NamingEnvironment appNamingEnvironment = new NamingEnvironment();
                appNamingEnvManager = new ApplicationNamingEnvManager(appNamingEnvironment);

                setAppNamingEnvManager(appNamingEnvManager);
            } else {
                appNamingEnvManager = eARDeployer.getAppNamingEnvManager();
            }
            
            if (logger.isLoggable(JeusMessage_WebContainer0._1502_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1502_LEVEL, JeusMessage_WebContainer0._1502, extractedDirPath, moduleUri);
            }

            // Applied before fillBasicInfo, which also receives the applier when it loads the web
            // descriptors.
            if (deploymentPlanApplier != null) {
                deploymentPlanApplier.apply();
            }


            WebContainerManager manager = WebContainer.getInstance().getContainerManager();

            ContextDescriptor ctxDesc = fillBasicInfo(manager, extractedDirPath, null, contextRoot);

            // When the current deployment context reports a graceful redeployment in progress, the
            // container is asked to redeploy gracefully; otherwise it performs a plain deploy.
            if (getDeploymentContext().isGracefulRedeploymentProgressing()) {
                manager.redeployContextGracefully(ctxDesc, appPolicy, applicationClassLoader, this);
            } else {
                manager.deployContext(ctxDesc, appPolicy, applicationClassLoader, this);
            }
            
            String subjectMapId;
            // Inside an EAR, servlet subjects are registered under the EAR's policy id rather than
            // the module's own.
            if (isBelongToEAR()) {
                subjectMapId = getEARDeployer().getPolicyIdForServlet();
            } else {
                subjectMapId = getPolicyIdForServlet();
            }

            ServletSecurity.addServletSubjectsToApp(securityDomainName, subjectMapId, extractedDirPath + File.separator + "WEB-INF");
            // Only a standalone module adds its policy here; undeployInternal removes it under the
            // same condition.
            if (!isBelongToEAR()) {
                assert appPolicy != null;
                ApplicationSecurity.addPolicy(appPolicy, securityDomainName, null, getApplicationIndex());
            }

        } catch (Exception e) {
            // Deployment exceptions are rethrown unchanged so their own message and module data
            // are kept.
            if (e instanceof JeusDeploymentException) {
                throw (JeusDeploymentException) e;
            }
            JeusDeploymentException dex = new JeusDeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1500), e);
            dex.setModuleName(getModuleName());
            throw dex;
        } finally {
        	popDeploymentContext();
        }

        // Reached only when the try block completed without throwing.
        targetModuleID = new TargetModuleIDImpl(j2EEDeployedObject.getObjectName(), Server.getMBeanInstance().getTarget(),
                applicationDeploymentDescription.getApplicationId(), getModuleType());
    }

    /**
     * Runs the context's second-phase preparation, then chooses the batch thread pool: the web
     * module's own batch pool wins and the EAR's is the fallback. For example, a WAR without a
     * pool inside an EAR that defines one uses the EAR pool. A batch executor is created only when
     * the archive contains batch job XML; with no context, nothing is done.
     */
    protected void preDistribute2() throws StartingException {
        if (context != null) {
            context.preDistribute2();
            DedicatedPoolType earThreadPoolType = null;
            EARDeployer earDeployer = eARDeployer;
            if (earDeployer != null) {
                earThreadPoolType = earDeployer.getBatchThreadPoolType();
            }
            DedicatedPoolType webThreadPoolType = context.getJeusWebDD().getBatchThreadPool();
            threadPoolType = (webThreadPoolType != null) ? webThreadPoolType : earThreadPoolType;

            if (JeusBatchHelper.containsJBatchXML(deploymentRootArchive)) {
            	batchExecutorService = JeusBatchHelper.createBatchExecutorService(threadPoolType, getUniqueModuleName(), this);
            }
        }
    }

    /**
     * Starts the Weld container only for a standalone CDI module. The thread's context is switched
     * to the module class loader for the bootstrap and is restored in finally even if startup
     * throws. The resulting BeanManager is then published as a context attribute under
     * BEAN_MANAGER_ATTRIBUTE_NAME.
     */
    public void startWeldBootstrap() {
        if (isCDIApplication() && !isBelongToEAR()) {
            WebAppContextSwitch.preContextSwitch((ContextLoader) getClassLoader());
            try {
            	weldBootstrap = WeldContainer.startCDIContainer(applicationID, getCDIArchiveInfo(), 
            			                                        getClassLoader(), this, getEmbeddedEJBModuleDeployer(), 
            			                                        getInternalUniqueName());
                context.setAttribute(BEAN_MANAGER_ATTRIBUTE_NAME,
                        weldBootstrap.getManager(getBeanDeploymentArchive()));
            } finally {
                WebAppContextSwitch.postContextSwitch();
            }
        }
    }

    /**
     * The compareAndSet means that only the first caller forwards to the context.
     */
    protected void postDistribute2() throws StartingException {
        if (context != null && distributed.compareAndSet(false, true)) {
            context.postDistribute2();
        }
    }

    /**
     * Starts the embedded EJB module first, inside its own deployment context. If this start
     * replaces an earlier deployment, it then moves the representative MBeans over to this module.
     * A standalone module finds its predecessor through gracefulUndeployer; a module in an EAR
     * looks up the old EAR's deployer for the same module URI.
     */
    public void doStart() {
        EJBModuleDeployer embeddedEJBModuleDeployer = getEmbeddedEJBModuleDeployer();
        if (embeddedEJBModuleDeployer != null) {        	
        	embeddedEJBModuleDeployer.pushDeploymentContext();
        	try {        	
                embeddedEJBModuleDeployer.doStart();
        	} finally {
        		embeddedEJBModuleDeployer.popDeploymentContext();
        	}
        }

        if (gracefulUndeployer != null) {
            // The module-level representative MBean is repointed before the servlet-level ones, so
            // both refer to the new module.
            changeRepresentativeMBeanReference(getJ2EEDeployedObject());

            
            WebModuleDeployer OldWebModuleDeployer = (WebModuleDeployer) gracefulUndeployer.getOldDeployer();
            ServletManager servletManagerOfOldApp = OldWebModuleDeployer.getContext().getServletManager();
            Map<String, ServletInternalDelegate> representativeServletMBeansFromOld =
                                                 servletManagerOfOldApp.getRepresentativeServletMBeans();
            // A null map means the old module exposed no representative servlet MBeans, so there
            // is nothing to carry over.
            if (representativeServletMBeansFromOld != null) {
                getContext().getServletManager().updateAllRepresentiveServletMBeans(representativeServletMBeansFromOld);
            }
            
        } else {
            EARDeployer earDeployter = getEARDeployer();
            if (earDeployter != null) {
                // This path applies only when the whole EAR is being redeployed gracefully and the
                // old EAR had a web module at the same URI.
                GracefulUndeployer earGracefulUndeployer = getEARDeployer().getGracefulUndeployer();
                if (earGracefulUndeployer != null) {
                    EARDeployer oldEARDeployer = (EARDeployer) earGracefulUndeployer.getOldDeployer();
                    if (oldEARDeployer != null) {
                        WebModuleDeployer oldWebModuleDeployer =
                                           (WebModuleDeployer) oldEARDeployer.getModuleDeployer(moduleUri);
                        if (oldWebModuleDeployer != null) {
                            changeRepresentativeMBeanReference(getJ2EEDeployedObject());

                            ServletManager servletManagerOfOldApp =
                                           oldWebModuleDeployer.getContext().getServletManager();
                            Map<String, ServletInternalDelegate> representativeServletMBeansFromOld
                                = servletManagerOfOldApp.getRepresentativeServletMBeans();
                            if (representativeServletMBeansFromOld != null) {
                                getContext().getServletManager()
                                            .updateAllRepresentiveServletMBeans(representativeServletMBeansFromOld);
                            }
                        }
                    }
                }

            }
        }

        if (logger.isLoggable(JeusMessage_WebContainer2._3484_LEVEL)) {
            logger.log(JeusMessage_WebContainer2._3484_LEVEL, JeusMessage_WebContainer2._3484, context);
        }

    }

    /**
     * When graceful redeployment is supported, the virtual host is told to start the newly
     * distributed context at its path. For a standalone graceful redeployment, the old deployer is
     * then marked RETIRING and its undeployer is scheduled on deployPool. The work item is
     * recorded on both deployers, so undeploying either one cancels it.
     */
    protected void postStart() {

        if (gracefulRedeploymentInformation.isGracefulRedeploymentSupported()) {
            VirtualHost virtualHost = context.getVirtualHost();
            virtualHost.startGracefullyDistributedContext(context.getContextDescriptor().getContextPath());
        }

        if (gracefulUndeployer != null) {
            AbstractDeployer oldDeployer = gracefulUndeployer.getOldDeployer();
            // Set to RETIRING before scheduling, which keeps isRetiringModuleServicable accepting
            // requests for the old module while they drain.
            oldDeployer.setState(ApplicationState.RETIRING);
            WorkItem workItem = deployPool.schedule(gracefulUndeployer);
            setGracefulUndeployerWorkItem(workItem);
            oldDeployer.setGracefulUndeployerWorkItem(workItem);
            gracefulUndeployer.notifyReady();

            // Cleared so that a later doStart or postStart does not take the redeployment path a
            // second time.
            gracefulUndeployer = null;
        }
    }

    /**
     * Repoints the representative MBean at the given real MBean; does nothing when there is no
     * representative MBean. The casts require both to be web-module management types.
     */
    protected void changeRepresentativeMBeanReference(J2EEDeployedObjectMBean realMBeanRef) {
        if (representativeMBean != null) {
            ((WebModuleInternalDelegate) representativeMBean).setRealMBeanReference((WebModuleInternal) realMBeanRef);
        }
    }

    /**
     * Only when a representative MBean exists, the servlet manager restores its servlet MBean
     * references.
     */
    protected void rollbackComponentRepresentativeMBeanReferences() {
        if (representativeMBean != null) {
        	context.getServletManager().rollbackComponentRepresentativeMBeanReferences();
        }
    }

    protected void preStop() {
    }

    @Override
    protected void postStop() throws Exception {
        // The superclass stop work is done before the stop is logged.
        super.postStop();
        if (logger.isLoggable(JeusMessage_WebContainer2._3485_LEVEL)) {
            logger.log(JeusMessage_WebContainer2._3485_LEVEL, JeusMessage_WebContainer2._3485, context);
        }
    }

    /**
     * Cancels any pending graceful undeploy work, then asks the container to undeploy the context,
     * waiting up to gracefulTimeMillis. The finally block removes the standalone policy and the
     * servlet subjects even when undeployContext throws. A policy removal failure is only logged,
     * so subject removal still runs. With no context, only the log and the cancel happen.
     */
    protected void undeployInternal(long gracefulTimeMillis) throws Exception {
        if (logger.isLoggable(JeusMessage_WebContainer0._1501_LEVEL)) {
            logger.log(JeusMessage_WebContainer0._1501_LEVEL, JeusMessage_WebContainer0._1501, contextName);
        }
        
    	// getAndSet(null) means concurrent or repeated calls cancel the work item at most once.
    	WorkItem workItem = gracefulUndeployerWorkItem.getAndSet(null);
        if (workItem != null) {
        	workItem.cancel();
        }

        if (context != null) {
            try {

                WebContainerManager manager = WebContainer.getInstance().getContainerManager();
                manager.undeployContext(contextName, context.getMappedApplicationIndex(), gracefulTimeMillis);
            } finally {

                if (!isBelongToEAR() && appPolicy != null) {
                    try {
                        ApplicationSecurity.removePolicy(appPolicy, securityDomainName, getApplicationIndex());
                    } catch (Throwable ex) {
                        if (logger.isLoggable(JeusMessage_WebContainer0._1514_LEVEL)) {
                            logger.log(JeusMessage_WebContainer0._1514_LEVEL, JeusMessage_WebContainer0._1514, appPolicy, ex);
                        }
                    }
                }
                ServletSecurity.removeServletSubjectsFromApp(securityDomainName, getModuleName());
            }

            if (logger.isLoggable(JeusMessage_WebContainer0._1504_LEVEL)) {
                StringBuilder msg = new StringBuilder(contextName);
                // Application time and index are added to the log only when the context is mapped
                // to an application index.
                if (context.getMappedApplicationIndex() != null) {
                    msg.append(", ").append(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1511)).append("=")
                       .append(context.getWebModuleDeployer().getApplicationTime());
                    msg.append(", ").append(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1512)).append("=")
                       .append(context.getMappedApplicationIndex());
                }
                logger.log(JeusMessage_WebContainer0._1504_LEVEL, JeusMessage_WebContainer0._1504, msg.toString());
            }
        }
    }

    @Override
    public JeusModuleType getModuleType() {
        return JeusModuleType.WAR;
    }

    public ClassLoader getClassLoader() {
        // Null before setContext; otherwise the context's own class loader.
        return context == null ? null : context.getContextLoader();
    }

    /**
     * Requires setContext to have run.
     */
    public NamingEnvironment getNamingEnvironment() {
        return context.getNamingEnvManager().getNamingEnvironment();
    }

    public List<String> getRequestInfo() {
        return context.getServletManager().getRequestServletUrl();
    }

    /**
     * Reads the standard web descriptor and the runtime descriptor from the module path as
     * strings, for use by the deployment plan.
     */
    public void setDeploymentPlanWithXML(String modulePath) throws IOException {
        DeploymentDescriptorFile standardDD = new WebDeploymentDescriptorFile();
        ConfigurationDeploymentDescriptorFile jeusDD = new WebRuntimeDDFile(null);

        setJ2EEDDString(standardDD.getDescriptorString(modulePath));
        setJeusDeploymentPlan(jeusDD.getDescriptorString(modulePath));
    }

    @Override
    public EJBModuleDeployer getEmbeddedEJBModuleDeployer() {
        // Requires setContext to have run; the value is null when the WAR has no embedded EJB
        // module.
        return context.getEmbeddedEjbModuleDeployer();
    }

    /**
     * Also records the context name and passes the context to the management object, whose cast
     * requires it to be a WebModuleInternal.
     */
    public void setContext(Context context) {
        this.context = context;
        contextName = context.getContextName();
        ((WebModuleInternal) j2EEDeployedObject).setContext(context);
    }

    /**
     * Bean JNDI names resolve only through the embedded EJB module; without one the result is
     * null.
     */
    protected String getBeanJndiName(String beanName, String beanInterface, Boolean isRemote) {
        if (getEmbeddedEJBModuleDeployer() != null) {
            return getEmbeddedEJBModuleDeployer().getBeanJndiName(beanName, beanInterface, isRemote);
        }
        return null;
    }

    /**
     * Scans WEB-INF/classes and then every .jar directly inside WEB-INF/lib for a persistence
     * descriptor, registering each under its module-relative location. loadPersistenceUnits runs
     * only after both scans. Each IOException is wrapped in DeploymentException, while errors from
     * closing an archive are ignored.
     */
    public void initPersistenceUnits() throws DeploymentException {
        Persistence puDescriptor = null;

        AbstractArchive classesArchive = null;
        try {
            if (deploymentRootArchive.contains("WEB-INF/classes")) {
                classesArchive = deploymentRootArchive.getEmbeddedArchive("WEB-INF/classes");
                puDescriptor = getPersistenceDescriptor(classesArchive);
                if (puDescriptor != null) {
                    if (logger.isLoggable(JeusMessage_JMX.JMX_133_LEVEL)) {
                        logger.log(JeusMessage_JMX.JMX_133_LEVEL, JeusMessage_JMX.JMX_133, "WEB-INF/classes");
                    }
                    addPersistenceUnits("WEB-INF/classes", puDescriptor);
                }
            }
        } catch (IOException ex) {
            throw new DeploymentException(ex);
        } finally {
            if (classesArchive != null) {
                try {
                    classesArchive.close();
                } catch (IOException e) {
                }
            }
        }

        FileArchive libArchive = null;
        try {
            if (deploymentRootArchive.contains(DescriptorConstants.WEB_INF_LIB_DIR)) {
                // The cast requires WEB-INF/lib to be an extracted directory, because its File is
                // listed.
                libArchive = (FileArchive) deploymentRootArchive.getEmbeddedArchive(DescriptorConstants.WEB_INF_LIB_DIR);
                File f = libArchive.getFile();
                // list() returns only direct children, so jars in subdirectories and non-jar files
                // are not examined.
                for (String entry : f.list()) {
                    if (entry.endsWith(".jar")) {
                        AbstractArchive jarArchive = libArchive.getEmbeddedArchive(entry);
                        try {
                            puDescriptor = getPersistenceDescriptor(jarArchive);
                            if (puDescriptor != null) {
                                String uri = DescriptorConstants.WEB_INF_LIB_DIR + File.separator + entry;
                                if (logger.isLoggable(JeusMessage_JMX.JMX_133_LEVEL)) {
                                    logger.log(JeusMessage_JMX.JMX_133_LEVEL, JeusMessage_JMX.JMX_133, uri);
                                }
                                addPersistenceUnits(uri, puDescriptor);
                            }
                        } finally {
                            // Each jar archive is closed even when reading its descriptor fails.
                            jarArchive.close();
                        }
                    }
                }
                libArchive.close();
            }
        } catch (IOException ex) {
            throw new DeploymentException(ex);
        } finally {
            if (libArchive != null) {
                try {
                    libArchive.close();
                } catch (IOException e) {
                }
            }
        }

        loadPersistenceUnits();
    }

    public String getManifestClassPaths() {
        return manifestClassPaths;
    }

    public void setBeanDeploymentArchive(BeanDeploymentArchive bda) {
        context.setBeanDeploymentArchive(bda);
    }

    public BeanDeploymentArchive getBeanDeploymentArchive() {
        return context.getBeanDeploymentArchive();
    }

    /**
     * Looks in the application descriptor held by the current deployment context for the first web
     * module whose web-uri equals this module URI, and takes its context-root. If none matches,
     * contextRoot stays unchanged.
     */
    protected void processSpecificPreparation() {
        DeploymentContext deploymentContext = DeploymentContext.currentContext();
        assert deploymentContext != null;
        ApplicationType applicationDescriptor =
                        (ApplicationType) deploymentContext.getContextData(ApplicationType.class.getName());

        List<ModuleType> moduleTypeList = applicationDescriptor.getModule();
        for (ModuleType mt : moduleTypeList) {
            WebType web = mt.getWeb();
            if (web != null && web.getWebUri().getValue().equals(getModuleUri())) {
                contextRoot = web.getContextRoot().getValue();
                break;
            }
        }
    }

    /**
     * Admits a request only while the module is RUNNING or RETIRING and the checker is not
     * stopping. The count goes up through a CAS loop: for example, with a count of 2 a checker
     * holding 3 is swapped in, and the loop retries if another thread changed it first. If the
     * context then refuses the request, the increment is undone.
     */
    public boolean isRetiringModuleServicable(HttpServletRequestImpl requestImpl) {
        ApplicationState currentState = getState();

        if (currentState != ApplicationState.RUNNING && currentState != ApplicationState.RETIRING) {
            return false;
        }

        // Lock-free increment of the in-flight request count, refused once the module is stopping
        RetiringStateChecker newChecker = new RetiringStateChecker(false);
        RetiringStateChecker currentChecker;
        do {
            currentChecker = retiringStateCheckerRef.get();

            if (currentChecker.isStopping) {
                return false;
            }

            // newChecker is not yet visible to other threads, so it can be reused on each retry.
            newChecker.setAccessCountOnRetiring(currentChecker.accessCountOnRetiring + 1);
        } while (!retiringStateCheckerRef.compareAndSet(currentChecker, newChecker));

        boolean result = context.tryIncrementAccessCount();
        if (result) {
            // Marks the request so that its retiring count can be decremented once it finishes.
            requestImpl.setHasRetiringStateCheckerAccess(true);
        } else {
            decrementRetiringStateCheckerAccessCount();
        }

        return result;
    }

	/**
	 * Lowers the in-flight count by one through the same CAS loop, stopping at zero. A stopping
	 * checker is only installed when the count is zero, so this never replaces a stopping checker
	 * with a non-stopping one.
	 */
	public void decrementRetiringStateCheckerAccessCount() {
		RetiringStateChecker newChecker = new RetiringStateChecker(false);
        RetiringStateChecker currentChecker;
        do {
           currentChecker = retiringStateCheckerRef.get();
           if (currentChecker.accessCountOnRetiring <= 0) {
              return;
           } else {          
              newChecker.setAccessCountOnRetiring(currentChecker.accessCountOnRetiring - 1);
           }
        } while (!retiringStateCheckerRef.compareAndSet(currentChecker, newChecker));		
	}

    protected boolean isUndeployable() {
        // With no context there is nothing to drain, so undeploy may go ahead.
        if (context == null) {
            return true;
        }
        return context.isUndeployable();
    }

    public boolean isOldUndeployable() {
        return isOldUndeployable(null);
    }

    /**
     * Returns true only when the context is undeployable, no admitted requests remain and no
     * sessions are live, and the checker is then swapped for a stopping one. After that swap,
     * isRetiringModuleServicable refuses every new request. If a request slips in between the read
     * and the swap, the CAS fails and the result is false.
     */
    public boolean isOldUndeployable(boolean[] sessionExists) {
    	if (context.isUndeployable()) {
    		AbstractGracefulRedeploymentHttpSessionListener gracefulRedeploymentHttpSessionListener =
    				getGracefulRedeploymentHttpSessionListener();

    		RetiringStateChecker currentChecker = retiringStateCheckerRef.get();
    		if (currentChecker.accessCountOnRetiring > 0) {
    			return false;
    		}

    		if (gracefulRedeploymentHttpSessionListener.getCurrentSessionCount() > 0) {
    			// Tells the caller that live sessions, rather than requests, are holding the
    			// module.
    			if (sessionExists != null)
    				sessionExists[0] = true;
    			return false;
    		}

    		if (retiringStateCheckerRef.compareAndSet(currentChecker, new RetiringStateChecker(true))) {
    			return true;
    		}
    	}

        return false;
    }

    protected void setGracefulUndeployerRef(GracefulUndeployer gracefulUndeployer) {
        // Does nothing before a context exists.
        if (context == null) {
            return;
        }
        context.setGracefulUndeployerRef(gracefulUndeployer);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Loads the descriptors against the first target virtual host and names the context after the
     * unique module name. It chooses the context path in this order: explicit deployment path,
     * then application context-root, then descriptor path, then module name. A missing leading
     * slash is added, so a module name of shop gives /shop. The manifest Class-Path is also read
     * from the extracted directory.
     */
    private ContextDescriptor fillBasicInfo(WebContainerManager manager, String extractedDirPath, String jeusDDPath,
            String contextRoot) throws Exception {
        WarFile warFile = new WarFile(extractedDirPath, jeusDDPath);

        String targetVirtualHostName = getApplicationDeploymentDescription().getVirtualHostName();

        List<VirtualHostDescriptor> targetVirtualHostDescritors = manager.getTargetVirtualHostDescritors(targetVirtualHostName);

        // The manager must return at least one host; only the first is used to load the
        // descriptors.
        assert !targetVirtualHostDescritors.isEmpty();

        ContextDescriptor contextDescriptor = warFile.loadWebDescriptors(targetVirtualHostDescritors.get(0),
                deploymentPlanApplier);
        contextDescriptor.setContextName(getUniqueModuleName());
        contextDescriptor.setDocumentBase(extractedDirPath);

        contextName = contextDescriptor.getContextName();

        String contextPath;

        if (applicationDeploymentDescription.getContextPath() != null) {
            contextPath = applicationDeploymentDescription.getContextPath();
        } else if (contextRoot != null) {
            contextPath = contextRoot;
        } else if (contextDescriptor.getContextPath() != null) {
            contextPath = contextDescriptor.getContextPath();
        } else {
            contextPath = getModuleName();
        }

    	if (!contextPath.startsWith("/")) {
    		contextPath = "/" + contextPath;
    	}
        contextPath = contextPath.trim();
        contextDescriptor.setContextPath(contextPath);
        // The deployment description can switch on the Node Java context, but cannot switch it off
        // when the descriptor enables it.
        contextDescriptor.setNodeJavaContext(
             applicationDeploymentDescription.isNodeJavaContext()? true : contextDescriptor.isNodeJavaContext());

        FileArchive fileArchive = new FileArchive(extractedDirPath);
        Manifest manifest = fileArchive.getManifest();
        if (manifest != null) {
            Attributes attribs = manifest.getMainAttributes();
            manifestClassPaths = attribs.getValue(Attributes.Name.CLASS_PATH);
        }


        return contextDescriptor;
    }

    /**
     * Must run before doStart and postStart for them to take the standalone redeployment path; the
     * old context is wrapped with the configured old-application undeployment timeout.
     */
    public void prepareGracefulUndeployer(Context oldContext) {
        gracefulUndeployer =
                           new WebModuleGracefulUndeployer(oldContext, applicationDeploymentDescription.getOldApplicationUndeploymentTimeout());
    }

    @Override
    public void setGracefulUndeployerWorkItem(WorkItem gracefulUndeployerWorkItem) {
        this.gracefulUndeployerWorkItem.set(gracefulUndeployerWorkItem);
    }

    /**
     * Looks for beans.xml under WEB-INF or WEB-INF/classes/META-INF and caches the result. If both
     * exist, it throws without setting the flag, so each later call throws again.
     */
    public boolean hasBeansXml() throws DeploymentException, IOException {
        if (!hasBeansXmlChecked) {
            boolean exist1 = deploymentRootArchive.contains("WEB-INF/beans.xml");
            boolean exist2 = deploymentRootArchive.contains("WEB-INF/classes/META-INF/beans.xml");
            if (exist1 && exist2) {
                throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1506, new Object[] { "WEB-INF/beans.xml",
                        "WEB-INF/classes/META-INF/beans.xml" }));
            }
            hasBeansXml = exist1 || exist2;

            hasBeansXmlChecked = true;
        }
        return hasBeansXml;
    }

    /**
     * Extracts only the META-INF/resources entries of a WEB-INF/lib jar into the generation
     * directory. The target is WEB-INF/lib followed by the jar's extract directory name with "__"
     * appended. An archive over the extracted META-INF/resources directory is added to the list.
     * If the directory cannot be created, this logs and returns without adding anything.
     */
    public void extractMetainfResourcesToGeneratedDirectory(InputJarArchive webinfLib,
            List<FileArchive> metainfResourcesArchiveList) throws IOException {
        File generationDirectory = getGenerationDirectory();

        String fileNameFromPath = FileUtils.getFileNameFromPath(webinfLib.getArchiveUri());
        String childPath = DescriptorConstants.WEB_INF_LIB_DIR + File.separator + FileUtils.getExtractDirName(fileNameFromPath) + "__";
        File targetDirFile = new File(generationDirectory, childPath);

        if (!targetDirFile.exists()) {
            if (!targetDirFile.mkdirs()) {
                if (logger.isLoggable(JeusMessage_WebContainer0._1505_LEVEL)) {
                    logger.log(JeusMessage_WebContainer0._1505_LEVEL, JeusMessage_WebContainer0._1505, targetDirFile, webinfLib);
                }
                return;
            }
        }


        ZipUtility.expressZipFile(new File(webinfLib.getArchiveUri()), targetDirFile, new MetainfResourceFilter());

        File metainfResourceDirFile = new File(targetDirFile, DescriptorConstants.META_INF_RESOURCES);
        FileArchive fileArchive = FileArchiveFactory.createArchiveStatic(metainfResourceDirFile.getPath());

        metainfResourcesArchiveList.add(fileArchive);
    }

    /**
     * Lazily builds an archive for the classes directory under __embedded_ejb in the generation
     * directory and reuses it on later calls.
     */
    public FileArchive getEJBGeneratedClassesDirArchive() throws IOException {
        if (ejbGeneratedClassesDirArchive == null) {
            File embeddedEJBGenDirectory = new File(getGenerationDirectory(), "__embedded_ejb");
            FileArchive genArchive = FileArchiveFactory.createArchiveStatic(embeddedEJBGenDirectory.getAbsolutePath());
            ejbGeneratedClassesDirArchive = (FileArchive) genArchive.getEmbeddedArchive("classes");
        }

        return ejbGeneratedClassesDirArchive;
    }

    /**
     * Creates one ManagedBeanManager; later calls return it unchanged, whatever loader they pass.
     */
    public ManagedBeanManager prepareManagedBeanManager(ClassLoader loader) {
        if (managedBeanManager != null) {
            return managedBeanManager;
        }
        managedBeanManager = new ManagedBeanManager(getModuleNamingEnvironment(), deploymentRootArchive, loader);
        return managedBeanManager;
    }

    protected void createDeploymentPlanApplier(AbstractDeployer deployer) {
        deploymentPlanApplier = new WebModuleDeploymentPlanApplier(deployer);
    }

    /**
     * Tells this context's graceful-redeployment session listener which undeployer to notify.
     */
    public void registerGracefulUndeployerToHttpSessionListener(GracefulUndeployer gracefulUndeployer) {
        WebModuleGracefulRedeploymentHttpSessionListener gracefulRedeployHttpSessionEventListener =
                                                         context.getListenerManager().getGracefulRedeployHttpSessionEventListener();
        gracefulRedeployHttpSessionEventListener.setGracefulUndeployer(gracefulUndeployer);
    }

    public AbstractGracefulRedeploymentHttpSessionListener getGracefulRedeploymentHttpSessionListener() {
        return context.getListenerManager().getGracefulRedeployHttpSessionEventListener();
    }

    /**
     * Turns the module's library references into shared-library class path archives. The library
     * manager is refreshed only when at least one reference exists. For jar archives, their own
     * Class-Path and extension lists are followed as well. A missing library aborts with
     * JeusDeploymentException, while an entry that fails to open is skipped and the rest continue.
     */
    public void processSharedLibraries(List<AbstractArchive> classpathArchiveList,
            PermissionCollection permissionCollection) throws JeusDeploymentException {

        List<LibraryRef> libraryRefList = new ArrayList<LibraryRef>();
        if (context.getJeusWebDD() != null) {
            for (LibraryRefType r : context.getJeusWebDD().getLibraryRef()) {
                libraryRefList.add(new SharedLibraryRef(r));
            }
        }

        SharedLibraryManager libraryManager = SharedLibraryManager.getInstance();
        if(libraryRefList.size() > 0) {
            libraryManager.refresh();
        }
        for (LibraryRef libraryRef : libraryRefList) {
            try {
                List<ClassPathEntry> entries = libraryManager.getClassPathEntries(libraryRef);
                if (entries == null) {
                    continue;
                }
                for (ClassPathEntry path : entries) {
                    try {
                        AbstractArchive archive = path.openArchive();
                        // Permissions are added to the collection only when a security manager is
                        // installed.
                        if (System.getSecurityManager() != null){
                            archive.addPermissions(permissionCollection);
                        }
                        classpathArchiveList.add(archive);
                        
                        if (archive instanceof InputJarArchive) {
                            ClassPathProcessor.processClassPath(archive, classpathArchiveList, permissionCollection, null);
                            ClassPathProcessor.processExtensionList(archive, classpathArchiveList, permissionCollection);
                        }
                    } catch (IOException e) {				
						e.printStackTrace();
					}
                }

            } catch (LibraryNotFoundException ex) {
                throw new JeusDeploymentException(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Limits extraction to entries whose path begins with the META-INF resources prefix.
     */
    private class MetainfResourceFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            return pathname.getPath().startsWith(DescriptorConstants.META_INF_RESOURCES);
        }
    }

    /**
     * Name of the context attribute holding the BeanManager, made of the Weld listener package
     * name followed by the BeanManager class name.
     */
    private static final String BEAN_MANAGER_ATTRIBUTE_NAME = WeldListener.class.getPackage().getName() + "."
            + BeanManager.class.getName();

    /**
     * Holds the in-flight request count and the stopping flag together, so one compareAndSet
     * updates both at once; every change swaps in a new instance.
     */
    private final AtomicReference<RetiringStateChecker> retiringStateCheckerRef = new AtomicReference<>(new RetiringStateChecker(false));

    /**
     * Value held by retiringStateCheckerRef; its count is set only before the instance is
     * published, and its stopping flag is fixed at construction.
     */
    private static class RetiringStateChecker {
        private RetiringStateChecker(boolean stopping) {
            this.isStopping = stopping;
        }

        private int accessCountOnRetiring;
        private final boolean isStopping;

        void setAccessCountOnRetiring(int accessCount) {
            this.accessCountOnRetiring = accessCount;
        }
    }
}
