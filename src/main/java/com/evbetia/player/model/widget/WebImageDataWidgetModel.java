/*
 * Turns an inline base64 image data URL into a cached file. init checks the URL, takes the image
 * extension and a cache name from it, and installs a NotifyUpdateHandler. That handler's
 * performUpdate calls prepareImageData, marks the load complete and dispatches LOAD_COMPLETE; any
 * failure is dispatched instead. prepareImageData decodes the payload to a temp file and renames
 * it to the cache name, or reuses a cached file that already exists.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.Validate;

public class WebImageDataWidgetModel extends WidgetModel<WebImageDataWidgetModel> implements IMediaFile {
	/**
	 * Group 1 is the prefix up to and including "base64," and group 2 is the image subtype; for
	 * example, "data:image/png;base64,AAAA" gives "data:image/png;base64," and "png".
	 */
	static final Pattern dataPattern = Pattern.compile("(data:image/([^;]+);base64,).*");
	
	@Expose public String imageUrl;
	
	String dataPrefix;
	
	String cacheName;
	
	@Override
	public void init(int scheme) {
		super.init(scheme);
		
		if (getUpdateHandler() == null) {
			Validate.notBlank(imageUrl, "empty image data url");
			Validate.isTrue(imageUrl.startsWith("data:"), "invalid data url");
			// The match runs on Strings.ellipsis(imageUrl, 40) rather than the whole URL; the
			// trailing .* accepts whatever follows the prefix.
			Matcher m = dataPattern.matcher(Strings.ellipsis(imageUrl, 40));
			Validate.isTrue(m.matches(), "invalid image data url");
			dataPrefix = m.group(1);
			String ext = m.group(2);
			Validate.isTrue(MediaType.imageExt.contains(ext), "unrecognized extension " + ext);
			// The name comes from createCacheName applied to the full data URL, so an identical
			// URL leads to the same cached file.
			cacheName = "webImage" + File.separator + "data-" + HttpBinaryUpdateHandler.createCacheName(imageUrl) + "." + ext;
			
			NotifyUpdateHandler<WebImageDataWidgetModel> updateHandler = new NotifyUpdateHandler<WebImageDataWidgetModel>(this, cacheName, true, false) {

				@Override
				public void performUpdate() {
					try {
						prepareImageData();
						setLoadComplete(true);
						dispatchUpdate(ModelUpdateInfo.LOAD_COMPLETE);
					} catch (Exception e) {
						dispatchFailure("error loading inline image data", e);
					} finally {
						// Runs in finally, so it is called after both a successful load and a
						// failed one.
						enableUpdateSupport(false);
					}
				}
			};
			setUpdateHandler(updateHandler);
		}
	}

	private void prepareImageData() throws IOException {
		IContentCacheManager cacheManager = appContext.getCacheManager();
		File target = cacheManager.getCachedFile(cacheName);
		// When the target already exists, decoding is skipped and imageUrl is kept.
		if (!target.exists()) {
			// The data is written to a ".tmp" sibling and then renamed, so the target name appears
			// only after a complete write; on any failure the temp file is deleted and an
			// IOException is thrown.
			File tmp = cacheManager.getCachedFile(cacheName + ".tmp");
			try {
				// The payload is everything after the matched prefix.
				byte[] content = Strings.base64Decode(imageUrl.substring(dataPrefix.length()));
				FileUtils.writeByteArrayToFile(tmp, content);
				if (!tmp.renameTo(target)) {
					throw new IOException("can't rename file");
				}
			} catch (Exception e) {
				tmp.delete();
				throw new IOException("error saving inline image data", e);
			}
			imageUrl = null; // not needed anymore
		}
		this.media = target;
	}

	private File media;
	@Override
	public File getMedia() {
		return media;
	}

}
