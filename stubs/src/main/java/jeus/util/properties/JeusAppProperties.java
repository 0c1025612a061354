/*
 * Stand-in for the JEUS server's application properties (jeus.util.properties.JeusAppProperties): system
 * properties that tune how applications are built.
 */
package jeus.util.properties;

/**
 * Application build settings.
 */
public final class JeusAppProperties {

    /**
     * Extra options for the Java compiler that compiles generated application sources (JSP servlets), from the
     * {@code jeus.app.compiler.option} system property; {@code null} (no extra options) when not set.
     */
    public static final String APP_COMPILER_OPTION =
            JeusBootstrapPropertyValues.getSystemProperty("jeus.app.compiler.option");
}
