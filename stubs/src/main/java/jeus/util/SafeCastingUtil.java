/*
 * Stand-in for the JEUS server's number narrowing helper (jeus.util.SafeCastingUtil).
 */
package jeus.util;

/**
 * Narrowing conversions that saturate instead of wrapping around.
 */
public final class SafeCastingUtil {

    /**
     * Converts a long to an int: values above {@link Integer#MAX_VALUE} give {@code Integer.MAX_VALUE} and values
     * below {@link Integer#MIN_VALUE} give {@code Integer.MIN_VALUE}.
     */
    public static int casting2Int(long value) {
        if (value > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (value < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) value;
    }
}
