/*
 * Writes a server XML to a temporary file, loads it into the global JEUSConfigurationRoot, and
 * converts its server type into a WebContainerDescriptor. The tests then check the connection,
 * thread pool, URL blocking and virtual host descriptors, and the configurations the conversion
 * refuses. Each conversion reloads the global root, so load must run before convert, and each test
 * sees only its own web-engine. Web connections get their read timeout and SSL settings from the
 * server listener named in server-listener-ref.
 */
package jeus.servlet.engine.descriptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.servlet.deployment.descriptor.DescriptorException;
import jeus.servlet.engine.WebContainer;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server configuration, read by the server's own loader, converted into the engine's descriptors: schema
 * defaults, explicit values, what virtual hosts inherit from the engine, and the configurations the engine rejects.
 */
public class WebContainerJaxbHelperTest {

    /**
     * These are shared by every test. BASE is the base listener, http-server is plain, and secure
     * adds a 5000 ms read timeout and SSL with required client authentication.
     */
    private static final String LISTENERS = "<listeners><base>BASE</base>"
            + "<listener><name>BASE</name><listen-port>0</listen-port></listener>"
            + "<listener><name>http-server</name><listen-port>0</listen-port></listener>"
            + "<listener><name>secure</name><listen-port>0</listen-port><read-timeout>5000</read-timeout>"
            + "<ssl><client-auth>required</client-auth></ssl></listener></listeners>";
    /**
     * The empty thread-pool element leaves every pool value to the schema defaults checked in the
     * first test.
     */
    private static final String HTTP1 = "<http-listener><name>http1</name><server-listener-ref>http-server</server-listener-ref>"
            + "<thread-pool/></http-listener>";

    /** The engine's own validation sets the output buffer size that listeners without one take. */
    @BeforeClass
    public static void validateEngine() throws Exception {
        load("<web-connections>" + HTTP1 + "</web-connections><access-log/>");
        new WebContainer().validateEngine();
    }

    @Test
    public void schemaDefaultsWhenElementsAreLeftOut() throws Exception {
        WebContainerDescriptor desc = convert("<web-connections>" + HTTP1 + "</web-connections><access-log/>");

        HttpConnectionDescriptor http = (HttpConnectionDescriptor) desc.getConnectionDescriptor("http1");
        assertEquals("HttpListener", http.getListenerType());
        // http-server sets no read-timeout, so 30000 is the server listener's default, and the
        // post-data timeout matches it.
        assertEquals(30000, http.getReadTimeout()); // the server listener's read-timeout default
        assertEquals(30000, http.getPostdataReadTimeout());
        assertEquals(-1L, http.getMaxPostSize());
        // With no output-buffer-size, an HTTP listener takes the engine's socket send buffer size,
        // which validateEngine set in the class setup.
        assertEquals(WebContainer.getInstance().getSocketSendBufferSize(), http.getOutputBufferSize());
        assertTrue(http.getOutputBufferSize() >= 8192);
        assertFalse(http.isSecure() || http.isAdminHttp() || http.isSupportHttp2());
        // No connection-type leaves keep-alive null, neither true nor false.
        assertNull(http.getKeepAlive());
        ThreadPoolDescriptor pool = http.getThreadPoolDescriptor();
        assertEquals(10, pool.getMinThreadNum());
        assertEquals(100, pool.getMaxThreadNum());
        assertEquals(300000L, pool.getMaxIdleTime());
        assertEquals(-1, pool.getMaxQueue());

        // no <blocked-url-patterns>: every default pattern is blocked, with the space and NUL checks on
        assertTrue(desc.isDenyLastSpaceCharacterInUrlPattern() && desc.isDenyNullCharacterInUrlPattern());
        // Both slash forms of the parent-directory pattern are in the decoded set, and each
        // encoded set holds defaults of its own form.
        assertTrue(desc.getBlockedDecodedUrlPatterns().containsAll(Arrays.asList("../", "..\\")));
        assertTrue(desc.getBlockedEncodedUrlPatternsForUrlEncoding().contains("%2e%2e%2f"));
        assertTrue(desc.getBlockedEncodedUrlPatternsForOthers().contains("..%2f"));

        VirtualHostDescriptor defaultHost = desc.getDefaultVirtualHostDescriptor();
        // The default host exists even with no virtual-host element and is kept out of the map of
        // configured hosts, which stays empty here.
        assertEquals("DEFAULT_HOST", defaultHost.getVirtualHostName());
        assertTrue(desc.getVirtualHostDescriptors().isEmpty());
        assertFalse(desc.hasVirtualHostHostNameAndPortMapping());
    }

    @Test
    public void explicitValuesAndWhatVirtualHostsInherit() throws Exception {
        // https uses the secure server listener and ajp uses the plain one. The engine-level
        // encoding, cookie policy and stack-trace flag are what the two virtual hosts may inherit.
        WebContainerDescriptor desc = convert("<web-connections>"
                + "<http-listener><name>https</name><output-buffer-size>4096</output-buffer-size>"
                + "<server-listener-ref>secure</server-listener-ref><connection-type>close</connection-type>"
                + "<compression><mime-type>text/html</mime-type></compression><http2/>"
                + "<thread-pool><min>2</min><max>20</max><use-auto-tuning>true</use-auto-tuning><limit>50</limit></thread-pool>"
                + "</http-listener>"
                + "<ajp13-listener><name>ajp</name><server-listener-ref>http-server</server-listener-ref><thread-pool/></ajp13-listener>"
                + "</web-connections>"
                + "<virtual-host><virtual-host-name>vh1</virtual-host-name><host-name>a.example.com:8088</host-name>"
                + "<encoding><request-encoding><default>EUC-KR</default></request-encoding></encoding>"
                + "<attach-stacktrace-on-error>false</attach-stacktrace-on-error></virtual-host>"
                + "<virtual-host><virtual-host-name>vh2</virtual-host-name><host-name>b.example.com</host-name></virtual-host>"
                + "<access-log/>"
                + "<encoding><request-encoding><default>UTF-8</default><forced>UTF-8</forced></request-encoding>"
                + "<response-encoding><default>ISO-8859-1</default></response-encoding></encoding>"
                + "<cookie-policy><write-value-on-header-policy><apply-url-encoding-rule>true</apply-url-encoding-rule>"
                + "<charset-encoding>UTF-8</charset-encoding></write-value-on-header-policy></cookie-policy>"
                + "<attach-stacktrace-on-error>true</attach-stacktrace-on-error>"
                + "<blocked-url-patterns><deny-null-character>false</deny-null-character>"
                + "<encoded-pattern>%2F</encoded-pattern></blocked-url-patterns>");

        HttpConnectionDescriptor https = (HttpConnectionDescriptor) desc.getConnectionDescriptor("https");
        // 5000 comes from the secure server listener, since the http-listener itself gives no
        // timeout.
        assertEquals(5000, https.getReadTimeout());
        assertTrue(https.isSecure() && https.isClientAuth());
        assertEquals(4096, https.getOutputBufferSize());
        // connection-type close gives an explicit FALSE, unlike the null of the defaults test.
        assertEquals(Boolean.FALSE, https.getKeepAlive());
        assertEquals(Arrays.asList("text/html"), https.getCompressMimeTypeList());
        // The compression element lists only a mime type, so the size limit takes the value 8.
        assertEquals(8, https.getMaxNonChunkedCompressSize());
        assertTrue(https.isSupportHttp2());
        // An empty http2 element yields 100 concurrent streams and a 16384-byte frame size.
        assertEquals(100, https.getHttp2Descriptor().getSettingsMaxConcurrentStreams());
        assertEquals(16384, https.getHttp2Descriptor().getSettingsMaxFrameSize());
        // Auto-tuning with a limit of 50 is accepted on an HTTP listener; the same pool on an AJP
        // listener is rejected in the last test.
        assertTrue(https.getThreadPoolDescriptor().getUseAutoTuning());
        assertEquals(50, https.getThreadPoolDescriptor().getLimit());
        ConnectionDescriptor ajp = desc.getConnectionDescriptor("ajp");
        assertEquals("Ajp13Listener", ajp.getListenerType());
        // 8192 while https kept its own 4096, with no socket-buffer fallback for AJP.
        assertEquals(8192, ajp.getOutputBufferSize()); // AJP does not follow the socket buffer

        // given patterns replace the encoded defaults only; unset flags take the schema defaults
        assertTrue(desc.isDenyLastSpaceCharacterInUrlPattern());
        assertFalse(desc.isDenyNullCharacterInUrlPattern());
        // The given %2F comes back lowercased as the only URL-encoding pattern, and the other
        // encoded set is emptied rather than kept at its defaults.
        assertEquals(Arrays.asList("%2f"), Arrays.asList(desc.getBlockedEncodedUrlPatternsForUrlEncoding().toArray()));
        assertTrue(desc.getBlockedEncodedUrlPatternsForOthers().isEmpty());
        assertTrue(desc.getBlockedDecodedUrlPatterns().contains("../"));

        VirtualHostDescriptor vh1 = desc.getVirtualHostDescriptors().get("vh1");
        assertEquals("EUC-KR", vh1.getDefaultRequestEncoding());
        assertNull(vh1.getForcedRequestEncoding()); // its own <request-encoding> replaces the engine's as a whole
        // vh1 gives no response-encoding, so it takes the engine's ISO-8859-1.
        assertEquals("ISO-8859-1", vh1.getDefaultResponseEncoding());
        assertFalse(vh1.isAttachStacktraceOnError());
        // The :8088 in vh1's host name gives it a port mapping, and that one host is enough to set
        // the engine-wide flag; vh2's host name has no port.
        assertTrue(vh1.hasPortMapping() && desc.hasVirtualHostHostNameAndPortMapping());
        VirtualHostDescriptor vh2 = desc.getVirtualHostDescriptors().get("vh2");
        assertFalse(vh2.hasPortMapping());
        // vh2 gives no encoding, stack-trace flag or cookie policy, so it takes the engine's
        // forced UTF-8, the stack-trace flag true and both cookie settings.
        assertEquals("UTF-8", vh2.getForcedRequestEncoding());
        assertTrue(vh2.isAttachStacktraceOnError() && vh2.isCookieValueApplyEncodingRule());
        assertEquals("UTF-8", vh2.getCookieValueCharsetEncoding());
        assertTrue(vh2.getAccessLogType().getEnable()); // a virtual host without <access-log> takes the defaults
        // The default host also takes the engine's default request encoding.
        assertEquals("UTF-8", desc.getDefaultVirtualHostDescriptor().getDefaultRequestEncoding());
    }

    @Test
    public void connectorsFromWebtoBAndTmax() throws Exception {
        // The WebtoB connector has no wjp-version, a TCP address for the primary and a
        // domain-socket backup. The Tmax connector names both a primary and a backup address.
        WebContainerDescriptor desc = convert("<web-connections>"
                + "<webtob-connector><name>wjp</name><network-address><ip-address>10.0.0.1</ip-address><port>9900</port>"
                + "</network-address><registration-id>MyGroup</registration-id><hth-count>2</hth-count>"
                + "<webtob-backup><domain-socket-address><webtob-home>/opt/webtob</webtob-home></domain-socket-address>"
                + "</webtob-backup><thread-pool><number>6</number></thread-pool></webtob-connector>"
                + "<tmax-connector><name>tmax</name><tmax-address>10.0.0.2</tmax-address><port>8888</port>"
                + "<tmax-backup-address>10.0.0.3</tmax-backup-address><tmax-backup-port>8889</tmax-backup-port>"
                + "<server-group-name>svg</server-group-name><server-name>svr</server-name>"
                + "<dispatcher-config-class>tmax.TmaxPeerDispatcherConfig</dispatcher-config-class><thread-pool/>"
                + "</tmax-connector></web-connections><access-log/>");

        WebtoBConnectionDescriptor wjp = (WebtoBConnectionDescriptor) desc.getConnectionDescriptor("wjp");
        assertEquals("WebtobConnector", wjp.getListenerType());
        // With no wjp-version given, the version comes out as 2.
        assertEquals(2, wjp.getWjpVersion());
        assertEquals(9900, wjp.getPort());
        assertEquals("10.0.0.1", wjp.getWebServerAddress());
        // A thread-pool number of 6 fixes both the minimum and the maximum at 6.
        assertEquals(6, wjp.getThreadPoolDescriptor().getMinThreadNum());
        assertEquals(6, wjp.getThreadPoolDescriptor().getMaxThreadNum());
        WebtoBConnectionDescriptor backup = (WebtoBConnectionDescriptor) wjp.getBackupServerDescriptor();
        assertTrue(wjp.isBackupExist() && backup.isUseDomainSocket());
        // The backup gives only webtob-home, yet it reports port 9999 and copies the registration
        // id and hth count from the primary.
        assertEquals(9999, backup.getWebtobIpcbasePort());
        assertEquals("MyGroup", backup.getRegistrationId());
        assertEquals(2, backup.getHthCount());

        ConnectionDescriptor tmax = desc.getConnectionDescriptor("tmax");
        // No version element is given, and the descriptor reports "3X".
        assertEquals("3X", tmax.getTmaxVersion());
        ConnectionDescriptor tmaxBackup = tmax.getBackupServerDescriptor();
        // The backup takes its address and port from tmax-backup-address and tmax-backup-port, and
        // the server group name from the primary.
        assertEquals("10.0.0.3", tmaxBackup.getWebServerAddress());
        assertEquals(8889, tmaxBackup.getPort());
        assertEquals("svg", tmaxBackup.getServerGroupName());
    }

    @Test
    public void configurationsTheEngineRejects() throws Exception {
        String pool = "<thread-pool/>";
        // ADMIN-HTTP must be on the base listener, and is marked as the administration listener there
        rejected("<http-listener><name>ADMIN-HTTP</name><server-listener-ref>http-server</server-listener-ref>" + pool + "</http-listener>");
        // On BASE the same ADMIN-HTTP name is accepted and flagged as the administration listener.
        WebContainerDescriptor admin = convert("<web-connections><http-listener><name>ADMIN-HTTP</name>"
                + "<server-listener-ref>BASE</server-listener-ref>" + pool + "</http-listener></web-connections><access-log/>");
        assertTrue(admin.getConnectionDescriptor("ADMIN-HTTP").isAdminHttp());
        // thread pool auto-tuning is for HTTP listeners only
        rejected("<ajp13-listener><name>ajp</name><server-listener-ref>http-server</server-listener-ref>"
                + "<thread-pool><use-auto-tuning>true</use-auto-tuning></thread-pool></ajp13-listener>");
        // two web connections of one name
        rejected(HTTP1 + "<ajp13-listener><name>http1</name><server-listener-ref>secure</server-listener-ref>" + pool + "</ajp13-listener>");
        // a dispatcher config class that does not exist
        rejected("<tcp-listener><name>tcp</name><server-listener-ref>http-server</server-listener-ref>"
                + "<dispatcher-config-class>no.such.Config</dispatcher-config-class>" + pool + "</tcp-listener>");
        // WJP beyond version 2, a registration id longer than 15, TLS over a domain socket
        String webtob = "<webtob-connector><name>wjp</name>%s<registration-id>%s</registration-id><wjp-version>%d</wjp-version>"
                + "%s<thread-pool/></webtob-connector>";
        // Version 3 is beyond the highest allowed version, 2.
        rejected(String.format(webtob, "", "MyGroup", 3, ""));
        // "ARegistrationId16" has 17 characters, over the limit of 15.
        rejected(String.format(webtob, "", "ARegistrationId16", 2, ""));
        // A domain-socket address together with a secure element is refused.
        rejected(String.format(webtob, "<domain-socket-address><webtob-home>/w</webtob-home></domain-socket-address>", "MyGroup", 2,
                "<secure><trust-store-file-path>t</trust-store-file-path><trust-store-file-password>p</trust-store-file-password></secure>"));
        // the name of the default virtual host is reserved
        try {
            // The reserved name is refused even when there are no web connections at all.
            convert("<web-connections/><virtual-host><virtual-host-name>DEFAULT_HOST</virtual-host-name></virtual-host><access-log/>");
            fail("a virtual host named DEFAULT_HOST was accepted");
        } catch (DescriptorException expected) {
        }
    }

    /**
     * Only a DescriptorException counts as a rejection; a successful conversion fails the test,
     * and any other exception propagates and fails it too.
     */
    private static void rejected(String connections) throws Exception {
        try {
            convert("<web-connections>" + connections + "</web-connections><access-log/>");
            fail("accepted: " + connections);
        } catch (DescriptorException expected) {
        }
    }

    /**
     * Replaces the global configuration with the given web-engine and converts the server type of
     * the newly loaded server descriptor.
     */
    private static WebContainerDescriptor convert(String webEngine) throws Exception {
        load(webEngine);
        return WebContainerJaxbHelper.convertJaxbToDescriptor(
                JEUSConfigurationRoot.getInstance().getServerDescriptor().getServerType());
    }

    private static void load(String webEngine) throws Exception {
        // Each call writes a new file; deleteOnExit removes them only when the JVM exits.
        File file = File.createTempFile("server", ".xml");
        file.deleteOnExit();
        // The fragment is wrapped in a server named server1 with the shared listeners, so callers
        // supply only the web-engine content.
        String xml = "<server xmlns=\"http://www.tmaxsoft.com/xml/ns/jeus\"><name>server1</name>" + LISTENERS
                + "<web-engine>" + webEngine + "</web-engine></server>";
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        JEUSConfigurationRoot.load(file);
    }
}
