package jeus.servlet.logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;

import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.HttpServletResponseImpl;
import jeus.util.logging.JeusLogger;

/**
 * The access log of the web engine ("jeus.webaccess") or of a virtual host ("jeus.webaccess.&lt;host&gt;"): one
 * record per request, written by the handlers that deployment/ConfigUtil configures with an access log formatter
 * (the Common Log Format by default). Requests for resources with an excluded extension are not logged.
 */
public class AccessLogger {

    /**
     * One AccessLogger per name, shared by all callers. The map is touched only while holding its
     * own lock.
     */
    private static final Map<String, AccessLogger> accessLoggers = new HashMap<String, AccessLogger>();

    private final JeusLogger innerLogger;

    private volatile boolean enabled = true;

    private volatile boolean failedOpenFile;

    /**
     * Replaced as a whole and never changed in place, so readers see a complete array without
     * locking.
     */
    private volatile String[] excludeExtensions = new String[0];

    private AccessLogger(String name) {
        innerLogger = JeusLogger.getLogger(name);
        // access records go to the access log files, not to the server log, unless configured so
        innerLogger.setUseParentHandlers(false);
        // INFO lets the INFO-level access records through by default.
        innerLogger.setLevel(Level.INFO);
    }

    public static AccessLogger getLogger(String name) {
        synchronized (accessLoggers) {
            AccessLogger accessLogger = accessLoggers.get(name);
            if (accessLogger == null) {
                accessLogger = new AccessLogger(name);
                accessLoggers.put(name, accessLogger);
            }
            return accessLogger;
        }
    }

    public JeusLogger getInnerLogger() {
        return innerLogger;
    }

    public boolean isLoggable(Level level) {
        // A log file that failed to open stops all logging, whatever the level.
        return !failedOpenFile && innerLogger.isLoggable(level);
    }

    public void log(HttpServletRequestImpl request, HttpServletResponseImpl response, long processingTime) {
        log(request, response, processingTime, 0L);
    }

    /**
     * Logs a finished request.
     *
     * @param processingTime the time the request took, in milliseconds
     * @param lastCompletionTime the time the request completed, or 0 when it was not recorded
     */
    public void log(HttpServletRequestImpl request, HttpServletResponseImpl response, long processingTime,
                    long lastCompletionTime) {
        // The level is checked first, so the URI is not parsed when logging is off.
        if (!isLoggable(Level.INFO) || isExcluded(request)) {
            return;
        }
        innerLogger.log(new JeusAccessRecord(innerLogger.getName(), request, response, processingTime,
                lastCompletionTime));
    }

    private boolean isExcluded(HttpServletRequestImpl request) {
        // Read once, so a concurrent setExcludeExtentions cannot swap the array in the middle of
        // the check.
        String[] extensions = excludeExtensions;
        if (extensions.length == 0) {
            return false;
        }
        String uri = request.getRequestURI();
        if (uri == null) {
            return false;
        }
        int dot = uri.lastIndexOf('.');
        // A dot before the last slash belongs to a directory name. "/a.b/c" has no extension,
        // while "/img/x.GIF" has "gif".
        if (dot < 0 || dot < uri.lastIndexOf('/')) {
            return false;
        }
        String extension = uri.substring(dot + 1).toLowerCase(Locale.ENGLISH);
        for (String excluded : extensions) {
            if (excluded.equals(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param excludeExtensions the extensions (comma separated, e.g. "gif,jpg,css") of the resources whose requests
     *                          are not logged
     */
    public void setExcludeExtentions(String excludeExtensions) {
        if (excludeExtensions == null) {
            this.excludeExtensions = new String[0];
            return;
        }
        // For example, " .GIF, jpg,," gives {"gif", "jpg"}: spaces, a leading dot and case are
        // dropped, and empty tokens are skipped.
        String[] tokens = excludeExtensions.split(",");
        int count = 0;
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i].trim().toLowerCase(Locale.ENGLISH);
            if (token.startsWith(".")) {
                token = token.substring(1);
            }
            if (!token.isEmpty()) {
                // Compacts the kept tokens to the front of the same array.
                tokens[count++] = token;
            }
        }
        String[] extensions = new String[count];
        System.arraycopy(tokens, 0, extensions, 0, count);
        this.excludeExtensions = extensions;
    }

    /**
     * Whether a virtual host's access log is used; when it is not, the requests of the host go to the web
     * engine's access log.
     */
    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Marks the access log file as not opened: nothing is logged.
     */
    public void setFailedOpenFile(boolean failedOpenFile) {
        this.failedOpenFile = failedOpenFile;
    }

    public void setLevel(Level level) {
        innerLogger.setLevel(level);
    }

    public void setUseParentHandlers(boolean useParentHandlers) {
        innerLogger.setUseParentHandlers(useParentHandlers);
    }

    public Handler[] getHandlers() {
        return innerLogger.getHandlers();
    }

    /**
     * Closes the access log files.
     */
    public void close() {
        innerLogger.close();
    }
}
