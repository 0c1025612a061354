/*
 * Stand-in for the JEUS server's licence information (jeus.util.LicenseUtil). JEUS's licence file and key are not
 * part of this build and none is made: this stand-in always answers that no licence is installed.
 */
package jeus.util;

/**
 * Licence information.
 */
public final class LicenseUtil {

    /**
     * The licence type returned when no licence is installed. JEUS's licence types are small positive numbers;
     * the web engine limits the number of clients only for types 4 and 5, which this value is neither of.
     */
    public static final int NO_LICENSE = -1;

    /**
     * Returns the type of the installed licence: always {@link #NO_LICENSE}, since no licence is installed.
     */
    public static int getLicenseType() {
        return NO_LICENSE;
    }
}
