/* Stand-in for the JEUS security service (jeus.security.base): the policy of an application: the resource
 * policies of its modules by policy id. */
package jeus.security.base;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Policy {

    private final Map<String, ResourcePolicy> resourcePolicies = new ConcurrentHashMap<String, ResourcePolicy>();

    public void addResourcePolicy(String policyId, ResourcePolicy policy) {
        resourcePolicies.put(policyId, policy);
    }

    public Set<String> getResourcePolicyIds() {
        return resourcePolicies.keySet();
    }

    public Map<String, ResourcePolicy> getResourcePolicies() {
        return resourcePolicies;
    }

    @Override
    public String toString() {
        return "Policy" + resourcePolicies.keySet();
    }
}
