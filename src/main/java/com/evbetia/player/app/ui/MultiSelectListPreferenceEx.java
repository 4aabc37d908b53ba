/*
 * Extends the platform multi-select list preference so that an optional listener hears each dialog
 * close, whether confirmed or cancelled.
 */
package com.evbetia.player.app.ui;

import android.content.Context;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import com.evbetia.player.app.widgets.IDialogClosablePreference;

@SuppressWarnings("deprecation")
public class MultiSelectListPreferenceEx extends MultiSelectListPreference implements IDialogClosablePreference {
	/**
	 * Stays null until set, and close events are ignored while it is null.
	 */
	Preference.OnPreferenceClickListener onCloseListener;
	
	public MultiSelectListPreferenceEx(Context context) {
		super(context);
	}
	
	public MultiSelectListPreferenceEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}	

	@Override
	public void setOnDialogCloseListener(Preference.OnPreferenceClickListener listener) {
		onCloseListener = listener;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// The parent runs first, so on a positive result the new selection is already stored when
		// the listener fires.
		super.onDialogClosed(positiveResult);
		if (onCloseListener != null) {
			// The listener's boolean return value is discarded.
			onCloseListener.onPreferenceClick(this);
		}
	}
}
