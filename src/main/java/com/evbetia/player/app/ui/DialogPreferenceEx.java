/*
 * Reads this dialog preference's persisted values through an AndroidPropertyStore that wraps the
 * preference manager's shared preferences, rather than reading them directly. The store is created
 * when the preference joins a hierarchy. Each typed getter then looks up this preference's key in
 * it and passes on the caller's default.
 */
package com.evbetia.player.app.ui;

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
	protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
		// The store is built before super runs, so it already exists if the base class reads
		// persisted values during attachment; every getter below dereferences it and so can only
		// run after attachment.
		this.properties = new AndroidPropertyStore(preferenceManager.getSharedPreferences());
		super.onAttachedToHierarchy(preferenceManager);
	}

	@Override
	protected boolean getPersistedBoolean(boolean defaultReturnValue) {
		return properties.getBoolean(getKey(), defaultReturnValue);
	}

	@Override
	protected int getPersistedInt(int defaultReturnValue) {
		return properties.getInt(getKey(), defaultReturnValue);
	}

	@Override
	protected float getPersistedFloat(float defaultReturnValue) {
		return properties.getFloat(getKey(), defaultReturnValue);
	}

	@Override
	protected long getPersistedLong(long defaultReturnValue) {
		return properties.getLong(getKey(), defaultReturnValue);
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		return properties.getString(getKey(), defaultReturnValue);
	}

	

}
