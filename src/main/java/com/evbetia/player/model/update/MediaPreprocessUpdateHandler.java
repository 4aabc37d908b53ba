/*
 * Completes a model whose media file is already in the local cache, without downloading anything.
 * The handler starts with update support on and load incomplete, and runUpdate turns support off
 * after its first call. performUpdate locates the cached file and reports its length as both size
 * and progress. It then runs media preprocessing under the terminate signal, marks the load
 * complete and dispatches LOAD_COMPLETE. markAccessed also marks as accessed the extra cache
 * entries that preprocessing reported.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.util.ObservableLatch;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Simple update handler able to update media by preprocessing the locally cached media file.
 * It is useful for cases when media file is already locally stored
 */
public class MediaPreprocessUpdateHandler<Model extends ModelElement<?>> extends NotifyUpdateHandler<Model> {

    private final MediaPreprocessHandler mediaPreprocessor;

    public MediaPreprocessUpdateHandler(Model model, String cacheName) {
        super(model, cacheName, true, false);
        mediaPreprocessor = new MediaPreprocessHandler(getAppContext());
    }

    @Override
    public void runUpdate() {
        super.runUpdate();
        // Disabling support deactivates updates, so later runUpdate calls in NotifyUpdateHandler
        // do nothing and the update runs once.
        enableUpdateSupport(false);
    }

    @Override
    public void performUpdate() {
        // A completed load is never reprocessed.
        if (isLoadComplete()) {
            return;
        }
        // avoid running parrallel updates
        if (isInUpdate.compareAndSet(false, true)) {
            try {
                setLoadPostProcessLabel("Process");
                String cacheName = getCacheName();
                File cachedFile = getCacheManager().getCachedFileIfExists(cacheName);
                if (cachedFile != null && cachedFile.exists()) {
                    long contentLength = cachedFile.length();
                    setLoadSize(contentLength);
                    // Progress is set equal to the size because the whole file is already present.
                    setLoadProgress(contentLength);
                    dispatchProgress(contentLength);
                    try {
                        mediaPreprocessor.preprocessMedia(cacheName, getTerminateSignal());
                    } catch (Throwable ex) {
                        // Preprocessing errors do not stop completion; they are not reported at
                        // all once the handler is terminated.
                        if (!isTerminated()) {
                            dispatchWarning("Media preprocess error", ex);
                        }
                    }
                    setLoadPostProcessLabel(null);
                    setLoadComplete(true);
                    dispatchUpdate(ModelUpdateInfo.LOAD_COMPLETE);
                } else {
                    // The failure has no cause, and load-complete stays false.
                    dispatchFailure("No media found for " + cacheName, null);
                }
            } finally {
                isInUpdate.set(false);
            }
        } else {
            if (isLogDebug()) {
                logDebug("performUpdate  - an update is already running, skip");
            }
        }
    }

    @Override
    public void markAccessed() {
        super.markAccessed();
        mediaPreprocessor.markAccessed();
    }

    /**
     * Utility class for various media properties updates (duration, type)
     * @see com.evbetia.player.model.update.MediaPreprocessUpdateHandler
     */
    public static class MediaPreprocessHandler {

        final IAppContext appContext;
        /**
         * Replaced as a whole, with an unmodifiable set, after each preprocessing run, so
         * markAccessed always iterates a stable snapshot.
         */
        volatile Set<String> additionalCacheEntries = Collections.emptySet();

        public MediaPreprocessHandler(IAppContext appContext) {
            this.appContext = appContext;
        }

        public void preprocessMedia(String localMediaFileName, ObservableLatch workerToWait) {
            IMediaProcessor mediaProcessor = appContext.getMediaPreprocessor();
            HashSet<String> newCacheEntries = new HashSet<>();
            if (mediaProcessor != null) {
                mediaProcessor.processMedia(appContext, workerToWait, localMediaFileName, newCacheEntries);
            }
            // With no media processor configured, the entries become an empty set.
            additionalCacheEntries = Collections.unmodifiableSet(newCacheEntries);
        }

        public void markAccessed() {
            IContentCacheManager cacheManager = appContext.getCacheManager();
            for (String entry : additionalCacheEntries) {
                // Only the call matters; its boolean result is ignored.
                cacheManager.isCached(entry);
            }
        }
    }


}
