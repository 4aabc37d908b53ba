/*
 * Lets a switch preference be built with fewer arguments: the shorter constructors chain to the
 * three-argument one, using the platform's switchPreferenceStyle attribute as the default style.
 */
package com.evbetia.player.app.ui;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

public class SwitchPreferenceEx extends SwitchPreference {
    public SwitchPreferenceEx(Context context) {
        this(context, null);
    }

    public SwitchPreferenceEx(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.switchPreferenceStyle);
    }

    public SwitchPreferenceEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
