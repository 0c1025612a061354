package jeus.servlet.logger;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.LogRecord;

import javax.servlet.http.Cookie;

import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.HttpServletResponseImpl;

/**
 * Formats the records of the access log by a pattern in the manner of the Apache HTTP server's LogFormat. The
 * pattern can be changed while the server runs.
 * <ul>
 * <li>{@code %h} remote host (its name when host name lookup is enabled), {@code %a} remote address,
 * {@code %A} local address, {@code %p} local port, {@code %v} server name</li>
 * <li>{@code %l} remote logical user name (always "-"), {@code %u} authenticated user</li>
 * <li>{@code %t} time the request was received, {@code %D} processing time in milliseconds,
 * {@code %T} processing time in seconds</li>
 * <li>{@code %r} request line, {@code %m} method, {@code %U} requested URI, {@code %q} query string (with "?"),
 * {@code %H} protocol</li>
 * <li>{@code %s} status, {@code %b} bytes sent ("-" for none), {@code %B} bytes sent</li>
 * <li>{@code %S} requested session id, {@code %{name}i} request header, {@code %{name}o} response header,
 * {@code %{name}c} cookie, {@code %%} a percent sign</li>
 * </ul>
 * Apache's modifiers {@code <} and {@code >} ({@code %>s}) are accepted and change nothing.
 * The names "common" (and "default") stand for {@code %h %l %u %t "%r" %s %b}, and "combined" for the common
 * format followed by {@code "%{Referer}i" "%{User-Agent}i"}.
 */
public class CommonLogFormatFormatter extends AccessLogFormatter {

    static final String COMMON_PATTERN = "%h %l %u %t \"%r\" %s %b";

    static final String COMBINED_PATTERN = COMMON_PATTERN + " \"%{Referer}i\" \"%{User-Agent}i\"";

    /**
     * Replaced as a whole by setPattern, so a line being formatted uses either the old or the new
     * pattern, never a mix.
     */
    private volatile Element[] elements;

    public CommonLogFormatFormatter(boolean resolveHosts) {
        super(resolveHosts);
        // Starts with the common pattern until another pattern is set.
        setPattern(null);
    }

    public void setPattern(String pattern) {
        // Null, blank and the names (in any case) map to the built-in patterns. Anything else is
        // parsed as a pattern.
        String resolved = pattern == null ? "" : pattern.trim();
        if (resolved.isEmpty() || "default".equalsIgnoreCase(resolved) || "common".equalsIgnoreCase(resolved)) {
            resolved = COMMON_PATTERN;
        } else if ("combined".equalsIgnoreCase(resolved)) {
            resolved = COMBINED_PATTERN;
        }
        this.elements = parse(resolved);
    }

    @Override
    public String format(LogRecord record) {
        if (!(record instanceof JeusAccessRecord)) {
            return formatMessage(record) + LINE_SEPARATOR;
        }
        JeusAccessRecord accessRecord = (JeusAccessRecord) record;
        // Read once, so the whole line uses one setting.
        boolean resolveHosts = this.resolveHosts;
        StringBuilder line = new StringBuilder(128);
        for (Element element : elements) {
            // Code 0 marks literal text.
            if (element.code == 0) {
                line.append(element.text);
            } else {
                line.append(value(element, accessRecord, resolveHosts));
            }
        }
        return line.append(LINE_SEPARATOR).toString();
    }

    private static String value(Element element, JeusAccessRecord record, boolean resolveHosts) {
        HttpServletRequestImpl request = record.getRequest();
        HttpServletResponseImpl response = record.getResponse();
        try {
            switch (element.code) {
                case 'h':
                    return remoteHost(request, resolveHosts);
                case 'a':
                    return remoteAddr(request);
                case 'A':
                    return dash(request.getLocalAddr());
                case 'p':
                    return String.valueOf(request.getLocalPort());
                case 'v':
                    return dash(request.getServerName());
                case 'l':
                    return "-";
                case 'u':
                    return remoteUser(request);
                case 't':
                    return requestTime(record);
                case 'D':
                    return String.valueOf(record.getProcessingTime());
                case 'T':
                    // Integer division: 1999 ms gives 1.
                    return String.valueOf(record.getProcessingTime() / 1000);
                case 'r':
                    return requestLine(request);
                case 'm':
                    return dash(request.getMethod());
                case 'U':
                    return dash(request.getRequestURI());
                case 'q': {
                    String query = request.getQueryString();
                    // Empty rather than "-" when there is no query, so "%U%q" rebuilds the request
                    // URI.
                    return query == null ? "" : "?" + query;
                }
                case 'H':
                    return dash(request.getProtocol());
                case 's':
                    return status(response);
                case 'b':
                    return bytesSent(response, true);
                case 'B':
                    return bytesSent(response, false);
                case 'S':
                    return dash(request.getRequestedSessionId());
                case 'i':
                    return dash(request.getHeader(element.text));
                case 'o':
                    return dash(response.getHeader(element.text));
                case 'c': {
                    Cookie[] cookies = request.getCookies();
                    if (cookies != null) {
                        for (Cookie cookie : cookies) {
                            if (element.text.equals(cookie.getName())) {
                                return dash(cookie.getValue());
                            }
                        }
                    }
                    return "-";
                }
                // Unknown codes print "-".
                default:
                    return "-";
            }
        } catch (RuntimeException e) {
            return "-";
        }
    }

    private static Element[] parse(String pattern) {
        List<Element> elements = new ArrayList<Element>();
        StringBuilder text = new StringBuilder();
        int length = pattern.length();
        for (int i = 0; i < length; i++) {
            char c = pattern.charAt(i);
            // A '%' at the very end is kept as text.
            if (c != '%' || i + 1 >= length) {
                text.append(c);
                continue;
            }
            char next = pattern.charAt(++i);
            if (next == '%') {
                text.append('%');
                continue;
            }
            String name = null;
            if (next == '{') {
                // The first '}' after the '{' closes the name.
                int close = pattern.indexOf('}', i);
                // With no '}', or nothing after it, the '%' and the rest of the pattern from '{'
                // on are kept as text. "x %{Referer" ends in the literal "%{Referer".
                if (close < 0 || close + 1 >= length) {
                    text.append('%').append(pattern, i, length);
                    break;
                }
                name = pattern.substring(i + 1, close);
                // i now points at the code letter after the '}'.
                i = close + 1;
                next = pattern.charAt(i);
            }
            // A '>' or '<' is skipped only when a character follows it. At the very end it becomes
            // its own code and prints "-".
            if ((next == '>' || next == '<') && i + 1 < length) {
                // the original/final request modifiers of Apache: there is one request here
                next = pattern.charAt(++i);
            }
            // Pending text is flushed first to keep the order. For example, "%h \"%r\"" parses
            // into h, " \"", r and "\"".
            if (text.length() > 0) {
                elements.add(new Element((char) 0, text.toString()));
                text.setLength(0);
            }
            // name is null for codes without braces.
            elements.add(new Element(next, name));
        }
        if (text.length() > 0) {
            elements.add(new Element((char) 0, text.toString()));
        }
        return elements.toArray(new Element[elements.size()]);
    }

    /**
     * A piece of the pattern: literal text (code 0), or a field code with its name for %{name}x.
     */
    private static final class Element {
        final char code;
        final String text;

        Element(char code, String text) {
            this.code = code;
            this.text = text;
        }
    }
}
