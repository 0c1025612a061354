/* Stand-in for the JEUS server's configuration manager agent (jeus.server.service.internal.ConfigurationManagerAgentService),
 * which hands dynamic domain configuration changes to the observers registered with it. In this host the server
 * reads its configuration file again when told to (the server console's apply command): each observer whose node
 * differs between the configuration read before and the one read now is handed the node's old and new value, with
 * the configuration read before as the running configuration that the observers update with what they applied. */
package jeus.server.service.internal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import jeus.server.config.Observable;
import jeus.server.config.Observer;
import jeus.server.config.Utils;
import jeus.util.logging.JeusLogger;
import jeus.util.server.config.ConfigurationChange;

public final class ConfigurationManagerAgentService {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.config");
    private static final List<Observer> observers = new CopyOnWriteArrayList<Observer>();

    public static void addDomainListener(Observer observer) {
        observers.add(observer);
    }

    public static void removeDomainListener(Observer observer) {
        observers.remove(observer);
    }

    /**
     * Hands the changed configuration nodes to the observers (those registered when it starts and still registered; an
     * observer registered meanwhile, e.g. for an added virtual host, watches the next change).
     *
     * @param oldRoot the configuration read before (jeusDD ServerType)
     * @param newRoot the configuration read now
     * @return the record of the change: what each observer activated or left pending
     */
    @SuppressWarnings("unchecked")
    public static ConfigurationChange applyChanges(Object oldRoot, Object newRoot) {
        Observable observable = new Observable(oldRoot, new ConfigurationChange(""));
        for (Observer observer : observers) {
            if (!observers.contains(observer)) {
                continue; // unregistered meanwhile, e.g. with its web listener
            }
            Object oldValue = Utils.read(oldRoot, observer.getQuery());
            Object newValue = Utils.read(newRoot, observer.getQuery());
            try {
                if (!Utils.deepEquals(oldValue, newValue)) {
                    observer.update(observable, oldValue, newValue);
                }
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "the change of " + observer.getQuery() + " failed", e);
            }
        }
        return observable.getChange();
    }
}
