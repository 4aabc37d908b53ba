/*
 * Models one media file that is addressed by a media key, with its alignment, type and expected
 * size read from Gson-exposed fields. On first init it derives the cache name and picks an update
 * handler. If the file is already cached, a preprocess handler is used. Otherwise a valid key gets
 * a shared HTTP download from the creative URL, checked against dataSize, and any other key gets a
 * notify handler that never completes and carries an error text. Once loading is complete, the
 * update triggers return early.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.report.ImpressionData;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.item.CompositeItem;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.model.base.IMediaElement;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.MediaPreprocessUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.update.UpdateHandlerBase;
import com.evbetia.player.model.update.validators.MediaHttpResponseValidator;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class MediaWidgetModel<Model extends MediaWidgetModel<Model>> extends WidgetModel<Model> implements IMediaElement, IMediaFile {
	@Expose	public String mediaKey;
	@Expose public String horizontalAlign, verticalAlign;
	@Expose	public String mediaType;
	@Expose public int dataSize;
	
	/**
	 * Set to "media." plus the key during init. getMedia looks the file up by this name, so it is
	 * null before init.
	 */
	String cacheName;
	
	@Override
	public String getMediaKey() {
		return mediaKey;
	}

	/**
	 * The impression settings of the creative holding the widget; reporting is off outside a
	 * creative.
	 */
	public ImpressionData getImpressionData() {
		RootWidgetModel r = getRoot();
		CompositeItem item = r != null ? r.getParentItem() : null;
		return item != null ? item.getImpressionData() : new ImpressionData();
	}


	@Override
	public void init(int order) {
		if (isInitialized()) return;
		super.init(order);
		// A handler that was set beforehand is kept, and in that case cacheName is not assigned
		// here.
		if (getUpdateHandler() == null) {
			cacheName = "media." + getMediaKey();
			initUpdateHandler();
		}
	}
	public void initUpdateHandler() {
		IUpdateHandler uhandler;
		// The preprocess path is taken only when the file already exists in the cache, unless
		// forceLoadHandler says otherwise.
		if (getMedia() != null && !forceLoadHandler()) {
			uhandler = new MediaPreprocessUpdateHandler<Model>((Model)this, cacheName);
		} else {
			String mediaKey = getMediaKey();
			// Keys of three characters or fewer are treated as bad, just like blank keys.
			if (!StringUtils.isBlank(mediaKey) && mediaKey.length() > 3) {
				uhandler = HttpBinaryUpdateHandler.createSharedHandler(this, AppContext.getInstance().getCreativeUrl(mediaKey), 
						cacheName, new MediaHttpResponseValidator(Long.valueOf(dataSize)));
			} else {
				// Always reporting not loaded keeps this widget from ever counting as complete.
				UpdateHandlerBase notifyHandler = new NotifyUpdateHandler<Model>((Model)this) {
					@Override
					public boolean isCompletelyLoaded() {
						return false;
					}
				};
				if (StringUtils.isBlank(mediaKey)) {
					notifyHandler.setErrorText("Media deleted");
				} else {
					notifyHandler.setErrorText("Media bad key");
				}
				logError(getDisplayName(), new Exception("Invalid media key"));
				uhandler = notifyHandler;
			}
		}
		setUpdateHandler(uhandler);
	}
	
	/**Forces the download handler to be used even when the media is already cached.
	 * 
	 * Extending classes may override if needed.
	 * */
	public boolean forceLoadHandler() { return false; }
	
	@Override
	public void runUpdate() {
		// Once loading is complete, no new update is started.
		if (isLoadComplete())
			return;
		super.runUpdate();
	}
	@Override
	public void activateUpdate() {
		if (isLoadComplete())
			return;
		super.activateUpdate();
	}
	@Override
	public void activateUpdateIfExpired() {
		if (isLoadComplete())
			return;
		super.activateUpdateIfExpired();
	}
	
	public void performUpdate() {
		//nop 
	}
	public File getMedia() {
		return AppContext.getInstance().getCacheManager().getCachedFileIfExists(cacheName);
	}
	@Override
	public long getDataSize() {
		return dataSize;
	}

	

	@Override
	public String getDisplayName() {
		// Example: the key "clip.mp4" gives "mp4". Without an extension, a class named
		// VideoWidgetModel would give "video".
		String displayName =  getMediaKey() != null? FilenameUtils.getExtension(getMediaKey()) : "";
		if (StringUtils.isBlank(displayName))
			displayName = this.getClass().getSimpleName().replace("WidgetModel", "").toLowerCase();
		return displayName;
	}
	
	public String getHorizontalAlign() {
		return horizontalAlign;
	}
	public String getVerticalAlign() {
		return verticalAlign;
	}
	@Override
	public void getDownloadStatus(DownloadStatusSnapshot snapshot) {
		// Download progress is reported under the media key.
		ModelElement.addDownloadStatus(snapshot, mediaKey, this);
	}
	
}
