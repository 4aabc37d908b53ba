/*
 * Schedules a restart of the viewer process at a time read from SharedStore and makes sure the
 * process is killed only once. start() schedules run() on a single-thread executor. run() sets up
 * three restart paths: a delayed post on the main-thread Handler, a playlist or item boundary
 * through the finish-listener callbacks, and a backup RestartInvoker on the executor. Every path
 * goes through RestartInvoker into killAndRestartActivityProcess(boolean), which calls cancel()
 * first, so only the first path to arrive kills the process. cancel() also releases every
 * reference, so the instance cannot be started again.
 */
package com.evbetia.player.app.services;

import android.os.Handler;
import android.os.Looper;

import com.evbetia.player.app.App;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.platform.impl.ui.view.video.mediaplayer.VideoPlayerView;
import com.evbetia.player.ui.ScreenPlayerPresenter;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.util.SystemUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.Validate;

public class ViewerActivityGuardRestarter extends Loggable implements ScreenPresenter.OnPlaylistFinishListener, Runnable
{
	/**
	 * Set once by cancel() and never cleared; all restart paths check it under this object's
	 * monitor.
	 */
	boolean isCancelled = false;

	IAndroidAppContext appContext;
	ViewerActivity viewerActivity;
	ScheduledExecutorService executor;

	ScreenPlayerPresenter playerPresenter;
	Handler handler;

	/**
	 * Copied from SharedStore in start(). isRestartOnItem picks which finish callback triggers the
	 * restart, and restartForceDelay is the base of both forced-restart delays in run().
	 */
	boolean isRestartOnItem;
	long restartForceDelay;

	public ViewerActivityGuardRestarter(ScreenPlayerPresenter playerPresenter, ViewerActivity activity)
	{
		appContext = activity.getAppContext();
		Validate.notNull(appContext);

		Validate.notNull(playerPresenter);
		Validate.notNull(activity);

		this.playerPresenter = playerPresenter;
		this.viewerActivity = activity;
	}

	/**
	 * Must be called once, after construction and before cancel(); it throws if the restarter is
	 * already cancelled.
	 */
	public void start()
	{
		Validate.isTrue(!isCancelled, "restarter is cancelled");

		handler = new Handler(viewerActivity.getMainLooper());

		executor = appContext.getUpdateManager().createSingleThreadExecutor("GuardRestarter", 6);

		SharedStore sharedStore = appContext.getSharedStore();

		isRestartOnItem = sharedStore.isScheduleRestartOnItem();
		restartForceDelay = sharedStore.getScheduleRestartForceDelay();

		Calendar restartTime = sharedStore.getNextRestartScheduleTime();
		if (isLogDebug())
			logDebug("setting restart schedule at " + new SimpleDateFormat("d MMM yyyy HH:mm:ss", Locale.getDefault()).format(restartTime.getTime()) + ", onitem=" + isRestartOnItem + ", force delay=" + restartForceDelay);

		// The delay is the stored restart time minus now, for example 30000 ms when the restart is
		// due 30 s from now; a past time gives a negative delay, which the executor treats as
		// run-now.
		executor.schedule(this, restartTime.getTimeInMillis() - Calendar.getInstance().getTimeInMillis(), TimeUnit.MILLISECONDS);
	}

	/**
	 * Cancel the scheduled restart callbacks
	 *
	 * @return true if the restart was active and successfully cancelled and false if the restart was already
	 * 			cancelled before this call.
	 */
	public synchronized boolean cancel()
	{
		// The result is true only for the first call, so killAndRestartActivityProcess can use it
		// to run the kill exactly once.
		boolean wasCancelled = isCancelled;

		if (!isCancelled)
		{
			isCancelled = true;
			playerPresenter.removeOnFinishListener(this);

			if (executor != null)
			{
				if (appContext.getUpdateManager() != null)
					appContext.getUpdateManager().detachExecutor(executor);

				executor.shutdownNow();
				executor = null;
			}

			if (handler != null)
			{
				// Drops any restart still posted on the main thread.
				handler.removeCallbacksAndMessages(null);
				handler = null;
			}

			playerPresenter = null;
			handler = null;
			executor = null;
			viewerActivity = null;
			appContext = null;
		}

		return !wasCancelled;
	}

	@Override
	public synchronized void run()
	{
		// Example with restartForceDelay 60000: the Handler restart fires after 61000 ms unless a
		// playlist boundary comes first, and the executor backup fires after 70000 ms.
		if (!isCancelled)
		{
			queueRestart("scheduled restart (forced - playlist did not finish)", true, restartForceDelay + 1000);

			playerPresenter.addOnFinishListener(this);

			// if the queued restart does not happen, the runnable below forces the process kill
			executor.schedule(new RestartInvoker(this, false, "scheduled restart forced kill - regular restart did not perform"), restartForceDelay + 10000, TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public boolean onPlaylistFinish(final ScreenPresenter presenter)
	{
		// Only one of the two callbacks acts, chosen by isRestartOnItem; the one that acts returns
		// false after queueing an immediate restart.
		if (!isRestartOnItem)
		{
			queueRestart("scheduled restart on playlist finish", true, 0);
			return false;
		}

		return true;
	}

	@Override
	public boolean onPlaylistItemFinish(final ScreenPresenter presenter)
	{
		if (isRestartOnItem)
		{
			queueRestart("scheduled restart on item finish", true, 0);
			return false;
		}

		return true;
	}

	/**
	 * Posts through the main-thread Handler, so these restarts run on the UI thread and take the
	 * destroyScreen branch of the static kill method.
	 */
	public synchronized void queueRestart(String reason, boolean graceful, long delay)
	{
		if (isLogDebug())
			logDebug("queueRestart " + ((delay > 0) ? "after " + delay + " ms" : "now") + ", reason: " + reason);

		if (!isCancelled)
		{
			RestartInvoker restarter = new RestartInvoker(this, graceful, reason);
			if (delay <= 0)
				handler.post(restarter);
			else
				handler.postDelayed(restarter, delay);
		}
		else
			logDebug("performRestart: cancelled");
	}

	public synchronized void killAndRestartActivityProcess(boolean graceful)
	{
		// Captured before cancel() nulls the fields, since the static kill method still needs
		// both.
		final ViewerActivity activity = viewerActivity;
		final IAndroidAppContext ctx = appContext;

		// self-cancelation makes sure the process kill is performed only once
		if (!cancel())
			logDebug("killAndRestartActivityProcess: the restart was cancelled, skip");
		else
			killAndRestartActivityProcess(activity, ctx, graceful);
	}

	/**
	 * The static synchronized modifier locks the class object, not the instance. On the UI thread
	 * it destroys the screen; on any other thread, such as the executor backup, it only stops the
	 * guard monitor. Either way it then shuts down all services, requests a fast start and kills
	 * the process.
	 */
	public synchronized static void killAndRestartActivityProcess(final ViewerActivity activity, final IAndroidAppContext ctx, boolean graceful)
	{
		final ObjectLogger logger = new ObjectLogger(ctx.getLogger(), ViewerActivityGuardRestarter.class);

		try
		{
			logger.info("killAndRestartActivityProcess");

			if (Thread.currentThread() == Looper.getMainLooper().getThread())
			{
				activity.destroyScreen(true);
			}
			else
			{
				ctx.getApplicationServices().getGuardMonitor().guardMonitorStop(activity.getApplicationContext());
				logger.info("killAndRestartActivityProcess: not a UI thread, perfrorming service cleanup only");
			}

			ctx.shutdownAllServices();
		}
		catch (Throwable tre)
		{
			// Cleanup failures are only printed, so the fast-start request and the kill still run.
			SystemUtil.printStackTrace(System.err, "error terminating services before process restart", tre);
		}

		App.requestFastStart(activity.getApplicationContext(), 2000);

		logger.info("invoke terminate and restart of current process with pid pid=" + android.os.Process.myPid());

		// Runs the kill on a Timer thread 100 ms later, where it may block up to 5 s waiting for
		// video release without holding up the caller.
		new Timer().schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				try
				{
					boolean released = false;
					try
					{
						// wait for 5 secs... then perform the kill anyway
						released = VideoPlayerView.waitForRelease(5000);
					}
					catch(Exception e) {}

					if (!released)
						logger.warn("some resources can not be cleaned up");

					logger.info("killing process " + android.os.Process.myPid());
					android.os.Process.killProcess(android.os.Process.myPid());
				}
				catch (Throwable tre)
				{
					SystemUtil.printStackTrace(System.err, "error terminating process", tre);
				}
			}
		}, 100);
	}

	public static class RestartInvoker implements Runnable
	{
		public ViewerActivityGuardRestarter restarter;
		public String restartReason;
		public boolean graceful;

		public RestartInvoker(ViewerActivityGuardRestarter restarter, boolean graceful, String reason)
		{
			super();
			this.restarter = restarter;
			restartReason = reason;
			this.graceful = graceful;
		}

		@Override
		public void run()
		{
			// the restart point of execution *might* be reached more than once... just make sure
			// that we kill the process only once

			ViewerActivityGuardRestarter r = restarter;
			if (r != null)
			{
				// Locks the same monitor as cancel(), so the cancelled check and the kill cannot
				// interleave with a concurrent cancel.
				synchronized (r)
				{
					if (!r.isCancelled)
					{
						AppContext.logger().debug("RestartInvoker", "restarting (" + restartReason + ")");
						r.killAndRestartActivityProcess(graceful);
					}
					else
						AppContext.logger().debug("RestartInvoker", "cancelled");
				}
			}

			// Clears the reference after the first run, so running this invoker again does
			// nothing.
			restarter = null;
		}
	}
}
