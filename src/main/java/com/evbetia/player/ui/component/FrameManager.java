/*
 * Loads a cached video frame image in the background and delivers it on the UI thread.
 * loadCachedFrame either schedules a LoadCachedFrameTask or answers the listener at once with
 * null. The task reads the bitmap from the FrameLoader, releases the loader, and passes the bitmap
 * to a PostFeedbackAction. That action runs on the Activity's UI thread and drops its delivery if
 * the feedback view or the window decor view detaches first.
 */
package com.evbetia.player.ui.component;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.update.IThreadManager;
import com.evbetia.player.util.FileUtil;

import java.io.File;

public class FrameManager extends Loggable {

	static final String[] SUPPORTED_EXTENSIONS = {"mp4"};

	/**
	 * Returns true on the first listed extension the file matches.
	 */
	public boolean isFrameSupported(File file) {
		boolean supported = false;
		for (String ext : SUPPORTED_EXTENSIONS) {
			supported |= FileUtil.hasExtension(file, ext);
			if (supported) {
				break;
			}
		}
	    return supported;
	}

	public FrameLoader createFrameLoader(File file,long cueTime) {
		return new FrameLoader(file, cueTime);
	}

	/**
	 * Returns true only when work was scheduled; with no cache file or no thread manager, the
	 * listener gets null synchronously on the caller's thread.
	 */
	public boolean loadCachedFrame(FrameLoader loader, View feedbackView, IThreadManager threadManager, OnFrameReady listener) {
		boolean result = false;
		if (loader.getCacheImage().exists() && threadManager != null) {
			threadManager.execute(-1, new LoadCachedFrameTask(loader,feedbackView,listener));
			result = true;
		} else {
			listener.onFrameReady(null);
		}
		return result;
	}

	public void extractFrames(FrameLoader loader) throws Exception{
	  loader.extractFrames();	
	}

	static class LoadCachedFrameTask implements Runnable {
		private FrameLoader loader;
		OnFrameReady readyListener;
		View view;
		LoadCachedFrameTask(FrameLoader loader, View view, OnFrameReady readyListener) {
			this.loader = loader;
			this.readyListener = readyListener;
			this.view = view;
		}
		@Override
		public void run() {
			loader.loadCachedCover();
			Bitmap bitmap = loader.getBitmap();
			loader.release();
			new PostFeedbackAction(bitmap,view,readyListener).execute();
		}
	}

	static class PostFeedbackAction implements Runnable, View.OnAttachStateChangeListener {
		Bitmap bitmap;
		OnFrameReady readyListener;
		View feedbackView;
		View mainView;
		public PostFeedbackAction(Bitmap bitmap, View feedbackView,OnFrameReady readyListener) {
			this.bitmap = bitmap;
			this.readyListener = readyListener;
			this.feedbackView = feedbackView;
		}
		/**
		 * The feedback view's context must be an Activity or the cast fails. Listening on both
		 * views lets a detach cancel delivery before the UI runnable runs.
		 */
		public void execute() {
			feedbackView.addOnAttachStateChangeListener(this);
			Activity activity = (Activity)feedbackView.getContext();
			mainView = activity.getWindow().getDecorView();
			mainView.addOnAttachStateChangeListener(this);
			activity.runOnUiThread(this);
		}
		@Override
		public void run() {
			// Fields are copied before release clears them; if a detach already released, both
			// copies are null and nothing is delivered. With no listener, the bitmap is recycled
			// here.
			Bitmap bitmap = this.bitmap;
			OnFrameReady readyListener = this.readyListener;
			release();
			if (readyListener != null) {
				readyListener.onFrameReady(bitmap);
			} else {
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		}
		@Override
		public void onViewAttachedToWindow(View view) {
		}
		@Override
		public void onViewDetachedFromWindow(View view) {
    		release();
		}
		private void release() {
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

	public static interface OnFrameReady {
		public void onFrameReady(Bitmap bitmap);
	}
}
