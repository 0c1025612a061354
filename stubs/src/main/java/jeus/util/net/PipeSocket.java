/*
 * Stand-in for the JEUS server's pipe socket (jeus.util.net.PipeSocket), a socket over a local (Unix domain) pipe
 * to WebtoB, implemented natively in JEUS. The native library is not part of this build: pipe sockets are not
 * supported (JeusNetUtil.pipeSupported is false) and connecting one fails.
 */
package jeus.util.net;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteOrder;

/**
 * A socket over a local pipe (not supported in this build).
 */
public class PipeSocket extends Socket {

    /** Whether the native byte order of this machine is big-endian. */
    public static final boolean BIG_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;

    /** The path of the pipe. */
    protected final String path;

    public PipeSocket(String path) {
        this.path = path;
    }

    /**
     * Connects to the pipe.
     *
     * @param block whether to connect in blocking mode
     * @throws IOException always: pipe sockets are not supported in this build
     */
    public void connect(boolean block) throws IOException {
        throw new IOException("pipe sockets are not supported (no native library): " + path);
    }
}
