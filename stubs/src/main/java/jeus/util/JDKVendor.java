/*
 * Stand-in for the JEUS server's JDK vendor detection (jeus.util.JDKVendor).
 */
package jeus.util;

import java.util.Locale;

/**
 * Tells which vendor's JDK the server runs on, from the {@code java.vendor} and {@code java.vm.vendor}
 * system properties.
 */
public final class JDKVendor {

    private static final boolean IBM_JDK;

    static {
        String vendor = System.getProperty("java.vendor", "") + " " + System.getProperty("java.vm.vendor", "");
        IBM_JDK = vendor.toUpperCase(Locale.ENGLISH).contains("IBM");
    }

    private JDKVendor() {
    }

    public static boolean isIBMJDK() {
        return IBM_JDK;
    }
}
