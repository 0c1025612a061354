/*
 * Base for WebtoB endpoints: subclass constructors fill the protected fields, and the getters
 * return them as set, possibly null.
 */
package jeus.servlet.webtob;

import java.net.SocketAddress;

public abstract class WebtoB {
    protected SocketAddress socketAddress;
    protected String stringAddress;

    public SocketAddress getSocketAddress() {
        return socketAddress;
    }

    public String getAddress() {
        return stringAddress;
    }

    @Override
    public String toString() {
        // Fails when socketAddress is null, so subclasses that leave it unset override this.
        return socketAddress.toString();
    }
}
