/*
 * Base for pattern-keyed mappers. Subclasses read servletMap in match, and registration goes
 * through put, get, remove and entrySet.
 */
package jeus.servlet.engine.mapper;

import java.util.Map;
import java.util.Set;

import jeus.util.CopyOnWriteMap;

/**
 * base mapper holding url pattern to wrapper mappings
 */
public abstract class UrlPathMapper<T> implements Mapper<T> {
    protected Map<String, T> servletMap = new CopyOnWriteMap();

    /**
     * Under the Map contract, a pattern that is already present is rebound to the new wrapper.
     */
    public void put(String urlPattern, T wrapper) {
        servletMap.put(urlPattern, wrapper);
    }

    public T get(String urlPattern) {
        return servletMap.get(urlPattern);
    }

    /**
     * Removes every pattern bound to this wrapper, compared with equals; the containsValue check
     * skips the scan when none is bound.
     */
    public void remove(T wrapper) {
        if (servletMap.containsValue(wrapper)) {
            for (Map.Entry<String, T> entry : servletMap.entrySet()) {
                if (entry.getValue().equals(wrapper)) {
                    servletMap.remove(entry.getKey());
                }
            }
        }
    }

    /**
     * Checks pattern keys, not wrappers.
     */
    public boolean isExist(String urlPattern) {
        return servletMap.containsKey(urlPattern);
    }

    public Set<Map.Entry<String, T>> entrySet() {
        return servletMap.entrySet();
    }
}
