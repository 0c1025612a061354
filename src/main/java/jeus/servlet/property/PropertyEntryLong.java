/*
 * Holds a long-valued web engine property as a boxed Long; it parses text on set and copies itself
 * along with its scope and openness.
 */
package jeus.servlet.property;

/**
 * A long web engine property.
 */
public class PropertyEntryLong extends PropertyEntry {

    public Long value;

    public PropertyEntryLong(String key, Long value) {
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
            // White space is trimmed first, so " 7 " sets 7. Text like "7L", or a number outside
            // the long range, is logged and keeps the old value.
            this.value = Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            logInvalidValue(value, "long integer");
        }
    }

    @Override
    public PropertyEntry cloneEntry() {
        return copyAttributesTo(new PropertyEntryLong(key, value));
    }
}
