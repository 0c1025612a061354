/* Stand-in for the JEUS server's EJB module deployer (jeus.deploy.deployer), which the web engine uses for the EJBs
 * embedded in a web module. The EJB engine is not rebuilt in this host: the web engine asks J2EEServer whether it
 * may use the EJB engine (no) before it makes one, so no EJB module is ever deployed; the deployment steps refuse. */
package jeus.deploy.deployer;

import javax.servlet.ServletContext;

import jeus.container.namingenv.NamingEnvironment;
import jeus.deploy.JeusDeploymentException;
import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.management.j2ee.EJBModule;

public class EJBModuleDeployer extends ModuleDeployer {
    public EJBModuleDeployer(EJBModule mbean) {
        super(mbean);
    }

    private JeusDeploymentException unavailable() {
        return new JeusDeploymentException("the EJB engine is not available in this server: " + getModuleName()
                + " cannot be deployed");
    }

    @Override
    public JeusModuleType getModuleType() {
        return JeusModuleType.EJB;
    }

    @Override
    public void distribute1() throws JeusDeploymentException {
        throw unavailable();
    }

    @Override
    public void preDistribute2() throws JeusDeploymentException {
        throw unavailable();
    }

    @Override
    public void postDistribute2() throws JeusDeploymentException {
        throw unavailable();
    }

    @Override
    public void doStart() {
    }

    @Override
    protected void postStart() {
    }

    @Override
    protected void undeployInternal(long gracefulTimeMillis) {
    }

    /** Whether the module holds enterprise beans: none is ever deployed. */
    public boolean containsBeans() {
        return false;
    }

    public void undistribute() throws Exception {
        doUndistribute(true, 0);
    }

    public void doUndistribute(boolean byUserRequest, int gracefulTimeoutInSec) throws Exception {
    }

    /** Waits until the calls in progress of the module's beans end: there are none. */
    public void waitUntilCompleteCall(long timeoutMillis) {
    }

    public String getBeanJndiName(String beanName, String beanInterface, Boolean isRemote) {
        return null;
    }

    public void setDeploymentPlanWithXML(String modulePath) {
    }

    public void addAnotherRootArchive(AbstractArchive archive) {
    }

    public void setClassLoader(ClassLoader classLoader) {
    }

    public void setServletContext(ServletContext servletContext) {
    }

    public void setOwnerDeployer(ModuleDeployer ownerDeployer) {
    }

    public void setWebMetadataComplete(boolean webMetadataComplete) {
    }

    public void setNamingEnvironment(NamingEnvironment namingEnvironment) {
    }
}
