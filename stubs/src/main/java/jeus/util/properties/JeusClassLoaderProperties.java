/*
 * Stand-in for the JEUS server's class loader properties (jeus.util.properties.JeusClassLoaderProperties).
 */
package jeus.util.properties;

/**
 * Class loader settings.
 */
public final class JeusClassLoaderProperties {

    /**
     * Whether application class loaders register as parallel capable, from the
     * {@code jeus.classloader.enableConcurrentClassLoading} system property; false when not set. (A loader can only
     * register when every class loader it extends has registered too.)
     */
    public static final boolean ENABLE_CONCURRENT_CLASS_LOADING = Boolean.parseBoolean(
            JeusBootstrapPropertyValues.getSystemProperty("jeus.classloader.enableConcurrentClassLoading"));
}
