/*
 * Builds frame loaders for video files and delivers cached cover frames to views. loadCachedFrame
 * queues a LoadCachedFrameTask on the thread manager, which decodes the cached image, releases the
 * loader and hands the bitmap to PostFeedbackAction. That action posts the result to the UI thread
 * and drops its references if the view is detached first.
 */
package com.evbetia.player.platform.impl.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.IThreadManager;

import java.io.File;

public class FrameManager extends Loggable {

	public static boolean isFrameSupported(String file) {
		return MediaType.isVideoFileName(file);
	}

	public FrameLoader createFrameLoader(File file, long from) {
		return new FrameLoader(file, from);
	}

	/**
	 * Returns true only when a task was queued; if the cached image is missing or there is no
	 * thread manager, the listener is called at once with null.
	 */
	public boolean loadCachedFrame(FrameLoader loader, View view, IThreadManager threadManager, OnFrameReady readyListener) {
		if (loader.getCacheImage().exists() && threadManager != null) {
			threadManager.execute(-1,
					new LoadCachedFrameTask(loader, view, readyListener));

			return true;
		} else {
			readyListener.onFrameReady(null);
		}
		return false;
	}

	public static class LoadCachedFrameTask implements Runnable {

		public FrameLoader loader;
		public OnFrameReady readyListener;
		public View view;

		public LoadCachedFrameTask(FrameLoader loader, View view, OnFrameReady readyListener) {
			this.loader = loader;
			this.readyListener = readyListener;
			this.view = view;
		}

		@Override
		public void run() {

			loader.loadCachedCover();
			Bitmap res = loader.getBitmap();
			// The loader is released before delivery; the bitmap reference was taken first so it
			// can still be passed on.
			loader.release();

			new PostFeedbackAction(res, view, readyListener).execute();
		}

	}

	public static class PostFeedbackAction implements Runnable, View.OnAttachStateChangeListener {

		public Bitmap bitmap;
		public OnFrameReady readyListener;
		public View feedbackView;
		public View mainView;

		public PostFeedbackAction(Bitmap bitmap, View feedbackView, OnFrameReady readyListener) {
			this.bitmap = bitmap;
			this.readyListener = readyListener;
			this.feedbackView = feedbackView;
		}

		/**
		 * Listens on both the target view and the activity's decor view, so detaching either one
		 * clears the pending result before it is delivered.
		 */
		public void execute() {
			this.feedbackView.addOnAttachStateChangeListener(this);
			Context context = feedbackView.getContext();
			if (context instanceof Activity) {
				Activity activity = (Activity)context;
				mainView = activity.getWindow().getDecorView();
				mainView.addOnAttachStateChangeListener(this);
				activity.runOnUiThread(this);
			} else {
				AndroidAppContext.getInstance().runOnUIThread(this);
			}
		}

		@Override
		public void run() {
			// Fields are copied to locals because release clears them; with no listener the bitmap
			// is recycled, and after a detach both are already null, so nothing is delivered.
			Bitmap res = this.bitmap;
			OnFrameReady readyListener = this.readyListener;
			release();
			if (readyListener != null) {
				readyListener.onFrameReady(res);
			} else if (res != null) {
				res.recycle();
			}
		}

		@Override
		public void onViewAttachedToWindow(View view) {}

		@Override
		public void onViewDetachedFromWindow(View v) {
			release();
		}

		public final void release() {
			bitmap = null;
			if (feedbackView != null) {
				feedbackView.removeOnAttachStateChangeListener(this);
				feedbackView = null;
			}
			if (mainView != null) {
				mainView.removeOnAttachStateChangeListener(this);
				mainView = null;
			}
			readyListener = null;
		}
	}
	public interface OnFrameReady {
		void onFrameReady(Bitmap bitmap);
	}

}
