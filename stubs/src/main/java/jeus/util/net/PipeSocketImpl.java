/*
 * Stand-in for the JEUS server's native pipe socket implementation (jeus.util.net.PipeSocketImpl). The native
 * library is not part of this build (see JeusNetUtil.pipeSupported); only its environment lookup remains, done
 * with the JDK.
 */
package jeus.util.net;

/**
 * Native helpers of pipe sockets.
 */
public final class PipeSocketImpl {

    /**
     * Returns the value of an environment variable of this process, or {@code null}.
     */
    public static String getenv(String name) {
        return (name == null) ? null : System.getenv(name);
    }
}
