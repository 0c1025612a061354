package jeus.servlet.property;

/**
 * A string web engine property (the text is taken without its surrounding white space).
 */
public class PropertyEntryString extends PropertyEntry {

    public String value;

    public PropertyEntryString(String key, String value) {
        super(key);
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void convertAndSet(String value) {
        // Unlike the other types, null clears the value, and blank text becomes the empty string.
        this.value = (value == null) ? null : value.trim();
    }

    @Override
    public PropertyEntry cloneEntry() {
        return copyAttributesTo(new PropertyEntryString(key, value));
    }
}
