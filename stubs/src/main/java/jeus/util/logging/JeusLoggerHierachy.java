/* Stand-in for the JEUS server's logger name hierarchy (jeus.util.logging): the names of the loggers the web engine
   configures. */
package jeus.util.logging;

public final class JeusLoggerHierachy {

    /** parent of the loggers that web applications write to (ServletContext.log) */
    public static final String SYSTEMUSER_WEBUSER = "jeus.systemuser.webuser";
}
