/*
 * Cancels a notification by tag and id after a delay, using one static handler on the main looper.
 * Each schedule call removes any pending task first, so only the latest request is kept. A task
 * that runs clears the handler, so the next schedule creates a new one.
 */
package com.evbetia.player.app.widgets;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;

public class NotificationCancelTask implements Runnable {
	Context context;
	long delay;
	String tag;
	int id;
	/**
	 * Shared by all instances; it is null before the first schedule and after a task has run.
	 */
	static Handler looperHandler = null;
	
	public NotificationCancelTask(Context context, long delay, String tag, int id) {
		this.context = context;
		this.delay = delay;
		this.tag = tag;
		this.id = id;
	}
	
	@Override
	public void run() {
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(tag, id);
		context = null;
		looperHandler.removeCallbacksAndMessages(null);
		looperHandler = null;
	}
	
	public static void schedule(Context context, long delay, String tag, int id) {
		if (looperHandler == null) {
			looperHandler = new Handler(context.getMainLooper());
		} else {
			looperHandler.removeCallbacksAndMessages(null);
		}
		looperHandler.postDelayed(new NotificationCancelTask(context, delay, tag, id), delay);
	}
}
