/*
 * Loads a model element's content over HTTP into the content cache, reads it back as a string and
 * passes it to subclasses through onLoadSuccess only when it differs from the last accepted
 * content. performUpdate is the entry point, and the isInUpdate flag lets only one run proceed at
 * a time. It serves cached content when the shared store is working offline or
 * offline-if-cache-available mode is on; otherwise it calls loadData. If the download fails, it
 * falls back to the cached copy unless prohibitCache is set. loadData hands the transfer to
 * HttpUpdateHandlerLoader, and onLoadError lets a subclass turn a failure into a return of
 * lastContent.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IDependenciesProvider;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.validators.IHttpResponseValidator;
import com.evbetia.player.util.Strings;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Update handler loading content via http/https into the cache.
 * If loading fails, the last content is taken from the cache.
 *
 * @param <Model>
 */
public abstract class HttpUpdateHandler<Model extends ModelElement<?>> extends UpdateHandlerBase<Model> {

    /**
     * Passed to the loader by the no-argument loadData; it is null until setResponseValidator is
     * called.
     */
    IHttpResponseValidator responseValidator;
    /**
     * When true, cached content is never used: performUpdate skips both the offline cache paths
     * and the fallback after a download error.
     */
    boolean prohibitCache = false;

    IHttpConnHandler connHandler;

    /**
     * URL of content
     */
    private final String url;

    /**
     * Content last accepted by onDownloadSuccess or set through setLastContent. It is used to
     * detect unchanged downloads and is what loadData returns when onLoadError recovers. After
     * resetLastContent it is null, so the next non-null content counts as changed.
     */
    private String lastContent;

    HttpUpdateHandlerLoader loader = new HttpUpdateHandlerLoader();

    /**
     * A CharSequence that is also an HttpSource serves as the connection handler as well;
     * otherwise connHandler stays null until setConnHandler is called.
     */
    public HttpUpdateHandler(Model element, CharSequence urlInfo, String cacheName) {
        super(element, cacheName);
        this.url = urlInfo.toString();
        if (urlInfo instanceof HttpSource) {
            connHandler = (HttpSource)urlInfo;
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * Overridable fetch address, kept apart from url. getCacheName, getItemInfo and getUrl keep
     * using url even if a subclass returns another address here.
     */
    public String getDataUrl() {
        return url;
    }

    /**
     * Called with newly loaded content when it differs from the previous one.
     */
    public abstract void onLoadSuccess(String content) throws UpdateException;

    public void resetLastContent() {
        this.lastContent = null;
    }

    /**
     * Returning true makes loadData swallow the error and return lastContent; the default of false
     * makes it rethrow.
     */
    public boolean onLoadError(Exception ex) {
        return false;
    }

    public String loadData() throws Exception {
        return loadData(connHandler, responseValidator);
    }

    /**
     * Content is written to the cache first and then read back under the same cache name, so a
     * transfer that leaves nothing cached still fails. On recovery the result is lastContent,
     * which may itself be null.
     */
    public String loadData(IHttpConnHandler connHandler, IHttpResponseValidator responseValidator) throws Exception {
        String result = null;
        try {
            // load content to cache
            loader.loadData(this, getDataUrl(), getCacheName(), connHandler, responseValidator);
            // read content
            result = getCacheManager().getCachedString(getCacheName());
            // Null and zero-length content are both treated as a failed load, so they also pass
            // through onLoadError.
            if (result == null || result.length() == 0) {
                throw new IOException("empty content received");
            }
        } catch (Exception ex) {
            // handle exceptions
            if (!onLoadError(ex)) {
                throw ex;
            }
            // recovery
            result = lastContent;
        }
        return result;
    }

    public void setLastContent(String lastContent) {
        this.lastContent = lastContent;
    }

    /**
     * Returns true only when responseContent differs from lastContent, using a null-safe
     * comparison. lastContent is replaced before onLoadSuccess runs. If onLoadSuccess throws, the
     * error is dispatched, and an identical later download is reported as unchanged and not
     * applied again.
     */
    public boolean onDownloadSuccess(String responseContent) {
        setErrorText(null);
        boolean contentChanged = !ObjectUtils.equals(lastContent, responseContent);
        if (contentChanged) {
            if (isLogDebug()) {
                logDebug("performUpdate.onSuccess " + responseContent.length() + " characters ");
                if (AppContext.logger().isViewTraceEnabled()) {
                    logTrace("performUpdate.onSuccess response: " + responseContent);
                }
            }
            setLoadComplete(true);
            lastContent = responseContent;
            setErrorText(null);
            try {
                onLoadSuccess(responseContent);
            } catch (Exception ex) {
                dispatchFailure("Error updating content", ex);
            }
        } else {
            if (isLogDebug()) {
                logDebug("performUpdate.onSuccess - content not changed since previous update");
            }
        }
        return contentChanged;
    }

    @Override
    public void performUpdate() {
        // avoid running parrallel updates
        if (!isInUpdate.compareAndSet(false, true)) {
            if (isLogDebug()) {
                logDebug("performUpdate  - an update is already running, skip");
            }
            return;
        }
        try {
            IDependenciesProvider dp = getAppContext();
            boolean useCacheInOffline = !prohibitCache && AppContext.getInstance().isOfflineIfCacheAvailable();
            if (useCacheInOffline && isLogDebug()) {
                logDebug("using offline cache mode if available (" + url + ")");
            }
            // Found cached content is delivered without any download. Missing content ends the run
            // with a no-offline-data warning only when the shared store is working offline; in
            // offline-if-cache mode alone, execution falls through to a normal download.
            if (!prohibitCache && (dp.getSharedStore().isWorkingOffline() || useCacheInOffline)) {
                String content = AppContext.getInstance().getCacheManager().getCachedString(getCacheName());
                if (content != null) {
                    onDownloadSuccess(content);
                    return;
                } else {
                    if (dp.getSharedStore().isWorkingOffline()) {
                        dispatchNoOfflineDataWarning(getUrl());
                        if (isLogDebug()) {
                            logDebug("offline mode, content not found in cache ");
                        }
                        return;
                    }
                    // no offline cache
                }
            }
            // load online version
            if (isLogDebug()) {
                logDebug("performUpdate starting");
            }
            try {
                String content = loadData();
                onDownloadSuccess(content);
            } catch (Exception ex) {
                // On failure the cached copy, if any, is delivered and then a warning is
                // dispatched; with no cached copy, or with prohibitCache set, the run ends with a
                // failure.
                String errorId = getModel().getDisplayName() + " " + getUrl();
                if (!prohibitCache) {
                    String content = AppContext.getInstance().getCacheManager().getCachedString(getCacheName());
                    if (content != null) {
                        logDebug("performUpdate error, using cache data for " + errorId + " " + ex);
                        onDownloadSuccess(content);
                        dispatchWarning("Error downloading content, using cache for " + errorId, ex);
                    } else {
                        logDebug("performUpdate error and no cache data for " + errorId + " " + ex);
                        dispatchFailure("Error downloading content and no cached data found for " + errorId, ex);
                    }
                } else {
                    logDebug("performUpdate error  " + errorId + " " + ex);
                    dispatchFailure("Error downloading content " + errorId, ex);
                }
            }
        } catch (Exception ex) {
            // Catches errors raised outside the download try, such as those from the offline cache
            // lookups.
            dispatchFailure("Unexpected error while updating content", ex);
        } finally {
            isInUpdate.set(false);
        }
    }

    @Override
    public String getCacheName() {
        // A cache name given to the constructor wins. Otherwise the name is recomputed on each
        // call from Strings.base64 of the URL's default-charset bytes, with '/', '+' and '='
        // replaced by '_', '!' and '~', so the name contains none of those three characters.
        String cacheName = super.getCacheName();
        if (cacheName == null) {
            // use default way of generating cache name from url
            String urlName = Strings.base64(url.getBytes());
            cacheName = urlName.replace('/', '_').replace('+', '!').replace('=', '~');
        }
        return cacheName;
    }

    @Override
    public void markAccessed() {
        // Only the call on the cache manager matters here; its boolean result is ignored.
        getCacheManager().isCached(getCacheName());
    }

    /**
     * Returns the same handler that setConnHandler stores, despite the different name.
     */
    public IHttpConnHandler getConnInitializer() {
        return connHandler;
    }

    public void setConnHandler(IHttpConnHandler connHandler) {
        this.connHandler = connHandler;
    }

    public IHttpResponseValidator getResponseValidator() {
        return responseValidator;
    }

    public void setResponseValidator(IHttpResponseValidator responseValidator) {
        this.responseValidator = responseValidator;
    }

    public boolean isProhibitCache() {
        return prohibitCache;
    }

    public void setProhibitCache(boolean prohibitCache) {
        this.prohibitCache = prohibitCache;
    }

    @Override
    public String getItemInfo() {
        return url;
    }
}
