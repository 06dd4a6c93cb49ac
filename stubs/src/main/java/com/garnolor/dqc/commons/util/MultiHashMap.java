// Stand-in for the host platform: a hash map holding a list of values per key, in insertion
// order.
package com.garnolor.dqc.commons.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiHashMap<K, V> {

    private final Map<K, List<V>> map = new HashMap<>();

    public void put(K key, V value) {
        map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    /** @return the values of the key, or null when there are none */
    public List<V> get(K key) {
        return map.get(key);
    }

    public V getFirst(K key) {
        List<V> list = map.get(key);
        return list == null ? null : list.get(0);
    }

    public void clear() {
        map.clear();
    }

    /** @return one entry per stored value */
    public Iterable<Map.Entry<K, V>> entries() {
        List<Map.Entry<K, V>> entries = new ArrayList<>();
        for (Map.Entry<K, List<V>> e : map.entrySet()) {
            for (V v : e.getValue()) {
                entries.add(new AbstractMap.SimpleImmutableEntry<>(e.getKey(), v));
            }
        }
        return entries;
    }
}
