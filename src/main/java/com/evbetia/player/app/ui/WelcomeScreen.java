package com.evbetia.player.app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evbetia.player.R;
import com.evbetia.player.app.conf.AppContext;

/**
 * Inflates the welcome layout during measurement, and only when the height is large enough.
 */
public class WelcomeScreen extends RelativeLayout {
	public WelcomeScreen(Context context) {
		super(context);
	}

	public WelcomeScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WelcomeScreen(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * -1 matches no orientation, so the first measure always builds the content.
	 */
	int lastOrientation = -1;
	int newOrientation = 0;
	int specWidth = 0;
	int specHeight = 0;	
	
	private int getOrientation() {	
		int result = getResources().getConfiguration().orientation;
		// An undefined orientation is derived from the display. A square screen counts as
		// landscape.
		if (result == Configuration.ORIENTATION_UNDEFINED) {
			DisplayMetrics metrics = this.getContext().getResources().getDisplayMetrics();
			result = metrics.widthPixels >= metrics.heightPixels ? 
					Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
		}
		return result;
	}
	
	private void updateOrientation(int orientation) {
		AppContext.logger().trace(getClass().getSimpleName(), "updateOrientation");
		newOrientation = orientation;
		// Removing the views requests a new layout. newOrientation now differs, so the next
		// measure rebuilds.
		removeAllViews();
		invalidate();
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int wSize = MeasureSpec.getSize(widthMeasureSpec);
		int hSize = MeasureSpec.getSize(heightMeasureSpec);

		// Rebuilds only when the measured size or the orientation changed. Otherwise the existing
		// children are kept.
		if (specWidth != wSize || specHeight != hSize || newOrientation != lastOrientation) {
			if (newOrientation == Configuration.ORIENTATION_UNDEFINED) {
				newOrientation = getOrientation();
			}
			lastOrientation = newOrientation;
			specWidth = wSize;
			specHeight = hSize;
			
			// adjust layout orientation depending on ... the orientation :)
			lastOrientation = getOrientation();

			// check the available space to make sure that view isn't
			// initialized when it's not necessary
			float density = getResources().getDisplayMetrics().density;
			// Height in dp. For example, 800 px at density 2.0 gives 400 dp.
			int heightDp = (int)Math.floor(hSize / density);
			int minHeight = (lastOrientation == Configuration.ORIENTATION_PORTRAIT)  ? 330 : 170;
			// Below 330 dp in portrait, or 170 dp otherwise, the view is hidden. A configuration
			// change makes it visible again and measures it anew.
			if (heightDp < minHeight)
			{
				setVisibility(View.GONE);
			}
			else
			{
				removeAllViews();
				
				// dynamically create welcome screen
		    	View welcome = LayoutInflater.from(this.getContext()).inflate(R.layout.welcome, null);
		    	RelativeLayout.LayoutParams welcomeParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		    	addView(welcome, welcomeParam);
		    	
		    	// apply styles depending on orientation
				if (lastOrientation == Configuration.ORIENTATION_PORTRAIT && heightDp < 370) {
					View headerLayout = welcome.findViewById(R.id.welcomeHeader);
					if (headerLayout == null) headerLayout = ((ViewGroup)welcome).getChildAt(0);
					headerLayout.setVisibility(View.GONE);
					View thumbLayout = welcome.findViewById(R.id.welcomeThumbnail);
					if (thumbLayout == null) thumbLayout = ((ViewGroup)welcome).getChildAt(1);
					thumbLayout.setPadding(0, 0, 0, 0);
				}
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// A hidden view is shown again and rebuilt at its next measure, since a GONE view is not measured.
		if (getVisibility() == View.GONE) {
			specHeight = -1;
			setVisibility(View.VISIBLE);
		}
		// Otherwise only an orientation change triggers a rebuild.
		if (newConfig.orientation != lastOrientation) {
			updateOrientation(newConfig.orientation);
		}
		super.onConfigurationChanged(newConfig);
	}

}
