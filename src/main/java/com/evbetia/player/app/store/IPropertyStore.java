package com.evbetia.player.app.store;

import java.util.Map;
import java.util.Set;

/**
 * Typed key/value store. Getters return defValue when the key is absent or its value can't be
 * converted to the asked type.
 */
public interface IPropertyStore {
    boolean contains(String key);

    Object get(String key);

    Map<String, ?> getAll();

    String getString(String key);

    String getString(String key, String defValue);

    Set<String> getStringSet(String key, Set<String> defValue);

    Boolean getBoolean(String key, Boolean defValue);

    Integer getInt(String key, Integer defValue);

    Long getLong(String key, Long defValue);

    Float getFloat(String key, Float defValue);

    void putString(String key, String value);

    void putStringSet(String key, Set<String> values);

    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void remove(String key);
}
