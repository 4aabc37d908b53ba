/*
 * Keeps an HTTP management console server running inside a started Android service, set up with
 * port, user and password from the shared store. A static client turns start, stop and keep-alive
 * calls into intents. onStartCommand reads their extras and calls the synchronized start or stop,
 * which own the single httpd field. Each start or keep-alive schedules an alarm one minute ahead
 * that delivers another keep-alive, so while the console is enabled the server is checked about
 * once a minute and started again if it is gone. Turning the setting off ends this chain because
 * no further alarm is scheduled.
 */
package com.evbetia.player.app;

import com.evbetia.player.app.services.IKeepAliveServiceClient;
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
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.console.http.HttpConsoleServer;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.app.widgets.NotificationCancelTask;

public class ManageConsoleService extends Service {
	
	private static final String CONSOLE_STOP = "MANAGE_CONSOLE_STOP";
	private static final String CONSOLE_START = "MANAGE_CONSOLE_START";

	static final int serviceIcon = R.drawable.manage;
	static final String serviceTag = ManageConsoleService.class.getName();
	static final int serviceId = IApplicationServices.ManageConsoleService_id;
	
	/**
	 * Holds the current server. It is null only before the first start and after stop; a server
	 * that failed to start is kept.
	 */
	HttpConsoleServer httpd = null;
	
	private static IManageConsoleServiceClient serviceRuntimeClient = new ManageConsoleServiceClient();
	
	protected static IManageConsoleServiceClient getRuntimeClient() {
		return ManageConsoleService.serviceRuntimeClient;
	}
	
	/**
	 * Unlike the log recorder there is no guard here, so every call posts the service notification
	 * again with serviceId.
	 */
	private synchronized void startForeground(String contentText) {
		
		Notification serviceNotification = AndroidAppContext.buildNotification(getApplicationContext(), 
				serviceIcon, "Signage Remote Access", contentText, false);
		startForeground(serviceId, serviceNotification);
	}
	
	/**
	 * Runs on the caller's side. Each method only builds an intent with extras and hands it to
	 * send.
	 */
	private static class ManageConsoleServiceClient implements IManageConsoleServiceClient {

		@Override
		public void start(Context ctx, boolean forceRestart, boolean displayNotifications) {
			Intent intent = new Intent(ctx, ManageConsoleService.class);
			intent.putExtra("forceRestart", forceRestart);
			intent.putExtra("displayNotifications", displayNotifications);
			this.send(ctx, intent, CONSOLE_START);
		}
		
		@Override
		public void stop(Context ctx, boolean displayNotification) {
			Intent intent = new Intent(ctx, ManageConsoleService.class);
			intent.putExtra("displayNotifications", displayNotification);
			this.send(ctx, intent, CONSOLE_STOP);
		}

		@Override
		public void keepAlive(Context ctx) {
			Intent intent = new Intent(ctx, ManageConsoleService.class);
			this.send(ctx, intent, SERVICE_KEEP_ALIVE);
		}
		
		/**
		 * Sets the action last, then starts the service through AndroidAppContext. Tracing is
		 * checked first, so the message string is built only when tracing is on.
		 */
		private void send(Context ctx, Intent intent, String action) {
			intent.setAction(action);
			
			if (AppContext.logger().isTrace(ManageConsoleService.class)) {
				AppContext.logger().trace(ManageConsoleService.class, "sending "+action);
			}
			
			AndroidAppContext.startService(ctx, intent);
		}
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			boolean isEnabled = AppContext.sharedStore().isManageConsoleEnabled();
			if (isEnabled || AndroidAppContext.isSdk26Plus()) {
				this.startForeground("");
			}
			if (isEnabled) {
				AppContext.logger().debug(this, "onCreate, starting");
				// Creation forces a restart and shows notifications, then begins the keep-alive
				// alarm chain.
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
		super.onDestroy();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
				
		try {
			
			SharedStore ss = AppContext.sharedStore();
			
			if (intent != null) {
				String action = intent.getAction();
				
				if (AppContext.logger().isTrace(ManageConsoleService.class))
					AppContext.logger().trace(ManageConsoleService.class, "Received "+action);
				
				if (CONSOLE_START.equals(action)) {
					
					boolean forceRestart = false;
					boolean displayNotifications = false;
					
					// Missing extras leave both flags false: the start is not forced and shows no
					// notification.
					if (intent.getExtras() != null) {
						forceRestart = intent.getExtras().getBoolean("forceRestart", false);
						displayNotifications = intent.getExtras().getBoolean("displayNotifications", false);
					}
					
					start(forceRestart, displayNotifications);
					scheduleKeepAlive();
				} else if (CONSOLE_STOP.equals(action)) {
					
					boolean displayNotifications = false;
					
					if (intent.getExtras() != null) {
						displayNotifications = intent.getExtras().getBoolean("displayNotifications", false);
					}
					
					stop(displayNotifications);
					// The service stops itself after the server is torn down. No alarm is
					// scheduled on this path.
					this.stopSelf();
				} else if (IKeepAliveServiceClient.SERVICE_KEEP_ALIVE.equals(action)) {
					if (ss.isManageConsoleEnabled()) {
						// start(false, false) returns at once when the server is alive, so a
						// keep-alive tick only rebuilds a dead or missing server. It then
						// reschedules the next tick.
						start(false, false);
						scheduleKeepAlive();
					}
				}
				
			} else {
				
				// A sticky restart with a null intent is treated like a keep-alive.
				if (ss.isManageConsoleEnabled()) {
					start(false, false);
					scheduleKeepAlive();
				}
				
			}
		} catch (Throwable t) {
			AppContext.logger().wtf(this, "error in onStartCommand", t);
		}
		return Service.START_STICKY;
	}
	
	private synchronized void start(boolean forceRestart, boolean displayNotifications) {

		IAppContext ac = AppContext.getInstance();
		ILogger log = ac.getLogger();
		
		// Remembered before stop clears httpd, and used only to choose "restarted" over "started"
		// in the message.
		boolean isReStart = httpd != null;
		
		if (httpd != null) {
			// A live server is left alone unless forced. Otherwise the old server is terminated
			// before a new one is created on the port.
			if (httpd.isAlive() && !forceRestart) {
				log.trace(this, "start: already running");
				return;
			}
			
			this.stop(false);
		}
		
		// When disabled, any previous server has already been stopped above, so the console ends
		// up off.
		if (!AppContext.sharedStore().isManageConsoleEnabled()) {
			log.debug(this, "start: manage console disabled, dismiss");
		} else {
		
		
			SharedStore ss = ac.getSharedStore();
			int port = ss.getManageConsolePort();
			String pass = ss.getManageConsolePassword();
			String user = ss.getManageConsoleUser();
			
			httpd = new HttpConsoleServer(AppContext.getInstance(), port, user, pass);
			
			try {
				
				httpd.start();
				
				// For example, a second start on port 8080 logs "http console restarted on port
				// 8080".
				String msg = "http console "+(isReStart?"re":"")+"started on port "+port;
				log.debug(this, msg);
				
				if (displayNotifications) {
					Notification n = AndroidAppContext.buildNotification(getApplicationContext(), 
							android.R.drawable.ic_dialog_info, "Signage Remote Access",
							msg, false);


					NotificationManager nm = (NotificationManager)this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
					// Uses tag serviceTag with id 10021 and asks NotificationCancelTask to cancel
					// it after 3000, so the message is short-lived and separate from the
					// foreground notification.
					nm.notify(ManageConsoleService.serviceTag, 10021, n);
					NotificationCancelTask.schedule(this.getApplicationContext(), 3000, ManageConsoleService.serviceTag, 10021);
				}
				
			} catch (Throwable e) {
				log.debug(this, "http console failed to start on port "+port, e);

				ac.displayNotification(ManageConsoleService.serviceTag, ManageConsoleService.serviceId, android.R.drawable.ic_dialog_alert,
								"Signage HTTP error",
								"http console failed to start on port "+port+" ("+e+")",
								true);
			}
		}	
	}
	
	/**
	 * Safe to call with no server running; it still logs and can still show the stopped message.
	 */
	private synchronized void stop(boolean displayNotifications) {
		if (httpd != null) {
			httpd.terminate();
			httpd = null;
		}

		AppContext.logger().debug(this, "http server stopped");

		if (displayNotifications) {
			// Reuses tag serviceTag and id 10021, the same pair as the start message, with the
			// same scheduled cancel.
			AppContext.getInstance().displayNotification(ManageConsoleService.serviceTag, 10021, android.R.drawable.ic_dialog_info, 
					"Signage HTTP stopped",
					"http console stopped",
					false);
			NotificationCancelTask.schedule(this.getApplicationContext(), 3000, ManageConsoleService.serviceTag, 10021);
		}
	}
	
	/**
	 * Sets a one-shot wake-up alarm one minute of elapsed time ahead that sends a keep-alive
	 * intent to this service. Request code 12, the same intent and flags 0 give a matching
	 * PendingIntent on every call. Nothing is scheduled while the console is disabled.
	 */
	private synchronized void scheduleKeepAlive() {
		if (AppContext.sharedStore().isManageConsoleEnabled()) {
			Context context = App.getContext();
			Intent service = new Intent(context, this.getClass());
			service.setAction(IKeepAliveServiceClient.SERVICE_KEEP_ALIVE);
			PendingIntent pi = PendingIntent.getService(context, 12, service, 0);

			int oneMinute = 60000;

			AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			AndroidAppContext.setExactAlarm(alarm, AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + oneMinute, pi);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Only started through intents, never bound, so there is no binder to return.
		return null;
	}
	
	/**
	 * The client contract used by callers: start or stop the console and choose whether to show
	 * notifications.
	 */
	public interface IManageConsoleServiceClient extends IKeepAliveServiceClient {
		void start(Context ctx, boolean forceRestart, boolean displayNotifications);
		
		void stop(Context ctx, boolean displayNotifications);
	}

}
