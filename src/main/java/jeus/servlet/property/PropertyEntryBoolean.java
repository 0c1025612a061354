package jeus.servlet.property;

/**
 * A boolean web engine property; {@code true} (any case) sets it, any other text clears it.
 */
public class PropertyEntryBoolean extends PropertyEntry {

    public Boolean value;

    public PropertyEntryBoolean(String key, Boolean value) {
        super(key);
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void convertAndSet(String value) {
        // Null leaves the value as it was.
        if (value == null) {
            return;
        }
        // Trimmed text "TRUE" gives true; "yes", "1" or "" give false without any log.
        this.value = Boolean.valueOf(value.trim());
    }

    @Override
    public PropertyEntry cloneEntry() {
        return copyAttributesTo(new PropertyEntryBoolean(key, value));
    }
}
