package jeus.servlet;

import jeus.util.logging.JeusLogger;

/**
 * The loggers of the web engine. They all belong to the {@code jeus.servlet} tree; a name that starts with
 * a dot is taken relative to it (".security" is "jeus.servlet.security").
 */
public final class ServletLoggers {

    private static final String SERVLET_LOGGER_NAME = "jeus.servlet";

    private ServletLoggers() {
    }

    public static JeusLogger getLogger(String name) {
        // Any other name is used unchanged, even outside jeus.servlet; a null name throws
        // NullPointerException.
        if (name.startsWith(".")) {
            return JeusLogger.getLogger(SERVLET_LOGGER_NAME + name);
        }
        return JeusLogger.getLogger(name);
    }
}
