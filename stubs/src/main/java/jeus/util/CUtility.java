/*
 * Stand-in for the JEUS server's native utilities (jeus.util.CUtility). JEUS reads the process environment
 * through a small native library; here the JDK's own environment access does the same job.
 */
package jeus.util;

/**
 * Access to the process environment.
 */
public final class CUtility {

    /**
     * Returns the value of an environment variable of this process.
     *
     * @param name the variable name
     * @return its value, or {@code null} if it is not set
     */
    public static String getenv(String name) {
        if (name == null) {
            return null;
        }
        return System.getenv(name);
    }
}
