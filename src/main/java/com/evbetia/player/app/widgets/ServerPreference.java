/*
 * Lets the user pick the server endpoint profile: production, test, dev or a custom pair of
 * content and reports URLs. The choice is held as an EnvProfileConf model and persisted as its
 * preferenceValue string. onSetInitialValue rebuilds the model from that string, and
 * onBindDialogView reflects the model in the radio buttons. onDialogClosed turns the checked
 * button into a new model and persists its string when it differs and any change listener accepts
 * it.
 */
package com.evbetia.player.app.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evbetia.player.R;
import com.evbetia.player.app.conf.EnvProfileConf;
import com.evbetia.player.app.conf.EnvProfileConf.EnvProfile;

/*
 *  This class is to be used in the Settings activity in order
 *  to select desired Webservice endpoint.
*/
public class ServerPreference extends DialogPreference {
	/**
	 * Starts as the production profile, so a model and value exist before any persisted value is
	 * restored.
	 */
	private EnvProfileConf model = EnvProfileConf.createProd();
	/**
	 * Mirrors the last persisted string; onDialogClosed compares against it to skip unchanged
	 * saves.
	 */
	private String value = model.preferenceValue;

	private RadioGroup serverEndpointGroup;
	private RadioButton productionEndpoint;
	private RadioButton testEndpoint;
	private RadioButton debugEndpoint;
	private RadioButton customEndpoint;
	private EditText contentServerPath;
	private EditText reportsServerPath;
	private LinearLayout contentServerRow;
	private LinearLayout reportsServerRow;
	
	public ServerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public ServerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	@Override
	protected void onBindDialogView(View view) {
		serverEndpointGroup = (RadioGroup) view.findViewById(R.id.serverEndpointGroup);
		productionEndpoint = (RadioButton) view.findViewById(R.id.productionEndpoint);
		testEndpoint = (RadioButton) view.findViewById(R.id.testEndpoint);
		debugEndpoint = (RadioButton) view.findViewById(R.id.debugEndpoint);
		customEndpoint = (RadioButton) view.findViewById(R.id.customEndpoint);
		contentServerPath = (EditText) view.findViewById(R.id.contentServerPath);
		reportsServerPath = (EditText) view.findViewById(R.id.reportsServerPath);
		contentServerRow = (LinearLayout) view.findViewById(R.id.contentServerRow);
		reportsServerRow = (LinearLayout) view.findViewById(R.id.reportsServerRow);
		// The listener is attached before the initial check below, so checking the custom button
		// there already shows the URL rows.
		serverEndpointGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				contentServerRow.setVisibility(customEndpoint.isChecked() ? View.VISIBLE : View.GONE);
				reportsServerRow.setVisibility(customEndpoint.isChecked() ? View.VISIBLE : View.GONE);
			}
		});

		// init values
		switch (model.envProfile) {
            // Any other profile leaves no button checked and the rows as the layout defines them.
            case PROD:
                productionEndpoint.setChecked(true);
                break;
            case TEST:
                testEndpoint.setChecked(true);
                break;
            case DEV:
                debugEndpoint.setChecked(true);
                break;
            case CUSTOM:
                customEndpoint.setChecked(true);
                // The URL fields are filled only for a custom profile.
                contentServerPath.setText(model.customContentUrl);
                reportsServerPath.setText(model.customReportsUrl);
                break;
            default:
                break;
		}

		super.onBindDialogView(view);
	}
	
	private void init() {
		// Views come from this layout and are looked up again by id each time the dialog is bound.
		setDialogLayoutResource(R.layout.server_pref);
	}
	
	public EnvProfileConf getModel() {
		return model;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	public void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			// Parses the stored string back into a profile, falling back to the production profile
			// id when nothing is stored.
			this.model = EnvProfileConf.createFromPreference(this.getPersistedString(EnvProfile.PROD.profileId));
			value = model.preferenceValue;
		} else {
			this.model = EnvProfileConf.createProd();
			value = model.preferenceValue;
			// Without a restored value, the production profile is written out right away.
			persistString(value);
		}
	}	

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			if (productionEndpoint.isChecked()) {
				model = EnvProfileConf.createProd();
			} else if (testEndpoint.isChecked()) {
				model = EnvProfileConf.createTest();
			} else if (debugEndpoint.isChecked()) {
				model = EnvProfileConf.createDev();
			} else {
				// Any other state, including no button checked, is saved as a custom profile built
				// from whatever the two URL fields contain.
				model = EnvProfileConf.createCustomDev(contentServerPath.getText().toString(),
						reportsServerPath.getText().toString());
			}
			String newValue = model.preferenceValue;
			// An unchanged string is not saved. Otherwise a registered change listener can veto
			// the change by returning false, in which case value and storage keep the old string.
			if (!newValue.equals(value) && (getOnPreferenceChangeListener() == null ||
					getOnPreferenceChangeListener().onPreferenceChange(this, newValue))) {
				this.value = newValue;
				persistString(this.value);
			}
		}
	}	
}
