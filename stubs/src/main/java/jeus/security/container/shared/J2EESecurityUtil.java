/* Stand-in for the JEUS security service's shared container part (jeus.security.container.shared): the
 * run-as identities of components, and the switch of the JASPIC conformance test mode. */
package jeus.security.container.shared;

import java.util.Set;

import jeus.security.spi.AuthenticationRepositoryService;

public final class J2EESecurityUtil {

    /**
     * Whether the server runs the JASPIC conformance tests (every request goes through the authentication
     * modules). The stand-in server is not a test harness: off unless a test sets it.
     */
    public static boolean isJaspicTest = false;

    /**
     * The principal a component declared with the given run-as role runs as: the first user the role maps to
     * in the accounts files (role.&lt;role&gt;=...), else the user named like the role; null if there is none.
     */
    public static String getIdentityFromRunAsRole(String runAsRole, String securityDomain, String policyId) {
        if (runAsRole == null) {
            return null;
        }
        Set<String> mapped = AuthenticationRepositoryService.getRoleMapping(runAsRole);
        if (mapped != null) {
            for (String name : mapped) {
                if (AuthenticationRepositoryService.userExist(name)) {
                    return name;
                }
            }
        }
        return AuthenticationRepositoryService.userExist(runAsRole) ? runAsRole : null;
    }
}
