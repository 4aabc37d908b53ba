/*
 * Scrolls a single TextView across a fixed-size frame with a repeating animation built by a
 * factory named in the format data. start and stop switch the running state, and setContent always
 * stops first, so new text needs another start. The animation is created from the measured text
 * size, repeats endlessly and reports each cycle end to the listener. The text's own layout
 * changes can also start the animation once it has a non-zero size while the view is started.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evbetia.player.model.widget.base.rollingtext.RollingTextFormatData;
import com.evbetia.player.platform.impl.ui.view.animation.IPausable;
import com.evbetia.player.platform.impl.ui.view.animation.RollingAnimationFactory;
import com.evbetia.player.platform.impl.ui.view.animation.RollingAnimationFactory.IAnimationFactory;

public class RollingTextView extends FrameLayout {

	public interface OnCycleEndListener {
		void onCycleEnd(RollingTextView view);
	}

	int width;
	int height;
	private boolean isStarted;
	float speedPixelPerSec = 0;
	boolean isAnimationStarted = false;
	RollingTextFormatData format;

	View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			// Covers the case where the view is started but no animation is running; the animation
			// begins only when the text view has a positive width and height.
			if (isStarted && !isAnimationStarted && (right - left > 0) && (bottom - top > 0)) {
				startAnimation();
			}
		}
	};

	OnCycleEndListener onCycleEndListener = null;

	private TextView view;

	public RollingTextView(Context context, int intWidth, int intHeight, RollingTextFormatData rollingTextFormat) {
		super(context);

		this.width = intWidth;
		this.height = intHeight;
		this.format = rollingTextFormat;

		if (rollingTextFormat.speed > 0) {
			// Converts the format speed into pixels per second; for example a speed of 10 gives 10
			// / (100/10 + 10) × 60 = 30.
			speedPixelPerSec = (rollingTextFormat.speed / ((100f / rollingTextFormat.speed) + 10)) * 60;
		}

		view = new TextView(context);
		view.setHorizontalScrollBarEnabled(false);
		view.setVerticalScrollBarEnabled(false);
		view.setScrollContainer(false);
		view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		LayoutParams frameLayoutParams = new LayoutParams(lParams);
		frameLayoutParams.setMargins(0, 0, -100000, -100000);
		view.setBackgroundColor(Color.TRANSPARENT);
		view.setLayoutParams(frameLayoutParams);
		// The text view starts as wide as the frame with content height; createAnimation later
		// resizes it to the measured text.
		addView(view, (LayoutParams) view.getLayoutParams());

		view.addOnLayoutChangeListener(layoutListener);

		view.setGravity(Gravity.CENTER);
		if (format.isHorizontal()) {
			// Horizontal scrolling keeps the text on one line, so its measured width is the full
			// text length.
			view.setMaxLines(1);
		}

	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Consumes every touch, so touches on the ticker are not passed to the views beneath it.
		return true;
	}

	public void setContent(CharSequence formattedContent) {
		reset();
		view.setText(formattedContent);
	}

	public void start() {
		if (!isStarted) {
			isStarted = true;
			startAnimation();
		}
	}

	public void stop() {
		if (isStarted) {
			isStarted = false;
			stopAnimation();
		}
	}

	public void pause() {
		// Only animations that implement IPausable can be paused or resumed; with any other
		// animation, or none, the call does nothing.
		if(view.getAnimation() instanceof IPausable) {
			((IPausable)(view.getAnimation())).pause();
		}
	}

	public void resume() {
		if(view.getAnimation() instanceof IPausable) {
			((IPausable) (view.getAnimation())).resume();
			System.out.println("here");
		}
	}

	public void reset() {
		stop();
	}

	public void setOnCycleEndListener(OnCycleEndListener onCycleEndListener) {
		this.onCycleEndListener = onCycleEndListener;
	}

	private void startAnimation() {

		// A zero speed never starts an animation, which also avoids dividing by zero in
		// createAnimation.
		if ((speedPixelPerSec > 0) && (view != null) && !isAnimationStarted) {
			isAnimationStarted = true;
			Animation animation = createAnimation();
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					// Each repeat marks the end of a full pass, and the check skips callbacks from
					// an animation that has already been stopped.
					if (onCycleEndListener != null && isAnimationStarted) {
						onCycleEndListener.onCycleEnd(RollingTextView.this);
					}
				}
			});

			view.startAnimation(animation);

		}
	}

	private void stopAnimation() {
		if (view != null) {
			view.clearAnimation();
		}
		isAnimationStarted = false;
	}

	public IAnimationFactory getAnimationFactory(String type) {
		return RollingAnimationFactory.getInstance().getAnimationFactory(type);
	}

	private Animation createAnimation() {

		int animationWidth = width;
		int animationHeight = height;

		long delta;
		LayoutParams lParams;
		if (format.isVertical()) {
			// Vertical text is measured at the exact frame width with unlimited height, and the
			// text travels the frame height plus its own height so it fully enters and leaves.
			view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			animationHeight = view.getMeasuredHeight();
			delta = height + animationHeight;
			lParams = new LayoutParams(width, animationHeight);
			lParams.setMargins(0, 0, -100000, -100000);
		} else {
			// Horizontal text is measured with unlimited width at the exact frame height, and the
			// travel is the frame width plus the text width.
			view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			animationWidth = view.getMeasuredWidth();
			delta = width + animationWidth;
			lParams = new LayoutParams(animationWidth, height);
			lParams.setMargins(0, 0, -100000, -100000);
		}

		view.setLayoutParams(lParams);

		IAnimationFactory factory = getAnimationFactory(format.animationType);

		Animation animation = factory.createAnimation(format.getDirection(), animationWidth, animationHeight);

		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.RESTART);

		// Duration keeps the speed constant whatever the text length; a 400-pixel frame with
		// 200-pixel text at 30 px/s travels 600 pixels in 20000 ms.
		animation.setDuration((long) (delta * 1000 / speedPixelPerSec));
		animation.setInterpolator(new LinearInterpolator());
		animation.setFillAfter(true);
		return animation;
	}

}
