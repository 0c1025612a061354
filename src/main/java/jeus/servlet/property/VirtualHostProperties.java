package jeus.servlet.property;

import java.util.HashMap;

/**
 * A virtual host's web engine properties: a copy of the container's, overridden by the virtual host's
 * {@code <properties>} where the properties' scope allows it.
 */
public class VirtualHostProperties extends WebProperties {

    /**
     * Unlike ContextProperties, there is no fallback for an empty map, and names are not
     * registered here.
     */
    public VirtualHostProperties(HashMap<String, PropertyEntry> containerProperties) {
        super(containerProperties);
        currentScope = PropertyScope.SCOPE_VIRTUAL_HOST;
        PropertyUtil.ensurePropertyNames();
    }
}
