/* Stand-in for the JEUS security service's JASPIC factory (jeus.security.jaspic): the AuthConfigFactory of the
 * server (installed by SecurityInstaller). It keeps the provider registrations by message layer and
 * application context and looks them up the way JASPIC 1.1 says (layer and context, then context, then
 * layer, then neither). From the start it holds the web engine's own JEUSAuthConfigProvider for the
 * HttpServlet layer and every application context, so that web requests go through the engine's
 * authentication modules; applications may register other providers. */
package jeus.security.jaspic;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.message.config.AuthConfigFactory;
import javax.security.auth.message.config.AuthConfigProvider;
import javax.security.auth.message.config.RegistrationListener;

import jeus.servlet.security.jaspic.JEUSAuthConfigProvider;
import jeus.servlet.security.jaspic.RegistrationContextAndAuthConfigProvider;

public class JeusAuthConfigFactory extends AuthConfigFactory {

    public static final String HTTP_SERVLET_LAYER = "HttpServlet";

    private final Map<String, RegistrationContextAndAuthConfigProvider> registrations =
            new LinkedHashMap<String, RegistrationContextAndAuthConfigProvider>();

    /** Listeners by the registration id they watch. */
    private final Map<String, Set<RegistrationListener>> listeners = new HashMap<String, Set<RegistrationListener>>();

    public JeusAuthConfigFactory() {
        register(new JEUSAuthConfigProvider(null, this), HTTP_SERVLET_LAYER, null,
                "JEUS web container authentication", true);
    }

    private static String registrationId(String layer, String appContext) {
        return (layer == null ? "*" : layer) + " " + (appContext == null ? "*" : appContext);
    }

    private String register(AuthConfigProvider provider, final String layer, final String appContext,
                            final String description, final boolean persistent) {
        String id = registrationId(layer, appContext);
        RegistrationContext context = new RegistrationContext() {
            public String getMessageLayer() {
                return layer;
            }

            public String getAppContext() {
                return appContext;
            }

            public String getDescription() {
                return description;
            }

            public boolean isPersistent() {
                return persistent;
            }
        };
        Set<RegistrationListener> toNotify;
        synchronized (this) {
            RegistrationContextAndAuthConfigProvider previous =
                    registrations.put(id, new RegistrationContextAndAuthConfigProvider(context, provider));
            toNotify = previous == null ? null : listeners.remove(id);
        }
        notifyListeners(toNotify, layer, appContext);
        return id;
    }

    private static void notifyListeners(Set<RegistrationListener> toNotify, String layer, String appContext) {
        if (toNotify != null) {
            for (RegistrationListener listener : toNotify) {
                listener.notify(layer, appContext);
            }
        }
    }

    @Override
    public AuthConfigProvider getConfigProvider(String layer, String appContext, RegistrationListener listener) {
        String[] candidates = {
                registrationId(layer, appContext),
                registrationId(null, appContext),
                registrationId(layer, null),
                registrationId(null, null)
        };
        synchronized (this) {
            for (String id : candidates) {
                RegistrationContextAndAuthConfigProvider registration = registrations.get(id);
                if (registration != null) {
                    if (listener != null) {
                        Set<RegistrationListener> watching = listeners.get(id);
                        if (watching == null) {
                            watching = new LinkedHashSet<RegistrationListener>();
                            listeners.put(id, watching);
                        }
                        watching.add(listener);
                    }
                    return registration.getAuthConfigProvider();
                }
            }
        }
        return null;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public String registerConfigProvider(String className, Map properties, String layer, String appContext,
                                         String description) {
        AuthConfigProvider provider;
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = getClass().getClassLoader();
            }
            Class<?> providerClass = Class.forName(className, true, loader);
            Constructor<?> constructor = providerClass.getConstructor(Map.class, AuthConfigFactory.class);
            provider = (AuthConfigProvider) constructor.newInstance(properties, this);
        } catch (Exception e) {
            throw new java.lang.SecurityException("cannot create the AuthConfigProvider " + className, e);
        }
        // The JASPIC contract makes a class-name registration persistent in the factory's
        // declarative store. This stub marks it persistent but keeps it only in its in-memory map,
        // so it is gone once the factory object is.
        return register(provider, layer, appContext, description, true);
    }

    @Override
    public String registerConfigProvider(AuthConfigProvider provider, String layer, String appContext,
                                         String description) {
        return register(provider, layer, appContext, description, false);
    }

    @Override
    public boolean removeRegistration(String registrationID) {
        RegistrationContextAndAuthConfigProvider removed;
        Set<RegistrationListener> toNotify;
        synchronized (this) {
            removed = registrations.remove(registrationID);
            toNotify = removed == null ? null : listeners.remove(registrationID);
        }
        if (removed == null) {
            return false;
        }
        notifyListeners(toNotify, removed.getRegistrationContext().getMessageLayer(),
                removed.getRegistrationContext().getAppContext());
        return true;
    }

    @Override
    public synchronized String[] detachListener(RegistrationListener listener, String layer, String appContext) {
        List<String> ids = new ArrayList<String>();
        for (Map.Entry<String, Set<RegistrationListener>> entry : listeners.entrySet()) {
            RegistrationContextAndAuthConfigProvider registration = registrations.get(entry.getKey());
            if (registration == null) {
                continue;
            }
            RegistrationContext context = registration.getRegistrationContext();
            boolean layerMatches = layer == null || layer.equals(context.getMessageLayer());
            boolean contextMatches = appContext == null || appContext.equals(context.getAppContext());
            if (layerMatches && contextMatches && entry.getValue().remove(listener)) {
                ids.add(entry.getKey());
            }
        }
        return ids.toArray(new String[ids.size()]);
    }

    @Override
    public synchronized String[] getRegistrationIDs(AuthConfigProvider provider) {
        List<String> ids = new ArrayList<String>();
        for (Map.Entry<String, RegistrationContextAndAuthConfigProvider> entry : registrations.entrySet()) {
            if (provider == null || entry.getValue().getAuthConfigProvider() == provider) {
                ids.add(entry.getKey());
            }
        }
        return ids.toArray(new String[ids.size()]);
    }

    @Override
    public synchronized RegistrationContext getRegistrationContext(String registrationID) {
        RegistrationContextAndAuthConfigProvider registration = registrations.get(registrationID);
        return registration == null ? null : registration.getRegistrationContext();
    }

    /**
     * Under the JASPIC contract, refresh makes the factory reprocess its persistent declarative
     * registrations. This stub has no such store, so it only calls refresh on each registered
     * provider. It gathers the providers under the lock and calls them after releasing it.
     */
    @Override
    public void refresh() {
        List<AuthConfigProvider> providers = new ArrayList<AuthConfigProvider>();
        synchronized (this) {
            for (RegistrationContextAndAuthConfigProvider registration : registrations.values()) {
                providers.add(registration.getAuthConfigProvider());
            }
        }
        for (AuthConfigProvider provider : providers) {
            provider.refresh();
        }
    }
}
