/*
 * Runs logcat recording inside a started Android service that is driven by intents from a static
 * client object. The client's startRecord, stopRecord and keepAlive each build an intent with an
 * action and extras. onStartCommand decodes the intent and calls the synchronized startRecord or
 * stopRecord, which share the recorder and split executor under the service's own lock. While
 * recording, an hourly task restarts the recorder with the same tag so output is split. On stop, a
 * finish listener can delete the log directory and posts "true" to a notification queue, which the
 * client's isStoppedLogFinished reads back.
 */
package com.evbetia.player.app;

import com.evbetia.player.app.services.IKeepAliveServiceClient;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.evbetia.player.R;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.LogcatRecorder;
import com.evbetia.player.util.FileUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Service that keeps logcat recording running.
 * It can also be started without an intent when the system restarts it.
 */
public class LogRecorderService extends Service {
	
	static final int serviceIcon = R.drawable.logrecord;
	static final String serviceTag = LogRecorderService.class.getName();
	static final int serviceId = IApplicationServices.LogRecorderService_id;
	
	private static final String LOG_RECORD_START = "LOG_RECORD_START";
	private static final String LOG_RECORD_STOP = "LOG_RECORD_STOP";
	private static final String LOG_DIRECTORY = "log/logcat";
	private static final String QUEUE_STOP_FINISH_NOTIFY = "QUEUE_LOG_FINISH_NOTIFY";
	/**
	 * Shared by every caller through getRuntimeClient; it holds no state, so one instance serves
	 * all.
	 */
	private static ILogRecorderServiceClient runtimeClient = new LogRecorderRuntimeClient();

	protected static ILogRecorderServiceClient getRuntimeClient() {
		return runtimeClient;
	}
	
	/**
	 * Non-null exactly while a recording is running; read and replaced only under this service's
	 * lock.
	 */
	LogcatRecorder recorder = null;
	/**
	 * Created on the first start and cleared by stopRecord, so a non-null value also tells
	 * splitTask that recording has not been stopped.
	 */
	ScheduledExecutorService splitExecutor;
	
	boolean isForeground = false;
	
	static volatile boolean notificationStarted = false;
	
	/**
	 * Builds the service notification and promotes the service using serviceId, the log recorder
	 * id from IApplicationServices.
	 */
	private synchronized void startForeground(String contentText) {
		if (!this.isForeground) {
			Notification serviceNotification = AndroidAppContext.buildNotification(getApplicationContext(), LogRecorderService.serviceIcon,
					"Signage Log Recorder", contentText, false);
			startForeground(LogRecorderService.serviceId, serviceNotification);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		try {
			boolean logRecordEnabled = AppContext.sharedStore().isLogRecorderEnabled();
			// Goes foreground with empty text when recording is enabled or on SDK 26+, even if
			// recording then stays off.
			if (logRecordEnabled || AndroidAppContext.isSdk26Plus()) {
				startForeground("");
			}
			if (logRecordEnabled) {
				startRecord("srvstart");
			}
		} catch (Throwable e) {
			AppContext.logger().wtf(this, "error starting service");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		synchronized(this) {
			this.stopRecord(false, false);
			this.isForeground = false;
		}
	}

	/**
	 * Returns START_STICKY, so after the system kills the service it may be restarted with a null
	 * intent, which the last branch handles by starting a "main" recording.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try{
			if(null!=intent){
				String action=intent.getAction();
				AppContext.logger().trace(this, "LogRecorderService received "+action);
				if(LOG_RECORD_START.equals(action)){
					// The tag falls back to "main" both when there are no extras and when the
					// extras lack a "tag" string.
					String tag = intent.getExtras()!=null?intent.getExtras().getString("tag"):"main";
					if (tag == null) {
						tag = "main";
					}
					this.startRecord(tag);
				} else if (LOG_RECORD_STOP.equals(action)) {
					// The clean flag defaults to false without extras, so files are kept unless
					// the caller asked otherwise.
					this.stopRecord(true, intent.getExtras()!=null?intent.getExtras().getBoolean("clean"):false);
					this.stopSelf();
				} else if (IKeepAliveServiceClient.SERVICE_KEEP_ALIVE.equals(action)) {
					// Keep-alive only restarts recording when none runs, so a live recorder is not
					// cut into a new file.
					if (!this.hasRecorder()) {
						this.startRecord("logsrvrst");
					}
				} else {
					AppContext.logger().trace(this, "LogRecorderService unknown action "+action);
				}
			} else if (!this.hasRecorder()) {
				this.startRecord("main");
			}
		}catch(Throwable t){
			AppContext.logger().error(this, "LogRecorderService exception in service start", t);
		}
		return Service.START_STICKY;
	}
	
	/**
	 * Runs on the caller's side. It never touches the recorder directly; it only sends intents to
	 * the service.
	 */
	public static class LogRecorderRuntimeClient implements ILogRecorderServiceClient {
		
		private void startSrv(Context ctx, Intent intent) {
			AndroidAppContext.startService(ctx, intent);
		}
		
		@Override
		public void startRecord(Context ctx, String tag) {
			
			AppContext.logger().trace("LogRecorderRuntimeClient", "startRecord");
			
			// Checks the setting before sending anything, so no intent is sent while recording is
			// disabled; the service checks the setting again in its own startRecord.
			final boolean isEnabled = AppContext.sharedStore().isLogRecorderEnabled();
			if (isEnabled) {

				AppContext.logger().trace("LogRecorderRuntimeClient", "sending LogRecorderService."+LOG_RECORD_START+"/tag="+tag+" from "+android.os.Process.myPid());
				Intent intent = new Intent(ctx, LogRecorderService.class);

				intent.setAction(LOG_RECORD_START);
				intent.putExtra("tag", tag);
				startSrv(ctx, intent);

			} else {

				AppContext.logger().trace("LogRecorderRuntimeClient", "startRecord: will not start because log recording is disabled");

			}
		}
		
		@Override
		public void keepAlive(Context ctx) {
			Intent intent = new Intent(ctx, LogRecorderService.class);
			intent.setAction(SERVICE_KEEP_ALIVE);
			startSrv(ctx, intent);
		}
		
		@Override
		public void stopRecord(Context ctx, boolean cleanFiles) {
			NotificationQueueService.INotificationQueueServiceClient qs = AndroidAppContext.getInstance().getApplicationServices().getNotificationQueue();
			// Drains any leftover finish value before sending the stop. That way
			// isStoppedLogFinished only sees the answer to this stop and not one from an earlier
			// stop.
			qs.popAllNotifications(ctx, QUEUE_STOP_FINISH_NOTIFY);
			
			AppContext.logger().trace("LogRecorderService", "sending LogRecorderService.LOG_RECORD_STOP from "+android.os.Process.myPid());
			Intent intent = new Intent(ctx, LogRecorderService.class);
			
			intent.setAction(LOG_RECORD_STOP);
			intent.putExtra("clean", cleanFiles);
			startSrv(ctx, intent);
		}
		
		@Override
		public boolean isStoppedLogFinished(Context ctx) {
			
			final boolean isEnabled = AppContext.sharedStore().isLogRecorderEnabled();
			if (isEnabled) {
				
				NotificationQueueService.INotificationQueueServiceClient qs = AndroidAppContext.getInstance().getApplicationServices().getNotificationQueue();
				final List<String> finishNotify = qs.popAllNotifications(ctx, QUEUE_STOP_FINISH_NOTIFY);
				return !finishNotify.isEmpty() && Boolean.parseBoolean(finishNotify.get(0));
				
			} else {
				
				return true;
				
			}
			
			
		}
		
		@Override
		public File getLogDirectory() {
			return LogRecorderService.getLogDirectory();
		}
	}
	
	private static File getLogDirectory() {
		// Resolves to <storage>/log/logcat, the same path as LOG_DIRECTORY, and is used both for
		// recording and for deleting files.
		return new File(AppContext.getInstance().getStorageDirectory(), "log/logcat");
	}
	
	private synchronized boolean hasRecorder() {
		return recorder != null;
	}
	
	/**
	 * Any existing recorder is destroyed first, so at most one recorder writes at a time. Calling
	 * this with the current tag is how the hourly split starts a fresh recorder.
	 */
	private synchronized void startRecord(String tag) {
		
		if (this.recorder != null) {
			this.recorder.destroy();
			this.recorder = null;
		}
		
		AppContext.logger().trace(this, "startRecord");
		
		final boolean isEnabled = AppContext.sharedStore().isLogRecorderEnabled();
		if (isEnabled) {
			
			this.recorder = new LogcatRecorder(AppContext.getInstance(), getLogDirectory(), tag);
			this.recorder.start();
			// The executor is made only once. Later restarts, including those from splitTask
			// itself, leave the schedule as it is: a single low-priority daemon thread runs the
			// first split 60 minutes after start and then one every 60 minutes.
			if (this.splitExecutor == null) {
				this.splitExecutor = Executors.newScheduledThreadPool(1, new ThreadFactoryBuilder()
						.setPriority(Thread.NORM_PRIORITY - 2)
						.setNameFormat("log-record-split-%d")
						.setDaemon(true).build());
				this.splitExecutor.scheduleAtFixedRate(splitTask, 60, 60, TimeUnit.MINUTES);
			}

			this.startForeground("Log recording is started");
		} else {

			AppContext.logger().trace(this, "LogRecorderService log recording is disabled, skip recording start");
		}
	}
	
	// periodically restarts the recorder with the same tag to split the log files
	Runnable splitTask = new Runnable() {
		@Override
		public void run() {
			// Uses the same monitor as the synchronized methods, so a split cannot interleave with
			// stopRecord. Once stopRecord has nulled splitExecutor, a run that was already due
			// does nothing.
			synchronized(LogRecorderService.this) {
				if (recorder != null && splitExecutor != null) {
					String tag = recorder.getTag();
					startRecord(tag);
				}
			}
		}
	};
	
	/**
	 * Always shuts down the split schedule. notifyFinish decides whether the finish listener runs
	 * at all. onDestroy passes false, so no finish value is posted then.
	 */
	private synchronized void stopRecord(boolean notifyFinish, boolean cleanFiles) {
		if (splitExecutor != null) {
			splitExecutor.shutdown();
			splitExecutor = null;
		}
		// Created on every call but only run when notifyFinish is true.
		LogFinishListener finishListener = new LogFinishListener(getApplicationContext(), cleanFiles);
		LogcatRecorder rec = this.recorder;
		if (notifyFinish) {
			// destroy(finishListener) runs the listener once the recorder has finished, so file
			// deletion does not overlap writing.
			if (rec != null) {
				rec.destroy(finishListener); // onFinish will do the callback
				this.recorder = null;
			} else {
				finishListener.run(); // manually notify
			}
		} else if (rec != null) {
			rec.destroy(); // onFinish will not be called
			this.recorder = null;
		}
	}

	/**
	 * Runs once recording has finished, or right away when nothing was recording. It optionally
	 * wipes the log directory, then posts "true" for isStoppedLogFinished.
	 */
	static class LogFinishListener implements Runnable {

		Context context;
		boolean cleanFiles;
		
		LogFinishListener(Context context, boolean cleanFiles) {
			this.context = context;
			this.cleanFiles = cleanFiles;
		}
		@Override
		public void run() {
			if (this.cleanFiles) {
				FileUtil.deleteAllFiles(getLogDirectory(), null);
			}
			NotificationQueueService.INotificationQueueServiceClient qs = AndroidAppContext.getInstance().getApplicationServices().getNotificationQueue();
			qs.setNotification(context, QUEUE_STOP_FINISH_NOTIFY, "true");
			// Drops the context reference after posting, so the listener holds no context after it
			// has run.
			this.context = null;
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Only started through intents, never bound, so there is no binder to return.
		return null;
	}
	
	/**
	 * The client contract. Callers start and stop recording, poll for stop completion and get the
	 * log directory without reaching the service instance.
	 */
	public interface ILogRecorderServiceClient extends IKeepAliveServiceClient {
		void startRecord(Context ctx, String tag);

		void stopRecord(Context ctx, boolean cleanFiles);
		
		boolean isStoppedLogFinished(Context ctx);
		
		File getLogDirectory();
	}

}
