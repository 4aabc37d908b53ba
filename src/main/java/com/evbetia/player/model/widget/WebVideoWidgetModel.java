/*
 * Downloads a video from a URL that may contain templates and exposes the cached file together
 * with its playback settings. init evaluates videoUrl and passes the expanded URL to
 * setVideoExpandedUrl, which the template listener also calls on each change. Each new URL gets a
 * cache name with a file extension. Any cached file stored under the same name without the
 * extension is moved to the new name. Then an HTTP update handler is installed that is not
 * interrupted on deactivation. Only the listener calls activateUpdate.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.IVideoFile;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.UpdateHandlerBase;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.util.FileExtensionExtractorKt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;

public class WebVideoWidgetModel extends WidgetModel<WebVideoWidgetModel> implements IVideoFile {

	@Expose
	private String videoUrl;
	@Expose private Integer refreshInterval;
	@Expose private boolean isLoopEnabled = true;
	@Expose private boolean useVideoTimeForCreativeDuration;

	@Expose private Float soundVolume;

	@Expose private float start;
	@Expose private float end;

	
	private String videoExpandedUrl;
	private String cacheName;
	private final List<TemplateEngine.ITemplate> templates = new ArrayList<TemplateEngine.ITemplate>();

	@Override
	public void init(int scheme) {
		super.init(scheme);
		if (getUpdateHandler() == null) {
			CharSequence expandedUrl = evaluateTemplate(videoUrl, getTemplateChangeListener(), templates);
			setVideoExpandedUrl(expandedUrl.toString());			
		}
	}
	
	@Override
	public float getSoundVolume() {
		// A percentage becomes a fraction, so 80 gives 0.8; null or NaN gives -1f.
		if (soundVolume != null && !Float.isNaN(soundVolume)) {
			return soundVolume / 100;
		} else {
			return -1f;
		}
	}
	
	@Override
	public float getStart() {
		return start;
	}
	
	@Override
	public float getEnd() {
		return end;
	}
	
	@Override
	public boolean isLoopEnabled() {
		// When the video's own length sets the creative duration, looping is always reported as
		// off.
		return useVideoTimeForCreativeDuration ? false : isLoopEnabled;
	}

	@Override
	public File getMedia() {
		return getCacheName() != null ? AppContext.getInstance().getCacheManager().getCachedFileIfExists(getCacheName()) : null;
	}
	
	private void setVideoExpandedUrl(String url) {
		Validate.notNull(url);
		// The same URL returns early and keeps the current handler and cache name.
		if (url.equals(videoExpandedUrl)) {
			return;
		}

		if (!url.startsWith("http")) {
			url = "http://" + url;
		}
		videoExpandedUrl = url;
		deactivateUpdate();
		
		// Differs from the name in renameOldCacheFile only by the "." and extension appended here.
		cacheName = "webVideo" + File.separator + HttpBinaryUpdateHandler.createCacheName(url) + "." + FileExtensionExtractorKt.getFileExtension(url);
		// Runs before the new handler is created, after cacheName has been assigned.
		renameOldCacheFile(url);
		UpdateHandlerBase updateHandler = new HttpBinaryUpdateHandler<WebVideoWidgetModel>(this, url, cacheName, true, null);
		updateHandler.setInterruptOnDeactivate(false);
		int intervalMills = WebImageWidgetModel.getMediaRefreshInterval(refreshInterval, this);
		// A missing or non-positive interval gives -1 from getMediaRefreshInterval, and then no
		// update interval is set on the handler.
		if (intervalMills > 0) {
			updateHandler.setUpdateInterval(intervalMills);
		}
		setUpdateHandler(updateHandler);
	}

	private void renameOldCacheFile(String url) {
		// Moves a cached file stored under the name without extension to the current cacheName, if
		// such a file exists.
		String oldCacheName = "webVideo" + File.separator + HttpBinaryUpdateHandler.createCacheName(url);
		File oldFile = appContext.getCacheManager().getCachedFileIfExists(oldCacheName);
		File newFile = appContext.getCacheManager().getCachedFile(cacheName);
		if (oldFile != null && oldFile.exists()) {
			oldFile.renameTo(newFile);
		}
	}

	private String getCacheName() {
		return cacheName;
	}
	
	private TemplateEngine.ITemplateListener getTemplateChangeListener() {
		return new TemplateChangeListener() {
			@Override
			public void onContentChange(CharSequence content) {
				setVideoExpandedUrl(content.toString());
				activateUpdate();
			}
		};
	}

	public boolean useVideoTimeForCreativeDuration() {
		return useVideoTimeForCreativeDuration;
	}
}
