/*
 * Stand-in for the JEUS server's copy-on-write map (jeus.util.CopyOnWriteMap), used for maps that are read on
 * every request and changed only at deployment or configuration time.
 */
package jeus.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A thread-safe {@link Map} in the manner of {@link java.util.concurrent.CopyOnWriteArrayList}: reads see the
 * current snapshot without locking; each change copies the map, changes the copy and publishes it. The views
 * ({@link #keySet()}, {@link #values()}, {@link #entrySet()}) are read-only views of the snapshot current when
 * they were taken, so iterating them while the map changes is safe. {@code null} keys and values are allowed.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class CopyOnWriteMap<K, V> implements Map<K, V> {

    private volatile Map<K, V> internalMap;

    public CopyOnWriteMap() {
        internalMap = new HashMap<K, V>();
    }

    public V put(K key, V value) {
        synchronized (this) {
            Map<K, V> newMap = new HashMap<K, V>(internalMap);
            V old = newMap.put(key, value);
            internalMap = newMap;
            return old;
        }
    }

    public V remove(Object key) {
        synchronized (this) {
            if (!internalMap.containsKey(key)) {
                return null;
            }
            Map<K, V> newMap = new HashMap<K, V>(internalMap);
            V old = newMap.remove(key);
            internalMap = newMap;
            return old;
        }
    }

    public void putAll(Map<? extends K, ? extends V> newData) {
        synchronized (this) {
            Map<K, V> newMap = new HashMap<K, V>(internalMap);
            newMap.putAll(newData);
            internalMap = newMap;
        }
    }

    public void clear() {
        synchronized (this) {
            internalMap = new HashMap<K, V>();
        }
    }

    public int size() {
        return internalMap.size();
    }

    public boolean isEmpty() {
        return internalMap.isEmpty();
    }

    public boolean containsKey(Object key) {
        return internalMap.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return internalMap.containsValue(value);
    }

    public V get(Object key) {
        return internalMap.get(key);
    }

    public Set<K> keySet() {
        return Collections.unmodifiableSet(internalMap.keySet());
    }

    public Collection<V> values() {
        return Collections.unmodifiableCollection(internalMap.values());
    }

    public Set<Entry<K, V>> entrySet() {
        return Collections.unmodifiableSet(internalMap.entrySet());
    }

    @Override
    public boolean equals(Object o) {
        return internalMap.equals(o);
    }

    @Override
    public int hashCode() {
        return internalMap.hashCode();
    }

    @Override
    public String toString() {
        return internalMap.toString();
    }
}
