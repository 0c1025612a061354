/* Stand-in for the JEUS server's log handler factory (jeus.util.logging): makes the handler of a configured
   file-handler for JeusLoggerConfiguration. */
package jeus.util.logging;

import java.io.File;
import java.io.IOException;
import java.util.logging.Formatter;
import java.util.logging.Handler;

public interface JeusHandlerFactory {

    Handler createFileHandler(File file, boolean append, String encoding, Formatter formatter) throws IOException;
}
