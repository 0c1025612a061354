/*
 * WebtoB endpoint reached over TCP; the host and port become both the socket address and the
 * "host:port" string.
 */
package jeus.servlet.webtob;

import java.net.InetSocketAddress;

public class NetworkWebtoB extends WebtoB {
    public NetworkWebtoB(String host, int port) {
        socketAddress = new InetSocketAddress(host, port);
        stringAddress = host + ":" + port;
    }
}
