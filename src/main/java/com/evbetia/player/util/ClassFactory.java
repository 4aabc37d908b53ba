/*
 * Maps keys to classes; a later registration under the same key replaces the earlier one.
 */
package com.evbetia.player.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of classes by key.
 */
public class ClassFactory<K, V> {
    private final Map<K, Class<? extends V>> classes = new HashMap<K, Class<? extends V>>();

    public void registerClass(K key, Class<? extends V> c) {
        classes.put(key, c);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void registerRawClass(K key, Class c) {
        classes.put(key, (Class<? extends V>) c);
    }

    public Class<? extends V> getClassBy(K key) {
        return classes.get(key);
    }

    /**
     * Returns the live map, so changes made through it alter the registry.
     */
    public Map<K, Class<? extends V>> getAll() {
        return classes;
    }
}
