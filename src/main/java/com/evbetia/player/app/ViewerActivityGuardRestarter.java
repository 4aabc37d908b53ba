/*
 * Restarts the player's process at a scheduled time, preferably at a playlist boundary. start
 * reads the schedule from SharedStore and schedules run on a single-thread executor. run queues a
 * forced restart on the UI handler, registers for playlist-finish callbacks and schedules a later
 * backstop on the executor. Whichever RestartInvoker fires first calls
 * killAndRestartActivityProcess, which cancels the restarter, tears down the screen services,
 * requests a fast start and kills the current process from a timer thread. Because the restarter
 * is cancelled, any later invoker finds it cancelled and does nothing.
 */
package com.evbetia.player.app;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.google.common.base.Preconditions;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.platform.impl.ui.view.video.VideoPlayerView;
import com.evbetia.player.ui.PlaylistPresenter;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.util.SystemUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ViewerActivityGuardRestarter extends Loggable implements PlaylistPresenter.OnPlaylistFinishListener, Runnable {
	IAndroidAppContext appContext;
    ViewerActivity viewerActivity;
    ScreenPresenter screenPresenter;
    Handler handler;
	ScheduledExecutorService executor;
	/**
	 * Read and written under the restarter's lock; once true, queueRestart and every pending
	 * RestartInvoker do nothing.
	 */
	boolean isCancelled = false;
	boolean isRestartOnItem;
	long restartForceDelay;
	
	public ViewerActivityGuardRestarter(ScreenPresenter screenPresenter, ViewerActivity viewerActivity) {
		appContext = viewerActivity.getAppContext();
		Preconditions.checkNotNull(appContext);
        Preconditions.checkNotNull(screenPresenter);
        Preconditions.checkNotNull(viewerActivity);
        this.screenPresenter = screenPresenter;
        this.viewerActivity = viewerActivity;
	}
	
	/**
	 * Must run once on a restarter that is not cancelled; it creates the UI handler that
	 * queueRestart posts to.
	 */
	public void start() {
		Preconditions.checkArgument(!isCancelled, "restarter is cancelled");
		handler = new Handler(viewerActivity.getMainLooper());
		executor = appContext.getUpdateManager().createSingleThreadExecutor("GuardRestarter", 6);
	
		SharedStore sharedStore = appContext.getSharedStore();
		isRestartOnItem = sharedStore.isScheduleRestartOnItem();
		restartForceDelay = sharedStore.getScheduleRestartForceDelay();
		
		Calendar nextInvoke = sharedStore.getNextRestartScheduleTime();
		
		if (isLogDebug()) {
			SimpleDateFormat df = new SimpleDateFormat("d MMM yyyy HH:mm:ss", Locale.getDefault());
			logDebug("setting restart schedule at " + df.format(nextInvoke.getTime()) + ", onitem=" + isRestartOnItem + ", force delay=" + restartForceDelay);
		}
		// If the scheduled time has already passed, the delay is negative, and
		// ScheduledExecutorService runs the task at once.
		executor.schedule(this, nextInvoke.getTimeInMillis() - Calendar.getInstance().getTimeInMillis(), TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Returns true only for the first call, which is what lets killAndRestartActivityProcess go
	 * ahead once. Clearing the references afterwards means a cancelled restarter no longer holds
	 * the activity.
	 */
	public synchronized boolean cancel() {
		boolean wasCanceled = isCancelled;
		if (!wasCanceled) {
			isCancelled = true;
			screenPresenter.removeOnFinishListener(this);
			if (executor != null) {
				if (appContext.getUpdateManager() != null) {
					appContext.getUpdateManager().detachExecutor(executor);
				}
				executor.shutdownNow();
				executor = null;
			}
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
				handler = null;
			}
			screenPresenter = null;
			handler = null;
			executor = null;
			viewerActivity = null;
			appContext = null;
		}
		return !wasCanceled;
	}
	
	/**
	 * Invokes schedule guard on finish listener and schedules force restart.
	 * @see Runnable
	 */
	@Override
	public synchronized void run() {
		// schedule execute time to force restart
		if (!isCancelled) {
			// Example: with restartForceDelay 60000, the UI-thread restart fires at 61000 ms
			// unless a playlist callback queued one earlier. The executor backstop fires at 70000
			// ms even if the UI thread is stuck.
			queueRestart("scheduled restart (forced - playlist did not finish)", true, restartForceDelay + 1000);
			screenPresenter.addOnFinishListener(this);
			// after this time an attempt of restart is executed, even if schedule guard is not called
			executor.schedule(new RestartInvoker(this, false, "scheduled restart forced kill - regular restart did not perform"), restartForceDelay + 10000, TimeUnit.MILLISECONDS);
		}
	}
	
	/**
	 * Executes restart is restart is required when playlist finishes
	 * @see OnPlaylistFinishListener
	 */
	@Override
    public boolean onPlaylistFinish(PlaylistPresenter presenter) {
		// Returns false when it has queued a restart and true otherwise; with restart-on-item set,
		// only item ends trigger a restart.
		if (!isRestartOnItem) {
			queueRestart("scheduled restart on playlist finish", true, 0);
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Executes restart is restart is required when playlist item finishes
	 * @see OnPlaylistFinishListener
	 */
	@Override
    public boolean onPlaylistItemFinish(PlaylistPresenter presenter) {
		if (isRestartOnItem) {
			queueRestart("scheduled restart on item finish", true, 0);
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Schedules restart execution with optional delay on UI thread.
	 * @param reason restart reason
	 * @param delay delay before restart, ignored if less or equal to 0
	 */
	synchronized protected void queueRestart(String reason, boolean logSchedule, long delay) {
		if (isLogDebug()) {
			logDebug("queueRestart " + (delay > 0 ? ("after " + delay + " ms") : "now") + ", reason: " + reason);
		}
		if (!isCancelled) {
			RestartInvoker invoker = new RestartInvoker(this, logSchedule, reason);
			// Restarts are posted to the main looper, so the static teardown runs on the UI thread
			// and can destroy the screen.
			if (delay <= 0) {
				handler.post(invoker);
			} else {
				handler.postDelayed(invoker, delay);
			}
		} else {
			logDebug("performRestart: cancelled");
		}
	}
	
	/**
	 * Kills the current process and requests a process restart if not cancelled
	 */
	synchronized public void killAndRestartActivityProcess(boolean logSchedule) {
		// The fields are copied first because cancel clears them. Since cancel returns true only
		// for its first caller, concurrent invokers restart the process once.
		ViewerActivity viewerActivity = this.viewerActivity;
		IAndroidAppContext appContext = this.appContext;
		if (cancel()) {
			ViewerActivityGuardRestarter.killAndRestartActivityProcess(viewerActivity, appContext, logSchedule);
		} else {
			logDebug("killAndRestartActivityProcess: the restart was cancelled, skip");
		}
	}
	
	/**
	 * Locks on the class, so two restarters cannot run this teardown at the same time.
	 */
	synchronized static public void killAndRestartActivityProcess(ViewerActivity viewerActivity, IAndroidAppContext appContext, boolean logSchedule) {	
		ObjectLogger logger = new ObjectLogger(appContext.getLogger(), ViewerActivityGuardRestarter.class);
		try { 
			logger.info("killAndRestartActivityProcess");
			// if this invoked on UI thread - it request viewer activity destroy
			if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
				viewerActivity.destroyScreen(true);
			} else {
				appContext.getApplicationServices().getGuardMonitor().guardMonitorStop(viewerActivity.getApplicationContext());
				logger.info("killAndRestartActivityProcess: not a UI thread, perfrorming service cleanup only");
			}
			// Teardown errors are printed, and the restart goes on regardless.
			appContext.destroyScreenServices();
		} catch (Throwable th) {
			SystemUtil.printStackTrace(System.err, "error terminating services before process restart", th);
		}
		
		// The fast start is requested before the kill so the player can come back after the
		// process ends.
		App.requestFastStart(viewerActivity.getApplicationContext(), 2000);
		
		// process can be killed as late as after 5 sec after initial kill request if something is wrong
		logger.info("invoke terminate and restart of current process with pid pid=" + android.os.Process.myPid());
		
		// do kill in a separate thread so the rendering thread can exit
		// as soon as possible and release the screen
		new Timer().schedule(new TimerTask() {
			@Override
			public void run () {
				try {
					boolean resourcesTerminated = false;
					try {
						// Waits up to 5000 ms for video resources to be released; a failure or
						// timeout is logged, and the process is killed anyway.
						resourcesTerminated = VideoPlayerView.waitForRelease(5000);
					} catch (Exception e) {
     					// do not block
					}
					if (!resourcesTerminated) {
						logger.warn("some resources can not be cleaned up");
					}
					logger.info("killing process " + android.os.Process.myPid());
					Process.killProcess(Process.myPid());
				} catch (Throwable ex) {
					SystemUtil.printStackTrace(System.err, "error terminating process", ex);
				}
			}
		}, 100);
	}
	
	/**
	 * Restart invoker
	 */
	static class RestartInvoker implements Runnable {
		/**
		 * Cleared after the first run, so the invoker acts once and lets go of the restarter.
		 */
		ViewerActivityGuardRestarter restarter;
		String restartReason = "";
		boolean logSchedule;
		public RestartInvoker(ViewerActivityGuardRestarter restarter, boolean logSchedule, String reason) {
			this.restarter = restarter;
			this.restartReason = reason;
			this.logSchedule = logSchedule;
		}
		
		@Override
		public void run() {
			if (restarter != null) {
				// Takes the same lock as cancel and queueRestart, so the cancelled check and the
				// restart happen as one step.
				synchronized (restarter) {
					if (!restarter.isCancelled) {
						AppContext.logger().debug(RestartInvoker.class.getSimpleName(), "restarting (" + restartReason + ")");
						restarter.killAndRestartActivityProcess(logSchedule);
					} else {
						AppContext.logger().debug(RestartInvoker.class.getSimpleName(), "cancelled");
					}
				}
			}
			restarter = null;
		}
	}
}
