/*
 * Holds the settings of one connection: registration id, hth count, home directory and IPC base
 * port, key and trust store settings, socket buffer sizes, domain-socket and cloud-address
 * switches, a backup flag and the wjp version. It extends ConnectionDescriptor, so instances can
 * be registered with WebContainerDescriptor by id. Key store and trust store paths are resolved
 * through WebContainerDescriptor.findWebEngineConfigurationFile when set, so the getters return
 * resolved absolute paths and a missing file fails at configuration time. Fields without defaults
 * stay 0, null or false until their setters are called.
 */
package jeus.servlet.engine.descriptor;

import jeus.servlet.deployment.descriptor.DescriptorException;

public class WebtoBConnectionDescriptor extends ConnectionDescriptor {
    private String registrationId;
    private int hthCount;
    private String webtobHome;
    private int webtobIpcbaseport;
    private String trustStoreFilePath;
    private String trustStorePassword;
    private String trustStoreFileType;
    private String keyStoreFilePath;
    private String keyStorePassword;
    private String privateKeyPassword;
    private String keyStoreFileType;
    private String secureProtocol;
    private String keyManagerFactoryAlgorithm;
    private String trustManagerFactoryAlgorithm;
    private int socketSendBufferSize;
    private int socketReceiveBufferSize;
    private boolean useDomainSocket;
    private boolean useCloudAddress;
    private boolean backupExist;
    private int wjpVersion;

    /**
     * hthCount defaults to 1 and the IPC base port to -1; every other field keeps the Java default
     * until set.
     */
    public WebtoBConnectionDescriptor() {
        hthCount = 1;
        webtobIpcbaseport = -1;
    }

    public void setRegistrationId(String id) {
        registrationId = id;
    }
    public String getRegistrationId() {
        return registrationId;
    }

    public void setHthCount(int ports) {
        hthCount = ports;
    }
    public int getHthCount() {
        return hthCount;
    }

    public void setWebtobHome(String value) {
        webtobHome = value;
    }
    public String getWebtobHome() {
        return webtobHome;
    }

    public void setWebtobIpcbaseport(int port) {
        webtobIpcbaseport = port;
    }
    public int getWebtobIpcbasePort() {
        return webtobIpcbaseport;
    }

    /**
     * Relative paths are resolved against the per-server and then the shared servlet directory;
     * DescriptorException is thrown if neither file exists, and the field is then left as it was.
     */
    public void setTrustStoreFilePath(String trustStoreFilePath) throws DescriptorException {
        this.trustStoreFilePath = WebContainerDescriptor.findWebEngineConfigurationFile(trustStoreFilePath);
    }

    public String getTrustStoreFilePath() {
        return trustStoreFilePath;
    }

    public void setTrustStorePassword(String trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
    }
    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public void setTrustStoreFileType(String trustStoreFileType) {
        this.trustStoreFileType = trustStoreFileType;
    }
    public String getTrustStoreFileType() {
        return trustStoreFileType;
    }

    /**
     * Resolved the same way as the trust store path, with the same failure behavior.
     */
    public void setKeyStoreFilePath(String keyStoreFilePath) throws DescriptorException {
        this.keyStoreFilePath = WebContainerDescriptor.findWebEngineConfigurationFile(keyStoreFilePath);
    }
    public String getKeyStoreFilePath() {
        return keyStoreFilePath;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }
    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setPrivateKeyPassword(String privateKeyPassword) {
        this.privateKeyPassword = privateKeyPassword;
    }
    public String getPrivateKeyPassword() {
        return privateKeyPassword;
    }

    public void setKeyStoreFileType(String keyStoreFileType) {
        this.keyStoreFileType = keyStoreFileType;
    }
    public String getKeyStoreFileType() {
        return keyStoreFileType;
    }

    public void setSecureProtocol(String secureProtocol) {
        this.secureProtocol = secureProtocol;
    }

    public String getSecureProtocol() {
        return secureProtocol;
    }

    public void setKeyManagerFactoryAlgorithm(String keyManagerFactoryAlgorithm) {
        this.keyManagerFactoryAlgorithm = keyManagerFactoryAlgorithm;
    }

    public String getKeyManagerFactoryAlgorithm() {
        return keyManagerFactoryAlgorithm;
    }

    public void setTrustManagerFactoryAlgorithm(String trustManagerFactoryAlgorithm) {
        this.trustManagerFactoryAlgorithm = trustManagerFactoryAlgorithm;
    }

    public String getTrustManagerFactoryAlgorithm() {
        return trustManagerFactoryAlgorithm;
    }

    public int getSocketSendBufferSize() {
        return socketSendBufferSize;
    }

    public void setSocketSendBufferSize(int socketSendBufferSize) {
        this.socketSendBufferSize = socketSendBufferSize;
    }

    public int getSocketReceiveBufferSize() {
        return socketReceiveBufferSize;
    }

    public void setSocketReceiveBufferSize(int socketReceiveBufferSize) {
        this.socketReceiveBufferSize = socketReceiveBufferSize;
    }

    public void setUseDomainSocket(boolean value) {
        useDomainSocket = value;
    }
    public boolean isUseDomainSocket() {
        return useDomainSocket;
    }

    public void setUseCloudAddress(boolean value) {
        useCloudAddress = value;
    }

    public boolean isUseCloudAddress() {
        return useCloudAddress;
    }

    /**
     * One-way flag: nothing here clears backupExist once it is set, and the setter takes no
     * argument.
     */
    public void setBackExist() {
        backupExist = true;
    }

    public boolean isBackupExist() {
        return backupExist;
    }

    public void setWjpVersion(int wjpVersion) {
        this.wjpVersion = wjpVersion;
    }

    public int getWjpVersion() {
        return wjpVersion;
    }
}
