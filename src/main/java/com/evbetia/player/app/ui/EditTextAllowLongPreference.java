/*
 * Lets an edit-text preference read a key whose stored value is either a string or a long,
 * returning the long as text.
 */
package com.evbetia.player.app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class EditTextAllowLongPreference extends EditTextPreference {

	@Override
	protected String getPersistedString(String defaultReturnValue) 
	{
		// When persistence is off, the default is returned unchanged. If the key holds a long,
		// getString throws ClassCastException and the long is read instead, using the parsed
		// default as its fallback; a null or non-numeric default becomes 0. For example, default
		// "15" with a stored long 300 gives "300".
		String returnValue = defaultReturnValue;
		if (shouldPersist()) 
		{
			SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
			try
			{
				returnValue = preferences.getString(getKey(), defaultReturnValue);
			}
			catch(ClassCastException e) 
			{
				long defaultLongValue = 0L;
				if (defaultReturnValue != null) {
					try { defaultLongValue = Long.valueOf(defaultReturnValue); } catch (NumberFormatException nfe) {}
				}
				returnValue = String.valueOf(preferences.getLong(getKey(), defaultLongValue));
			}
		}
		return returnValue;
	}

	public EditTextAllowLongPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EditTextAllowLongPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextAllowLongPreference(Context context) {
		super(context);
	}

}
