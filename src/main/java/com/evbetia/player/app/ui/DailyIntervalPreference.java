/*
 * Dialog preference for an optional daily time window, edited with an Enable checkbox and From/To
 * TimePickers. The window lives in a DailyInterval and is persisted as its string value; disabling
 * removes the key. intervalEnabled follows the checkbox while the dialog is open. boundEnabled
 * keeps the value from bind time, so Cancel or a rejected change can restore it. getValueLabel
 * reports the stored window or "off".
 */
package com.evbetia.player.app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evbetia.player.app.widgets.ILabeledPreference;
import com.evbetia.player.util.DailyInterval;

import org.apache.commons.lang3.StringUtils;

public class DailyIntervalPreference extends DialogPreferenceEx implements ILabeledPreference {

    DailyInterval interval = new DailyInterval();
    boolean intervalEnabled = false;
    /**
     * Snapshot of intervalEnabled taken in onBindDialogView.
     */
    private boolean boundEnabled = false;
    private CheckBox enableCheckbox;
    private TimePicker startPicker = null;
    private TimePicker endPicker = null;

    public DailyIntervalPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText("Set");
        setNegativeButtonText("Cancel");
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        enableCheckbox = new CheckBox(getContext());
        enableCheckbox.setText("Enable");
        container.addView(enableCheckbox);

        LinearLayout controlContainer = new LinearLayout(getContext());
        controlContainer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(controlContainer);

        enableCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    enableControls(buttonView.isChecked());
                }
            });

        TextView label = new TextView(getContext());
        label.setText("From");
        controlContainer.addView(label);

        startPicker = new TimePicker(getContext());
        controlContainer.addView(startPicker);

        TextView toLabel = new TextView(getContext());
        toLabel.setText("To");
        controlContainer.addView(toLabel);

        endPicker = new TimePicker(getContext());
        controlContainer.addView(endPicker);

        return container;
    }

    /**
     * Also records the choice in intervalEnabled, so the flag changes before OK and has to be
     * reverted on cancel.
     */
    private void enableControls(boolean enabled) {
        startPicker.setEnabled(enabled);
        endPicker.setEnabled(enabled);
        intervalEnabled = enabled;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);

        startPicker.setCurrentHour(interval.getStartHour());
        startPicker.setCurrentMinute(interval.getStartMinute());

        endPicker.setCurrentHour(interval.getEndHour());
        endPicker.setCurrentMinute(interval.getEndMinute());

        boundEnabled = intervalEnabled;
        enableCheckbox.setChecked(intervalEnabled);
        // setChecked fires the listener only when the state changes, so this call keeps the
        // pickers in step when it does not.
        enableControls(intervalEnabled);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (!positiveResult) {
            intervalEnabled = boundEnabled;
        }

        // With the box unchecked, time stays null and the listener is offered null.
        if (positiveResult) {
            String time = null;

            if (intervalEnabled) {
                // Picker values go into interval before the listener runs, so interval holds them
                // whether or not the change is accepted.
                interval.init(startPicker.getCurrentHour(), startPicker.getCurrentMinute(),
                        endPicker.getCurrentHour(), endPicker.getCurrentMinute());
                time = interval.getStringValue();
            }

            if (callChangeListener(time)) {
                if (time != null) {
                    persistString(time);
                } else {
                    // Null means disabled: the key is removed, so a later onSetInitialValue finds
                    // nothing persisted.
                    SharedPreferences.Editor editor = getEditor();
                    editor.remove(getKey());
                    editor.apply();
                }
            } else {
                intervalEnabled = boundEnabled;
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Example: restoring with a stored window takes that string; not restoring with no XML
        // default leaves value null, so interval.init gets null and the preference starts
        // disabled.
        String value = null;

        if (restoreValue) {
            // A persisted value wins over the XML default. With neither present, value stays null.
            if (defaultValue == null) {
                value = getPersistedString(null);
            } else {
                value = getPersistedString(defaultValue.toString());
            }
        } else {
            if (defaultValue != null) {
                value = defaultValue.toString();
            }
        }

        interval.init(value);
        // Enabled only when the text is non-blank and DailyInterval yields a string value for it.
        intervalEnabled = !StringUtils.isBlank(value) && (interval.getStringValue() != null);
    }


    @Override
    public String getValueLabel() {
        // Also requires interval.hasValue before showing the window.
        return intervalEnabled && interval.hasValue() ? interval.getStringValue() : "off";
   }
}
