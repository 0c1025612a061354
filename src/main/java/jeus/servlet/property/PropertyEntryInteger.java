/*
 * Holds an int-valued web engine property as a boxed Integer; it parses text on set and copies
 * itself along with its scope and openness.
 */
package jeus.servlet.property;

/**
 * An int web engine property.
 */
public class PropertyEntryInteger extends PropertyEntry {

    public Integer value;

    public PropertyEntryInteger(String key, Integer value) {
        super(key);
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void convertAndSet(String value) {
        if (value == null) {
            return;
        }
        try {
            // White space is trimmed first, so " 42 " sets 42. Text like "4.2", or a number
            // outside the int range, is logged and keeps the old value.
            this.value = Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            logInvalidValue(value, "integer");
        }
    }

    @Override
    public PropertyEntry cloneEntry() {
        return copyAttributesTo(new PropertyEntryInteger(key, value));
    }
}
