/*
 * Lists a remote directory through an IFtpService chosen by protocol, turns each listed image or
 * video whose name matches a glob pattern into a child FtpMedia, and plays the children from an
 * FtpMediaCollection. init builds the connection info, the cache directory and an
 * FtpListUpdateHandler. That handler's loadData returns a cached JSON listing while it is younger
 * than the update interval, or else fetches and stores a fresh one, and onLoadSuccess hands the
 * JSON to updateItems. updateItems matches the new listing against the existing children by entry
 * id: it keeps matches, creates new children and terminates the rest. Activation, deactivation,
 * access marking and termination go to the collection as well as to the base model.
 */
package com.evbetia.player.model.widget.ftp;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.time.TimeProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class FtpWidgetModel extends WidgetModel<FtpWidgetModel> {

    @Expose
    public String protocol;
    @Expose
    public String hostId = "";
    @Expose
    public String userId = "";
    @Expose
    public String pswdId = "";
    @Expose
    public String dirId = "";
    @Expose
    public Integer elementDuration = 10;
    /**
     * Defaults to one hour, 60 * 60 * 1000 = 3,600,000 ms; getReloadIntervalMs puts out-of-range
     * values back to this.
     */
    @Expose
    public Long refreshInterval = 60l * 60l * 1000l;
    @Expose
    public boolean sortByName = true;
    @Expose
    public String pattern = "";

    @Expose
    private boolean isAutoAdjustCreativeDuration = true;
    @Expose
    private float soundVolume = 0.9f;

    long lastUpdateTime = 0;

    private FtpConnectionInfo ftpConnInfo;
    private IFtpService ftpService;
    /**
     * Created only in init, and only while no update handler is installed; the null checks
     * elsewhere cover calls made before that.
     */
    FtpMediaCollection media;
    Pattern patternRegex;
    /**
     * Set after the first parsed listing; volatile so the write from the update path is visible to
     * threads that poll the loading state.
     */
    volatile boolean isItemsLoadComplete = false;

    String cacheDir;
    String cacheName;
    /**
     * Latches to true once loading is done; only retryFailedDownloads clears it again.
     */
    private volatile boolean isLoadingChildrenFinished = false;

    @Override
    public void init(int order) {
        FtpServiceFactory serviceFactory = new FtpServiceFactory(this.appContext);
        // A null protocol falls back to the factory's FTP service.
        ftpService = serviceFactory.getFtpService(protocol != null ? protocol : FtpServiceFactory.Companion.getFTP());
        super.init(order);
        // Skipped once a handler is installed; with an empty hostId no handler is ever installed,
        // so a later init rebuilds the collection.
        if (getUpdateHandler() == null) {
            int mediaDuration = elementDuration * 1000; //s->ms
            ftpConnInfo = new FtpConnectionInfo(hostId, userId, pswdId, dirId, protocol);

            // Concatenation turns a null protocol into the segment "null", e.g. "null/<prefix>/".
            cacheDir = this.protocol + "/" + buildCachePrefix() + "/";
            media = new FtpMediaCollection("ftp.items", cacheDir, getOrder(), mediaDuration);
            // With no host the collection still exists but stays empty, because no listing handler
            // is created.
            if (StringUtils.isEmpty(hostId)) {
                setErrorText("invalid connection parameters: no server");
            } else {
                cacheName = cacheDir + "list.json";
                // The url argument is only the connection string plus ":list"; loadData below
                // never fetches it over HTTP and asks the FTP service instead.
                setUpdateHandler(new FtpListUpdateHandler(FtpWidgetModel.this, ftpConnInfo.toString() + ":list", cacheName));
                setUpdateInterval(getReloadIntervalMs());
                patternRegex = buildPattern();
            }
        }
        if (!isUpdateActive() && !isTerminated()) {
            activateUpdate();
        }
    }

    /**
     * Joins host, user, directory and id with dots; slashes and backslashes in the directory
     * become underscores, so the directory cannot add path segments to the cache path.
     */
    private String buildCachePrefix() {
        return  HttpBinaryUpdateHandler.createShortASCIICacheName(ftpConnInfo.host) + "." +
                HttpBinaryUpdateHandler.createShortASCIICacheName(ftpConnInfo.user) + "." +
                HttpBinaryUpdateHandler.createShortASCIICacheName(ftpConnInfo.dir.replace('/', '_').replace('\\', '_')) + "." +
                HttpBinaryUpdateHandler.createCacheName(ftpConnInfo.id);
    }

    /**
     * Returns true when the set of children changed. It needs the media collection and
     * patternRegex from init, which exist only when a host was given.
     */
    private boolean updateItems(String json) {
        if (isTerminated()) return false;
        boolean modified = false;
        // Works on a copy, so replacing the items later does not disturb this loop.
        List<WidgetModel<?>> oldMediaList = media.copyItems();
        Map<String, FtpMedia> oldMediaById = new HashMap<>();
        for (WidgetModel<?> el: oldMediaList) {
            el.markAccessed();
            FtpMedia media = (FtpMedia)el;
            oldMediaById.put(media.ftpEntry.id, media);
        }
        List<FtpEntry> data = ftpService.fromJson(json);
        // Date order only when sortByName is false; otherwise the order is the one the service
        // returns. A null listing leaves the children untouched and returns false.
        if (!this.sortByName && data != null) Collections.sort(data, FtpService.byDateComparator);
        if (data != null) {
            List<WidgetModel<?>> mediaList = new ArrayList<>();
            for (FtpEntry entry: data) {
                // Removing each match leaves in oldMediaById exactly the entries that are gone from
                // the listing.
                FtpMedia wm = oldMediaById.remove(entry.id);
                if (wm != null) {
                    mediaList.add(wm);
                    wm.markAccessed();
                    // Known entries that finished loading get another try at any downloads that
                    // failed.
                    if (wm.isLoadComplete()) wm.retryFailedDownloads();
                } else {
                    // Only new entries are filtered by pattern and extension; retained children
                    // are not checked again.
                    if (patternRegex.matcher(entry.name).matches()) {
                        if (MediaType.isImageFileExtension(entry.ext)) {
                            wm = new FtpMedia.FtpImage(getDisplayName() + "." + entry.name, cacheDir, ftpConnInfo, entry, ftpService);
                        } else if (MediaType.isVideoFileExtension(entry.ext)) {
                            // The last argument is the inverse of isAutoAdjustCreativeDuration.
                            wm = new FtpMedia.FtpVideo(
                                    getDisplayName() + "." + entry.name, cacheDir, ftpConnInfo, entry, ftpService, soundVolume,
                                    !isAutoAdjustCreativeDuration()
                            );
                        } else {
                            wm = null;
                            logDebug("skipping file with unsupported extension: " + entry.name);
                        }
                    } else {
                        wm = null;
                        logDebug("skipping file " + entry.name + " not matching the pattern " + patternRegex.pattern());
                    }
                    if (wm != null) {
                        modified = true;
                        // A new child takes this widget's size, parent and root before its own
                        // init runs.
                        wm.setWidth(getWidth());
                        wm.setHeight(getHeight());
                        wm.setParent(this);
                        wm.setRoot(getRoot());
                        mediaList.add(wm);
                        wm.init(getOrder());
                        wm.markAccessed();
                    }
                }
            }

            // Removals count as a change too: a listing that drops from 3 files to 2 with nothing
            // new still yields true.
            if (!modified) modified = !oldMediaById.isEmpty();

            if (isLogTrace()) {
                // Example: 5 old children, and a listing with 4 of them plus 2 new files, gives
                // removed 1, retained 4, added 6 - 4 = 2.
                int removed = oldMediaById.size();
                int retained = oldMediaList.size() - removed;
                int added = mediaList.size() - retained;
                logTrace("ftp media update: " + mediaList.size() + " items, " + (modified ? " modified " : " not modfied ") + " (" + added + " added," + removed + " removed, " + retained + " retained)");
            }

            // What is left in the map is gone from the listing, so those children are stopped and
            // terminated.
            for (FtpMedia m: oldMediaById.values()) {
                m.deactivateUpdate();
                m.terminate();
            }
            if (modified) {
                // Items are replaced and reloaded only on change, so an unchanged listing does not
                // restart playback.
                media.setMediaItems(mediaList);
                media.markAccessed();
                media.runItemsUpdate();
                isItemsLoadComplete = true;

                IContentCacheManager cacheMgr = this.appContext.getCacheManager();
                // Removes cached files older than 3 hours, 3 * 60 * 60 * 1000 = 10,800,000 ms
                // before now.
                cacheMgr.cleanCacheDir(cacheMgr.getCachedFile(cacheDir), TimeProvider.currentTimeMillis() - 3 * 60 * 60 * 1000, false);        }
            // Also set when nothing changed, e.g. when the first listing is empty, so loading does
            // not wait for ever.
            isItemsLoadComplete = true;
        }
        return modified;
    }

    @Override
    public void activateUpdate() {
        // The collection is activated before the base model.
        media.activateUpdate();
        super.activateUpdate();
    }

    @Override
    public void activateUpdateIfExpired() {
        media.activateUpdateIfExpired();
        super.activateUpdateIfExpired();
    }

    @Override
    public void deactivateUpdate() {
        media.deactivateUpdate();
        super.deactivateUpdate();
    }

    private int getReloadIntervalMs() {

        // Values of 0, below 0, or above 2,147,483,647 (e.g. 3,000,000,000) are reset to one hour,
        // so intValue cannot overflow.
        if (refreshInterval == 0 || refreshInterval < 0 || refreshInterval > Integer.MAX_VALUE) refreshInterval = 60l * 60l * 1000l;
        return refreshInterval.intValue();
    }

    @Override
    public boolean isLoadingElementsFinished() {
        // While an error is set, loading counts as finished, so a broken widget does not hold up
        // its parents.
        if (!isLoadingChildrenFinished) {
            if (!hasError()) {
                // Needs three things: items parsed, the base finished and the collection finished.
                isLoadingChildrenFinished = isItemsLoadComplete && super.isLoadingElementsFinished() ? media != null && media.isLoadingElementsFinished() : false;
            }  else {
                isLoadingChildrenFinished = true;
            }
        }
        return isLoadingChildrenFinished;
    }

    @Override
    public void resetFailedDownloads() {
        if (media != null) media.resetFailedDownloads();
    }

    @Override
    public boolean retryFailedDownloads() {
        // True if the base reports failures; otherwise the collection's answer, and true when
        // there is no collection. Any failure clears the latch.
        boolean failed = super.retryFailedDownloads()?true:(media != null ? media.retryFailedDownloads() : true);
        this.isLoadingChildrenFinished = this.isLoadingChildrenFinished && !failed;
        return failed;
    }

    @Override
    public boolean isCompletelyLoaded() {
        return super.isCompletelyLoaded() && isItemsLoadComplete && media != null && media.isCompletelyLoaded();
    }

    @Override
    public void getLoadingElements(List<ModelLoadInfo> list) {
        super.getLoadingElements(list);
        // The collection's loading elements are added only after the base's own have finished.
        if (super.isLoadingElementsFinished()) {
            if (media != null) media.getLoadingElements(list);
        }
    }

    @Override
    public String getDisplayName() {
        return "FTP";
    }

    public FtpMediaCollection getMedia() {
        return media;
    }

    @Override
    public void markAccessed() {
        super.markAccessed();
        // Touches the access timestamp of the cached list.json through the AppContext singleton.
        if (cacheName != null) AppContext.getInstance().getCacheManager().setAccessTimestamp(cacheName);
        if (media != null) media.markAccessed();
    }

    public Pattern buildPattern() {
        // The pattern may hold several globs separated by ";".
        return Strings.globToRegex(pattern, ";");
    }

    @Override
    public synchronized void terminate() {
        super.terminate();
        if (media != null) media.terminate();
    }

    public boolean isAutoAdjustCreativeDuration() {
        return isAutoAdjustCreativeDuration;
    }

    @Override
    public String getCreativeSkipReason() {
        String reason = super.getCreativeSkipReason();
        if (reason == null) {
            // With auto-adjust on and no items to play, the widget is skipped with a reason that
            // names the protocol and the current error text.
            if (isAutoAdjustCreativeDuration() && !media.getIterator().hasNext()) {
                return this.protocol + " matching list is empty. " + getErrorText();
            }
        }
        return reason;
    }

    public static class FtpListUpdateHandler extends HttpUpdateHandler<FtpWidgetModel> {

        public FtpListUpdateHandler(FtpWidgetModel model, String url, String cacheName) {
            super(model, url, cacheName);
        }

        @Override
        public String loadData() throws Exception {
            String cachedData;
            String cacheName = getCacheName();
            IContentCacheManager cacheManager = getCacheManager();
            // The cache is fresh while its age is under the update interval: with a one-hour
            // interval, a listing stored 20 minutes ago is read back without a remote call.
            if (cacheManager.isCached(cacheName) && TimeProvider.currentTimeMillis() - cacheManager.getModifiedTimestamp(cacheName) < getUpdateInterval()) {
                //read cached data
                cachedData = cacheManager.getCachedString(cacheName);
            } else {
                cachedData = getModel().ftpService.listAsJson(getModel().ftpConnInfo);
                // The write lock covers both the store and the timestamp; finally releases it even
                // if the store throws.
                cacheManager.lockWrite(cacheName);
                try {
                    cacheManager.store(cacheName, cachedData);
                    // The freshness check above compares against this timestamp.
                    cacheManager.setModifiedTimestamp(getCacheName(), TimeProvider.currentTimeMillis());
                } finally {
                    cacheManager.unlockWrite(cacheName);
                }
            }
            return cachedData;
        }

        @Override
        public void onLoadSuccess(String result) throws UpdateException {
            // Listeners are notified only when updateItems reports a change.
            if (getModel().updateItems(result)) {
                dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
            }
        }
    }
}
