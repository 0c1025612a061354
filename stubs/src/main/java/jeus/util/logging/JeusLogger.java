/* Stand-in for the JEUS server's logger (jeus.util.logging.JeusLogger): a java.util.logging.Logger that also logs
   numbered messages of the message classes (JeusMessage_*), whose texts ErrorMsgManager holds. The loggers of the
   "jeus" tree print one line per record on the console (JeusLogFormatter) unless a java.util.logging configuration
   names handlers for "jeus"; JeusLoggerConfiguration adds file handlers where the engine configures them. Mail
   notification is not configured in this stand-in: the notice is logged instead. */
package jeus.util.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jeus.util.ErrorMsgManager;

public class JeusLogger extends Logger {

    private static final String ROOT_LOGGER_NAME = "jeus";

    /* LogManager holds loggers weakly; the configured loggers must stay as configured */
    private static final Map<String, JeusLogger> loggers = new ConcurrentHashMap<String, JeusLogger>();

    private static final ThreadLocal<Boolean> logOffInThread = new ThreadLocal<Boolean>();

    static {
        JeusLogger root = getLogger(ROOT_LOGGER_NAME);
        LogManager logManager = LogManager.getLogManager();
        if (logManager.getProperty(ROOT_LOGGER_NAME + ".handlers") == null) {
            Handler console = new ConsoleHandler();
            console.setLevel(Level.ALL);
            console.setFormatter(new JeusLogFormatter());
            root.addHandler(console);
            root.setUseParentHandlers(false);
        }
        if (logManager.getProperty(ROOT_LOGGER_NAME + ".level") == null) {
            root.setLevel(Level.INFO);
        }
    }

    protected JeusLogger(String name) {
        super(name, null);
    }

    /**
     * Returns the logger of that name, creating and registering it with the LogManager the first time.
     */
    public static JeusLogger getLogger(String name) {
        JeusLogger logger = loggers.get(name);
        if (logger != null) {
            return logger;
        }
        synchronized (loggers) {
            logger = loggers.get(name);
            if (logger == null) {
                logger = new JeusLogger(name);
                LogManager logManager = LogManager.getLogManager();
                if (!logManager.addLogger(logger)) {
                    // a plain Logger of this name exists already: log through it
                    logger.setParent(logManager.getLogger(name));
                }
                loggers.put(name, logger);
            }
            return logger;
        }
    }

    /**
     * Stops logging from the current thread until {@link #unsetLogOffInThread()} (used while an old application
     * is undeployed gracefully).
     */
    public static void setLogOffInThread() {
        logOffInThread.set(Boolean.TRUE);
    }

    public static void unsetLogOffInThread() {
        logOffInThread.remove();
    }

    @Override
    public boolean isLoggable(Level level) {
        if (logOffInThread.get() != null) {
            return false;
        }
        return super.isLoggable(level);
    }

    /**
     * Logs a numbered message; the arguments fill {0}, {1}, ... and a Throwable as the last argument is logged
     * with its stack trace.
     */
    public void log(Level level, int msgId, Object... params) {
        if (!isLoggable(level)) {
            return;
        }
        Throwable thrown = null;
        if (params != null && params.length > 0 && params[params.length - 1] instanceof Throwable) {
            thrown = (Throwable) params[params.length - 1];
        }
        logMessage(level, msgId, params, thrown);
    }

    /**
     * Logs a numbered message whose arguments come as an array, with the Throwable that caused it.
     */
    public void log(Level level, int msgId, Object[] params, Throwable thrown) {
        if (!isLoggable(level)) {
            return;
        }
        logMessage(level, msgId, params, thrown);
    }

    public void log(String msg, Throwable thrown) {
        log(Level.INFO, msg, thrown);
    }

    /**
     * Sends a notification mail. No mail transport is configured in this stand-in: the notice is logged.
     */
    public void sendEmailNotification(Level level, String subject, String message) {
        if (!isLoggable(level)) {
            return;
        }
        log(level, subject == null ? message : subject + ": " + message);
    }

    /**
     * Closes and removes the handlers of this logger.
     */
    public void close() {
        for (Handler handler : getHandlers()) {
            removeHandler(handler);
            handler.close();
        }
    }

    private void logMessage(Level level, int msgId, Object[] params, Throwable thrown) {
        String text = ErrorMsgManager.getLocalizedString(msgId, params);
        String code = ErrorMsgManager.getMessageCode(msgId);
        LogRecord record = new LogRecord(level, code == null ? text : "[" + code + "] " + text);
        record.setLoggerName(getName());
        record.setThrown(thrown);
        // the records name their logger; there is no caller to look up
        record.setSourceClassName(null);
        record.setSourceMethodName(null);
        log(record);
    }
}
