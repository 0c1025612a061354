/* Stand-in for the JEUS server's session cluster configuration (jeus.descriptor.sessioncluster): JEUS's domain-wide
 * and cluster-scoped session clusters are not rebuilt here, so this answers "no session cluster configured":
 * not domain-wide, no cluster-scoped configuration, no sticky encoding rule (the engine's default applies), and the
 * JEUS session manager provider setting ("JEUS"), with which the engine falls back to its default stand-alone
 * session manager when no distributed one is registered. */
package jeus.descriptor.sessioncluster;

public class SessionClusterDescriptor {
    private static final String JEUS_SESSION_MANAGER_PROVIDER = "JEUS";

    public String getSessionManagerProvider() {
        return JEUS_SESSION_MANAGER_PROVIDER;
    }

    /** @return the JAXB configuration of the named cluster-scoped session cluster: null, none is configured */
    public Object getSpecificScopeClusterConfigJaxb(String clusterName) {
        return null;
    }

    /** @return the sticky routing encoding rule: null, none is configured */
    public String getStickyEncodingRule() {
        return null;
    }

    public boolean isDomainWideSessionCluster() {
        return false;
    }

    public boolean isExcludeDasInCluster() {
        return false;
    }
}
