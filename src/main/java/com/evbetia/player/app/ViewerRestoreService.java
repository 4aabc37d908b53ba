/*
 * Watches for touch inactivity and brings the player back once a configured idle delay passes.
 * Callers send START or CANCEL intents through the static runtime client. START adds a 1x1 overlay
 * window and launches a RestoreMonitor thread; touches on the overlay reset the thread's timer.
 * The thread polls once a second. When the delay elapses with restore still enabled, it asks the
 * app to fast start, then sends CANCEL so the service removes the overlay and stops.
 * restoreMonitor and touchLayout are shared by the touch callback, the monitor and the start/stop
 * paths.
 */
package com.evbetia.player.app;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.evbetia.player.R;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class ViewerRestoreService extends Service implements View.OnTouchListener {
	static final String serviceTag = ViewerRestoreService.class.getName();
	static final int serviceId = IApplicationServices.ViewerRestoreClientService_id;
	static final int serviceIcon = R.drawable.guardmonitor;
	private static final String RESTORE_VIEW_MONITOR_CANCEL = "RESTORE_VIEW_MONITOR_CANCEL";
	private static final String RESTORE_VIEW_MONITOR_START = "RESTORE_VIEW_MONITOR_START";

	private static final int APPLICATION_OVERLAY_LAYOUT_TYPE = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
	
    private RestoreMonitor restoreMonitor;
    FrameLayout touchLayout;

	/**
	 * Single shared client, which getRuntimeClient hands both to outside callers and to the
	 * monitor thread for posting CANCEL back to this service.
	 */
	private static IViewerRestoreClient runtimeClient = new RestoreMonitorRuntimeClient();

	public interface IViewerRestoreClient {
		void restoreMonitorCancel(Context ctx);

		void restoreMonitorStart(Context ctx);
	}
	
	private static class RestoreMonitorRuntimeClient 
	implements IViewerRestoreClient {
	    private void startSrv(Context ctx, Intent srv) {
	        AndroidAppContext.startService(ctx, srv);
	    }		
		
		public void restoreMonitorCancel(Context ctx) {
	        Intent srvIntent = new Intent(ctx, ViewerRestoreService.class);
	        srvIntent.setAction(RESTORE_VIEW_MONITOR_CANCEL);
	        startSrv(ctx, srvIntent);
			
		}

		public void restoreMonitorStart(Context ctx) {
			Intent srvIntent = new Intent(ctx, ViewerRestoreService.class);
			srvIntent.setAction(RESTORE_VIEW_MONITOR_START);
	        startSrv(ctx, srvIntent);
		}
	}	

	protected static IViewerRestoreClient getRuntimeClient() {
		return runtimeClient;
	}
	
    private class RestoreMonitor implements Runnable {
    	AtomicBoolean isStopped = new AtomicBoolean(false); 
    	/**
    	 * start() overwrites this before the thread exists, so the loop never reads the initial
    	 * value; touches move it forward through restartDelayInterval.
    	 */
    	AtomicLong startTime = new AtomicLong(Long.MIN_VALUE);
    	Thread thread;
        
        /**
         * Compared with SystemClock.elapsedRealtime, so the interval is read as milliseconds.
         */
        private long getRestoreDelay() {
        	return AppContext.sharedStore().getStartOnInactivityInterval();
        }
        
        private boolean isRestoreEnabled() {
        	return AppContext.sharedStore().isStartOnInactivity();
        }
        
		public void run() {
			boolean isRestoreTimeout = false;
			
			try {
				// Checked once a second, so a restore fires up to about a second late, and
				// switching the setting off ends the wait early. Example: delay 60000, start at
				// 1000, last touch at 40000: the loop exits at the first check at or after 100000.
				while (
					!isStopped.get() && 
					(SystemClock.elapsedRealtime() < (startTime.get() + getRestoreDelay())) &&
					isRestoreEnabled()
				){
					Thread.sleep(1000);
				}
				
				// Re-read after the loop because the loop also ends on a stop or a disabled
				// setting, not only on timeout.
				isRestoreTimeout = (!isStopped.get()) && isRestoreEnabled(); 
				AppContext.logger().debug(this, "restore timeout");
				if (isRestoreTimeout) {
	                AppContext.logger().debug(this, "restore timeout: restoring activity");
	            	restoreActivity();
	            } else if (isStopped.get()) {
	                AppContext.logger().debug(this, "restore: restore is stopped, skipping");
	            } else {
	                AppContext.logger().debug(this, "restore timeout: restore is not enabled, skipping");
	            }				
			} catch (InterruptedException e) {
				// do nothing
			}			
			
			// Also reached after an interrupt from stop(). CANCEL is sent only when the wait ended
			// on its own, and makes the service remove the overlay and stop.
			boolean wasStopped = isStopped.getAndSet(true);
			this.thread = null;
			if (!wasStopped) {
   				ViewerRestoreService.getRuntimeClient().restoreMonitorCancel(ViewerRestoreService.this);
			}
		}
		
		
		/**
		 * Called from onTouch on the UI thread while run reads the value on the monitor thread,
		 * hence the AtomicLong.
		 */
		public void restartDelayInterval() {
			startTime.set(SystemClock.elapsedRealtime());
		}
		
		public void start(){
			startTime.set(SystemClock.elapsedRealtime());
			isStopped.set(false);
			thread = new Thread(this);
			thread.start();
		}
		
		/**
		 * The interrupt wakes the thread from its sleep at once; since isStopped is already true,
		 * run then skips sending CANCEL.
		 */
		public void stop(){
			isStopped.set(true);
			if (thread != null) {
				thread.interrupt();
			}
			thread = null;
		}				
    }
	
    @Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system recreating the sticky service, so monitoring resumes
        // without an explicit START.
        if (intent != null) {
            String action = intent.getAction();
            AppContext.logger().debug(this, "Received " + action);
            
            if (RESTORE_VIEW_MONITOR_START.equals(action)) {
                startMonitor();
            } else if (RESTORE_VIEW_MONITOR_CANCEL.equals(action)) {
                stopMonitor();
                stopSelf();
            }
        } else {
        	startMonitor();
        }
        
        return START_STICKY;
    }    
    
    /**
     * Build and show service notification
     */
    private synchronized void startForeground(String message) {
		Notification serviceNotification = AndroidAppContext.buildNotification(
		        getApplicationContext(), 
		        serviceIcon,
		        "Signage Restore", 
		        message, 
		        false
		);

    	startForeground(serviceId, serviceNotification);
    }  	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// From API 26 a service started in the background must enter the foreground promptly, so
		// it does so here with an empty message.
		if (AndroidAppContext.isSdk26Plus()){
			startForeground("");
		}
	}
	
	@Override
	public void onDestroy() {
		stopMonitor();
	}
	
	private void startMonitor(){
        AppContext.logger().debug(ViewerRestoreService.class, "startMonitor");
		// A repeated START while a monitor exists does nothing, keeping at most one overlay and
		// one thread.
		if (restoreMonitor == null) {
	        touchLayout = new FrameLayout(this);
	        touchLayout.setOnTouchListener(this);

	        // 1x1 overlay window that reports outside touches as user activity
	        WindowManager mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	        WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(
	        		1,
	        		1,
	        		getLayoutType(),
	                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
	                PixelFormat.TRANSLUCENT
	        );
	        
            try {
                // The overlay is added before the monitor is created, so if adding fails no thread
                // runs and only an error notification appears; BadTokenException is reported as
                // missing overlay permission.
                mWindowManager.addView(touchLayout, mParams);
                
                restoreMonitor = new RestoreMonitor();
                restoreMonitor.start();
            } catch(WindowManager.BadTokenException ex) {
                AppContext.logger().error(this, "insufficient permissions", ex);
                AndroidAppContext.getInstance().displayNotification(serviceTag, serviceId, serviceIcon, "Signage Restore", "Error: no permission granted, toggle restore again", true);
            } catch(Exception ex){
                AppContext.logger().error(this, "error starting restore monitor", ex);
                AndroidAppContext.getInstance().displayNotification(serviceTag, serviceId, serviceIcon, "Signage Restore", "Error: " + ex.getMessage(), true);
            }	        
		}		
	}
	
	/**
	 * TYPE_APPLICATION_OVERLAY is the overlay type the platform requires from API 26; older
	 * releases use TYPE_SYSTEM_ALERT.
	 */
	private static int getLayoutType() {
		return AndroidAppContext.isSdk26Plus() ? APPLICATION_OVERLAY_LAYOUT_TYPE : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
	}
	
	/**
	 * Does nothing harmful when nothing is running; a failing removeView is only printed, so
	 * touchLayout is still cleared and the service still stops.
	 */
	private void stopMonitor(){
		if (restoreMonitor != null) {
			restoreMonitor.stop();
			restoreMonitor = null;
		}
		
		if (touchLayout != null) {
            try {
	            WindowManager mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	            mWindowManager.removeView(touchLayout);
            } catch(Exception ex){
            	ex.printStackTrace();
            }
            touchLayout = null;
		}
		
		stopSelf();
	}

    private void restoreActivity() {
        // Re-checks the setting, which may have been turned off after the monitor's last check.
        if (AppContext.sharedStore().isStartOnInactivity()) {
        	App.requestFastStart(getApplicationContext(), 0);
		}
    }
    

	/**
	 * Each touch, including outside touches reported because of FLAG_WATCH_OUTSIDE_TOUCH, restarts
	 * the idle delay; returning false leaves the event unconsumed.
	 */
	public boolean onTouch(View arg0, MotionEvent arg1) {
		if (restoreMonitor != null) {
			restoreMonitor.restartDelayInterval();
		}
		
		return false;
	}  
	
}
