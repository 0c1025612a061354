/*
 * Checks how a jeus-web-dd.xml fragment becomes a ContextDescriptor. Each test wraps its fragment
 * in the root element and parses it with WebRuntimeDDFile into a ContextType. It then converts the
 * ContextType with JeusWebDescriptorJaxbHelper.getContextDescriptor against a virtual host built
 * fresh for every conversion. The first test sends only a context path, so it sees schema defaults
 * and the host's encoding, cookie and stack-trace settings. The second test sets many elements
 * that override both, and the third expects DescriptorException for each bad fragment.
 */
package jeus.servlet.deployment.descriptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import jeus.deploy.io.runtime.WebRuntimeDDFile;
import jeus.servlet.engine.descriptor.VirtualHostDescriptor;
import jeus.xml.binding.jeusDD.ContextType;
import org.junit.Test;

/**
 * A module's jeus-web-dd.xml, read by the deployer's loader, converted into the context's descriptor: schema
 * defaults, explicit values, and what the context takes from its virtual host when it leaves settings out.
 */
public class JeusWebDescriptorJaxbHelperTest {

    /**
     * Each call returns a new host, so no conversion can see changes left by another. The request,
     * response and cookie charsets differ from one another (EUC-KR, UTF-8, MS949), so each
     * assertion shows which host setting reached the context.
     */
    private static VirtualHostDescriptor virtualHost() {
        VirtualHostDescriptor vh = new VirtualHostDescriptor("vh");
        vh.setDefaultRequestEncoding("EUC-KR");
        vh.setForcedResponseEncoding("UTF-8");
        vh.setCookieValueApplyEncodingRule(true);
        vh.setCookieValueCharsetEncoding("MS949");
        vh.setAttachStacktraceOnError(true);
        return vh;
    }

    @Test
    public void defaultsAndWhatTheVirtualHostContributes() throws Exception {
        // With only a context path given, every other value below comes either from the schema
        // defaults or from the host built by virtualHost().
        ContextDescriptor desc = convert("<context-path>/app</context-path>");

        assertEquals("/app", desc.getContextPath());
        assertTrue(desc.isJspEnable());
        // A missing max-instance-pool-size reads back as -1, not 0.
        assertEquals(-1, desc.getMaxInstancePoolSize());
        // The default sendfile threshold is 65536 bytes, which is 64 KiB.
        assertEquals(65536L, desc.getSendFileSizeThreshold());
        // The async and WebSocket descriptors exist even though the fragment has no async-config
        // or websocket element, so these chained getters do not hit null.
        assertEquals(30000L, desc.getAsyncTimeoutMillis());
        assertEquals(10, desc.getAsyncDispatchThreadPoolDescriptor().getMax());
        assertEquals(60000L, desc.getAsyncBackgroundThreadPoolDescriptor().getKeepAliveTime());
        assertEquals(8192, desc.getWebSocketDescriptor().getMaxIncomdingTextMessageBufferSize());
        assertEquals(10, desc.getWebSocketDescriptor().getWebSocketExecutorDescriptor().getMaxThreadNum());
        // Both flags default to false; joining them with "or" makes either one being true fail the
        // assertion.
        assertFalse(desc.isWebinfFirst() || desc.isUsingJeusLoginManager());

        // From here on the values are the host's, because the fragment has no encoding,
        // cookie-policy or attach-stacktrace element.
        assertEquals("EUC-KR", desc.getDefaultRequestEncoding());
        assertEquals("UTF-8", desc.getForcedResponseEncoding());
        // The forced response encoding is also copied into the JSP configuration under this key,
        // so pages get the same UTF-8.
        assertEquals("UTF-8", desc.getJspConfig().get("jeus.servlet.jsp.ForcedResponseEncoding"));
        assertTrue(desc.getCookieValueApplyEncodingRule());
        assertEquals("MS949", desc.getCookieValueCharsetEncoding());
        assertTrue(desc.isAttachStacktrace());
    }

    @Test
    public void explicitValuesOverrideDefaultsAndTheVirtualHost() throws Exception {
        // Each value is chosen to differ from its default or from the host. For example,
        // enable-jsp false is set against the default true, a sendfile threshold of 1024 against
        // 65536, and attach-stacktrace false against the host's true.
        ContextDescriptor desc = convert("<context-path>/app</context-path><enable-jsp>false</enable-jsp>"
                + "<auto-reload><enable-reload>true</enable-reload></auto-reload>"
                + "<webinf-first><enabled>true</enabled><excluded-package>org.x</excluded-package></webinf-first>"
                + "<max-instance-pool-size>5</max-instance-pool-size>"
                + "<resource-servlet><sendfile-size-threshold>1024</sendfile-size-threshold></resource-servlet>"
                + "<properties><property><key>k</key><value>v</value></property></properties>"
                + "<encoding><request-encoding><forced>UTF-8</forced>"
                + "<url-mapping><servlet-path>/kr/*</servlet-path><encoding>EUC-KR</encoding></url-mapping>"
                + "<url-mapping><servlet-path>/kr/jp/*</servlet-path><encoding>Shift_JIS</encoding></url-mapping>"
                + "<url-mapping><servlet-path>*.jsp</servlet-path><encoding>UTF-16</encoding></url-mapping>"
                + "<url-mapping><servlet-path>/kr/jp/exact.jsp</servlet-path><encoding>ISO-8859-1</encoding></url-mapping>"
                + "</request-encoding></encoding>"
                + "<cookie-policy/><attach-stacktrace-on-error>false</attach-stacktrace-on-error>"
                + "<keep-alive-error-response-codes>500,503</keep-alive-error-response-codes>"
                + "<session-config><timeout>5</timeout></session-config>"
                + "<async-config><async-timeout-millis>100</async-timeout-millis>"
                + "<dispatch-thread-pool><max>4</max></dispatch-thread-pool></async-config>");

        assertFalse(desc.isJspEnable());
        // enable-reload alone turns on both auto reload and check-on-demand, while the reload
        // timeout keeps its default of 30000.
        assertTrue(desc.isAutoReload() && desc.isCheckOnDemand());
        assertEquals(Long.valueOf(30000L), desc.getReloadTimeOut());
        assertTrue(desc.isWebinfFirst());
        // Each excluded-package element becomes one entry of the returned list.
        assertEquals(Arrays.asList("org.x"), desc.getWebinfFirstExcludedPackage());
        assertEquals(5, desc.getMaxInstancePoolSize());
        assertEquals(1024L, desc.getSendFileSizeThreshold());
        // Properties stay in their bound form: a list of key and value entries.
        assertEquals("v", desc.getProperties().getProperty().get(0).getValue());
        assertEquals(Integer.valueOf(5), desc.getSessionDescType().getTimeout());

        // a <request-encoding> of its own replaces the virtual host's; the response encoding still comes from it
        assertNull(desc.getDefaultRequestEncoding());
        // The forced request encoding comes from the descriptor's <forced> element, while the
        // host's default request encoding EUC-KR is dropped.
        assertEquals("UTF-8", desc.getForcedRequestEncoding());
        assertEquals("UTF-8", desc.getForcedResponseEncoding());
        // url-mapping encodings: exact path, then the longest path prefix, then the extension
        UrlMappingRequestEncodingMaps byPath = desc.getUrlMappingRequestEncodingMaps();
        // "/kr/jp/exact.jsp" matches all four mappings, and the exact path wins.
        assertEquals("ISO-8859-1", byPath.searchEncoding("/kr/jp/exact.jsp"));
        assertEquals("Shift_JIS", byPath.searchEncoding("/kr/jp/other.jsp"));
        assertEquals("EUC-KR", byPath.searchEncoding("/kr/a.jsp"));
        assertEquals("EUC-KR", byPath.searchEncoding("/kr"));
        // "/b.jsp" matches no prefix, so the *.jsp extension mapping applies.
        assertEquals("UTF-16", byPath.searchEncoding("/b.jsp"));
        // "/krx" shares characters with /kr but not a whole path segment, so nothing matches and
        // the result is null.
        assertNull(byPath.searchEncoding("/krx"));

        // a <cookie-policy> without a header policy still takes the virtual host's
        assertTrue(desc.getCookieValueApplyEncodingRule());
        assertFalse(desc.isAttachStacktrace());
        // The comma-separated list "500,503" is parsed into a set of integers.
        assertEquals(new HashSet<Integer>(Arrays.asList(500, 503)), desc.getKeepAliveErrorResponseCodes());
        assertEquals(100L, desc.getAsyncTimeoutMillis());
        assertEquals(4, desc.getAsyncDispatchThreadPoolDescriptor().getMax());
        // A dispatch-thread-pool that gives only max 4 keeps min at its default of 1.
        assertEquals(1, desc.getAsyncDispatchThreadPoolDescriptor().getMin());
    }

    @Test
    public void invalidValuesAreRejected() throws Exception {
        // Each fragment has one fault: a context path without a leading slash, a response code
        // that is not a number, or two url-mappings for the same servlet path.
        for (String dd : new String[]{"<context-path>app</context-path>",
                "<keep-alive-error-response-codes>500,5xx</keep-alive-error-response-codes>",
                "<encoding><request-encoding>"
                        + "<url-mapping><servlet-path>/a/*</servlet-path><encoding>UTF-8</encoding></url-mapping>"
                        + "<url-mapping><servlet-path>/a/*</servlet-path><encoding>EUC-KR</encoding></url-mapping>"
                        + "</request-encoding></encoding>"}) {
            try {
                convert(dd);
                fail("accepted: " + dd);
            } catch (DescriptorException expected) {
            }
        }
    }

    /**
     * Wraps the fragment in a namespaced jeus-web-dd root, parses it with the runtime loader, and
     * converts the result against a new virtual host. The cast relies on the loader returning a
     * ContextType for this root.
     */
    private static ContextDescriptor convert(String body) throws Exception {
        String xml = "<jeus-web-dd xmlns=\"http://www.tmaxsoft.com/xml/ns/jeus\">" + body + "</jeus-web-dd>";
        ContextType contextType = (ContextType) new WebRuntimeDDFile(null)
                .getDeploymentDescriptor(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return JeusWebDescriptorJaxbHelper.getContextDescriptor(contextType, virtualHost());
    }
}
