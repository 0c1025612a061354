/* Stand-in for the JEUS server's observer factory (jeus.server.config.ObserverFactory): makes an Observer of a
 * ModifyHandler (it is handed the changed child elements of the observed node) or of a ListHandler (it is handed
 * the added and removed entries of the observed list, or of each list of the observed node). */
package jeus.server.config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;

import jeus.server.config.observer.ListHandler;
import jeus.server.config.observer.Modify;
import jeus.server.config.observer.ModifyHandler;

public final class ObserverFactory {
    public static Observer getObserver(ModifyHandler handler) {
        return new ModifyHandlerObserver(handler);
    }

    public static <T> Observer getObserver(ListHandler<T> handler) {
        return new ListHandlerObserver<T>(handler);
    }

    private static final class ModifyHandlerObserver implements Observer<Object> {
        private final ModifyHandler handler;

        ModifyHandlerObserver(ModifyHandler handler) {
            this.handler = handler;
        }

        public void update(Observable observable, Object oldValue, Object newValue) {
            Map<String, Modify> changes = Utils.trackingChanges(oldValue, newValue, handler.getQueries());
            if (!changes.isEmpty()) {
                handler.applyChanges(observable, changes);
            }
        }

        public String getQuery() {
            return handler.getQuery();
        }

        public String toString() {
            return "Observer[" + handler.getClass().getName() + "]";
        }
    }

    /** entries are told apart by the handler's id property; the id passed to add/remove is the entry's id value */
    private static final class ListHandlerObserver<T> implements Observer<Object> {
        private final ListHandler<T> handler;

        ListHandlerObserver(ListHandler<T> handler) {
            this.handler = handler;
        }

        @SuppressWarnings("unchecked")
        public void update(Observable observable, Object oldValue, Object newValue) {
            List<Object> oldEntries = entries(oldValue);
            List<Object> newEntries = entries(newValue);
            for (Object entry : newEntries) {
                if (find(oldEntries, id(entry)) == null) {
                    handler.add(observable, id(entry), (T) entry);
                }
            }
            for (Object entry : oldEntries) {
                if (find(newEntries, id(entry)) == null) {
                    handler.remove(observable, id(entry), (T) entry);
                }
            }
        }

        private String id(Object entry) {
            Object id = Utils.getProperty(entry, handler.getId());
            return id == null ? null : String.valueOf(id);
        }

        private Object find(List<Object> entries, String id) {
            for (Object entry : entries) {
                String entryId = id(entry);
                if (entryId == null ? id == null : entryId.equals(id)) {
                    return entry;
                }
            }
            return null;
        }

        /** a list's entries; a node without the id property (web-connections) holds its lists' entries */
        private List<Object> entries(Object value) {
            if (value == null) {
                return Collections.emptyList();
            }
            List<Object> entries = new ArrayList<Object>();
            if (value instanceof Collection) {
                for (Object entry : (Collection<?>) value) {
                    entries.add(entry instanceof JAXBElement ? ((JAXBElement<?>) entry).getValue() : entry);
                }
            } else if (Utils.getProperty(value, handler.getId()) == null) {
                for (Field field : value.getClass().getDeclaredFields()) {
                    if (List.class.isAssignableFrom(field.getType())) {
                        entries.addAll(entries(Utils.getProperty(value, field.getName())));
                    }
                }
            } else {
                entries.add(value);
            }
            return entries;
        }

        public String getQuery() {
            return handler.getQuery();
        }

        public String toString() {
            return "Observer[" + handler.getClass().getName() + "]";
        }
    }
}
