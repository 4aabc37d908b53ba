/*
 * Shows rolling text in a RollingTextView and defers each text change until the running scroll
 * cycle ends. updateText only records pending content; the cycle-end callback from the view swaps
 * it in by stopping, refilling and restarting the animation, then reapplies the paused state.
 * terminate pauses the view and blocks any further swaps, while updateScale has no effect.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.content.Context;
import android.view.ViewGroup;

import com.evbetia.player.model.widget.base.rollingtext.RollingTextFormatData;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.view.IRollingTextPresenter;
import com.evbetia.player.ui.view.IView;

public class RollingTextOldPresenter implements IRollingTextPresenter {

	private RollingTextView marquee;
	IView viewBridge;

	private CharSequence pendingContent = null;
	boolean terminated = false;
	boolean paused = true;

	public RollingTextOldPresenter(IView contextView,
								   CharSequence text,
								   int width,
								   int height,
								   PointF scale,
								   ViewGroup.MarginLayoutParams layoutParams,
								   RollingTextFormatData rollingTextFormat) {

		// contextView must be a ViewBridge, since its Android context is taken through this cast.
		Context context = ((ViewBridge)contextView).getContext();

		marquee = new RollingTextView(context, width, height, rollingTextFormat);

		layoutParams.width = width;
		layoutParams.height = height;
		layoutParams.setMargins(0, 0, -100000, -100000);
		marquee.setLayoutParams(layoutParams);
		marquee.setContent(text);

		marquee.start();

		marquee.setOnCycleEndListener(
				new RollingTextView.OnCycleEndListener() {
					@Override
					public void onCycleEnd(RollingTextView view) {
						// Runs at the end of each scroll cycle, so new text never cuts into text
						// that is still moving.
						updateContent();
					}
				});

		viewBridge = new ViewBridge(marquee);
	}

	private void updateContent() {
		if(pendingContent != null && !terminated) {
			CharSequence content = pendingContent;
			pendingContent = null;
			marquee.stop();
			marquee.setContent(content);
			marquee.start();
			// The restart begins a fresh animation, so a presenter that is paused must pause it
			// again.
			if (paused) {
				marquee.pause();
			}
		}
	}

	@Override
	public void updateText(CharSequence text) {
		// Null or empty text becomes a single space, because a null pendingContent means "no
		// update" and would leave the old text scrolling.
		pendingContent = (text == null || text.length() == 0)? " ": text;
	}

	@Override
	public void updateScale(float x, float y) {
	}

	@Override
	public IView getView() {
		return viewBridge;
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
