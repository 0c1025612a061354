/*
 * Stand-in for the JEUS server's string utilities (jeus.util.StringUtil).
 */
package jeus.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * String helpers.
 */
public final class StringUtil {

    /** The platform's line separator. */
    public static final String lineSeparator = System.getProperty("line.separator", "\n");

    /**
     * Lower-cases a string independently of the default locale (protocol tokens, header names, schemes).
     *
     * @return the lower-cased string, or {@code null} for {@code null}
     */
    public static String toLowerCase(String s) {
        return (s == null) ? null : s.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Upper-cases a string independently of the default locale.
     *
     * @return the upper-cased string, or {@code null} for {@code null}
     */
    public static String toUpperCase(String s) {
        return (s == null) ? null : s.toUpperCase(Locale.ENGLISH);
    }

    /**
     * Splits the value of a manifest attribute that holds a list (such as {@code Class-Path}) into its entries,
     * which are separated by white space.
     *
     * @return the entries in order, possibly empty, never {@code null}
     */
    public static List<String> parseAttributeInManifest(String attribute) {
        List<String> entries = new ArrayList<String>();
        if (attribute == null) {
            return entries;
        }
        for (String entry : attribute.trim().split("\\s+")) {
            if (!entry.isEmpty()) {
                entries.add(entry);
            }
        }
        return entries;
    }
}
