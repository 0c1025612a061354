/* Stand-in for the JEUS server's deployment framework (jeus.deploy.deployer): the deployer of a module, stand-alone or
 * part of an application (EAR). Besides what every deployer holds, it knows the module (name, uri in its
 * application), its naming environment and managed beans, its libraries and its persistence units. The server
 * subsystems behind some of these are not rebuilt in this host: there are no shared libraries configured, no JPA
 * provider (persistence units are found but not loaded), no CDI container, and no clusters. */
package jeus.deploy.deployer;

import java.security.PermissionCollection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.enterprise.inject.spi.BeanManager;

import jeus.container.managedbean.ManagedBeanInfo;
import jeus.container.managedbean.ManagedBeanManager;
import jeus.container.namingenv.NamingEnvironment;
import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.GracefulRedeploymentInformation;
import jeus.deploy.deployer.description.ModuleDeploymentDescription;
import jeus.deploy.io.DescriptorConstants;
import jeus.management.j2ee.J2EEDeployedObject;
import jeus.management.j2ee.J2EEManagedObjectSupport;
import jeus.util.logging.JeusLogger;
import jeus.xml.binding.j2ee.Persistence;
import jeus.xml.binding.jeusDD.DedicatedPoolType;

public abstract class ModuleDeployer extends AbstractDeployer {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.deployer");

    protected String moduleUri;
    protected String moduleName;
    protected EARDeployer eARDeployer;
    protected ManagedBeanManager managedBeanManager;
    protected FileArchive ejbGeneratedClassesDirArchive;
    protected J2EEManagedObjectSupport representativeMBean;
    protected DedicatedPoolType threadPoolType;
    protected ExecutorService batchExecutorService;
    protected NamingEnvironment moduleNamingEnvironment;
    protected Map<String, Persistence> persistenceUnits = new LinkedHashMap<String, Persistence>();

    protected ModuleDeployer(J2EEDeployedObject j2EEDeployedObject) {
        super(j2EEDeployedObject);
    }

    /**
     * Sets what the deployment was given; called once before distribute1.
     */
    public void initialize(ApplicationDeploymentDescription applicationDeploymentDescription,
                           ModuleDeploymentDescription moduleDeploymentDescription,
                           GracefulRedeploymentInformation gracefulRedeploymentInformation) {
        this.eARDeployer = moduleDeploymentDescription.getEARDeployer();
        this.moduleUri = moduleDeploymentDescription.getModuleUri();
        this.moduleName = moduleDeploymentDescription.getModuleName();
        initialize(applicationDeploymentDescription, gracefulRedeploymentInformation);
        if (eARDeployer != null) {
            processSpecificPreparation();
        }
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getModuleUri() {
        return moduleUri;
    }

    public void setModuleUri(String moduleUri) {
        this.moduleUri = moduleUri;
    }

    public boolean isBelongToEAR() {
        return eARDeployer != null;
    }

    public EARDeployer getEARDeployer() {
        return eARDeployer;
    }

    /** the module's name, unique in the server: application#module in an application, the module's name alone */
    public String getUniqueModuleName() {
        return isBelongToEAR() ? eARDeployer.getApplicationName() + "#" + moduleName : moduleName;
    }

    /** the module's name, unique among the deployments of the server (versions included) */
    public String getInternalUniqueName() {
        String index = getApplicationIndex();
        return index == null ? getUniqueModuleName() : getUniqueModuleName() + "#" + index;
    }

    /** the scope the module's own sessions live in */
    public String getUniqueSessionScope() {
        return getInternalUniqueName();
    }

    @Override
    public String getPolicyIdForServlet() {
        return getInternalUniqueName();
    }

    /** Whether the application is deployed to a cluster: no clusters in this host. */
    public boolean isClusteredApplication() {
        return false;
    }

    public EJBModuleDeployer getEmbeddedEJBModuleDeployer() {
        return null;
    }

    public J2EEManagedObjectSupport getRepresentativeMBean() {
        return representativeMBean;
    }

    public void setRepresentativeMBean(J2EEManagedObjectSupport representativeMBean) {
        this.representativeMBean = representativeMBean;
    }

    public NamingEnvironment getModuleNamingEnvironment() {
        return moduleNamingEnvironment;
    }

    public void setModuleNamingEnvironment(NamingEnvironment moduleNamingEnvironment) {
        this.moduleNamingEnvironment = moduleNamingEnvironment;
    }

    /**
     * Adds the permissions the module's code gets on its own files (under a security manager).
     */
    public PermissionCollection addJavaPermissionsToPermissionCollection(PermissionCollection permissions) {
        if (deploymentRootArchive != null) {
            deploymentRootArchive.addPermissions(permissions);
        }
        return permissions;
    }

    /**
     * Adds to the module's class loader the libraries the module depends on through the server: none, as no
     * shared libraries are configured in this host.
     */
    public void addLibraryDependencies(ClassLoader moduleClassLoader) {
    }

    /**
     * Adds the libraries bundled in the module's application (the EAR's library directory) to a class path: only
     * modules of an application have them, and this host deploys stand-alone modules.
     */
    public void processBundledLibraries(List<AbstractArchive> classPathArchives, PermissionCollection permissions) {
    }

    /* ------------------------------------------------------------------ managed beans */

    public List<ManagedBeanInfo> getManagedBeanInfoList() {
        ManagedBeanManager manager = managedBeanManager;
        return manager == null ? Collections.<ManagedBeanInfo>emptyList() : manager.getManagedBeanInfoList();
    }

    public void bindManagedBean(boolean rebind) {
        if (managedBeanManager != null) {
            managedBeanManager.bindManagedBeans(rebind);
        }
    }

    public void initManagedBeanInterceptors() {
        if (managedBeanManager != null) {
            managedBeanManager.initInterceptors();
        }
    }

    public void unbindManagedBean() {
        if (managedBeanManager != null) {
            managedBeanManager.unbindManagedBeans();
        }
    }

    /**
     * Destroys the managed bean instances the module created: the managed beans are not instantiated by this host
     * (they are looked up through JNDI, which is not rebuilt), so there are none.
     */
    public void destroyManagedBean() {
    }

    /* ------------------------------------------------------------------ CDI */

    /** The bean manager of the module's CDI container: none, as this host has no CDI container. */
    public BeanManager getCDIBeanManager() {
        return null;
    }

    /**
     * An instance of the class made by the module's CDI container: none, as this host has no CDI container; the
     * engine makes the instance itself.
     */
    public Object findCDIManagedBean(Class clazz) {
        return null;
    }

    /* ------------------------------------------------------------------ persistence units */

    /**
     * The persistence unit descriptor (META-INF/persistence.xml) of an archive of the module. There is no JPA
     * provider in this host: a descriptor found is reported and not read.
     */
    public Persistence getPersistenceDescriptor(AbstractArchive archive) {
        if (archive != null && archive.contains(DescriptorConstants.PERSISTENCE_DD_ENTRY)) {
            logger.warning(archive.getArchiveUri() + " declares persistence units ("
                    + DescriptorConstants.PERSISTENCE_DD_ENTRY + "), but there is no JPA provider in this server");
        }
        return null;
    }

    public void addPersistenceUnits(String archiveUri, Persistence persistence) {
        persistenceUnits.put(archiveUri, persistence);
    }

    public Map<String, Persistence> getPersistenceUnits() {
        return persistenceUnits;
    }

    public void setPersistenceUnits(Map<String, Persistence> persistenceUnits) {
        this.persistenceUnits = persistenceUnits;
    }

    /**
     * Loads the persistence units found: there is no JPA provider in this host to load them with.
     */
    public void loadPersistenceUnits() {
        if (!persistenceUnits.isEmpty()) {
            logger.warning("the persistence units of " + getUniqueModuleName()
                    + " are not loaded: there is no JPA provider in this server");
        }
    }

    @Override
    protected void postStop() throws Exception {
        super.postStop();
        ExecutorService batch = batchExecutorService;
        batchExecutorService = null;
        if (batch != null) {
            batch.shutdownNow();
        }
        if (managedBeanManager != null) {
            managedBeanManager.clear();
            managedBeanManager = null;
        }
        if (ejbGeneratedClassesDirArchive != null) {
            ejbGeneratedClassesDirArchive.close();
            ejbGeneratedClassesDirArchive = null;
        }
    }
}
