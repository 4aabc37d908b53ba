/*
 * Downloads an image from a URL that may contain template expressions and exposes the cached copy
 * as media. init reads a fit-mode override from the URL, maps the horizontal and vertical fit
 * modes to ScaleAlignment, evaluates the URL template and passes the result to
 * setImageExpandedUrl. The template listener also calls that method. Each time the expanded URL
 * changes, it rebuilds the HTTP update handler with a new cache name and refresh interval.
 * mapModel points input-capture and data URLs to other model classes.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.UpdateHandlerBase;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.ui.view.ScaleAlignment;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class WebImageWidgetModel extends WidgetModel<WebImageWidgetModel> implements IMediaFile, WidgetModel.DynamicModelMapper {
	
	static final String PARAM_FORCE_FIT_PREFIX = "#nvForceFitMode=";
	static final String INPUT_CAPTURE_URL = "http://static.signage-player.example/playerapp/capture/input";
	/**
	 * In milliseconds; 900000 ms is 15 minutes.
	 */
	static final int MIN_REFRESH_INTERVAL = 900000;
	
	@Expose public String imageUrl;
	@Expose public String defaultImageUrl;
	@Expose private String fitModeH;
	@Expose private String fitModeV;
	@Expose private Integer refreshInterval;
	
	private String imageExpandedUrl;
	private String cacheName;
	private List<TemplateEngine.ITemplate> templates = new ArrayList<TemplateEngine.ITemplate>();
	protected ScaleAlignment scaleAlignH;
	protected ScaleAlignment scaleAlignV;
	
	public ScaleAlignment getScaleAlignH() {
		return scaleAlignH;
	}
	
	public ScaleAlignment getScaleAlignV() {
		return scaleAlignV;
	}

	@Override
	public void init(int scheme) {
		super.init(scheme);
		if (getUpdateHandler() == null) {
			parseUrlFitMode();
			scaleAlignH = ScaleAlignment.getAlign(fitModeH);
			scaleAlignV = ScaleAlignment.getAlign(fitModeV);
			CharSequence text = evaluateTemplate(imageUrl, templateChangeListener, templates); 
			setImageExpandedUrl(text.toString());
		}
	}
	
	/**
	 * For example, "...#nvForceFitMode=fill,center&x=1" sets H to "fill" and V to "center"; with
	 * only "fill", V takes the H value. Blank values leave the fields unchanged.
	 */
	private void parseUrlFitMode() {
		if (imageUrl!= null) {
			int start = imageUrl.indexOf(PARAM_FORCE_FIT_PREFIX);
			if (start >= 0) {
				start += PARAM_FORCE_FIT_PREFIX.length();
				int end = imageUrl.indexOf("&", start);
				String val = imageUrl.substring(start, end < 0 ? imageUrl.length() : end);
				String[] arr = val.split(",");
				String h = arr.length > 0 ? arr[0] : "";
				String v = arr.length > 1 ? arr[1] : h;
				if (!StringUtils.isBlank(h)) {
					fitModeH = h;
				}
				if (!StringUtils.isBlank(v)) {
					fitModeV = v;
				}
			}
		}
	}
	
	private void setImageExpandedUrl(String url) {
		Validate.notNull(url);
		// An unchanged URL returns early, so repeated notifications with the same value do not
		// rebuild the handler.
		if (url.equals(imageExpandedUrl)) {
			return;
		}
		if (StringUtils.isBlank(url)) { 
			logError("There is no value found in content parameters for image url: " + imageUrl);
		} else {
			logDebug("imageUrl: " + imageUrl + " imageExpandedUrl: " + url);
		}
		
		if (!url.startsWith("http")) {
			url = "http://" + url;
		}
		imageExpandedUrl = url;
		// The old handler is deactivated before it is replaced, and the new one is activated only
		// after its interval is set.
		deactivateUpdate();
		
		cacheName = "webImage" + File.separator + HttpBinaryUpdateHandler.createCacheName(url) + getExtension(url);
		UpdateHandlerBase updateHandler = new HttpBinaryUpdateHandler<WebImageWidgetModel>(this, url, cacheName, true, null);
		setUpdateHandler(updateHandler);
		setUpdateInterval(getRefreshPeriodMillis());
		activateUpdate();
	}
	
	/**
	 * Returns "." plus the extension of the URL path, or "." alone when the path has none; a
	 * malformed URL gives ".png".
	 */
	private String getExtension(String url) {
		try {
			URL urlObj = new URL(url);
			String ext = FilenameUtils.getExtension(urlObj.getPath());
			return "." + ext;
		} catch (MalformedURLException e) {
			logWarning("Can not get extension from imageUrl: " + url, e);
			return ".png";
		}
	}

	/**
	 * Null or non-positive values give -1. Values up to 900000 are raised to 900000 with a
	 * warning, except in debug mode, where values above 10000 (900000/90) are kept. For example,
	 * 60000 is kept in debug mode and raised otherwise; values above 900000 pass unchanged.
	 */
	public static Integer getMediaRefreshInterval(Integer refreshInterval, final WidgetModel<?> wm) {		
		if (refreshInterval == null || refreshInterval <= 0) { 
			return -1;
		} else if (refreshInterval <= MIN_REFRESH_INTERVAL) {
			if (!wm.getAppContext().getSharedStore().isDebug() || refreshInterval <= MIN_REFRESH_INTERVAL / 90) {	
				wm.dispatchWarning("Media refresh interval is too low, using " + MIN_REFRESH_INTERVAL + "ms for " + wm.getDisplayName(), new Error("refresh interval too low"));
				refreshInterval = MIN_REFRESH_INTERVAL;
			}
		}
		return refreshInterval;
	}
	
	private int getRefreshPeriodMillis() {
		int intervalMills = getMediaRefreshInterval(refreshInterval, this);
		// Without a usable widget interval, the store's minutes setting is used, or 120 minutes
		// (7200000 ms) when that setting is not positive.
		if (intervalMills <= 0) {
			long refreshPeriod = getAppContext().getSharedStore().getWebImageWidgetRefreshPeriodMinutes();
			if (refreshPeriod <= 0) {
				refreshPeriod = 120;
			}
			intervalMills = (int) TimeUnit.MINUTES.toMillis(refreshPeriod);
		}
		return intervalMills;
	}
	
	TemplateEngine.ITemplateListener templateChangeListener = new TemplateChangeListener() {
		
		@Override
		public void onContentChange(CharSequence content) {
			// activateUpdate runs even when setImageExpandedUrl returned early for an unchanged
			// URL.
			setImageExpandedUrl(content.toString());
			activateUpdate();
		}
	};
	
	public String getCacheName() {
		return cacheName;
	}

	@Override
	public File getMedia() {
		// Returns null while no cache name is set; otherwise it returns whatever
		// getCachedFileIfExists gives.
		return getCacheName() != null ? AppContext.getInstance().getCacheManager().getCachedFileIfExists(getCacheName()) : null;
	}
	
	@Override
	public Class<? extends WidgetModel<?>> mapModel() {
		// Only URLs with the input-capture prefix or a "data:" prefix map to another class; all
		// other URLs give null.
		if (!StringUtils.isEmpty(imageUrl)) {
			if (imageUrl.startsWith(INPUT_CAPTURE_URL))	{
				return VideoCaptureWidgetModel.class;
			} else if (imageUrl.startsWith("data:")) {
				return WebImageDataWidgetModel.class;
			}
		}
		return null;
	}
}
