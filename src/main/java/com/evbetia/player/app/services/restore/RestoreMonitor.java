package com.evbetia.player.app.services.restore;

import android.content.Context;
import android.os.SystemClock;

import com.evbetia.player.app.App;
import com.evbetia.player.app.conf.AppContext;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Polls once a second until the restore delay has passed since the last user activity. It then
 * requests a fast start if restore is still enabled, and tells the client to cancel afterwards
 * unless it was stopped.
 */
class RestoreMonitor implements Runnable
{

	public Context ctx;
	public ViewerRestoreService.IViewerRestoreClient viewRestorerClient;

	public AtomicBoolean isStopped = new AtomicBoolean(false);
	/**
	 * This holds Long.MIN_VALUE until start() sets it.
	 */
	public AtomicLong startTime = new AtomicLong(Long.MIN_VALUE);
	public Thread thread;

	public RestoreMonitor(Context ctx, ViewerRestoreService.IViewerRestoreClient client)
	{
		super();
		this.ctx = ctx;
		this.viewRestorerClient = client;
	}

	/**
	 * Pushes the deadline out, e.g. a delay of 300000 and a touch at elapsed 1000000 mean no
	 * restore before 1300000.
	 */
	public void restartDelayInterval()
	{
		startTime.set(SystemClock.elapsedRealtime());
	}

	public void start()
	{
		startTime.set(SystemClock.elapsedRealtime());
		isStopped.set(false);

		thread = new Thread(this);
		thread.start();
	}

	public void stop()
	{
		isStopped.set(true);
		Thread t = thread;
		if (t != null)
			t.interrupt();

		thread = null;
	}

	public final long getRestoreDelay()
	{
		return AppContext.sharedStore().getStartOnInactivityInterval();
	}

	public final boolean isRestoreEnabled()
	{
		return AppContext.sharedStore().isStartOnInactivity();
	}

	@Override
	public void run()
	{
		try
		{
			// The delay and the enabled flag are read again on each pass, so settings changes
			// apply within about a second. Disabling ends the wait early.
			while(!isStopped.get() && SystemClock.elapsedRealtime() < (startTime.get() + getRestoreDelay()) && isRestoreEnabled())
			{
				Thread.sleep(1000);
			}

			AppContext.logger().debug(this, "restore timeout");

			if (!isStopped.get() && isRestoreEnabled())
			{
				AppContext.logger().debug(this, "restore timeout: restoring activity");
				restoreActivity();
			}
			else if (isStopped.get())
			{
				AppContext.logger().debug(this, "restore: restore is stopped, skipping");
			}
			else
			{
				AppContext.logger().debug(this, "restore timeout: restore is not enabled, skipping");
			}
		}
		catch (InterruptedException ex)
		{
		}

		// Also reached after an interrupt. The cancel request is sent only when the wait ended on
		// its own, and makes the service tear down the monitor and stop itself.
		boolean wasStopped = isStopped.getAndSet(true);
		thread = null;
		if (!wasStopped)
			viewRestorerClient.restoreMonitorCancel(ctx);
	}

	public final void restoreActivity()
	{
		if (AppContext.sharedStore().isStartOnInactivity())
		{
			App.requestFastStart(ctx, 0);
		}
	}
}
