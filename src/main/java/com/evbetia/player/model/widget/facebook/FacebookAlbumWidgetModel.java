/*
 * Shows photos from Facebook albums as a timed slideshow. When album ids exist and no handler is
 * set, init creates a binary HTTP update handler and a WebMediaCollection for the photos; the
 * handler stores the album URL query result in a cache file named from a hash of the ids. Each
 * successful download runs FbAlbumUpdatehandler, which parses the cached file into up to
 * albumData.limit photo URLs and hands them to the collection. Update activation, retries, access
 * marking and termination are passed on to the collection, and loading finishes only when both the
 * widget and the collection have.
 */
package com.evbetia.player.model.widget.facebook;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.evbetia.player.model.widget.base.WebMedia;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.base.WidgetModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

public class FacebookAlbumWidgetModel extends WidgetModel<FacebookAlbumWidgetModel> {
	static final int UPDATE_INTERVAL = 120000;

	@Expose protected FacebookTokenData tokenData;
	@Expose protected FacebookAlbumData albumData;
	
	WebMediaCollection media;
	long lastUpdateTime = 0;
	
	/**
	 * Set to true once the widget and the collection have both finished, after which later calls
	 * skip both checks; retryFailedDownloads clears it when a retry starts.
	 */
	private volatile boolean isLoadingChildrenFinished = false;

	String cacheName;
	
	@Override
	public void init(int order) {
        super.init(order);
		// With no album ids nothing is set up and media stays null. The forwarding methods check
		// for that null, and it keeps isCompletelyLoaded false.
		if (!albumData.albumIds.isEmpty() && getUpdateHandler() == null) {
		    // album urls are cached - file name is updated as the hash of album ids
		    cacheName = "fb/" + "albumUrls." + generateCacheName();
		    // Item duration is given in seconds; for example, 8 becomes 8000 ms.
		    final int duration = getMediaItemDuration() * 1000;
		    (media = new WebMediaCollection("Facebook Photo", "fb/" + "photo.", getOrder(), duration) {
		        // Copies the widget's keepAspectRatio onto each photo item the collection creates.
		        @Override
                public WebMedia<?> createMediaItem(CharSequence url) {
                    WebMedia<?> w = (WebMedia<?>) super.createMediaItem(url);
                    w.keepAspectRatio = FacebookAlbumWidgetModel.this.keepAspectRatio;
                    return w;
                }
		    }).setSatisfyLoadCompleteCount(2);
		    
            HttpBinaryUpdateHandler<FacebookAlbumWidgetModel> handler = new HttpBinaryUpdateHandler<FacebookAlbumWidgetModel>(
		            this, getUrl(), cacheName, true, new JsonHttpResponseValidator(null));
            setUpdateHandler(handler);
            // The 60000 ms set here is overwritten by UPDATE_INTERVAL below, which leaves 120000
            // ms in place.
            setUpdateInterval(getReloadIntervalMs());
		    // Successful loads go through the handler object, and download retries are switched
		    // off for the album query.
		    handler.setOnLoadSuccessHandler(new FbAlbumUpdatehandler());
		    handler.setRetryDownloadsEnabled(false);
		    setUpdateInterval(UPDATE_INTERVAL);
		}
	}
	
	private void updateAlbumUrls() {
	    // If parsing fails, the null result is still passed to the collection.
	    List<CharSequence> urls = loadAlbumUrls();
        media.setUrls(urls);
        media.activateUpdate();
	}
	
	@Override
	public void activateUpdate() {
	    if (media != null)
	        media.activateUpdate();
	    super.activateUpdate();
	}
	
	@Override
	public void activateUpdateIfExpired() {
        if (media != null)
            media.activateUpdateIfExpired();
        super.activateUpdateIfExpired();
	}
	
	@Override
    public void deactivateUpdate() {
        if (media != null)
            media.deactivateUpdate();
        super.deactivateUpdate();
    }

	private List<CharSequence> loadAlbumUrls() {
	    // Reads the cache file under the cache manager's read lock, released in finally even when
	    // parsing throws.
	    AppContext.getInstance().getCacheManager().lockRead(cacheName);
	    try {
            return parseUrls(AppContext.getInstance().getCacheManager().getCachedFile(cacheName));
        } catch (Throwable e) {
            logError("Facebook album error", e);
            dispatchFailure("Facebook album error", e);
            return null;
        } finally {
            AppContext.getInstance().getCacheManager().unlockRead(cacheName);
        }
	}

    private List<CharSequence> parseUrls(File file) throws FileNotFoundException {
        return FacebookGraph.parseAlbumPhotoResults(file, albumData.limit);
    }
	

	private String getUrl() {
        return FacebookGraph.getAlbumPhotoUrlsQueryUrl(appContext, tokenData, albumData.albumIds, albumData.limit);
	}
	
	/**
	 * Returns the hex MD5 of the concatenated album ids, 32 characters, so the same ids in a
	 * different order give a different name. If the digest fails, it falls back to createCacheName
	 * on the joined ids.
	 */
	public String generateCacheName() {
	    try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            for (String id : albumData.albumIds)
                digest.update(id.getBytes(Charset.defaultCharset()));
            
            return new String(Hex.encodeHex(digest.digest()));
        } catch (Exception e) {
            AppContext.logger().warn(this, "error processing digest of album ids", e);
        }
	    StringBuilder joinedIds = new StringBuilder();
	    for (String id : albumData.albumIds)
            joinedIds.append(id);
        return HttpBinaryUpdateHandler.createCacheName(joinedIds.toString());
	}

	public boolean isLoadingElementsFinished() {
	    if (!isLoadingChildrenFinished) {
	        if (super.isLoadingElementsFinished()) {
	            isLoadingChildrenFinished = (media != null) ? media.isLoadingElementsFinished() : false;    
	        } else {
	            isLoadingChildrenFinished = false;
	        }
	    }
	    return isLoadingChildrenFinished;
	}
	
	@Override
	public void resetFailedDownloads() {
		if (media != null)
		    media.resetFailedDownloads();
	}
	
	@Override
	public boolean retryFailedDownloads() {
		// Retries the widget's own downloads first and the collection's only if those did not
		// retry. A missing collection counts as retried.
		boolean result = super.retryFailedDownloads();
		if (!result)
			result = (media == null) || media.retryFailedDownloads();

		// A started retry clears the finished flag, so loading is checked again.
		isLoadingChildrenFinished = isLoadingChildrenFinished && !result;
		
		return result;
	}
	
    public boolean isCompletelyLoaded() {
        return super.isCompletelyLoaded() && (media != null && media.isCompletelyLoaded());
    };
	
    
    @Override
    public void getLoadingElements(List<ModelLoadInfo> items) {
        // Once the widget itself has loaded without error, reports the collection's items;
        // otherwise reports the widget's own loading state.
        if (super.isLoadingElementsFinished() && media != null && !super.hasError()) {
            media.getLoadingElements(items);
        } else {
            super.getLoadingElements(items);
        }
    }
    

    @Override
    public String getDisplayName() {
        return "Facebook Album";
    }

	public WebMediaCollection getMedia() {
		return media;
	}
	
	public int getMediaItemDuration() {
		return albumData.itemDuration;
	}
	

    @Override
    public void markAccessed() {
        super.markAccessed();
        // Marks the album URL cache file as used, then passes the call on to the collection's
        // photos.
        if (cacheName != null)
            AppContext.getInstance().getCacheManager().setAccessTimestamp(cacheName);
        if (media != null)
            media.markAccessed();
    }
    
    public synchronized void terminate() {
        // The widget is terminated first, then the collection.
        super.terminate();
        if (media != null)
            media.terminate();
    };
    
    private int getReloadIntervalMs() {
        return 60000;
    }
    
	/**
	 * Static, so it holds no widget reference; it takes the widget from the update handler on each
	 * call.
	 */
	public static class FbAlbumUpdatehandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<FacebookAlbumWidgetModel> {
        @Override
        public void onLoadSuccess(HttpBinaryUpdateHandler<FacebookAlbumWidgetModel> updateHandler, boolean fromCacheOnly, boolean onErrorFall)
                throws UpdateException {
            FacebookAlbumWidgetModel model = updateHandler.getModel();
            model.updateAlbumUrls();
        }
    }

}
