/* Stand-in for the JEUS server's deployment framework (jeus.deploy.deployer): the deployer of an application or a
 * module. The DeploymentAdministrator drives it: distribute1, preDistribute2, postDistribute2 (the application is
 * DISTRIBUTED), doStart, postStart (RUNNING); and to undeploy it: preStop, undeployInternal, postStop. It holds what
 * the deployment was given (the deployment description, the deployment root archive, the deployment context) and
 * where the application's work files go (the server's workspace). */
package jeus.deploy.deployer;

import java.io.File;

import jeus.cdi.util.CDIArchiveInfo;
import jeus.container.namingenv.ApplicationNamingEnvManager;
import jeus.deploy.JeusDeploymentException;
import jeus.deploy.TargetModuleIDImpl;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.GracefulRedeploymentInformation;
import jeus.deploy.deployer.description.type.ClassLoading;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.deploy.deployer.state.ApplicationState;
import jeus.deploy.plan.DeploymentPlanApplier;
import jeus.management.j2ee.DeploymentContext;
import jeus.management.j2ee.J2EEDeployedObject;
import jeus.security.base.Policy;
import jeus.security.spi.SecurityInstaller;
import jeus.util.file.FileUtils;
import jeus.util.pool.ManagedThreadPool;
import jeus.util.pool.ManagedThreadPoolFactory;
import jeus.util.pool.WorkItem;
import jeus.util.server.JeusEnvironment;
import jeus.util.server.ServerContext;

import org.jboss.weld.bootstrap.api.Bootstrap;

public abstract class AbstractDeployer {
    protected final J2EEDeployedObject j2EEDeployedObject;

    protected ApplicationDeploymentDescription applicationDeploymentDescription;
    protected GracefulRedeploymentInformation gracefulRedeploymentInformation;
    protected String applicationID;
    protected FileArchive deploymentRootArchive;
    protected DeploymentContext deploymentContext;
    protected DeploymentPlanApplier deploymentPlanApplier;
    protected Policy appPolicy;
    protected ApplicationNamingEnvManager appNamingEnvManager;
    protected String securityDomainName = SecurityInstaller.DEFAULT_DOMAIN_NAME;
    protected TargetModuleIDImpl targetModuleID;
    protected volatile boolean isDeployed;
    /** the parent of the application's class loaders, null for the server's */
    protected ClassLoader applicationClassLoader;
    /** runs the deployment's background work (graceful undeployment of an old version) */
    protected ManagedThreadPool deployPool = ManagedThreadPoolFactory.getSystemThreadPool();
    protected Bootstrap weldBootstrap;
    /** the CDI bean archives of the application, null when it is not a CDI application */
    public CDIArchiveInfo cdiArchiveInfo;

    private volatile ApplicationState state = ApplicationState.INSTALLED;
    private String j2eeDDString;
    private String jeusDeploymentPlan;

    protected AbstractDeployer(J2EEDeployedObject j2EEDeployedObject) {
        this.j2EEDeployedObject = j2EEDeployedObject;
    }

    /**
     * Sets what the deployment was given; called once before distribute1.
     */
    protected void initialize(ApplicationDeploymentDescription applicationDeploymentDescription,
                              GracefulRedeploymentInformation gracefulRedeploymentInformation) {
        this.applicationDeploymentDescription = applicationDeploymentDescription;
        this.gracefulRedeploymentInformation = gracefulRedeploymentInformation == null
                ? new GracefulRedeploymentInformation(null) : gracefulRedeploymentInformation;
        this.applicationID = applicationDeploymentDescription.getApplicationId();
        if (applicationDeploymentDescription.getSecurityDomainName() != null) {
            this.securityDomainName = applicationDeploymentDescription.getSecurityDomainName();
        }
        this.deploymentContext = new DeploymentContext();
        createDeploymentPlanApplier(this);
    }

    public abstract JeusModuleType getModuleType();

    public abstract void distribute1() throws JeusDeploymentException;

    protected abstract void preDistribute2() throws Exception;

    protected abstract void postDistribute2() throws Exception;

    public abstract void doStart() throws Exception;

    protected abstract void postStart() throws Exception;

    protected void preStop() throws Exception {
    }

    /**
     * Removes what the application deployed from the engines.
     *
     * @param gracefulTimeMillis how long requests in progress may take to finish
     */
    protected abstract void undeployInternal(long gracefulTimeMillis) throws Exception;

    protected void postStop() throws Exception {
    }

    /** Whether the application can be undeployed now (no request uses it any more). */
    protected boolean isUndeployable() {
        return true;
    }

    /** Reads the parts of an enclosing application's descriptor that concern this deployer. */
    protected void processSpecificPreparation() {
    }

    protected void createDeploymentPlanApplier(AbstractDeployer deployer) {
    }

    protected void setGracefulUndeployerRef(GracefulUndeployer gracefulUndeployer) {
    }

    public void setGracefulUndeployerWorkItem(WorkItem gracefulUndeployerWorkItem) {
    }

    public J2EEDeployedObject getJ2EEDeployedObject() {
        return j2EEDeployedObject;
    }

    public ApplicationDeploymentDescription getApplicationDeploymentDescription() {
        return applicationDeploymentDescription;
    }

    public GracefulRedeploymentInformation getGracefulRedeploymentInformation() {
        return gracefulRedeploymentInformation;
    }

    public String getApplicationName() {
        return applicationID;
    }

    /** the index of the application version (graceful redeployment), null when not versioned */
    public String getApplicationIndex() {
        return gracefulRedeploymentInformation == null ? null : gracefulRedeploymentInformation.getApplicationIndex();
    }

    public String getApplicationTime() {
        return applicationDeploymentDescription == null ? null : applicationDeploymentDescription.getApplicationTime();
    }

    /** the application as given to the deployment: its archive file or its directory */
    public String getApplicationPath() {
        return applicationDeploymentDescription == null ? null : applicationDeploymentDescription.getApplicationPath();
    }

    public FileArchive getDeploymentRootArchive() {
        return deploymentRootArchive;
    }

    /** the application's files (its exploded directory) */
    public void setDeploymentRootArchive(FileArchive deploymentRootArchive) {
        this.deploymentRootArchive = deploymentRootArchive;
    }

    public DeploymentContext getDeploymentContext() {
        return deploymentContext;
    }

    public void pushDeploymentContext() {
        DeploymentContext.pushContext(deploymentContext);
    }

    public void popDeploymentContext() {
        DeploymentContext.popContext();
    }

    public DeploymentPlanApplier getDeploymentPlanApplier() {
        return deploymentPlanApplier;
    }

    public void setJ2EEDDString(String j2eeDDString) {
        this.j2eeDDString = j2eeDDString;
    }

    public String getJ2EEDDString() {
        return j2eeDDString;
    }

    public void setJeusDeploymentPlan(String jeusDeploymentPlan) {
        this.jeusDeploymentPlan = jeusDeploymentPlan;
    }

    public String getJeusDeploymentPlan() {
        return jeusDeploymentPlan;
    }

    public ApplicationState getState() {
        return state;
    }

    public void setState(ApplicationState state) {
        this.state = state;
    }

    public String getSecurityDomainName() {
        return securityDomainName;
    }

    /** the id the servlets' security policy is kept under */
    public String getPolicyIdForServlet() {
        return applicationID;
    }

    public ApplicationNamingEnvManager getAppNamingEnvManager() {
        return appNamingEnvManager;
    }

    public void setAppNamingEnvManager(ApplicationNamingEnvManager appNamingEnvManager) {
        this.appNamingEnvManager = appNamingEnvManager;
    }

    public boolean isFastDeploy() {
        return applicationDeploymentDescription != null && applicationDeploymentDescription.isFastDeploy();
    }

    public boolean isKeepGenerated() {
        return applicationDeploymentDescription != null && applicationDeploymentDescription.isKeepGenerated();
    }

    public ClassLoading getClassLoading() {
        return applicationDeploymentDescription == null ? ClassLoading.ISOLATED
                : applicationDeploymentDescription.getClassLoading();
    }

    public boolean isCDIApplication() {
        return cdiArchiveInfo != null;
    }

    public CDIArchiveInfo getCDIArchiveInfo() {
        return cdiArchiveInfo;
    }

    public Bootstrap getWeldBootstrap() {
        return weldBootstrap;
    }

    /** SERVER_HOME/.workspace */
    protected static File getServerWorkspace() {
        ServerContext serverContext = JeusEnvironment.currentServerContext();
        if (serverContext != null) {
            return new File(serverContext.getWorkspaceDirPath());
        }
        return new File(System.getProperty("java.io.tmpdir"), "jeus-workspace");
    }

    private String getWorkspaceName() {
        String name = FileUtils.makeFriendlyFileName(applicationID);
        String time = getApplicationTime();
        return time == null ? name : name + "_" + FileUtils.makeFriendlyFileName(time);
    }

    /**
     * The application's work directory in the server's workspace (SERVER_HOME/.workspace/deployed/&lt;application&gt;).
     */
    public FileArchive getWorkspaceArchive() {
        File dir = new File(new File(getServerWorkspace(), "deployed"), getWorkspaceName());
        dir.mkdirs();
        return new FileArchive(dir);
    }

    /**
     * Where the files generated for the application go (SERVER_HOME/.workspace/generated/&lt;application&gt;).
     */
    public File getGenerationDirectory() {
        File dir = new File(new File(getServerWorkspace(), "generated"), getWorkspaceName());
        dir.mkdirs();
        return dir;
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + applicationID + "]";
    }
}
