/*
 * Android transition definition whose default animations are alpha fades: out from 1 to 0 and in
 * from 0 to 1. Both use an accelerating interpolator with factor 1.5 and are wrapped in
 * AnimationAndroid. The no-argument variants use DEFAULT_TRANSITION_DURATION. The instance methods
 * store the result in animationIn or animationOut, while the static ones return a new animation
 * object on each call, so callers that match end events by identity each get their own.
 */
package com.evbetia.player.platform.impl.ui;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;

import com.evbetia.player.platform.impl.ui.animation.AnimationAndroid;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionDefinitionBase;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.transition.animation.IAnimation;

public class TransitionDefinitionAndroid extends TransitionDefinitionBase {

	public TransitionDefinitionAndroid(TransitionType transitionType, TransitionConf conf) {
		super(transitionType, conf);
	}

	@Override
	public void createDefaultInAnimation() {
		createDefaultInAnimation(DEFAULT_TRANSITION_DURATION);
	}

	@Override
	public void createDefaultInAnimation(long duration) {
		animationIn = createDefaultAnimation_In(duration);
	}

	@Override
	public void createDefaultOutAnimation() {
		createDefaultOutAnimation(DEFAULT_TRANSITION_DURATION);
	}

	@Override
	public void createDefaultOutAnimation(long duration) {
		animationOut = createDefaultAnimation_Out(duration);
	}

	public static IAnimation createDefaultAnimation_Out() {
		return createDefaultAnimation_Out(DEFAULT_TRANSITION_DURATION);
	}

	public static IAnimation createDefaultAnimation_In() {
		return createDefaultAnimation_In(DEFAULT_TRANSITION_DURATION);
	}

	public static IAnimation createDefaultAnimation_Out(long duration) {
		AlphaAnimation alphaOut = new AlphaAnimation(1.0f, 0.0f);
		alphaOut.setDuration(duration);
		// Filling before and after holds the view fully opaque until the fade starts and fully
		// transparent after it ends, until something resets the view.
		alphaOut.setFillBefore(true);
		alphaOut.setFillAfter(true);
		alphaOut.setInterpolator(new AccelerateInterpolator(1.5f));

		return new AnimationAndroid(alphaOut);
	}

	public static IAnimation createDefaultAnimation_In(long duration) {
		AlphaAnimation alphaIn = new AlphaAnimation(0.0f, 1.0f);
		IAnimation animation = new AnimationAndroid(alphaIn);
		alphaIn.setDuration(duration);
		// Filling after keeps the view fully opaque once the fade-in ends.
		alphaIn.setFillAfter(true);
		alphaIn.setInterpolator(new AccelerateInterpolator(1.5f));

		return new AnimationAndroid(alphaIn);
	}
}
