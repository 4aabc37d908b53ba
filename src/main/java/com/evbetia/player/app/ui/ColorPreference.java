/*
 * Dialog preference for an optional RGB color, kept as an Integer with the alpha byte stripped;
 * null means use the default. The dialog has Default, Black and White buttons, an Edit button that
 * opens a hex entry prompt, and a read-only text showing the current color. Each of these goes
 * through setColor, which refreshes the text via updateColor. The value is loaded from storage
 * when the dialog binds. On OK, if the change listener accepts, it is written back, or removed
 * when null.
 */
package com.evbetia.player.app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ColorPreference extends DialogPreferenceEx  {
	LinearLayout view;
	TextView colorTextEdit;									
	
	/**
	 * The setters only ever store the low 24 bits, so set values range from 0 to 0xFFFFFF.
	 */
	Integer color = null;
	boolean isValueLoaded = false;
	
	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returns -1 for no color, the same marker loadValue and onDialogClosed use in storage.
	 */
	public int getColor(){
		return color == null ? -1 : color;
	}
	
	/**
	 * Loads lazily so the label can be asked for before the dialog is bound.
	 */
	public String getColorLabel(){
		if (!isValueLoaded) {
			loadValue();
		}
		String s;

		if (color != null) {
			switch (color) {
				case 0x00FFFFFF:
					s = "White";
					break;
				case 0:
					s = "Black";
					break;
				default:
					s = java.lang.Integer.toHexString(color);
					// Example: 0x00FF00 gives "ff00", upper-cased and padded to "#00FF00".
					s = "#" + StringUtils.leftPad(s.toUpperCase(Locale.getDefault()), 6, '0');
					break;
			}
		} else {
			s = "Default";
		}
		
		return s;
	}
	
	public void setColor(Integer color){
		// Masking drops alpha: Black's 0xFF000000 becomes 0 and White's 0xFFFFFFFF becomes
		// 0x00FFFFFF, matching the labels in getColorLabel.
		this.color = color == null ? null : (color & 0x00FFFFFF);
		updateColor();
	}
	
	/**
	 * Accepts hex with or without a leading '#' and surrounding spaces, so " #ff8800 " becomes
	 * 0xFF8800. Null or blank clears to default. Text that does not parse leaves the previous
	 * color in place.
	 */
	public void setColor(String color){
		if (color != null) {
			color = color.trim();
			
			if ((color.length() > 0) && (color.charAt(0) == '#')) {
				color = color.substring(1);
			}
			color = color.trim();
		}
		
		if (!StringUtils.isEmpty(color)){
			try {
				this.color = java.lang.Integer.parseInt(color, 16);
				this.color = this.color & 0x00FFFFFF;
			} catch(Exception ex) {};
		} else {
			this.color = null;
		}
		updateColor();
	}	
	
	/**
	 * Does nothing until the dialog view exists, and writes only when the text differs, which ends
	 * the round trip through the text watcher below.
	 */
	void updateColor() {
		if (colorTextEdit != null) {
			String text;
			if (this.color != null) {
				text = java.lang.Integer.toHexString(this.color);
				if (text.length() > 6) {
					text = text.substring(2);
				}
				text = StringUtils.leftPad(text, 6, '0');
				text = "#"+ StringUtils.leftPad(text.toUpperCase(Locale.getDefault()), 6, '0');
			} else {
				text = "DEFAULT";
			}
			text = text.toUpperCase(Locale.getDefault());
			if (!text.equals(colorTextEdit.getText().toString())) {
				colorTextEdit.setText(text);
			}
		}
	}
	
	@Override
	protected View onCreateDialogView() {	
		final Context context = getContext();
		
		view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams buttonPanelLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, 
			LinearLayout.LayoutParams.WRAP_CONTENT,
			0
		);
		LinearLayout colorButtonPane = new LinearLayout(context);
		view.addView(colorButtonPane , buttonPanelLayoutParams);
		colorButtonPane.setPadding(10, 0, 10, 5);
		
		{
			Button button = new Button(context);
			button.setText("Default");
			float size = button.getTextSize() / context.getResources().getDisplayMetrics().scaledDensity;
			size -= 2;
			button.setTextSize(size);
			colorButtonPane.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			button.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					setColor((Integer)null);
				}
				
			});
			
			button = new Button(context);
			button.setText("Black");
			button.setTextSize(size);
			colorButtonPane.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			button.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					setColor(0xFF000000);
				}
				
			});			
			
			button = new Button(context);
			button.setText("White");
			button.setTextSize(size);
			colorButtonPane.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			button.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					setColor(0xFFFFFFFF);
				}
				
			});			
		}		
		
		LinearLayout.LayoutParams paramsEx = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, 
			LinearLayout.LayoutParams.WRAP_CONTENT,
			0
		);
		LinearLayout areaPanel = new LinearLayout(context);
		areaPanel.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams paramsWrap = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT,
			0
		);
		areaPanel.setPadding(10, 0, 10, 5);
		view.addView(areaPanel, paramsEx);
		
		Button editButton = new Button(context);
		editButton.setText("Edit");
		editButton.setTextSize(editButton.getTextSize() / context.getResources().getDisplayMetrics().scaledDensity - 2);
		areaPanel.addView(editButton, paramsWrap);
		editButton.setOnClickListener(
			new View.OnClickListener
			() {
				
				public void onClick(View v) {
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					
					alert.setTitle("Color");
					alert.setMessage("Enter hex color value");
					alert.setCancelable(true);
					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton) {
								
							}
					});
					
					final EditText input = new EditText(context);
					if (color != null) {
						// Prefills with the shown text only when a color is set, so the prompt
						// starts empty for the default.
						input.setText(colorTextEdit.getText());
					}
					alert.setView(input);
					alert.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton) {
							setColor(input.getText().toString());
						}
					});
					
					alert.show();
				}
			}
		);

		colorTextEdit = new TextView(context);
		colorTextEdit.setPadding(16, 0, 0, 0);
				
		areaPanel.addView(
			colorTextEdit, 
			new LinearLayout.LayoutParams(
				0, 
				ViewGroup.LayoutParams.WRAP_CONTENT,
				1
			)			
		);		

		colorTextEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Every change to the shown text is parsed back into color; "DEFAULT" does not parse
			// as hex, so a null color stays null.
			public void afterTextChanged(Editable s) {
				setColor(colorTextEdit.getText().toString());
				updateColor();
			}
		});

        return view;
    }	
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// Reads storage each time the dialog opens, so a pick that was never confirmed with OK is
		// discarded.
		loadValue();
		updateColor();
	}  	
	
	/**
	 * -1 in storage stands for no color; values set through setColor are never negative, so they
	 * never equal it.
	 */
	private void loadValue() {
		isValueLoaded = true;
		color = this.getPersistedInt(-1);
		if (color == -1) {
			color = null;
		}
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// For null the key is removed after writing -1, and commit saves the removal at once.
		if (positiveResult && callChangeListener(color)) {
			if (color != null) {
				persistInt(color);
			} else {
				persistInt(-1);
				getEditor().remove(getKey());
				getEditor().commit();
			}	
		}
	}	
	
}
