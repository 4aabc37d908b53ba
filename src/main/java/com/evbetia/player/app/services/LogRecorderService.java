/*
 * Runs a foreground Android service that keeps a LogcatRecorder writing under the storage
 * directory's log/logcat folder, while callers drive it through the static runtime client, which
 * sends START, STOP and KEEP_SERVICE_ALIVE intents. onStartCommand passes these actions to the
 * synchronized startRecord and stopRecord methods, which own the recorder and an hourly split
 * executor. Each split restarts recording with the same tag, which moves logging to a new file.
 * Stop completion comes back through the notification queue: LogFinishListener writes "true" under
 * a queue key. The client clears that key when it sends a stop, and isStoppedLogFinished later
 * pops it.
 */
package com.evbetia.player.app.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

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

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

// android用のフォアグランドサービス（通知バーにアイコンを表示する）
// このアプリケーションでの用途：
//  ログを記録し続けるためのもの
public class LogRecorderService extends Service {
    /**
     * Used only as the channel for the NotificationCompat fallback in startForeground.
     */
    private static final String NOTIFICATION_CHANNEL_ID = LogRecorderService.class.getSimpleName();
    private static final String LOG_RECORD_START = "LOG_RECORD_START";
    private static final String LOG_RECORD_STOP = "LOG_RECORD_STOP";
    /**
     * Notification queue key that marks a finished stop; its stored text is
     * QUEUE_LOG_FINISH_NOTIFY, not the field name.
     */
    private static final String QUEUE_STOP_FINISH_NOTIFY = "QUEUE_LOG_FINISH_NOTIFY";
    private static final String DEFAULT_SERVICE_NAME = "Log Recorder Service";
    /**
     * Resolved against AppContext's storage directory by getLogDirectory, giving
     * <storage>/log/logcat.
     */
    static private final String LOG_DIRECTORY = "log" + File.separator + "logcat";
    /**
     * Also the id of the notification that every startForeground call replaces.
     */
    static final int serviceId = IApplicationServices.LogRecorderService_id;
    static final int serviceIcon = R.drawable.logrecord;

    /**
     * One client shared by all callers; it has no fields, so every call builds a fresh intent.
     */
    private final static ILogRecorderServiceClient runtimeClient = new LogRecorderRuntimeClient();
    public static ILogRecorderServiceClient getRuntimeClient () {
        return runtimeClient;
    }

    static final String serviceTag = LogRecorderService.class.getName();

    static public interface ILogRecorderServiceClient extends IKeepAliveServiceClient {
        void startRecord(Context context, String tag);

        void stopRecord(Context context, boolean isClean);

        boolean isStoppedLogFinished(Context context);

        File getLogDirectory();
    }

    // サービスへログ記録の開始・停止を要求するクライアント
    public static class LogRecorderRuntimeClient implements ILogRecorderServiceClient {
        /**
         * On API 26+ startForegroundService obliges the service to call startForeground soon,
         * which onCreate and onStartCommand both do; if the platform refuses with
         * SecurityException, a plain start is tried and the error is logged.
         */
        private void startSrv(Context context, Intent intent) {
            if (AndroidAppContext.isSdk26Plus()) {
                try {
                    context.startForegroundService(intent);
                } catch (SecurityException e) {
                    AndroidAppContext.startService(context, intent);
                    AppContext.logger().error(LogRecorderService.class.getSimpleName(),
                            "SecurityException when starting foreground service", e);
                }
            } else {
                AndroidAppContext.startService(context, intent);
            }
        }

        public void startRecord(Context context, String tag) {
            AppContext.logger().trace(LogRecorderRuntimeClient.class.getSimpleName(), "startRecord");
            // The setting is checked on the caller side, so a disabled recorder does not start the
            // service; the service checks it again in its own startRecord.
            if (AppContext.sharedStore().isLogRecorderEnabled()) {
                AppContext.logger().trace(LogRecorderRuntimeClient.class.getSimpleName(), "sending LogRecorderService." + LOG_RECORD_START + "/tag=" + tag + " from " + android.os.Process.myPid());
                Intent serviceIntent = new Intent(context, LogRecorderService.class);
                serviceIntent.setAction(LOG_RECORD_START);
                serviceIntent.putExtra("tag", tag);
                startSrv(context, serviceIntent);
            } else {
                AppContext.logger().trace(LogRecorderRuntimeClient.class.getSimpleName(), "startRecord: will not start because log recording is disabled");
            }
        }

        public void stopRecord(Context context, boolean isClean) {
            // Pops and discards any earlier stop-finished flag first, so a later
            // isStoppedLogFinished sees only the flag written for this stop.
            AndroidAppContext.getInstance().getApplicationServices().getNotificationQueue().popAllNotifications(context, QUEUE_STOP_FINISH_NOTIFY);
            AppContext.logger().trace(LogRecorderService.class.getSimpleName(), "sending LogRecorderService." + LOG_RECORD_STOP + " from " + android.os.Process.myPid());
            Intent serviceIntent = new Intent(context, LogRecorderService.class);
            serviceIntent.setAction(LOG_RECORD_STOP);
            // onStartCommand reads this as isClean, and a true value makes LogFinishListener
            // delete the log files before it raises the flag.
            serviceIntent.putExtra("clean", isClean);
            startSrv(context, serviceIntent);
        }

        public boolean isStoppedLogFinished(Context context) {
            final boolean isStoped;
            if (AppContext.sharedStore().isLogRecorderEnabled()) {
                // Popping consumes the flag, so a true result is returned once, and only the first
                // popped value is parsed; an empty queue means the stop has not finished. With
                // recording disabled there is nothing to wait for, so the result is true at once.
                final List<String> notified = AndroidAppContext.getInstance().getApplicationServices().getNotificationQueue().popAllNotifications(context, QUEUE_STOP_FINISH_NOTIFY);
                isStoped = !notified.isEmpty() && Boolean.parseBoolean(notified.get(0));
            } else {
                isStoped = true;
            }

            return isStoped;
        }

        public File getLogDirectory() {
            return LogRecorderService.getLogDirectory();
        }

        public void keepAlive(Context context) {
            final Intent serviceIntent = new Intent(context, LogRecorderService.class);
            // onStartCommand restarts recording on this action only when no recorder exists.
            serviceIntent.setAction("KEEP_SERVICE_ALIVE");
            startSrv(context, serviceIntent);
        }
    }

    /**
     * Completion callback handed to LogcatRecorder.destroy, or run directly when there is no
     * recorder. It can empty the log directory, then sets the stop-finished flag that
     * isStoppedLogFinished reads.
     */
    public static class LogFinishListener implements Runnable {
        public LogFinishListener(Context context, boolean isCleanFiles) {
            this.context = context;
            this.cleanFiles = isCleanFiles;
        }

        @Override
        public void run() {
            if (cleanFiles) FileUtil.deleteAllFiles(getLogDirectory(), null);
            AndroidAppContext.getInstance().getApplicationServices().getNotificationQueue().setNotification(context, QUEUE_STOP_FINISH_NOTIFY, "true");
            // Drops the context after its single use so the listener stops referencing it.
            this.context = null;
        }

        public Context context;
        public boolean cleanFiles;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Every read and write of this field and splitExecutor happens under the service's monitor,
     * through synchronized methods or the split task's synchronized block.
     */
    LogcatRecorder recorder = null;
    ScheduledExecutorService splitExecutor;
    static volatile boolean notificationStarted = false;
    /**
     * Set once startForeground succeeds. onStartCommand uses it to promote the service only while
     * it is not yet in the foreground, and STOP calls stopForeground only when it is set.
     */
    boolean isForeground = false;

    /**
     * Posts or replaces the ongoing notification under serviceId, so each call only changes the
     * shown text. startRecord and onStartCommand use it to display the current state. Blank text
     * becomes the default name. If the app's builder throws, a minimal NotificationCompat
     * notification is tried, and a second failure is only logged.
     */
    private synchronized void startForeground(String text) {
        try {
            if (text == null || text.trim().isEmpty()) {
                text = DEFAULT_SERVICE_NAME;
            }
            Notification notification = AndroidAppContext.buildNotification(this.getApplicationContext(),
                    serviceIcon, "Signage Log Recorder", text, false);
            startForeground(serviceId, notification);
            isForeground = true;
        } catch (Exception e) {
            AppContext.logger().error(this, "Failed to start foreground service. Fallback to NotificationCompat", e);
            try {
                // Fallback to NotificationCompat
                final Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(serviceIcon)
                        .setContentTitle(DEFAULT_SERVICE_NAME)
                        .setContentText(text)
                        .build();
                
                startForeground(serviceId, notification);
                isForeground = true;
            } catch (Exception fallbackError) {
                AppContext.logger().error(this, "Fallback notification also failed", fallbackError);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 即座に startForeground を呼ぶ（失敗は内部で catch する）
        startForeground("Initializing Log Recorder Service");

        try {
            // Recording starts when the service is created, so after a sticky restart the
            // null-intent onStartCommand finds hasRecorder true and does not start it again.
            if (AppContext.sharedStore().isLogRecorderEnabled())
                startRecord("srvstart");
        } catch (Throwable e) {
            AppContext.logger().wtf(this, "error starting service");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (this) {
            // Destroys the recorder without writing the finish flag and without deleting files.
            stopRecord(false, false);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start as foreground if not started yet (Android 8+ requirement)
        if (AndroidAppContext.isSdk26Plus() && !isForeground) {
            startForeground("Processing request...");
        }

        String tag = "main";
        try {
            if (intent != null) {
                final String action = intent.getAction();
                AppContext.logger().trace(LogRecorderService.this, "LogRecorderService received " + action);
                if (LOG_RECORD_START.equals(action)) {
                    // Update notification to active running state
                    startForeground("Recording logs");

                    if (intent.getExtras() != null)
                        tag = intent.getExtras().getString("tag");
                    // getString returns null when the tag extra is missing, so the tag falls back
                    // to main.
                    if (tag == null) tag = "main";
                    startRecord(tag);
                } else if (LOG_RECORD_STOP.equals(action)) {
                    boolean isClean = false;
                    if (intent.getExtras() != null)
                        isClean = intent.getExtras().getBoolean("clean");
                    // Passing true makes the LogFinishListener run, so a client polling
                    // isStoppedLogFinished sees the stop complete, even when no recorder was
                    // running.
                    stopRecord(true, isClean);

                    // Exit foreground state
                    if (isForeground) {
                        try {
                             // The true argument also removes the ongoing notification.
                             stopForeground(true);
                             isForeground = false;
                        } catch (Throwable t) {
                             AppContext.logger().error(this, "Error stopping foreground", t);
                        }
                    }
                    stopSelf();
                } else if ("KEEP_SERVICE_ALIVE".equals(action)) {
                    // Keep-alive only revives a missing recorder; a running one keeps its current
                    // file and tag.
                    if (!hasRecorder())
                        startRecord("logsrvrst");
                } else {
                    AppContext.logger().trace(LogRecorderService.this, "LogRecorderService unknown action " + action);
                }
            } else {
                // A null intent comes from a sticky restart; recording resumes here only if
                // onCreate did not already start it.
                if (!hasRecorder())
                    startRecord("main");
            }
        } catch (Throwable th) {
            AppContext.logger().error(LogRecorderService.this, "LogRecorderService exception in service start", th);
        }
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return START_STICKY;
    }

    static private File getLogDirectory() {
        return new File(AppContext.getInstance().getStorageDirectory(), LOG_DIRECTORY);
    }

    private synchronized boolean hasRecorder() {
        return recorder != null;
    }

    /**
     * Always destroys any existing recorder before creating a new one with the given tag, which is
     * how the split task moves to a new file. The executor is created only when none exists, so
     * repeated starts do not stack schedules. With a 60-minute initial delay and period, recording
     * started at minute 0 is rolled at minutes 60, 120 and so on.
     */
    private synchronized void startRecord(String tag) {
        if (recorder != null) {
            recorder.destroy();
            recorder = null;
        }
        AppContext.logger().trace(LogRecorderService.this, "startRecord");
        if (AppContext.sharedStore().isLogRecorderEnabled()) {
            recorder = new LogcatRecorder(AppContext.getInstance(), getLogDirectory(), tag);
            recorder.start();
            if (splitExecutor == null) {
                splitExecutor = Executors.newScheduledThreadPool(1, new BasicThreadFactory.Builder().
                        priority(3).
                        namingPattern("log-record-split-%d").daemon(true).build());
                splitExecutor.scheduleAtFixedRate(splitTask, 60, 60, TimeUnit.MINUTES);
            }
            startForeground("Log recording is started");
        } else {
            // Without recording there is no other startForeground call on this path, so API 26+
            // still gets a notification stating the disabled state.
            if(AndroidAppContext.isSdk26Plus()) {
                startForeground("Log recording is disabled");
            }
            AppContext.logger().trace(LogRecorderService.this, "LogRecorderService log recording is disabled, skip recording start");
        }
    }

    /**
     * The split executor is shut and nulled first, so no split can restart recording after the
     * stop. When notification is requested, the listener runs when LogcatRecorder.destroy
     * completes, or at once with no recorder, so the flag is written in both cases; otherwise no
     * flag is set.
     */
    private synchronized void stopRecord(boolean shouldNotifyCompletion, boolean shouldCleanLogs) {
        if (splitExecutor != null) {
            splitExecutor.shutdown();
            splitExecutor = null;
        }
        final LogFinishListener finishListener = new LogFinishListener(getApplicationContext(), shouldCleanLogs);
        final LogcatRecorder rec = recorder;
        if (shouldNotifyCompletion) {
            if (rec != null) {
                rec.destroy(finishListener);
                recorder = null;
            } else {
                finishListener.run();
            }
        } else {
            if (rec != null) {
                rec.destroy();
                recorder = null;
            }
        }
    }

    // 記録中のログを一定時間ごとに新しいファイルへ切り替える
    Runnable splitTask = new Runnable() {
        @Override
        public void run() {
            synchronized (LogRecorderService.this) {
                final LogcatRecorder rec = recorder;
                // Because stopRecord nulls splitExecutor under the same lock, a run that was
                // already queued before the stop does nothing.
                if (rec != null && splitExecutor != null) {
                    String tag = rec.getTag();
                    startRecord(tag);
                }
            }
        }
    };
}
