/*
 * Shows a queue's current number as widget text and refreshes it from a queue server. On the first
 * init call, the model installs an HttpBinaryUpdateHandler that downloads the queue-status JSON
 * into a cache entry named from queueKey, polling at the app's queue interval. After each
 * successful load, QueueUpdatehandler calls updateText, which reads the cached string under a read
 * lock and parses current_max_in_serving. It dispatches a content update only when the number
 * differs from the stored one. Reads and writes of currentQueueNumber are synchronized on the
 * model.
 */
package com.evbetia.player.model.widget;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.UpdateException;

import org.apache.commons.lang3.ObjectUtils;

public class QueueWidgetModel extends TextWidgetModel {
	
	@Expose public String queueName;
	@Expose public String queueKey;
	
	private int currentQueueNumber = 0;
	private Gson queueGson;
	String cacheName = null;
	
	public synchronized int getCurrentQueueNumber(){
		return currentQueueNumber;
	}
	
	/**
	 * Returns whether the value changed, so callers can skip redundant updates.
	 */
	public synchronized boolean setCurrentQueueNumber(int nr){
		if (!ObjectUtils.equals(this.currentQueueNumber, nr)){
			this.currentQueueNumber = nr;
			return true;
		}
		return false;
	}
	
	@Override
	public void init(int mode) {
		this.queueGson = new Gson();
		// The handler is built only on the first call; this also sets cacheName, which
		// loadCurrentQueueNumber needs, so init must run before any update.
		if (getUpdateHandler() == null){
			cacheName = "queue." + HttpBinaryUpdateHandler.createCacheName(queueKey);
			HttpBinaryUpdateHandler<TextWidgetModel> updateHandler = 
					new HttpBinaryUpdateHandler<TextWidgetModel>(this, getQueueStatusUrl(), cacheName, true, null);
			setUpdateHandler(updateHandler);
			setUpdateInterval(getReloadIntervalMs());
            updateHandler.setRetryDownloadsEnabled(false);
			updateHandler.setOnLoadSuccessHandler(new QueueUpdatehandler());
		}
		super.init(mode);
	}
	
	private int getReloadIntervalMs(){
		// The long interval is narrowed to int, so values beyond the int range are truncated.
		return (int)AppContext.getInstance().getQueueUpdateIntervalMs();
	}

	private String getQueueStatusUrl() {
		return AppContext.getInstance().getQueueServerUrl() + "/momento/queueStatus/queuekey/" + queueKey;
	}
	
	@Override
	public String getText() {
		// Decimal form of the number, for example 42 becomes "42"; it shows "0" until the first
		// load.
		return "" + getCurrentQueueNumber();
	}

	@Override
	public String getFormattedText() {
		return getText();
	}

	@Override
	public void updateText() {
		// UPDATE_CONTENT is dispatched only when the parsed number differs from the stored one.
		if (setCurrentQueueNumber(loadCurrentQueueNumber())) {
			dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
		} else if (isLogDebug()){
			logDebug("queue '"+getQueueStatusUrl() + "' not changed");
		}

	}
	
	private int loadCurrentQueueNumber() {
		AppContext.getInstance().getCacheManager().lockRead(cacheName);
		try {
			try {
				return parseQueueStatus(AppContext.getInstance().getCacheManager().getCachedString(cacheName));
			} catch (Throwable t) {
				logError("error parsing rss", t);
				dispatchFailure("error parsing rss", t);
				return getCurrentQueueNumber();
			}
		} finally {
			// The read lock is released even when parsing fails.
			AppContext.getInstance().getCacheManager().unlockRead(cacheName);
		}
	}

	
	private int parseQueueStatus(String data){
		QueueStatusData queueStatusData = queueGson.fromJson(data, QueueStatusData.class);
		// If the field is missing from the JSON, the int keeps its default of 0.
		return queueStatusData.currentQueueStatus;
	}
	
	public static class QueueStatusData {
		/**
		 * For example, {"current_max_in_serving": 17} yields 17.
		 */
		@SerializedName("current_max_in_serving") public int currentQueueStatus;

		private QueueStatusData() {}
	}
	
	
	public static class QueueUpdatehandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<TextWidgetModel> {
		@Override
		public void onLoadSuccess(HttpBinaryUpdateHandler<TextWidgetModel> updateHandler, boolean fromCacheOnly,
				boolean onErrorFall) throws UpdateException {
			
			TextWidgetModel model = updateHandler.getModel();
			// Runs for both cache-only and fresh loads, re-reading whatever is now cached.
			model.updateText();

		}
	}
	
}
