/*
 * Runs a slideshow inside one presenter view. A self-rescheduling task asks the model iterator for
 * the next item and keeps it on screen for the item's duration. When the item changes, the old
 * widget fades out and is destroyed, and the new widget is built, scaled, started and faded in.
 * The order of calls must be init once, then start, then stop. Stop cancels the pending task and
 * destroys both the current widget and any widget still waiting to fade out.
 */
package com.evbetia.player.ui.widget.base;

import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.evbetia.player.app.conf.ConfManager;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.widget.base.IWidgetModelIterator;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.ui.widget.IWidget;
import com.evbetia.player.ui.widget.RootWidget;

import java.lang.ref.WeakReference;

/**
 * Implements slideshow.
 * Displays its parent items and tracks its duration to switch main items.
 * Each slideshow item could contain other items + nested slideshow.
 *
 */
public class SlideshowSwitcher extends Loggable implements IScalable, IWidgetChild, IWidgetContainer {
	ViewGroup presenterView;
	IWidgetModelIterator itemIterator;

	/**
	 * Holds the switcher only weakly, so a callback still posted on the view does not keep a
	 * discarded switcher alive.
	 */
	private static class SwitchItemTask implements Runnable {
		WeakReference<SlideshowSwitcher> widgetRef;

		public SwitchItemTask(SlideshowSwitcher switcher) {
			this.widgetRef = new WeakReference<SlideshowSwitcher>(switcher);
		}

		@Override
		public void run() {
			SlideshowSwitcher slider = null;
			if (widgetRef != null) {
				slider = widgetRef.get();
			}
			if (slider != null) {
				try
				{
					slider.playNextItem();
					// Uses the duration of whichever item is current after the switch, whether it
					// changed or not.
					long duration = slider.itemIterator.currentDuration();
					// 3 second minimal duration for single item
					if (duration < 3000) {
						duration = 3000;
					}
					slider.getPresenterView().postDelayed(this, duration);
				} catch (Exception ex) {
					ConfManager.logger().error(this, "error switching slideshow item", ex);
				}
			} else {
				if (ConfManager.logger().isTrace(SlideshowSwitcher.class)) {
					ConfManager.logger().trace(SlideshowSwitcher.class, "switch task: switched gone");
				}
			}
		}
		

		/**
		 * Removes any pending run and clears the reference, so a copy of this task already queued
		 * does nothing.
		 */
		public void reset() {
			if(widgetRef != null) {
				final SlideshowSwitcher switcher = widgetRef.get();
				if (switcher != null && switcher.getPresenterView() != null) {
					switcher.getPresenterView().removeCallbacks(this);
				}
				widgetRef.clear();
			}
			widgetRef = null;
		}
		
	}
	
	/**
	 * Keeps at most one widget waiting for the fade-out to end, and destroys it from
	 * onAnimationEnd.
	 */
	private class WidgetDestructor implements Animation.AnimationListener{
		IWidget<?> widget;

		@Override
		public void onAnimationStart(Animation animation) {
			// nothing
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// fade out finished, stop and destroy the stored widget
			destroyPending();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// nothing
		}
		
		/**
		 * A widget that was already stored is destroyed right away, so two pending widgets are
		 * never kept.
		 */
		public void destroyOnFadeOut(IWidget<?> widgetToDestroy) {
			if (widgetToDestroy != null) {
				// destroy a previously stored widget right now
				destroyPending();
			}
			widget = widgetToDestroy;
		}

		/**
		 * The field is cleared before destroyWidget runs. A nested onAnimationEnd, fired when
		 * destroyWidget cancels fadeOut, then finds nothing to destroy a second time.
		 */
		public void destroyPending() {
			IWidget<?> pending = widget;
			widget = null;
			destroyWidget(pending);
		}
	}
	
	WidgetDestructor widgetDestructor;

	IWidget<?> currentWidget = null;
	WidgetModel<?> currentItem = null;
	SwitchItemTask switchTask;
	private boolean _isStarted = false;
	
	float rootScaleX = 1.0f;
	float rootScaleY = 1.0f;
	
	IWidgetContainer parent;
	
	Animation fadeIn;
	Animation fadeOut;

	public SlideshowSwitcher() {
		fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setDuration(1000);

		fadeOut = new AlphaAnimation(1, 1);
		fadeOut.setDuration(800);
		
		widgetDestructor = new WidgetDestructor();
		fadeOut.setAnimationListener(widgetDestructor );
	}

	/**
	 * @param presenterView presenterView to use for widgets
	 */
	public void init(ViewGroup presenterView, IWidgetModelIterator modelIterator) {
		// Fails on a second call, so the view and the iterator are set only once.
		if (this.presenterView != null) {
			throw new RuntimeException("already initialized");
		}
		this.presenterView = presenterView;
		this.itemIterator = modelIterator;
	}

	public ViewGroup getPresenterView() {
		return presenterView;
	}
	
	/**
	 * Switcher doesn't listen presenterView hierarchy. Use stop to reset slider.
	 * Starts task that initialize and switches next items.
	 */
	public void start() {
		if (_isStarted == false) {
			if (isLogDebug()) {
				logDebug("start");
			}
			// A fresh task is needed because stop resets the old task and breaks its link to this
			// switcher.
			switchTask = new SwitchItemTask(this);
			fadeOut.reset();
			fadeIn.reset();
			// The first switch is posted without delay, and later switches reschedule themselves.
			getPresenterView().post(switchTask);
			_isStarted = true;
		}
	}
	
	public void stop() {
		if (_isStarted) {
			if (isLogDebug()) {
				logDebug("stop");
			}
			// The task is cancelled first so no switch can run while the widgets are being torn
			// down.
			switchTask.reset();
			widgetDestructor.destroyPending();
			destroyCurrentWidget();
			fadeOut.cancel();
			fadeIn.cancel();
			_isStarted = false;
		}
	}
	
	/**
	 * Gets and plays next item if it is different compared to playing.
	 */
	protected boolean playNextItem() {
		WidgetModel<?> nextItem = itemIterator.next();
		boolean itemChanged = false;
		
		// Compares by reference, so an equal but separate model object still counts as a change.
		if (nextItem != currentItem) {
			itemChanged = true;
			if (currentWidget != null) {
				// stop and destroy previous item
				if (isLogTrace()) {
					logTrace("playNextItem: destroying previous item");
				}
				widgetDestructor.destroyOnFadeOut(this.currentWidget);
				// The fade-out starts 1200 ms from now, and its listener then destroys the stored
				// widget.
				fadeOut.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 1200);
				if (currentWidget.getView() != null) {
					currentWidget.getView().startAnimation(fadeOut);
				} else {
					// Without a view no animation can fire the listener. The stored reference is
					// cleared and the widget is destroyed at once, so it is not destroyed twice.
					widgetDestructor.widget = null;
					destroyCurrentWidget();
				}
			} 
			currentItem = nextItem;
			if (currentItem != null) {
				currentWidget = ContainerWidget.createWidget(getPresenterView(), this, currentItem);
				// A value of -1 is MATCH_PARENT, so the new widget fills the presenter view.
				currentWidget.getView().getLayoutParams().width = -1;
				currentWidget.getView().getLayoutParams().height = -1;
				// Applies the last scale received to the new widget.
				updateScale(rootScaleX, rootScaleY);
								
				currentWidget.start();
				// The fade-in is delayed 800 ms from now.
				fadeIn.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 800);
				currentWidget.getView().startAnimation(fadeIn);
				if (isLogTrace()) 
					logTrace("playNextItem: started next item " + currentItem + " " + currentItem.getDisplayName() + "->" 
							+ currentWidget.getClass().getSimpleName());
			} else if (isLogTrace()) {
				logTrace("playNextItem: no next item to play");
			}
		} else if (isLogTrace()) {
			logTrace("playNextItem: next item wasn't changed");
		}
		return itemChanged;
		
	}

	private void clearCurrentItem() {
		currentItem = null;
		currentWidget = null;
	}
	
	/**
	 * Cancels fadeOut around the destroy and resets it afterwards, so the shared animation can be
	 * used again.
	 */
	protected void destroyCurrentWidget() {
		if (currentWidget != null) {
			fadeOut.cancel();
			destroyWidget(currentWidget);
			fadeOut.reset();
		}
		clearCurrentItem();
	}

	protected void destroyWidget(IWidget<?> widget) {
		if (widget != null) {
			if (isLogTrace()) 
				logTrace("destroying widget " + widget);
			// The animation is cancelled before the view is removed and reset afterwards, so it is
			// ready for the next switch.
			fadeOut.cancel();
			widget.stop();
			getPresenterView().removeView(widget.getView());
			widget.destroy();
			fadeOut.reset();
		}
	}

	@Override
	public void updateScale(float scaleX, float scaleY) {
		this.rootScaleX = scaleX;
		this.rootScaleY = scaleY;
		// The scale is stored even when no widget is scalable, so a widget created later picks it
		// up.
		if (currentWidget instanceof IScalable) {
			((IScalable)currentWidget).updateScale(scaleX, scaleY);
		}
	}

	@Override
	public RootWidget getRoot() {
		return (parent != null) ? parent.getRoot() : null;
	}

	@Override
	public void setParent(IWidgetContainer parent) {
		this.parent = parent;
		// The current child is attached to this switcher, not to the new parent, so getRoot calls
		// still pass through here.
		if (currentWidget instanceof IWidgetChild) {
			((IWidgetChild)currentWidget).setParent(this);
		}
	}
}
