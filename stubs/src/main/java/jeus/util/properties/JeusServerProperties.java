/*
 * Stand-in for the JEUS server's server properties (jeus.util.properties.JeusServerProperties).
 */
package jeus.util.properties;

/**
 * Server-wide switches, read from system properties; all off when not set. They are read when the server boots
 * ({@link #load()}, called by jeus.server.Server at each start), as JEUS reads them at the start of its process.
 */
public final class JeusServerProperties {

    /**
     * Whether the server takes part in CWDP (the cloud WebtoB discovery protocol, through which the domain
     * administration server tells managed servers where the WebtoB servers are): {@code jeus.server.enableCWDP}.
     */
    public static boolean ENABLE_CWDP;

    /**
     * Whether WebtoB connectors take WebtoB addresses from the cloud (CWDP) instead of their configuration:
     * {@code jeus.server.useWebtoBCloudAddress}.
     */
    public static boolean WEBTOB_CLOUD_ADDRESS;

    /** Reads the switches from the system properties. */
    public static void load() {
        ENABLE_CWDP = Boolean.parseBoolean(JeusBootstrapPropertyValues.getSystemProperty("jeus.server.enableCWDP"));
        WEBTOB_CLOUD_ADDRESS = Boolean.parseBoolean(
                JeusBootstrapPropertyValues.getSystemProperty("jeus.server.useWebtoBCloudAddress"));
    }
}
