/*
 * Keeps a client process alive by watching for regular pings and killing that process when they
 * stop. Clients go through GuardMonitorServiceClient, which sends this service an intent carrying
 * an action and the caller's pid. ViewMonitor drives those calls from a view's message queue: it
 * sends START once, then a PING every PING_INTERVAL. onStartCommand passes each action to the
 * synchronized startMonitor, stopMonitor and pingMonitor, which own the single ProcessGuardMonitor
 * thread and persist whether monitoring is on. When no ping arrives within PING_TIMEOUT, that
 * thread calls restartProcess, which requests a fast start and kills the monitored pid.
 */
package com.evbetia.player.app.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.View;

import com.evbetia.player.R;
import com.evbetia.player.app.App;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.services.guard.ResumeRestartTimer;
import com.evbetia.player.app.store.AndroidPropertyStore;
import com.evbetia.player.app.store.IPropertyStore;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ViewerActivityGuardMonitorService extends Service
{
	/**
	 * Always true, and read only by ProcessGuardMonitor.run to log its thread start.
	 */
	public boolean isLogDebug()
	{
		return true;
	}
	
	/**
	 * onStartCommand matches these action strings, and GuardMonitorServiceClient.send sets them,
	 * so both sides share these constants.
	 */
	private static final String ALIVE_GUARD_MONITOR_PING = "ALIVE_GUARD_MONITOR_PING";
	private static final String ALIVE_GUARD_MONITOR_START = "ALIVE_GUARD_MONITOR_START";
	private static final String ALIVE_GUARD_MONITOR_STOP = "ALIVE_GUARD_MONITOR_STOP";
	private static final String ALIVE_GUARD_MONITOR_START_SERVICE = "ALIVE_GUARD_MONITOR_START_SERVICE";
	private static final String ALIVE_GUARD_MONITOR_STOP_SERVICE = "ALIVE_GUARD_MONITOR_STOP_SERVICE";
	
	/**
	 * ViewMonitor sends a ping this often, and the monitor thread sleeps twice this long between
	 * checks.
	 */
	public static int PING_INTERVAL = 30 * 1000;
	/**
	 * Computed once at class initialisation: 30000 * 2 + 10000 = 70000 ms. A later change to
	 * PING_INTERVAL does not update it.
	 */
	public static int PING_TIMEOUT = PING_INTERVAL * 2 + 10 * 1000;

	/**
	 * Notification id given to startForeground by every fallback tier, so each attempt targets the
	 * same notification.
	 */
	static final int serviceId = IApplicationServices.GuardMonitorService_id;
	static final int serviceIcon = R.drawable.guardmonitor;

	/**
	 * Set true by startMonitor and false by stopMonitor. After a sticky restart, onStartCommand
	 * reads it to decide whether to schedule the resume timer.
	 */
	private static String PROPERTY_IS_MONITOR_STARTED = "isMonitorStarted";
	
	/**
	 * The single active monitor, or null. It changes only under the service lock, and
	 * restartProcess compares against it to ignore a monitor that was stopped or replaced.
	 */
	private ProcessGuardMonitor processMonitor;

	// Track foreground service state
	private boolean isForegroundStarted = false;
	// Track if service was started as foreground service
	private boolean wasStartedAsForegroundService = false;

	/**
	 * Runs on every PING action, so the log recorder is refreshed at the ping rate.
	 */
	public void keepServicesAlive()
	{
		AndroidAppContext.getInstance().getApplicationServices().getLogRecorder()
				.keepAlive(getApplicationContext());
	}
	
	/**
	 * Assigned in onCreate, so isMonitorStarted and setMonitorStarted must not run before
	 * onCreate.
	 */
	IPropertyStore monitorProperties;
	
	public boolean isMonitorStarted()
	{
		return monitorProperties.getBoolean(PROPERTY_IS_MONITOR_STARTED, Boolean.FALSE);
	}
	
	public void setMonitorStarted(boolean val)
	{
		monitorProperties.putBoolean(PROPERTY_IS_MONITOR_STARTED, val);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		AppContext.logger().debug(this, "Service onCreate()");

		monitorProperties = new AndroidPropertyStore(getApplicationContext(), "monitor.service.state");
	}

	private synchronized void ensureForegroundStarted(String message, boolean forceStart) {
	    // If already started and not forcing, do nothing
	    if (isForegroundStarted && !forceStart) {
	        return;
	    }

	    // onStartCommand sets wasStartedAsForegroundService on API 26+, so this holds there on
	    // every call. Below 26 it depends on the keep-alive setting, the SDK check or forceStart.
	    boolean shouldStartForeground = wasStartedAsForegroundService 
	            || AppContext.sharedStore().isRestartKeepAlive() 
	            || AndroidAppContext.isSdk26Plus()
	            || forceStart;

	    if (shouldStartForeground) {
	        if (message == null || message.isEmpty()) {
	            message = "Guard monitor is running";
	        }

	        try {
	            // isForegroundStarted is set only after startForeground succeeds, so a failure
	            // leaves later calls free to retry.
	            startForeground(serviceId, createNotification(message));
	            isForegroundStarted = true;
	            
	            AppContext.logger().debug(this, "Foreground service started successfully");
	        } catch (Exception e) {
	            // Log the error for debugging
	            AppContext.logger().error(this, "Failed to start foreground service", e);
	            
	            // If we were required to start in foreground but failed, 
	            // try with a simpler notification
	            if (wasStartedAsForegroundService || forceStart) {
	                try {
	                    // Use a different notification configuration as fallback
	                    Notification fallback = createFallbackNotification(message);
	                    startForeground(serviceId, fallback);
	                    isForegroundStarted = true;
	                    AppContext.logger().info(this, "Foreground service started with fallback notification");
	                } catch (Exception fallbackException) {
	                    AppContext.logger().error(this, "Even fallback notification failed", fallbackException);
	                    
	                    // Last resort - try minimal notification
	                    try {
	                        Notification minimal = createMinimalNotification();
	                        startForeground(serviceId, minimal);
	                        isForegroundStarted = true;
	                        AppContext.logger().warn(this, "Foreground service started with minimal notification");
	                    } catch (Exception finalException) {
	                        AppContext.logger().error(this, "All notification attempts failed", finalException);
	                    }
	                }
	            }
	        }
	    } else {
	        AppContext.logger().debug(this, "Foreground start not required by business logic");
	    }
	}

	private Notification createNotification(String message) {
	    return AndroidAppContext.buildNotification(getApplicationContext(), serviceIcon, "Signage Guard Monitor", message, false);
	}

	// Create a fallback notification with different configuration
	@SuppressLint("WrongConstant")
	private Notification createFallbackNotification(String message) {
	    // From API 26 a notification must name a channel. Registering an existing channel id again
	    // is allowed, so every call re-creates it. If the manager is null, the notification is
	    // still built.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        NotificationChannel channel = new NotificationChannel(
	                "guard_monitor_fallback",
	                "Guard Monitor",
	                NotificationManager.IMPORTANCE_LOW
	        );

	        NotificationManager manager = getSystemService(NotificationManager.class);
	        if (manager != null) {
	            manager.createNotificationChannel(channel);
	        }

	        return new Notification.Builder(this, "guard_monitor_fallback")
	                .setContentTitle("Guard Monitor")
	                .setContentText(message)
	                .setSmallIcon(serviceIcon)
	                .build();
	    } else {
	        return new Notification.Builder(this)
	                .setContentTitle("Guard Monitor")
	                .setContentText(message)
	                .setSmallIcon(serviceIcon)
	                .build();
	    }
	}

	// Create a minimal notification as last resort
	@SuppressLint("WrongConstant")
	private Notification createMinimalNotification() {
	    // Uses a platform icon and fixed text, so it depends on neither serviceIcon nor the
	    // caller's message.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        NotificationChannel channel = new NotificationChannel(
	                "guard_monitor_minimal",
	                "Service",
	                NotificationManager.IMPORTANCE_LOW
	        );

	        NotificationManager manager = getSystemService(NotificationManager.class);
	        if (manager != null) {
	            manager.createNotificationChannel(channel);
	        }

	        return new Notification.Builder(this, "guard_monitor_minimal")
	                .setContentTitle("Service Running")
	                .setContentText("Background service active")
	                .setSmallIcon(android.R.drawable.ic_dialog_info) // Use system icon
	                .build();
	    } else {
	        return new Notification.Builder(this)
	                .setContentTitle("Service Running")
	                .setContentText("Background service active")
	                .setSmallIcon(android.R.drawable.ic_dialog_info)
	                .build();
	    }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		synchronized (this) 
		{
			// stopMonitor also clears the persisted started flag. A normal destroy therefore
			// leaves nothing to resume; only a process death that skips onDestroy keeps the flag
			// true for the next sticky restart.
			stopMonitor(0);
		}

		// Clean up foreground state
		isForegroundStarted = false;
		wasStartedAsForegroundService = false;
	}

	/**
	 * Non-null only while a resume is pending; it is created with PING_TIMEOUT.
	 */
	private ResumeRestartTimer resumeTimer;

	public void startResumeTimer()
	{
		// The null check keeps repeated calls from creating a second timer.
		if (resumeTimer == null)
		{
			resumeTimer = ResumeRestartTimer.create(AndroidAppContext.getInstance(), this, PING_TIMEOUT);
			resumeTimer.start();
		}
	}
	
	/**
	 * Every start, stop and ping calls this, so any client activity drops a pending resume.
	 */
	public void cancelResumeTimer()
	{
		if (resumeTimer != null)
		{
			resumeTimer.cancel();
			resumeTimer = null;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    // The force argument below always equals wasStartedAsForegroundService: true on API 26+,
	    // and false below 26, since only onDestroy otherwise resets it.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        wasStartedAsForegroundService = true;
	    }

	    if (wasStartedAsForegroundService) {
	        ensureForegroundStarted("Player guard service is running", true);
	    } else {
	        ensureForegroundStarted("Player guard service is running", false);
	    }

	    // restarted by the system without an intent: resume the monitor if it was running before
	    if (intent == null && processMonitor == null 
	        && !isResumeInactive && AppContext.sharedStore().isRestartKeepAlive()) {
	        // isResumeInactive also becomes true when any action is handled. So a null-intent
	        // start schedules a resume at most once per service instance, and never after a client
	        // has already sent an action.
	        isResumeInactive = true;
	        if (isMonitorStarted()) {
	            AppContext.logger().info(this, "monitor last known state is started; scheduling resume timer");
	            startResumeTimer();
	        }
	    }

	    // process action from intent
	    if (intent != null) {
	        try {
	            final String action = intent.getAction();
	            AppContext.logger().trace(this, "Received "+action+" service pid="+android.os.Process.myPid());
	            
	            // Defaults to 0 when the extra is missing; stopMonitor and ping treat 0 as "no pid
	            // given".
	            final int parentPid = intent.getIntExtra("pid", 0);
	            boolean actionPerformed = false;

	            if (ALIVE_GUARD_MONITOR_PING.equals(action)) {
	                pingMonitor(parentPid);
	                actionPerformed = true;
	                
	                // Keep services alive for ping action
	                keepServicesAlive();
	            } else if (ALIVE_GUARD_MONITOR_START.equals(action)) {
	                startMonitor(parentPid);
	                actionPerformed = true;
	            } else if (ALIVE_GUARD_MONITOR_STOP.equals(action)) {
	                stopMonitor(parentPid);
	                actionPerformed = true;
	            } else if (ALIVE_GUARD_MONITOR_STOP_SERVICE.equals(action)) {
	                // Stopping the monitor before stopSelf ends its thread and clears the flag.
	                // onDestroy then repeats stopMonitor with processMonitor already null.
	                stopMonitor(parentPid);
	                stopSelf();
	                actionPerformed = true;
	            } else if (ALIVE_GUARD_MONITOR_START_SERVICE.equals(action)) {
	                // This action starts no monitor; it only cancels a pending resume and forces
	                // the foreground notification.
	                cancelResumeTimer();
	                // Force foreground start for this action as well
	                ensureForegroundStarted("Player guard service is started", true);
	                actionPerformed = true;
	            } else {
	                AppContext.logger().warn(this, "unknown "+action+" service pid="+android.os.Process.myPid());
	            }

	            // checks if this onStartCommand triggers an action
	            isResumeInactive = isResumeInactive || actionPerformed;
	        } catch (Throwable t) {
	            AppContext.logger().error(this, "error in onStartCommand", t);
	        }
	    }

	    // START_STICKY lets the system recreate the service after process death and call
	    // onStartCommand with a null intent, which takes the resume branch above.
	    return Service.START_STICKY;
	}

	/**
	 * Once true, it stays true for the life of this service instance.
	 */
	private boolean isResumeInactive = false;

	// START ALIVE
	public synchronized void startMonitor(int pid)
	{
		// stop of monitor first, to clean previous configuration
		stopMonitor(0);
		
		cancelResumeTimer();
		// The flag is persisted before the keep-alive check, so it reads true even when no thread
		// is created below.
		setMonitorStarted(true);

		// Only with restart keep-alive enabled is a thread created. Otherwise processMonitor stays
		// null, so every ping calls startMonitor again.
		if (AppContext.sharedStore().isRestartKeepAlive())
		{
			AppContext.logger().debug(this, "startMonitor "+pid);
			processMonitor = new ProcessGuardMonitor(pid);
			processMonitor.start();
		}
		else 
		{
			AppContext.logger().debug(this, "startMonitor "+pid+": already running, discard");
		}
	}

	// STOP ALIVE
	public synchronized void stopMonitor(int pid)
	{
		// Internal callers pass 0, which makes ProcessGuardMonitor.stop skip its pid-mismatch
		// warning.
		AppContext.logger().trace(this, "stopMonitor "+pid);
		cancelResumeTimer();
		setMonitorStarted(false);
		if (processMonitor != null)
		{
			processMonitor.stop(pid);
			// Clearing the field makes a late restartProcess from this monitor's thread fail the
			// identity check and return.
			processMonitor = null;
		}
	}

	// PING ALIVE
	public synchronized void pingMonitor(int pid)
	{
		cancelResumeTimer();
		AppContext.logger().trace(this, "pingMonitor "+pid);
		// A client that only pings is still watched: the first ping with no monitor running starts
		// one for the caller's pid.
		if (processMonitor == null)
		{
			startMonitor(pid);
		}
		else
		{
			processMonitor.ping(pid);
		}
	}

	/**
	 * Runs on the monitor thread. The lock covers only the identity check and the stop, so the
	 * kill below happens outside the service lock.
	 */
	private void restartProcess(ProcessGuardMonitor monitor, int pid) {
		
		synchronized (this) {
			// A monitor that was already stopped or replaced leaves the process alone.
			if (processMonitor != monitor)
				return;
			// The calling thread is the monitor's own, so this interrupts and marks it stopped;
			// its run loop exits once checkProcess returns. It also clears the persisted flag.
			stopMonitor(0);
		}
		
		// A pid of 0 means no process is known, so only the log line below runs.
		if (pid != 0) {
			AppContext.logger().info(this, "killing process "+pid);
			
			App.requestFastStart(getApplicationContext(), 5000);
			
			try {
				// If the kill throws, the error is logged and the method continues.
				android.os.Process.killProcess(pid);
				
			} catch (Throwable t) {
				AppContext.logger().info(this, "error killing expired process "+t);
			}
		}
		
		AppContext.logger().info(this, "requesting player start");
	}

	/**
	 * Client-side API: each guardMonitor method sends one action, and createViewMonitor returns a
	 * pinger bound to this client.
	 */
	public interface IGuardMonitorServiceClient
	{
		IViewMonitor createViewMonitor();
		
		void guardMonitorStart(Context context);
		void guardMonitorStop(Context context);
		void guardMonitorPing(Context context);
		void guardMonitorStopService(Context context);
		void guardMonitorStartService(Context context);
	}
	
	public interface IViewMonitor
	{
		public void start(View view);
		public void stop();
	}

	//-------------
	// implementation
	//-------------
	
	public static class ViewMonitor implements Runnable, IViewMonitor
	{
		/**
		 * Every start, stop and ping goes through this client.
		 */
		IGuardMonitorServiceClient serviceClient;

		public ViewMonitor(IGuardMonitorServiceClient serviceClient)
		{
			this.serviceClient = serviceClient;
		}

		/**
		 * Non-null while running. It supplies the message queue for the ping loop, and setting it
		 * to null ends that loop.
		 */
		View view;
		
		@Override
		public void start(View view)
		{
			// One view per instance; calling start again without stop throws.
			if (this.view != null)
				throw new RuntimeException("monitor already started on view");
			
			this.view = view;
			try
			{
				serviceClient.guardMonitorStart(view.getContext());
				// The first ping comes PING_INTERVAL after START; after that, run reposts itself.
				view.postDelayed(this, PING_INTERVAL);
			}
			catch (Throwable t)
			{
				AppContext.logger().error("ViewMonitor", "error invoking start", t);
				// Clearing the view after a failure lets start be called again.
				this.view = null;
			}
		}

		@Override
		public void stop()
		{
			if (view != null)
			{
				try
				{
					// Queued pings are removed before STOP is sent, because a ping reaching the
					// service after STOP would start a new monitor through pingMonitor.
					view.removeCallbacks(this);
				}
				catch (Throwable t)
				{
					AppContext.logger().warn("ViewMonitor", "error removing callbacks");
				}
				try
				{
					AppContext.logger().debug("ViewMonitor", "stopping guard monitor");
					serviceClient.guardMonitorStop(view.getContext());
				}
				catch (Throwable t)
				{
					AppContext.logger().error("ViewMonitor", "error invoking stop", t);
				}
				view = null;
			}
		}

		@Override
		public void run()
		{
			if (view != null)
			{
				try
				{
					serviceClient.guardMonitorPing(view.getContext());
					// Each run schedules the next one. An exception clears the view, pings stop,
					// and the service later treats the process as expired.
					view.postDelayed(this, PING_INTERVAL);
				}
				catch (Throwable t)
				{
					AppContext.logger().error("ViewMonitor", "error invoking ping", t);
					view = null;
				}
			}
		}
	}

	/**
	 * One thread per instance. pid and ping time are atomic because service calls write them while
	 * the thread reads them.
	 */
	public class ProcessGuardMonitor implements Runnable
	{
		public ProcessGuardMonitor(int pid)
		{
			this.monitoredPid = new AtomicInteger(pid);
		}
		
		public Thread thread;
		
		public AtomicBoolean isStopped = new AtomicBoolean(false);

		/**
		 * start() overwrites this before the thread runs. Subtracting Long.MIN_VALUE from the
		 * current time would overflow.
		 */
		public AtomicLong pingTime = new AtomicLong(Long.MIN_VALUE);
		
		public AtomicInteger monitoredPid;
		
		@Override
		public void run()
		{
			if (isLogDebug()) 
				AppContext.logger().debug(this, "monitor check thread is started for pid="+monitoredPid.get());
			
			try
			{
				// stop() interrupts the sleep, which throws InterruptedException and leaves the
				// loop.
				while (!isStopped.get() && !Thread.currentThread().isInterrupted())
				{
					// check delay
					Thread.sleep(PING_INTERVAL * 2);
					// Example: with the last ping at time T, checks fall every 60000 ms. A check
					// at T+60 s sees 60000 ≤ 70000 (alive); one at T+120 s sees 120000 > 70000
					// (restart). A silent client is restarted 70 to 130 s after its last ping.
					checkProcess();
				}
			}
			catch (InterruptedException e)
			{
			}
			
			// Reached after a stop or an interrupt; the monitor cannot be restarted without
			// start().
			isStopped.set(true);
			thread = null;
		}

		public final void checkProcess() {
			// Each value is read once, so the log line and the kill use the same pid and time.
			int pid = monitoredPid.get();
			long lastPingTime = pingTime.get();
			
			// elapsedRealtime counts time in deep sleep and ignores wall-clock changes, so the
			// difference is a true interval.
			long currTime = SystemClock.elapsedRealtime();
			
			// elapsed time since last ping
			long elapsed = currTime - lastPingTime;
			
			// if elapsed time since last ping is greater than timeout, restart process
			if (elapsed > PING_TIMEOUT)
			{
				AppContext.logger().info(this, "monitor check: ping on "+pid+" expired, last seen before "+elapsed+" ms");
				// Passing this lets restartProcess do nothing if this monitor was already stopped
				// or replaced.
				restartProcess(this, pid);
				
			}
			else 
			{				
				if (AppContext.logger().isDebug(this)) 
					AppContext.logger().debug(this, "monitor check: process "+pid+" is alive, last ping before "+elapsed+" ms");
				
			}
		}
		
		public void start()
		{
			// The ping time is set before the thread starts, so the first check measures from
			// start.
			pingTime.set(SystemClock.elapsedRealtime());
			isStopped.set(false);
			thread = new Thread(this);
			thread.start();
		}

		public void stop(int pid) 
		{
			// pid 0 skips the check; a mismatch is only logged, and the monitor stops anyway.
			if (!isStopped.get() && pid != 0 && pid != monitoredPid.get())
			{
				AppContext.logger().warn(this, "monitor.stop(): pid="+pid+" differs from monitored pid="+monitoredPid.get());
			}
			// The interrupt wakes the thread from its sleep.
			if (thread != null)
				thread.interrupt();
			isStopped.set(true);
			thread = null;
		}

		public void ping(int pid) 
		{
			// A different pid is adopted unless it is 0. Example: monitored 1200, ping from 1350 →
			// monitored becomes 1350, and a later kill targets 1350.
			if (pid != monitoredPid.get())
			{
				AppContext.logger().warn(this, "monitor.ping(): new pid="+pid+" differs from monitored pid="+monitoredPid.get()+", assuming new pid");
				
				if (pid != 0)
					monitoredPid.set(pid);
			}
			
			pingTime.set(SystemClock.elapsedRealtime());
		}
		
	}

	/**
	 * One shared, stateless client; getRuntimeClient returns it.
	 */
	static GuardMonitorServiceClient runtimeClient = new GuardMonitorServiceClient(); 
	
	public static IGuardMonitorServiceClient getRuntimeClient()
	{
		return runtimeClient;
	}
	
	public static class GuardMonitorServiceClient implements IGuardMonitorServiceClient
	{
		@Override
		public void guardMonitorStart(Context context) 
		{
			// An explicit intent to this service. Every client method adds the caller's own pid,
			// which becomes the pid the monitor watches and may kill.
			Intent i = new Intent(context, ViewerActivityGuardMonitorService.class);
			i.putExtra("pid", android.os.Process.myPid()); // Pass the current process ID with the Intent
			send(context, i, ALIVE_GUARD_MONITOR_START);
		}

		@Override
		public void guardMonitorStop(Context context) 
		{
			Intent i = new Intent(context, ViewerActivityGuardMonitorService.class); 
			i.putExtra("pid", android.os.Process.myPid()); // Pass the current process ID with the Intent
			send(context, i, ALIVE_GUARD_MONITOR_STOP);
		}

		@Override
		public void guardMonitorPing(Context context) 
		{
			Intent i = new Intent(context, ViewerActivityGuardMonitorService.class); 
			i.putExtra("pid", android.os.Process.myPid()); // Pass the current process ID with the Intent
			send(context, i, ALIVE_GUARD_MONITOR_PING);
		}

		@Override
		public void guardMonitorStopService(Context context) 
		{
			Intent i = new Intent(context, ViewerActivityGuardMonitorService.class); 
			i.putExtra("pid", android.os.Process.myPid()); // Pass the current process ID with the Intent
			send(context, i, ALIVE_GUARD_MONITOR_STOP_SERVICE);
		}

		@Override
		public void guardMonitorStartService(Context context) 
		{
			Intent i = new Intent(context, ViewerActivityGuardMonitorService.class); 
			i.putExtra("pid", android.os.Process.myPid()); // Pass the current process ID with the Intent
			send(context, i, ALIVE_GUARD_MONITOR_START_SERVICE);
		}
		
		@Override
		public IViewMonitor createViewMonitor() 
		{
			return new ViewMonitor(this);
		}
		
		/**
		 * Sets the action and starts the service. Any failure is logged here and never reaches the
		 * caller.
		 */
		public final void send(Context context, Intent i, String action)
		{
			try
			{
				if (AppContext.logger().isTrace(this))
				{
					AppContext.logger().trace(
							ViewerActivityGuardMonitorService.class, "sending "+action+" from "+android.os.Process.myPid());	
				}

				i.setAction(action);
				AndroidAppContext.startService(context, i);
			}
			catch (Throwable t)
			{
				AppContext.logger().error(
						ViewerActivityGuardMonitorService.class, "error communicating with service", t);
			}
		}
	}
}
