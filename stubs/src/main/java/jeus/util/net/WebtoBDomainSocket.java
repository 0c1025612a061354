/*
 * Stand-in for the JEUS server's WebtoB domain socket (jeus.util.net.WebtoBDomainSocket), the pipe socket to one
 * WebtoB HTH process. Pipe sockets are not supported in this build (see PipeSocket).
 */
package jeus.util.net;

/**
 * A pipe socket to a WebtoB HTH process (not supported in this build).
 */
public class WebtoBDomainSocket extends PipeSocket {

    private final int hthPort;
    private final int hthId;

    public WebtoBDomainSocket(String path, int hthPort, int hthId) {
        super(path);
        this.hthPort = hthPort;
        this.hthId = hthId;
    }

    public int getHthPort() {
        return hthPort;
    }

    public int getHthId() {
        return hthId;
    }
}
