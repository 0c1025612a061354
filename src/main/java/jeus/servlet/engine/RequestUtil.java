package jeus.servlet.engine;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.Cookie;

import jeus.servlet.engine.io.ServletInputStreamImpl;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.property.WebProperties;
import jeus.servlet.util.NotAllowedPostRequestException;
import jeus.servlet.util.RequestParameterMap;
import jeus.util.HostInfo;
import jeus.util.message.JeusMessageBundles;

/**
 * Helpers used while reading a request: URL and form decoding, cookies, locales,
 * dates, path canonicalization, and the forwarding headers of proxies.
 */
public final class RequestUtil {

	/**
	 * TimeZone is mutable, so each thread gets its own instance rather than sharing one.
	 */
	public static final ThreadLocal<TimeZone> GMT_TIMEZONE = new ThreadLocal<TimeZone>() {
		@Override
		protected TimeZone initialValue() {
			return TimeZone.getTimeZone("GMT");
		}
	};

	/**
	 * GregorianCalendar is not thread-safe; each thread gets its own, set to GMT with the US
	 * locale.
	 */
	public static final ThreadLocal<Calendar> GREGORIAN_CALENDAR = new ThreadLocal<Calendar>() {
		@Override
		protected Calendar initialValue() {
			return new GregorianCalendar(TimeZone.getTimeZone("GMT"), Locale.US);
		}
	};

	/**
	 * Whether the value of a cookie named jsessionid may be URL-encoded like the other cookies.
	 */
	public static final boolean isAllowUrlEncodeJsessionid =
			Boolean.getBoolean(WebProperties.ALLOW_URL_ENCODE_JSESSIONID_NAME);

	/**
	 * The date formats allowed in HTTP: RFC 1123, RFC 1036, ANSI C asctime().
	 */
	private static final ThreadLocal<SimpleDateFormat[]> HTTP_DATE_FORMATS = new ThreadLocal<SimpleDateFormat[]>() {
		@Override
		protected SimpleDateFormat[] initialValue() {
			// SimpleDateFormat is not thread-safe, hence one array per thread. toDate tries the
			// formats in this order and the first that parses wins.
			SimpleDateFormat[] formats = new SimpleDateFormat[] {
					new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US),
					new SimpleDateFormat("EEEEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US),
					new SimpleDateFormat("EEE MMMM d HH:mm:ss yyyy", Locale.US) };
			// The asctime form carries no zone, so dates in it are read in the GMT zone set here.
			TimeZone gmt = TimeZone.getTimeZone("GMT");
			for (SimpleDateFormat format : formats) {
				format.setTimeZone(gmt);
			}
			return formats;
		}
	};

	private static final String ACCEPT_LANGUAGE_HEADER_NAME = "Accept-Language";
	private static final String COOKIE_HEADER_NAME = "Cookie";

	private RequestUtil() {
	}

	// ------------------------------------------------------------------
	// dates
	// ------------------------------------------------------------------

	/**
	 * Parses an HTTP date.
	 *
	 * @return the date in milliseconds, or -1 if the value is not an HTTP date
	 */
	public static long toDate(String value) {
		if (value == null) {
			return -1;
		}
		// Leading whitespace would make every format fail at the first character.
		value = value.trim();
		for (SimpleDateFormat format : HTTP_DATE_FORMATS.get()) {
			try {
				// Returns at the first format that parses; a later format is tried only after a
				// ParseException.
				return format.parse(value).getTime();
			} catch (ParseException ignored) {
			}
		}
		return -1;
	}

	// ------------------------------------------------------------------
	// locales
	// ------------------------------------------------------------------

	/**
	 * Returns the locales of the Accept-Language headers of the request, the preferred
	 * one first, or the default locale of the server if there is none.
	 */
	public static Enumeration<Locale> getLocales(HttpServletRequestImpl request) {
		// One value per Accept-Language header; each value may hold several comma-separated tags.
		final List<String> values = request.getRequestHeader().getHeaders(ACCEPT_LANGUAGE_HEADER_NAME);

		final List<Locale> locales = new ArrayList<Locale>();
		final List<Double> qualities = new ArrayList<Double>();
		for (String value : values) {
			for (String entry : value.split(",")) {
				entry = entry.trim();
				if (entry.isEmpty()) {
					continue;
				}

				double quality = 1.0;
				final int semicolon = entry.indexOf(';');
				if (semicolon >= 0) {
					final String params = entry.substring(semicolon + 1).trim();
					entry = entry.substring(0, semicolon).trim();
					// A quality is read only when it is the first parameter; otherwise the entry
					// keeps 1.0.
					if (params.startsWith("q=")) {
						try {
							quality = Double.parseDouble(params.substring(2).trim());
						} catch (NumberFormatException e) {
							// An unreadable quality counts as 0, which drops the entry below.
							quality = 0.0;
						}
					}
				}

				// q=0 means not acceptable, and "*" names no locale, so neither is returned.
				if (quality <= 0.0 || entry.equals("*")) {
					continue;
				}

				final Locale locale = toLocale(entry);
				if (locale == null) {
					continue;
				}

				// keep the list ordered by quality, the header order among equal qualities
				int index = 0;
				// Inserts after every entry of equal or higher quality. Example: "de;q=0.5, en,
				// fr;q=0.5" gives en, de, fr.
				while (index < qualities.size() && qualities.get(index) >= quality) {
					index++;
				}
				locales.add(index, locale);
				qualities.add(index, quality);
			}
		}

		// The result is never empty.
		if (locales.isEmpty()) {
			locales.add(Locale.getDefault());
		}
		return Collections.enumeration(locales);
	}

	/**
	 * Maps "en" to a language, "en-US" to a language and country, and a third subtag to the
	 * variant; later subtags are dropped. Returns null unless the language is letters only.
	 */
	private static Locale toLocale(String languageTag) {
		final String[] parts = languageTag.split("-");
		final String language = parts[0];
		if (language.isEmpty()) {
			return null;
		}
		for (int i = 0; i < language.length(); i++) {
			if (!Character.isLetter(language.charAt(i))) {
				return null;
			}
		}
		if (parts.length == 1) {
			return new Locale(language);
		} else if (parts.length == 2) {
			return new Locale(language, parts[1]);
		} else {
			return new Locale(language, parts[1], parts[2]);
		}
	}

	// ------------------------------------------------------------------
	// body, parameters
	// ------------------------------------------------------------------

	/**
	 * Returns a reader of the request body in the request body encoding.
	 */
	public static BufferedReader getReader(HttpServletRequestImpl request, ServletInputStreamImpl inputStream)
			throws UnsupportedEncodingException {
		final String encoding = request.getRequestBodyEncoding(false, null);
		return new BufferedReader(new InputStreamReader(inputStream, encoding));
	}

	/**
	 * Returns the charset parameter of a content type, or null.
	 */
	public static String getCharsetFromContentType(String contentType) {
		if (contentType == null) {
			return null;
		}

		// Only the search is lowercased; the value is cut from the original string and keeps its
		// case.
		final int start = contentType.toLowerCase(Locale.ENGLISH).indexOf("charset=");
		if (start < 0) {
			return null;
		}

		String encoding = contentType.substring(start + "charset=".length());
		final int end = encoding.indexOf(';');
		if (end >= 0) {
			encoding = encoding.substring(0, end);
		}
		encoding = encoding.trim();
		// Quotes are stripped only around a non-empty value: charset="UTF-8" gives UTF-8.
		if (encoding.length() > 2 && encoding.startsWith("\"") && encoding.endsWith("\"")) {
			encoding = encoding.substring(1, encoding.length() - 1).trim();
		}
		return encoding.isEmpty() ? null : encoding;
	}

	/**
	 * Parses a query string (or an application/x-www-form-urlencoded body) given as
	 * bytes into the parameter map, decoding names and values with the encoding.
	 */
	public static void processQueryString(byte[] bytes, String encoding, RequestParameterMap parameters) {
		// A null or empty query adds nothing to the map.
		if (bytes == null || bytes.length == 0) {
			return;
		}

		int start = 0;
		final int length = bytes.length;
		while (start < length) {
			int end = start;
			int equal = -1;
			while (end < length && bytes[end] != '&') {
				// Only the first '=' splits; "a=b=c" gives the name "a" and the value "b=c".
				if (equal < 0 && bytes[end] == '=') {
					equal = end;
				}
				end++;
			}

			// Empty pieces, such as the one between "&&", are skipped.
			if (end > start) {
				final String name;
				final String value;
				// A piece without '=' is a parameter with the empty value: "flag" gives flag="".
				if (equal < 0) {
					name = decodeFormBytes(bytes, start, end, encoding);
					value = "";
				} else {
					name = decodeFormBytes(bytes, start, equal, encoding);
					value = decodeFormBytes(bytes, equal + 1, end, encoding);
				}
				// A piece such as "=x" has no name and is dropped.
				if (!name.isEmpty()) {
					parameters.put(name, value);
				}
			}
			// Skips the '&'; past the last piece this ends the loop.
			start = end + 1;
		}
	}

	/**
	 * Escapes become bytes first and the bytes are decoded with the charset afterwards, so
	 * %E2%82%AC in UTF-8 becomes one character. A '%' not followed by two hex digits is kept as it
	 * is.
	 */
	private static String decodeFormBytes(byte[] bytes, int start, int end, String encoding) {
		// The output is never longer than the input: an escape of three bytes gives one byte, and
		// every other byte gives one.
		final byte[] decoded = new byte[end - start];
		int count = 0;
		for (int i = start; i < end; i++) {
			final byte b = bytes[i];
			if (b == '+') {
				decoded[count++] = (byte) ' ';
			} else if (b == '%' && i + 2 < end && isHexDigit(bytes[i + 1]) && isHexDigit(bytes[i + 2])) {
				// "%4a" gives (4 << 4) + 10 = 0x4A.
				decoded[count++] = (byte) ((hexValue(bytes[i + 1]) << 4) + hexValue(bytes[i + 2]));
				i += 2;
			} else {
				decoded[count++] = b;
			}
		}

		// An unknown encoding falls back to DEFAULT_HTTP_CHARSET, then to the platform default.
		try {
			return new String(decoded, 0, count, encoding);
		} catch (UnsupportedEncodingException e) {
			try {
				return new String(decoded, 0, count, HttpServletRequestImpl.DEFAULT_HTTP_CHARSET);
			} catch (UnsupportedEncodingException ignored) {
				return new String(decoded, 0, count);
			}
		}
	}

	private static boolean isHexDigit(int c) {
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
	}

	private static int hexValue(int c) {
		if (c >= '0' && c <= '9') {
			return c - '0';
		} else if (c >= 'a' && c <= 'f') {
			return c - 'a' + 10;
		} else {
			return c - 'A' + 10;
		}
	}

	/**
	 * Reads the parameters of an application/x-www-form-urlencoded request body.
	 *
	 * @param anyMethod
	 *            true to read the body of any method; otherwise only the body of a POST request is read
	 * @return the parameters of the body, or null if the request has no form body to read or the
	 *         application already reads the body itself
	 */
	public static RequestParameterMap readFormData(HttpServletRequestImpl request, ServletInputStreamImpl inputStream,
			String encoding, boolean anyMethod) throws IOException {
		final String method = request.getMethod();
		// With anyMethod false, only a POST body is read; the method name is compared ignoring
		// case.
		if (!anyMethod && (method == null || !method.equalsIgnoreCase("POST"))) {
			return null;
		}

		final String contentType = request.getContentType();
		// Compared by prefix on the lowercased type, so parameters after the media type, such as a
		// charset, still match.
		if (contentType == null || !contentType.toLowerCase(Locale.ENGLISH).startsWith(
				HttpServletRequestImpl.CONTENT_TYPE_FORM_URLENCODED)) {
			return null;
		}

		// Once the application has taken the stream or the reader, the body is its own; reading it
		// here would take bytes it expects.
		if (request.usingStream || request.usingReader) {
			return null;
		}

		final long contentLength = request.getContentLengthLong();
		final boolean chunked = request.getRequestHeader().isChunkedTransferEncoding();
		// No positive length and no chunking means there is no body to read.
		if (contentLength <= 0 && !chunked) {
			return null;
		}

		final long maxPostSize = request.getMaxPostSize();
		// A declared length over the limit is refused before any byte is read. A maxPostSize of 0
		// or less means no limit.
		if (maxPostSize > 0 && contentLength > maxPostSize) {
			throw new NotAllowedPostRequestException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3806));
		}

		// a body with a content-length is read up to it (its size was checked above), a chunked one to its end
		final ByteArrayOutputStream collected = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		// A chunked body has no length (-1 here), so it is read until the stream ends.
		long remaining = contentLength >= 0 ? contentLength : Long.MAX_VALUE;
		int n;
		// The cast is safe because the count is at most the buffer size.
		while (remaining > 0 && (n = inputStream.read(buffer, 0, (int) Math.min(buffer.length, remaining))) >= 0) {
			collected.write(buffer, 0, n);
			remaining -= n;
			// A chunked body has no declared length to check up front, so the limit is applied to
			// the bytes read so far.
			if (maxPostSize > 0 && collected.size() > maxPostSize) {
				throw new NotAllowedPostRequestException(
						JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3806));
			}
		}
		final byte[] body = collected.toByteArray();

		final RequestParameterMap parameters = new RequestParameterMap();
		// Set before parsing so the limit is in place for every parameter put below.
		parameters.setMaxParameterCount(request.getMaxParameterCount());
		processQueryString(body, encoding, parameters);
		return parameters;
	}

	// ------------------------------------------------------------------
	// cookies
	// ------------------------------------------------------------------

	/**
	 * Parses the Cookie headers of the request into cookies.
	 *
	 * @param charsetEncoding
	 *            the charset to URL-decode the cookie values with; null to leave them as they are
	 * @param urlDecode
	 *            whether the cookie values are URL-decoded
	 */
	public static void processCookies(HttpServletRequestImpl request, List<Cookie> cookies, String charsetEncoding,
			boolean urlDecode) {
		// Each header is parsed on its own, so a $Version in one header does not apply to the
		// cookies of another.
		final List<String> headers = request.getRequestHeader().getHeaders(COOKIE_HEADER_NAME);
		for (String header : headers) {
			parseCookieHeader(header, cookies, charsetEncoding, urlDecode);
		}
	}

	private static void parseCookieHeader(String header, List<Cookie> cookies, String charsetEncoding,
			boolean urlDecode) {
		int version = 0;
		// The cookie that $Path and $Domain attach to: the one before them in the same header, or
		// none.
		Cookie last = null;

		final List<String> pairs = splitCookiePairs(header);
		for (String pair : pairs) {
			pair = pair.trim();
			if (pair.isEmpty()) {
				continue;
			}

			final int equal = pair.indexOf('=');
			final String name;
			String value;
			if (equal < 0) {
				name = pair;
				value = "";
			} else {
				name = pair.substring(0, equal).trim();
				// Quotes are stripped before any URL decoding.
				value = unquote(pair.substring(equal + 1).trim());
			}
			if (name.isEmpty()) {
				continue;
			}

			// A name starting with '$' is an attribute and never becomes a cookie; unknown
			// attributes are ignored.
			if (name.charAt(0) == '$') {
				// attributes of RFC 2109 cookies
				if (name.equalsIgnoreCase("$Version")) {
					try {
						// An unreadable version leaves the previous one in force.
						version = Integer.parseInt(value);
					} catch (NumberFormatException ignored) {
					}
				} else if (last != null && name.equalsIgnoreCase("$Path")) {
					last.setPath(value);
				} else if (last != null && name.equalsIgnoreCase("$Domain")) {
					last.setDomain(value);
				}
				continue;
			}

			// URLDecoder also turns '+' into a space; a value it cannot decode is kept as
			// received.
			if (urlDecode && charsetEncoding != null) {
				try {
					value = URLDecoder.decode(value, charsetEncoding);
				} catch (Exception ignored) {
					// leave the value as it is
				}
			}

			try {
				final Cookie cookie = new Cookie(name, value);
				// 0 is the default version of a Cookie, so the version is set only when a $Version
				// gave another.
				if (version != 0) {
					cookie.setVersion(version);
				}
				cookies.add(cookie);
				last = cookie;
			} catch (IllegalArgumentException e) {
				// not a valid cookie name
				last = null;
			}
		}
	}

	/**
	 * Splits a Cookie header at ';' (and ',' which separates the cookies of RFC 2109),
	 * not inside quoted values.
	 */
	private static List<String> splitCookiePairs(String header) {
		// An unbalanced quote keeps the rest of the header in one pair. Example: a="x;y"; b=1
		// gives a="x;y" and " b=1". The result always holds at least one string, possibly empty.
		final List<String> pairs = new ArrayList<String>();
		final StringBuilder current = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < header.length(); i++) {
			final char c = header.charAt(i);
			if (c == '"') {
				quoted = !quoted;
				current.append(c);
			} else if (!quoted && (c == ';' || c == ',')) {
				pairs.add(current.toString());
				current.setLength(0);
			} else {
				current.append(c);
			}
		}
		pairs.add(current.toString());
		return pairs;
	}

	private static String unquote(String value) {
		// Only a value quoted at both ends is unquoted; a lone '"' is kept.
		if (value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
			return value.substring(1, value.length() - 1);
		}
		return value;
	}

	// ------------------------------------------------------------------
	// URLs and paths
	// ------------------------------------------------------------------

	/**
	 * Decodes the %xx escapes of a URL; each escape becomes the char of the same value
	 * (as ISO-8859-1), so that the result can be re-decoded with another charset. A '+'
	 * is left as it is.
	 */
	public static String simpleDecodeUrl(String url) {
		return simpleDecodeUrl(url, false);
	}

	/**
	 * Decodes the %xx escapes of a URL; each escape becomes the char of the same value
	 * (as ISO-8859-1), so that the result can be re-decoded with another charset.
	 *
	 * @param plusToSpace
	 *            whether a '+' is decoded to a space (form encoding)
	 */
	public static String simpleDecodeUrl(String url, boolean plusToSpace) {
		if (url == null) {
			return null;
		}
		// With nothing to decode, the same string is returned.
		if (url.indexOf('%') < 0 && (!plusToSpace || url.indexOf('+') < 0)) {
			return url;
		}

		final int length = url.length();
		final StringBuilder decoded = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			final char c = url.charAt(i);
			if (c == '%' && i + 2 < length && isHexDigit(url.charAt(i + 1)) && isHexDigit(url.charAt(i + 2))) {
				decoded.append((char) ((hexValue(url.charAt(i + 1)) << 4) + hexValue(url.charAt(i + 2))));
				i += 2;
			} else if (c == '+' && plusToSpace) {
				decoded.append(' ');
			} else {
				decoded.append(c);
			}
		}
		return decoded.toString();
	}

	/**
	 * Normalizes a path: '\' becomes '/', repeated '/' are merged, "." segments are removed
	 * and ".." segments remove the segment before them. ".." segments that would go above
	 * the root are kept at the beginning of the path.
	 *
	 * @return the normalized path, or null if the path is null
	 */
	public static String canonicalPath(String path) {
		if (path == null) {
			return null;
		}

		String normalized = path;
		// Backslashes become separators before splitting, so "a\..\b" is normalized like "a/../b".
		if (normalized.indexOf('\\') >= 0) {
			normalized = normalized.replace('\\', '/');
		}

		final boolean absolute = normalized.startsWith("/");
		// A trailing "/", "/." or "/.." keeps a trailing slash: "/a/b/.." gives "/a/".
		final boolean directory = normalized.endsWith("/") || normalized.endsWith("/.") || normalized.endsWith("/..");

		final List<String> segments = new ArrayList<String>();
		// A ".." with no segment left to remove is counted and written back first: "/../a" stays
		// "/../a", and "a/../../b" gives "../b".
		int leadingDotDots = 0;
		for (String segment : normalized.split("/")) {
			if (segment.isEmpty() || segment.equals(".")) {
				continue;
			}
			if (segment.equals("..")) {
				if (segments.isEmpty()) {
					leadingDotDots++;
				} else {
					segments.remove(segments.size() - 1);
				}
				continue;
			}
			segments.add(segment);
		}

		final StringBuilder result = new StringBuilder(normalized.length());
		for (int i = 0; i < leadingDotDots; i++) {
			if (absolute || result.length() > 0) {
				result.append('/');
			}
			result.append("..");
		}
		for (String segment : segments) {
			if (absolute || result.length() > 0) {
				result.append('/');
			}
			result.append(segment);
		}
		// An absolute path that reduces to nothing becomes "/".
		if (directory || (absolute && result.length() == 0)) {
			result.append('/');
		}
		return result.toString();
	}

	/**
	 * Removes the ".." segments that remain in a URI after {@link #canonicalPath(String)},
	 * so that the URI can not point above the root.
	 *
	 * @param startWithSlash
	 *            whether the result must start with '/'
	 */
	public static String removeDotDotInURI(String uri, boolean startWithSlash) {
		if (uri == null) {
			return null;
		}

		final List<String> kept = new ArrayList<String>();
		// The limit -1 keeps trailing empty segments, so a slash at the end survives: "/../a/"
		// gives "/a/". Only whole ".." segments are removed; "..a" stays.
		for (String segment : uri.split("/", -1)) {
			if (!segment.equals("..")) {
				kept.add(segment);
			}
		}

		String cleaned = String.join("/", kept);
		if (startWithSlash && !cleaned.startsWith("/")) {
			cleaned = "/" + cleaned;
		}
		return cleaned;
	}

	/**
	 * Strips the context path from a request URI.
	 *
	 * @return the URI relative to the context, or null if the URI is not in the context
	 */
	public static String adjustRequestURI(String contextPath, String requestURI) {
		if (requestURI == null) {
			return null;
		}
		// A root context has no prefix to strip, so the URI is returned unchanged.
		if (contextPath == null || contextPath.isEmpty() || contextPath.equals("/")) {
			return requestURI;
		}
		if (!requestURI.startsWith(contextPath)) {
			return null;
		}

		final String uri = requestURI.substring(contextPath.length());
		// The context root itself, such as "/app" in the context "/app", maps to "/".
		return uri.isEmpty() ? "/" : uri;
	}

	/**
	 * Determines if the character is allowed in the scheme of a URI.
	 */
	public static boolean isSchemeChar(char c) {
		return Character.isLetterOrDigit(c) || c == '+' || c == '-' || c == '.';
	}

	// ------------------------------------------------------------------
	// forwarding headers of proxies
	// ------------------------------------------------------------------

	/**
	 * Returns the client of an X-Forwarded-For header: the first address of the list.
	 *
	 * @return the client address, or null if the header has none
	 */
	public static HostInfo parseXForwardedForHeader(String value) {
		if (value == null) {
			return null;
		}

		// Each proxy appends one address to the list, so the first address is the client as the
		// first proxy saw it.
		final int comma = value.indexOf(',');
		final String client = (comma >= 0 ? value.substring(0, comma) : value).trim();
		if (client.isEmpty()) {
			return null;
		}
		return toHostInfo(client);
	}

	/**
	 * Returns the client of a Forwarded header (RFC 7239): the "for" parameter of the
	 * first element.
	 *
	 * @return the client node, or null if the first element has no "for" parameter
	 */
	public static HostInfo parseForwardedHeader(String value) {
		if (value == null) {
			return null;
		}

		final int comma = value.indexOf(',');
		final String firstElement = comma >= 0 ? value.substring(0, comma) : value;
		for (String pair : firstElement.split(";")) {
			// Parameters without '=' are skipped. Only the first element is read, so the "for"
			// parameters of later proxies are ignored.
			final int equal = pair.indexOf('=');
			if (equal < 0) {
				continue;
			}
			final String name = pair.substring(0, equal).trim();
			if (name.equalsIgnoreCase("for")) {
				// A node may be quoted, as RFC 7239 requires for a bracketed IPv6 address with a
				// port: for="[ipv6]:port".
				final String node = unquote(pair.substring(equal + 1).trim());
				if (node.isEmpty()) {
					return null;
				}
				return toHostInfo(node);
			}
		}
		return null;
	}

	/**
	 * Makes a host info of a node "host", "host:port", "[ipv6]" or "[ipv6]:port".
	 */
	private static HostInfo toHostInfo(String node) {
		// Port 0 stands for a port that is missing or unreadable.
		String host = node;
		int port = 0;
		if (node.startsWith("[")) {
			final int close = node.indexOf(']');
			// Without a closing ']', the whole node is the host.
			if (close > 0) {
				host = node.substring(1, close);
				port = parsePort(node.substring(close + 1));
			}
		} else {
			final int colon = node.indexOf(':');
			// A single colon after a non-empty host separates the port. An unbracketed IPv6
			// address has several colons and stays whole as the host.
			if (colon > 0 && colon == node.lastIndexOf(':')) {
				host = node.substring(0, colon);
				port = parsePort(node.substring(colon));
			}
		}
		return new HostInfo(host, port);
	}

	private static int parsePort(String colonAndPort) {
		// Needs a ':' followed by at least one character.
		if (colonAndPort.length() < 2 || colonAndPort.charAt(0) != ':') {
			return 0;
		}
		try {
			return Integer.parseInt(colonAndPort.substring(1));
		} catch (NumberFormatException e) {
			// an obfuscated port
			return 0;
		}
	}
}
