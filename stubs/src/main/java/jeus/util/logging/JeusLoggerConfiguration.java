/* Stand-in for the JEUS server's logging configuration (jeus.util.logging.JeusLoggerConfiguration): applies a
   logging configuration of the server or module descriptor (level, use-parent-handlers, filter class and the
   file handlers) to a logger, writing the files under the server's log directory at the default place registered
   for the logger's name. The log rotation and buffer settings of a file handler, and mail and socket handlers, are
   not part of this stand-in: a file handler writes one file, flushed per record; the other handlers are skipped. */
package jeus.util.logging;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBElement;

import jeus.xml.binding.jeusDD.FileHandlerType;
import jeus.xml.binding.jeusDD.HandlerType;
import jeus.xml.binding.jeusDD.SystemLoggingType;

public final class JeusLoggerConfiguration {

    private static final String LOG_FILE_EXTENSION = ".log";

    /**
     * Where the file handler of a logger writes when the configuration names no file: a directory (relative to the
     * server's log directory) and a file name without extension, by logger name.
     */
    public static final Map<String, LoggerSetting> defaultLoggerSetting = new ConcurrentHashMap<String, LoggerSetting>();

    static {
        defaultLoggerSetting.put("jeus.webaccess", new LoggerSetting("servlet", "access"));
        defaultLoggerSetting.put(JeusLoggerHierachy.SYSTEMUSER_WEBUSER, new LoggerSetting("webuser", "user"));
    }

    private static final JeusHandlerFactory defaultHandlerFactory = new JeusHandlerFactory() {
        public Handler createFileHandler(File file, boolean append, String encoding, Formatter formatter)
                throws java.io.IOException {
            return new JeusFileHandler(file, append, encoding, formatter);
        }
    };

    public static void putDefaultFilePath(String loggerName, String dir, String fileName) {
        defaultLoggerSetting.put(loggerName, new LoggerSetting(dir, fileName));
    }

    public static void configLogger(JeusLogger logger, SystemLoggingType loggingType, ClassLoader classLoader,
                                    String baseLogDir) throws Exception {
        configLogger(logger, loggingType, null, null, classLoader, baseLogDir);
    }

    /**
     * Configures the logger: its level, whether it also logs to its parent's handlers, its filter, and replaces its
     * handlers with the configured file handlers, which format with {@code formatter} (or one line per record) and
     * are made by {@code handlerFactory} (or plain file handlers).
     */
    public static void configLogger(Logger logger, SystemLoggingType loggingType, Formatter formatter,
                                    JeusHandlerFactory handlerFactory, ClassLoader classLoader, String baseLogDir)
            throws Exception {
        if (loggingType == null) {
            return;
        }
        if (handlerFactory == null) {
            handlerFactory = defaultHandlerFactory;
        }

        Filter filter = null;
        String filterClass = loggingType.getFilterClass();
        if (filterClass != null && !filterClass.trim().isEmpty()) {
            ClassLoader loader = classLoader != null ? classLoader : JeusLoggerConfiguration.class.getClassLoader();
            filter = (Filter) Class.forName(filterClass.trim(), true, loader).getDeclaredConstructor().newInstance();
        }

        List<Handler> handlers = new ArrayList<Handler>();
        HandlerType handlerType = loggingType.getHandler();
        if (handlerType != null) {
            try {
                for (Object handlerConfig : handlerType.getFileHandlerOrSmtpHandlerOrSocketHandler()) {
                    if (handlerConfig instanceof JAXBElement) {
                        handlerConfig = ((JAXBElement<?>) handlerConfig).getValue();
                    }
                    if (handlerConfig instanceof FileHandlerType) {
                        handlers.add(createFileHandler(logger.getName(), (FileHandlerType) handlerConfig, formatter,
                                handlerFactory, baseLogDir));
                    }
                }
            } catch (Exception e) {
                for (Handler handler : handlers) {
                    handler.close();
                }
                throw e;
            }
        }

        Level level = toLevel(loggingType.getLevel());
        if (level != null) {
            logger.setLevel(level);
        }
        Boolean useParentHandlers = loggingType.getUseParentHandlers();
        if (useParentHandlers != null) {
            logger.setUseParentHandlers(useParentHandlers);
        }
        if (filter != null) {
            logger.setFilter(filter);
        }
        for (Handler old : logger.getHandlers()) {
            logger.removeHandler(old);
            old.close();
        }
        for (Handler handler : handlers) {
            logger.addHandler(handler);
        }
    }

    private static Handler createFileHandler(String loggerName, FileHandlerType config, Formatter formatter,
                                             JeusHandlerFactory handlerFactory, String baseLogDir) throws Exception {
        File file;
        String fileName = config.getFileName();
        if (fileName != null && !fileName.trim().isEmpty()) {
            file = resolve(baseLogDir, fileName.trim());
        } else {
            LoggerSetting setting = defaultLoggerSetting.get(loggerName);
            if (setting != null) {
                file = new File(resolve(baseLogDir, setting.dir), setting.fileName + LOG_FILE_EXTENSION);
            } else {
                file = resolve(baseLogDir, loggerName + LOG_FILE_EXTENSION);
            }
        }

        Handler handler = handlerFactory.createFileHandler(file, !Boolean.FALSE.equals(config.getAppend()),
                config.getEncoding(), formatter);

        Level level = toLevel(config.getLevel());
        if (level != null) {
            handler.setLevel(level);
        }
        return handler;
    }

    private static File resolve(String baseDir, String path) {
        File file = new File(path);
        if (file.isAbsolute() || baseDir == null) {
            return file;
        }
        return new File(baseDir, path);
    }

    /**
     * A level of the configuration, by name (SEVERE ... FINEST, ALL, OFF); null for none or an unknown name.
     */
    private static Level toLevel(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        try {
            return Level.parse(name.trim().toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static class LoggerSetting {
        public final String dir;
        public final String fileName;

        public LoggerSetting(String dir, String fileName) {
            this.dir = dir;
            this.fileName = fileName;
        }
    }
}
