/*
 * Stand-in for the JEUS server's host address value (jeus.util.HostInfo): a host name (or IP literal) and a port,
 * as found in server addresses and in HTTP Host headers.
 */
package jeus.util;

import java.io.Serializable;

/**
 * A host and a port. IPv6 literals are kept without brackets in {@link #getHostname()} and are bracketed in
 * {@link #getQualifiedHostName()} and {@link #composeServerAddress()}, so those forms can go into URLs and headers.
 */
public class HostInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String hostname;
    private final int port;

    public HostInfo(String hostname, int port) {
        this.hostname = stripBrackets(hostname);
        this.port = port;
    }

    /**
     * Parses a server address of the form {@code host}, {@code host:port}, {@code [ipv6]}, {@code [ipv6]:port}
     * or a bare IPv6 literal.
     *
     * @param serverAddress the address to parse
     * @param defaultPort   the port to use when the address has none
     * @return the parsed host and port
     * @throws IllegalArgumentException if the address is empty or its port is not a number in 0..65535
     */
    public static HostInfo fromServerAddressToHostInfo(String serverAddress, int defaultPort) {
        if (serverAddress == null) {
            throw new IllegalArgumentException("server address is null");
        }
        String address = serverAddress.trim();
        if (address.isEmpty()) {
            throw new IllegalArgumentException("server address is empty");
        }

        String host;
        String portString = null;
        if (address.charAt(0) == '[') {
            int close = address.indexOf(']');
            if (close < 0) {
                throw new IllegalArgumentException("invalid IPv6 address: " + serverAddress);
            }
            host = address.substring(1, close);
            String rest = address.substring(close + 1);
            if (!rest.isEmpty()) {
                if (rest.charAt(0) != ':') {
                    throw new IllegalArgumentException("invalid server address: " + serverAddress);
                }
                portString = rest.substring(1);
            }
        } else {
            int first = address.indexOf(':');
            int last = address.lastIndexOf(':');
            if (first >= 0 && first == last) {
                host = address.substring(0, first);
                portString = address.substring(first + 1);
            } else {
                // no colon, or more than one colon (a bare IPv6 literal without a port)
                host = address;
            }
        }

        if (host.isEmpty()) {
            throw new IllegalArgumentException("invalid server address: " + serverAddress);
        }

        int port = defaultPort;
        if (portString != null && !portString.isEmpty()) {
            port = Integer.parseInt(portString);
            if (port < 0 || port > 65535) {
                throw new IllegalArgumentException("invalid port: " + serverAddress);
            }
        }
        return new HostInfo(host, port);
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    /**
     * Returns the host name in the form that can be written in a URL: IPv6 literals in brackets.
     */
    public String getQualifiedHostName() {
        if (hostname != null && hostname.indexOf(':') >= 0) {
            return '[' + hostname + ']';
        }
        return hostname;
    }

    /**
     * Returns {@code host:port} ({@code [ipv6]:port} for IPv6 literals).
     */
    public String composeServerAddress() {
        return getQualifiedHostName() + ':' + port;
    }

    private static String stripBrackets(String host) {
        if (host != null && host.length() > 1 && host.charAt(0) == '[' && host.charAt(host.length() - 1) == ']') {
            return host.substring(1, host.length() - 1);
        }
        return host;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof HostInfo)) {
            return false;
        }
        HostInfo other = (HostInfo) o;
        return port == other.port && (hostname == null ? other.hostname == null : hostname.equals(other.hostname));
    }

    @Override
    public int hashCode() {
        return (hostname == null ? 0 : hostname.hashCode()) * 31 + port;
    }

    @Override
    public String toString() {
        return composeServerAddress();
    }
}
