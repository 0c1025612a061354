package jeus.servlet.property;

import java.util.HashMap;
import java.util.Map;

/**
 * A context's (web module's) web engine properties: a copy of its virtual host's, overridden by the
 * {@code <properties>} of the module's jeus-web-dd.xml where the properties' scope allows it. Given no entries to
 * copy, it starts from the container's properties (or from the defaults if the engine has none yet).
 */
public class ContextProperties extends WebProperties {

    /**
     * @param parentProperties the entries (key to {@link PropertyEntry}) to start from, usually the virtual
     *                         host's; an empty map for none
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ContextProperties(HashMap parentProperties) {
        super(parentProperties);
        currentScope = PropertyScope.SCOPE_CONTEXT;
        if (properties.isEmpty()) {
            ContainerProperties containerProperties = PropertyUtil.getContainerProperties();
            for (Map.Entry<String, PropertyEntry> entry : containerProperties.properties.entrySet()) {
                properties.put(entry.getKey(), entry.getValue().cloneEntry());
            }
        }
        PropertyUtil.ensurePropertyNames();
    }
}
