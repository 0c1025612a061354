/* Stand-in for the JEUS session manager (jeus.sessionmanager.servlet.provider): the factory of the
 * stand-alone session managers, one per scope name, shared by the applications using the same scope (a
 * reload of an application keeps its manager and so its sessions). A manager is destroyed, its sessions
 * expired, when the last application using it is done. Distributed session managers (session clusters) are
 * not available: asking for one yields null. */
package jeus.sessionmanager.servlet.provider;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jeus.servlet.engine.Context;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.factory.WebSessionManagerFactory;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;

public class StandAloneSessionManagerFactory extends WebSessionManagerFactory {

    static final StandAloneSessionManagerFactory INSTANCE = new StandAloneSessionManagerFactory();

    private final Map<String, Entry> managers = new HashMap<String, Entry>();

    private static final class Entry {
        final StandAloneWebSessionManager manager;
        final Set<Object> users = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

        Entry(StandAloneWebSessionManager manager) {
            this.manager = manager;
        }
    }

    @Override
    public synchronized WebSessionManager createWebSessionManager(String name, ServletContextConfig config,
                                                                  SessionManagerType type) {
        if (type == SessionManagerType.DISTRIBUTED) {
            return null;
        }
        Entry entry = managers.get(name);
        if (entry == null) {
            StandAloneWebSessionManager manager = new StandAloneWebSessionManager(name);
            manager.setSessionConfig(config);
            entry = new Entry(manager);
            managers.put(name, entry);
        }
        Object user = config == null ? null : config.getServletContext();
        entry.users.add(user != null ? user : config);
        return entry.manager;
    }

    @Override
    public boolean destroySessionManager(String name) {
        StandAloneWebSessionManager toDestroy = null;
        synchronized (this) {
            Entry entry = managers.get(name);
            if (entry == null) {
                return false;
            }
            Context current = WebAppContextSwitch.getCurrentWebContext();
            if (current == null || !entry.users.remove(current)) {
                Iterator<Object> iterator = entry.users.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    iterator.remove();
                }
            }
            if (entry.users.isEmpty()) {
                managers.remove(name);
                toDestroy = entry.manager;
            }
        }
        if (toDestroy != null) {
            toDestroy.destroy();
            return true;
        }
        return false;
    }
}
