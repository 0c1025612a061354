package jeus.servlet.cache.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.el.ELContext;
import javax.el.ELException;
import javax.el.ExpressionFactory;
import javax.servlet.jsp.JspApplicationContext;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

import jeus.servlet.cache.base.CacheException;

/**
 * Helpers of the JSP cache tag: the key expression, the scope name and the timeout format.
 */
public final class CacheUtil {
	/**
	 * The optional minus sign allows a negative plain number, which means never expire.
	 */
	private static final Pattern NUMBER = Pattern.compile("-?\\d+");
	/**
	 * One amount and unit, with spaces around them; amounts carry no sign, so "-1h" is rejected.
	 */
	private static final Pattern DURATION_PART = Pattern.compile("\\s*(\\d+)\\s*([a-zA-Z]+)\\s*");

	private CacheUtil() {
	}

	/**
	 * The value of a cache key attribute: an expression (${...}, possibly mixed with text) is evaluated in the page,
	 * anything else is the key itself.
	 */
	public static String getKeyValueString(PageContext pageContext, String key) throws CacheException {
		// Keys without ${ skip EL, and so does a null key.
		if (key == null || key.indexOf("${") < 0) {
			return key;
		}
		Object value;
		try {
			ELContext elContext = pageContext.getELContext();
			// Coerced to String, so mixed text works: "user-${id}" with id 7 gives "user-7".
			value = getExpressionFactory(pageContext).createValueExpression(elContext, key, String.class)
					.getValue(elContext);
		} catch (ELException e) {
			throw new CacheException("the cache key " + key + " cannot be evaluated: " + e.getMessage(), e);
		}
		if (value == null) {
			throw new CacheException("the cache key " + key + " evaluates to null");
		}
		return value.toString();
	}

	private static ExpressionFactory getExpressionFactory(PageContext pageContext) {
		JspFactory jspFactory = JspFactory.getDefaultFactory();
		JspApplicationContext applicationContext = jspFactory == null ? null
				: jspFactory.getJspApplicationContext(pageContext.getServletContext());
		if (applicationContext != null) {
			return applicationContext.getExpressionFactory();
		}
		// Used when no JSP factory or application context is available.
		return ExpressionFactory.newInstance();
	}

	/**
	 * The scope of a cache: PageContext.SESSION_SCOPE for "session", PageContext.APPLICATION_SCOPE otherwise.
	 */
	public static int getScopeAsInt(String scope) {
		// Compared case-insensitively; null and any other value fall through to application scope.
		if ("session".equalsIgnoreCase(scope)) {
			return PageContext.SESSION_SCOPE;
		}
		return PageContext.APPLICATION_SCOPE;
	}

	/**
	 * Parses a timeout into seconds. A plain number is seconds (a negative one: never expires); otherwise the timeout
	 * is a sequence of numbers with units -- s, sec, second(s); m, min, minute(s); h, hour(s); d, day(s); w, week(s)
	 * -- such as "90s", "1h 30m" or "2 days".
	 */
	public static int parseTimeout(String timeout) throws CacheException {
		if (timeout == null || timeout.trim().length() == 0) {
			throw new CacheException("no timeout");
		}
		String value = timeout.trim();
		if (NUMBER.matcher(value).matches()) {
			try {
				// A value that matches the pattern can still overflow an int, e.g. "9999999999".
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				throw new CacheException("the timeout " + timeout + " is out of range", e);
			}
		}
		Matcher matcher = DURATION_PART.matcher(value);
		long seconds = 0;
		int end = 0;
		// lookingAt matches from the start of the region, and each part moves the region past
		// itself, so parts may be separated only by spaces.
		while (matcher.lookingAt()) {
			long unit = unitSeconds(matcher.group(2), timeout);
			String amount = matcher.group(1);
			// Saturates at Integer.MAX_VALUE: more than ten digits could overflow a long, and the
			// sum must fit an int. "1h 30m" gives 3600 + 1800 = 5400.
			if (amount.length() > 10 || Long.parseLong(amount) * unit >= Integer.MAX_VALUE - seconds) {
				seconds = Integer.MAX_VALUE;
			} else {
				seconds += Long.parseLong(amount) * unit;
			}
			end = matcher.end();
			matcher.region(end, value.length());
		}
		// Text left over that is not an amount with a unit, like the "abc" in "1h abc", makes the
		// timeout invalid.
		if (end != value.length()) {
			throw new CacheException("the timeout " + timeout + " is not a duration");
		}
		return (int) seconds;
	}

	private static long unitSeconds(String unit, String timeout) throws CacheException {
		// Units are case-insensitive, so "2H" is two hours.
		String u = unit.toLowerCase();
		if (u.equals("s") || u.equals("sec") || u.equals("second") || u.equals("seconds")) {
			return 1L;
		} else if (u.equals("m") || u.equals("min") || u.equals("minute") || u.equals("minutes")) {
			return 60L;
		} else if (u.equals("h") || u.equals("hour") || u.equals("hours")) {
			return 3600L;
		} else if (u.equals("d") || u.equals("day") || u.equals("days")) {
			return 86400L;
		} else if (u.equals("w") || u.equals("week") || u.equals("weeks")) {
			return 604800L;
		}
		throw new CacheException("the timeout " + timeout + " has an unknown unit " + unit);
	}
}
