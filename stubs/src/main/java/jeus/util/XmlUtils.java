/* Stand-in for the JEUS server's XML configuration utilities (jeus.util.XmlUtils): the default values of the
 * JAXB-bound configuration objects (jeus.xml.binding.jeusDD). The defaults are the schema's element defaults,
 * which xjc writes into the @XmlElement(defaultValue = ...) annotation of each field. */
package jeus.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

public final class XmlUtils {
    /** value of XmlElement.defaultValue() when the schema declares no default */
    private static final String NO_DEFAULT = "\u0000";

    /**
     * Sets every unset element of the given JAXB object that has a default value in the schema to that default,
     * and does the same in the JAXB objects below it (elements that are set, list entries).
     * Elements that are absent are not created.
     *
     * @param jaxbObject a JAXB-bound object, may be null
     * @return the same object
     */
    public static <T> T fillDefault(T jaxbObject) {
        if (jaxbObject == null || !isJaxbBean(jaxbObject.getClass())) {
            return jaxbObject;
        }
        for (Class<?> c = jaxbObject.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    Object value = field.get(jaxbObject);
                    if (value == null) {
                        XmlElement element = field.getAnnotation(XmlElement.class);
                        if (element != null && !NO_DEFAULT.equals(element.defaultValue()) && !field.getType().isPrimitive()) {
                            field.set(jaxbObject, convert(element.defaultValue(), field.getType()));
                        }
                    } else if (value instanceof List) {
                        for (Object entry : (List<?>) value) {
                            fillDefault(unwrap(entry));
                        }
                    } else {
                        fillDefault(unwrap(value));
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return jaxbObject;
    }

    /**
     * Returns the schema default of an element of a JAXB-bound class.
     *
     * @param jaxbClass the JAXB-bound class
     * @param fieldName the Java field name of the element, e.g. "maxSessionCount" for max-session-count
     * @param type the type of the returned value
     * @return the default value as the given type, null when the schema declares no default
     * @throws IllegalArgumentException if the class has no such field
     */
    public static Object getDefaultValue(Class<?> jaxbClass, String fieldName, Class<?> type) {
        Field field = findField(jaxbClass, fieldName);
        if (field == null) {
            throw new IllegalArgumentException(jaxbClass.getName() + " has no element " + fieldName);
        }
        XmlElement element = field.getAnnotation(XmlElement.class);
        if (element == null || NO_DEFAULT.equals(element.defaultValue())) {
            return null;
        }
        return convert(element.defaultValue(), type);
    }

    private static Field findField(Class<?> cls, String fieldName) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                // look in the super class
            }
        }
        return null;
    }

    private static Object unwrap(Object value) {
        return value instanceof JAXBElement ? ((JAXBElement<?>) value).getValue() : value;
    }

    private static boolean isJaxbBean(Class<?> cls) {
        return !cls.isEnum() && cls.isAnnotationPresent(XmlType.class);
    }

    private static Object convert(String lexical, Class<?> type) {
        String value = lexical.trim();
        if (type == String.class) {
            return lexical;
        } else if (type == Boolean.class) {
            return Boolean.valueOf("true".equals(value) || "1".equals(value));
        } else if (type == Integer.class) {
            return Integer.valueOf(value);
        } else if (type == Long.class) {
            return Long.valueOf(value);
        } else if (type == Double.class) {
            return Double.valueOf(value);
        } else if (type.isEnum()) {
            try {
                // xjc enums map the schema's lexical value through fromValue
                Method fromValue = type.getMethod("fromValue", String.class);
                return fromValue.invoke(null, value);
            } catch (Exception e) {
                throw new IllegalArgumentException("invalid default value " + value + " for " + type.getName(), e);
            }
        }
        throw new IllegalArgumentException("unsupported default value type " + type.getName());
    }
}
