/*
 * Factory methods for repeating slide animations. Each returns a new TranslateAnimation that moves
 * a view across a span and restarts from its start point forever. Duration and interpolator are
 * not set here, so they are left to the caller.
 */
package com.evbetia.player.util;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationUtil {
	public static Animation getRightToLeft() {
		// X runs from one own width to the right to one own width to the left, so the view enters
		// past the right edge and leaves past the left.
		Animation aniSlide = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF,  1.0f, //fromXValue
				Animation.RELATIVE_TO_SELF, -1.0f, //toXValue
				Animation.RELATIVE_TO_SELF,  0.0f, //fromYValue
				Animation.RELATIVE_TO_SELF,  0.0f //toYValue
		);
		aniSlide.setRepeatCount(Animation.INFINITE);
		aniSlide.setRepeatMode(Animation.RESTART);

		return aniSlide;
	}

	public static Animation getLeftToRight() {
		Animation aniSlide = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -1.0f, //fromXValue
				Animation.RELATIVE_TO_SELF,  1.0f, //toXValue
				Animation.RELATIVE_TO_SELF,  0.0f, //fromYValue
				Animation.RELATIVE_TO_SELF,  0.0f //toYValue
		);
		aniSlide.setRepeatCount(Animation.INFINITE);
		aniSlide.setRepeatMode(Animation.RESTART);

		return aniSlide;
	}

	public static Animation getBottomToTop() {
		// Starts one full parent height below and ends at an absolute -1 pixel, while the other
		// methods measure both ends in the view's own size.
		Animation aniSlide = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  0.0f, //fromXValue
				Animation.ABSOLUTE, 0, //toXValue
				Animation.RELATIVE_TO_PARENT,  1.0f, //fromYValue
				Animation.ABSOLUTE, -1 //toYValue
		);
		aniSlide.setRepeatCount(Animation.INFINITE);
		aniSlide.setRepeatMode(Animation.RESTART);


		return aniSlide;
	}

	public static Animation getTopToBottom() {
		Animation aniSlide = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF,  0.0f, //fromXValue
				Animation.RELATIVE_TO_SELF,  0.0f, //toXValue
				Animation.RELATIVE_TO_SELF,  -1.0f, //fromYValue
				Animation.RELATIVE_TO_SELF,  1.0f //toYValue
		);
		aniSlide.setRepeatCount(Animation.INFINITE);
		aniSlide.setRepeatMode(Animation.RESTART);

		return aniSlide;
	}
}
