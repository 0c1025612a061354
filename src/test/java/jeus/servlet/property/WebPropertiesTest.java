package jeus.servlet.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import jeus.xml.binding.jeusDD.PropertiesType;
import jeus.xml.binding.jeusDD.PropertyType;
import org.junit.Test;

/**
 * The web engine's properties: defaults, system properties and {@code <properties>} at container scope, and
 * {@code <properties>} of virtual hosts and contexts, which may only set the properties their scope allows.
 */
public class WebPropertiesTest {

    private static final String CONTEXT_SCOPED = WebProperties.COOKIE_VERSION0_STYLE_NAME;
    private static final String CONTAINER_SCOPED = WebProperties.REQUEST_GET_REMOTE_HOST_ENABLE_DNS_NAME;

    @Test
    public void defaultsAndTheContainerScope() {
        ContainerProperties container;
        // Set only while the constructor runs, since that is where system properties are read.
        // Clearing it keeps it out of the other tests.
        System.setProperty(CONTEXT_SCOPED, "TRUE");
        try {
            container = new ContainerProperties();
        } finally {
            System.clearProperty(CONTEXT_SCOPED);
        }
        // Each unusable value is paired with an assertion below, and the unknown key must not make
        // init fail.
        container.init(properties(CONTAINER_SCOPED, "false", WebProperties.MAX_JSPCOUNT_NAME, "-5",
                WebProperties.JSP_COMPILE_RETRYCOUNT_NAME, "-1", WebProperties.BIG_BYTE_ARRAY_DIVIDING_WRITE_FACTOR_NAME, "lots",
                WebProperties.DEFAULT_CONTENT_TYPE_NAME, "null", WebProperties.JSP_PRINT_NULL_AS_EMPTY_STRING_NAME, "true",
                "no.such.property", "x"));

        // Defaults, where nothing was given.
        assertTrue(container.COLLECT_STATISTICS.value);
        assertEquals("replace", container.RELATIVE_PATH_IN_URL.value);
        assertTrue(container.COOKIE_VERSION0_STYLE.value); // from the system property
        assertFalse(container.REQUEST_GET_REMOTE_HOST_ENABLE_DNS.value); // container-scoped, set at container scope
        assertEquals(Integer.valueOf(128 * 1024), container.BIG_BYTE_ARRAY_DIVIDING_WRITE_FACTOR.value); // not a number: kept
        // values the engine cannot use are replaced
        assertEquals(Integer.valueOf(0), container.MAX_JSPCOUNT.value);
        assertEquals(Integer.valueOf(1), container.JSP_COMPILE_RETRYCOUNT.value);
        // The text "null" means no default content type at all.
        assertNull(container.DEFAULT_CONTENT_TYPE.value);
        // Printing null as empty sets the JspWriter's null string to "".
        assertEquals("", container.JSP_JSPWRITER_DEFAULT_NULL_STRING.value);
    }

    @Test
    public void virtualHostsAndContextsOverrideWithinTheirScope() {
        ContainerProperties container = new ContainerProperties();
        // With null, only the defaults and system properties apply.
        container.init(null);

        VirtualHostProperties host = new VirtualHostProperties(container.properties);
        host.init(properties(CONTEXT_SCOPED, "true", CONTAINER_SCOPED, "false", WebProperties.WELCOMEFILE_SENDREDIRECT_NAME, "true"));
        assertTrue(host.COOKIE_VERSION0_STYLE.value);
        assertTrue(host.REQUEST_GET_REMOTE_HOST_ENABLE_DNS.value); // a container-only property is not set per host
        assertFalse(container.COOKIE_VERSION0_STYLE.value); // the host has its own copies

        ContextProperties context = new ContextProperties(host.properties);
        // The context also tries a container-only property, and it is ignored just as at host
        // level.
        context.init(properties(CONTAINER_SCOPED, "false", WebProperties.WELCOMEFILE_SENDREDIRECT_NAME, "false"));
        assertTrue(context.COOKIE_VERSION0_STYLE.value); // from its virtual host
        assertFalse(context.WELCOMEFILE_SENDREDIRECT.value);
        // The context's override does not reach back into its host.
        assertTrue(host.WELCOMEFILE_SENDREDIRECT.value);
        assertTrue(context.REQUEST_GET_REMOTE_HOST_ENABLE_DNS.value);

        // a context without a virtual host starts from the container's properties
        ContextProperties alone = new ContextProperties(new HashMap<String, PropertyEntry>());
        alone.init(null);
        // Both the key set and the values are the container's, not just the defaults.
        assertEquals(PropertyUtil.getContainerProperties().properties.keySet(), alone.properties.keySet());
        assertEquals(PropertyUtil.getContainerProperties().RELATIVE_PATH_IN_URL.value, alone.RELATIVE_PATH_IN_URL.value);
    }

    /**
     * Key and value pairs. An odd count throws ArrayIndexOutOfBoundsException when the last key
     * has no value.
     */
    private static PropertiesType properties(String... keysAndValues) {
        PropertiesType properties = new PropertiesType();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            PropertyType property = new PropertyType();
            property.setKey(keysAndValues[i]);
            property.setValue(keysAndValues[i + 1]);
            properties.getProperty().add(property);
        }
        return properties;
    }
}
