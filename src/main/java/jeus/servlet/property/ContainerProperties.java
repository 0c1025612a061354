package jeus.servlet.property;

import java.util.Map;

import jeus.util.properties.JeusBootstrapPropertyValues;

/**
 * The web engine's properties at container (whole engine) scope: every property with its default, overridden
 * first by the system property of the same key and then by the web engine's {@code <properties>} in the server
 * configuration ({@link #init(jeus.xml.binding.jeusDD.PropertiesType)}). Virtual hosts and contexts start from a
 * copy of these.
 */
public class ContainerProperties extends WebProperties {

    /**
     * The order matters: defaults first, then the field names registered from those entries, then
     * system properties over the defaults. init, called later with the server configuration,
     * overrides them all.
     */
    public ContainerProperties() {
        super();
        currentScope = PropertyScope.SCOPE_CONTAINER;
        initDefaultValue();
        PropertyUtil.registerPropertyNames(this);
        applySystemProperties();
    }

    /**
     * Sets every property whose key is given as a system property to that value.
     */
    private void applySystemProperties() {
        // Only keys that already exist are looked up, so unknown system properties are ignored;
        // invalid values are logged and skipped.
        for (Map.Entry<String, PropertyEntry> entry : properties.entrySet()) {
            String value = JeusBootstrapPropertyValues.getSystemProperty(entry.getKey());
            if (value != null) {
                entry.getValue().convertAndSet(value);
            }
        }
    }
}
