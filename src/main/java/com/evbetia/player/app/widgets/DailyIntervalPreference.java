/*
 * Edits an optional daily time window, persisted as the string DailyInterval produces, with the
 * key removed when the window is off. onSetInitialValue parses the stored or default string into
 * the shared interval and derives the enabled flag. The dialog, built in code, has an Enable
 * checkbox and From/To time pickers. onBindDialogView copies the state into those controls, and
 * onDialogClosed reads them back, asks the change listener, and persists or removes the value.
 * getValueLabel turns the state into summary text.
 */
package com.evbetia.player.app.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evbetia.player.util.DailyInterval;

import org.apache.commons.lang3.StringUtils;

public class DailyIntervalPreference extends DialogPreferenceEx implements ILabeledPreference {

    /**
     * Shared model: filled by onSetInitialValue, read when binding, and overwritten from the
     * pickers only when the dialog closes with Enable checked.
     */
    DailyInterval interval = new DailyInterval();
    /**
     * False when the stored string is blank or DailyInterval gives no string for it.
     */
    boolean intervalEnabled = false;

    private TimePicker startPicker = null;
    private TimePicker endPicker = null;
    private CheckBox enableCheckbox;

    public DailyIntervalPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText("Set");
        setNegativeButtonText("Cancel");
    }

    @Override
    public View onCreateDialogView()
    {
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));


        enableCheckbox = new CheckBox(getContext());
        enableCheckbox.setText("Enable");
        container.addView(enableCheckbox);

        // Default horizontal orientation puts the labels and pickers in one row.
        LinearLayout controlContainer = new LinearLayout(getContext());

        controlContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        container.addView(controlContainer);

        enableCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Follows the checkbox as it changes, so the pickers reflect the dialog state
                // before Set is pressed.
                enableControls(buttonView.isChecked());
            }
        });

        TextView fromLabel = new TextView(getContext());
        fromLabel.setText("From");
        controlContainer.addView(fromLabel);

        startPicker = new TimePicker(getContext());
        controlContainer.addView(startPicker);

        TextView toLabel = new TextView(getContext());
        toLabel.setText("To");
        controlContainer.addView(toLabel);

        endPicker = new TimePicker(getContext());
        controlContainer.addView(endPicker);

        return container;
    }

    private void enableControls(boolean enable) {
        startPicker.setEnabled(enable);
        endPicker.setEnabled(enable);
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // The pickers show the stored interval even when disabled, so enabling again starts from
        // the last times.
        startPicker.setCurrentHour(interval.getStartHour()); startPicker.setCurrentMinute(interval.getStartMinute());
        endPicker.setCurrentHour(interval.getEndHour()); endPicker.setCurrentMinute(interval.getEndMinute());

        enableCheckbox.setChecked(intervalEnabled);

        // Called directly because setChecked does not fire the listener when the checkbox already
        // has that state, for example a fresh unchecked box set to false.
        enableControls(intervalEnabled);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (!positiveResult) return;

        String time = null;
        boolean enabled = enableCheckbox.isChecked();

        // With Enable unchecked, time stays null: the interval keeps its old times in memory and
        // the key is removed below.
        if (enabled) {
            interval.init(startPicker.getCurrentHour(), startPicker.getCurrentMinute(), endPicker.getCurrentHour(), endPicker.getCurrentMinute());
            time = interval.getStringValue();
        }

        // The listener sees null for off; a veto leaves both the flag and storage unchanged.
        if (!callChangeListener(time)) return;

        intervalEnabled = enabled;

        if (time != null) {
            persistString(time);
        } else {
            SharedPreferences.Editor editor = getEditor();
            editor.remove(getKey());
            // apply writes the removal in the background rather than blocking.
            editor.apply();
        }
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return (a.getString(index));
    }

    @Override
    public void onSetInitialValue(boolean restore, Object defaultValue) {

        String value = null;

        if (restore) {
            // On restore the supplied default, if any, is the fallback for a missing key.
            value = (defaultValue == null ? getPersistedString(null) : getPersistedString(defaultValue.toString()));
        } else {
            // When not restoring, the default is applied in memory but not persisted here.
            value = (defaultValue != null ? defaultValue.toString() : null);
        }

        interval.init(value);

        // A blank or unparseable string leaves the window disabled.
        intervalEnabled = !StringUtils.isBlank(value) && interval.getStringValue() != null;
    }

    @Override
    public String getValueLabel() {
        // Shows the interval's string while enabled and set, otherwise "off".
        if (intervalEnabled && interval.hasValue()) {
            return interval.getStringValue();
        } else {
            return "off";
        }
    }
}
