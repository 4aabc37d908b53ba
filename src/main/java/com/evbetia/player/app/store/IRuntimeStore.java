/*
 * Declares typed get and put operations over string keys for strings, ints, longs, floats,
 * booleans and string sets, plus a contains check. getString(key) and getBoolean(key) take no
 * default, so what they return for an absent key depends on the implementation.
 */
package com.evbetia.player.app.store;

import java.util.Set;

/**
 * key-value storage for runtime settings
 */
public interface IRuntimeStore {
    String getString(String key);

    void putString(String key, String value);

    String getString(String key, String defaultValue);

    int getInt(String key, int defaultValue);

    void putInt(String key, int value);

    boolean getBoolean(String key);

    void putBoolean(String key, boolean value);

    boolean getBoolean(String key, boolean defaultValue);

    boolean contains(String key);

    void putLong(String key, long value);

    long getLong(String key, long defaultValue);

    void putFloat(String key, float value);

    float getFloat(String key, float defaultValue);

    void putStringSet(String key, Set<String> values);

    Set<String> getStringSet(String key, Set<String> defValues);
}
