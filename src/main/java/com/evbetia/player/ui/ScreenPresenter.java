/*
 * Plays a screen model's playlists one item at a time. A PlaylistRotator picks each item, and each
 * item gets its own PlaylistItemPresenter, whose view is added invisibly to the presenter view and
 * brought in by an IPresenterTransition. The cycle runs scheduleNextItemIn, which posts
 * nextPlayInvoker, then playNextItem, which calls assignNextItem (getNextItem, then onNextItem for
 * listener vetoes), builds the presenter and starts the transition; onTransitionEnd destroys the
 * old presenter, starts the new one and schedules the next switch. currentItem, currentPresenter,
 * pendingUpdate and currentTransition are shared by all these steps, and currentTransition refuses
 * new switches while one is running. Triggers, schedules and skips are posted to the view's queue
 * and enter through displayOutOfBandCreative or playNextItem; model updates are applied at once,
 * at transition end, or at round end.
 */
package com.evbetia.player.ui;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.event.PlaylistItemTrigger;
import com.evbetia.player.app.report.ImpressionData;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.PlaylistItemRotator;
import com.evbetia.player.model.PlaylistRotator;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.item.VideoItem;
import com.evbetia.player.model.item.schedule.IPlaylistItemScheduler;
import com.evbetia.player.model.item.schedule.PlaylistItemsTimerScheduler;
import com.evbetia.player.model.item.schedule.models.Schedule;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.item.ErrorItemPresenter;
import com.evbetia.player.ui.item.PlaylistItemPresenter;
import com.evbetia.player.ui.transition.IPresenterTransition;
import com.evbetia.player.ui.transition.ITransitionDefinition;
import com.evbetia.player.ui.transition.ITransitionEndListener;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.view.IRegionView;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.util.IListener;
import com.evbetia.player.util.Objects;
import com.evbetia.player.util.Strings;

import java.util.ArrayList;
import java.util.List;

import kotlin.Lazy;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.koin.java.KoinJavaComponent;

/**
 * ScreenPresenter plays the items of the screen's playlists one after another, switching them with transitions
 */
public class ScreenPresenter extends ModelPresenterBase<ScreenModel>
        implements IPlaylistPresenter, IStartStopSchedule, ISizeable {
	/**
	 * Presenter of the item on screen; playNextItem replaces it before the transition starts, so
	 * during a transition it is already the incoming presenter.
	 */
	PlaylistItemPresenter<? extends PlaylistItem<?>> currentPresenter = null;
	/**
	 * Item chosen by assignNextItem; stop, suspend, or having no playable next item reset it to
	 * null.
	 */
	PlaylistItem<?> currentItem = null;
	IPresenterTransition itemTransition;
    /**
     * Set when a loaded model arrives during play but has not been applied; updateFromModel clears
     * it, and while it is set further loads are ignored.
     */
    boolean pendingUpdate = false;
	List<OnPlaylistFinishListener> onPlaylistFinishListeners;
	List<IPlayListener> playListeners;
	PlaylistRotator playlistRotator;
	private final Lazy<EventsHandler> eventsHandler = KoinJavaComponent.inject(EventsHandler.class);
	int width = 0;
	int height = 0;
	/**
	 * Last delay given to scheduleNextItemIn, read by resetNextItemCountdown; -1 until the first
	 * schedule.
	 */
	long lastScheduleNextItemDelay = -1;
	/**
	 * False until the first LOAD_COMPLETE update, so the first load always takes the full rebuild
	 * path in updateItemView.
	 */
	boolean wasLoaded = false;
	boolean isSuspended = false;
    /**
     * Kept in a field so that start and stop add and remove the same listener instance.
     */
    private final IListener<PlaylistItem<?>, String> onSkipItem = this::onSkipItemHandler;
	/**
	 * A single instance, so clearSchedule can cancel it with removeCallbacks; fromEvent false lets
	 * the current presenter's auto duration extend the item.
	 */
	private final Runnable nextPlayInvoker = () -> playNextItem(false);
	/**
	 * Posted 50 ms before nextPlayInvoker for delays over 1 s, so the outgoing presenter gets
	 * onFinish before the switch.
	 */
	private Runnable onFinishInvoker = () -> {
		if (currentPresenter != null) {
			currentPresenter.onFinish();
		}
	};
	/**
	 * Stops the "no next item" debug line from repeating on every 10 s retry until an item plays
	 * again.
	 */
	boolean noNextItemLogged = false;
	protected final ITransitionEndListener transitionEndListener = this::onTransitionEnd;
	final IAppContext appContext;
	final ScreenPlayerPresenter playerPresenter;
	/**
	 * Read once from env conf, -1 when absent; a positive value replaces the computed delay in
	 * scheduleNextItem.
	 */
	final long overrideDuration;
	/**
	 * Negative means no override; otherwise it caps the duration of trigger transitions and is the
	 * duration of ordinary ones.
	 */
	final long overrideTransitionDuration;
    private final boolean updateOnlyAfterRoundFinish;
    boolean resetNextItemCountdown;
    private final IPlaylistItemScheduler scheduler;
    /**
     * Records whether a transition is running and which presenter it leaves; scheduleNextItemIn,
     * assignNextItem and playNextItem check it to avoid overlapping switches.
     */
    ScreenPresenterTransition currentTransition;

	@Override
	public void onStartSchedule(@NotNull PlaylistItemTrigger trigger, @NotNull Schedule schedule) {
		// Posted to the view's queue so the trigger is handled on the same thread as the rest of
		// the playback state.
		getView().post(() -> displayOutOfBandCreative(trigger));
	}

	@Override
	public void onStopSchedule(@NotNull PlaylistItem<?> playlistItem, @NotNull Schedule schedule) {
		getView().post(() -> {
			// Creative keys are compared, not instances, so a stopped schedule still matches a
			// reloaded copy of the item on screen; when it matches, the item is replaced after 100
			// ms.
			if (currentItem != null && currentItem.getCreativeKey().equals(playlistItem.getCreativeKey())) {
				scheduleNextItemIn(100);
			}
		});

	}

	@Override
	public void setSize(int width, int height) {
		// The size is stored even with no presenter, so playNextItem can size each new presenter
		// at creation.
		if (width != this.width || height != this.height) {
			this.width = width;
			this.height = height;
			if (currentPresenter instanceof ISizeable) {
				((ISizeable) currentPresenter).setSize(width, height);
			}
		}
	}

	/**
	 * Several listeners may be registered; each one is always called, and a single false result
	 * vetoes the loop or the switch.
	 */
	public interface OnPlaylistFinishListener {
		/**
		 * @return if false, the playlist will not be looped
		 */
		boolean onPlaylistFinish(ScreenPresenter sender);

		/**
		 * @return if false, will not transition to next item
		 */
		boolean onPlaylistItemFinish(ScreenPresenter sender);
	}

	/**
	 * Configuration is read once here, so later changes to these settings take effect only in a
	 * new presenter.
	 */
	public ScreenPresenter(ScreenPlayerPresenter playerPresenter) {
		super();
		this.appContext = AppContext.getInstance();
		this.playerPresenter = playerPresenter;
		this.overrideDuration = appContext.getSharedStore().getEnvConf().getLong("overridePlaylistItemDuration", -1L);
		this.overrideTransitionDuration = appContext.getSharedStore().getEnvConf().getLong("overridePlaylistTransitionDuration", -1L);
		this.updateOnlyAfterRoundFinish = appContext.getSharedStore().isSchedulePlaylistUpdateOnPlaylistEnd();
		this.resetNextItemCountdown = appContext.getSharedStore().getPrefResetNextItemCountdown();
		this.scheduler = new PlaylistItemsTimerScheduler(this);
		this.currentTransition = new ScreenPresenterTransition(appContext.getLogger());
	}

    @Override
    public void updateItemView(ModelUpdateInfo<? extends ScreenModel> updateInfo) {
        if (isLogDebug()) {
            logDebug("updateItemView");
        }
        // Only a completed load is acted on; partial progress updates are ignored.
        if (!updateInfo.hasUpdateType(ModelUpdateInfo.LOAD_COMPLETE)) {
            return;
        }
       	// Reference comparison: a reload that yields the same model instance is a no-op.
       	if (pendingUpdate || getModel() == getOldModel()) {		// update is pending or is the same model
       		return;
		}
        boolean started = isStarted();
        // True on the first load, or after stopPlay has dropped the rotator.
        boolean noRotator = !wasLoaded || playlistRotator == null;
        wasLoaded = true;

        // When not actively playing, it is safe to rebuild at once: stop, build a new rotator,
        // optionally seek, and restart only if the presenter was started.
        if (noRotator || !started || isSuspended) {
			stopPlay();
			updateFromModel();
			// Resumes at the item recorded by playNextItem through setRecentPlaylistItem, seeking
			// on the freshly built rotator.
			if (appContext.getSharedStore().isResumePlaylist() && getModel().getRecentPlaylistKey() != null) {
				String playlistKey = getModel().getRecentPlaylistKey();
				String playlistItemKey = getModel().getRecentPlaylistItemKey();
				playlistRotator.seekTo(playlistKey, playlistItemKey);
			}
			if (started) {
				startPlay();
			}
        } else {
			// While playing, the update is applied now only if round-end updating is off and no
			// transition runs; otherwise onTransitionEnd applies it, because pendingUpdate stays
			// set.
			pendingUpdate = true;
            if (!updateOnlyAfterRoundFinish && currentTransition.isNotStarted()) {
            	// Pending timers are cancelled first, so the old schedule cannot fire a second
            	// switch after updateFromModelAndPlay.
            	clearSchedule();
				if (isLogTrace()) {
					logTrace("updateItemView: start update immediately");
				}
                updateFromModelAndPlay();
            } else {
				if (isLogDebug()) {
					if (currentTransition.isStarted()) {
						logDebug("updateItemView: playlist is in transition, will reload on transition end");
					} else {
						logDebug("updateItemView: updateOnlyAfterRoundFinish=true, will reload on round end");
					}
				}
            }
        }
    }

	/**
	 * Builds a rotator from the current model and marks the update as applied; the previous
	 * rotator is replaced without reset.
	 */
	private void updateFromModel() {
		playlistRotator = new PlaylistRotator(getModel());
		pendingUpdate = false;
	}

	/**
	 * Plays with fromEvent true so the auto duration is ignored and the first item of the new
	 * model shows at once; the scheduler is then re-registered for the new model's playlists.
	 */
	private void updateFromModelAndPlay() {
		updateFromModel();
		playNextItem(true);
        scheduler.unregister();
        scheduler.register(getModel().getPlaylists());
	}


	@Override
	public void start() {
		// A second start is ignored; super.start runs before startPlay because scheduleNextItemIn
		// returns early when the presenter is not started.
		if (isStarted()) return;
		super.start();
		startPlay();
        getModel().skipCreativeEvent.addListener(onSkipItem);
	}

	@Override
	public void stop() {
		if (!isStarted()) return;
		getModel().skipCreativeEvent.removeListener(onSkipItem);
		stopPlay();
		super.stop();
	}

	/**
	 * Resets the reported position to (0, -1) and the round count to 0, and a delay of 0 makes
	 * scheduleNextItemIn run the first item synchronously, unless suspended.
	 */
	public void startPlay() {
		if (playlistRotator == null) {
			updateFromModel();
		}
		itemTransition = Platform.UI.createPresenterTransition(getScreenColor());
		appContext.getPlayerStatus().setPlayItemIndex(0, -1);
		appContext.getPlayerStatus().setPlayRoundCount(0);
		if (getModel().hasItems()) {
			if (isLogDebug()) {
				logDebug("startPlay");
				if (playlistRotator != null) {
					logDebug(playlistRotator.getItemsLog());
				}
			}
			if (!isSuspended) {
				scheduleNextItemIn(0);
			}
	    }
        // The scheduler is registered even when the model has no items.
        scheduler.register(getModel().getPlaylists());
	}

	/**
	 * Tears down in order: views, pending timers, current presenter, transition, the outgoing
	 * presenter of an unfinished transition, then the rotator; afterwards startPlay or
	 * updateFromModel must run before methods that read playlistRotator.
	 */
	public void stopPlay() {
		if (getPresenterView() != null) {
			getPresenterView().removeAllViews();
		}
		clearSchedule();
        destroyCurrentPresenter();
		currentItem = null;
		if (isLogDebug()) {
			logDebug("stopPlay");
		}
		if (itemTransition != null) {
			itemTransition.reset();
			itemTransition = null;
		}
		if (currentTransition.isStarted()) {
			if (currentTransition.isFrom()) {
				destroyItemPresenter(currentTransition.getFromItem());
			}
			currentTransition.setFinished();
		}
		if (playlistRotator != null) {
			playlistRotator.reset();
			playlistRotator = null;
		}
        scheduler.unregister();
	}

	/**
	 * Unlike stopPlay, keeps the rotator, itemTransition and scheduler registration, so resume
	 * continues from the rotator's position.
	 */
	public void suspend() {
		if (!isSuspended) {
			if (getPresenterView() != null) {
				getPresenterView().removeAllViews();
			}
			clearSchedule();
            destroyCurrentPresenter();
            currentItem = null;
			isSuspended = true;
		}
	}

	public void resume() {
		if (isSuspended) {
			isSuspended = false;
			// Plays immediately with fromEvent true instead of waiting for a timer.
			playNextItem(true);
		}
	}

    private void destroyCurrentPresenter() {
        destroyItemPresenter(currentPresenter);
        currentPresenter = null;
    }

	/**
	 * Stops, detaches and destroys the presenter; errors are logged and swallowed so teardown of
	 * the rest goes on.
	 */
	public void destroyItemPresenter(IModelPresenter<?> presenter) {
		if (presenter != null) {
			if (isLogDebug()) {
				logDebug("stopping and removing view " + presenter.getClass().getSimpleName() + " " + (presenter.getModel() != null ? presenter.getModel().getDisplayName() : ""));
			}
			try {
				presenter.stop();
				if (presenter.getView() != null) {
					getPresenterView().removeView(presenter.getView());
				}
				presenter.destroy();
			} catch (Throwable t) {
				logError("error destroying presenter " + presenter.getClass().getSimpleName(), t);
			}
		}
	}

	/**
	 * The list is created lazily on the first listener; duplicates are kept, and a listener added
	 * twice is called twice.
	 */
	public void addOnFinishListener(OnPlaylistFinishListener listener) {
		if (onPlaylistFinishListeners == null) {
			onPlaylistFinishListeners = new ArrayList<>(1);
		}
		onPlaylistFinishListeners.add(listener);
	}

	public void removeOnFinishListener(OnPlaylistFinishListener listener) {
		if (onPlaylistFinishListeners != null) {
			onPlaylistFinishListeners.remove(listener);
		}
	}

	public void addPlayListener(IPlayListener playListener) {
		if (playListeners == null) {
			playListeners = new ArrayList<>(1);
		}
		playListeners.add(playListener);
	}

	public void removePlayListener(IPlayListener playListener) {
		if (playListeners != null) {
			playListeners.remove(playListener);
		}
	}

    /**
     * Skips only when the request names the current item instance and gives a reason; the switch
     * is queued on the UI thread with fromEvent true.
     */
    private void onSkipItemHandler(PlaylistItem<?> item, String reason) {
		logDebug("onSkipHandler " + item.getDisplayName() + ", " + reason);
        if (item != currentItem || reason == null) {
            String itemName = item.getDisplayName();
            if (item != currentItem) {
                logInfo("onSkipHandler: ignoring skip of different item " + itemName + " " + reason);
            } else if (reason != null) {
                logInfo("onSkipHandler: ignoring skip for null item " + reason);
            } else {
                logInfo("onSkipHandler: ignoring skip " + itemName + " for null reason");
            }
        } else {
			logDebug("onSkipHandler skip to next " + item.getDisplayName());
			appContext.runOnUIThread(() -> playNextItem(true));
        }
    }

	/**
	 * Every listener is called even after one returns false; the round count is incremented
	 * whatever the result.
	 */
	public boolean onPlaylistEnd() {
		boolean res = true;
		if (onPlaylistFinishListeners != null && !onPlaylistFinishListeners.isEmpty()) {
			for (OnPlaylistFinishListener itemFinishListener : onPlaylistFinishListeners) {
				if (!itemFinishListener.onPlaylistFinish(this)) {
					res = false;
				}
			}
		}
		if (playListeners != null && !playListeners.isEmpty()) {
			for (IPlayListener playListener : playListeners) {
				playListener.onPlayListRoundComplete(this);
			}
		}
		appContext.getPlayerStatus().incrementPlayRoundCount();
		return res;
	}

	public boolean onItemEnd() {
		boolean res = true;
		// When the item that just ended was brought in by a trigger, the trigger is marked
		// finished and EventsHandler is told once, because isFinishedPlay blocks a repeat.
		PlaylistItemTrigger trigger = playlistRotator.getPlaylistItemTrigger();
		if (trigger != null && trigger.isTriggered() && !trigger.isFinishedPlay() && currentItem == trigger.getPlaylistItem()) {
			trigger.setFinishedPlay(true);
			eventsHandler.getValue().onTrigger(trigger);
		}

		if (onPlaylistFinishListeners != null && !onPlaylistFinishListeners.isEmpty()) {
			for (OnPlaylistFinishListener itemFinishListener : onPlaylistFinishListeners) {
				if (!itemFinishListener.onPlaylistItemFinish(this)) {
					res = false;
				}
			}
		}
		if (playListeners != null && !playListeners.isEmpty()) {
			for (IPlayListener playListener : playListeners) {
				playListener.onItemCompleting(playerPresenter, this, currentPresenter);
			}
		}
		return res;
	}

	/**
	 * Callbacks run only when leaving an existing item for a different one; for example at start
	 * currentItem is null, so it returns true with no callbacks. The round-end callback runs only
	 * if no listener vetoed the item end.
	 */
	public boolean onNextItem(PlaylistItem<?> nextItem) {
		boolean res = true;
		if (currentItem != null && nextItem != currentItem) {
			res = onItemEnd();
			if (playlistRotator.isRoundFinished() && res) {
				res = onPlaylistEnd();
			}
		}
		return res;
	}

	public PlaylistItem<?> getNextItem() {
		// An item looped on schedule is returned again without advancing the rotator.
		if (currentItem != null && Objects.equal(currentItem, playlistRotator.getItem()) && currentItem.isLoopedOnSchedule()) {
			logDebug("item is looped during schedule");
            return currentItem;
        }
        playlistRotator.nextItem();
		PlaylistItem<?> nextItem = skipUnplayableItems(playlistRotator.getItem());
		// The reported position is updated only on a real change; if the same item comes back but
		// may not play now, null is returned.
		if (nextItem != currentItem) {
			appContext.getPlayerStatus().setPlayItemLastChangeTime();
			PlaylistItemRotator itemRotator = playlistRotator.getItemRotator();
			if (itemRotator != null) {
				appContext.getPlayerStatus().setPlayItemIndex(itemRotator.getPlaylistIndex(), itemRotator.getItemIndex());
			} else {
				appContext.getPlayerStatus().setPlayItemIndex(0, -1);
			}
		} else if (nextItem != null && !nextItem.isAllowedToPlay()) {
			nextItem = null;
		}
		return nextItem;
	}

	/**
	 * Returns the item when it is playable: loaded, or loading not required, and with no skip
	 * reason.
	 */
	private PlaylistItem<?> skipUnplayableItems(PlaylistItem<?> item) {
		boolean skipIncomplete = appContext.getSharedStore().isSkipIncompleteSlides();
		if (item == null || ((!skipIncomplete || item.isCompletelyLoaded()) && item.getSkipReason() == null)) {
			return item;
		}
		boolean showNotification = appContext.getSharedStore().isNotifyOn() && appContext.getSharedStore().isSkipIncompleteSlidesNotify();
		// With notifications on and a single-item playlist, nothing can be skipped to, so the user
		// is told and null is returned.
		if (showNotification && playlistRotator.getPlaylistItems().size() == 1) {
			showNotification("'" + item.getCreativeLabel() + "' is skipped, " + item.getSkipReason());
			return null;
		}
		PlaylistItem<?> nextItem = item;
		// Advances past unplayable items, stopping at null, at the item on screen, or after a full
		// cycle back to the starting item.
		while (nextItem != null && nextItem != currentItem &&
				((skipIncomplete && !nextItem.isCompletelyLoaded()) || nextItem.getSkipReason() != null)) {
			if (nextItem.getSkipReason() == null) {
				showIncompleteNotification(nextItem);
			} else if (showNotification) {
				showNotification("'" + nextItem.getCreativeLabel() + "' is skipped, " + nextItem.getSkipReason());
			}

			nextItem.activateUpdateIfExpired();
			playlistRotator.nextItem();
			nextItem = playlistRotator.getItem();
			if (nextItem == item) {
				break;
			}
		}
		item = nextItem;
		// If the search ended on an item that is still incomplete (for example every item is
		// incomplete), the item already on screen is kept by returning currentItem.
		if (skipIncomplete && item != null && !item.isCompletelyLoaded()) {
			boolean retryFailedDownloads = !appContext.getSharedStore().isRetryFailedDownloads() && !appContext.getSharedStore().isWorkingOffline() && item.isLoadingElementsFinished();
			if (retryFailedDownloads) {
				item.retryFailedDownloads();
			}
			return currentItem;
		}
		return item;
	}

	/**
	 * Message shows the item error if present; otherwise it gives element counts, e.g. 5 elements
	 * with 3 COMPLETE and 1 ERROR gives "loaded 3/5, 1 errors: [..]", where other statuses count
	 * only toward the total.
	 */
	private void showIncompleteNotification(PlaylistItem<?> item) {
		if (isLogDebug() || appContext.getSharedStore().isSkipIncompleteSlidesNotify()) {
			StringBuilder builder = new StringBuilder("Skipping incomplete item ");
			builder.append(item.getDisplayName());
			String error = item.getErrorText();
			if (!StringUtils.isEmpty(error)) {
				builder.append(" - item error ");
				builder.append(error);
			} else {
				List<ModelLoadInfo> infoList = new ArrayList<>();
				item.getLoadingElements(infoList);
				List<String> errorLabels = new ArrayList<>();
				int loaded = 0;
				int total = 0;
				int errors = 0;
				for (ModelLoadInfo info : infoList) {
					total++;
					switch (info.getStatus()) {
						case COMPLETE:
							loaded++;
							break;
						case ERROR:
							errors++;
							// Each element error text is shortened by Strings.ellipsis to 246
							// before being listed.
							errorLabels.add(info.getLabel() + " - " + Strings.ellipsis(info.getElement().getErrorText(), 246));
							break;
					}
				}
				builder.append(", loaded ");
				builder.append(loaded);
				builder.append("/");
				builder.append(total);
				if (errors > 0) {
					builder.append(", ");
					builder.append(errors);
					builder.append(" errors: ");
					builder.append(errorLabels);
				}
			}
			String msg = builder.toString();
			logDebug(msg);
			if (appContext.getSharedStore().isSkipIncompleteSlidesNotify()) {
				showNotification(msg);
			}
		}
	}

	private void clearSchedule() {
		// Both pending runnables are cancelled together, so at most one switch and one onFinish
		// are pending after any reschedule.
		getPresenterView().removeCallbacks(nextPlayInvoker);
		getPresenterView().removeCallbacks(onFinishInvoker);
	}

	public void resetNextItemCountdown() {
		if (!currentTransition.isStarted() && lastScheduleNextItemDelay != 1 && resetNextItemCountdown) {
			// Restarts the full countdown of the current item, e.g. a 10 s item gives 10000 ms, or
			// 3000 ms with no item.
			long duration = currentItem != null ? currentItem.duration * 1000L : 3000;
			scheduleNextItemIn(duration);
		}
	}

	public void scheduleNextItemIn(long millis) {
		scheduleNextItemIn(millis, false);
	}

	public void scheduleNextItemIn(long millis, boolean execute) {
		// A request made during a transition is logged and delayed by an extra 3000 ms rather than
		// dropped.
		if (currentTransition.isStarted()) {
			logError("scheduleNextItemIn while in transition", new Exception("schedule next item in transition is not allowed"));
			millis += 3000;
			if (appContext.getSharedStore().isNotifyOn()) {
				showNotification("schedule next item is not allowed in transition, please submit a bug report");
			}
		}
		clearSchedule();
		// Timers are cleared even when not started, so a stopped presenter keeps no pending
		// switch.
		if (!isStarted()) return;
		logTrace("scheduling next item in " + millis);
		// Example: 10000 posts onFinish at 9950 and the switch at 10000; at 800 no onFinish is
		// posted.
		if (millis != 0) {
			getPresenterView().postDelayed(nextPlayInvoker, millis);
			if (millis > 1000) {
				getPresenterView().postDelayed(onFinishInvoker, millis - 50);
			}
		} else {
			// A delay of 0 runs synchronously: execute true calls playNextItem(true), bypassing
			// the auto duration, otherwise the invoker runs playNextItem(false).
			if (execute) {
				playNextItem(execute);
			} else {
				nextPlayInvoker.run();
			}
		}
		lastScheduleNextItemDelay = millis;
	}

	/**
	 * The elapsed time and 50 ms are subtracted from the item duration, e.g. 8 s with 500 elapsed
	 * gives 7450; a 2 s item is first raised to 3000, giving 2450.
	 */
	public void scheduleNextItem(long currentItemElapsed) {
		long msCount = getNextItemDurationMilliseconds();
		if (msCount < 3000) {
			logWarning("duration '3000' is less than 3s, setting to 3s, playlist item " + currentItem.getLogCreativeKey());
			msCount = 3000;
		}
		msCount = msCount - currentItemElapsed - 50;
		// A positive override replaces the result entirely and also skips the 1 s floor below.
		if (overrideDuration > 0) {
			msCount = overrideDuration;
		}
		if (msCount < 1000 && overrideDuration <= 0) {
			logWarning("actual duration '" + msCount + "' is less than 1s, setting to 1s, playlist item " + currentItem.getLogCreativeKey());
			msCount = 1000;
		}
		scheduleNextItemIn(msCount);
	}

    private long getNextItemDurationMilliseconds() {
		// With no current item the default is 3 s, so the 3 s floor in scheduleNextItem is not
		// triggered.
		long secCount = this.currentItem != null ? this.currentItem.getDuration() : 3L;
        return secCount * 1000L;
    }

    /**
     * Returns true only after setting currentItem to a non-null item that should be shown; every
     * other path has already scheduled a retry or stopped the presenter.
     */
    public boolean assignNextItem(boolean fromEvent) {
		if (currentTransition.isStarted()) {
			logError("assignNextItem is called while in transition", new Exception("assignNextItem is not allowed in transition"));
			return false;
		}
        PlaylistItem<?> nextItem = getNextItem();
        // A listener veto stops the whole screen presenter, not just this item.
        if (!onNextItem(nextItem)) {
            if (isLogDebug()) {
                logDebug("playNextItem: stop requested by item end handler");
            }
            stop();
            this.currentItem = null;
            return false;
        }
        // The same item is shown again only for an event or a VideoItem; otherwise it stays on
        // screen and a retry follows in 10 s.
        if (fromEvent || nextItem != this.currentItem || nextItem instanceof VideoItem) {
			if (nextItem == null) {
				destroyCurrentPresenter();
				this.currentItem = null;
				scheduleNextItemIn(10000);
				return false;
			}
        } else {
			scheduleNextItemIn(10000);
			return false;
        }
        this.currentItem = nextItem;
        return true;
    }

	public void playNextItem(boolean fromEvent) {
		if (!isStarted()) {
			if (isLogTrace()) {
				logTrace("playNextItem: playlist is stopped, skip");
			}
			return;
		}
		if (currentTransition.isStarted()) {
			logError("playNextItem is called while in transition", new Exception("playNextItem is not allowed in transition"));
			if (appContext.getSharedStore().isNotifyOn()) {
                showNotification("playNextItem is not allowed in transition, please submit a bug report");
			}
			return;
		}

        boolean logDebug = isLogDebug();
        // Only timer-driven calls ask the current presenter for extra time; Long.MAX_VALUE means
        // wait until an event-driven call switches.
        long autoDelay = !fromEvent && currentPresenter != null ? currentPresenter.getAutoDuration() : 0;
        if (autoDelay > 0) {
        	clearSchedule();
			if (autoDelay != Long.MAX_VALUE) {
				if (logDebug) {
					logDebug("item auto duration: item switch extended to " + autoDelay);
				}
				scheduleNextItemIn(autoDelay);
			} else {
				if (logDebug) {
					logDebug("item auto duration: item switch extended until explicit trigger");
				}
			}
        	return;
        }

		if (!assignNextItem(fromEvent)) {
			if (!noNextItemLogged && logDebug) {
				logDebug("playNextItem: no next item to play");
			}
			noNextItemLogged = true;
			return;
		}
		PlaylistItem<?> nextItem = currentItem;

        if (nextItem != null) {
            noNextItemLogged = false;
            // Records the item so a later load can seek back to it when resume is enabled.
            getModel().setRecentPlaylistItem(nextItem.getPlaylistKey(), nextItem.getCreativeKey());
            if (isLogDebug()) {
				logDebug("playNextItem: creating next presenter " + nextItem.getLogCreativeKey());
			}
            // The previous presenter becomes the outgoing side of the transition; onTransitionEnd
            // destroys it.
            PlaylistItemPresenter<?> lastPresenter = currentPresenter;
            currentPresenter = createPresenter(nextItem);
            if (currentPresenter instanceof ISizeable) {
				((ISizeable) currentPresenter).setSize(width, height);
			}
			IRegionView nextView;
			try {
				nextView = (IRegionView) currentPresenter.createModelView(getPresenterView(), nextItem);
			} catch (Exception e) {
				logError("error creating view for " + nextItem.getType() + " " + nextItem.getLogCreativeKey() + " item, creating error view", e);
				currentPresenter = new ErrorItemPresenter(this, e.getMessage());
				nextView = (IRegionView) currentPresenter.createModelView(getPresenterView(), nextItem);
			}
			// Added fully transparent so the transition brings it in; a view without a background
			// gets one in the screen color.
			nextView.setAlpha(0.0f);
			if (nextView.getBackground() == null) {
				Platform.UI.setTransitionBackgound(nextView, getScreenColor());
			}
			getPresenterView().addView(nextView);

			TransitionConf itemTransitionConf;
			ITransitionDefinition transitionDefinition;
			long transitionDuration = overrideTransitionDuration;
			// A trigger's own transition is used only when it targets this item.
			PlaylistItemRotator itemRotator = playlistRotator.getItemRotator();
			if (itemRotator != null && itemRotator.getItemTrigger() != null &&
					itemRotator.getItemTrigger().getPlaylistItem() == nextItem &&
					itemRotator.getItemTrigger().getTransitionConf() != null) {
				PlaylistItemTrigger trigger = itemRotator.getItemTrigger();
				itemTransitionConf = trigger.getTransitionConf();
				// Item duration wins if non-negative and shorter than a set override, e.g. 800
				// with override 500 gives 500, 300 gives 300, and -1 gives the override.
				transitionDuration = itemTransitionConf.duration >= 0 && (overrideTransitionDuration < 0 || itemTransitionConf.duration < overrideTransitionDuration) ? itemTransitionConf.duration : overrideTransitionDuration;
				itemTransitionConf = TransitionConf.DEFAULT.from().from(itemTransitionConf)
						.setDuration(transitionDuration)
						.build();
				transitionDefinition = createTransitionDefinition(itemTransitionConf, transitionDuration);
			} else {
				transitionDefinition = createTransitionDefinition(null, transitionDuration);
			}
			if (isLogDebug()) {
				logDebug("playNextItem: starting transition " + nextItem.getLogCreativeKey());
			}
			// Marked started before listeners and invoke run, so any switch they request is
			// refused instead of overlapping.
			currentTransition.setStarted(itemTransition, lastPresenter);
			if (playListeners != null && !playListeners.isEmpty()) {
				for (IPlayListener playListener : playListeners) {
					playListener.onItemStarting(playerPresenter, this, currentPresenter);
				}
			}
			// When the transition completes it calls transitionEndListener, which leads to
			// onTransitionEnd.
			itemTransition.invoke(getPresenterView(), transitionEndListener, transitionDefinition, lastPresenter, currentPresenter);
		} else {
            if (!noNextItemLogged && logDebug) {
                logDebug("playNextItem: no next item to play");
            }
            noNextItemLogged = true;
        }
	}

	private ITransitionDefinition createTransitionDefinition(TransitionConf transitionConf, long transitionDuration) {
		String transitionType = appContext.getSharedStore().getPlaylistItemsTransitionType();
		// Without a conf the definition is built from the duration, the player's height and width
		// and the configured transition type.
		return transitionConf == null ? itemTransition.createDefinition(transitionDuration, playerPresenter.height, playerPresenter.width, transitionType) :
				itemTransition.createDefaultDefinition(transitionConf);
	}

	public void onTransitionEnd(IModelPresenter<?> fromPresenter, IModelPresenter<?> toPresenter, long duration, boolean ignoreStart) {
		// A stale callback (stopped, superseded, or with no transition) only clears the state and
		// destroys presenters that are not current.
		if (!isStarted() || toPresenter != currentPresenter || !currentTransition.isStarted()) {
			currentTransition.setFinished();
			logError("onTransitionEnd: playlist is not playing, skip");
			if (fromPresenter != null && fromPresenter != currentPresenter) {
				logWarning("onTransitionEnd: destroying orphan fromPresenter " + fromPresenter);
				fromPresenter.destroy();
			}
			if (toPresenter != null && toPresenter != currentPresenter) {
				logWarning("onTransitionEnd: destroying orphan toPresenter " + toPresenter);
				toPresenter.destroy();
			}
			return;
		}
        currentTransition.setFinished();
        if (fromPresenter != null) {
            if (isLogTrace()) {
               logTrace("onTransitionEnd - hide old view");
            }
            if (fromPresenter.getView() != null) {
               fromPresenter.getView().setVisible(false);
            }
            // The old view is hidden before destruction so it cannot show while being removed.
            destroyItemPresenter(fromPresenter);
        }
        boolean updateNow = pendingUpdate && !updateOnlyAfterRoundFinish;
        boolean updateAfterRoundFinish = pendingUpdate && updateOnlyAfterRoundFinish && playlistRotator.isRoundFinished();
        // A pending update takes over here: updateFromModelAndPlay starts its own item, so the new
        // presenter is not started.
        if (updateNow || updateAfterRoundFinish) {
			updateFromModelAndPlay();
			return;
        }
		if (isLogDebug()) {
			logDebug("onTransitionEnd - starting next presenter");
		}
		// ignoreStart means the transition has already started the presenter.
		if (!ignoreStart) {
			toPresenter.start();
		}
		if (playListeners != null && !playListeners.isEmpty()) {
			for (IPlayListener playListener : playListeners) {
				playListener.onItemStarted(playerPresenter, this, currentPresenter);
			}
		}
		// A trigger that arrived during the transition could not switch then, so it runs 100 ms
		// after this item starts.
		PlaylistItemTrigger trigger = playlistRotator.getPlaylistItemTrigger();
		if (trigger != null && trigger.isReadyForPlay() && !trigger.isScheduled() && getView() != null) {
			if (isLogDebug()) {
				logDebug("onTransitionEnd = scheduling triggered creative " + trigger.getPlaylistItem() + " to be executed in 100ms");
			}
			trigger.setScheduled(true);
			scheduleNextItemIn(100);
		} else {
			// The transition duration is passed as time already elapsed, shortening the item's
			// remaining display time.
			scheduleNextItem(duration);
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		// Also destroys the item presenter, which the base destroy does not know about.
		destroyCurrentPresenter();
	}

	/**
	 * Adds the screen model's main playlist key and forwards; dropped when there is no player
	 * presenter or model.
	 */
	public void reportWidgetPlay(String playlistKey, String creativeKey, String mediaKey, String mediaType, String widgetName, int widthPercent, int heightPercent,  String flags, long duration, int count, int clickCount, ImpressionData data) {
        final ScreenModel model = getModel();
        if (playerPresenter != null && model != null) {
            playerPresenter.reportWidgetPlay(model.getMainPlaylistKey(), playlistKey, creativeKey, mediaKey, mediaType, widgetName, widthPercent, heightPercent,  flags, duration, count, clickCount, data);
        }
	}

	/**
	 * Same forwarding as reportWidgetPlay, for plain item plays.
	 */
	public void reportItemPlay(String playlistKey, String creativeKey, String mediaKey, String mediaType, long duration, int count, ImpressionData impressionData) {
        final ScreenModel model = getModel();
        if (playerPresenter != null && model != null) {
            playerPresenter.reportItemPlay(model.getMainPlaylistKey(), playlistKey, creativeKey, mediaKey, mediaType, duration, count, impressionData);
        }
	}

	@Override
	public void reportEvent(String name, long count) {
		if (playerPresenter != null) {
			playerPresenter.reportEvent(name, count);
		}
	}

	public PlaylistItemPresenter<?> createPresenter(PlaylistItem<?> item) {
		// Delegates to the PlaylistItemFactory singleton, passing this presenter as owner.
		return PlaylistItemFactory.instance().createPresenter(this, item);
	}

	@Override
	public void onEvent(PlaylistItemTrigger trigger, boolean ignoreQueue) {
		if (getView() != null) {
			// Posted to the UI queue; an item with ignoreEventsWhilePlaying blocks non-forced
			// triggers unless the new item has a higher slide priority.
			getView().post(() -> {
				PlaylistItem<?> creative = trigger.getPlaylistItem();
				if (currentItem != null && currentItem.getIgnoreEventsWhilePlaying() && !trigger.isForced()) {
					if (creative != null && creative.getSlidePriority() > currentItem.getSlidePriority()) {
						// Its allowed to switch to item with higher priority
					} else {
						return;
					}
				}
				// Queued replays pass ignoreQueue so the event is not counted twice.
				if (!ignoreQueue) {
					reportEvent(trigger.getEventType(), 1);
				}
				// "popup" items are shown by the player presenter over the screen; all others
				// enter the rotation.
				if (creative != null && "popup".equals(creative.type)) {
					getPlayerPresenter().showItemPopup(creative);
				} else {
					displayOutOfBandCreative(trigger);
				}
			});
		}
	}

	public void displayOutOfBandCreative(PlaylistItemTrigger newTrigger) {
		if (newTrigger == null) {
			// A null trigger clears any pending trigger in the rotator.
			playlistRotator.setPlaylistItemTrigger(null);
			logWarning("displayOutOfBandCreative null");
			return;
		}

		PlaylistItemTrigger currentTrigger = playlistRotator.getPlaylistItemTrigger();

        boolean isHigherTimePriority =
                currentTrigger != null &&
                        newTrigger.getPlaylistItem() != null &&
                        currentTrigger.getPlaylistItem() != null &&
                        newTrigger.getPlaylistItem().getSlidePriority() > currentTrigger.getPlaylistItem().getSlidePriority();

		// A repeat trigger for the same item that is still running keeps the existing trigger,
		// unless the new one is forced.
		if (currentTrigger != null && !newTrigger.isForced() && newTrigger.getPlaylistItem() == currentTrigger.getPlaylistItem() && !currentTrigger.isCompleted() && !isHigherTimePriority) {
			if (isLogDebug()) {
				logDebug("not updating PlaylistItemTrigger in playlist rotator");
			}
		} else {
			// The trigger is stored even when no switch happens now; onTransitionEnd or
			// getNextItem picks it up.
			playlistRotator.setPlaylistItemTrigger(newTrigger);	// set new trigger even if it would be executed immediately
			if (currentTransition.isNotStarted() && !newTrigger.isScheduled() && getView() != null) {
				if (isLogDebug()) {
					logDebug("Scheduling triggered creative " + newTrigger.getPlaylistItem() + " to be executed immediately");
				}
				newTrigger.setScheduled(true);
				// Switches at once only when idle and not yet scheduled; forced triggers use
				// execute true, so the auto duration cannot delay them.
				scheduleNextItemIn(0, newTrigger.isForced());
			} else {
				if (isLogDebug()) {
					logDebug("ski[ triggering creative: transitionStarted=" + currentTransition.isStarted() + ", !newTrigger.isScheduled()=" + !newTrigger.isScheduled());
				}
			}
		}
	}

	public void switchToNextSlide() {
		// Jumps at once with fromEvent true; the request is ignored while a transition runs.
		if (currentTransition.isNotStarted()) {
			scheduleNextItemIn(0, true);
		}
	}

	public void switchToPrevSlide() {
		if (currentTransition.isNotStarted()) {
			if (playlistRotator != null) {
				// The rotator is moved back, then a 1 ms posted switch runs playNextItem(false)
				// from the new position.
				playlistRotator.skipBackward();
				scheduleNextItemIn(1);
			}
		}
	}

	public ScreenPlayerPresenter getPlayerPresenter() {
		return playerPresenter;
	}

	public PlaylistItemPresenter<? extends PlaylistItem<?>> getCurrentItemPresenter() {
		return currentPresenter;
	}

	public void pauseSlide() {
	}

	public void resumeSlide() {
	}
}
