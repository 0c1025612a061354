/*
 * Checks that a web.xml, parsed by WebDeploymentDescriptorFile and converted by
 * WebXmlJaxbHelper.configureWeb, yields the expected WebAppDescriptor. Three templates supply a
 * 3.1 schema document (with a slot for root attributes), a 2.4 schema document and a 2.3 DTD
 * document, and each test fills them with String.format. configure copies the servlet version the
 * loader found onto the bound WebAppType before conversion, so version-dependent rules can apply.
 * Bad documents must fail with DescriptorException, and bad 3.1 filter URL patterns with
 * IllegalArgumentException.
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
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;

import jeus.deploy.io.WebDeploymentDescriptorFile;
import jeus.servlet.filter.FilterMap;
import jeus.xml.binding.j2ee.WebAppType;
import org.junit.Test;

/**
 * A module's web.xml, read by the deployer's loader (with the version it declares), converted into the web
 * application's descriptor: the elements of the web-app choice list, and the rules that depend on the version.
 */
public class WebXmlJaxbHelperTest {

    /**
     * The first %s takes extra root attributes such as metadata-complete, and the second takes the
     * body. The 2.4 and 2.3 templates take only the body.
     */
    private static final String WEB_APP_31 = "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\"%s>%s</web-app>";
    private static final String WEB_APP_24 = "<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.4\">%s</web-app>";
    /**
     * A 2.3 document is identified by its DOCTYPE rather than by a namespace and a version
     * attribute.
     */
    private static final String WEB_APP_23 = "<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\" "
            + "\"http://java.sun.com/dtd/web-app_2_3.dtd\"><web-app>%s</web-app>";

    @Test
    public void elementsOfTheWebAppChoiceList() throws Exception {
        // The body covers several cases at once: a servlet with a role ref, a servlet with neither
        // class nor JSP, and a mapping with two patterns. It also covers a filter with padded
        // values and a repeated init-param, and two filter mappings.
        WebAppDescriptor desc = configure(String.format(WEB_APP_31, " metadata-complete=\"true\"",
                "<display-name>shop</display-name>"
                + "<servlet><servlet-name>cart</servlet-name><servlet-class>x.Cart</servlet-class>"
                + "<security-role-ref><description>buyers</description><role-name>buyer</role-name>"
                + "<role-link>customer</role-link></security-role-ref></servlet>"
                + "<servlet><servlet-name>nothing</servlet-name></servlet>"
                + "<servlet-mapping><servlet-name>cart</servlet-name><url-pattern>cart</url-pattern>"
                + "<url-pattern>*.do</url-pattern></servlet-mapping>"
                + "<filter><filter-name>f</filter-name><filter-class> x.F </filter-class>"
                + "<init-param><param-name>p</param-name><param-value> first </param-value></init-param>"
                + "<init-param><param-name>p</param-name><param-value>second</param-value></init-param></filter>"
                + "<filter-mapping><filter-name>f</filter-name><url-pattern>/a/*</url-pattern><servlet-name>cart</servlet-name>"
                + "<dispatcher>FORWARD</dispatcher><dispatcher>INCLUDE</dispatcher></filter-mapping>"
                + "<filter-mapping><filter-name>f</filter-name><url-pattern>*.do</url-pattern></filter-mapping>"
                + "<session-config><session-timeout>15</session-timeout></session-config>"));

        assertTrue(desc.isMetadataComplete());
        assertEquals("shop", desc.getDisplayName());
        // Role refs come back as an array; the only one declared is at index 0.
        SecurityRoleReference ref = desc.getServletDescriptor("cart").getSecurityRoleRefs()[0];
        assertEquals("buyer", ref.getRoleName());
        assertEquals("customer", ref.getRoleLink());
        assertEquals("buyers", ref.getDescription());
        assertTrue(desc.getServletDescriptors().containsKey("nothing")); // neither class nor JSP file: allowed from 3.0
        // The servlet pattern "cart", written without a leading slash, is stored as "/cart", and
        // the patterns keep their declared order.
        assertEquals(Arrays.asList("/cart", "*.do"), desc.getServletMappings().get("cart"));
        assertEquals(15, desc.getWebCommonDescriptor().getSessionTimeout());

        // Whitespace around the filter class is trimmed; the parameter value " first " below is
        // trimmed the same way.
        assertEquals("x.F", desc.getFilterDef("f").getFilterClass());
        assertEquals("first", desc.getFilterDef("f").getInitParamMap().get("p")); // the first declaration wins
        List<FilterMap> maps = desc.getFilterMappings();
        assertEquals(3, maps.size()); // one mapping per url-pattern or servlet-name, in declared order
        // The first filter-mapping splits into a url-pattern entry and a servlet-name entry. Both
        // entries carry its FORWARD and INCLUDE dispatchers, and the servlet-name entry has no URL
        // pattern.
        assertEquals("/a/*", maps.get(0).getURLPattern());
        assertEquals("cart", maps.get(1).getServletName());
        assertNull(maps.get(1).getURLPattern());
        assertEquals(EnumSet.of(DispatcherType.FORWARD, DispatcherType.INCLUDE), maps.get(1).getDispatcherTypes());
        // The second mapping has no dispatcher element, so it gets REQUEST only.
        assertEquals(EnumSet.of(DispatcherType.REQUEST), maps.get(2).getDispatcherTypes());
    }

    @Test
    public void rulesThatDependOnTheVersion() throws Exception {
        // up to 2.4 a descriptor is always metadata-complete; one url-pattern per mapping; a servlet needs a class or JSP
        assertTrue(configure(String.format(WEB_APP_24, "")).isMetadataComplete());
        // A 3.1 root without metadata-complete reports false.
        assertFalse(configure(String.format(WEB_APP_31, "", "")).isMetadataComplete());
        // Under 2.4, a servlet-mapping may not list two url-patterns.
        rejected(String.format(WEB_APP_24, "<servlet><servlet-name>s</servlet-name><servlet-class>x.S</servlet-class></servlet>"
                + "<servlet-mapping><servlet-name>s</servlet-name><url-pattern>/a</url-pattern><url-pattern>/b</url-pattern>"
                + "</servlet-mapping>"));
        // The same single-pattern rule applies to a 2.4 filter-mapping.
        rejected(String.format(WEB_APP_24, "<filter><filter-name>f</filter-name><filter-class>x.F</filter-class></filter>"
                + "<filter-mapping><filter-name>f</filter-name><url-pattern>/a</url-pattern><url-pattern>/b</url-pattern>"
                + "</filter-mapping>"));
        // Under 2.4, a servlet with neither class nor JSP file is refused, although 3.1 accepted
        // "nothing" above.
        rejected(String.format(WEB_APP_24, "<servlet><servlet-name>s</servlet-name></servlet>"));
        // async-supported is refused in a 2.4 filter.
        rejected(String.format(WEB_APP_24, "<filter><filter-name>f</filter-name><filter-class>x.F</filter-class>"
                + "<async-supported>true</async-supported></filter>"));
        // Even under 3.1, a second login-config is refused.
        rejected(String.format(WEB_APP_31, "", "<login-config/><login-config/>"));
        // A repeated context-param name is refused, whereas a repeated filter init-param keeps its
        // first value.
        rejected(String.format(WEB_APP_31, "", "<context-param><param-name>a</param-name><param-value>1</param-value></context-param>"
                + "<context-param><param-name>a</param-name><param-value>2</param-value></context-param>"));

        // a 2.3 filter url-pattern may leave out the leading slash; later versions reject it, as any invalid pattern
        String filter = "<filter><filter-name>f</filter-name><filter-class>x.F</filter-class></filter>"
                + "<filter-mapping><filter-name>f</filter-name><url-pattern>%s</url-pattern></filter-mapping>";
        assertEquals("/secure/*", configure(String.format(WEB_APP_23, String.format(filter, "secure/*")))
                .getFilterMappings().get(0).getURLPattern());
        // Three bad patterns: one without a leading slash, one with an extension after a path
        // wildcard, and one with a path after an extension. They raise IllegalArgumentException,
        // not DescriptorException.
        for (String invalid : new String[]{"secure/*", "/a/*.do", "*.do/x"}) {
            try {
                configure(String.format(WEB_APP_31, "", String.format(filter, invalid)));
                fail("filter url-pattern accepted: " + invalid);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    /**
     * Passes only when configure throws DescriptorException; any other exception propagates and
     * fails the calling test.
     */
    private static void rejected(String webXml) throws Exception {
        try {
            configure(webXml);
            fail("accepted: " + webXml);
        } catch (DescriptorException expected) {
        }
    }

    /**
     * Parses the document, sets the servlet version reported by the file object on the bound root,
     * and only then converts it.
     */
    private static WebAppDescriptor configure(String webXml) throws Exception {
        WebDeploymentDescriptorFile file = new WebDeploymentDescriptorFile();
        WebAppType webApp = (WebAppType) file.getDeploymentDescriptor(
                new ByteArrayInputStream(webXml.getBytes(StandardCharsets.UTF_8)));
        webApp.setVersion(file.getServletVersion());
        return WebXmlJaxbHelper.configureWeb(webApp);
    }
}
