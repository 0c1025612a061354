/* Stand-in for the JEUS server's log formatter (jeus.util.logging): one line per record,
   [date time][level] [thread] [logger] message, followed by the stack trace of a thrown exception. */
package jeus.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class JeusLogFormatter extends Formatter {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        }
    };

    @Override
    public String format(LogRecord record) {
        StringBuilder line = new StringBuilder(128);
        line.append('[').append(dateFormat.get().format(new Date(record.getMillis()))).append(']');
        line.append('[').append(record.getLevel().getName()).append("] ");
        // handlers publish on the logging thread
        line.append('[').append(Thread.currentThread().getName()).append("] ");
        if (record.getLoggerName() != null) {
            line.append('[').append(record.getLoggerName()).append("] ");
        }
        String message = formatMessage(record);
        line.append(message == null ? "" : message).append(LINE_SEPARATOR);
        Throwable thrown = record.getThrown();
        if (thrown != null) {
            StringWriter trace = new StringWriter();
            PrintWriter writer = new PrintWriter(trace);
            thrown.printStackTrace(writer);
            writer.flush();
            line.append(trace);
        }
        return line.toString();
    }
}
