/*
 * Stand-in for the JEUS server's network constants (jeus.util.net.NetworkConstants).
 */
package jeus.util.net;

/**
 * Network constants.
 */
public final class NetworkConstants {

    /** The IPv4 loopback address. */
    public static final String LOCAL_LOOPBACK_ADDRESS = "127.0.0.1";
}
