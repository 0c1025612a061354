package jeus.servlet.property;

import java.util.logging.Level;

import jeus.util.logging.JeusLogger;

/**
 * One web engine property: its key, its current value (in the subclasses' {@code value} field), the narrowest
 * scope at which it may be overridden, and whether it is an open (documented) property.
 */
public abstract class PropertyEntry {

    protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.property");

    /** The property's key (a system property name). */
    public final String key;

    /** The narrowest scope at which the property may be set; context scope unless said otherwise. */
    public PropertyScope entryScope = PropertyScope.SCOPE_CONTEXT;

    /** Whether the property is an open (documented) one; hidden compatibility switches are not. */
    protected boolean open = true;

    protected PropertyEntry(String key) {
        this.key = key;
    }

    /**
     * Sets the narrowest scope at which the property may be set.
     */
    public void scope(PropertyScope scope) {
        this.entryScope = scope;
    }

    /**
     * Marks the property as open (documented) or not.
     */
    public void open(boolean open) {
        this.open = open;
    }

    public boolean isOpen() {
        return open;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns the current value.
     */
    public abstract Object getValue();

    /**
     * Sets the value from its text form. A text that is not a valid value of the property's type is logged and
     * leaves the value as it was.
     */
    public abstract void convertAndSet(String value);

    /**
     * Returns an independent copy (same key, value, scope and openness).
     */
    public abstract PropertyEntry cloneEntry();

    /**
     * Copies only scope and openness; key and value travel through the subclass constructor. A
     * clone therefore keeps all four.
     */
    protected final <T extends PropertyEntry> T copyAttributesTo(T entry) {
        entry.entryScope = entryScope;
        entry.open = open;
        return entry;
    }

    /**
     * The message reads getValue(), so it must run before any assignment; subclasses call it only
     * from the catch, with the value untouched.
     */
    protected final void logInvalidValue(String value, String type) {
        if (logger.isLoggable(Level.WARNING)) {
            logger.log(Level.WARNING, "The value '" + value + "' of the web engine property " + key
                    + " is not a valid " + type + "; it keeps the value " + getValue() + ".");
        }
    }

    @Override
    public String toString() {
        // For example "k=5 (scope=container, hidden)" for a hidden container entry, or "k=5
        // (scope=context)" for an open one.
        return key + "=" + getValue() + " (scope=" + entryScope + (open ? "" : ", hidden") + ")";
    }
}
