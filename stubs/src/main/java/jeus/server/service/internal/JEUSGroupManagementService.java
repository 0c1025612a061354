/* Stand-in for the JEUS server's group management service (jeus.server.service.internal.JEUSGroupManagementService),
 * which keeps the domain's server membership (SCF). Clustering is not rebuilt in this host: the domain group has
 * this server as its only member. */
package jeus.server.service.internal;

import jeus.scf.SCFContext;

public final class JEUSGroupManagementService {
    private static final SCFContext domainSCFContext = new SCFContext();

    public static SCFContext getDomainSCFContext() {
        return domainSCFContext;
    }
}
