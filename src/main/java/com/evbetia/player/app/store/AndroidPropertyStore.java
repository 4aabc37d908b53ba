/*
 * Typed reads and writes over Android SharedPreferences, tolerant of values saved under a
 * different type than the one requested. Each numeric getter first tries the native typed read. On
 * ClassCastException it re-reads the entry as a string and parses it, caching the result in
 * parsedValues. If that also fails, it converts the raw object from getAll(). A MIN_VALUE sentinel
 * marks "absent or unconvertible", which the getter turns into the caller's default. Writes commit
 * synchronously through a fresh Editor.
 */
package com.evbetia.player.app.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.util.Pair;

import java.util.Collections;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class AndroidPropertyStore implements IPropertyStore {

	/**
	 * Set only by the Context constructor; reload() uses it to decide whether it can reopen the
	 * preferences file.
	 */
	String name;
	Context context;
	SharedPreferences preferences;

	//TODO limit memory consumption
	Map<String, Pair<String, Object>> parsedValues = Collections.synchronizedMap(new HashMap<>());

	/**
	 * parsedValues is shared by getLong, getInt and getFloat under the same key and holds the raw
	 * string with its parsed result. A hit is reused only when that raw string is unchanged and
	 * the cached result has the requested class.
	 */
	private void putParsed(String key, String value, Object result) {
		parsedValues.put(key, new Pair<>(value, result));
	}

	/**
	 * Opens the named preferences through reload(), so preferences is non-null once construction
	 * ends.
	 */
	public AndroidPropertyStore(Context context, String name) {
		this.name = name;
		this.context = context;
		reload();
	}

	/**
	 * Wraps an already open SharedPreferences. name stays null, so reload() has no effect on
	 * stores built this way.
	 */
	public AndroidPropertyStore(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	@Override
	public String getString(String key, String defValue) {
		try {
			return preferences.getString(key, defValue);
		} catch (ClassCastException e) {
			// Reached when the stored entry is not a String, so the raw object from getAll() is
			// stringified instead.
			Object value = preferences.getAll().get(key);
			logWarn("converting object to string for " + key + "->" + value);
			return value.toString();
		}
	}

	@Override
	public String getString(String key) {
		return getString(key, null);
	}

	@Override
	public Set<String> getStringSet(String key, Set<String> defValue) {
		try {
			return preferences.getStringSet(key, defValue);
		} catch (ClassCastException e) {
			// A stored non-set value becomes a one-element set holding its string form; a missing
			// value gives an empty set, not defValue.
			Set<String> valueSet = new HashSet<>();
			String value = getString(key);
			if (value != null) {
				valueSet.add(value);
			}
			return valueSet;
		}
	}

	@Override
	public Long getLong(String key, Long defValue) {
		// Long.MIN_VALUE is both the default for the native read and the failure marker, so a
		// stored Long.MIN_VALUE also yields defValue.
		long result = Long.MIN_VALUE;
		try {
			result = preferences.getLong(key, Long.MIN_VALUE);
		} catch (ClassCastException e) {
			// Second attempt: the entry may be a String holding digits, e.g. "42" parses to 42L
			// and is cached against "42".
			try {
				String value = preferences.getString(key, null);
				Pair<String, Object> pair = parsedValues.get(key);
				// The == test covers the case where both strings are null, and StringUtils.equals
				// covers equal contents.
				if (pair != null && (pair.first ==  value || StringUtils.equals(pair.first, value))) {
					if (pair.second.getClass().equals(Long.class)) {
						return (Long) pair.second;
					}
				}
				try {
					// parseLong(null) throws NumberFormatException, so a missing string falls into
					// the warning branch.
					result = Long.parseLong(value);
					putParsed(key, value, result);
				} catch (Exception pe) {
					logWarn("can't retrieve expected long value from " + key + "->" + value);
					result = Long.MIN_VALUE;
				}
			} catch (ClassCastException ec) {
				// Third attempt: the entry is neither long nor String. An Integer widens as-is,
				// and a Float is accepted only when integral, e.g. 3.0f gives 3 while 3.5f is
				// rejected.
				Object lvalue = preferences.getAll().get(key);
				if (isLogTrace()) {
					logTrace("converting to long for " + key + "->" + lvalue);
				}
				if (lvalue instanceof Integer) {
					result = (Integer) lvalue;
				} else if (lvalue instanceof Float && ((Float) lvalue).longValue() == ((Float) lvalue).floatValue()) {
					result = ((Float) lvalue).longValue();
				} else {
					logWarn("can't retrieve expected long value from " + key + "->" + lvalue);
					result = Long.MIN_VALUE;
				}
			}
		}
		// A missing key also lands here, because getLong returned the sentinel default.
		return result != Long.MIN_VALUE ? result : defValue;
	}

	@Override
	public Integer getInt(String key, Integer defValue) {
		// Mirrors getLong with Integer.MIN_VALUE as the marker. Parsed strings are cached as
		// Integer, so a Long cached by getLong for the same key is not reused here.
		int result = Integer.MIN_VALUE;
		try {
			result = preferences.getInt(key, Integer.MIN_VALUE);
		} catch (ClassCastException e) {
			try {
				String value = preferences.getString(key, null);
				Pair<String, Object> pair = parsedValues.get(key);
				if (pair != null && (pair.first ==  value || StringUtils.equals(pair.first, value))) {
					if (pair.second.getClass().equals(Integer.class)) {
						return (Integer) pair.second;
					}
				}
				try {
					result = Integer.parseInt(value);
					if (isLogTrace()) {
						logTrace("converting to int for " + key + "->" + value);
					}
					putParsed(key, value, result);
				} catch (Exception pe) {
					logWarn("can't retrieve expected int value from " + key + "->" + value);
					result = Integer.MIN_VALUE;
				}
			} catch (ClassCastException ec) {
				Object lvalue = preferences.getAll().get(key);
				if (isLogTrace()) {
					logTrace("converting to long for " + key + "->" + lvalue);
				}
				if (lvalue instanceof Long) {
					// Narrowing must round-trip, e.g. 5000000000L casts to 705032704, which
					// differs, so it is rejected.
					if (((int) (long) ((Long) lvalue)) == ((Long) lvalue).longValue()) {
						result = (int) (long) ((Long) lvalue);
					} else {
						logWarn("can't retrieve expected long value from " + key + "->" + lvalue);
						result = Integer.MIN_VALUE;
					}
				} else if (lvalue instanceof Float && ((Float) lvalue).intValue() == ((Float) lvalue).floatValue()) {
					// Only integral floats pass the check above, e.g. 7.0f gives 7.
					result = ((Float) lvalue).intValue();
				} else {
					logWarn("can't retrieve expected int value from " + key + "->" + lvalue);
					result = Integer.MIN_VALUE;
				}
			}
		}
		return result != Integer.MIN_VALUE ? result : defValue;
	}

	@Override
	public Float getFloat(String key, Float defValue) {
		// Float.MIN_VALUE is the smallest positive float, not a negative bound. A stored value
		// exactly equal to it is treated as missing.
		float result = Float.MIN_VALUE;
		try {
			result = preferences.getFloat(key, Float.MIN_VALUE);
		} catch (ClassCastException e) {
			try {
				String value = preferences.getString(key, null);
				Pair<String, Object> pair = parsedValues.get(key);
				if (pair != null && (pair.first ==  value || StringUtils.equals(pair.first, value))) {
					if (pair.second.getClass().equals(Float.class)) {
						return (Float) pair.second;
					}
				}
				// Starting at NaN lets a failed parse and a parsed "NaN" or "Infinity" share one
				// rejection path.
				Float parsed = Float.NaN;
				try {
					parsed = Float.parseFloat(value);
				} catch (NumberFormatException pe) {
					// unparsable values stay NaN and are rejected below
				}
				if (!parsed.isNaN() && !parsed.isInfinite()) {
					result = parsed;
					putParsed(key, value, parsed);
				} else {
					logWarn("can't retrieve expected float value from " + key + "->" + value);
					result = Float.MIN_VALUE;
				}
			} catch (ClassCastException ec) {
				Object lvalue = preferences.getAll().get(key);
				if (isLogTrace()) {
					logTrace("converting to long for " + key + "->" + lvalue);
				}
				if (lvalue instanceof Long) {
					long longValue = (Long) lvalue;
					result = ((Long) lvalue).floatValue();
					// The float must convert back to the same long, e.g. 16777217L rounds to
					// 16777216f and is rejected.
					if (Float.isNaN(result) || longValue != (long) result) {
						logWarn("can't retrieve expected float value from " + key + "->" + lvalue);
						result = Float.MIN_VALUE;
					}
				} else if (lvalue instanceof Integer) {
					int intValue = (Integer) lvalue;
					result = ((Integer) lvalue).floatValue();
					if (Float.isNaN(result) || intValue != (int) result) {
						logWarn("can't retrieve expected float value from " + key + "->" + lvalue);
						result = Float.MIN_VALUE;
					}
				} else {
					logWarn("can't retrieve expected int value from " + key + "->" + lvalue);
					result = Float.MIN_VALUE;
				}
			}
		}
		return result != Float.MIN_VALUE ? result : defValue;
	}

	@Override
	public Boolean getBoolean(String key, Boolean defValue) {
		// The contains check makes a missing key return defValue; a present native boolean is
		// returned as stored.
		if (preferences.contains(key)) {
			try {
				return preferences.getBoolean(key, false);
			} catch (ClassCastException e) {
				try {
					String value = preferences.getString(key, null);
					// Only the exact lowercase strings are accepted, so "True" is logged and falls
					// through to defValue.
					if ("true".equals(value)) return true;
					else if ("false".equals(value)) return false;
					else logWarn("can't retrieve expected boolean value from " + key + "->" + value);
				} catch (ClassCastException ec) {
					Object lvalue = preferences.getAll().get(key);
					logWarn("can't retrieve expected boolean value from " + key + "->" + lvalue);
				}
			}
		}
		return defValue;
	}

	@Override
	public boolean contains(String key) {
		return preferences.contains(key);
	}

	@Override
	public void putString(String key, String value) {
		// commit() writes synchronously; here its boolean result is ignored, while putBoolean logs
		// a failed commit.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	@Override
	public void putStringSet(String key, Set<String> values) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putStringSet(key, values);
		editor.commit();
	}

	@Override
	public void putLong(String key, long value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	@Override
	public void putInt(String key, int value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	@Override
	public void putFloat(String key, float value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat(key, value);
		editor.commit();
	}

	@Override
	public void putBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		if (!editor.commit())
		logWarn("unable to commit value to property store ");
	}

	@Override
	public void remove(String key) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(key);
		editor.commit();
	}

	@Override
	public Map<String,?> getAll() {
		return preferences.getAll();
	}

	public void logWarn(String msg) {
		AppContext.logger().warn(this, msg);
	}

	public void logTrace(String msg) {
		AppContext.logger().trace(this, msg);
	}

	public boolean isLogTrace() {
		return AppContext.logger().isTrace(this);
	}

	@Override
	public Object get(String key) {
		if (preferences.contains(key)) {
			// getAll() builds a map of every entry, so this generic lookup costs more than a typed
			// getter.
			logWarn("generic get performance hit - use typed methods");
			return getAll().get(key);
		} else {
			return null;
		}
	}

	public void reload() {
		// MODE_MULTI_PROCESS asks Android to reload the file when it is reopened, so calling this
		// again picks up other processes' writes.
		if (name != null) {
			preferences = context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
		}
	}
}
