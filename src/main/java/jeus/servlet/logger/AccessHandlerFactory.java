package jeus.servlet.logger;

import java.io.File;
import java.io.IOException;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;

import jeus.util.logging.JeusFileHandler;
import jeus.util.logging.JeusHandlerFactory;

/**
 * Makes the file handlers of the access logs: each writes the records with the access log formatter of its
 * logger and lets every access record through (the access logger decides what is logged).
 */
public class AccessHandlerFactory implements JeusHandlerFactory {

    /**
     * The only instance; the constructor is private.
     */
    public static final AccessHandlerFactory handlerFactory = new AccessHandlerFactory();

    private AccessHandlerFactory() {
    }

    public Handler createFileHandler(File file, boolean append, String encoding, Formatter formatter)
            throws IOException {
        // Without a formatter, the Common Log Format is used with addresses, not host names.
        JeusFileHandler handler = new JeusFileHandler(file, append, encoding,
                formatter != null ? formatter : new CommonLogFormatFormatter(false));
        // ALL, so the handler drops nothing and the access logger's level decides what is written.
        handler.setLevel(Level.ALL);
        return handler;
    }
}
