package jeus.servlet.connection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.tomcat.util.buf.HexUtils;

/**
 * The SSL facts of a secure connection that a request shows as its
 * {@code javax.servlet.request.*} attributes: the cipher suite, the key size,
 * the session id and the client's certificate chain.
 */
public class SSLSupport {
	/**
	 * These are the request attribute names that the Servlet specification defines for secure
	 * requests.
	 */
	public static final String CIPHER_SUITE_KEY = "javax.servlet.request.cipher_suite";
	public static final String KEY_SIZE_KEY = "javax.servlet.request.key_size";
	public static final String SESSION_ID_KEY = "javax.servlet.request.ssl_session";
	public static final String CERTIFICATE_KEY = "javax.servlet.request.X509Certificate";

	private final SSLSocket sslSocket;

	public SSLSupport(SSLSocket sslSocket) {
		this.sslSocket = sslSocket;
	}

	/**
	 * Whether the attribute is one of the SSL attributes of a request.
	 */
	public static boolean isSSLAttribute(String name) {
		// equals on the constants makes a null name give false.
		return CIPHER_SUITE_KEY.equals(name) || KEY_SIZE_KEY.equals(name)
				|| SESSION_ID_KEY.equals(name) || CERTIFICATE_KEY.equals(name);
	}

	public String getCipherSuite() throws IOException {
		SSLSession session = sslSocket.getSession();
		return session == null ? null : session.getCipherSuite();
	}

	/**
	 * The session id in hexadecimal, or null.
	 */
	public String getSessionId() throws IOException {
		SSLSession session = sslSocket.getSession();
		if (session == null) {
			return null;
		}
		byte[] id = session.getId();
		// An empty id is reported as no session id at all.
		if (id == null || id.length == 0) {
			return null;
		}
		// Each byte becomes two hex digits, so a 32-byte id gives 64 characters.
		return HexUtils.toHexString(id);
	}

	/**
	 * The effective key size of the cipher suite in bits, or null when the suite is unknown.
	 */
	public Integer getKeySize() throws IOException {
		String cipherSuite = getCipherSuite();
		if (cipherSuite == null) {
			return null;
		}
		// The first match wins, so the table order matters. _WITH_NULL_ comes first so a
		// NULL-cipher suite reports 0. _DES_CBC_40_ comes before _DES_CBC_ so 40-bit suites report
		// 40, not 56. For example, TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 contains _AES_128_ and
		// gives 128.
		for (Object[] entry : KEY_SIZES) {
			if (cipherSuite.contains((String) entry[0])) {
				return (Integer) entry[1];
			}
		}
		return null;
	}

	// the part of a cipher suite name that names the bulk cipher, and its key size
	private static final Object[][] KEY_SIZES = {
		{"_WITH_NULL_", 0},
		{"_AES_256_", 256},
		{"_AES_128_", 128},
		{"_CHACHA20_", 256},
		{"_CAMELLIA_256_", 256},
		{"_CAMELLIA_128_", 128},
		{"_ARIA_256_", 256},
		{"_ARIA_128_", 128},
		{"_3DES_EDE_", 168},
		{"_IDEA_", 128},
		{"_RC4_128_", 128},
		{"_RC4_40_", 40},
		{"_RC2_CBC_40_", 40},
		{"_DES40_", 40},
		{"_DES_CBC_40_", 40},
		{"_DES_CBC_", 56},
	};

	/**
	 * The client's certificate chain, or null when the client did not send one.
	 *
	 * @param force ask the client for a certificate when it did not send one. The connection's TLS runs
	 *              over a non-blocking SSLEngine whose handshake is driven by reading, so no new handshake
	 *              can be started here; the chain of the handshake that was made is returned.
	 */
	public X509Certificate[] getPeerCertificateChain(boolean force) throws IOException {
		SSLSession session = sslSocket.getSession();
		if (session == null) {
			return null;
		}
		Certificate[] certs;
		try {
			// A client that was not authenticated makes this throw SSLPeerUnverifiedException.
			// That is reported as no chain, not as an error.
			certs = session.getPeerCertificates();
		} catch (SSLPeerUnverifiedException e) {
			return null;
		}
		if (certs == null || certs.length == 0) {
			return null;
		}
		X509Certificate[] x509Certs = new X509Certificate[certs.length];
		for (int i = 0; i < certs.length; i++) {
			// Entries that are not already X509Certificate are re-parsed from their encoding. One
			// failure aborts the whole chain with an IOException.
			if (certs[i] instanceof X509Certificate) {
				x509Certs[i] = (X509Certificate) certs[i];
			} else {
				try {
					CertificateFactory factory = CertificateFactory.getInstance("X.509");
					x509Certs[i] = (X509Certificate) factory.generateCertificate(
							new ByteArrayInputStream(certs[i].getEncoded()));
				} catch (CertificateException e) {
					throw new IOException(e);
				}
			}
		}
		return x509Certs;
	}
}
