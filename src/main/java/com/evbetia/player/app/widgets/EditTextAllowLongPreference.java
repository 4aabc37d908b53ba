/*
 * Text preference that can also show a value stored as a long. When reading the string throws
 * ClassCastException, it reads the long and returns it as decimal text. Edited values are saved
 * through the normal string path.
 */
package com.evbetia.player.app.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class EditTextAllowLongPreference extends EditTextPreference {

    public EditTextAllowLongPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditTextAllowLongPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextAllowLongPreference(Context context) {
        super(context);
    }

    @Override
    public String getPersistedString(String defaultReturnValue) {
        // With persistence off the caller's default is returned unchanged, without touching
        // storage.
        if (!shouldPersist()) {
            return defaultReturnValue;
        }

        SharedPreferences sp = this.getPreferenceManager().getSharedPreferences();

        try {
            return sp.getString(getKey(), defaultReturnValue);
        } catch (ClassCastException ignore)
        {
            // The string default is turned into the long fallback; null or non-numeric text gives
            // 0, so "300" becomes 300 and "abc" becomes 0.
            Long defaultLong = 0L;
            try {
              if (defaultReturnValue != null)
                  defaultLong = Long.valueOf(defaultReturnValue);
            } catch (NumberFormatException ignore1) {}
            // A stored long such as 5000 comes back as "5000".
            return String.valueOf(sp.getLong(getKey(), defaultLong));
        }
    }
}
