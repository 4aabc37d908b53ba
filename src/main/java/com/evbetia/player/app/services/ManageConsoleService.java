/*
 * Runs an HttpConsoleServer inside a foreground service for remote management, using the port,
 * user and password held in SharedStore. Callers use the static client, which sends START, STOP or
 * KEEP_SERVICE_ALIVE intents. onStartCommand maps these to the synchronized start and stop
 * methods, which own the httpd field. While the console is enabled, each start path also arms a
 * one-minute exact alarm that sends KEEP_SERVICE_ALIVE again. The service thereby keeps reviving a
 * dead server and rescheduling itself.
 */
package com.evbetia.player.app.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.evbetia.player.R;
import com.evbetia.player.app.App;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.console.http.HttpConsoleServer;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.app.widgets.NotificationCancelTask;

// リモート管理用 HTTP コンソールを動かす android 用のフォアグランドサービス
public class ManageConsoleService extends Service {
	private static final String CONSOLE_START = "MANAGE_CONSOLE_START";
	private static final String CONSOLE_STOP = "MANAGE_CONSOLE_STOP";
	/**
	 * 10021 is used separately for short-lived start and stop notices.
	 */
	static final int serviceId = IApplicationServices.ManageConsoleService_id;
	static final int serviceIcon = R.drawable.manage;
	/**
	 * One client shared by all callers; every call builds a new intent and goes through send.
	 */
	private static IManageConsoleServiceClient serviceRuntimeClient = new ManageConsoleServiceClient();
	public static IManageConsoleServiceClient getRuntimeClient () {
		return serviceRuntimeClient;
	}

	static final String serviceTag = ManageConsoleService.class.getName();

	public static class ManageConsoleServiceClient implements IManageConsoleServiceClient {
		@Override
		public void start(Context context, boolean isForceRestart, boolean isDisplayMessage) {
			// サービスへコンソールの起動を要求する
			final Intent serviceIntent = new Intent(context, ManageConsoleService.class);
			serviceIntent.putExtra("forceRestart", isForceRestart);
			serviceIntent.putExtra("displayNotifications", isDisplayMessage);
			send(context, serviceIntent, CONSOLE_START);
		}

		@Override
		public void stop(Context context, boolean isDisplayMessage) {
			final Intent serviceIntent = new Intent(context, ManageConsoleService.class);
			serviceIntent.putExtra("displayNotifications", isDisplayMessage);
			send(context, serviceIntent, CONSOLE_STOP);
		}

		@Override
		public void keepAlive(Context context) {
			final Intent serviceIntent = new Intent(context, ManageConsoleService.class);
			send(context, serviceIntent, "KEEP_SERVICE_ALIVE");
		}

		/**
		 * Sets the action last, so all three callers share one path; the isTrace check avoids
		 * building the log string when tracing is off.
		 */
		public final void send(Context context, Intent serviceIntent, final String action) {
			serviceIntent.setAction(action);
			if (AppContext.logger().isTrace(ManageConsoleService.class)) {
				AppContext.logger().trace(ManageConsoleService.class, "sending " + action);
			}
			AndroidAppContext.startService(context, serviceIntent);
		}
	}

	public interface IManageConsoleServiceClient extends IKeepAliveServiceClient {
		void start(Context context, boolean isForceRestart, boolean isDisplayMessage);

		void stop(Context context, boolean isDisplayMessage);
	}

	HttpConsoleServer httpd;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private synchronized void startForeground(String extraMessagePart) {
		Context servicesContext = getApplicationContext();
		Notification notification = AndroidAppContext.buildNotification(servicesContext, serviceIcon, "Signage Remote Access", extraMessagePart, false);
		startForeground(serviceId, notification);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			final boolean isManageConsoleEnabled = AppContext.sharedStore().isManageConsoleEnabled();
			// On API 26+ the service is put in the foreground whether or not the console is
			// enabled; on older versions only while it is enabled.
			if (isManageConsoleEnabled || AndroidAppContext.isSdk26Plus())
				startForeground("");
			if(isManageConsoleEnabled) {
				AppContext.logger().debug(this, "onCreate, starting");
				// httpd is still null here, so forceRestart has no effect; the second true posts
				// the three-second started notice.
				start(true, true);
				scheduleKeepAlive();
			} else {
				AppContext.logger().debug(this, "onCreate, remote console is disabled");
			}
		} catch (Throwable e) {
			AppContext.logger().wtf(this, "error starting service", e);
		}
	}

	@Override
	public void onDestroy() {
		// stop(false) closes the server before the service ends; the keep-alive alarm is not
		// cancelled here, so it can start the service again.
		stop(false);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			SharedStore sharedStore = AppContext.sharedStore();
			if (intent != null) {
				final String action = intent.getAction();
				if(AppContext.logger().isTrace(ManageConsoleService.class)) {
					AppContext.logger().trace(ManageConsoleService.class, "Received " + action);
				}
				if (CONSOLE_START.equals(action)) {
					boolean isForceRestart = false;
					boolean isDisplayMessage = false;
					if (intent.getExtras() != null) {
						// Both flags default to false when the extra is missing.
						isForceRestart = intent.getExtras().getBoolean("forceRestart", false);
						isDisplayMessage = intent.getExtras().getBoolean("displayNotifications", false);
					}
					start(isForceRestart, isDisplayMessage);
					this.scheduleKeepAlive();
				} else if (CONSOLE_STOP.equals(action)) {
					boolean isDisplayMessage = false;
					if (intent.getExtras() != null)
						isDisplayMessage = intent.getExtras().getBoolean("displayNotifications", false);
					stop(isDisplayMessage);
					// STOP does not re-arm the alarm, but an alarm already armed can still fire;
					// it restarts the server only if the console setting is enabled.
					stopSelf();
				} else if ("KEEP_SERVICE_ALIVE".equals(action)) {
					if (sharedStore.isManageConsoleEnabled()) {
						start(false, false);
						this.scheduleKeepAlive();
					}
				}
			} else {
				// A null intent comes from a sticky restart and is handled like a keep-alive.
				if (sharedStore.isManageConsoleEnabled()) {
					start(false, false);
					this.scheduleKeepAlive();
				}
			}
		} catch(Throwable t) {
			AppContext.logger().wtf(this, "error in onStartCommand", t);
		}
		return START_STICKY;
	}

	/**
	 * A live server is kept unless a restart is forced; a dead server, or any server on a forced
	 * restart, is terminated first. The enabled setting is checked only after that, so a forced
	 * start while the console is disabled shuts the server and leaves none running.
	 */
	private synchronized void start(boolean isForceRestart, boolean isDisplayMessage) {
		IAppContext appContext = AppContext.getInstance();
		ILogger logger = appContext.getLogger();
		// Taken before stop clears httpd, so a restart logs e.g. "http console restarted on port
		// 8080" instead of "started".
		boolean wasStarted = this.httpd != null;
		if(this.httpd != null) {
			if(this.httpd.isAlive() && !isForceRestart) {
				logger.trace(this,"start: already running");
				return;
			} else {
				stop(false);
			}
		}
		if(!AppContext.sharedStore().isManageConsoleEnabled()) {
			logger.debug(this,"start: manage console disabled, dismiss");
			return;
		}
		SharedStore ss = appContext.getSharedStore();
		final int port = ss.getManageConsolePort();
		final String console_pass = ss.getManageConsolePassword();
		final String console_user = ss.getManageConsoleUser();

		// httpd is assigned before start, so after a failed start the next start call still finds
		// it and terminates it unless isAlive reports true.
		httpd = new HttpConsoleServer(AppContext.getInstance(), port, console_user, console_pass);
		try {
			httpd.start();
			String message = "http console "+(wasStarted ? "re" : "")+"started on port " + port;
			logger.debug(this, message);
			if (isDisplayMessage) {
				Notification notification = AndroidAppContext.buildNotification(this.getApplicationContext(),
						android.R.drawable.ic_dialog_info, "Signage Remote Access", message, false);
				final NotificationManager nm = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
				final String widgetTag = ManageConsoleService.serviceTag;
				// Posts the notice under the service tag with id 10021, apart from the ongoing
				// notification, and NotificationCancelTask removes it after 3000 ms.
				nm.notify(widgetTag, 10021, notification);
				NotificationCancelTask.schedule(getApplicationContext(), 3000L, widgetTag, 10021);
			}
		} catch (Throwable e) {
			logger.debug(this, "http console failed to start on port " + port, e);
			appContext.displayNotification(serviceTag, serviceId, android.R.drawable.ic_dialog_alert, "Signage HTTP error", "http console failed to start on port " + port + " (" + e + ")", true);
		}
	}

	/**
	 * With no server running, httpd is left alone but the stop is still logged. With display on, a
	 * stop notice is posted under id 10021 and cancelled after three seconds.
	 */
	private synchronized void stop(boolean isDisplayMessage) {
		if (httpd != null) {
			httpd.terminate();
			httpd = null;
		}
		AppContext.logger().debug(this, "http server stopped");
		if (isDisplayMessage) {
			final String serviceTag = ManageConsoleService.serviceTag;
			AppContext.getInstance().displayNotification(serviceTag, 10021,
					android.R.drawable.ic_dialog_info, "Signage HTTP stopped", "http console stopped", false);
			NotificationCancelTask.schedule(getApplicationContext(), 3000L, serviceTag, 10021);
		}
	}

	/**
	 * The fixed request code 12 and the same intent give the same PendingIntent on every call, so
	 * each call moves the one pending alarm rather than adding another. A call at elapsed time
	 * 10000 ms sets it for 70000 ms. ELAPSED_REALTIME_WAKEUP counts from boot, including sleep,
	 * and wakes the device.
	 */
	private synchronized void scheduleKeepAlive() {
        if(AppContext.sharedStore().isManageConsoleEnabled()) {
            final Context context = App.getContext();
            Intent alive = new Intent(context, getClass());
            alive.setAction("KEEP_SERVICE_ALIVE");
            PendingIntent pintent = PendingIntent.getService(context, 12, alive, AndroidAppContext.immutableUpdateCurrentFlags());
            AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
            // 60000 ms.
            final long oneMinute = 1 * 60 * 1000;
            AndroidAppContext.setExactAlarm(alarm, AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + oneMinute, pintent, alive);
        }
	}
}
