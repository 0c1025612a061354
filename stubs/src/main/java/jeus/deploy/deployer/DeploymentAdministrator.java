/* Stand-in for the JEUS server's deployment administrator (jeus.deploy.deployer.DeploymentAdministrator): deploys,
 * redeploys and undeploys the server's applications with the deployers the engines' factories make. This host deploys
 * stand-alone web modules, given as a .war file (expanded into the server's workspace) or an exploded directory.
 * Each deployment is a version of its application (an index and a packaged time), so that a redeployment is graceful:
 * the new version serves new requests while the old one finishes what it has begun (requests, sessions), after which
 * the engine has it undeployed. A module that asks for periodic class reload checks is not a version: the engine checks
 * only such a module (ContextLoader.isReloadable), and it is redeployed by undeploying it and deploying it again. */
package jeus.deploy.deployer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jeus.deploy.JeusDeploymentException;
import jeus.deploy.archivist.FileArchiveFactory;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.GracefulRedeploymentInformation;
import jeus.deploy.deployer.description.ModuleDeploymentDescription;
import jeus.deploy.deployer.state.ApplicationState;
import jeus.deploy.io.runtime.WebRuntimeDDFile;
import jeus.management.j2ee.DeploymentContext;
import jeus.management.j2ee.J2EEManagedObject;
import jeus.server.Server;
import jeus.util.file.FileUtils;
import jeus.util.file.ZipUtility;
import jeus.util.logging.JeusLogger;
import jeus.xml.binding.jeusDD.AutoReloadType;
import jeus.xml.binding.jeusDD.ContextType;

public class DeploymentAdministrator {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.deployer");

    private static final DeploymentAdministrator instance = new DeploymentAdministrator();

    private volatile DeployerFactory webModuleDeployerFactory;
    /** the deployed versions, in deployment order: the last one of an application is its current version */
    private final List<ModuleDeployer> deployers = new ArrayList<ModuleDeployer>();
    private int lastVersion;

    public static DeploymentAdministrator getInstance() {
        return instance;
    }

    public void setWebModuleDeployerFactory(DeployerFactory factory) {
        this.webModuleDeployerFactory = factory;
    }

    /**
     * Deploys a web module and starts it: when this returns, the module serves requests.
     */
    public ModuleDeployer deploy(ApplicationDeploymentDescription description) throws JeusDeploymentException {
        if (getDeployedApplicationIds().contains(description.getApplicationId())) {
            throw new JeusDeploymentException("an application " + description.getApplicationId() + " is already deployed");
        }
        return deploy(description, null);
    }

    /**
     * Deploys a new version of a deployed application from where it was deployed from, to the same virtual hosts, and
     * starts it beside the old version, which the engine undeploys once nothing uses it any more. An application that
     * is not a version, or whose new one would not be, is undeployed first.
     */
    public ModuleDeployer redeploy(String applicationId) throws JeusDeploymentException {
        ModuleDeployer old = current(applicationId);
        ApplicationDeploymentDescription description = new ApplicationDeploymentDescription(applicationId,
                old.getApplicationPath());
        description.setVirtualHostName(old.getApplicationDeploymentDescription().getVirtualHostName());
        return deploy(description, old);
    }

    /**
     * Whether the module's jeus-web-dd.xml asks for periodic class reload checks (auto-reload without check-on-demand).
     */
    private static boolean checksClassesPeriodically(ApplicationDeploymentDescription description) {
        try {
            WebRuntimeDDFile file = new WebRuntimeDDFile(null);
            String descriptor = file.getDescriptorString(description.getApplicationPath());
            AutoReloadType autoReload = descriptor == null ? null
                    : ((ContextType) file.getDeploymentDescriptorFromString(descriptor)).getAutoReload();
            return autoReload != null && Boolean.TRUE.equals(autoReload.getEnableReload())
                    && Boolean.FALSE.equals(autoReload.getCheckOnDemand());
        } catch (Exception e) {
            return false; // the deployment reports what is wrong with the module
        }
    }

    private ModuleDeployer deploy(ApplicationDeploymentDescription description, ModuleDeployer old)
            throws JeusDeploymentException {
        String applicationId = description.getApplicationId();
        DeployerFactory factory = webModuleDeployerFactory;
        if (factory == null) {
            throw new JeusDeploymentException("no web engine is running to deploy " + applicationId + " to");
        }
        boolean versioned = !checksClassesPeriodically(description);
        if (old != null && (!versioned || old.getApplicationIndex() == null)) {
            undeploy(applicationId, 0L);
            old = null;
        }
        String version;
        synchronized (deployers) {
            version = String.valueOf(++lastVersion);
        }

        File source = new File(description.getApplicationPath()).getAbsoluteFile();
        File root;
        if (source.isDirectory()) {
            root = source;
        } else if (source.isFile()) {
            File workspace = new File(new File(AbstractDeployer.getServerWorkspace(), "deployed"),
                    FileUtils.makeFriendlyFileName(applicationId));
            File expanded = new File(workspace, FileUtils.getExtractDirName(source.getName()) + "_" + version);
            try {
                if (expanded.exists()) {
                    FileUtils.deleteDirectoryRecursively(expanded);
                }
                if (!expanded.mkdirs()) {
                    throw new IOException("cannot create " + expanded);
                }
                ZipUtility.expressZipFile(source, expanded, null);
            } catch (IOException e) {
                throw new JeusDeploymentException("cannot expand " + source + " into " + expanded, e);
            }
            root = expanded;
        } else {
            throw new JeusDeploymentException(source + " does not exist");
        }

        String time = versioned ? String.valueOf(System.currentTimeMillis()) : null;
        description.setApplicationTime(time);
        ModuleDeployer deployer;
        try {
            deployer = factory.createDeployer(applicationId, time, Server.getObjectName(), null, old != null);
            ModuleDeploymentDescription module = new ModuleDeploymentDescription();
            module.setModuleUri(source.getName());
            module.setModuleName(applicationId);
            deployer.initialize(description, module, new GracefulRedeploymentInformation(versioned ? version : null));
            deployer.setDeploymentRootArchive(FileArchiveFactory.openArchiveStatic(root));
            if (old != null) {
                deployer.setRepresentativeMBean(old.getRepresentativeMBean());
                deployer.getDeploymentContext().setGracefulRedeploymentStatus(
                        DeploymentContext.GRACEFUL_REDEPLOYMENT_STATUS.NEW_DEPLOYMENT);
            }
        } catch (Exception e) {
            throw new JeusDeploymentException("cannot make the deployer of " + applicationId, e);
        }

        deployer.pushDeploymentContext();
        try {
            deployer.distribute1();
            deployer.preDistribute2();
            deployer.postDistribute2();
            deployer.setState(ApplicationState.DISTRIBUTED);
            deployer.doStart();
            deployer.postStart();
            deployer.setState(ApplicationState.RUNNING);
            deployer.getJ2EEDeployedObject().start();
            if (old == null && deployer.getRepresentativeMBean() != null) {
                ((J2EEManagedObject) deployer.getRepresentativeMBean()).start();
            }
        } catch (Throwable t) {
            deployer.setState(ApplicationState.FAILED);
            try {
                deployer.undeployInternal(0L);
                deployer.postStop();
                destroyManagedObjects(deployer, old == null);
            } catch (Throwable cleanup) {
                logger.log(java.util.logging.Level.FINE, "cleaning up the failed deployment of " + applicationId, cleanup);
            }
            if (t instanceof JeusDeploymentException) {
                throw (JeusDeploymentException) t;
            }
            throw new JeusDeploymentException("the deployment of " + applicationId + " failed", t);
        } finally {
            deployer.popDeploymentContext();
        }

        synchronized (deployers) {
            deployers.add(deployer);
        }
        logger.info((old == null ? "deployed " : "redeployed ") + applicationId + " (" + source + ", version " + version + ")");
        return deployer;
    }

    /**
     * Undeploys the version of an application that was deployed with the given description.
     *
     * @param internal whether the server undeploys it by itself (an old version, a shutdown) rather than a user
     */
    public void undeploy(ApplicationDeploymentDescription description, boolean internal) throws JeusDeploymentException {
        undeploy(description.getApplicationId(), description, 0L, !internal);
    }

    /**
     * Undeploys every version of an application, giving the requests in progress the time to finish.
     */
    public void undeploy(String applicationId, long gracefulTimeoutMillis) throws JeusDeploymentException {
        undeploy(applicationId, null, gracefulTimeoutMillis, true);
    }

    /** Undeploys the versions of the application deployed with the description, or all of them (the oldest first). */
    private void undeploy(String applicationId, ApplicationDeploymentDescription description, long gracefulTimeoutMillis,
                          boolean byUserRequest) throws JeusDeploymentException {
        List<ModuleDeployer> versions = new ArrayList<ModuleDeployer>();
        synchronized (deployers) {
            for (Iterator<ModuleDeployer> it = deployers.iterator(); it.hasNext();) {
                ModuleDeployer deployer = it.next();
                if (deployer.getApplicationName().equals(applicationId)
                        && (description == null || deployer.getApplicationDeploymentDescription() == description)) {
                    versions.add(deployer);
                    it.remove();
                }
            }
        }
        if (versions.isEmpty()) {
            throw new JeusDeploymentException("the application " + applicationId + " is not deployed");
        }
        for (int i = 0; i < versions.size(); i++) {
            undeploy(versions.get(i), gracefulTimeoutMillis, byUserRequest, i < versions.size() - 1
                    || description != null && description.isFindingOldApplication());
        }
    }

    private void undeploy(ModuleDeployer deployer, long gracefulTimeoutMillis, boolean byUserRequest, boolean oldVersion)
            throws JeusDeploymentException {
        String applicationId = deployer.getApplicationName();
        DeploymentContext context = deployer.getDeploymentContext();
        context.setUndeploymentByUserRequest(byUserRequest);
        context.setGracefulRedeploymentStatus(oldVersion ? DeploymentContext.GRACEFUL_REDEPLOYMENT_STATUS.OLD_UNDEPLOYMENT
                : DeploymentContext.GRACEFUL_REDEPLOYMENT_STATUS.NONE);
        deployer.pushDeploymentContext();
        try {
            deployer.preStop();
            deployer.setState(ApplicationState.DISTRIBUTED);
            deployer.undeployInternal(gracefulTimeoutMillis);
            deployer.postStop();
            destroyManagedObjects(deployer, context.isNormalUndeployment());
        } catch (Exception e) {
            throw new JeusDeploymentException("the undeployment of " + applicationId + " failed", e);
        } finally {
            deployer.setState(ApplicationState.INSTALLED);
            deployer.popDeploymentContext();
            File expanded = deployer.getDeploymentRootArchive().getFile();
            if (!expanded.equals(new File(deployer.getApplicationPath()).getAbsoluteFile())) {
                try {
                    FileUtils.deleteDirectoryRecursively(expanded);
                } catch (IOException e) {
                    logger.log(java.util.logging.Level.FINE, "cannot delete " + expanded, e);
                }
            }
        }
        logger.info("undeployed " + applicationId + " (version " + deployer.getApplicationIndex() + ")");
    }

    /**
     * Unregisters the managed objects (MBeans) of an undeployed module version, and its representative one (which
     * the versions share) when the module goes.
     */
    private static void destroyManagedObjects(ModuleDeployer deployer, boolean withRepresentative) {
        if (deployer.getJ2EEDeployedObject() != null) {
            deployer.getJ2EEDeployedObject().destroyMBean();
        }
        if (withRepresentative && deployer.getRepresentativeMBean() != null) {
            deployer.getRepresentativeMBean().destroyMBean();
        }
    }

    /** the current version of a deployed application */
    private ModuleDeployer current(String applicationId) throws JeusDeploymentException {
        synchronized (deployers) {
            for (int i = deployers.size() - 1; i >= 0; i--) {
                if (deployers.get(i).getApplicationName().equals(applicationId)) {
                    return deployers.get(i);
                }
            }
        }
        throw new JeusDeploymentException("the application " + applicationId + " is not deployed");
    }

    /**
     * Undeploys every application, the last deployed first.
     */
    public void undeployAll(long gracefulTimeoutMillis) {
        List<String> ids = getDeployedApplicationIds();
        Collections.reverse(ids);
        for (String id : ids) {
            try {
                undeploy(id, gracefulTimeoutMillis);
            } catch (JeusDeploymentException e) {
                logger.log(java.util.logging.Level.WARNING, e.getMessage(), e);
            }
        }
    }

    public List<String> getDeployedApplicationIds() {
        Set<String> ids = new LinkedHashSet<String>();
        synchronized (deployers) {
            for (ModuleDeployer deployer : deployers) {
                ids.add(deployer.getApplicationName());
            }
        }
        return new ArrayList<String>(ids);
    }
}
