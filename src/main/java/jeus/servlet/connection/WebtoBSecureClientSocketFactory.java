/*
 * Builds an SSL client socket factory from a trust store and an optional key store named in a
 * connection descriptor. create must succeed before connect, getSocket or getSSLContext are used,
 * since until then the factory and context fields are null. The trust store is always loaded; the
 * key store is used only when its path is set, supplying a client key for the handshake.
 */
package jeus.servlet.connection;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import jeus.servlet.engine.descriptor.WebtoBConnectionDescriptor;

public class WebtoBSecureClientSocketFactory {

    private final WebtoBConnectionDescriptor connectionDescriptor;

    private SSLSocketFactory jsseSslSocketFactory;

    private SSLContext sslContext;

    /**
     * Package-private and does no I/O; all file and key work waits for create.
     */
    WebtoBSecureClientSocketFactory(final WebtoBConnectionDescriptor connectionDescriptor) {
        this.connectionDescriptor = connectionDescriptor;
    }

    /**
     * Any load or init failure propagates to the caller. The trust store stream is opened before
     * the try, so a missing trust store file throws at once; once inside the try, both streams are
     * closed in finally even when a later step fails, with close errors ignored.
     */
    public void create()
            throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException,
            KeyManagementException {
        FileInputStream trustStoreFin = new FileInputStream(connectionDescriptor.getTrustStoreFilePath());
        FileInputStream keyStoreFin = null;

        try {
            if (connectionDescriptor.getKeyStoreFilePath() != null) {
                keyStoreFin = new FileInputStream(connectionDescriptor.getKeyStoreFilePath());
            }

            final KeyStore trustStore = KeyStore.getInstance(connectionDescriptor.getTrustStoreFileType());
            trustStore.load(trustStoreFin, connectionDescriptor.getTrustStorePassword().toCharArray());

            final TrustManagerFactory tmf = TrustManagerFactory.getInstance(connectionDescriptor.getTrustManagerFactoryAlgorithm());
            tmf.init(trustStore);

            // Stays null without a key store path; SSLContext.init then looks up default key
            // managers from the installed providers, and the null third argument uses the default
            // source of randomness.
            KeyManagerFactory kmf = null;
            if (keyStoreFin != null) {
                final KeyStore keyStore = KeyStore.getInstance(connectionDescriptor.getKeyStoreFileType());
                keyStore.load(keyStoreFin, connectionDescriptor.getKeyStorePassword().toCharArray());

                kmf = KeyManagerFactory.getInstance(connectionDescriptor.getKeyManagerFactoryAlgorithm());
                kmf.init(keyStore, connectionDescriptor.getPrivateKeyPassword().toCharArray());
            }

            final SSLContext ctx = SSLContext.getInstance(connectionDescriptor.getSecureProtocol());
            ctx.init(kmf != null ? kmf.getKeyManagers() : null, tmf.getTrustManagers(), null);
            // Fields are assigned only after init succeeds, so a failed create leaves them as they
            // were.
            sslContext = ctx;

            jsseSslSocketFactory = ctx.getSocketFactory();
        } finally {
            try {
                trustStoreFin.close();
            } catch (final IOException ignored) {
            }
            if (keyStoreFin != null) {
                try {
                    keyStoreFin.close();
                } catch (final IOException ignored) {
                }
            }
        }
    }

    /**
     * Returns a socket already connected to host and port; getSocket returns an unconnected one
     * that the caller connects later.
     */
    public Socket connect(final String host, final int port) throws IOException {
        return jsseSslSocketFactory.createSocket(host, port);
    }

    public Socket getSocket() throws IOException {
        return jsseSslSocketFactory.createSocket();
    }

    public SSLContext getSSLContext() {
        return sslContext;
    }
}
