/*
 * Checks that a server listener configured with an ssl element serves HTTPS, and that requests
 * arriving on it report the https scheme and count as secure. Before any test runs, start creates
 * a PKCS12 key pair with the JDK's keytool and adds two elements to the example config: a listener
 * on port 0 that uses that keystore, and an http-listener bound to it by name. The actual port is
 * stored in a static field. The test opens a TLS socket to that port, sends a raw HTTP/1.1 request
 * for a one-line JSP, and checks the status and the JSP's output.
 */
package jeus.servlet.connection.unified;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import jeus.servlet.ServerHarness;
import jeus.servlet.TestWebApp;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The TLS job: an http-listener on a server listener with {@code <ssl>} answers HTTPS, and its requests are secure. */
public class HttpsListenerTest {
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        // A fresh temporary directory per run holds the generated keystore.
        File dir = Files.createTempDirectory("jeus-tls").toFile();
        File keyStore = new File(dir, "keystore.p12");
        // Runs keytool from java.home so the JDK running the test makes the key; CN=localhost
        // matches the Host header sent later, and stderr is merged into stdout.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "jeus", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", "changeit").redirectErrorStream(true).start();
        // waitFor returns keytool's exit code, so a failed key generation stops the setup here
        // instead of at server start.
        assertEquals(0, keytool.waitFor());

        // The JSP prints request.getScheme() and request.isSecure(), so its body ends with
        // "scheme=https secure=true" only when the request came over TLS.
        TestWebApp app = new TestWebApp("secure").file("scheme.jsp", "<%@ page contentType=\"text/plain\" %>"
                + "scheme=<%= request.getScheme() %> secure=<%= request.isSecure() %>");
        // The config is edited by plain string replacement: the TLS listener goes just before the
        // closing listeners tag and the http-listener just after the opening web-connections tag,
        // so both tags must occur in the example config.
        String config = ServerHarness.exampleConfig()
                .replace("</listeners>", "<listener><name>https-server</name><listen-port>0</listen-port><ssl>"
                        + "<key-store-file>" + keyStore.getAbsolutePath() + "</key-store-file>"
                        + "<key-store-password>changeit</key-store-password><key-store-type>PKCS12</key-store-type>"
                        + "</ssl></listener></listeners>")
                .replace("<web-connections>", "<web-connections><http-listener><name>https1</name>"
                        + "<server-listener-ref>https-server</server-listener-ref><thread-pool/></http-listener>");
        ServerHarness.start(config, ServerHarness.EXAMPLE_WEBAPP, app.dir());
        // Listen port 0 lets the system pick a free port, so the real port is looked up by the
        // listener name after start.
        port = ServerHarness.port("https-server");
    }

    @AfterClass
    public static void stop() {
        ServerHarness.stop();
    }

    @Test
    public void answersHttpsWithSecureRequests() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        // Connection: close asks the server to end the exchange by closing the socket once the
        // response is sent.
        ServerHarness.Response response = ServerHarness.send(context.getSocketFactory().createSocket("127.0.0.1", port),
                "GET /secure/scheme.jsp HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n");
        // Passing the whole response as the message shows what came back when the check fails.
        assertTrue(response.toString(), response.statusLine.startsWith("HTTP/1.1 200 ")
                && response.body.endsWith("scheme=https secure=true"));
    }
}
