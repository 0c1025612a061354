/* Stand-in for the JEUS server's JAXB binding helpers (jeus.xml.binding.BindingHelper): picks the entries of one
 * type out of a schema choice list (e.g. web-app's description/display-name/icon/... list), whose entries are the
 * bound objects or JAXBElements wrapping them. */
package jeus.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;

public final class BindingHelper {
    /**
     * @return the entries of the list that are instances of the given type (unwrapped from their JAXBElement),
     *         in list order; an empty list if there are none
     */
    public static <T> List<T> getSubList(List<?> list, Class<T> type) {
        List<T> result = new ArrayList<T>();
        if (list != null) {
            for (Object entry : list) {
                Object value = entry instanceof JAXBElement ? ((JAXBElement<?>) entry).getValue() : entry;
                if (type.isInstance(value)) {
                    result.add(type.cast(value));
                }
            }
        }
        return result;
    }

    /**
     * @return the first entry of the list that is an instance of the given type (unwrapped from its JAXBElement),
     *         null if there is none
     */
    public static <T> T getSubFirstElement(List<?> list, Class<T> type) {
        List<T> entries = getSubList(list, type);
        return entries.isEmpty() ? null : entries.get(0);
    }
}
