/*
 * Builds a web module deployer together with its management MBeans. The real MBean is created
 * first and linked both ways with the deployer. A representative delegate MBean is added only for
 * packaged modules on first deployment, and it points back at the real MBean.
 */
package jeus.servlet.deployment;

import javax.management.ObjectName;

import jeus.deploy.deployer.DeployerFactory;
import jeus.management.j2ee.WebModuleMBean;
import jeus.servlet.management.WebModuleInternal;
import jeus.servlet.management.WebModuleInternalDelegate;

public class WebModuleDeployerFactory implements DeployerFactory {

	@Override
	public WebModuleDeployer createDeployer(String moduleName,
			String packagedTime, ObjectName realParent,
			ObjectName representativeParent, boolean isRedeploy)
			throws Exception {

		WebModuleInternal realMBean = WebModuleInternal.createMBean(moduleName,
				packagedTime, realParent);

		WebModuleDeployer deployer = new WebModuleDeployer(realMBean);
		realMBean.setDeployer(deployer);

		WebModuleInternalDelegate representativeMBean = null;
		// A null packagedTime or a redeploy skips the delegate, so the deployer then has no
		// representative MBean.
		if (packagedTime != null && !isRedeploy) {
			// When no representative parent is given, the delegate is registered under the real
			// parent instead.
			representativeMBean = new WebModuleInternalDelegate(
					representativeParent == null ? realParent : representativeParent);
			representativeMBean.setRealMBeanReference(realMBean);

			representativeMBean.createMBean(moduleName, null, null, "WebModule",
					representativeParent == null ? realParent : representativeParent, WebModuleMBean.parentKeyMap, null);

			deployer.setRepresentativeMBean(representativeMBean);
		}

		return deployer;
	}

}
