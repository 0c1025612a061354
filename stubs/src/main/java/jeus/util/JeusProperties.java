/*
 * Stand-in for the JEUS server's general properties (jeus.util.JeusProperties): switches and locations read from
 * system properties, and helpers to read typed system properties.
 */
package jeus.util;

import jeus.util.properties.JeusBootstrapProperties;
import jeus.util.properties.JeusBootstrapPropertyValues;

/**
 * General JEUS settings.
 */
public final class JeusProperties {

    /** The JEUS installation directory (see {@link JeusBootstrapProperties#JEUS_HOME}). */
    public static final String JEUS_HOME = JeusBootstrapProperties.JEUS_HOME;

    /**
     * True when the server runs the Java EE compatibility test suite, which asks for the specifications' letter
     * where JEUS otherwise keeps its own behaviour: {@code jeus.cts.enabled}, false when not set.
     */
    public static final boolean CTS_ENABLED = getBooleanSystemProperty("jeus.cts.enabled", false);

    /**
     * True when the server runs JEUS's own development verification tests, which turns on test hooks:
     * {@code jeus.dvt.enabled}, false when not set.
     */
    public static final boolean DVT_ENABLED = getBooleanSystemProperty("jeus.dvt.enabled", false);

    /**
     * Returns a boolean system property: true or false (any case) when set, else {@code defaultValue}.
     */
    public static boolean getBooleanSystemProperty(String key, boolean defaultValue) {
        String value = JeusBootstrapPropertyValues.getSystemProperty(key);
        if (value == null) {
            return defaultValue;
        }
        value = value.trim();
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        return defaultValue;
    }

    /**
     * Returns an int system property, or {@code defaultValue} when it is not set or not a number.
     */
    public static int getIntSystemProperty(String key, int defaultValue) {
        String value = JeusBootstrapPropertyValues.getSystemProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
