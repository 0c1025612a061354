/*
 * Groups values under keys, where each key owns a LinkedList created on first use. Values are
 * added, removed and looked up either under one key or across all keys by linear scan.
 */
package jeus.servlet.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ListMap<K, T> {

    private HashMap<K,List<T>> group;

    public ListMap(){
        this.group = new HashMap<>();
    }

    /**
     * Creates and stores an empty list for an unknown key, so even a lookup adds the key. The list
     * returned is the live stored one.
     */
    public List<T> getList(K key){
        List<T> list = group.get(key);
        if(list == null){
            list = new LinkedList<>();
            group.put(key, list);
        }

        return list;
    }

    public List<T> add(K key, T value){
        List<T> list = getList(key);
        list.add(value);
        return list;
    }

    public boolean remove(K key, T value){
        List<T> list = group.get(key);
        if(list == null)
            return false;
        else
            return list.remove(value);
    }
    
    /**
     * Removes the value from the first list holding it, in HashMap iteration order, and returns
     * that list after the removal. If no list holds the value, the immutable empty list is
     * returned.
     */
    public List<T> remove(T value){
        for(Map.Entry<K,List<T>> entry : group.entrySet()){
            if(remove(entry.getKey(), value))
                return entry.getValue();
        }
        return Collections.emptyList();
    }

    public boolean contains(T value){
        for(List<T> list : group.values()){
            if(list.contains(value))
                return true;
        }
        
        return false;
    }
}
