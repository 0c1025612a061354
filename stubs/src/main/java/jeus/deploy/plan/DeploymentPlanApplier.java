/* Stand-in for the JEUS server's deployment framework (jeus.deploy.plan): applies the deployment plan of a module,
 * descriptors given with the deployment (setDeploymentPlanWithXML) that replace the module's own. apply() reads the
 * standard and the JEUS descriptor texts the deployer was given; the module's engine uses them instead of the
 * module's files when they are there (null otherwise). */
package jeus.deploy.plan;

import jeus.deploy.JeusDeploymentException;
import jeus.deploy.deployer.AbstractDeployer;
import jeus.deploy.io.DeploymentDescriptorFile;

public abstract class DeploymentPlanApplier {
    protected final AbstractDeployer deployer;
    private Object standardDDJAXB;
    private Object jeusDDJAXB;

    protected DeploymentPlanApplier(AbstractDeployer deployer) {
        this.deployer = deployer;
    }

    /** the reader of the module kind's standard descriptor */
    protected abstract DeploymentDescriptorFile createStandardDDFile();

    /** the reader of the module kind's JEUS descriptor */
    protected abstract DeploymentDescriptorFile createJeusDDFile();

    public void apply() throws JeusDeploymentException {
        try {
            String standardDD = deployer.getJ2EEDDString();
            standardDDJAXB = standardDD == null ? null : createStandardDDFile().getDeploymentDescriptorFromString(standardDD);
            String jeusDD = deployer.getJeusDeploymentPlan();
            jeusDDJAXB = jeusDD == null ? null : createJeusDDFile().getDeploymentDescriptorFromString(jeusDD);
        } catch (Exception e) {
            throw new JeusDeploymentException("the deployment plan of " + deployer + " cannot be read", e);
        }
    }

    /** the standard descriptor of the plan, null if the plan has none */
    public Object getStandardDDJAXB() {
        return standardDDJAXB;
    }

    /** the JEUS descriptor of the plan, null if the plan has none */
    public Object getJEUSDDJAXB() {
        return jeusDDJAXB;
    }
}
