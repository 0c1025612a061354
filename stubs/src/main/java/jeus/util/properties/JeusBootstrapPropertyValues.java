/*
 * Stand-in for the JEUS server's bootstrap property access (jeus.util.properties.JeusBootstrapPropertyValues).
 * JEUS's launcher turns its bootstrap settings into JVM system properties before the server starts; here the
 * JVM system properties (-D options) are those settings.
 */
package jeus.util.properties;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Reads the value of a bootstrap (system) property.
 */
public final class JeusBootstrapPropertyValues {

    /**
     * Returns the value of a system property.
     *
     * @param key the property name
     * @return the value, or {@code null} if the property is not set
     */
    public static String getSystemProperty(final String key) {
        if (key == null) {
            return null;
        }
        if (System.getSecurityManager() == null) {
            return System.getProperty(key);
        }
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            public String run() {
                return System.getProperty(key);
            }
        });
    }

    /**
     * Returns the value of a system property, or {@code defaultValue} if it is not set.
     */
    public static String getSystemProperty(String key, String defaultValue) {
        String value = getSystemProperty(key);
        return value != null ? value : defaultValue;
    }
}
