/*
 * Coordinates the hand-over from an outgoing to an incoming presenter inside a parent view. invoke
 * asks each side to prepare, and the suspend and prepare callbacks are funnelled onto the main
 * thread. Once both sides, plus an optional external sync partner, are ready, runActualTransitions
 * picks a path: the configured animations, a forced fade-out of the old view, a fade through a
 * solid background view, or an immediate switch. The paths finish by calling
 * OnTransitionEndListener with both presenters and the elapsed time. All state lives in fields of
 * one instance, so a new invoke first resets whatever transition was still running.
 */
package com.evbetia.player.ui;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.evbetia.player.app.conf.ConfManager;
import com.evbetia.player.app.conf.IConfManager;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.ui.widget.RootWidget;

public class PresenterTransition extends Loggable implements ITransitionable.OnPrepareListener, ITransitionable.OnSuspendListener {

	ViewGroup parentView;
	OnTransitionEndListener transitionEndListener;
	TransitionConfiguration transitionConf;

	IModelPresenter<?> fromPresenter, toPresenter;
	
	/**
	 * Readiness of the outgoing and incoming side for the current invoke; a missing presenter
	 * counts as ready at once, and runTransitions starts when both flags are set.
	 */
	boolean fromReady = false, toReady = false;
	
	/**
	 * When false, runActualTransitions skips all animation and switches the views immediately
	 * through offTransiitonInvoker.
	 */
	boolean effectsEnabled = true;
	
	/**
	 * Runs on the main thread (see runAction) after the outgoing presenter reports suspension;
	 * whichever of this and onPrepareReady arrives second starts runTransitions.
	 */
	Runnable onSuspendReady = new Runnable() {
		@Override
		public void run() {
			if (isLogTrace()) {
				logTrace("onSuspendReady");
			}
			if (fromReady) {
				logError("onSuspendReady called twice");
			}
			fromReady = true;
			if (fromReady && toReady) {
				runTransitions();
			}
		}
	};

	Runnable onPrepareReady = new Runnable() {

		@Override
		public void run() {
			if (isLogTrace()) {
				logTrace("onPrepareReady");
			}
			if (toReady) {
				logError("onPrepareReady called twice");
			}
			toReady = true;
			if (fromReady && toReady) {
				runTransitions();
			}
		}

	};
	
	boolean waitForExternalReady = false; // set if PresenterTransition should wait for onExternalReady call before running transitions
	
	boolean internalTransitionReady = false; // set when internal transitions are ready
	boolean externalTransitionReady = false; // set when external ready processed
	
	/**
	 * Optional partner that is told when this side is ready, with slaveModelId identifying this
	 * transition to it; both are set only through setExternalSync.
	 */
	RootWidget.MasterSlaveSync externalSync = null;
	String slaveModelId;
	
	public PresenterTransition() {
	}
	
	/**
	 * Drawn full-size over the parent by the background path, which is taken only when this is
	 * non-null.
	 */
	Drawable transitionBackground;
	
	/**
	 * Builds a solid filled rectangle of the given color to serve as the drawable for the
	 * background transition mode.
	 */
	public PresenterTransition(int backgroundColor) {
		ShapeDrawable d = new ShapeDrawable(new RectShape());
		d.getPaint().setStyle(Paint.Style.FILL);
		d.getPaint().setColor(backgroundColor);
		transitionBackground = d;
	}
	
	public void setBackground(Drawable background) {
		transitionBackground = background;
	}
	
	public Drawable getBackground() {
		return transitionBackground;
	}
	
	public void setEffectsEnabled(boolean enabled) {
		effectsEnabled = enabled;
	}
	
	public boolean getEffectsEnabled() {
		return effectsEnabled;
	}
	/**
	 * Cancels any running in/out animation of the previous configuration and then drops all state;
	 * an animation end arriving afterwards is ignored by AnimationFinishHandler because
	 * transitionConf is null.
	 */
	public void reset() {
		if (transitionConf != null) {
			if (transitionConf.animationIn != null) {
				transitionConf.animationIn.cancel();
			}
			if (transitionConf.animationOut != null) {
				transitionConf.animationOut.cancel(); 
			}
		}
		clean();
	}
	
	/**
	 * Resets the finish counter and clears references, so runAction ignores callbacks once
	 * parentView is null; the external sync settings are not cleared here.
	 */
	private void clean() {
		aminationListener.clear();
		if (transitionConf != null) {
			if (transitionConf.animationIn != null) {
			}
			if (transitionConf.animationOut != null) {
			}
		}
		transitionEndListener = null;
		parentView = null;
		transitionConf = null;
		fromPresenter = null;
		toPresenter = null;
		fromReady = false;
		toReady = false;
	}

	/**
	 * transitionConf must be non-null, since its transitionType is read here and in later steps.
	 * Each present presenter gets this object as its listener, while a null side is marked ready
	 * immediately.
	 */
	public void invoke(ViewGroup parentView, OnTransitionEndListener transitionEndListener, TransitionConfiguration transitionConf,
			IModelPresenter<?> toFinish, IModelPresenter<?> toStart) {
		if (isLogTrace()) {
			logTrace("invoke - suspending old and preparing new view");
		}
		reset();
		this.parentView = parentView;
		this.transitionEndListener = transitionEndListener;
		this.transitionConf = transitionConf;
		this.fromPresenter = toFinish;
		this.toPresenter = toStart;
		if (toFinish != null) {
			toFinish.prepareTransitionFrom(this, transitionConf.transitionType);
		} else {
			fromReady = true;
		}
		if (toStart != null) {
			toStart.prepareTransitionTo(this, transitionConf.transitionType);
		} else {
			toReady = true;
		}
	}

	/**
	 * Callbacks from anything other than the current fromPresenter, such as a late one from an
	 * earlier transition, are ignored.
	 */
	@Override
	public void onSuspended(ITransitionable presenter) {
		if (presenter == fromPresenter) {
			runAction(fromPresenter, presenter, onSuspendReady);
		}
	}

	@Override
	public void onPrepared(ITransitionable presenter) {
		if (presenter == toPresenter) {
			runAction(toPresenter, presenter, onPrepareReady);
		}
	}

	/**
	 * Acts only while a transition is active, meaning parentView is set. On the main looper thread
	 * the action runs inline; from any other thread it is posted to parentView, so flag changes
	 * and view work stay on the UI thread.
	 */
	protected void runAction(ITransitionable expectedPresenter, ITransitionable actualPresenter, Runnable action) {
		if (actualPresenter == expectedPresenter && parentView != null) {
			if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
				action.run();
			} else {
				parentView.post(action);
			}
		}
	}

	/**
	 * Notifies the external sync, then runs the animations at once unless it must wait for the
	 * partner. Example with sync set: internal becomes true while external is false, so nothing
	 * runs until onExternalReady. Both flags are cleared after running, so the next transition
	 * waits again.
	 */
	protected void runTransitions() {
		internalTransitionReady = true;
		if (externalSync != null) {
			externalSync.onTransitionReady(slaveModelId);
		}
		if (!waitForExternalReady || (internalTransitionReady && externalTransitionReady)) {
			runActualTransitions();
			externalTransitionReady = false;
			internalTransitionReady = false;
		}
	}
	
	/**
	 * Does nothing after clean. Records the start time used for reported durations and calls both
	 * presenters' before hooks ahead of any view change.
	 */
	private void runActualTransitions() {
		if (parentView != null) {
			if(isLogTrace()) {
				logTrace("runTransitions");
			}
			animationStart = System.currentTimeMillis();
			if (fromPresenter != null) {
				fromPresenter.beforeTransitionFrom(transitionConf.transitionType);
			}
			if (toPresenter != null) {
				toPresenter.beforeTransitionTo(transitionConf.transitionType);
			}
			if (effectsEnabled) {
				// Normal path with the configured animations. When neither an in animation nor an
				// out animation on an existing presenter gets started, the switch happens at once,
				// because no animation end would ever arrive to finish the transition.
				if (toPresenter == null || toPresenter.canTransitTo(transitionConf.transitionType)) {
					if (fromPresenter != null && transitionConf.animationOut != null) {
						runTransition(fromPresenter, transitionConf.animationOut);
					}
					if (toPresenter != null && transitionConf.animationIn != null) {
						toPresenter.getView().setAlpha(1.0f);
						toPresenter.getView().setVisibility(View.VISIBLE);
						runTransition(toPresenter, transitionConf.animationIn);
					}
					else if (fromPresenter == null || transitionConf.animationOut == null) {
						offTransiitonInvoker.run();
					}
				}
				else { 
					// The incoming presenter refused the configured type, so toPresenter is
					// non-null in this branch. If the outgoing side accepts COMPLEX, the new view
					// starts underneath while the old view, brought to front, fades out with the
					// default animation; clearing animationIn makes the finish handler expect one
					// end.
					boolean canTransitFrom = true;
					if (fromPresenter != null) {
						if (!fromPresenter.canTransitFrom(ITransitionable.TransitionType.COMPLEX)) {
							canTransitFrom = false;
						}
					}
					if (canTransitFrom) {
						if (fromPresenter == null) {
							offTransiitonInvoker.run();
						}
						else {
							fromPresenter.getView().bringToFront();
							Animation animationOut = TransitionConfiguration.createDefaultOutAnimation();
							transitionConf.animationOut = animationOut;
							transitionConf.animationIn = null;
							toPresenter.getView().setAlpha(1.0f);
							toPresenter.getView().setVisibility(View.VISIBLE);
							toPresenter.start();
							runTransition(fromPresenter, animationOut);
						}
					}
					else {
						// Neither side can animate, and fromPresenter is non-null here: either
						// cover the switch with the background view, or hide the old view and
						// switch on a later message-loop pass.
						if (ConfManager.getInstance().getVideoTransitionMode().equals(IConfManager.VideoTransitionMode.BACKGROUND) && transitionBackground != null) {
							transitToBackground();
						}
						else {
							fromPresenter.getView().setAlpha(0.0f);
							parentView.post(offTransiitonInvoker);
						}
					}
				}
			} 
			else {
				offTransiitonInvoker.run();
			}
		}
	}
	
	/**
	 * Full-size overlay added by transitToBackground and removed once it has faded out again.
	 */
	View backgroundView;
	
	/**
	 * Fades the background in over half the default duration, 1000 / 2 = 500 ms, after which
	 * transitFromBackground swaps the presenters behind it.
	 */
	private void transitToBackground() {
		backgroundView = new View(parentView.getContext());
		backgroundView.setBackground(transitionBackground);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		parentView.addView(backgroundView, layoutParams);
		if (fromPresenter != null) {
			Animation toBgAnimation = TransitionConfiguration.createDefaultInAnimation();
			toBgAnimation.setDuration(toBgAnimation.getDuration() / 2);
			toBgAnimation.setAnimationListener(toBgAnimationListener);
			backgroundView.startAnimation(toBgAnimation);
		}
		else {
			transitFromBackground();
		}
	}
	
	private Animation.AnimationListener toBgAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			transitFromBackground();
		}
	};
	
	/**
	 * The outgoing presenter is stopped and destroyed while hidden under the background. The
	 * background's fade-out is posted on the new view so it begins on a later pass, after that
	 * view was shown and started. Without an incoming presenter, the overlay is removed and the
	 * switch finishes directly.
	 */
	private void transitFromBackground() {
		if (fromPresenter != null) {
			fromPresenter.stop();
			fromPresenter.destroy();
		}
		if (toPresenter != null) {
			toPresenter.getView().setAlpha(1.0f);
			toPresenter.getView().setVisibility(View.VISIBLE);
			toPresenter.start();
			toPresenter.getView().post(toBgAnimationInvoker);
		}
		else {
			if (backgroundView != null) {
				parentView.removeView(backgroundView);
				backgroundView = null;
			}
			offTransiitonInvoker.run();
		}
	}
	
	/**
	 * Fades the background out over 500 ms to reveal the started incoming view.
	 */
	private Runnable toBgAnimationInvoker = new Runnable() {
		@Override
		public void run() {
			Animation fromBgAnimation = TransitionConfiguration.createDefaultOutAnimation();
			fromBgAnimation.setDuration(fromBgAnimation.getDuration() / 2);
			fromBgAnimation.setAnimationListener(fromBgAnimationListener);
			backgroundView.startAnimation(fromBgAnimation);
		}
	};
	
	private Animation.AnimationListener fromBgAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			// Removal is posted to the background's parent instead of done inside the animation
			// callback; only this path reports viaBackground as true.
			final View finishedBackground = backgroundView;
			backgroundView = null;
			if (finishedBackground != null && finishedBackground.getParent() instanceof ViewGroup) {
				final ViewGroup bgParent = (ViewGroup) finishedBackground.getParent();
				bgParent.post(new Runnable() {
					@Override
					public void run() {
						bgParent.removeView(finishedBackground);
					}
				});
			}
			transitionEndListener.onTransitionEnd(fromPresenter, toPresenter, System.currentTimeMillis() - animationStart, true);
		}
	};
	
	/**
	 * Immediate switch: hides and stops the old view, shows the new one and reports viaBackground
	 * false. It does not call clean, so the references remain until the next invoke resets them.
	 */
	Runnable offTransiitonInvoker = new Runnable() {
		@Override
		public void run() {
			if (fromPresenter != null) {
				fromPresenter.getView().setVisibility(View.INVISIBLE);
				fromPresenter.stop();
			}
			if (toPresenter != null) {
				toPresenter.getView().setAlpha(1.0f);
				toPresenter.getView().setVisibility(View.VISIBLE);
			}
			transitionEndListener.onTransitionEnd(fromPresenter, toPresenter, System.currentTimeMillis() - animationStart, false);
		}
		
	};
	
	/**
	 * Pairs the transition type passed to presenters with optional in/out animations; the COMPLEX
	 * fallback in runActualTransitions overwrites both animation fields of the instance it is
	 * given.
	 */
	public static class TransitionConfiguration {
		public static final int DEFAULT_TRANSITION_DURATION = 1000;
		
		public Animation animationIn, animationOut;
		public ITransitionable.TransitionType transitionType;

		public TransitionConfiguration(ITransitionable.TransitionType transitionType, Animation animationOut, Animation animationIn) {
			this.animationIn = animationIn;
			this.animationOut = animationOut;
			this.transitionType = transitionType;
		}

		/**
		 * COVER type with no out animation and a fade-in, so with both presenters present only the
		 * in animation's end completes the transition.
		 */
		public static TransitionConfiguration createDefault() {
			Animation animationIn = createDefaultInAnimation();
			return new TransitionConfiguration(ITransitionable.TransitionType.COVER, null, animationIn);
		}
		
		/**
		 * Fades from transparent to opaque over 1000 ms; fill-after keeps the final alpha, and the
		 * 1.5 accelerate factor makes the change start slowly.
		 */
		public static Animation createDefaultInAnimation() {
			Animation animationIn = new AlphaAnimation(0, 1);
			animationIn.setDuration(DEFAULT_TRANSITION_DURATION);
			animationIn.setFillAfter(true);
			animationIn.setInterpolator(new AccelerateInterpolator(1.5f));
			return animationIn;
		}
		
		/**
		 * Opaque-to-transparent counterpart of the in animation, with the same duration, fill and
		 * interpolator.
		 */
		public static Animation createDefaultOutAnimation() {
			Animation animationOut = new AlphaAnimation(1, 0);
			animationOut.setDuration(DEFAULT_TRANSITION_DURATION);
			animationOut.setFillAfter(true);
			animationOut.setInterpolator(new AccelerateInterpolator(1.5f));
			return animationOut;
		}
	}

	public interface OnTransitionEndListener {
		/**
		 * duration is the milliseconds since animationStart; viaBackground is true only when the
		 * background overlay path ended the transition.
		 */
		public void onTransitionEnd(IModelPresenter<?> viewToFinish, IModelPresenter<?> viewToStart, long duration, boolean viaBackground);
	}
	
	/**
	 * Shared listener for every animation started by runTransition; clean resets its counter.
	 */
	AnimationFinishHandler aminationListener = new AnimationFinishHandler();
	
	long animationStart;

	/**
	 * Installs the shared finish handler before starting, so this animation's end is counted.
	 */
	protected void runTransition(IModelPresenter<?> presenter, Animation animation) {
		animation.setAnimationListener(aminationListener);
		presenter.getView().startAnimation(animation);
		
	}
	
	/**
	 * Counts ends of the configured animations and finishes once all started ones are done.
	 * Example: with both presenters and both animations, the first end only logs 1 of 2, while the
	 * second calls clean and then the end listener. An end from an animation outside the current
	 * configuration only logs a warning.
	 */
	class AnimationFinishHandler implements Animation.AnimationListener {
		int finishCount = 0;
		
		public void clear() {
			finishCount = 0;
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			if (transitionConf == null || parentView == null || transitionEndListener == null) {
				if (isLogTrace()) {
					logTrace("onAnimationEnd: transition cancelled, skip");
				}
				return;
			}
			if (animation == transitionConf.animationIn || animation == transitionConf.animationOut) {
				finishCount++;
				int expectedFinishCount = 1;
				if (fromPresenter != null && transitionConf.animationOut != null && toPresenter != null && transitionConf.animationIn != null) {
					expectedFinishCount = 2;
				}
				if (finishCount == expectedFinishCount) {
					if (isLogTrace()) {
						logTrace("onAnimationEnd - ready, invoking listener");
					}
					// copy refs before cleaning them
					OnTransitionEndListener transitionEndListener = PresenterTransition.this.transitionEndListener;
					IModelPresenter<?> from = fromPresenter, to = toPresenter;
					clean();
					transitionEndListener.onTransitionEnd(from, to, System.currentTimeMillis() - animationStart, false);
				} else {
					if (isLogTrace()) {
						logTrace("onAnimationEnd: finished " + finishCount + " of " + expectedFinishCount + " animations");
					}					
				}
			} else {
				logWarning("onAnimationEnd: unexpect animation event");
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

	}

	/**
	 * Second half of the external handshake: whichever of this and runTransitions comes last runs
	 * the animations and clears both flags.
	 */
	public void onExternalReady() {
		externalTransitionReady  = true;
		if (internalTransitionReady) {
			runActualTransitions();
			externalTransitionReady = false;
			internalTransitionReady = false;
		}
	}
	
	
	/**
	 * A null sync is ignored. Once a sync is set, waitForExternalReady stays true for later
	 * transitions, because reset and clean leave it alone.
	 */
	public void setExternalSync(RootWidget.MasterSlaveSync sync, String slaveModelId) {
		if (sync != null) {
			this.externalSync = sync;
			this.slaveModelId = slaveModelId;
			this.waitForExternalReady = true;
		}
	}
	
	public RootWidget.MasterSlaveSync getExternalSync() {
		return externalSync;
	}
}
