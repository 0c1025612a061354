/*
 * Stand-in for the JEUS server's network utilities (jeus.util.net.JeusNetUtil). JEUS talks to a WebtoB server on
 * the same host through "pipe" (Unix domain) sockets by way of a native library; that library is not part of this
 * build, so pipe sockets are reported as not supported and WebtoB connections use TCP.
 */
package jeus.util.net;

/**
 * Network facilities of this platform.
 */
public final class JeusNetUtil {

    /** Whether pipe (domain) sockets to WebtoB can be used: never in this build (no native library). */
    public static final boolean pipeSupported = false;
}
