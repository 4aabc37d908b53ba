/*
 * Runs a Runnable on the main thread through a Handler, either once or every period milliseconds.
 * It stops itself after a one-shot run or after any exception. start schedules the first run, and
 * run executes the task and then either reschedules or stops. stop clears pending posts and drops
 * the handler and the task, so the instance cannot be started again.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.os.Handler;
import android.os.Looper;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.update.IUpdateInvoker;

public class UIInovoker implements Runnable, IUpdateInvoker
{
	public Handler handler;
	public int period;
	public boolean isStarted = false;
	public boolean supressSubsequentTraces = false;
	public boolean runOnStart;
	public Runnable exec;
	public boolean runPerformed = false;
	
	public UIInovoker(Runnable exec)
	{
		this(exec, 0, true);
	}
	
	public UIInovoker(final Runnable exec, final int period, final boolean runOnStart)
	{
		this.runOnStart = runOnStart;
		this.period = period;
		this.exec = exec;
		this.handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void stop()
	{
		if( null != this.handler )
		{
			this.handler.removeCallbacksAndMessages(null);
		}
		exec = null;
		this.handler = null;
	}

	@Override
	public void start()
	{
		// stop nulls handler and exec, so a stopped invoker fails this check, and a second start
		// is also refused because isStarted is already set.
		if( this.isStarted || null == exec || null == this.handler )
		{
			AppContext.logger().error(this, " error starting ui executor");
			return;
		}
		if( this.runOnStart )
		{
			this.handler.post(this);
		}
		else
		{
			// For example, period 1000 with runOnStart false waits one second before the first
			// run; run then reschedules one second after each run finishes.
			this.handler.postDelayed(this, this.period);
		}
		this.isStarted = true;
	}

	@Override
	public void run()
	{
		try
		{
			if( null == this.handler || null == this.exec )
			{
				AppContext.logger().error(this, "can't run, executor stopped");
				this.stop();
				return;
			}
			this.exec.run();
            boolean trace = AppContext.logger().isTrace(this);
			if( this.period > 0 )
			{
				// With suppression on, only the first run is traced, because runPerformed becomes
				// true after it.
				if( trace && (!this.supressSubsequentTraces || !runPerformed) )
				{
					AppContext.logger().trace(this, "executing " + exec);
				}
				this.handler.postDelayed(this, this.period);
			}
			else
			{
                if( trace && (!this.supressSubsequentTraces || !runPerformed) )
				{
					AppContext.logger().trace(this, ": one time invocation finished,  " + exec.toString());
				}
				this.stop();
			}			
		}
		catch( Throwable ex)
		{
			this.stop();
			AppContext.logger().error(this, "can't run, executor stopped", ex);
		}
		// Set after both success and failure, so even a failed first run counts for trace
		// suppression.
		runPerformed = true;
	}

	@Override
	public int getPeriod()
	{
		return period;
	}
	
	public boolean isSupressSubsequentTraces()
	{
		return supressSubsequentTraces;
	}

	@Override
	public void setSupressSubsequentTraces(boolean supressSubsequentTraces)
	{
		this.supressSubsequentTraces = supressSubsequentTraces;
	}

	@Override
	public boolean isRunOnStart()
	{
		return this.runOnStart;
	}
}
