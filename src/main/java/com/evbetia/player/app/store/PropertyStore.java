/*
 * Implements the same property-store contract over a plain Map of objects. String entries are
 * parsed on read and written back as the typed value, so later reads take the direct instanceof
 * branch. The getters therefore mutate the wrapped map. String sets are stored as a single
 * separator-joined string and parsed lazily. parsedSets caches each parse against the raw string,
 * guarded by synchronizing on that map.
 */
package com.evbetia.player.app.store;

import com.evbetia.player.util.Pair;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class PropertyStore implements IPropertyStore {

	/**
	 * Sets are written as each member followed by this separator, e.g. {a, b} becomes "a,b,".
	 * Empty pieces are dropped when read back.
	 */
	public static final String SET_SEPARATOR = ",";

	/**
	 * The wrapped map is kept by reference, not copied, so the caller sees the writes and the type
	 * conversions the getters make.
	 */
	protected Map<String, Object> preferences;
	/**
	 * Maps each key to the raw string last parsed and the set built from it. An entry is reused
	 * only while the stored string still equals that raw string.
	 */
	Map<String, Pair<String, Set<String>>> parsedSets = new HashMap<>();

	/**
	 * wraps properties map in property store
	 */
	public PropertyStore(Map<String, Object> preferences) {
		this.preferences = preferences;
	}

	@Override
	public String getString(String key, String defValue) {
		Object value = preferences.get(key);
		return value != null ? value.toString() : defValue;
	}

	@Override
	public String getString(String key) {
		return getString(key, null);
	}

	@Override
	public Set<String> getStringSet(String key, Set<String> defValue) {
		synchronized (parsedSets) {
			String value = getString(key, null);
			// A missing or empty string returns defValue unchanged and caches nothing.
			if (!StringUtils.isEmpty(value)) {
				Pair<String, Set<String>> pair = parsedSets.get(key);
				if (pair != null && value.equals(pair.first)) {
					// The cached set instance itself is returned, so every caller with the same
					// unchanged string shares one object.
					return pair.second;
				} else {
					String[] split = value.split(SET_SEPARATOR);
					if (split != null && split.length > 0) {
						// A LinkedHashSet keeps the members in stored order. defValue is reused as
						// the result variable, so the caller's default is replaced, not filled.
						defValue = new LinkedHashSet<>(split.length);
						for (String s : split) {
							if (!StringUtils.isEmpty(s)) {
								defValue.add(s);
							}
						}
					}
					parsedSets.put(key, Pair.create(value, defValue));
				}

			}
		}
		return defValue;
	}

	@Override
	public void putStringSet(String key, Set<String> values) {
		// An empty or null set removes the key instead of storing an empty string.
		if (values != null && !values.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (String v : values) {
				sb.append(v);
				sb.append(SET_SEPARATOR);
			}
			synchronized (parsedSets) {
				putString(key, sb.toString());
			}
		} else {
			synchronized (parsedSets) {
				remove(key);
			}
		}
	}

	@Override
	public Boolean getBoolean(String key, Boolean defValue) {
		Object value = preferences.get(key);
		if (value instanceof Boolean) {
			return (Boolean)value;
		} else if (value instanceof String) {
			if (((String)value).isEmpty())
				return defValue;
			try {
				// parseBoolean does not throw: "TRUE" gives true and any other text gives false,
				// and that result is stored back.
				Boolean boolValue = Boolean.parseBoolean((String)value);
				preferences.put(key, boolValue);
				return boolValue;
			} catch (RuntimeException e) {
				throw new RuntimeException("expected boolean value for property '"+key+"'", e);
			}
		} else {
			return defValue;
		}
	}

	@Override
	public Long getLong(String key, Long defValue) {
		Object value = preferences.get(key);
		if (value instanceof Number) {
			// Any Number is truncated toward zero, e.g. a stored 2.9f reads as 2L.
			return  ((Number)value).longValue();
		} else if (value instanceof String) {
			if (((String)value).isEmpty())
				return defValue;
			try {
				Long longValue = Long.parseLong((String)value);
				preferences.put(key, longValue);
				return longValue;
			} catch (RuntimeException e) {
				throw new RuntimeException("expected long value for property '"+key+"'", e);
			}
		} else {
			return defValue;
		}
	}

	@Override
	public Integer getInt(String key, Integer defValue) {
		Object value = preferences.get(key);
		if (value instanceof Integer) {
			return (Integer) value;
		} else if (value instanceof Number) {
			long longValue = ((Number)value).longValue();
			if (longValue > Integer.MAX_VALUE || longValue < Integer.MIN_VALUE)
				throw new RuntimeException("int value out of limits for property '"+key+"'");
			else
				return (int) longValue;
		} else if (value instanceof String) {
			if (((String)value).isEmpty())
				return defValue;
			try {
				// Strings are parsed as long and then range-checked. The out-of-limits exception
				// is caught below and rethrown as "expected int value", e.g. for "3000000000".
				Long longValue = Long.parseLong((String)value);
				if (longValue > Integer.MAX_VALUE || longValue < Integer.MIN_VALUE)
					throw new RuntimeException("int value out of limits for property '"+key+"'");
				Integer intValue = longValue.intValue();
				preferences.put(key, intValue);
				return intValue;
			} catch (RuntimeException e) {
				throw new RuntimeException("expected int value for property '"+key+"'", e);
			}
		} else {
			return defValue;
		}
	}

	@Override
	public Float getFloat(String key, Float defValue) {
		Object value = preferences.get(key);
		if (value instanceof Float) {
			return (Float)value;
		} else if (value instanceof Long) {
			long longValue = (Long)value;
			float floatValue = ((Long)value).floatValue();
			if (!Float.isNaN(floatValue)&& (long)floatValue == longValue)
				return floatValue;
			else
				throw new RuntimeException("float value out of limits for property '"+key+"'");
		} else if (value instanceof Integer) {
			return ((Integer)value).floatValue();
		} else if (value instanceof String) {
			if (((String)value).isEmpty())
				return defValue;
			try {
				Float floatValue = Float.parseFloat((String)value);
				// Rejecting NaN and infinities means a string like "Infinity" raises an exception
				// rather than being cached.
				if (floatValue.isNaN() || floatValue.isInfinite())
					throw new NumberFormatException("float value out of limits");
				preferences.put(key, floatValue);
				return floatValue;
			} catch (RuntimeException e) {
				throw new RuntimeException("expected float value for property '"+key+"'", e);
			}
		} else {
			return defValue;
		}
	}

	@Override
	public boolean contains(String key) {
		return preferences.containsKey(key);
	}

	@Override
	public void putString(String key, String value) {
		// A null string removes the key, so contains() reports false afterwards.
		if (value != null) {
			put(key, value);
		} else {
			remove(key);
		}
	}

	@Override
	public void putLong(String key, long value) {
		put(key, value);
	}

	@Override
	public void putInt(String key, int value) {
		put(key, value);
	}

	@Override
	public void putFloat(String key, float value) {
		put(key, value);
	}

	@Override
	public void putBoolean(String key, boolean value) {
		put(key, value);
	}

	public void put(String key, Object object) {
		if (object != null) {
			preferences.put(key, object);
		} else {
			preferences.remove(key);
		}
	}

	@Override
	public Object get(String key) {
		return preferences.get(key);
	}

	@Override
	public void remove(String key) {
		preferences.remove(key);
	}

	@Override
	public Map<String,?> getAll() {
		// Returns a shallow copy, so callers can change the result without altering the store.
		return new HashMap<>(preferences);
	}

	public boolean isEmpty() {
		return preferences.isEmpty();
	}
}
