/*
 * Maps value classes to typed getter and setter strategies over an IPropertyStore, so that callers
 * can read and write a property knowing only its class. Getters delegate to the store's typed
 * methods. Setters coerce arbitrary objects, by parsing strings or narrowing numbers, before the
 * typed put. Two lookup tables key these strategies by class, and the accessor classes bundle a
 * name with a default to offer set, get and clear with debug logging. An unknown class throws on
 * the getter side but falls back to the string setter on the setter side.
 */
package com.evbetia.player.app.store;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.util.Objects;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PropertyStoreHelper {

    public static final IPropertyGetter<String> STRING_GETTER = IPropertyStore::getString;

    public static final IPropertyGetter<Boolean> BOOL_GETTER = IPropertyStore::getBoolean;

    public static final IPropertyGetter<Long> LONG_GETTER = IPropertyStore::getLong;

    public static final IPropertyGetter<Float> FLOAT_GETTER = IPropertyStore::getFloat;

    public static final IPropertyGetter<Integer> INT_GETTER = IPropertyStore::getInt;

    /**
     * Uses the untyped store lookup and substitutes the default only when that lookup returns
     * null. This getter is not registered in the table, so getGetter(Object.class) throws.
     */
    public static final IPropertyGetter<Object> OBJECT_GETTER = (store, key, def) -> {
        Object v = store.get(key);
        if (v != null) {
            return v;
        } else {
            return def;
        }
    };

    private static final Map<Class<?>, IPropertyGetter<?>> getterByClass;

    static {

        Map<Class<?>, IPropertyGetter<?>> map = new HashMap<Class<?>, IPropertyGetter<?>>();
        // The unmodifiable view is taken before the puts, but it wraps the same map, so the
        // entries added below are visible through it while outside code cannot change it.
        getterByClass = Collections.unmodifiableMap(map);
        map.put(String.class, STRING_GETTER);
        map.put(Float.class, FLOAT_GETTER);
        map.put(Long.class, LONG_GETTER);
        map.put(Integer.class, INT_GETTER);
        map.put(Boolean.class, BOOL_GETTER);
    }

    @SuppressWarnings("unchecked")
    public static <T> IPropertyGetter<T> getGetter(Class<T> type) {
        // The unchecked cast holds because each class is registered with the getter for that
        // class. Example: getGetter(Double.class) finds no entry and throws.
        IPropertyGetter<T> getter = (IPropertyGetter<T>) getterByClass.get(type);
        if (getter == null) {
            throw new RuntimeException("no getter for " + type);
        }
        return getter;
    }

    public static final IPropertySetter<String> STRING_SETTER = new IPropertySetter<String>() {

        @Override
        public void setObject(IPropertyStore store, String key, Object value) {
            // Any non-null value is stored as its text, so 42 becomes "42"; null is passed on to
            // putString.
            String v = (value != null) ? value.toString() : null;
            set(store, key, v);
        }

        @Override
        public void set(IPropertyStore store, String key, String value) {
            store.putString(key, value);
        }

    };

    public static final IPropertySetter<Boolean> BOOL_SETTER = new IPropertySetter<Boolean>() {

        @Override
        public void setObject(IPropertyStore store, String key, Object value) {
            Boolean v = null;
            if (value instanceof Boolean) {
                v = (Boolean) value;
            } else if (value != null) {
                // A value that is not a Boolean is parsed from its text: "TRUE" gives true, while
                // 1 or "yes" give false.
                v = Boolean.parseBoolean(value.toString());
            }
            set(store, key, v);
        }

        @Override
        public void set(IPropertyStore store, String key, Boolean value) {
            store.putBoolean(key, value);
        }

    };

    public static final IPropertySetter<Long> LONG_SETTER = new IPropertySetter<Long>() {

        @Override
        public void setObject(IPropertyStore store, String key, Object value) {
            Long v = null;
            if (value instanceof Long) {
                v = (Long) value;
            } else if (value != null) {
                // Numbers are narrowed with longValue, so 2.9 becomes 2. Other values are parsed,
                // so "abc" throws NumberFormatException to the caller.
                v = (value instanceof Number) ? ((Number)value).longValue() : Long.parseLong(value.toString());
            }
            set(store, key, v);
        }

        @Override
        public void set(IPropertyStore store, String key, Long value) {
            store.putLong(key, value);
        }

    };

    public static final IPropertySetter<Integer> INT_SETTER = new IPropertySetter<Integer>() {

        @Override
        public void setObject(IPropertyStore store, String key, Object value) {
            Integer v = null;
            if (value instanceof Integer) {
                v = (Integer) value;
            } else if (value != null) {
                // intValue keeps only the low 32 bits, so 3000000000L becomes -1294967296; text is
                // parsed and throws on bad input.
                v = (value instanceof Number) ? ((Number)value).intValue() : Integer.parseInt(value.toString());
            }
            set(store, key, v);
        }

        @Override
        public void set(IPropertyStore store, String key, Integer value) {
            store.putInt(key, value);
        }

    };

    public static final IPropertySetter<Float> FLOAT_SETTER = new IPropertySetter<Float>() {

        @Override
        public void setObject(IPropertyStore store, String key, Object value) {
            Float v = null;
            if (value instanceof Float) {
                v = (Float) value;
            } else if (value != null) {
                // Numbers are converted with floatValue and may lose precision; text such as "1.5"
                // is parsed to 1.5f.
                v = (value instanceof Number) ? ((Number)value).floatValue() : Float.parseFloat(value.toString());
            }
            set(store, key, v);
        }

        @Override
        public void set(IPropertyStore store, String key, Float value) {
            store.putFloat(key, value);
        }

    };

    private static final Map<Class<?>, IPropertySetter<?>> setterByClass;

    static {

        Map<Class<?>, IPropertySetter<?>> map = new HashMap<Class<?>, IPropertySetter<?>>();
        setterByClass = Collections.unmodifiableMap(map);
        map.put(String.class, STRING_SETTER);
        map.put(Float.class, FLOAT_SETTER);
        map.put(Long.class, LONG_SETTER);
        map.put(Integer.class, INT_SETTER);
        map.put(Boolean.class, BOOL_SETTER);
    }

    @SuppressWarnings("unchecked")
    public static <T> IPropertySetter<T> getSetter(Class<T> type) {
        // An unknown class logs an error and returns the string setter, so the value is stored as
        // its text instead of failing.
        IPropertySetter<T> setter = (IPropertySetter<T>) setterByClass.get(type);
        if (setter == null) {
            AppContext.logger().error(PropertyStoreHelper.class, "no type for " + type);
            setter = (IPropertySetter<T>) STRING_SETTER;
        }
        return setter;
    }

    public static <T> void setValue(IPropertyStore store, String key, Object value, Class<T> type) {
        getSetter(type).setObject(store, key, value);
    }

    /**
     * Picks the setter by the class of {@code defaultValue}, or of {@code value} when it is null.
     */
    public static <T> void setValue(IPropertyStore store, String key, T value, Object defaultValue) {
        // When both defaultValue and value are null, the class passed on is null, the table lookup
        // misses, and the string setter then calls putString with a null value.
        getSetter((Class<?>) (defaultValue != null ? defaultValue.getClass() : value != null ? value.getClass() : null))
                .setObject(store, key, value);
    }

    public interface IPropertyGetter<T> {

        public T get(IPropertyStore store, String key, T defaultValue);

    }

    public interface IPropertySetter<T> {

        public void set(IPropertyStore store, String key, T value);

        public void setObject(IPropertyStore store, String key, Object value);

    }

    public static class PropertyAccessor<T> {

        public final String name;

        public final T defaultValue;

        public final IPropertyGetter<T> getter;

        public final IPropertySetter<T> setter;

        public final Object logTag;

        /**
         * Both strategies are resolved once here. A class with no getter throws in this
         * constructor, so only String, Float, Long, Integer and Boolean can be used.
         */
        public PropertyAccessor(String name, Class<T> type, T defValue, Object logTag) {
            this.name = name;
            this.getter = getGetter(type);
            this.setter = getSetter(type);
            this.defaultValue = defValue;
            this.logTag = logTag;
        }

        private void debug(String msg) {
            AppContext.logger().debug(logTag, msg);
        }

        /**
         * @param value Null value means clear property.
         * @return previous property value
         */
        public T set(IPropertyStore store, T value) {
            // The comparison is made against the current value, which is the default when the
            // property is absent. Setting the default on an absent property therefore writes
            // nothing.
            T oldValue = getter.get(store, name, defaultValue);
            if (!Objects.equal(value, oldValue)) {
                if (value != null) {
                    debug("set property " + name + "=" + value);
                    setter.set(store, name, value);
                } else {
                    debug("clear property " + name + "=" + value);
                    // Removing the key makes later reads fall back to defaultValue.
                    store.remove(name);
                }
            } else {
                debug("set property " + name + "=" + value + ": already =" + oldValue);
            }
            return oldValue;
        }

        public T get(IPropertyStore store) {
            return getter.get(store, name, defaultValue);
        }

        /**
         * @return previous property value
         */
        public T clear(IPropertyStore store) {
            return set(store, null);
        }

    }

    public static class BoolPropertyAccessor {

        public final String name;

        public final Object logTag;

        public BoolPropertyAccessor(String name, Object logTag) {
            this.name = name;
            this.logTag = logTag;
        }

        private void debug(String msg) {
            AppContext.logger().debug(logTag, msg);
        }

        /**
         * @param value false clears the property.
         * @return previous property value
         */
        public boolean set(IPropertyStore store, boolean value) {
            // Only true is ever stored and false is represented by the key's absence. So
            // set(false) on a stored true removes the key, and get then returns false through the
            // default.
            boolean oldValue = store.getBoolean(name, Boolean.FALSE);
            if (!Objects.equal(value, oldValue)) {
                if (value) {
                    debug("set property " + name + "=" + value);
                    store.putBoolean(name, value);
                } else {
                    debug("clear property " + name + "=" + value);
                    store.remove(name);
                }
            } else {
                debug("set property " + name + "=" + value + ": already =" + oldValue);
            }
            return oldValue;
        }

        public boolean get(IPropertyStore store) {
            return store.getBoolean(name, Boolean.FALSE);
        }

        /**
         * @return previous property value
         */
        public boolean clear(IPropertyStore store) {
            return set(store, false);
        }

    }

}
