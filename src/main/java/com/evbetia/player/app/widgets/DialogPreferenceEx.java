/*
 * Base dialog preference whose persisted reads go through an AndroidPropertyStore wrapping the
 * manager's shared preferences, always looked up by getKey(). The store is created in
 * onAttachedToHierarchy, so these getters work only after the preference is attached. Writes are
 * not overridden and still use the platform's persist methods.
 */
package com.evbetia.player.app.widgets;

import android.content.Context;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.evbetia.player.app.store.AndroidPropertyStore;

public class DialogPreferenceEx extends DialogPreference {

    AndroidPropertyStore properties;

    public DialogPreferenceEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        // Created before the superclass call because attaching can lead to onSetInitialValue,
        // which subclasses implement by reading through these getters.
        properties = new AndroidPropertyStore(preferenceManager.getSharedPreferences());
        super.onAttachedToHierarchy(preferenceManager);
    }

    @Override
    public boolean getPersistedBoolean(boolean defaultReturnValue) {
        return properties.getBoolean(getKey(), defaultReturnValue);
    }

    @Override
    public int getPersistedInt(int defaultReturnValue) {
        return properties.getInt(getKey(), defaultReturnValue);
    }

    @Override
    public float getPersistedFloat(float defaultReturnValue) {
        return properties.getFloat(getKey(), defaultReturnValue);
    }

    @Override
    public long getPersistedLong(long defaultReturnValue) {
        return properties.getLong(getKey(), defaultReturnValue);
    }

    @Override
    public String getPersistedString(String defaultReturnValue) {
        return properties.getString(getKey(), defaultReturnValue);
    }
}
