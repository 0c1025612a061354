package jeus.servlet.logger;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.HttpServletResponseImpl;

/**
 * Formats the records of the access log. This formatter writes every request in the Common Log Format
 * ({@code host ident authuser [date] "request-line" status bytes}) and is the one of the deprecated JEUS 6
 * format ("6deprecated"), whose format cannot be changed while the server runs; the configurable formats
 * are written by {@link CommonLogFormatFormatter}.
 */
public class AccessLogFormatter extends Formatter {

    static final String JEUS6_DEPRECATED_FORMAT = "6deprecated";

    /**
     * The platform line separator ends every line.
     */
    static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * SimpleDateFormat is not thread-safe, so each formatting thread gets its own. Locale.US keeps
     * the month abbreviations in English whatever the default locale is.
     */
    private static final ThreadLocal<SimpleDateFormat> CLF_DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss Z", Locale.US);
        }
    };

    /**
     * Volatile because setResolveHosts may run while other threads format.
     */
    protected volatile boolean resolveHosts;

    public AccessLogFormatter(boolean resolveHosts) {
        this.resolveHosts = resolveHosts;
    }

    /**
     * Returns the formatter of an access log format: "6deprecated" for the fixed format of JEUS 6, otherwise a
     * pattern or one of the names "common", "combined" and "default" (see {@link CommonLogFormatFormatter}).
     *
     * @param resolveHosts whether the remote host is logged by name instead of by address
     */
    public static AccessLogFormatter getAccessFormatter(String format, boolean resolveHosts) {
        if (JEUS6_DEPRECATED_FORMAT.equals(format)) {
            return new AccessLogFormatter(resolveHosts);
        }
        CommonLogFormatFormatter formatter = new CommonLogFormatFormatter(resolveHosts);
        formatter.setPattern(format);
        return formatter;
    }

    public void setResolveHosts(Boolean resolveHosts) {
        // Null turns host name lookup off.
        this.resolveHosts = resolveHosts != null && resolveHosts.booleanValue();
    }

    @Override
    public String format(LogRecord record) {
        // Other records are written as their formatted message, one per line.
        if (!(record instanceof JeusAccessRecord)) {
            return formatMessage(record) + LINE_SEPARATOR;
        }
        return commonLogFormatLine((JeusAccessRecord) record, resolveHosts) + LINE_SEPARATOR;
    }

    static String commonLogFormatLine(JeusAccessRecord record, boolean resolveHosts) {
        StringBuilder line = new StringBuilder(128);
        // The " - " is the ident field, which is always "-".
        line.append(remoteHost(record.getRequest(), resolveHosts)).append(" - ");
        line.append(remoteUser(record.getRequest())).append(' ');
        line.append(requestTime(record)).append(" \"");
        line.append(requestLine(record.getRequest())).append("\" ");
        line.append(status(record.getResponse())).append(' ');
        line.append(bytesSent(record.getResponse(), true));
        return line.toString();
    }

    static String remoteHost(HttpServletRequestImpl request, boolean resolveHosts) {
        String addr = remoteAddr(request);
        // A missing address is not looked up, and a failed lookup logs the address. getHostName
        // does a reverse DNS lookup on the logging thread.
        if (resolveHosts && !"-".equals(addr)) {
            try {
                return InetAddress.getByName(addr).getHostName();
            } catch (Exception e) {
                return addr;
            }
        }
        return addr;
    }

    static String remoteAddr(HttpServletRequestImpl request) {
        // Any runtime failure reading the request gives "-", so one field cannot lose the whole
        // line.
        try {
            return dash(request.getRemoteAddr());
        } catch (RuntimeException e) {
            return "-";
        }
    }

    static String remoteUser(HttpServletRequestImpl request) {
        try {
            return dash(request.getRemoteUser());
        } catch (RuntimeException e) {
            return "-";
        }
    }

    /**
     * The time the request was received (the time of the record when that is not known), as [dd/MMM/yyyy:HH:mm:ss Z].
     */
    static String requestTime(JeusAccessRecord record) {
        long time = record.getRequest().getStartTime();
        // Zero or less means the start time was not recorded. The record's time is then used: the
        // completion time if one was given, otherwise the record's creation time.
        if (time <= 0) {
            time = record.getMillis();
        }
        return "[" + CLF_DATE_FORMAT.get().format(new Date(time)) + "]";
    }

    static String requestLine(HttpServletRequestImpl request) {
        try {
            StringBuilder line = new StringBuilder();
            line.append(request.getMethod()).append(' ').append(request.getRequestURI());
            String query = request.getQueryString();
            if (query != null) {
                line.append('?').append(query);
            }
            line.append(' ').append(request.getProtocol());
            return line.toString();
        } catch (RuntimeException e) {
            return "-";
        }
    }

    static String status(HttpServletResponseImpl response) {
        try {
            return String.valueOf(response.getStatus());
        } catch (RuntimeException e) {
            return "-";
        }
    }

    /**
     * The size of the response body; with {@code dashForZero} "-" when nothing was sent, as the Common Log Format has it.
     */
    static String bytesSent(HttpServletResponseImpl response, boolean dashForZero) {
        long count;
        try {
            count = response.getCurrentContentCount();
        } catch (RuntimeException e) {
            count = 0;
        }
        // A count of zero, or one that could not be read, gives "-" for %b and the common line,
        // and "0" for %B.
        if (count <= 0) {
            return dashForZero ? "-" : "0";
        }
        return String.valueOf(count);
    }

    static String dash(String value) {
        // Null and empty both become "-".
        return value == null || value.isEmpty() ? "-" : value;
    }
}
