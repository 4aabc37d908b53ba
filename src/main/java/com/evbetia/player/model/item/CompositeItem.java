/*
 * A playlist item whose content is a JSON document, fetched over HTTP or reused from the content
 * cache. The JSON is parsed into a CompositeItemContent whose root widget model is then set up.
 * The calls run in this order: preload calls init, which builds a ContentUpdateHandler keyed by
 * "content." plus the creative key, and then runModelUpdate starts it. On success, loadComplete
 * parses, sets up, preloads and inits the content, and installs it through dispatchUpdate. After
 * that, activation, termination, retries, load-state queries and download status are forwarded to
 * the content's widget model.
 */
package com.evbetia.player.model.item;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonValueHttpResponseValidator;
import com.evbetia.player.model.widget.base.GsonPlayerContentAdapter;
import com.evbetia.player.util.CollectionsUtil;
import com.evbetia.player.util.Pair;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CompositeItem extends PlaylistItem<CompositeItem> {
    /**
     * Cache names are this prefix plus the creative key, so the key "abc" maps to "content.abc".
     */
    public static final String CACHE_PREFIX = "content.";
    /**
     * When contentModified equals this value, isCachedNotModified never matches, so the content is
     * always fetched again.
     */
    public static final long FORCE_UPDATE_TS = -3;

    @Expose
    public Long contentModified;
    /**
     * Stays null until the runnable passed to dispatchUpdate in loadComplete assigns it, so every
     * forwarding method checks it first.
     */
    @Expose
    public volatile CompositeItemContent playerContent;

    public Map<String, String> contentParametersMapping;
    String cacheKey;
    /**
     * Set to true after a parse attempt even if parsing throws, because it is set again in the
     * finally block. isLoadComplete depends on it.
     */
    private volatile boolean parseFinished = false;
    /**
     * Holds three states: null means not yet checked, so the next retryFailedDownloads asks again.
     * True or false holds the last result.
     */
    private volatile Boolean hasFailedDownloads = null;
    /**
     * Once it becomes true it is never recomputed.
     */
    private boolean isCompletelyLoaded = false;

    static Gson contentGson;
    static {
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setPrettyPrinting();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        gsonBuilder.registerTypeAdapter(CompositeItemContent.class, new GsonPlayerContentAdapter());
        contentGson = gsonBuilder.create();
    }

    public class ContentUpdateHandler extends HttpUpdateHandler<CompositeItem> {
        ILogger logger = CompositeItem.this.appContext.getLogger();

        public ContentUpdateHandler(CompositeItem model, String contentUrl, String cacheName) {
            super(model, contentUrl, cacheName);
            // Responses are checked by a JSON validator given the playerContent field, the
            // playerContent/key pair and this item's creative key.
            setResponseValidator(new JsonValueHttpResponseValidator("playerContent", new Pair<String, String>("playerContent", "key"), model.getCreativeKey()));
        }

        @Override
        public String loadData() throws Exception {
            if (logger.isTrace(this)) {
                logger.trace(this, "loadData "+getCacheName());
            }
            // The signature check must run before the cache lookup so that a mismatched file's
            // zeroed timestamps are seen. For example, with contentModified 500 the stored value
            // is 0, 500 <= 0 fails, and the content is downloaded.
            setLoadProgress(0);

            verifyContentSignature();
            String data = getCachedIfNotModified();
            if (data == null) {
                // The base handler gets the item's modified timestamp, or 0 when it is null,
                // before it loads over HTTP.
                setNotModifiedSince(getContentModifiedTs());
                data = super.loadData();
            }
            return data;
        }

        /**
         * Returns the cached string only when the timestamps say it is current and the cache is
         * not blank. A blank cache is treated as a miss and leads to a download.
         */
        private String getCachedIfNotModified() {
            String cacheName = getCacheName();
            String data = null;
            if (isCachedNotModified()) {
                data = getCacheManager().getCachedString(cacheName);
                if (!StringUtils.isBlank(data)) {
                    if (logger.isDebug(this)) {
                        logDebug("playlist item content " + cacheName + " is not modified, skip update");
                    }
                } else {
                    logWarning("playlist item content " + cacheName + " is not modified but cache is empty");
                    data = null;
                }
            }
            return data;
        }

        private boolean isCachedNotModified() {
            String cacheName = getCacheName();
            IContentCacheManager cacheManager = getAppContext().getCacheManager();
            long oldModified = cacheManager.getModifiedContentTimestamp(cacheName);
            long newModified = getContentModifiedTs();
            final boolean cached = cacheManager.isCached(cacheName);
            // A content timestamp of -1 means none was stored, so the cache file's own modified
            // timestamp is used instead.
            if (cached && oldModified==-1) {
                oldModified = cacheManager.getModifiedTimestamp(cacheName);
            }
            // Worked cases for a cached file with old timestamp 120: new 100 matches, new 130 does
            // not, new 0 always matches, and -3 never matches. Without a cached file nothing
            // matches.
            boolean match = cached
                    && newModified != FORCE_UPDATE_TS
                    && (newModified==0 || newModified <= oldModified);
            if (!match && logger.isTrace(this)) {
                logger.trace(this, "playlist item content " + cacheName + "is modified: old modified=" + oldModified + " new modified=" + newModified);
            }
            return match;
        }

        private void verifyContentSignature() {
            String cacheName = getCacheName();
            IContentCacheManager cacheManager = getAppContext().getCacheManager();
            if (!cacheManager.checkFileSignature(cacheName) && cacheManager.isCached(cacheName)) {
                //signature mismatch: reset modified timestamps so the content is reloaded
                cacheManager.setModifiedTimestamp(cacheName, 0);
                cacheManager.setModifiedContentTimestamp(cacheName, 0);
            }
        }

        /**
         * A missing timestamp becomes 0, which isCachedNotModified accepts against any cached
         * copy.
         */
        private long getContentModifiedTs() {
            Long contentModified = CompositeItem.this.contentModified;
            return contentModified == null?0:contentModified;
        }

        @Override
        public void onLoadSuccess(String result) throws UpdateException {
            // Parsing and installing the content happen in the outer item's loadComplete.
            CompositeItem.this.loadComplete(result);
        }
    }

    @Override
    public void init(int order) {
        // The guard makes init do its work only once. cacheKey is set before the handler is built,
        // so the handler and getDownloadStatus use the same cache name.
        if (!isInitialized()) {
            super.init(order);
            if (isLogTrace()) {
                logTrace("init(" + order + ") " + System.identityHashCode(this) + " " + getDisplayName() + " " + getLogCreativeKey());
            }
            final IAppContext context = AppContext.getInstance();
            cacheKey = cacheKey(getCreativeKey());
            setUpdateHandler(new ContentUpdateHandler(this, context.getContentUrl(getCreativeKey()), cacheKey));
        }
    }

    public static String cacheKey(final String creativeKey) {
        return CACHE_PREFIX + creativeKey;
    }


    @Override
    public void preload(int order) {
        // init is called before runModelUpdate because the update handler only exists after init.
        if (!isInitialized()) {
            super.preload(order);
            if (isLogTrace()) {
                logTrace("preload(" + order + ") " + getDisplayName() + " " + getCreativeKey());
            }
            init(order);
            runModelUpdate();
        }
    }

    @Override
    public void setContentParameters(Map<String, Object> map) {
        // Parameters are only added to already loaded content. Calls made before loading, or with
        // a null map, change nothing.
        if (playerContent!=null && map!=null) {
            playerContent.contentObject.addCreativeParameters(map);
        }
    }

    @Override
    public String getSkipReason() {
        String reason = super.getSkipReason();
        // The content's own skip reason is consulted only when the base class gives none, the
        // content is loaded and the item has no error.
        if (reason == null && playerContent != null && !hasError()) {
            reason = playerContent.getCreativeSkipReason();
        }
        return reason;
    }

    public void runModelUpdate() {
        // Calls the base runUpdate directly, because this class's runUpdate override does nothing.
        super.runUpdate();
    }

    @Override
    public void activateUpdate() {
        // The base class is activated first, then the loaded widget model, if there is one.
        super.activateUpdate();
        if (playerContent!=null && playerContent.contentObject!=null) {
            playerContent.contentObject.activateUpdate();
        }
    }

    @Override
    public void activateUpdateIfExpired() {
        super.activateUpdateIfExpired();
        if (playerContent!=null && playerContent.contentObject!=null) {
            playerContent.contentObject.activateUpdateIfExpired();
        }
    }

    @Override
    public void deactivateUpdate() {
        super.deactivateUpdate();
        if (playerContent!=null && playerContent.contentObject!=null) {
            playerContent.contentObject.deactivateUpdate();
        }
    }

    @Override
    public synchronized void terminate() {
        // The child widget model is terminated before the item itself.
        if (playerContent != null && playerContent.contentObject != null) {
            playerContent.contentObject.terminate();
        }
        super.terminate();
    }

    public CompositeItemContent loadComplete(String response) throws UpdateException {
        logDebug("parsing composite content of size " + response.length());
        CompositeItemContent cc = null;
        try {
            // A parse exception propagates to the caller, but the finally block still marks
            // parsing as finished.
            cc = contentGson.fromJson(response, CompositeItemContent.class);
            // If the item was terminated meanwhile, the parsed content is returned but never set
            // up or installed.
            if (!isTerminated()) {
                final CompositeItemContent content = cc;
                logDebug("done parsing composite content, initializing " + response.length());
                // Child orders are scaled from the item's order. For example, order 3 gives
                // 300000.
                int order = getOrder() * 100000;
                // setup must come first because it passes the item, player, playlist key and media
                // references to the widget model before preload and init.
                content.setup(this, getPlayer(), getPlaylistKey());
                content.preload(order);
                content.init(order);
                parseFinished = true;
                // playerContent is only assigned when the dispatched runnable runs, so readers see
                // the content only after the LOAD_COMPLETE dispatch.
                dispatchUpdate(ModelUpdateInfo.LOAD_COMPLETE, new Runnable() {
                    @Override
                    public void run() {
                        CompositeItem.this.playerContent = content;
                    }
                });
            }
        } finally {
            parseFinished = true;
        }
        return cc;
    }

    @Override
    public boolean isLoadComplete() {
        // Loading needs both a finished parse attempt and the base class's own completion.
        return parseFinished && super.isLoadComplete();
    }

    @Override
    public boolean isLoadingElementsFinished() {
        boolean result = true;
        // An errored item counts as finished so that waits on it do not block.
        if (hasError()) {
            result = true;
        } else if (isLoadComplete() && playerContent != null && playerContent.contentObject != null) {
            // A true result from the children is cached. A false result is asked for again on the
            // next call.
            if (!isLoadingChildrenFinished) {
                isLoadingChildrenFinished = playerContent.contentObject.isLoadingElementsFinished();
            }
            result = isLoadingChildrenFinished;
        } else {
            // Also false when the content has not been parsed or installed yet.
            result = false;
        }
        return result;
    }

    @Override
    public void resetFailedDownloads() {
        // Clearing the flag to null makes the next retryFailedDownloads query again instead of
        // returning the old result.
        hasFailedDownloads = null;
        super.resetFailedDownloads();
        if (playerContent != null && playerContent.contentObject != null) {
            playerContent.contentObject.resetFailedDownloads();
        }
    }

    @Override
    public boolean retryFailedDownloads() {
        // If the base retry returns true, the result is true. Otherwise the content's retry
        // decides, and missing content counts as true. A known false skips all work.
        if (hasFailedDownloads == null || hasFailedDownloads) {
            if (!super.retryFailedDownloads()) {
                if (playerContent != null && playerContent.contentObject != null) {
                    hasFailedDownloads = playerContent.contentObject.retryFailedDownloads();
                } else {
                    hasFailedDownloads = true;
                }
                // A true retry result clears the cached children-finished flag, so
                // isLoadingElementsFinished asks the children again.
                isLoadingChildrenFinished = isLoadingChildrenFinished && !hasFailedDownloads;
            } else {
                hasFailedDownloads = true;
            }
        }
        return hasFailedDownloads;
    }

    @Override
    public boolean isCompletelyLoaded() {
        // All of these must hold: the base class, installed content and its widget model.
        if (!isCompletelyLoaded) {
            isCompletelyLoaded = super.isCompletelyLoaded() && playerContent != null && playerContent.contentObject != null && playerContent.contentObject.isCompletelyLoaded();
        }
        return isCompletelyLoaded;
    }

    @Override
    public void getLoadingElements(List<ModelLoadInfo> result) {
        // This item's entry comes first, followed by the child entries. Each child label gets a
        // suffix, for example " (Item 2.1)" for the first child of an unlabelled item with order
        // 2.
        result.add(new ModelLoadInfo(this));
        if (playerContent!=null && playerContent.contentObject!=null) {
            final List<ModelLoadInfo> childElems = CollectionsUtil.newArrayList();
            playerContent.contentObject.getLoadingElements(childElems);
            result.addAll(childElems);
            String label = creativeLabel;
            if (label==null) {
                label = "Item " + getOrder();
            }
            int count = 0;
            for (ModelLoadInfo e : childElems) {
                count++;
                e.setLabel(e.getLabel()+" ("+label+"."+count+")");
            }
        }
    }

    @Override
    public PlaylistItem.Type getType() {
        return Type.CONTENT;
    }

    @Override
    public String getDisplayName() {
        return "Composed (" + super.getDisplayName() + ")";
    }

    @Override
    public void markAccessed() {
        super.markAccessed();
        if (playerContent!=null) {
            playerContent.markAccessed();
        }
    }

    @Override
    public void getDownloadStatus(DownloadStatusSnapshot stat) {
        // This item's own cache entry is reported first, then the content's entries.
        ModelElement.addDownloadStatus(stat, cacheKey, this);
        if (playerContent!=null) {
            playerContent.getDownloadStatus(stat);
        }
    }

    public String getCacheKey() {
        return cacheKey;
    }

    // updates are started explicitly through runModelUpdate()
    @Override
    public void runUpdate() {
    }
}
