/*
 * Lets the user pick a cache location and stores it as one string: a marker for external storage,
 * a marker for internal storage, or a custom path. onSetInitialValue loads or seeds that string in
 * the value field. onBindDialogView maps it onto the radio buttons and the path field.
 * onDialogClosed maps the checked button back to a string, lets a change listener veto it, and
 * persists it. The view fields are assigned only in onBindDialogView, so onDialogClosed relies on
 * the dialog having been bound first.
 */
package com.evbetia.player.app.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;

import com.evbetia.player.app.OpenFileDialog;
import com.evbetia.player.R;
import com.evbetia.player.util.function.Function;

import java.io.File;

public class CacheLocationPreference extends DialogPreference {

    /**
     * Stored marker for external storage; also the fallback when nothing is persisted and the
     * value reset by onSetInitialValue when not restoring.
     */
    private final String DEFAULT_VALUE = "_external_";

    RadioGroup cacheLocationRadioGroup;
    RadioButton externalRadioButton;
    RadioButton internalRadioButton;
    RadioButton customRadioButton;
    RadioButton customSDRadioButton;
    EditText customPathEditText;
    LinearLayout customPathLinearLayout;
    Button browseButton;

    /**
     * String currently in effect; both constructors start it at DEFAULT_VALUE, and only
     * onSetInitialValue or a confirmed, unvetoed dialog replaces it.
     */
    private String value;

    public CacheLocationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        value = DEFAULT_VALUE;
        init();
    }

    public CacheLocationPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        value = DEFAULT_VALUE;
        init();
    }

    @Override
    public void onBindDialogView(View view) {
        // One entry per external files directory; the code takes a second entry as the removable
        // card used by the SD option and by the browse start folder.
        File[] files = ContextCompat.getExternalFilesDirs(getContext(), null);

        cacheLocationRadioGroup = view.findViewById(R.id.cacheLocationRadioGroup);

        externalRadioButton = view.findViewById(R.id.externalRadioButton);
        internalRadioButton = view.findViewById(R.id.internalRadioButton);
        customRadioButton = view.findViewById(R.id.customRadioButton);
        customSDRadioButton = view.findViewById(R.id.customSDRadioButton);

        customPathLinearLayout = view.findViewById(R.id.customPathLinearLayout);
        customPathEditText = view.findViewById(R.id.customPathEditText);

        browseButton = view.findViewById(R.id.browseButton);

        // Any value other than the two markers is treated as a custom path and placed in the
        // editable field.
        if (DEFAULT_VALUE.equals(value)) {
            externalRadioButton.setChecked(true);
        } else if ("_internal_".equals(value)) {
            internalRadioButton.setChecked(true);
        } else {
            customRadioButton.setChecked(true);
            customPathEditText.setText(value);
        }

        // The SD option is made visible only when a second external directory exists; otherwise
        // its visibility is left as the layout defines it.
        if (files.length > 1) {
            customSDRadioButton.setVisibility(Button.VISIBLE);
        }

        // At bind time only the custom button reveals the path row, because a stored value never
        // maps to the SD option; the listener below also reveals it for that option.
        customPathLinearLayout.setVisibility(customRadioButton.isChecked() ? LinearLayout.VISIBLE : LinearLayout.INVISIBLE);
        customPathLinearLayout.setEnabled(customRadioButton.isChecked());

        cacheLocationRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                customPathLinearLayout.setVisibility(customRadioButton.isChecked() || customSDRadioButton.isChecked() ? LinearLayout.VISIBLE : LinearLayout.INVISIBLE);
                customPathLinearLayout.setEnabled(customRadioButton.isChecked() || customSDRadioButton.isChecked());
            }
        });

        browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Function<File, Void> onSelected = new Function<File, Void>() {
                    @Override
                    public Void apply(File path) {
                        customPathEditText.setText(path.getAbsolutePath());
                        return null;
                    }
                };

                // Browsing starts in the primary external files directory, or in the second
                // directory from the array above when the SD option is checked.
                File dir = getContext().getExternalFilesDir(null);
                if (customSDRadioButton.isChecked()) dir = files[1];

                OpenFileDialog fd = new OpenFileDialog(getContext(), true, dir, onSelected);
                // The context is cast to Activity to reach its fragment manager, so this
                // preference must be created with an Activity context.
                fd.show(((Activity)getContext()).getFragmentManager(), "");
            }});

        super.onBindDialogView(view);
    }

    private void init() {
        setDialogLayoutResource(R.layout.cache_location_pref);
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as a string but onSetInitialValue ignores it.
        return (a.getString(index));
    }

    @Override
    public void onSetInitialValue(boolean restore, Object defaultValue) {
        // On restore the persisted string is read with the external marker as fallback; otherwise
        // the external marker is written to storage straight away.
        if (restore) {
            value = getPersistedString(DEFAULT_VALUE);
        } else {
            value = DEFAULT_VALUE;
            persistString(value);
        }
    }


    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Cancel leaves both the field and storage untouched.
        if (!positiveResult) return;

        String newValue;

        if (externalRadioButton.isChecked()) {
            newValue = DEFAULT_VALUE;
        } else if (internalRadioButton.isChecked()) {
            newValue = "_internal_";
        } else {
            // Both the custom and SD options take whatever is in the path field, typed or picked
            // through browsing, so an empty field yields an empty string.
            newValue = customPathEditText.getText().toString();
        }

        // An unchanged choice skips both the listener and the write.
        if (newValue.equals(value)) return;

        if (getOnPreferenceChangeListener() != null) {
            // A listener returning false vetoes the change, keeping the old value in memory and in
            // storage.
            if (!getOnPreferenceChangeListener().onPreferenceChange(this, newValue)) return;
        }

        value = newValue;
        persistString(value);
    }

}
