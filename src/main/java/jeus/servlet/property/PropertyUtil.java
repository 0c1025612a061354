package jeus.servlet.property;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import jeus.servlet.engine.Context;
import jeus.servlet.loader.ContextLoader;
import jeus.servlet.loader.WebAppContextSwitch;

/**
 * Access to the web engine's properties in force: the container's, and the current context's.
 */
public final class PropertyUtil {

    /**
     * Volatile for the double-checked build below.
     */
    private static volatile ContainerProperties containerProperties;

    private PropertyUtil() {
    }

    /**
     * Returns the web engine's container properties. Before the engine has set its own (at start), these are the
     * defaults with the system properties applied.
     */
    public static ContainerProperties getContainerProperties() {
        // Read once outside the lock, then read again inside it, so concurrent first calls build
        // only one default instance.
        ContainerProperties properties = containerProperties;
        if (properties == null) {
            synchronized (PropertyUtil.class) {
                properties = containerProperties;
                if (properties == null) {
                    properties = new ContainerProperties();
                    properties.init(null);
                    containerProperties = properties;
                }
            }
        }
        return properties;
    }

    /**
     * Sets the web engine's container properties (called when the engine starts).
     */
    public static void setContainerProperties(ContainerProperties properties) {
        // Replaced without locking; later calls see this instance. Null makes the next
        // getContainerProperties build defaults again.
        containerProperties = properties;
    }

    /**
     * Returns the properties of the context the current thread works for (the context entered through
     * {@link WebAppContextSwitch}, else the context of the thread's context class loader), or the container
     * properties when the thread works for no context.
     */
    public static WebProperties getContextPropertiesFromCurrentThread() {
        // A context entered through the switch wins over the class loader's context.
        Context context = WebAppContextSwitch.getCurrentWebContext();
        if (context == null) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader instanceof ContextLoader) {
                context = ((ContextLoader) loader).getContext();
            }
        }
        // A context whose properties are not built yet falls back to the container's.
        if (context != null) {
            WebProperties properties = context.getContextProperties();
            if (properties != null) {
                return properties;
            }
        }
        return getContainerProperties();
    }

    /**
     * Fills {@link WebProperties#nameKeyMap} (field name to property key) from an instance whose fields hold
     * their entries.
     */
    static void registerPropertyNames(WebProperties properties) {
        // The same lock guards the emptiness check in ensurePropertyNames.
        synchronized (WebProperties.nameKeyMap) {
            // getFields covers public fields only, inherited ones included. Static fields are read
            // without a receiver, null entries are skipped, and a later registration of a name
            // overwrites the earlier one.
            for (Field field : properties.getClass().getFields()) {
                if (!PropertyEntry.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    Object entry = field.get(Modifier.isStatic(field.getModifiers()) ? null : properties);
                    if (entry != null) {
                        WebProperties.nameKeyMap.put(field.getName(), ((PropertyEntry) entry).key);
                    }
                } catch (IllegalAccessException e) {
                    // Unchecked, so constructors calling this need not declare it.
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * Makes sure {@link WebProperties#nameKeyMap} is filled, by building the default container properties if no
     * container properties were built yet.
     */
    static void ensurePropertyNames() {
        // Only the check is locked. getContainerProperties takes PropertyUtil.class and then this
        // map's lock, so calling it while holding the map's lock would reverse that order between
        // threads.
        boolean empty;
        synchronized (WebProperties.nameKeyMap) {
            empty = WebProperties.nameKeyMap.isEmpty();
        }
        if (empty) {
            // Builds the defaults only when no container properties exist; their constructor fills
            // the map.
            getContainerProperties();
        }
    }
}
