/* Stand-in for the JEUS server's file log handler (jeus.util.logging): writes the formatted records to one file,
   creating its directory, appending or starting anew, and flushing every record. */
package jeus.util.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

public class JeusFileHandler extends StreamHandler {

    public JeusFileHandler(File file, boolean append, String encoding, Formatter formatter) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create the log directory " + dir);
        }
        setFormatter(formatter != null ? formatter : new JeusLogFormatter());
        if (encoding != null && !encoding.isEmpty()) {
            try {
                setEncoding(encoding);
            } catch (UnsupportedEncodingException e) {
                throw new IOException("unsupported log file encoding " + encoding, e);
            }
        }
        setLevel(Level.ALL);
        setOutputStream(new FileOutputStream(file, append));
    }

    @Override
    public synchronized void publish(LogRecord record) {
        super.publish(record);
        flush();
    }
}
