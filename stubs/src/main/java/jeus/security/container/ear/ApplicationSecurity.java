/* Stand-in for the JEUS security service's application part (jeus.security.container.ear): puts the
 * resource policies of an application's policy in force in the security service, and removes them. */
package jeus.security.container.ear;

import java.util.Map;

import jeus.security.base.Policy;
import jeus.security.base.ResourcePolicy;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.ServiceException;

public final class ApplicationSecurity {

    /**
     * @param policy           the policy of the application
     * @param securityDomain   the security domain of the application
     * @param applicationName  the application name, may be null
     * @param applicationIndex the index of the application
     */
    public static void addPolicy(Policy policy, String securityDomain, String applicationName, String applicationIndex)
            throws ServiceException {
        if (policy == null) {
            throw new ServiceException("no policy for application " + applicationName);
        }
        for (Map.Entry<String, ResourcePolicy> entry : policy.getResourcePolicies().entrySet()) {
            SecurityCommonService.addResourcePolicy(entry.getKey(), entry.getValue());
        }
    }

    public static void removePolicy(Policy policy, String securityDomain, String applicationIndex) {
        if (policy == null) {
            return;
        }
        for (Map.Entry<String, ResourcePolicy> entry : policy.getResourcePolicies().entrySet()) {
            if (SecurityCommonService.getResourcePolicy(entry.getKey()) == entry.getValue()) {
                SecurityCommonService.removeResourcePolicy(entry.getKey());
            }
        }
    }
}
