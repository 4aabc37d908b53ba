/*
 * Presents rolling text through a RollingTextView that starts scrolling on construction. New text
 * is held in pendingContent and applied only when the view reports the end of a cycle, so a pass
 * is never cut off mid-scroll. The paused flag, true initially, is reapplied after each restart,
 * and terminate pauses the view and blocks further content swaps.
 */
package com.evbetia.player.ui.component;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

import com.evbetia.player.model.widget.base.rollingtext.RollingTextFormatData;

public class RollingTextOldPresenter implements IRollingTextPresenter {

	private RollingTextView marquee;
	private CharSequence pendingContent = null;
	boolean terminated = false;
	boolean paused = true;
	Context context;
	int viewWidth;
	int viewHeight;
	RollingTextFormatData rollingFormat;
	ViewGroup.MarginLayoutParams layoutParams;
	public RollingTextOldPresenter(Context context, CharSequence text, int viewWidth, int viewHeight, PointF scale, ViewGroup.MarginLayoutParams layoutParams, RollingTextFormatData rollingFormat) {
		this.context = context;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.rollingFormat = rollingFormat;
		this.layoutParams = layoutParams;
		this.marquee = new RollingTextView(context,viewWidth,viewHeight,rollingFormat);
		layoutParams.width = viewWidth;
		layoutParams.height = viewHeight;
		layoutParams.setMargins(0, 0, -100000, -100000);
		marquee.setLayoutParams(layoutParams);
		marquee.setContent(text);
		marquee.start();
		// This listener is what drives every deferred text change.
		marquee.setOnCycleEndListener(new RollingTextView.OnCycleEndListener(){
			@Override
			public void onCycleEnd(RollingTextView marquee) {
				updateContent();
			}});
	}

	/**
	 * Restarting resets the scroll, so a paused presenter pauses the restarted view again.
	 */
	private void updateContent() {
		if (pendingContent != null && !terminated) {
			CharSequence txt = pendingContent;
			pendingContent = null;
			marquee.stop();
			marquee.setContent(txt);
			marquee.start();
			if (paused) {
				marquee.pause();
			}
		}
	}

	/**
	 * Null or empty text becomes a single space; a later call before the cycle ends overwrites the
	 * earlier one.
	 */
	@Override
	public void updateText(CharSequence text) {
		pendingContent = text == null || text.length() == 0 ? " " : text;
	}

	@Override
	public void updateScale(float scaleX, float scaleY) {
		
	}

	@Override
	public View getView() {
		return marquee;
	}

	@Override
	public void terminate() {
		if (!terminated) {
			terminated = true;
			if (marquee != null) {
				marquee.pause();
			}
		}
	}

	@Override
	public void resume() {
		paused = false;
		if (marquee != null) {
			marquee.resume();
		}
	}

	@Override
	public void pause() {
		paused = true;
		if (marquee != null) {
			marquee.pause();
		}
	}

}
