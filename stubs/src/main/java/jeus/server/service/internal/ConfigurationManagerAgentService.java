/* Stand-in for the JEUS server's configuration manager agent (jeus.server.service.internal.ConfigurationManagerAgentService),
 * which hands dynamic domain configuration changes to the observers registered with it. In this host the
 * configuration is read once at start-up and never changed while the server runs, so the observers are only kept
 * (and can be listed); no change is ever delivered. */
package jeus.server.service.internal;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

import jeus.server.config.Observer;

public final class ConfigurationManagerAgentService {
    private static final Collection<Observer> domainListeners = new CopyOnWriteArrayList<Observer>();

    private ConfigurationManagerAgentService() {
    }

    public static void addDomainListener(Observer observer) {
        if (observer != null) {
            domainListeners.add(observer);
        }
    }

    public static void removeDomainListener(Observer observer) {
        domainListeners.remove(observer);
    }

    public static Collection<Observer> getDomainListeners() {
        return Collections.unmodifiableCollection(domainListeners);
    }
}
