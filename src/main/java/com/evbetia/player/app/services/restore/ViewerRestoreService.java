/*
 * Foreground service that restores the viewer after a period with no user activity.
 * RestoreMonitorRuntimeClient sends it a start intent, but only when start-on-inactivity is
 * enabled. startMonitor creates a RestoreMonitor thread and picks the source of activity events: a
 * 1x1 overlay window that watches outside touches when overlay drawing is allowed, otherwise
 * USER_INTERACTION_ACTION local broadcasts, used only if UserInteractionListenerService is
 * running. Either source resets the monitor's countdown. When the countdown ends by itself, the
 * monitor sends the cancel intent through the same client, which tears down the monitor and
 * overlay and stops the service.
 */
package com.evbetia.player.app.services.restore;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evbetia.player.R;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.services.IApplicationServices;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.util.AndroidUtil;

public class ViewerRestoreService extends Service {
    /**
     * Intent actions handled by onStartCommand; the cancel action is also sent by RestoreMonitor
     * through runtimeClient when its wait ends without a stop.
     */
    private static final String RESTORE_VIEW_MONITOR_START = "RESTORE_VIEW_MONITOR_START";
    private static final String RESTORE_VIEW_MONITOR_CANCEL = "RESTORE_VIEW_MONITOR_CANCEL";
    /**
     * Local broadcast action that any component can send to restart the inactivity countdown.
     */
    public static final String USER_INTERACTION_ACTION = "USER_INTERACTION_ACTION";

    /**
     * Shared client handed to every RestoreMonitor, so a monitor's cancel request comes back to
     * this service as an intent.
     */
    private static IViewerRestoreClient runtimeClient = new RestoreMonitorRuntimeClient();

    private static final int apiOVERLAY = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    private RestoreMonitor restoreMonitor;
    private static final int serviceId = IApplicationServices.ViewerRestoreClientService_id;
    private FrameLayout touchLayout;

    private static final IntentFilter iFilter = new IntentFilter(USER_INTERACTION_ACTION);
    private static final int serviceIcon = R.drawable.guardmonitor;
    private static final String serviceTag = ViewerRestoreService.class.getName();

    /* Runtime Implementation */

    static public class RestoreMonitorRuntimeClient implements IViewerRestoreClient {

        @Override
        public void restoreMonitorStart(Context applicationContext) {
            if (getSharedStore().isStartOnInactivity()) {
                Intent intent  = new Intent(applicationContext, ViewerRestoreService.class);
                intent.setAction(RESTORE_VIEW_MONITOR_START);

                AndroidAppContext.startService(applicationContext, intent, true);
            }
        }

        /**
         * Sent unconditionally. If the service is not running, it is created, tears down an empty
         * state and stops itself again.
         */
        @Override
        public void restoreMonitorCancel(Context applicationContext) {
            Intent intent  = new Intent(applicationContext, ViewerRestoreService.class);
            intent.setAction(RESTORE_VIEW_MONITOR_CANCEL);

            AndroidAppContext.startService(applicationContext, intent, false);
        }

        public SharedStore getSharedStore() {
            return AppContext.getInstance().getSharedStore();
        }
    }

    public static IViewerRestoreClient getRuntimeClient() {
        return ViewerRestoreService.runtimeClient;
    }

    public interface IViewerRestoreClient {
        void restoreMonitorStart(Context applicationContext);
        void restoreMonitorCancel(Context applicationContext);
    }

    /**
     * Only resets an existing monitor; broadcasts that arrive while no monitor exists are ignored.
     */
    private BroadcastReceiver userActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            restartDelayCountdown();
        }
    };

    public ViewerRestoreService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /* If service was requested normally we perform start immediately. Otherwise an intent
           is expected with mandatory action type:
           * RESTORE_VIEW_MONITOR_START: Start the view restore
           * RESTORE_VIEW_MONITOR_CANCEL: Stop the restore monitor

           Important to note that service itself may be requested several time, but to be safe
           only 1 request is allowed.
         */
        if (intent != null) {
            String action = intent.getAction();
            AppContext.logger().debug(this, "Received " + action);
            // The foreground notification is set up before the monitor, so the service is already
            // in the foreground while the overlay and thread are created.
            if (RESTORE_VIEW_MONITOR_START.equals(action)) {
                startForegroundImmediately();
                startMonitor();
            } else if (RESTORE_VIEW_MONITOR_CANCEL.equals(action)) {
                stopMonitor();
                stopSelf();
            }
        } else {
            startForegroundImmediately();
            startMonitor();
        }

        return START_STICKY;
    }

    /**
     * Failures are logged and swallowed, so the monitor still starts even if the service did not
     * enter the foreground.
     */
    public synchronized void startForegroundImmediately()
    {
        try
        {
            startForeground(serviceId, AndroidAppContext.buildNotification(
                    this.getApplicationContext(),
                    serviceIcon,
                    "Signage Restore",
                    "Restore service is running", false));
            AppContext.logger().debug(this, "startForeground called successfully");
        }
        catch (Throwable t)
        {
            AppContext.logger().error(this, "CRITICAL: startForeground failed", t);
            // Don't crash the service
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AppContext.logger().trace(this, "onCreate");

        // Paired with the unregister in onDestroy, so the receiver exists for the whole life of
        // the service instance.
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(userActivityReceiver, iFilter);
    }

    @Override
    public void onDestroy()
    {
       stopMonitor();
       LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(userActivityReceiver);
       AppContext.logger().trace(this, "onDestroy");
    }

    /**
     * Moves the monitor's start time to now, so a restore needs a full delay after the latest
     * activity. With a 60000 ms delay and activity at 50 s, restore cannot happen before 110 s.
     */
    private void restartDelayCountdown()
    {
        if (restoreMonitor != null) {
            restoreMonitor.restartDelayInterval();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public void startMonitor()
    {
        // If permission was granted we create invisible view for registering user
        // interactions and use intent based approach.
        // If not we rely on user interaction service if it is running.
        AppContext.logger().debug(ViewerRestoreService.class, "startMonitor");
        // A second start intent while a monitor exists does nothing, so only one monitor and one
        // overlay are ever active.
        if (restoreMonitor == null) {
            if(AndroidUtil.canDrawOverlay(this.getBaseContext()))
            {
                touchLayout = new FrameLayout(this);

                // Returns false so the touch is not consumed. With FLAG_WATCH_OUTSIDE_TOUCH,
                // touches anywhere else on screen also reach this listener.
                touchLayout.setOnTouchListener((v, event) ->
                {
                    // Local copy because stopMonitor may null the field at any time.
                    RestoreMonitor r = restoreMonitor;
                    if (r != null)
                        r.restartDelayInterval();
                    return false;
                });

                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(1,
                        1,
                        getLayoutType(),
                        // non-focusable window that is notified of touches outside of it
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                        PixelFormat.TRANSLUCENT);

                try {
                    // The monitor is created only after the window is added, so a permission
                    // failure leaves restoreMonitor null and a later start intent can try again.
                    wm.addView(touchLayout, lp);
                    AppContext.logger().trace(this, "created touchLayout " + System.identityHashCode(touchLayout) + " thread " + Thread.currentThread().getId());

                    restoreMonitor = new RestoreMonitor(this.getApplicationContext(), runtimeClient);
                    restoreMonitor.start();
                }
                catch (WindowManager.BadTokenException wte)
                {
                    AppContext.logger().error(this, "insufficient permissions", wte);
                    // the window could not be added because the overlay permission is not granted,
                    // show a visible indication so the user can complete the permission granting process
                    AndroidAppContext.getInstance().displayNotification(serviceTag, serviceId,
                            serviceIcon, "Signage Restore",
                            "Error: no permission granted, toggle restore again", true);
                }
                catch (Exception ex)
                {
                    AppContext.logger().error(this, "error starting restore monitor", ex);
                    AndroidAppContext.getInstance().displayNotification(serviceTag, serviceId,
                            serviceIcon, "Signage Restore",
                            "Error: " + ex.getMessage(), true);
                }
            }
            else
            {
                // Without an overlay, resets come only from USER_INTERACTION_ACTION broadcasts, so
                // the monitor is started only if the listener service is running.
                if (UserInteractionListenerService.isServiceRunning())
                {
                    restoreMonitor = new RestoreMonitor(this.getApplicationContext(), runtimeClient);
                    restoreMonitor.start();
                }
                else
                {
                    AppContext.logger().error(this, "Overdraw permission is unavailable and UserInteractionListenerService is not running");
                    AndroidAppContext.getInstance().displayNotification(serviceTag, serviceId,
                            serviceIcon, "Signage Restore",
                            "Error: no permission granted, toggle restore again", true);
                }
            }
        }
    }

    /**
     * Stops and interrupts the monitor thread, removes the overlay window, and then stops the
     * service; onDestroy calls it as well.
     */
    public void stopMonitor()
    {
        if (restoreMonitor != null)
        {
            restoreMonitor.stop();
            restoreMonitor = null;
        }

        if (touchLayout != null)
        {
            try
            {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                wm.removeView(touchLayout);
                AppContext.logger().trace(this, "removed touchLayout " + System.identityHashCode(touchLayout) + " thread " + Thread.currentThread().getId());
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            touchLayout = null;
        }

        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static int getLayoutType()
    {
        // API 26 and later require TYPE_APPLICATION_OVERLAY for overlay windows; older versions
        // use TYPE_PHONE.
        return AndroidAppContext.isSdk26Plus() ? apiOVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
    }
}
