/*
 * Stand-in for the JEUS server's SSL properties (jeus.util.properties.JeusSslProperties).
 */
package jeus.util.properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL defaults: the key and trust manager factory algorithms used when a listener's configuration names none.
 */
public final class JeusSslProperties {

    /**
     * From the {@code jeus.ssl.keyManagementAlgorithm} system property, else the JDK's default
     * ({@link KeyManagerFactory#getDefaultAlgorithm()}).
     */
    public static final String SSL_KEY_MANAGEMENT_ALGO = JeusBootstrapPropertyValues.getSystemProperty(
            "jeus.ssl.keyManagementAlgorithm", KeyManagerFactory.getDefaultAlgorithm());

    /**
     * From the {@code jeus.ssl.trustManagementAlgorithm} system property, else the JDK's default
     * ({@link TrustManagerFactory#getDefaultAlgorithm()}).
     */
    public static final String SSL_TRUST_MANAGEMENT_ALGO = JeusBootstrapPropertyValues.getSystemProperty(
            "jeus.ssl.trustManagementAlgorithm", TrustManagerFactory.getDefaultAlgorithm());
}
