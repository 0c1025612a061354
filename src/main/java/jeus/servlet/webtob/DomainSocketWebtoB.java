/*
 * WebtoB endpoint reached either through a loopback port, called Windows IPC, or through a Unix
 * domain socket path. Only the port form sets socketAddress and stringAddress, and the path form
 * leaves both null.
 */
package jeus.servlet.webtob;

import java.net.InetSocketAddress;

import jeus.util.net.NetworkConstants;

public class DomainSocketWebtoB extends WebtoB {
    private String path;
    private boolean isWindowIpc = true;

    public DomainSocketWebtoB(int port) {
        socketAddress = new InetSocketAddress(NetworkConstants.LOCAL_LOOPBACK_ADDRESS, port);
        stringAddress = NetworkConstants.LOCAL_LOOPBACK_ADDRESS + ":" + port;
    }

    public DomainSocketWebtoB(String path) {
        this.isWindowIpc = false;
        this.path = path;
    }

    public boolean isWindowIpc() {
        return isWindowIpc;
    }

    /**
     * For the path form this returns the socket path, since the inherited address string is never
     * set there.
     */
    @Override
    public String getAddress() {
        if (isWindowIpc) {
            return super.getAddress();
        }
        return path;
    }

    @Override
    public String toString() {
        if (!isWindowIpc) {
            return "Unix domain socket : " + path;
        }
        return "Windows IPC : " + socketAddress.toString();
    }
}
