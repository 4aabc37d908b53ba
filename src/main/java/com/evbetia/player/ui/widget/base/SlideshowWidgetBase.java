/*
 * Plays a sequence of widget models one at a time inside one container, creating a widget for the
 * current item and handing the switch to the next item to a platform presenter transition. init
 * positions the shared item iterator, optionally at a stored resume index, and creates the first
 * widget. start builds the item background and transition and schedules the first switch. Each
 * switch runs through a weakly held invoker into playNextItem, which assigns the next item,
 * creates its widget and invokes the transition; onTransitionEnd then destroys the old widget,
 * starts the new one and schedules again. In clock sync mode switch times come from the play clock
 * rather than item durations, and as a slave the widget waits for startTransition instead of
 * scheduling itself.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.app.RtDebug;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.graphics.SolidFillData;
import com.evbetia.player.model.widget.SlideshowWidgetModel;
import com.evbetia.player.model.widget.base.IWidgetModelIterator;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.touch.TouchWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.IModelPresenter;
import com.evbetia.player.ui.transition.IPresenterTransition;
import com.evbetia.player.ui.transition.ITransitionDefinition;
import com.evbetia.player.ui.transition.ITransitionEndListener;
import com.evbetia.player.ui.transition.ITransitionMasterSlave;
import com.evbetia.player.ui.transition.ITransitionMasterSlaveSync;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IContainerDebugView;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IRegionView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.IWidget;
import com.evbetia.player.ui.widget.RootWidget;
import com.evbetia.player.ui.widget.VideoWidget;
import com.evbetia.player.ui.widget.touch.TouchWidget;
import com.evbetia.player.util.StringDateUtil;
import com.evbetia.player.util.ntp.ClockTime;

import java.lang.ref.WeakReference;

import org.apache.commons.lang3.StringUtils;

public abstract class SlideshowWidgetBase<Model extends WidgetModel<Model>> extends WidgetBase<Model> implements IScalable, IWidgetContainer, IWidgetChild, ITransitionMasterSlave {
  /**
   * Shared cursor over the items; initTouch walks it and resets it, so it must run before the
   * resume seek and the first assignNextItem.
   */
  protected IWidgetModelIterator itemIterator;
  IPresenterTransition itemTransition;
  /**
   * 0 turns the limit off; with a limit of N, once N items have been assigned the parent is asked
   * to switch slides.
   */
  int playCountLimit = 0;
  /**
   * Counts successful assignments; reset to 0 only when the parent accepts a slide switch.
   */
  int playedCount = 0;
  IWidget<?> currentWidget = null;
  WidgetModel<?> currentItem = null;
  TouchWidget touchWidget = null;
  TouchWidgetModel touchItem = null;
  Object itemBackground = null;
  boolean transitionsEnabled = true;
  /**
   * Set just before a transition is invoked and cleared in onTransitionEnd; while set, a suspend
   * request waits for the transition to end.
   */
  boolean transitionStarted = false;
  boolean isSkipIncompleteSlides = false;
  boolean isResumeSlideshow = false;
  boolean isClockSyncMode = false;
  private boolean isPausedState = false;
  /**
   * Key in the root model's volatile store for the resume index, e.g. widget id 7 gives
   * "ss.7.last".
   */
  String lastWidgetIndexKey;
  /**
   * Non-null while a suspension is pending; onTransitionEnd then suspends instead of starting the
   * new widget.
   */
  ITransitionable.OnSuspendListener pendingSuspendedListener;
  TransitionType pendingTransitionType;
  /**
   * Outgoing widget kept alive until its transition ends or the next destroyWidget or playNextItem
   * call destroys it.
   */
  IModelPresenter<?> pendingDestroy;

  /**
   * Resume allowed and no play count limit.
   */
  public void init(IWidgetModelIterator itemIterator) {
    init(itemIterator, true, 0);
  }

  /**
   * maxPlayCountWhenResuming both sets the play count limit and, when above 0, turns resume on
   * even if the store's resume setting is off.
   */
  public void init(IWidgetModelIterator itemIterator, boolean resumeAllowed, int maxPlayCountWhenResuming) {
    lastWidgetIndexKey = "ss." + getModel().getWidgetId() + ".last";
    this.itemIterator = itemIterator;
    this.playCountLimit = maxPlayCountWhenResuming;

    if (getModel() instanceof SlideshowWidgetModel) {
      isPausedState = ((SlideshowWidgetModel) getModel()).startInPausedState;
    }

    if (layoutScale.isNotInitialized()) {
      updateScale(super.getLayoutScale());
    }

    transitionsEnabled = appContext.getSharedStore().isSlideshowTransitionEnabled();
    initTouch();

    SharedStore sharedStore = appContext.getSharedStore();
    // In clock sync mode the position comes from the play clock, so skipping and resuming are both
    // turned off.
    if (!sharedStore.isClockSyncMode()) {
      isClockSyncMode = false;
      // Skip incomplete slides if enabled globally or by this widget
      isSkipIncompleteSlides = sharedStore.isSkipIncompleteSlides() || skipIncompleteSlides();
      // Resume slideshow feature
      isResumeSlideshow = resumeAllowed && (sharedStore.isResumeSlideshow() || maxPlayCountWhenResuming > 0);
      if (isResumeSlideshow) {
        // A stored index of 0, or no stored value, leaves the iterator where resetIndex put it.
        int lastIndex = getRoot().getModel().getVolatileStore().getInt(lastWidgetIndexKey, 0);
        if (lastIndex > 0) {
          this.itemIterator.seekToIndex(lastIndex);
        }
      }
    } else {
      isClockSyncMode = true;
      isSkipIncompleteSlides = false;
      isResumeSlideshow = false;
    }

    // When no item can be assigned no widget is created and startSlideshow retries after 3
    // seconds.
    if (assignNextItem()) {
      createCurrentWidget(currentItem);
    }
  }

  /**
   * The do-while calls next at least once, so a single-item list is still checked; the scan stops
   * at the first item with touch data or when isLastItem is true. The touch widget is created with
   * this widget's parent as its container and takes the current layout scale.
   */
  public void initTouch() {
    // If there's no touchable item, there's nothing to do
    boolean hasTouchItem = false;
    do {
      WidgetModel itemModel = itemIterator.next();
      if (itemModel != null && itemModel.touch != null) {
        hasTouchItem = true;
        break;
      }
    } while (!itemIterator.isLastItem());
    // Undo the scan's movement so later positioning starts from the reset index.
    itemIterator.resetIndex();
    if (!hasTouchItem) {
      return;
    }
    touchItem = new TouchWidgetModel(null, getModel(), null);
    touchWidget = (TouchWidget) ContainerWidget.createWidget(getPresenterView(), getParent(), touchItem, true);
    touchWidget.updateScale(layoutScale);
  }

  public void updateTouch() {
    if (touchItem == null) {
      return;
    }
    // Assumes currentItem is set; callers reach this after a widget has been created or a
    // transition has ended.
    touchItem.updateTouchData(currentItem.touch, currentWidget);
  }


  private void resetLayoutStat() {
    if (getPresenterView() instanceof IContainerDebugView) {
      ((IContainerDebugView) getPresenterView()).resetLayoutStat();
    }
  }

  @Override
  public IContainerView createPresenterView(IView view) {
    // Child views are drawn only inside this widget's bounds.
    setClipChildren(true);
    return super.createPresenterView(view);
  }

  @Override
  public void start() {
    // Runs only once per start; with a solid fill the slideshow starts at once, otherwise
    // startSlideshow is posted to the view's queue and runs after the current message.
    if (!isStarted()) {
      super.start();
      if (getModel().getBackgroundFill() instanceof SolidFillData) {
        startSlideshow();
      } else {
        getView().post(this::startSlideshow);
      }
    }
  }

  private void startSlideshow() {
    WidgetModel model = getModel();
    // The item background is only created when transitions are enabled; otherwise the transition
    // gets null and runs without effects.
    if (transitionsEnabled) {
      itemBackground = Platform.UI.createSlideshowItemBackground(getView(), model.left, model.top, model.width, model.height, model.getBackgroundFill(),
        getRoot().getView(), layoutScale.getRootScaleX(), layoutScale.getRootScaleY());
    } else {
      itemBackground = null;
    }
    itemTransition = Platform.UI.createPresenterTransition();
    itemTransition.setBackground(itemBackground);
    itemTransition.setEffectsEnabled(transitionsEnabled);
    if (currentWidget != null) {
      currentWidget.start();
      updateTouch();
      // While paused nothing is scheduled; resumeSlideshow schedules the first switch later.
      if (!isPausedState) {
        scheduleNextItem(0);
      }
    } else {
      if (isLogDebug()) {
        logDebug("playNextItem: no next item to play");
      }
      if (!isPausedState) {
        scheduleNextItemIn(3000);
      }
    }
  }

  @Override
  public void stop() {
    // Pending invokers are removed before the transition is dropped. The current and touch widgets
    // are destroyed even when the slideshow was never started.
    if (isStarted()) {
      clearSchedule();
      if (itemTransition != null) {
        itemTransition.reset();
      }
      itemTransition = null;
      currentItem = null;
      destroyItemBackground();
      super.stop();
    }
    destroyWidget(currentWidget);
    destroyWidget(touchWidget);
  }

  private void destroyItemBackground() {
    if (currentWidget != null) {
      // The background is detached from the current view before the platform destroys it.
      IView view = currentWidget.getView();
      if (view instanceof IRegionView) {
        ((IRegionView) view).setBackground(null);
      }
    }
    Platform.UI.destroyBackground(itemBackground);
    itemBackground = null;
  }

  /**
   * currentItem is set even when it is null or there is no presenter view, so a failed call leaves
   * the slideshow without a current item.
   */
  public void createCurrentWidget(WidgetModel<?> item) {
    currentItem = item;
    if (currentItem == null || getPresenterView() == null) {
      if (getPresenterView() != null) {
        if (isLogTrace()) {
          logTrace("playNextItem: no next item to play");
        }
      } else {
        logError("createCurrentWidget: no presenter was found");
      }
    } else {
      resetLayoutStat();
      // Each item is sized to the slideshow itself, not to its own model size.
      currentItem.width = getModel().width;
      currentItem.height = getModel().height;
      // currentWidget is replaced here, so a caller that still needs the outgoing widget must read
      // it first; in playNextItem the local previousWidget holds that outgoing widget.
      IWidget<?> nextWidget = currentWidget = ContainerWidget.createWidget(getPresenterView(), this, currentItem, false);
      if (isClockSyncMode && nextWidget instanceof VideoWidget) {
        long clockVideoDelay = appContext.getSharedStore().getClockVideoDelay();
        // Example: syncStartTime 10000, clock video delay 200 and adaptive latency offset 50 give
        // a target start time of 10150.
        long startTargetTime = (syncStartTime + clockVideoDelay);
        if (appContext.getSharedStore().isClockVideoDelayAdaptive()) {
          long adaptLatency = ((WidgetModel) nextWidget.getModel()).getLastSyncLatencyOffset();
          startTargetTime -= adaptLatency;
        }
        nextWidget.setStartTargetTime(startTargetTime);
      }

      IView childView = nextWidget.getView();
      // The shared item background is only given to a region view that has no background of its
      // own.
      if (childView instanceof IRegionView && itemBackground != null) {
        if (((IRegionView) childView).getBackground() == null) {
          ((IRegionView) childView).setBackground(itemBackground);
        }
      }
      childView.setDimensions(getModel().width, getModel().height);
      getPresenterView().addView(nextWidget.getView());
      // The new widget gets the slideshow's layout scale through updateChildrenScale.
      updateChildrenScale(layoutScale);
    }
  }

  public void destroyWidget(IModelPresenter<?> widget) {
    if (widget != null) {
      // Layout is suspended while the view is hidden, stopped and destroyed, and the finally block
      // resumes it even if stop or destroy throws.
      IContainerView presenterView = getPresenterView();
      presenterView.suspendLayout(true);
      try {
        if (isLogTrace()) {
          logTrace("destroying widget " + widget);
        }
        IView view = widget.getView();
        if (view != null) {
          view.setVisible(false);
          view.setAlpha(0f);
        }
        widget.stop();
        widget.destroy();
      } finally {
        presenterView.suspendLayout(false);
      }
    }
    // Any other pending widget is destroyed too, and pendingDestroy is cleared in every case,
    // including a null argument.
    if (pendingDestroy != null) {
      if (widget != pendingDestroy) {
        destroyWidget(pendingDestroy);
      }
    }
    pendingDestroy = null;
  }

  /**
   * Each invoker holds the slideshow only weakly, so a queued callback does not keep a released
   * slideshow alive; clearSchedule removes them by identity.
   */
  private Runnable nextPlayInvoker = new NextPlayInvoker(this);
  private Runnable previousPlayInvoker = new PreviousPlayInvoker(this);

  private void clearSchedule() {
    getPresenterView().removeCallbacks(nextPlayInvoker);
    getPresenterView().removeCallbacks(previousPlayInvoker);
  }

  public void scheduleNextItemIn(long delay) {
    // Clearing first leaves at most one pending next or previous callback.
    clearSchedule();
    // Slaves are driven through startTransition, so they never schedule themselves.
    if (isStarted() && !presenterState.isSuspended() && !isSlave() && !isPausedState) {
      if (delay != 0) {
        getPresenterView().postDelayed(nextPlayInvoker, delay);
      } else {
        // A zero delay runs the switch synchronously on the caller's thread.
        nextPlayInvoker.run();
      }
    }
  }

  /**
   * Resume  paused slideshow
   */
  public void resumeSlideshow() {
    // Resuming schedules the full duration of the current item, since 0 is passed as time already
    // elapsed.
    if (isPausedState) {
      isPausedState = false;
      if (isStarted() && !presenterState.isSuspended() && !isSlave()) {
        scheduleNextItem(0);
      }

    }
  }

  /**
   * Pause running slideshow
   */
  public void pauseSlideshow() {
    // A transition that is still running can end later and call scheduleNextItem, which
    // scheduleNextItemIn refuses while paused.
    isPausedState = true;
    clearSchedule();
  }

  public boolean isPausedState() {
    return isPausedState;
  }

  public void fireMasterSync(boolean previous) {
    // Lets the root coordinate slave slideshows that follow this one.
    if(getRoot()!=null) {
      getRoot().onMasterSync(this, previous);
    }
  }

  /**
   * Elapsed-real-time deadline; -1 means no pause. Example: now 5000 and timeout 2000 give 7000,
   * and each invoker run before then only re-checks after a second.
   */
  long pausedUntil = -1;
  public void pause(long timeout) {
    pausedUntil = Platform.INSTANCE.elapsedRealtime() + timeout;
  }

  public static class NextPlayInvoker implements Runnable {
    public WeakReference<SlideshowWidgetBase<?>> widgetRef;

    public NextPlayInvoker(SlideshowWidgetBase<?> widget) {
      this.widgetRef = new WeakReference<SlideshowWidgetBase<?>>(widget);
    }

    @Override
    public void run() {
      SlideshowWidgetBase<?> widget = widgetRef.get();
      if (widget != null) {
        // While paused, check again in a second
        if (Platform.INSTANCE.elapsedRealtime() < widget.pausedUntil) {
          // The switch is retried each second until pausedUntil passes.
          widget.scheduleNextItemIn(1000);
        } else {
          // We need to enforce playNextItem
          widget.fireMasterSync(false);
          // The root is notified before the switch, so slaves can be triggered for the same step.
          widget.playNextItem();
        }
      }
    }
  }

  public static class PreviousPlayInvoker implements Runnable {
    public WeakReference<SlideshowWidgetBase<?>> widgetRef;

    public PreviousPlayInvoker(SlideshowWidgetBase<?> widget) {
      this.widgetRef = new WeakReference<SlideshowWidgetBase<?>>(widget);
    }

    @Override
    public void run() {
      SlideshowWidgetBase<?> widget = widgetRef.get();
      // Unlike the next invoker, this one ignores pausedUntil.
      if (widget != null) {
        widget.fireMasterSync(true);
        // We need to enforce playNextItem
        widget.playNextItem(true);
      }
    }
  }

  /**
   * Play-clock start and finish of the current item in clock sync mode; a finish of 0 means the
   * iterator gave no sync time.
   */
  long syncStartTime;
  long syncFinishTime;

  /**
   * Schedule next item in duration (in ms) from now.
   * If in clock sync mode use synchronized duration.
   *
   * @param currentDurationAlreadyPassed Time elapsed from last currentDuration to now
   */
  public void scheduleNextItem(long currentDurationAlreadyPassed) {
    // Example: a 10000 ms item and 800 ms already passed give 10000 - 800 - 50 = 9150 ms.
    // Durations under 3000 are first raised to 3000.
    long duration;
    if (currentItem == null) {
      // It's not possible to calculate the duration
      duration = 3000;
    } else {
      if (isClockSyncMode && syncFinishTime > 0) {
        // Example: finish time 20000 and play clock 19500 give 500, which the check below raises
        // to 1000.
        duration = syncFinishTime - appContext.getPlayClock().getTime();
      } else {
        duration = itemIterator.currentDuration();
        if (duration < 3000) {
          logWarning("duration '" + duration + "' is less than 3s, setting to 3s");
          duration = 3000;
        }
        duration -= currentDurationAlreadyPassed;
        //we have to subtract 50ms from scheduled time
        duration -= 50;
      }
    }

    // Applies to both modes, so no switch is ever scheduled less than 1 second ahead.
    if (duration < 1000) {
      //never schedule sooner than 1 sec
      logWarning("actual duration '" + duration + "' is less than 1s, setting to 1s, slideshow item " + itemIterator.getCurrentIndex());
      duration = 1000;
    }
    scheduleNextItemIn(duration);
  }

  public long getClockRefTime() {
    return appContext.getSharedStore().getClockRefTime();
  }

  public WidgetModel<?> nextItem(boolean reverse) {
    if (reverse) {
      return itemIterator.previous();
    } else {
      return itemIterator.next();
    }
  }

  public final boolean assignNextItem() {
    return assignNextItem(false);
  }


  private String getTraceLabel() {
    String label = "Slideshow" + getModel().getWidgetId();
    if (StringUtils.isNotBlank(getModel().name)) {
      label = getModel().name;
    }
    return label;
  }


  public boolean assignNextItem(boolean reverse) {
    // seekToSync positions the iterator from the clock reference time and the current play-clock
    // time, and returns the finish time of the slot it lands on.
    if (isClockSyncMode) {
      if (isLogTrace()) {
        logTrace("[NTP] " + getTraceLabel() + " seekToSync");
      }
      Long syncFinishTimeValue = itemIterator.seekToSync(getClockRefTime(), appContext.getPlayClock().getTime(), RtDebug.isActive(this));
      syncFinishTime = syncFinishTimeValue != null ? syncFinishTimeValue.longValue() : 0;
    }

    // Saved so the skip search and the play count limit can return to this index.
    int lastItemIndex = itemIterator.getCurrentIndex();

    WidgetModel<?> itemModel = nextItem(reverse);

    if (isClockSyncMode && syncFinishTime != 0) {
      // Example: finish 60000 and a 15000 ms item give syncStartTime 45000, which
      // createCurrentWidget uses for video start targets.
      syncStartTime = syncFinishTime - itemIterator.currentDuration();
      if (RtDebug.isActive(this)) {
        RtDebug.setAction(
          this,
          "[NTP] " + getTraceLabel() + " next item " +
            " dur=" + itemIterator.currentDuration() +
            " idx=" + itemIterator.getCurrentIndex() +
            "  syncStartTime=" + StringDateUtil.formatTime(syncStartTime) +
            " (N" + ClockTime.formatLogTime(syncStartTime) + ")" +
            "  syncFinishTime=" + StringDateUtil.formatTime(syncFinishTime) +
            " (N" + ClockTime.formatLogTime(syncFinishTime) + ")"
        );
      }
    } else if (isClockSyncMode) {
      logWarning("[NTP]  " + getTraceLabel() + " no sync finish time, empty list?");
    }

    // Returns false when the iterator has no item, when no loaded item is found, or when the play
    // count limit hands over to the parent.
    if (itemModel == null) {
      return false;
    }

    if (isSkipIncompleteSlides) {
      itemModel = performSkipIncompleteSlides(itemModel, lastItemIndex);
      if (itemModel == null) {
        return false;
      }
    }

    currentItem = itemModel;

    // The index is stored before the play count check, so a handed-over item is still recorded for
    // resume.
    if (isResumeSlideshow) {
      getRoot().getModel().getVolatileStore().putInt(lastWidgetIndexKey, itemIterator.getCurrentIndex());
    }
    /*
     * If a play count limit is set and has been reached, let the parent switch to its next slide
     * and rewind the iterator to the previous item
     */
    if (playCountLimit > 0 && playedCount >= playCountLimit) {
      if (!isClockSyncMode) {
        IWidgetContainer parent = getParent();
        if (parent != null) {
          if (parent.switchToNextSlide()) {
            itemIterator.seekToIndex(lastItemIndex);
            playedCount = 0;
            return false;
          }
        }
      }
    }
    playedCount++;
    return true;
  }

  /**
   * Walks forward until a loaded item is found, the iterator has no next item, the index is back
   * at lastItemIndex, or index 0 is reached a second time. It moves the iterator and returns the
   * last item examined, or null when that item is not loaded.
   */
  private WidgetModel<?> performSkipIncompleteSlides(WidgetModel<?> itemModel, int lastItemIndex) {
    // Guards against an endless walk when the iterator wraps to 0 without reaching lastItemIndex.
    boolean listLoopComplete = false;
    if (!itemModel.isCompletelyLoaded()) {
      do {
        // An item that is already loaded or the end of the list stops the walk before the iterator
        // moves.
        if (itemModel.isCompletelyLoaded() || !itemIterator.hasNext()) {
          break;
        }

        itemModel = itemIterator.next();
        if (itemModel.isCompletelyLoaded()) {
          break;
        }

        // stop when the list start is reached a second time
        if (itemIterator.getCurrentIndex() == 0) {
          // The first arrival at index 0 is allowed; a second one ends the search.
          if (listLoopComplete) {
            break;
          }
          listLoopComplete = true;
        }
      } while (itemIterator.getCurrentIndex() != lastItemIndex);
    }
    // Example: with lastItemIndex 2, item 3 unloaded and item 4 loaded, the walk returns item 4
    // and leaves the iterator there.
    if (!itemModel.isCompletelyLoaded()) {
      return null;
    }
    return itemModel;
  }

  /**
   * Replaced in init by the parent's scale when it reports isNotInitialized.
   */
  private LayoutScale layoutScale = LayoutScale.noScale();

  @Override
  public void updateScale(LayoutScale layoutScale) {
    // Stored so widgets created later get the same scale in createCurrentWidget.
    this.layoutScale = layoutScale;
    updateChildrenScale(layoutScale);
    if (touchWidget != null) {
      touchWidget.updateScale(layoutScale);
    }
  }

  @Override
  public LayoutScale getLayoutScale() {
    return layoutScale;
  }

  private void updateChildrenScale(LayoutScale layoutScale) {
    if (currentWidget instanceof IScalable) {
      ((IScalable) currentWidget).updateScale(layoutScale);
    }
  }

  public final void playNextItem() {
    playNextItem(false);
  }

  /**
   * Example: an auto duration of 5000 re-checks in 5 seconds and this runs again; Long.MAX_VALUE
   * schedules no callback at all, and 0 lets the normal switch go ahead.
   */
  private boolean checkExtendAutoduration(IWidget<?> currentWidget) {
    long autoDuration = currentWidget != null ? currentWidget.getAutoDuration() : 0;
    if (autoDuration > 0) {
      clearSchedule();
      if (autoDuration != Long.MAX_VALUE) {
        if (isLogDebug()) {
          logDebug("item auto duration: item switch extended to " + autoDuration);
        }
        scheduleNextItemIn(autoDuration);
      } else {
        if (isLogDebug()) {
          logDebug("item auto duration: item switch extended until explicit trigger");
        }
      }
      return true;
    }
    return false;
  }

  @Override
  public long getAutoDuration() {
    long autoDuration = 0;

    // return the current item's auto duration if extended
    if (currentWidget != null) {
      // A positive child auto duration takes precedence, so containers see the child's extension.
      autoDuration = currentWidget.getAutoDuration();
      if (autoDuration > 0) {
        return autoDuration;
      }
    }
    // otherwise fall back to the widget's own auto duration
    return super.getAutoDuration();
  }

  private void destroyCurrentWidgetIfSkipReason() {
    // Requires currentItem to be non-null; playNextItem checks this first.
    String skipReason = currentItem.getCreativeSkipReason();
    if (!StringUtils.isEmpty(skipReason)){
      logDebug("destroying current item. skipReason : " + skipReason);
      // With a skip reason the widget is destroyed and the slideshow shows nothing until the next
      // successful switch.
      destroyWidget(currentWidget);
      currentWidget = null;
      currentItem = null;
    } else {
      logDebug("playNextItem: no next item to assign. Continue with current item");
    }
  }

  public void playNextItem(boolean reverse) {
    // A reverse step bypasses the auto duration check, so stepping back is never held by the
    // current item.
    if (reverse || !checkExtendAutoduration(currentWidget)) {
      if (isStarted() && getPresenterView() != null && !presenterState.isSuspended()) {
        // Relies on startSlideshow having set itemTransition.
        if (!assignNextItem(reverse)) {
          if (currentItem != null) {
            destroyCurrentWidgetIfSkipReason();
          } else {
            logDebug("playNextItem: no next item to assign");
          }
          // Reports readiness even on failure, so the master-slave group waiting on this model id
          // is released.
          if (itemTransition.getExternalSync() != null && StringUtils.isNotBlank(getModelId())) {
            itemTransition.getExternalSync().onTransitionReady(getModelId());
          }
          // A failed switch is retried after half a second.
          scheduleNextItemIn(500);
        } else {


          if (isLogDebug()) {
            logDebug("playNextItem: creating next presenter");
          }
          // Read before createCurrentWidget replaces currentWidget.
          IWidget<?> previousWidget = currentWidget;
          createCurrentWidget(currentItem);
          // The new widget starts fully transparent and the transition makes it visible.
          this.currentWidget.getView().setAlpha(0);

          if (isLogDebug()) {
            logDebug("playNextItem: starting transition");
          }
          // An earlier outgoing widget whose transition never ended is destroyed now; the same
          // widget is skipped so it is not destroyed twice.
          if (pendingDestroy != null) {
            if (pendingDestroy != previousWidget) {
              destroyWidget(pendingDestroy);
            }
          }
          pendingDestroy = previousWidget;
          transitionStarted = true;
          if (RtDebug.isActive(this)) {
            RtDebug.setAction(this, "invoking transition");
          }
          ITransitionDefinition transitionDefinition = getTransitionDefinition(itemTransition, previousWidget, this.currentWidget);
          // The transition reports back through transitionEndListener to onTransitionEnd.
          itemTransition.invoke(getPresenterView(), transitionEndListener, transitionDefinition, previousWidget, this.currentWidget);
        }
      } else if (isLogTrace()) {
        logTrace("playNextItem: slideshow is not running, skip");
      }
    }
  }


  public ITransitionDefinition getTransitionDefinition(IPresenterTransition presenterTransition, IWidget<?> oldWidget, IWidget<?> newWidget) {
    // Every pair of items gets the 800 ms default definition unless a subclass overrides this.
    return presenterTransition.createDefaultDefinition(800);
  }


  /**
   * Forwards to the instance method, so subclasses overriding onTransitionEnd are used.
   */
  protected ITransitionEndListener transitionEndListener = new ITransitionEndListener() {
    @Override
    public void onTransitionEnd(IModelPresenter<?> oldWidget, IModelPresenter<?> newWidget, long duration, boolean ignoreStart) {
      SlideshowWidgetBase.this.onTransitionEnd(oldWidget, newWidget, duration, ignoreStart);
    }
  };

  public void onTransitionEnd(IModelPresenter<?> oldWidget, IModelPresenter<?> newWidget, long duration, boolean ignoreStart) {
    // Clearing this first lets a later prepareTransitionFrom suspend at once.
    transitionStarted = false;

    if (pendingSuspendedListener == null) {
      // Destroying the old widget also clears pendingDestroy, which playNextItem set to this same
      // widget.
      if (oldWidget != null) {
        if (isLogTrace()) {
          logTrace("onAnimationEnd - hide old view");
        }
        destroyWidget(oldWidget);
      }
      if (isStarted()) {
        if (isLogDebug()) {
          logDebug("onAnimationEnd - starting next presenter");
        }
        // With ignoreStart the transition has already started the new widget, so it is not started
        // here. duration, the time the transition took, is subtracted from its scheduled duration.
        if (!ignoreStart) {
          newWidget.start();
        }
        // Example: an 800 ms transition on a 10000 ms item schedules the next switch in 10000 -
        // 800 - 50 = 9150 ms.
        scheduleNextItem(duration);
      } else {
        logError("onTransitionEnd: slideshow is not started!");
      }
    } else {
      logTrace("onTransitionEnd: slideshow is suspending");
      // The new widget is left unstarted; suspend reports to the pending listener.
      suspend();
    }
    updateTouch();
  }

  @Override
  public void setParent(IWidgetContainer parent) {
    // The current widget and touch widget are re-parented to this slideshow each time its own
    // parent changes.
    super.setParent(parent);
    if (currentWidget instanceof IWidgetChild) {
      ((IWidgetChild) currentWidget).setParent(this);
    }
    if (touchWidget != null) {
      touchWidget.setParent(this);
    }
  }

  @Override
  public void prepareTransitionTo(final ITransitionable.OnPrepareListener preparedListener, TransitionType type, TransitionConf transition) {
    // The current widget is always prepared with COVER, whatever type was asked for, and this
    // slideshow is reported as the prepared source. The cast assumes every item widget is
    // ITransitionable.
    if (currentWidget != null) {
      ((ITransitionable) currentWidget).prepareTransitionTo(new ITransitionable.OnPrepareListener() {
        @Override
        public void onPrepared(ITransitionable source) {
          preparedListener.onPrepared(SlideshowWidgetBase.this);
        }
      }, TransitionType.COVER, transition);
    } else {
      super.prepareTransitionTo(preparedListener, type, transition);
    }
  }

  @Override
  public void prepareTransitionFrom(ITransitionable.OnSuspendListener suspendedListener, TransitionType type) {
    // Marking the state suspended stops scheduleNextItemIn and playNextItem from switching items.
    this.pendingSuspendedListener = suspendedListener;
    this.pendingTransitionType = type;
    presenterState.setSuspended(true);
    // During a running transition suspension is deferred to onTransitionEnd.
    if (!transitionStarted) {
      suspend();
    }
  }

  private void suspend() {
    // Requires pendingSuspendedListener to be set; both pending fields are cleared after the
    // listener is told.
    if (currentWidget != null) {
      ((ITransitionable) currentWidget).prepareTransitionFrom(new ITransitionable.OnSuspendListener() {
        @Override
        public void onSuspended(ITransitionable source) {
          pendingSuspendedListener.onSuspended(SlideshowWidgetBase.this);
          pendingSuspendedListener = null;
          pendingTransitionType = null;
        }
      }, pendingTransitionType);
    } else {
      pendingSuspendedListener.onSuspended(SlideshowWidgetBase.this);
      pendingSuspendedListener = null;
      pendingTransitionType = null;
    }
  }

  @Override
  public void beforeTransitionTo(TransitionType type) {
    // Transition hooks only reach the current item widget; without one they do nothing.
    if (currentWidget != null) {
      ((ITransitionable) currentWidget).beforeTransitionTo(type);
    }
  }

  @Override
  public void beforeTransitionFrom(TransitionType type) {
    if (currentWidget != null) {
      ((ITransitionable) currentWidget).beforeTransitionFrom(type);
    }
  }

  @Override
  public boolean canTransitTo(TransitionType type) {
    // With no current widget every transition type is allowed.
    if (currentWidget != null) {
      return ((ITransitionable) currentWidget).canTransitTo(type);
    }
    return true;
  }

  @Override
  public boolean canTransitFrom(TransitionType type) {
    if (currentWidget != null) {
      return ((ITransitionable) currentWidget).canTransitFrom(type);
    }
    return true;
  }

  @Override
  public String getMasterId() {
    return getModel().getMasterId();
  }

  @Override
  public String getModelId() {
    return getModel().getModelId();
  }

  @Override
  public boolean isSlave() {
    // Any non-blank master id makes this widget a slave.
    return StringUtils.isNotBlank(getMasterId());
  }

  @Override
  public void update(ModelUpdateInfo<? extends Model> updateInfo) {
    super.update(updateInfo);
    // Registration only happens when the direct parent is the root widget.
    if (getParent() instanceof RootWidget) {
      if (StringUtils.isNotBlank(getMasterId())) {
        ((RootWidget) getParent()).registerAsSlave(this);
      }
    }
  }

  @Override
  public void onExternalReady() {
    // Requires startSlideshow to have created itemTransition.
    itemTransition.onExternalReady();
  }

  @Override
  public void startTransition(ITransitionMasterSlaveSync sync, boolean reverse) {
    // The sync is stored on the transition for this model id; a slave then switches synchronously
    // through its invoker, while a master only stores the sync.
    itemTransition.setExternalSync(sync, getModelId());
    if (isSlave()) {
      if (reverse) {
        previousPlayInvoker.run();
      } else {
        nextPlayInvoker.run();
      }
    }
  }

  @Override
  public IPresenterTransition getTransition() {
    return itemTransition;
  }

  public WidgetModel<?> getCurrentItem() {
    return currentItem;
  }

  public IWidget<?> getCurrentWidget() {
    return currentWidget;
  }

  /**
   * Advance immediately to the next item
   */

  @Override
  public boolean switchToNextSlide() {
    // Cancels the pending switch and moves on at once; returning true tells a child slideshow that
    // its handover was accepted.
    clearSchedule();
    playNextItem();
    return true;
  }

  // Subclasses may override this to disable skipping incomplete slides
  public boolean skipIncompleteSlides() {
    // Only read outside clock sync mode and ORed with the store's setting, so returning false
    // turns skipping off only when the store's setting is off as well.
    return true;
  }

}
