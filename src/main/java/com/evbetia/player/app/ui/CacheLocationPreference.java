/*
 * Dialog preference that stores the cache location as one string: "_external_", "_internal_", or
 * any other text, which is taken as a custom directory path. Binding maps the stored string onto
 * three radio buttons and a path row that is shown only for the custom choice. A browse button
 * fills that path from a folder picker. OK turns the selection back into a string, which is
 * persisted only when it differs and any change listener accepts it.
 */
package com.evbetia.player.app.ui;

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

import com.google.common.base.Function;
import com.evbetia.player.R;
import com.evbetia.player.app.OpenFileDialog;

import java.io.File;

public class CacheLocationPreference extends DialogPreference {
    /**
     * Value for the external choice and the fallback when nothing is persisted.
     */
    private String DEFAULT_VALUE = "_external_";
    private String value = DEFAULT_VALUE;
    
    RadioGroup cacheLocationRadioGroup;
    RadioButton externalRadioButton;
    RadioButton internalRadioButton;
    RadioButton customRadioButton;
    LinearLayout customPathLinearLayout;
    EditText customPathEditText;
    Button browseButton;
	
	public CacheLocationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }	

    public CacheLocationPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }	
	
    @Override  
    protected void onBindDialogView(View view) {
    	cacheLocationRadioGroup = (RadioGroup)view.findViewById(R.id.cacheLocationRadioGroup);
    	externalRadioButton = (RadioButton)view.findViewById(R.id.externalRadioButton);
    	internalRadioButton = (RadioButton)view.findViewById(R.id.internalRadioButton);
    	customRadioButton = (RadioButton)view.findViewById(R.id.customRadioButton);
    	customPathLinearLayout = (LinearLayout)view.findViewById(R.id.customPathLinearLayout);
    	customPathEditText = (EditText)view.findViewById(R.id.customPathEditText);
    	browseButton = (Button)view.findViewById(R.id.browseButton);
    	
    	// Any value other than the two markers, even an empty string, selects the custom option
    	// and shows the value as its path.
    	if ("_external_".equals(value)) {
    		externalRadioButton.setChecked(true);
    	} else if ("_internal_".equals(value)) {
    		internalRadioButton.setChecked(true);
    	} else {
    		customRadioButton.setChecked(true);
    		customPathEditText.setText(value);
    	} 
    	
    	// INVISIBLE keeps the row's space, so the dialog does not resize when the choice changes.
    	customPathLinearLayout.setVisibility(customRadioButton.isChecked() ? View.VISIBLE : View.INVISIBLE);
    	customPathLinearLayout.setEnabled(customRadioButton.isChecked());
    	cacheLocationRadioGroup.setOnCheckedChangeListener(
    		new RadioGroup.OnCheckedChangeListener() {
				
				public void onCheckedChanged(RadioGroup group, int checkedId) {
			    	customPathLinearLayout.setVisibility(customRadioButton.isChecked() ? View.VISIBLE : View.INVISIBLE);
			    	customPathLinearLayout.setEnabled(customRadioButton.isChecked());
				}
			}
		);
    	
    	browseButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// Writes the chosen entry's absolute path into the field; nothing is saved
					// until OK.
					Function<File, Void> callback = new Function<File, Void>() {
						
						public Void apply(File path) {
							customPathEditText.setText(path.getAbsolutePath());
							return null;
						}
					};
					
					// create a file open dialog
					OpenFileDialog fileOpenDialog =
					      new OpenFileDialog(
					          getContext(),
					          true,
					          getContext().getExternalFilesDir(null),
					          callback);
					
					// The cast requires this preference to be shown from an Activity context.
					fileOpenDialog.show(((Activity)getContext()).getFragmentManager(), "");	    			
				}
			});
    	
        super.onBindDialogView(view);
    }  	

	private void init() {
		setDialogLayoutResource(R.layout.cache_location_pref);
	}
	
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
        	value = getPersistedString(DEFAULT_VALUE);
        } else {
        	value = DEFAULT_VALUE;
        	persistString(value);
        }
        
    }	

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // When the user selects "OK", persist the new value
        if (positiveResult) {
        	String newValue;
        	
        	if (externalRadioButton.isChecked()) {
        		newValue = DEFAULT_VALUE;
        	} else if (internalRadioButton.isChecked()) {
        		newValue = "_internal_";
        	} else {
        		// Taken as typed, so an empty field is stored as an empty string, which the next
        		// bind treats as a custom path.
        		newValue = customPathEditText.getText().toString();  	
        	}
        	
            // Example: stored "_external_", user picks Internal and presses OK: "_internal_"
            // differs and is persisted if the listener returns true; a rejection leaves value and
            // storage untouched.
            if (!newValue.equals(value)) {
            	if ((getOnPreferenceChangeListener() == null) 
            		|| getOnPreferenceChangeListener().onPreferenceChange(this, newValue)
            	) {
            		value = newValue;
            		persistString(value);
            	}
            }
        }
    }	
}
