/*
 * Multi-select preference whose entries are time-of-day slots built by
 * StringDateUtil.createHourlyIntervals, with a row of preset buttons placed in the dialog. Most
 * presets check list items by index through setItemChecked, treating entry i as i slots after
 * midnight. "5 minutes" instead replaces the values directly through setValues. The selection
 * state belongs to MultiSelectListPreferenceCustom.
 */
package com.evbetia.player.app.widgets;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evbetia.player.util.StringDateUtil;

import java.util.HashSet;
import java.util.Set;

public class HourSchedulePreference extends MultiSelectListPreferenceCustom {

    private static final int BUTTON_TEXT_SIZE = 12;

    /**
     * Set to true here and never changed; both initEntries and the presets' index arithmetic
     * depend on it.
     */
    private boolean halfHourIntervals = true;

    public HourSchedulePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initEntries();
    }

    public HourSchedulePreference(Context context) {
        super(context);
        initEntries();
    }

    public void initEntries() {
        String[] ranges = StringDateUtil.createHourlyIntervals(halfHourIntervals);

        // The same slot strings serve as stored values and as visible labels.
        setEntryValues(ranges);
        setEntries(ranges);
    }

    private void addButton(String buttonText, LinearLayout layout, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(buttonText);
        button.setTextSize(BUTTON_TEXT_SIZE);

        // Zero width with weight 1 shares the row equally among the buttons.
        layout.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        button.setOnClickListener(listener);
    }
	
    @Override
    public void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        Context context = getContext();
        RelativeLayout dialogView = new RelativeLayout(context);

        LinearLayout linearLayout = new LinearLayout(context);
        dialogView.addView(linearLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        linearLayout.setPadding(10, 0, 10, 5);

        addButton("Clear All", linearLayout, v -> uncheckAll());
        addButton("Midnight", linearLayout, v -> {
            // check only the first entry
            setItemChecked(0, true);
            for (int i = 1; i < getEntryCount(); i++) {
                    setItemChecked(i, false);
            }
        });
        addButton("12 hours", linearLayout, v -> {
            // Two entries stay checked: 00:00 and 12:00, index 24 with half-hour slots or index 12
            // with hourly ones.
            int checkedValue = halfHourIntervals ? 24 : 12;

            for (int i = 0; i < getEntryCount(); i++) {
                setItemChecked(i, i == 0 || i == checkedValue);
            }
        });
        addButton("3 hours", linearLayout, v -> {
            // Every third hour: indices 0, 6, 12, … with half-hour slots, or 0, 3, 6, … with
            // hourly ones.
            int step = halfHourIntervals ? 6 : 3;
            for (int i = 0; i < getEntryCount(); i++) {
                setItemChecked(i, i % step == 0);
            }
        });
        addButton("Hourly", linearLayout, v -> {
            // With half-hour slots the even indices are the on-the-hour entries.
            if (halfHourIntervals) {
                for (int i = 0; i < getEntryCount(); i++) {
                    setItemChecked(i, i % 2 == 0);
                }
            } else {
                for (int i = 0; i < getEntryCount(); i++) {
                    setItemChecked(i, true);
                }
            }
        });
        addButton("5 minutes", linearLayout, v -> save5MinutesInterval());

        // The button row is the custom view set on the builder after the superclass has prepared
        // it.
        builder.setView(dialogView);
    }

    @SuppressLint("DefaultLocale")
    private void save5MinutesInterval() {
        Set<String> result = new HashSet<>();

        // 24 × 12 = 288 values from "00:00" to "23:55" in five-minute steps, which replace the
        // selection.
        for (int hour = 0; hour < 24; hour++) {
            for (int minutes = 0; minutes < 60; minutes += 5) {
                result.add(String.format("%02d", hour) + ":" + String.format("%02d", minutes));
            }
        }
        setValues(result);
    }

}
