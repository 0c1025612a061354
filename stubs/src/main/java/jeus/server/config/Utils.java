/* Stand-in for the JEUS server's configuration utilities (jeus.server.config.Utils): reads a configuration node by
 * its query and tells the changed elements of two versions of a node.
 * A query is a path of JAXB property names from the root object (the jeusDD ServerType), separated by '.', where a
 * list can be narrowed to one entry by a property of the entry: "webEngine.webConnections.httpListener[name=http1]".
 * Empty path segments are skipped, so the server query "" names the root object. */
package jeus.server.config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlType;

import jeus.server.config.observer.Modify;

public final class Utils {
    /** name of the change of the node itself (added or removed) in the result of trackingChanges */
    public static final String THIS = "_this_";

    /**
     * @return the configuration node the query names below the root object, null if it is not there
     */
    @SuppressWarnings("unchecked")
    public static <T> T read(Object root, String query) {
        Object current = root;
        for (String segment : splitQuery(query)) {
            if (current == null) {
                return null;
            }
            String name = segment;
            String selectorKey = null;
            String selectorValue = null;
            int bracket = segment.indexOf('[');
            if (bracket >= 0 && segment.endsWith("]")) {
                name = segment.substring(0, bracket);
                String selector = segment.substring(bracket + 1, segment.length() - 1);
                int eq = selector.indexOf('=');
                selectorKey = selector.substring(0, eq).trim();
                selectorValue = selector.substring(eq + 1).trim();
            }
            current = getProperty(current, name);
            if (selectorKey != null) {
                current = select(current, selectorKey, selectorValue);
            }
        }
        return (T) current;
    }

    private static Object select(Object list, String key, String value) {
        if (!(list instanceof Collection)) {
            return null;
        }
        for (Object entry : (Collection<?>) list) {
            Object id = getProperty(unwrap(entry), key);
            if (id != null && value.equals(String.valueOf(id))) {
                return unwrap(entry);
            }
        }
        return null;
    }

    private static List<String> splitQuery(String query) {
        List<String> segments = new ArrayList<String>();
        if (query == null) {
            return segments;
        }
        int depth = 0;
        StringBuilder segment = new StringBuilder();
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            }
            if (c == '.' && depth == 0) {
                if (segment.length() > 0) {
                    segments.add(segment.toString());
                }
                segment.setLength(0);
            } else {
                segment.append(c);
            }
        }
        if (segment.length() > 0) {
            segments.add(segment.toString());
        }
        return segments;
    }

    /**
     * @return the value of the JAXB property (getXxx() or isXxx()) of the bean; null if the bean is null or has no
     *         such property
     */
    public static Object getProperty(Object bean, String name) {
        if (bean == null || name == null || name.isEmpty()) {
            return null;
        }
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        Method getter = findGetter(bean.getClass(), "get" + suffix);
        if (getter == null) {
            getter = findGetter(bean.getClass(), "is" + suffix);
        }
        if (getter == null) {
            return null;
        }
        try {
            return getter.invoke(bean);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + name + " of " + bean.getClass().getName(), e);
        }
    }

    private static Method findGetter(Class<?> cls, String methodName) {
        try {
            return cls.getMethod(methodName);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Compares the named child elements of two versions of a configuration node.
     *
     * @return the changed elements by name, in the order of the given names, with THIS first when the node itself
     *         was added or removed
     */
    public static Map<String, Modify> trackingChanges(Object oldValue, Object newValue, String[] queries) {
        Map<String, Modify> changes = new LinkedHashMap<String, Modify>();
        if ((oldValue == null) != (newValue == null)) {
            changes.put(THIS, new Modify(oldValue, newValue));
        }
        if (queries != null) {
            for (String query : queries) {
                Object oldChild = getProperty(oldValue, query);
                Object newChild = getProperty(newValue, query);
                if (!deepEquals(oldChild, newChild)) {
                    changes.put(query, new Modify(oldChild, newChild));
                }
            }
        }
        return changes;
    }

    /**
     * @return whether two configuration values are equal, comparing JAXB objects element by element
     */
    public static boolean deepEquals(Object a, Object b) {
        if (a == b) {
            return true;
        }
        // a list property that was never read is null, an absent one read through its getter is an empty list
        if (a == null && b instanceof List) {
            return ((List<?>) b).isEmpty();
        }
        if (b == null && a instanceof List) {
            return ((List<?>) a).isEmpty();
        }
        if (a instanceof List && b instanceof List) {
            List<?> la = (List<?>) a;
            List<?> lb = (List<?>) b;
            if (la.size() != lb.size()) {
                return false;
            }
            Iterator<?> ia = la.iterator();
            Iterator<?> ib = lb.iterator();
            while (ia.hasNext()) {
                if (!deepEquals(ia.next(), ib.next())) {
                    return false;
                }
            }
            return true;
        }
        if (a == null || b == null || a.getClass() != b.getClass()) {
            return false;
        }
        if (a instanceof JAXBElement) {
            JAXBElement<?> ea = (JAXBElement<?>) a;
            JAXBElement<?> eb = (JAXBElement<?>) b;
            return ea.getName().equals(eb.getName()) && deepEquals(ea.getValue(), eb.getValue());
        }
        if (!a.getClass().isEnum() && a.getClass().isAnnotationPresent(XmlType.class)) {
            for (Class<?> c = a.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    field.setAccessible(true);
                    try {
                        if (!deepEquals(field.get(a), field.get(b))) {
                            return false;
                        }
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            return true;
        }
        return a.equals(b);
    }

    private static Object unwrap(Object value) {
        return value instanceof JAXBElement ? ((JAXBElement<?>) value).getValue() : value;
    }
}
