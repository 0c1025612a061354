/*
 * Stand-in for the licence queries of the JEUS server's launcher (jeus.util.Runner). JEUS's licence is not part
 * of this build and none is made: there is no licensed client count and no licensed edition.
 */
package jeus.util;

/**
 * Licence queries.
 */
public final class Runner {

    /** The edition returned when no licence is installed (JEUS's editions are positive numbers). */
    public static final int NO_EDITION = 0;

    /**
     * Returns the number of clients the licence allows: always -1 (refused), since no licence is installed.
     */
    public static int getNumOfLicensedClient() {
        return -1;
    }

    /**
     * Returns the licensed edition: always {@link #NO_EDITION}, since no licence is installed.
     */
    public static int getLicenseEdition() {
        return NO_EDITION;
    }
}
