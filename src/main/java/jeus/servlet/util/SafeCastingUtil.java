package jeus.servlet.util;

/**
 * Utility class used to perform safe casting.
 *
 * If the value is greater than Integer.MAX_VALUE, set the return value to Integer.MAX_VALUE.
 *
 * In other cases, the cast is performed and the result is returned.
 *
 */
public class SafeCastingUtil {

	/**
	 * Values above Integer.MAX_VALUE clamp to it, e.g. 3_000_000_000L gives 2147483647.
	 */
	public static int safeCasting(long longValue) {
		return longValue > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)longValue;
	}

	/**
	 * Fractions truncate toward zero, so 2.9 gives 2; NaN gives 0.
	 */
	public static int safeCasting(double doubleValue) {
		return doubleValue > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)doubleValue;
	}
}
