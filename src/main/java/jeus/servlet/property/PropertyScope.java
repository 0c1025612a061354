package jeus.servlet.property;

/**
 * The levels at which a web engine property can be set: the whole web engine (container), a virtual host, or a
 * context (web module). An entry's scope is the narrowest level that may still override it: a container-scoped
 * property can only be set for the whole engine (system properties and the engine's {@code <properties>}); a
 * context-scoped one can also be set per virtual host and per context (jeus-web-dd {@code <properties>}).
 */
public enum PropertyScope {

    /**
     * Declared from broadest to narrowest, and canOverride compares ordinals. Reordering these
     * changes which levels may set each entry.
     */
    SCOPE_CONTAINER("container"),

    SCOPE_VIRTUAL_HOST("virtual-host"),

    SCOPE_CONTEXT("context");

    private final String label;

    PropertyScope(String label) {
        this.label = label;
    }

    /**
     * Whether an entry of this scope may be set at the given level: the level must be this scope or a broader one.
     *
     * @param settingScope the level at which the value is being set
     */
    public boolean canOverride(PropertyScope settingScope) {
        // A virtual-host entry may be set at container (0 <= 1) or virtual-host (1 <= 1) level,
        // but not at context level (2 > 1). A null level never may.
        return settingScope != null && settingScope.ordinal() <= ordinal();
    }

    @Override
    public String toString() {
        return label;
    }
}
