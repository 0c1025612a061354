/* Stand-in for the JEUS server's deployment administrator (jeus.deploy.deployer.DeploymentAdministrator): deploys and
 * undeploys the server's applications with the deployers the engines' factories make. This host deploys stand-alone
 * web modules, given as a .war file (expanded into the server's workspace) or an exploded directory. */
package jeus.deploy.deployer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jeus.deploy.JeusDeploymentException;
import jeus.deploy.archivist.FileArchiveFactory;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.GracefulRedeploymentInformation;
import jeus.deploy.deployer.description.ModuleDeploymentDescription;
import jeus.deploy.deployer.state.ApplicationState;
import jeus.management.j2ee.DeploymentContext;
import jeus.server.Server;
import jeus.util.file.FileUtils;
import jeus.util.file.ZipUtility;
import jeus.util.logging.JeusLogger;

public class DeploymentAdministrator {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.deployer");

    private static final DeploymentAdministrator instance = new DeploymentAdministrator();

    private volatile DeployerFactory webModuleDeployerFactory;
    /** the deployed applications by id, in deployment order */
    private final Map<String, ModuleDeployer> deployers = new LinkedHashMap<String, ModuleDeployer>();
    /** the directories war files were expanded into, by application id */
    private final Map<String, File> expandedDirectories = new LinkedHashMap<String, File>();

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
        String applicationId = description.getApplicationId();
        DeployerFactory factory = webModuleDeployerFactory;
        if (factory == null) {
            throw new JeusDeploymentException("no web engine is running to deploy " + applicationId + " to");
        }
        synchronized (deployers) {
            if (deployers.containsKey(applicationId)) {
                throw new JeusDeploymentException("an application " + applicationId + " is already deployed");
            }
        }

        File source = new File(description.getApplicationPath()).getAbsoluteFile();
        File root;
        File expanded = null;
        if (source.isDirectory()) {
            root = source;
        } else if (source.isFile()) {
            File workspace = new File(new File(AbstractDeployer.getServerWorkspace(), "deployed"),
                    FileUtils.makeFriendlyFileName(applicationId));
            expanded = new File(workspace, FileUtils.getExtractDirName(source.getName()));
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

        ModuleDeployer deployer;
        try {
            deployer = factory.createDeployer(applicationId, description.getApplicationTime(), Server.getObjectName(),
                    null, false);
            ModuleDeploymentDescription module = new ModuleDeploymentDescription();
            module.setModuleUri(source.getName());
            module.setModuleName(applicationId);
            deployer.initialize(description, module, new GracefulRedeploymentInformation(null));
            deployer.setDeploymentRootArchive(FileArchiveFactory.openArchiveStatic(root));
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
        } catch (Throwable t) {
            deployer.setState(ApplicationState.FAILED);
            try {
                deployer.undeployInternal(0L);
                deployer.postStop();
                destroyManagedObjects(deployer);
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
            deployers.put(applicationId, deployer);
            if (expanded != null) {
                expandedDirectories.put(applicationId, expanded);
            }
        }
        logger.info("deployed " + applicationId + " (" + source + ")");
        return deployer;
    }

    /**
     * Undeploys an application.
     *
     * @param internal whether the server undeploys it by itself (an old version, a shutdown) rather than a user
     */
    public void undeploy(ApplicationDeploymentDescription description, boolean internal) throws JeusDeploymentException {
        undeploy(description.getApplicationId(), 0L, !internal, description.isFindingOldApplication());
    }

    /**
     * Undeploys an application, giving the requests in progress the time to finish.
     */
    public void undeploy(String applicationId, long gracefulTimeoutMillis) throws JeusDeploymentException {
        undeploy(applicationId, gracefulTimeoutMillis, true, false);
    }

    private void undeploy(String applicationId, long gracefulTimeoutMillis, boolean byUserRequest,
                          boolean oldVersion) throws JeusDeploymentException {
        ModuleDeployer deployer;
        File expanded;
        synchronized (deployers) {
            deployer = deployers.remove(applicationId);
            expanded = expandedDirectories.remove(applicationId);
        }
        if (deployer == null) {
            throw new JeusDeploymentException("no application " + applicationId + " is deployed");
        }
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
            if (context.isNormalUndeployment()) {
                destroyManagedObjects(deployer);
            }
        } catch (Exception e) {
            throw new JeusDeploymentException("the undeployment of " + applicationId + " failed", e);
        } finally {
            deployer.setState(ApplicationState.INSTALLED);
            deployer.popDeploymentContext();
            if (expanded != null) {
                try {
                    FileUtils.deleteDirectoryRecursively(expanded);
                } catch (IOException e) {
                    logger.log(java.util.logging.Level.FINE, "cannot delete " + expanded, e);
                }
            }
        }
        logger.info("undeployed " + applicationId);
    }

    /** Unregisters the managed objects (MBeans) of an undeployed module. */
    private static void destroyManagedObjects(ModuleDeployer deployer) {
        if (deployer.getJ2EEDeployedObject() != null) {
            deployer.getJ2EEDeployedObject().destroyMBean();
        }
        if (deployer.getRepresentativeMBean() != null) {
            deployer.getRepresentativeMBean().destroyMBean();
        }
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
        synchronized (deployers) {
            return new ArrayList<String>(deployers.keySet());
        }
    }
}
