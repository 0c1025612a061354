/* Stand-in for the JEUS server's configuration manager agent (jeus.server.service.internal.ConfigurationManagerAgentService),
 * which hands dynamic domain configuration changes to the observers registered with it. In this host the
 * configuration is read once at start-up and never changed while the server runs: no change is ever delivered, so
 * the observers are not kept. */
package jeus.server.service.internal;

import jeus.server.config.Observer;

public final class ConfigurationManagerAgentService {

    public static void addDomainListener(Observer observer) {
    }

    public static void removeDomainListener(Observer observer) {
    }
}
