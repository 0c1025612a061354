/* Stand-in for the JEUS server's unified transport (jeus.transport.unification): the settings of one server
 * listener (the <listener> of the server configuration) that a unified transport server is started with. */
package jeus.transport.unification;

/**
 * The settings of a {@link UnifiedTransportServer}: the server listener's name, address and port, its read timeout,
 * and, when TLS is on, the key store (and trust store) and client authentication.
 */
public class UnifiedTransportConfig {
    private final String name;
    private final String address;
    private int port;
    private int backlog = 128;
    private int readTimeout = 30000;

    private boolean enableSSL;
    private String keyStorePath;
    private String keyStorePassword;
    private String keyStoreType;
    private String trustStorePath;
    private String trustStorePassword;
    private String trustStoreType;
    private boolean needClientAuth;
    private boolean wantClientAuth;

    /**
     * @param name    the server listener's name, which the engine's listeners refer to
     * @param address the address to bind to; null, empty or "0.0.0.0": every address
     * @param port    the port; 0: a free port chosen at start (the config then holds the port bound)
     */
    public UnifiedTransportConfig(String name, String address, int port) {
        this.name = name;
        this.address = address;
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getBacklog() {
        return backlog;
    }

    public void setBacklog(int backlog) {
        this.backlog = backlog;
    }

    /** milliseconds: how long a new connection may take to show its protocol, and the idle timeout that the stream
     * handlers made through this server's IOComponentCreators start with (0: none) */
    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public boolean isEnableSSL() {
        return enableSSL;
    }

    public void setEnableSSL(boolean enableSSL) {
        this.enableSSL = enableSSL;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public void setKeyStorePath(String keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    /** null: the JDK's default key store type (PKCS12, which also reads JKS files) */
    public String getKeyStoreType() {
        return keyStoreType;
    }

    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    /** null: the JDK's default trust (only matters with client authentication) */
    public String getTrustStorePath() {
        return trustStorePath;
    }

    public void setTrustStorePath(String trustStorePath) {
        this.trustStorePath = trustStorePath;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public void setTrustStorePassword(String trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
    }

    public String getTrustStoreType() {
        return trustStoreType;
    }

    public void setTrustStoreType(String trustStoreType) {
        this.trustStoreType = trustStoreType;
    }

    public boolean isNeedClientAuth() {
        return needClientAuth;
    }

    public void setNeedClientAuth(boolean needClientAuth) {
        this.needClientAuth = needClientAuth;
    }

    public boolean isWantClientAuth() {
        return wantClientAuth;
    }

    public void setWantClientAuth(boolean wantClientAuth) {
        this.wantClientAuth = wantClientAuth;
    }

    @Override
    public String toString() {
        return "UnifiedTransportConfig[" + name + ", " + (address == null ? "*" : address) + ":" + port
                + (enableSSL ? ", TLS" : "") + "]";
    }
}
