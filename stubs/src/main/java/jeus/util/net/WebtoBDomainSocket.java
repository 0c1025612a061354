/*
 * Stand-in for the JEUS server's WebtoB domain socket (jeus.util.net.WebtoBDomainSocket), the pipe socket to one
 * WebtoB HTH process. Pipe sockets are not supported in this build (see PipeSocket).
 */
package jeus.util.net;

/**
 * A pipe socket to a WebtoB HTH process (not supported in this build).
 */
public class WebtoBDomainSocket extends PipeSocket {

    public WebtoBDomainSocket(String path, int hthPort, int hthId) {
        super(path);
    }
}
