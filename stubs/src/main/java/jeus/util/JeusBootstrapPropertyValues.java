/*
 * Stand-in for the JEUS server's bootstrap property access under its older name
 * (jeus.util.JeusBootstrapPropertyValues); the same as jeus.util.properties.JeusBootstrapPropertyValues.
 */
package jeus.util;

/**
 * Reads the value of a bootstrap (system) property.
 */
public final class JeusBootstrapPropertyValues {

    private JeusBootstrapPropertyValues() {
    }

    /**
     * Returns the value of a system property, or {@code null} if it is not set.
     */
    public static String getSystemProperty(String key) {
        return jeus.util.properties.JeusBootstrapPropertyValues.getSystemProperty(key);
    }
}
