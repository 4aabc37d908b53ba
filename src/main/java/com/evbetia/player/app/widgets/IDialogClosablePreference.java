/*
 * Lets a preference accept a listener that is called when its dialog closes.
 */
package com.evbetia.player.app.widgets;

import android.preference.Preference;

public interface IDialogClosablePreference {
	public void setOnDialogCloseListener(Preference.OnPreferenceClickListener listener);
}
