/*
 * Switches an Android container from an outgoing presenter to an incoming one. invoke stores the
 * container, end listener, definition and both presenters, then asks each presenter to suspend or
 * prepare. Their callbacks set fromReady and toReady on the UI thread, and once both are set
 * runTransitions starts the switch, optionally after an external sync via onExternalReady.
 * runActualTransitions then takes one of three paths: an instant switch, alpha animations on the
 * presenter views counted by AnimationFinishHandler, or a detour that fades a temporary background
 * view in and out. Each path ends by calling the stored end listener, and only the counting path
 * calls clean() itself.
 */
package com.evbetia.player.platform.impl.ui;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.evbetia.player.app.RtDebug;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.platform.PlatformImpl;
import com.evbetia.player.platform.impl.ui.bridge.ContainerViewBridge;
import com.evbetia.player.platform.impl.ui.view.video.VideoTransitionMode;
import com.evbetia.player.ui.IModelPresenter;
import com.evbetia.player.ui.transition.IPresenterTransition;
import com.evbetia.player.ui.transition.ITransitionDefinition;
import com.evbetia.player.ui.transition.ITransitionEndListener;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.PresenterTransitionBase;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.transition.animation.IAnimation;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;

public class PresenterTransitionAndroid extends PresenterTransitionBase implements ITransitionable.OnPrepareListener, ITransitionable.OnSuspendListener, IPresenterTransition {

	/**
	 * Computed once at construction; every rtLogAction call is skipped when it is false.
	 */
	public final boolean   isRtDebugActive=RtDebug.isActive(this);
	public ViewGroup parentView;
	/**
	 * Drawable shown during the background detour; when it is null, runActualTransitions falls
	 * back to the instant switch instead of the detour.
	 */
	public Drawable transitionBackground;

	public final IAndroidAppContext appContext;

	/**
	 * Temporary view added by transitToBackground; it is dropped after its fade-out, or in
	 * transitFromBackground when there is no incoming presenter.
	 */
	public View backgroundView;

	/**
	 * Marks the outgoing side ready and starts the transitions once the incoming side is ready
	 * too. A repeated call is logged but not blocked.
	 */
	public Runnable onSuspendReady = new Runnable() {
		@Override
		public void run() {
			if (isLogTrace())
				logTrace("onSuspendReady");
			if(isRtDebugActive)rtLogAction("from:suspend ready");
			if (fromReady)
			{
				logError("onSuspendReady called twice");
				rtLogAction("WARN: onSuspendReady called twice");
			}
			fromReady = true;
			if (fromReady && toReady)
				runTransitions();
		}
	};

	 /**
	  * Mirror of onSuspendReady for the incoming side; whichever of the two runs second triggers
	  * runTransitions.
	  */
	 public Runnable onPrepareReady = new Runnable() {
		@Override
		public void run() {
			if (isLogTrace())
				logTrace("onPrepareReady");
			if(isRtDebugActive)rtLogAction("to:prepare ready");
			if (toReady)
			{
				logError("onPrepareReady called twice");
				rtLogAction("WARN: onPrepareReady called twice");
			}
			toReady = true;
			if (fromReady && toReady)
				runTransitions();
		}
	};

	 /**
	  * Fades the background view out once the incoming presenter is shown. The duration comes from
	  * the incoming presenter, falling back to the default out-animation duration.
	  */
	 public Runnable fromBgAnimationInvoker = new Runnable() {
		@Override
		public void run() {
			if(isRtDebugActive)rtLogAction("fromBgAnimationInvoker:run");

			Animation animation = (Animation) TransitionDefinitionAndroid.createDefaultAnimation_Out().getNativeAnimation();
			adjustDuration(null, toPresenter, animation);

			// Without an enabled play clock the fade is halved, so a 600 ms duration becomes 300
			// ms.
			if (!appContext.getPlayClock().isEnabled())
				animation.setDuration(animation.getDuration() / 2);

			animation.setAnimationListener(fromBgAnimationListener);

			if (backgroundView != null)
				backgroundView.startAnimation(animation);
			else {
				logWarning("no background for fromBgAnimationInvoker");
				// With no background view the end handler is called directly, so the end listener
				// is still notified.
				fromBgAnimationListener.onAnimationEnd(animation);
			}
		}
	};

	/**
	 * When the background has fully covered the container, the old presenter is torn down and the
	 * new one shown.
	 */
	public final Animation.AnimationListener toBgAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			transitFromBackground();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	};

	public final Animation.AnimationListener fromBgAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The field is cleared first so the view is removed only once, and the removal is
			// posted so it runs after this animation callback returns.
			if (backgroundView != null && parentView != null) {
				final View bg = backgroundView;
				final ViewGroup parent = parentView;
				backgroundView = null;
				parent.post(() -> parent.removeView(bg));
			}
			// Reports the time elapsed since animationStart and passes true, whereas the other end
			// paths pass false.
			transitionEndListener.onTransitionEnd(fromPresenter, toPresenter, SystemClock.elapsedRealtime() - animationStart, true);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	};

	/**
	 * Instant switch: hides and stops the old presenter, shows the new one at full opacity, then
	 * reports the end at once.
	 */
	public Runnable offTransiitonInvoker = new Runnable() {
		@Override
		public void run() {
			if (fromPresenter != null) {
				PlatformImpl.convertView(fromPresenter.getView()).setVisibility(View.INVISIBLE);
				fromPresenter.stop();
			}

			if (toPresenter != null) {
				View v = PlatformImpl.convertView(toPresenter.getView());
				v.setAlpha(1.0f);
				v.setVisibility(View.VISIBLE);
			}

			transitionEndListener.onTransitionEnd(fromPresenter, toPresenter, SystemClock.elapsedRealtime()-animationStart, false);
		}
	};

	/**
	 * Listener shared by the presenter animations of the current definition. It counts their end
	 * events and notifies the end listener once when all expected animations have finished.
	 */
	public class AnimationFinishHandler implements  Animation.AnimationListener {

		public int finishCount;

		public AnimationFinishHandler() {
			finishCount = 0;
		}

		public void clear() {
			finishCount = 0;
		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {

			// After clean() has nulled these fields, late end events from an abandoned transition
			// are ignored.
			if (
					transitionDef == null || // transition has been cancelled earlier
					parentView == null ||
					transitionEndListener == null
					) {
				if (isLogTrace())
					logTrace("onAnimationEnd: transition cancelled, skip");
				return;
			}

			if (isSameAnimation(animation, transitionDef.animationIn) || isSameAnimation(animation, transitionDef.animationOut)) {
				finishCount++;
			}
			else {
				logWarning("onAnimationEnd: unexpect animation event");
				return;
			}

			// Two ends are expected only when both presenters and both animations exist; the
			// fade-out-only path sets animationIn to null, so one end completes it.
			int expectedFinishCount = 1;
			if (fromPresenter != null && transitionDef.animationOut != null &&
					toPresenter != null && transitionDef.animationIn != null) {
				expectedFinishCount = 2;
			}

			if (finishCount == expectedFinishCount) {
				if (isLogTrace()) logTrace("onAnimationEnd - ready, invoking listener");

				// The listener and presenters are copied before clean() nulls the fields, so the
				// listener still receives them.
				ITransitionEndListener listener = transitionEndListener;
				IModelPresenter fromPresenter = PresenterTransitionAndroid.this.fromPresenter;
				IModelPresenter toPresenter = PresenterTransitionAndroid.this.toPresenter;

				PresenterTransitionAndroid.this.clean();

				listener.onTransitionEnd(fromPresenter, toPresenter, SystemClock.elapsedRealtime()-animationStart, false);

			} else {
				if (isLogTrace()) logTrace("onAnimationEnd: finished " + finishCount + " of " + expectedFinishCount + " animations");
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	}

	/**
	 * A single instance is reused across transitions; clean() resets its counter.
	 */
	public AnimationFinishHandler aminationListener = new AnimationFinishHandler();
	/**
	 * Elapsed-realtime stamp taken when the animations begin, used to report the transition's
	 * duration.
	 */
	public long animationStart;

    public void rtLogAction(String action)
    {
        if(isRtDebugActive)RtDebug.setAction(this,action);
    }

	public PresenterTransitionAndroid() {

		appContext = AndroidAppContext.getInstance();
	}

	/**
	 * Builds a solid rectangle of the given colour as the detour background.
	 */
	public PresenterTransitionAndroid(int backgroundColor) {

		appContext = AndroidAppContext.getInstance();
		ShapeDrawable rect = new ShapeDrawable(new RectShape());
		rect.getPaint().setStyle(Paint.Style.FILL);
		rect.getPaint().setColor(backgroundColor);
		transitionBackground = rect;
	}

	/**
	 * Accepts a Drawable or null; any other type is logged and leaves the previous background in
	 * place. A Drawable is copied through its constant state and mutated, so its state is not
	 * shared with the caller's drawable.
	 */
	@Override
	public void setBackground(Object background) {

		if (!(background instanceof Drawable) && background != null)
			logError("can't set background " + background);
		else {

			if(background != null) {
				transitionBackground = ((Drawable) background).getConstantState().newDrawable();
				transitionBackground.mutate();
			}
			else
				transitionBackground = null;
		}
	}

	@Override
	public Object getBackground() {

		return transitionBackground;
	}

	/**
	 * Resets the counter and clears the listener, container, definition, presenters and readiness
	 * flags. With parentView null, runAction and runActualTransitions ignore any later callbacks.
	 * backgroundView is not touched.
	 */
	@Override
	public void clean() {

		//PresenterTransitionBase cleaning
		aminationListener.clear();

		if (transitionDef != null) {

			IAnimation a = transitionDef.animationIn;

			a = transitionDef.animationOut;
		}

		transitionEndListener = null;

		//PresenterTransitionAndroid cleaning
		parentView = null;

		//PresenterTransitionBase cleaning
		transitionDef = null;
		fromPresenter = null;
		toPresenter = null;
		fromReady = false;
		toReady = false;
	}

	/**
	 * Builds a COVER definition with a fade-in; a duration of zero or less uses the default
	 * duration.
	 */
	@Override
	public ITransitionDefinition createDefaultDefinition(TransitionConf cfg) {

		if (cfg == null)
			cfg = TransitionConf.DEFAULT;

		TransitionDefinitionAndroid def = new TransitionDefinitionAndroid(TransitionType.COVER, cfg);

		long duration = cfg.duration;
		if(duration <= 0L) {
			def.createDefaultInAnimation();
		} else {
			def.createDefaultInAnimation(duration);
		}
		return def;
	}

	/**
	 * Takes the larger reported duration, with an absent side counting as -1. For example, from
	 * 300 and to absent gives 300, and both absent gives defaultDuration.
	 */
	public static long getTransitionDuration(ITransitionable from, ITransitionable to, long defaultDuration) {

		final long fromDuration = from != null ? from.getTransitionDuration() : -1;
		final long toDuration = to != null ? to.getTransitionDuration() : -1;

		final long longestDuration = Math.max(fromDuration, toDuration);

		return longestDuration >= 0 ? longestDuration : defaultDuration;
	}

	/**
	 * Overwrites the animation's duration, using its current duration as the fallback.
	 */
	public static void adjustDuration(ITransitionable from, ITransitionable to, Animation animation) {
		animation.setDuration(getTransitionDuration(from, to, animation.getDuration()));
	}

	@Override
	public void invoke(IContainerView view,
					   ITransitionEndListener transitionEndListener,
					   ITransitionDefinition def,
					   IModelPresenter<?> fromPresenter,
					   IModelPresenter<?> toPresenter) {

		if (isLogTrace()) logTrace("invoke - suspending old and preparing new view");

		// Stored fields are set after reset(), and parentView must come from a ContainerViewBridge
		// or the cast fails.
		reset();

		parentView = ((ContainerViewBridge) view).getViewGroup();

		this.transitionEndListener = transitionEndListener;
		this.transitionDef = (TransitionDefinitionAndroid) def;
		this.fromPresenter = fromPresenter;
		this.toPresenter = toPresenter;


		// A missing presenter counts as ready immediately. If both are missing, the second
		// synchronous call starts the transitions.
		if (fromPresenter != null) {
			fromPresenter.prepareTransitionFrom(this, def.getTransitionType());
		}
		else {
			onSuspendReady.run();
		}

		if (toPresenter != null) {
			toPresenter.prepareTransitionTo(this, def.getTransitionType(), def.getTransitionConf());
		}
		else {
			onPrepareReady.run();
		}
	}

	/**
	 * Only the current outgoing presenter can mark the outgoing side ready.
	 */
	@Override
	public void onSuspended(ITransitionable who) {

		if (who == fromPresenter)
			runAction(fromPresenter, who, onSuspendReady);
	}

	@Override
	public void onPrepared(ITransitionable who) {

		if (who == toPresenter)
			runAction(toPresenter, who, onPrepareReady);
	}

	/**
	 * Drops callbacks after clean(). Otherwise it runs the action on the main thread, posting it
	 * to the container's queue when called from another thread.
	 */
	public void runAction(ITransitionable master, ITransitionable who, Runnable action) {

		if (who != master || parentView == null)
			return;

		if (Thread.currentThread() == Looper.getMainLooper().getThread())
			action.run();
		else
			parentView.post(action);
	}

	/**
	 * Reports internal readiness to externalSync. When waitForExternalReady is set, it returns
	 * until onExternalReady has also fired, and resets both flags after running.
	 */
	public void runTransitions() {

		internalTransitionReady = true;

		if (externalSync != null) {
			externalSync.onTransitionReady(slaveModelId);
		}

		if (waitForExternalReady && (!internalTransitionReady || !externalTransitionReady)) {
			return;
		}

		runActualTransitions();

		externalTransitionReady = false;
		internalTransitionReady = false;
	}

	public final void runActualTransitions() {

		if (parentView == null)
			return;

		if (isLogTrace())
			logTrace("runTransitions");

		// Stamped before any branch, so every end path measures from here.
		animationStart = SystemClock.elapsedRealtime();

		if (fromPresenter != null)
			fromPresenter.beforeTransitionFrom(transitionDef.transitionType);

		if (toPresenter != null)
			toPresenter.beforeTransitionTo(transitionDef.transitionType);

		// The shelf check is made before the effects check; its result forces the fallback paths
		// below.
		boolean patchRequired = ShelfPatcher.isPatchRequired(parentView);

		// With effects off, nothing animates and the switch is immediate.
		if (!effectsEnabled) {
			offTransiitonInvoker.run();
			return;
		}

		// the incoming presenter can't run the requested transition itself
		if (toPresenter != null && (!toPresenter.canTransitTo(transitionDef.transitionType) || patchRequired)) {

			if (fromPresenter != null && (!fromPresenter.canTransitFrom(TransitionType.COMPLEX) || patchRequired)) {
				// neither side can animate: go through the background
				if (appContext.getVideoTransitionMode().equals(VideoTransitionMode.OFF) || transitionBackground == null) {
					PlatformImpl.convertView(fromPresenter.getView()).setAlpha(0.0f);
					parentView.post(offTransiitonInvoker);
				}
				else
					transitToBackground();
			}
			else if (fromPresenter == null) {
				// With nothing to cover, the new presenter is shown at once and the background
				// fade-out finds no view, so it ends immediately.
				transitFromBackground();
			}
			else {
				// fade the outgoing presenter out above the already shown incoming one
				fromPresenter.getView().bringToFront();
				// A default fade-out is used, and animationIn is cleared so the finish handler
				// expects one end.
				if (transitionDef.animationOut == null)
					transitionDef.animationOut = TransitionDefinitionAndroid.createDefaultAnimation_Out();
				transitionDef.animationIn = null;

				if (toPresenter != null) {
					IView v = toPresenter.getView();
					v.setAlpha(1.0f);
					v.setVisible(true);
					toPresenter.start();
					// The fade starts only after the incoming presenter signals it is ready to
					// start.
					toPresenter.waitBeforeStart(() -> runTransition(fromPresenter, (Animation) transitionDef.animationOut.getNativeAnimation()));
				}
				else
					runTransition(fromPresenter, (Animation) transitionDef.animationOut.getNativeAnimation());
			}
		}
		else {

			if (fromPresenter != null) {
				// If the old presenter cannot leave with this type, its out animation is skipped.
				if (!fromPresenter.canTransitFrom(transitionDef.transitionType))
					transitionDef.animationOut = null;

				if (transitionDef.animationOut != null)
					runTransition(fromPresenter, (Animation) transitionDef.animationOut.getNativeAnimation());
			}

			if (toPresenter != null && transitionDef.animationIn != null) {
				IView v = toPresenter.getView();
				v.setAlpha(1.0f);
				v.setVisible(true);
				runTransition(toPresenter, (Animation) transitionDef.animationIn.getNativeAnimation());
			} else if (fromPresenter == null || transitionDef.animationOut == null) {
				offTransiitonInvoker.run();
			}
		}
	}

	/**
	 * Uses full-size layout parameters unless the container needs the shelf patch.
	 */
	public final FrameLayout.LayoutParams setupBackgroundLayout() {
		if (!ShelfPatcher.isPatchRequired(parentView))
			return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		return ShelfPatcher.setupBackgroundLayout(parentView, backgroundView);
	}

	/**
	 * Adds the background view over the presenters, after the other children. It fades the view in
	 * over half the old presenter's duration, so 800 ms becomes 400 ms, then continues in
	 * transitFromBackground.
	 */
	public final void transitToBackground() {
		if(isRtDebugActive)rtLogAction("transitToBackground");

		backgroundView = new View(parentView.getContext());

		FrameLayout.LayoutParams lp = setupBackgroundLayout();
		backgroundView.setBackground(transitionBackground);

		parentView.addView(backgroundView, lp);

		if (fromPresenter != null) {
			Animation animation = (Animation) TransitionDefinitionAndroid.createDefaultAnimation_In().getNativeAnimation();
			adjustDuration(fromPresenter, null, animation);
			animation.setDuration(animation.getDuration() / 2);
			animation.setAnimationListener(toBgAnimationListener);
			backgroundView.startAnimation(animation);
		}
		else
			transitFromBackground();
	}

	/**
	 * Stops and destroys the old presenter while it is hidden, then shows the new one and posts
	 * the background fade-out once it is ready. With no incoming presenter, it removes the
	 * background and switches instantly.
	 */
	public final void transitFromBackground() {

		if (fromPresenter != null) {
			fromPresenter.stop();
			fromPresenter.destroy();
		}

		if (toPresenter != null) {
			if(isRtDebugActive)rtLogAction("transitFromBackground: start");

			View contentView = PlatformImpl.convertView(toPresenter.getView());
			contentView.setAlpha(1.0f);
			contentView.setVisibility(View.VISIBLE);
			toPresenter.start();
			toPresenter.waitBeforeStart(() -> toPresenter.getView().post(fromBgAnimationInvoker));
		} else {
			if (backgroundView != null) {
				parentView.removeView(backgroundView);
				backgroundView = null;
			}
			offTransiitonInvoker.run();
		}
	}

    /**
     * Attaches the shared finish handler and sizes the animation from both presenters before
     * starting it on the presenter's view.
     */
    public void runTransition(IModelPresenter<?> modelPresenter, Animation animation) {

		animation.setAnimationListener(aminationListener);
		adjustDuration(fromPresenter, toPresenter, animation);
		PlatformImpl.convertView(modelPresenter.getView()).startAnimation(animation);

	}

	/**
	 * Compares by identity with the wrapped native animation; a null wrapper never matches.
	 */
	public static boolean isSameAnimation(Animation a, IAnimation b) {

		if (b == null)
			return false;

		return a == b.getNativeAnimation();
	}

	/**
	 * If the internal side is already ready, the transitions run now and both flags are reset.
	 * Otherwise the flag waits for runTransitions.
	 */
	@Override
	public void onExternalReady() {

		externalTransitionReady = true;
		if (internalTransitionReady) {
			runActualTransitions();
			externalTransitionReady = false;
			internalTransitionReady = false;
		}
	}
}
