/*
 * Stand-in for the JEUS server's bootstrap properties (jeus.util.properties.JeusBootstrapProperties): the
 * locations the JEUS launcher decides before the server starts.
 */
package jeus.util.properties;

import java.io.File;
import java.io.IOException;

/**
 * Bootstrap locations.
 */
public final class JeusBootstrapProperties {

    /**
     * The JEUS installation directory: the {@code jeus.home} system property, or the working directory of the
     * JVM when it is not set. Absolute, canonical where possible, without a trailing separator.
     */
    public static final String JEUS_HOME = resolveJeusHome();

    private static String resolveJeusHome() {
        String home = JeusBootstrapPropertyValues.getSystemProperty("jeus.home");
        if (home == null || home.trim().isEmpty()) {
            home = JeusBootstrapPropertyValues.getSystemProperty("user.dir", ".");
        }
        File file = new File(home.trim());
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }
}
