/*
 * Builds Set-Cookie and Set-Cookie2 header values from servlet Cookie objects, and resolves
 * session cookie settings. getCookieHeaders picks the header names and calls getCookieHeaderValue,
 * which writes name=value and then the attributes through maybeQuote, isToken and oldCookieExpiry.
 * A version 1 cookie is also emitted as a version 0 copy unless the context forces version 0
 * style. The remaining static methods choose the cookie value charset and merge the context's
 * SessionCookieConfig with the application's SessionCookieDescriptor, with the context winning per
 * attribute. The only shared state is static constants and a per-thread date formatter.
 */
package jeus.servlet.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.Cookie;

import jeus.servlet.ServletLoggers;
import jeus.servlet.deployment.descriptor.ContextDescriptor;
import jeus.servlet.deployment.descriptor.DescriptorException;
import jeus.servlet.deployment.descriptor.SessionCookieDescriptor;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.RequestUtil;
import jeus.servlet.engine.SessionCookieConfigImpl;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.util.JeusProperties;
import jeus.util.XmlUtils;
import jeus.util.logging.JeusLogger;
import jeus.xml.binding.jeusDD.SessionCookieConfigType;

public class CookieUtil {
    /**
     * Read once at class load and defaults to true, which puts "; " between attributes as RFC 6265
     * writes it; false joins them with a bare ";".
     */
    private static final boolean followRFC6265Format = JeusProperties.getBooleanSystemProperty("" +
            "jeus.servlet.followRFC6265SetCookieFormat", true);
    private static final String COOKIE_AV_DELIMITER = followRFC6265Format ? "; " : ";";

    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");
    private static final String DATE_PATTERN = "EEE, dd-MMM-yyyy HH:mm:ss z";
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. Locale.US keeps
     * day and month names in English, and the zone is fixed to GMT, giving for example Thu,
     * 01-Jan-1970 00:00:10 GMT.
     */
    private static final ThreadLocal<SimpleDateFormat> tlCookieSdf =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    final SimpleDateFormat sdf =
                            new SimpleDateFormat(DATE_PATTERN, Locale.US);
                    sdf.setTimeZone(RequestUtil.GMT_TIMEZONE.get());
                    return sdf;
                }
            };

    /**
     * Version 1 cookies go under Set-Cookie2 unless CTS mode is on; every other version, and any
     * cookie in CTS mode, uses Set-Cookie.
     */
    private static String getCookieHeaderName(Cookie cookie) {
        int version = cookie.getVersion();
        if (version == 1 && !JeusProperties.CTS_ENABLED) {
            return "Set-Cookie2";
        } else {
            return "Set-Cookie";
        }
    }

    /**
     * Maps each header name to its values, and a null cookie gives an immutable empty map.
     * Example: a version 1 cookie outside CTS mode yields Set-Cookie2 with the version 1 form plus
     * Set-Cookie with a version 0 copy. With CTS mode on, both values land in the single
     * Set-Cookie list, which is why the lists are sized for two.
     */
    public static Map<String, List<String>> getCookieHeaders(Cookie cookie, final String cookieCharsetEncoding, boolean applyUrlEncoding) {
        if (cookie == null) {
            return Collections.<String, List<String>> emptyMap();
        }

        Map<String, List<String>> cookieHeaders = new HashMap<String, List<String>>();
        WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();

        // In version 0 style only one header is written and Comment, Domain and Path are never
        // quoted, though the value, Version and expiry still follow the cookie's own version.
        if (props.COOKIE_VERSION0_STYLE.value) {
            // Always add version 0 style cookie.
            String cookieName = "Set-Cookie";
            String cookieValue = getCookieHeaderValue(cookie, cookieCharsetEncoding, applyUrlEncoding, true);
            List<String> cookieValues = cookieHeaders.get(cookieName);
            if (cookieValues == null) {
                cookieValues = new ArrayList<String>(2);
                cookieHeaders.put(cookieName, cookieValues);
            }
            cookieValues.add(cookieValue);
        } else {
            // If cookie is version 1, also add version 0 for client not follow version1.
            String cookieName = getCookieHeaderName(cookie);
            String cookieValue = getCookieHeaderValue(cookie, cookieCharsetEncoding, applyUrlEncoding, false);
            List<String> cookieValues = cookieHeaders.get(cookieName);
            if (cookieValues == null) {
                cookieValues = new ArrayList<String>(2);
                cookieHeaders.put(cookieName, cookieValues);
            }
            cookieValues.add(cookieValue);

            if (cookie.getVersion() == 1) {
                // Clone the cookie first then modify version to version 0.
                Cookie c0 = (Cookie) cookie.clone();
                c0.setVersion(0);
                cookieName = getCookieHeaderName(c0);
                cookieValue = getCookieHeaderValue(c0, cookieCharsetEncoding, applyUrlEncoding, false);
                cookieValues = cookieHeaders.get(cookieName);
                if (cookieValues == null) {
                    cookieValues = new ArrayList<String>(2);
                    cookieHeaders.put(cookieName, cookieValues);
                }
                cookieValues.add(cookieValue);
            }
        }

        return cookieHeaders;
    }

    /**
     * Writes name=value, then Version, Comment, Domain, expiry, Path, Secure and HttpOnly in that
     * order, each preceded by COOKIE_AV_DELIMITER and each present only when set.
     */
    public static String getCookieHeaderValue(Cookie cookie, final String cookieCharsetEncoding,
                                              boolean applyUrlEncoding, boolean forceVersion0ForAttributes) {
        StringBuilder buf = new StringBuilder();
        int version = cookie.getVersion();

        buf.append(cookie.getName()).append("=");

        // The value is written raw when URL encoding is off, or when the cookie is named
        // jsessionid in any letter case and RequestUtil does not allow encoding it. Otherwise it
        // is first URL-encoded in the given charset, so "a b" becomes "a+b".
        if ((cookie.getName().equalsIgnoreCase("jsessionid") && (!RequestUtil.isAllowUrlEncodeJsessionid)) ||
                !applyUrlEncoding) {
            maybeQuote(version, buf, cookie.getValue());
        } else {
            try {
                maybeQuote(version, buf, URLEncoder.encode(cookie.getValue(), cookieCharsetEncoding));
            } catch (UnsupportedEncodingException e) {
                if (logger.isLoggable(JeusMessage_WebContainer2._3613_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3613_LEVEL, JeusMessage_WebContainer2._3613,
                            cookieCharsetEncoding, e);
                }
            }
        }

        if (version == 1) {
            buf.append(COOKIE_AV_DELIMITER).append("Version=1");
        }

        if (cookie.getComment() != null) {
            buf.append(COOKIE_AV_DELIMITER).append("Comment=");
            maybeQuote(forceVersion0ForAttributes ? 0 : version, buf, cookie.getComment());
        }

        if (cookie.getDomain() != null) {
            buf.append(COOKIE_AV_DELIMITER).append("Domain=");
            maybeQuote(forceVersion0ForAttributes ? 0 : version, buf, cookie.getDomain());
        }

        // With a non-negative max age, version 0 gets an absolute Expires date and other versions
        // get Max-Age in seconds. With a negative max age, version 1 gets Discard and version 0
        // gets no expiry attribute.
        if (cookie.getMaxAge() >= 0) {
            if (version == 0) {
                buf.append(COOKIE_AV_DELIMITER).append("Expires=");

                // Netscape style Expires date
                buf.append(oldCookieExpiry(cookie.getMaxAge()));
            }

            if (version != 0) {
                buf.append(COOKIE_AV_DELIMITER).append("Max-Age=");
                buf.append(cookie.getMaxAge());
            }
        } else if (version == 1) {
            buf.append(COOKIE_AV_DELIMITER).append("Discard");
        }

        if (cookie.getPath() != null) {
            buf.append(COOKIE_AV_DELIMITER).append("Path=");
            maybeQuote(forceVersion0ForAttributes ? 0 : version, buf, cookie.getPath());
        }

        if (cookie.getSecure()) {
            buf.append(COOKIE_AV_DELIMITER).append("Secure");
        }

        if (cookie.isHttpOnly()) {
            buf.append(COOKIE_AV_DELIMITER).append("HttpOnly");
        }

        return buf.toString();
    }

    /**
     * Version 0 values are never quoted. For other versions, a value that is not a token is
     * wrapped in double quotes as it stands, so a b becomes "a b".
     */
    private static void maybeQuote(int version, StringBuilder buf, String value) {
        if (version == 0 || isToken(value)) {
            buf.append(value);
        } else {
            buf.append('"').append(value).append('"');
        }

    }

    /* From RFC 2068, token special case characters */
    private static final String tspecials = "()<>@,;:\\\"/[]?={} \t";

    /**
     * Return true iff the string counts as an HTTP/1.1 "token".
     */
    private static boolean isToken(String value) {
        // An empty string counts as a token. Any character below 0x20, DEL or above, or any
        // character in tspecials makes it a non-token.
        int len = value.length();

        for (int i = 0; i < len; i++) {
            char c = value.charAt(i);

            if (c < 0x20 || c >= 0x7f || tspecials.indexOf(c) != -1) {
                return false;
            }
        }

        return true;
    }

    private static String oldCookieExpiry(long maxAge) {
        TimeZone timeZone = RequestUtil.GMT_TIMEZONE.get();
        GregorianCalendar cal = new GregorianCalendar(timeZone, Locale.US);
        // A max age of 0 maps to 10 seconds after the epoch, rendered as Thu, 01-Jan-1970 00:00:10
        // GMT. Otherwise the date is now plus maxAge seconds, so 3600 gives one hour ahead.
        if (maxAge == 0) {
            // a past value is used to delete a cookie
            cal.setTime(new Date(10000));
        } else {
            cal.setTime(new Date(System.currentTimeMillis() + maxAge * 1000L));
        }

        SimpleDateFormat df = tlCookieSdf.get();
        return df.format(cal.getTime());
    }

    /**
     * The context's configured cookie charset wins; only when it is null is the passed-in query
     * encoding used.
     */
    public static String getCookieCharsetEncoding(ContextDescriptor contextDescriptor, String requestQueryEncoding) {
        String cookieCharsetEncoding = contextDescriptor.getCookieValueCharsetEncoding();
        if (cookieCharsetEncoding == null) {
            cookieCharsetEncoding = requestQueryEncoding;
        }

        return cookieCharsetEncoding;
    }

    /**
     * Same precedence as the overload above, but the fallback encoding is taken from the request
     * object.
     */
    public static String getCookieCharsetEncoding(ContextDescriptor contextDescriptor, HttpServletRequestImpl request) {
        String cookieCharsetEncoding = contextDescriptor.getCookieValueCharsetEncoding();
        if (cookieCharsetEncoding == null) {
            cookieCharsetEncoding = request.getRequestQueryEncoding(true);
        }

        return cookieCharsetEncoding;
    }

    /**
     * Precedence is: a non-null name set on the context's SessionCookieConfig, then the
     * application descriptor's name, then the default cookieName declared on
     * SessionCookieConfigType. The assert only fires when assertions are enabled.
     */
    public static String getJeusSessionCookieName(SessionCookieConfigImpl contextCookieConfig,
                                                  SessionCookieDescriptor cookieDescriptor) {
        String sessionCookieName = null;
        // from deployment info specifically for this context
        if (contextCookieConfig.isNameSet()) {
            if (contextCookieConfig.getName() != null) {
                sessionCookieName = contextCookieConfig.getName();
            }
        }

        // get from application deployment descriptor
        if (sessionCookieName == null) {
            SessionCookieDescriptor sessionCookieDesc = cookieDescriptor;
            if (sessionCookieDesc == null) {
                sessionCookieName = (String)XmlUtils.getDefaultValue(
                        SessionCookieConfigType.class, "cookieName", String.class);
            } else {
                sessionCookieName = sessionCookieDesc.getCookieName();
            }
        }

        assert(sessionCookieName != null);

        return sessionCookieName;
    }

    /**
     * Copies the descriptor's settings onto a new Cookie whose value is sessionId. Path and domain
     * are copied only when non-empty, so an empty string leaves them unset and
     * getCookieHeaderValue then omits those attributes.
     */
    public static Cookie getJeusJSessionIdCookie(SessionCookieDescriptor descriptor, String sessionId) {
        Cookie sessionCookie = new Cookie(descriptor.getCookieName(), sessionId);

        sessionCookie.setVersion(descriptor.getVersion());
        sessionCookie.setMaxAge(descriptor.getMaxAge());
        sessionCookie.setSecure(descriptor.isSecure());
        sessionCookie.setHttpOnly(descriptor.isHttpOnly());

        sessionCookie.setComment(descriptor.getComment());

        String path = descriptor.getPath();
        if (path != null && path.length() > 0) {
            // use path from descriptor first.
            sessionCookie.setPath(descriptor.getPath());
        }
        String domain = descriptor.getDomain();
        if (domain != null && domain.length() > 0) {
            sessionCookie.setDomain(descriptor.getDomain());
        }

        return sessionCookie;
    }

    /**
     * Merges "Deployment info configured with SessionCookieConfig" with "SessionCookieDescriptor objects specified in
     * application configuration"
     */
    public static SessionCookieDescriptor getMergedSessionCookieDescriptor(
            SessionCookieConfigImpl contextCookieConfig, SessionCookieDescriptor cookieDescriptor, String cookiePath) {
        // Each attribute takes the context config value when it was set, else the application
        // descriptor's value, else the new descriptor's default. The name uses a non-null check
        // rather than isNameSet, the version comes only from the descriptor, and the comment only
        // from the context.
        SessionCookieDescriptor descriptor = new SessionCookieDescriptor();

        if (contextCookieConfig.getName() != null) {
            descriptor.setCookieName(contextCookieConfig.getName());
        } else if (cookieDescriptor != null) {
            descriptor.setCookieName(cookieDescriptor.getCookieName());
        }

        if (cookieDescriptor != null) {
            try {
                descriptor.setVersion(cookieDescriptor.getVersion());
            } catch (DescriptorException ignore) {
                // ignored
            }
        }

        if (contextCookieConfig.isMaxAgeSet()) {
            descriptor.setMaxAge(contextCookieConfig.getMaxAge());
        } else if (cookieDescriptor != null) {
            descriptor.setMaxAge(cookieDescriptor.getMaxAge());
        }

        if (contextCookieConfig.isSecureSet()) {
            descriptor.setSecure(contextCookieConfig.isSecure());
        } else if (cookieDescriptor != null) {
            descriptor.setSecure(cookieDescriptor.isSecure());
        }

        if (contextCookieConfig.isHttpOnlySet()) {
            descriptor.setHttpOnly(contextCookieConfig.isHttpOnly());
        } else if (cookieDescriptor != null) {
            descriptor.setHttpOnly(cookieDescriptor.isHttpOnly());
        }

        if (contextCookieConfig.isCommentSet()) {
            descriptor.setComment(contextCookieConfig.getComment());
        }

        // The path is always the cookiePath argument; neither source's path is consulted. A setter
        // that rejects its value throws DescriptorException, which is swallowed so the default
        // stays.
        String path = cookiePath;
        try {
            descriptor.setPath(path);
        } catch (DescriptorException ignore) {
            // ignored
        }

        String domain = null;
        if (contextCookieConfig.isDomainSet()) {
            domain = contextCookieConfig.getDomain();
        } else if (cookieDescriptor != null) {
            domain = cookieDescriptor.getDomain();
        }
        try {
            descriptor.setDomain(domain);
        } catch (DescriptorException ignore) {
            // ignored
        }

        return descriptor;
    }
}
