package jeus.servlet.property;

import java.util.HashMap;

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
        // A null or empty map falls back to the container's entries, which getContainerProperties
        // builds from the defaults if the engine has set none.
        super(parentProperties == null || parentProperties.isEmpty()
                ? PropertyUtil.getContainerProperties().properties : parentProperties);
        currentScope = PropertyScope.SCOPE_CONTEXT;
        // This constructor registers no names itself.
        PropertyUtil.ensurePropertyNames();
    }
}
