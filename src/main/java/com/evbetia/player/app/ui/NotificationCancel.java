/*
 * Cancels one posted notification, identified by tag and id, after a delay. The static schedule
 * method posts a new instance to the main looper, and its run method later asks the system
 * NotificationManager to remove the notification.
 */
package com.evbetia.player.app.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;

/**
 * Cancels notification on demand after specified delay.
 * Does it in UI thread.
 */
public class NotificationCancel implements Runnable {

	Context context;
	int id;
	String tag;
	long delay;

	public NotificationCancel(Context context, long delay, String tag, int id) {
		this.context = context;
		this.delay = delay;
		this.tag = tag;
		this.id = id;
	}

	@Override
	public void run() {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(tag, id);
        // Drops the Context reference after cancelling, so the finished task no longer holds it.
        context = null;
	}    

	public static void schedule(Context context, long delay, String tag, int id)  {
		// The Handler is bound to the main looper, so run executes on the UI thread whatever
		// thread calls schedule.
		Handler looperHandler = new Handler(context.getMainLooper());
		looperHandler.postDelayed(new NotificationCancel(context, delay, tag, id), delay);
	}
}
