/*
 * Shows a multi-select list of intervals produced by StringDateUtil, and adds a row of quick-pick
 * buttons above it in the dialog. A flag chooses half-hour or hourly steps. Each button rewrites
 * the checked state of every entry through setItemChecked using index arithmetic from entry 0.
 * That arithmetic reads the flag at click time, so the entries must be rebuilt whenever the flag
 * changes to keep the spacing consistent.
 */
package com.evbetia.player.app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evbetia.player.util.StringDateUtil;

public class HourSchedulePreference extends MultiSelectListPreferenceCustom {

	/**
	 * Defaults to half-hour steps; the button handlers read this field when clicked, not when the
	 * dialog is built.
	 */
	private boolean halfHourIntervals = true;
	
	public HourSchedulePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Entries are built here, and rebuilt whenever the flag changes.
		initEntries();
	}

	public HourSchedulePreference(Context context) {
		super(context);
		initEntries();
	}
	
	protected void initEntries() {
		// The same array serves as stored values and as labels, so what gets persisted is the text
		// shown.
		String[] intervals = StringDateUtil.createHourlyIntervals(halfHourIntervals);
		setEntryValues(intervals);
		setEntries(intervals);
	}
	
	public boolean isHalfHourIntervals() {
		return halfHourIntervals;
	}

	/**
	 * Changes the flag and rebuilds the entries, so the list matches what the quick-pick
	 * buttons read from the new flag.
	 */
	public void setHalfHourIntervals(boolean halfHourIntervals) {
		this.halfHourIntervals = halfHourIntervals;
		initEntries();
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		Context context = getContext();
		// This custom view is set after the base builder setup and carries only the button row.
		RelativeLayout dialogView = new RelativeLayout(context);
    	LinearLayout topLayout = new LinearLayout(context);
    	RelativeLayout.LayoutParams topLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    	dialogView.addView(topLayout, topLayoutParams);
    	topLayout.setPadding(10, 0, 10, 5);
    	
    	float fontSize;
    	{
    		Button btClearAll = new Button(context);
    		btClearAll.setText("Clear All");
    		// getTextSize returns pixels and setTextSize(float) takes sp, so dividing by
    		// scaledDensity converts back before shrinking by 2. For example, 28 px at
    		// scaledDensity 2 gives 14, then 12 sp, which all five buttons share.
    		fontSize = btClearAll.getTextSize() / context.getResources().getDisplayMetrics().scaledDensity;
    		fontSize -= 2;
    		btClearAll.setTextSize(fontSize);
    		// Zero width with weight 1 splits the row evenly among the buttons.
    		topLayout.addView(btClearAll, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	    	btClearAll.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { uncheckAll(); } } );
    	}

    	{
    		Button btMidnight = new Button(context);
    		btMidnight.setText("Midnight");
    		btMidnight.setTextSize(fontSize);
    		topLayout.addView(btMidnight, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    		btMidnight.setOnClickListener(new View.OnClickListener() { 
    			@Override
    			public void onClick(View v) { 
    				// Only the first entry stays checked; every later index is cleared.
    				setItemChecked(0, true);
    				for (int index = 1; index < getEntryCount(); index++) {
    					setItemChecked(index, false);
    				}
    			} 
    		});
    	}

    	{
    		Button bt12Hours = new Button(context);
    		bt12Hours.setText("12 hours");
    		bt12Hours.setTextSize(fontSize);
    		topLayout.addView(bt12Hours, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    		bt12Hours.setOnClickListener(new View.OnClickListener() { 
    			@Override 
    			public void onClick(View v) { 
    				// Checks entry 0 and entry 24 in half-hour mode, or entries 0 and 12 in hourly
    				// mode. Everything else is cleared.
    				int modulo = halfHourIntervals ? 24 : 12;
    				for (int index = 0; index < getEntryCount(); index++) {
    					setItemChecked(index, (index == 0 || index == modulo));
    				}
    			} }
    		);
    	}

    	{
    		Button bt3Hours = new Button(context);
    		bt3Hours.setText("3 hours");
    		bt3Hours.setTextSize(fontSize);
    		topLayout.addView(bt3Hours, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    		bt3Hours.setOnClickListener(new View.OnClickListener() { 
    			@Override
    			public void onClick(View v) { 
    				// Checks indexes 0, 6, 12… in half-hour mode or 0, 3, 6… in hourly mode, so
    				// the checked entries are three hours apart either way.
    				int modulo = halfHourIntervals ? 6 : 3;
    				for (int index = 0; index < getEntryCount(); index++) {
    					setItemChecked(index, (index % modulo == 0));
    				}
    			} 
    		});
    	}

    	{
    		Button btnHourly = new Button(context);
    		btnHourly.setText("Hourly");
    		btnHourly.setTextSize(fontSize);
    		topLayout.addView(btnHourly, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    		btnHourly.setOnClickListener(new View.OnClickListener() { 
    			@Override
    			public void onClick(View v) { 
    				// In half-hour mode the even indexes are one hour apart; in hourly mode every
    				// entry already is, so all of them get checked.
    				if (halfHourIntervals) {
        				for (int index = 0; index < getEntryCount(); index++) {
        					setItemChecked(index, (index % 2 == 0));
        				}
    				} else {
        				for (int index = 0; index < getEntryCount(); index++) {
        					setItemChecked(index, true);
        				}
    				}
				}
			});
    	}
    	
    	builder.setView(dialogView);
	}

	protected void clearAll() {
	}

}
