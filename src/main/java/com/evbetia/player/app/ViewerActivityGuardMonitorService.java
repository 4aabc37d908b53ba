/*
 * Watches a player process by heartbeat and kills it when the heartbeats stop. A ViewMonitor posts
 * a runnable on a View every PING_INTERVAL, and each run sends a ping intent carrying the sender's
 * pid through GuardMonitorServiceClient. onStartCommand hands the start, stop, ping and
 * stop-service actions to startMonitor, stopMonitor and pingMonitor. A ProcessGuardMonitor thread
 * wakes every two intervals and checks how long ago the last ping came; when that is too long it
 * calls restartProcess, which drops the monitor and kills the pid. Command handling and monitor
 * replacement are serialized on the service instance's lock.
 */
package com.evbetia.player.app;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;

import com.evbetia.player.R;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ViewerActivityGuardMonitorService extends Service {
	/**
	 * Client side of the protocol: each guard* method sends one action to the service, tagged with
	 * the calling process's pid, and createViewMonitor gives the UI-side ping loop.
	 */
	public interface IGuardMonitorServiceClient {
		public void guardMonitorStart(Context context);
		public void guardMonitorStop(Context context);
		public void guardMonitorPing(Context context);
		public void guardMonitorStopService(Context context);
		public void guardMonitorStartService(Context context);
		public IViewMonitor createViewMonitor();
	}
	
	public interface IViewMonitor {
		void start(View v);
		void stop();
	}
		
	/**
	 * onStartCommand compares these action strings with equals, so sender and service must use
	 * exactly these values.
	 */
	private static final String ALIVE_GUARD_MONITOR_PING = "ALIVE_GUARD_MONITOR_PING";
	private static final String ALIVE_GUARD_MONITOR_START = "ALIVE_GUARD_MONITOR_START";
	private static final String ALIVE_GUARD_MONITOR_STOP = "ALIVE_GUARD_MONITOR_STOP";
	private static final String ALIVE_GUARD_MONITOR_STOP_SERVICE = "ALIVE_GUARD_MONITOR_STOP_SERVICE";
	private static final String ALIVE_GUARD_MONITOR_START_SERVICE = "ALIVE_GUARD_MONITOR_START_SERVICE";
	
	static final int serviceIcon = R.drawable.guardmonitor;
	static final int serviceId = IApplicationServices.GuardMonitorService_id;
	static final String serviceTag = ViewerActivityGuardMonitorService.class.getName();
	
	private ProcessGuardMonitor processMonitor;
	
	/**
	 * Heartbeat period in ms (30000). The UI pings at this rate, the watcher checks every 2 ×
	 * 30000 = 60000 ms, and a ping older than 60000 + 10000 = 70000 ms counts as expired.
	 */
	public static int PING_INTERVAL = 30 * 1000;
	
	/**
	 * The client holds no state, so this one shared instance, handed out by getRuntimeClient,
	 * serves every caller.
	 */
	static GuardMonitorServiceClient runtimeClient = new GuardMonitorServiceClient();
		
	boolean isLogDebug() {
		return true;
	}
	
	private void keepServicesAlive() {
		IApplicationServices services = AndroidAppContext.getInstance().getApplicationServices();
		services.getLogRecorder().keepAlive(getApplicationContext());
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
		// Enters the foreground with an empty message when keep-alive restarts are on or the
		// device runs API 26 or later; otherwise the foreground notification comes only from a
		// start or ping action.
		if (AppContext.sharedStore().isRestartKeepAlive() || AndroidAppContext.isSdk26Plus()) {
			startForeground("");
		}
	}
	
	private synchronized void startForeground(String msg) {
		Notification notification = AndroidAppContext.buildNotification(
				getApplicationContext(), serviceIcon, "Signage Guard Monitor", msg, false);
		startForeground(serviceId, notification);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		synchronized (this) {
			// Held under the service lock so teardown cannot interleave with onStartCommand or
			// restartProcess replacing the monitor; pid 0 skips the pid-mismatch warning in stop.
			stopMonitor(0);
		}
	}
	
	@Override
	public IBinder onBind(Intent bindIntent) {
		return null;
	}

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky service is recreated with a null intent, which is ignored here and leaves the
		// monitor as it is.
		if (intent != null) {
			try {
				String action = intent.getAction();
				AppContext.logger().trace(this, "Received " + action + " service pid=" + Process.myPid());
				// The pid defaults to 0 when the extra is absent; ping, stop and restartProcess
				// all treat 0 as no known pid.
				int pid = intent.getIntExtra("pid", 0);
				if (ALIVE_GUARD_MONITOR_PING.equals(action)) {
					pingMonitor(pid);
					keepServicesAlive();
				} else if (ALIVE_GUARD_MONITOR_START.equals(action)) {
					startMonitor(pid);
				} else if (ALIVE_GUARD_MONITOR_STOP.equals(action)) {
					stopMonitor(pid);
				} else if (ALIVE_GUARD_MONITOR_STOP_SERVICE.equals(action)) {
					stopMonitor(pid);
				    stopSelf();
				} else if (ALIVE_GUARD_MONITOR_START_SERVICE.equals(action)) ;
			} catch (Throwable ex) {
				AppContext.logger().error(this, "error in onStartCommand", ex);
			}
		}
		// START_STICKY has the system recreate the service after it is killed, so the guard comes
		// back.
		return Service.START_STICKY;
	}

	/**
	 * Always tears down any existing monitor first, so at most one watcher thread exists. A new
	 * monitor is created only when keep-alive restarts are on; otherwise the service is left with
	 * no monitor.
	 */
	private void startMonitor(int pid) {
		stopMonitor(0);
		if (AppContext.sharedStore().isRestartKeepAlive()) {
			startForeground("Player guard service is started");
			AppContext.logger().debug(this, "startMonitor " + pid);
			processMonitor = new ProcessGuardMonitor(pid);
			processMonitor.start();
		} else {
			AppContext.logger().debug(this, "startMonitor " + pid + ": already running, discard");
		}
	}
	
	private void stopMonitor(int pid) {
		AppContext.logger().trace(this, "stopMonitor " + pid);
		if (processMonitor != null) {
			processMonitor.stop(pid);
			processMonitor = null;
		}
	}
	
	private void pingMonitor(int pid) {
		startForeground("Guard service is started");
		AppContext.logger().trace(this, "pingMonitor " + pid);
		// A ping with no monitor, for example after the service was recreated or after
		// restartProcess cleared it, starts a fresh one for the pinging pid.
		if (processMonitor == null) {
			startMonitor(pid);
		} else {
			processMonitor.ping(pid);
		}
	}
	
	/**
	 * Runs on the watcher thread. The identity check lets only the monitor's own current thread
	 * act, so a thread whose monitor was stopped or replaced while it slept returns without
	 * killing. stopMonitor(0) interrupts the calling thread itself, which ends its loop once
	 * checkProcess returns.
	 */
	private void restartProcess(int pid) {
		startForeground("Guard service is started");
		synchronized (this) {
			// A monitor that was already stopped or replaced leaves the process alone.
			if (processMonitor == null || processMonitor.thread != Thread.currentThread()) {
				return;
			}
			stopMonitor(0);
		}
		// With pid 0 nothing is killed, but the monitor is still stopped, so watching resumes only
		// on the next start or ping.
		if (pid != 0) {
			AppContext.logger().info(this, "killing process " + pid);
			// The fast start, with the value 2000 + 3000 = 5000, is requested before the kill so
			// the player can come back after its process is gone.
			App.requestFastStart(getApplicationContext(), 2000 + 3000);
			try {
				Process.killProcess(pid);
			} catch (Throwable ex) {
				AppContext.logger().info(this, "error killing expired process " + ex);
			}
		}
		AppContext.logger().info(this, "requesting player start");
	}
		
	private class ProcessGuardMonitor implements Runnable {
		/**
		 * Set by start and cleared by stop or when run exits; restartProcess compares it with the
		 * current thread.
		 */
		Thread thread;
		AtomicBoolean isStopped = new AtomicBoolean(false);
		AtomicLong pingTime = new AtomicLong(Long.MIN_VALUE);
		AtomicInteger monitoredPid;
		
		public ProcessGuardMonitor(int pid) {
			monitoredPid = new AtomicInteger(pid);
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			if (isLogDebug()) {
				AppContext.logger().debug(this, "monitor check thread is started for pid=" + monitoredPid.get());
			}
			try {
				// Sleeps before checking, so the first check comes one full 60000 ms window after
				// start. stop interrupts the sleep, and the catch ends the loop.
				while (!isStopped.get() && !Thread.currentThread().isInterrupted()) {
					Thread.sleep(PING_INTERVAL * 2);
					checkProcess();
				}
			} catch (InterruptedException ie) {
				// stop requested
			}
			isStopped.set(true);
			thread = null;
		}
		
		@SuppressWarnings("deprecation")
		private void checkProcess() {
			final int pid = monitoredPid.get();
			// Example: a ping at 30000 ms and a check at 60000 give 30000, so the process is
			// alive. If pings then stop, the check near 120000 gives about 90000 > 70000 and calls
			// restartProcess. elapsedRealtime also counts deep sleep.
			long elapsed = SystemClock.elapsedRealtime() - pingTime.get();
			if (elapsed > PING_INTERVAL * 2 + 10000) {
				AppContext.logger().info(this,  "monitor check: ping on " + pid + " expired, last seen before " + elapsed + " ms");
				restartProcess(pid);
			} else {
				if (AppContext.logger().isDebug(this)) {
					AppContext.logger().debug(this,  "monitor check: process " + pid + " is alive, last ping before " + elapsed + " ms");
				}
			}
		}
		
		public void start() {
			// The ping clock starts now, so a newly watched process gets the full window before
			// its first ping is due.
			pingTime.set(SystemClock.elapsedRealtime());
			isStopped.set(false);
			thread = new Thread(this);
			thread.start();
		}
		
		public void stop(int pid) {
			// Warns only when a running monitor is stopped for a different nonzero pid; the stop
			// goes ahead either way.
			if (!isStopped.get() && pid != monitoredPid.get() && pid != 0) {
				AppContext.logger().warn(this, "monitor.stop(): pid=" + pid + " differs from monitored pid=" + monitoredPid.get() );
			}
			if (thread != null) {
				thread.interrupt();
			}
			isStopped.set(true);
			thread = null;
		}
		
		public void ping(int pid) {
			// A different pid is taken as the new process to watch. A ping with pid 0 only
			// refreshes the time and keeps the watched pid.
			if (pid != monitoredPid.get()) {
				AppContext.logger().warn(this, "monitor.ping(): new pid=" + pid + " differs from monitored pid=" + monitoredPid.get() + ", assuming new pid");
				if (pid != 0) {
					monitoredPid.set(pid);
				}
			}
			
			pingTime.set(SystemClock.elapsedRealtime());
		}
	}
	
	private static class GuardMonitorServiceClient implements IGuardMonitorServiceClient {
		@Override
		public IViewMonitor createViewMonitor() {
			return new ViewMonitor(this);
		}
		
		@Override
		public void guardMonitorStart(Context context) {
			Intent intent = new Intent(context, ViewerActivityGuardMonitorService.class);
			intent.putExtra("pid", Process.myPid());
			send(context, intent, ALIVE_GUARD_MONITOR_START);
		}
		
		@Override
		public void guardMonitorStop(Context context) {
			Intent intent = new Intent(context, ViewerActivityGuardMonitorService.class);
			intent.putExtra("pid", Process.myPid());
			send(context, intent, ALIVE_GUARD_MONITOR_STOP);
		}
		
		@Override
		public void guardMonitorPing(Context context) {
			Intent intent = new Intent(context, ViewerActivityGuardMonitorService.class);
			intent.putExtra("pid", Process.myPid());
			send(context, intent, ALIVE_GUARD_MONITOR_PING);
		}

		@Override
		public void guardMonitorStopService(Context context) {
			Intent intent = new Intent(context, ViewerActivityGuardMonitorService.class);
			intent.putExtra("pid", Process.myPid());
			send(context, intent, ALIVE_GUARD_MONITOR_STOP_SERVICE);			
		}
		
		@Override
		public void guardMonitorStartService(Context context) {
			Intent intent = new Intent(context, ViewerActivityGuardMonitorService.class);
			intent.putExtra("pid", Process.myPid());
			send(context, intent, ALIVE_GUARD_MONITOR_START_SERVICE);			
		}
		
		/**
		 * Sets the action on the prepared intent and starts the service with it; failures are
		 * logged and never thrown to the caller.
		 */
		private void send(Context context, Intent intent, String action) {
			try {
				if (AppContext.logger().isTrace(this)) {
					AppContext.logger().trace(ViewerActivityGuardMonitorService.class, "sending " + action + " from " + Process.myPid());
				}
				intent.setAction(action);
				AndroidAppContext.startService(context, intent);
			} catch (Throwable ex) {
				AppContext.logger().error(ViewerActivityGuardMonitorService.class, "error communicating with service", ex);
			}
		}
	}

	protected static IGuardMonitorServiceClient getRuntimeClient() {
		return runtimeClient;
	}
	
	/**
	 * Runs on the View's UI thread through postDelayed, so pings stop whenever the main thread is
	 * blocked. The guard therefore catches a hung UI as well as a dead process.
	 */
	public static class ViewMonitor implements Runnable, IViewMonitor {
		View view;
		IGuardMonitorServiceClient serviceClient;
		public ViewMonitor(IGuardMonitorServiceClient serviceClient) {
			this.serviceClient = serviceClient;
		}
		
		@Override
		public void start(View v) {
			// One view per monitor: a second start without stop throws.
			if (this.view != null) {
				throw new RuntimeException("monitor already started on view");
			}
			this.view = v;
			try {
				serviceClient.guardMonitorStart(view.getContext());
				view.postDelayed(this, PING_INTERVAL);
			} catch (Throwable ex) {
				AppContext.logger().error(ViewMonitor.class.getSimpleName(), "error invoking start", ex);
				// Clearing the view after a failure lets a later start try again.
				view = null;
			}
		}
		
		@Override
		public void stop() {
			// Does nothing when not started, so calling it more than once is harmless.
			if (view != null) {
				try {
					view.removeCallbacks(this);
				} catch (Throwable ex) {
					AppContext.logger().warn(ViewMonitor.class.getSimpleName(), "error removing callbacks");
				}
				try {
					AppContext.logger().debug(ViewMonitor.class.getSimpleName(), "stopping guard monitor");
					serviceClient.guardMonitorStop(view.getContext());
				} catch (Throwable ex) {
					AppContext.logger().error(ViewMonitor.class.getSimpleName(), "error invoking stop", ex);
				}
				view = null;
			}
		}
		
		@Override
		public void run() {
			// Reposts itself after each ping. Clearing the view on error breaks the cycle, and
			// stop removing the callbacks ends it normally.
			if (view != null) {
				try {
					serviceClient.guardMonitorPing(view.getContext());
					view.postDelayed(this, PING_INTERVAL);
				} catch (Throwable ex) {
					AppContext.logger().error(ViewMonitor.class.getSimpleName(), "error invoking ping", ex);
					view = null;
				}
			}
		}
	}
}
