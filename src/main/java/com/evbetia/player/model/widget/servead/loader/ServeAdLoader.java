/*
 * Loads one ad at a time from a configured provider. A fetch child element requests the current
 * ad, and an optional prefetch child element periodically lists media to cache; both feed one
 * shared WebMediaCollection. onFetchComplete parses the response and installs the first entry
 * through updateCurrentAd. popCurrentAd hands the current entry, media and skip reason to the
 * caller and, once loading has finished, schedules the next fetch for when 10 seconds have passed
 * since fetchElapsedTime. Every method here that reads or writes currentAd does so under
 * updateSync, except markAccessed and the download-retry methods, which touch only media and
 * prefetch.
 */
package com.evbetia.player.model.widget.servead.loader;

import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ScreenPlayerModel;
import com.evbetia.player.model.base.InternalElement;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.collection.ModelList;
import com.evbetia.player.model.update.Http;
import com.evbetia.player.model.update.HttpSource;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.UpdateHandlerBase;
import com.evbetia.player.model.widget.base.WebMedia;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.servead.ServeAdDisplayData;
import com.evbetia.player.model.widget.servead.data.ServeAdFetchEntry;
import com.evbetia.player.model.widget.servead.data.ServeAdPrefetchEntry;
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;
import com.evbetia.player.model.widget.servead.provider.ServeAdFetchProvider;
import com.evbetia.player.model.widget.servead.provider.ServeAdPrefetchProvider;
import com.evbetia.player.model.widget.servead.provider.ServeAdProvider;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.time.TimeProvider;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class ServeAdLoader extends ModelList<ServeAdLoader>  {

	/**
	 * Update interval in ms given to the prefetch handler: 3600000 ms is one hour.
	 */
	private static final int PREFETCH_DEF_INTERVAL = 3600000;
    /**
     * getSkipReason recognises an earlier pending reason by this prefix, so the countdown text is
     * rebuilt on each pop instead of being kept.
     */
    public static final String pendingLoadReasonPrefix = "ad already queried recently";

    final String cachePrefix = "serveAd/";
	final ScreenPlayerModel player;
	final ServeAdProvider serveAdProvider = new ServeAdProvider();
	final WebMediaCollection media;
	final InternalElement fetch, prefetch;
	/**
	 * Scheduled by popCurrentAd at most once at a time and stopped in terminate.
	 */
	final ServeAdLoadHandlers.ServeAdScheduledFetchTask scheduledFetch = new ServeAdLoadHandlers.ServeAdScheduledFetchTask(this);
    /**
     * Lock held around every read or write of currentAd in this class, including fetch and
     * prefetch result handling.
     */
    public final Object updateSync = new Object();
    /**
     * Starts at Long.MAX_VALUE and is not written in this class; getFetchElapsed measures from it,
     * and each ServeAdDisplayData receives it.
     */
    long fetchElapsedTime = Long.MAX_VALUE;
    private final Rect adRect;
    /**
     * The fields of this object are overwritten in place; the object itself is never replaced.
     */
    AdLoadData currentAd = new AdLoadData();
    final ServeAdProviderData providerData;
    final ServeAdFetchProvider fetchProvider;
	final ServeAdPrefetchProvider prefetchProvider;

	/**
	 * entry and media describe the ad ready to show, and skipReason explains why none is ready;
	 * media is null when there is no ad or its media was terminated.
	 */
	public static class AdLoadData {
		ServeAdFetchEntry entry;
        private String skipReason = "not loaded yet";
		WebMedia<?> media;

		/**
		 * Returns false only when an entry and media are both present and the media is still
		 * loading; a missing entry or media counts as complete.
		 */
		public boolean isLoadComplete() {
            verifyMedia();
            if (entry != null && media != null && !media.isLoadComplete())
                return false;
            return true;
        }

        public boolean isCompletelyLoaded() {
            verifyMedia();
            return media == null || media.isCompletelyLoaded();
        }

        public boolean isLoadingElementsFinished() {
            verifyMedia();
            return media == null || media.isLoadingElementsFinished();
        }

        /**
         * Drops media that has been terminated, so the status getters and popCurrentAd never hand
         * it out, and records a skip reason naming the ad id when known.
         */
        private void verifyMedia() {
            if (media != null && media.isTerminated()) {
                // safe-check
                skipReason = "Unexpected error: media is terminated " + (entry != null ? entry.getAdId() : "");
                media = null;
            }
        }
	}

	/**
	 * super is called before the null check, which works because getDisplayLabel accepts null.
	 * Child elements are added before the providers' handlers are set up, and prefetch is only set
	 * up when fetch is also configured.
	 */
	public ServeAdLoader(ScreenPlayerModel parent, ServeAdProviderData providerData, Rect adRect) throws Exception {
		super(parent, getDisplayLabel(providerData));
		this.player = parent;
        this.adRect = adRect;
		if (providerData == null)
			throw new Exception("null provider data");
		this.providerData = providerData;

		final String displayName = getDisplayLabel(providerData);
		// The media collection takes the order right after this loader's own.
		media = new WebMediaCollection(displayName + ".media", cachePrefix + ".media", getOrder() + 1, 10000) {
			@Override
			public String getDisplayName() {
				return super.getLabelPrefix();
			}
		};
		
		fetch = new InternalElement(displayName + ".fetch");
		prefetch = new InternalElement(displayName + ".prefetch");
		
		addModels(fetch, prefetch, media);

        // Providers are resolved only when the provider data declares them; otherwise they stay
        // null and the result callbacks do nothing.
        fetchProvider = providerData.hasFetch() ? serveAdProvider.getFetch(providerData) : null;
        prefetchProvider = providerData.hasPrefetch() ? serveAdProvider.getPrefetch(providerData) : null;

        if (providerData.hasFetch()) {
            setupFetch(providerData);
            if (prefetchProvider != null) {
                setupPrefetch(providerData);
            }
        } else {
            // Without fetch, this reason stays until something else sets currentAd.
            currentAd.skipReason = "no provider fetch configured";
        }
	}

    public long getFetchElapsed() {
        return TimeProvider.elapsedDiff(fetchElapsedTime);
    }

    /**
     * Gives "Ad." plus the vendor label, or "Ad (empty)" when the data or its vendor is null.
     */
    public static String getDisplayLabel(ServeAdProviderData providerData) {
		return "Ad" + (providerData != null && providerData.getVendor() != null ? '.' + providerData.getVendorLabel() : " (empty)");
	}
	
	/**
	 * The fetch handler is marked with setProhibitCache(true). When the provider gives no source,
	 * a warning is sent and fetch falls back to a notify handler, so the element is never left
	 * without a handler.
	 */
	private void setupFetch(ServeAdProviderData providerData) throws Exception {
		HttpSource source = fetchProvider.getFetchSource(providerData, adRect);
		if (source != null) {
			HttpUpdateHandler<InternalElement> handler = new ServeAdLoadHandlers.ServeAdFetchHandler(this, fetch, source, "fetch");
			handler.setProhibitCache(true);
			fetch.setUpdateHandler(handler);
		} else {
			parent.dispatchWarning("no fetch source", null);
		}
		if (fetch.getUpdateHandler() == null)
			fetch.setNotifyUpdateHandler();
	}
	
	/**
	 * Same pattern as setupFetch, but the handler also gets the one-hour interval; a missing
	 * source or missing prefetch params each send a warning, then a notify handler is installed.
	 */
	private void setupPrefetch(ServeAdProviderData providerData) throws Exception {
		if (providerData.hasPrefetch()) {
            UpdateHandlerBase<InternalElement> handler;
			HttpSource source = prefetchProvider.getPrefetchSource(providerData, adRect);
			if (source != null) {
				handler = new ServeAdLoadHandlers.ServeAdPrefetchHandler(this, prefetch, source, "prefetch");
				prefetch.setUpdateHandler(handler);
				handler.setUpdateInterval(PREFETCH_DEF_INTERVAL);
			} else {
				parent.dispatchWarning("no prefetch source " + providerData.getVendor(), null);
			}
		} else {
			parent.dispatchWarning("no prefetch params", null);
		}
		if (prefetch.getUpdateHandler() == null)
			prefetch.setNotifyUpdateHandler();
	}

	public ServeAdDisplayData popCurrentAd() {
        ServeAdDisplayData adData;
        synchronized (updateSync) {
            if (currentAd.entry != null && currentAd.media != null) {
                // Entry duration is in ms and the timeline takes seconds: 15000 becomes 15.0.
                currentAd.media.setTimelineDuration(currentAd.entry.getDuration() / 1000f);
            }
            final long fetchElapsed = getFetchElapsed();
            int fetchDelay = getFetchDelay(fetchElapsed);
            final long popElapsedTime = TimeProvider.elapsedRealtime();
            getAppContext().getLogger().info("TESTING-AD", "ServeAd popCurrentAd: fetchElapsed=" + fetchElapsed + ", fetchDelay=" + fetchDelay + ", hasEntry=" + (currentAd.entry != null) + ", hasMedia=" + (currentAd.media != null) + ", skipReason=" + currentAd.skipReason);
            // The snapshot is taken before the state changes below, so the caller receives the
            // skip reason as it was at the moment of the call.
            adData = new ServeAdDisplayData(currentAd.entry, currentAd.media, currentAd.skipReason, fetchElapsedTime, popElapsedTime);
            // Nothing is cleared or scheduled while the fetch, prefetch or ad media are still
            // loading.
            if (currentAd.isLoadingElementsFinished()) {
                final String origSkipReason = currentAd.skipReason;
                if (currentAd.entry != null && currentAd.media != null) {
                    // A ready ad keeps its entry and media, so the same ad is returned again on
                    // the next pop until a new fetch replaces it.
                    currentAd.skipReason = null;
                } else {
                    // updateCurrentAd(null) clears the reason, so the original was saved first to
                    // decide between keeping it and a pending-load message.
                    updateCurrentAd(null);
                    currentAd.skipReason = getSkipReason(origSkipReason, fetchDelay);
                }
                // Skipped while a fetch is already scheduled, so repeated pops never stack
                // fetches.
                if (!scheduledFetch.isScheduled()) {
                    if (isLogTrace())
                        logTrace("scheduling fetch in " + fetchDelay + " ms");
                    scheduledFetch.scheduleIn(fetchDelay);
                }
            }
            if (isLogTrace())
                logTrace("popCurrentAd " + ToStringBuilder.reflectionToString(adData) + " getSkipReason=" + adData.getSkipReason());
        }
        return adData;
	}

    /**
     * A blank or pending reason becomes a countdown: a fetchDelay of 2500 gives ceil(2.5) = 3,
     * "next load in 3 sec", and 0 gives "loading next ad". Any other reason, such as a provider
     * error, is returned unchanged.
     */
    private static String getSkipReason(String currentSkipReason, long fetchDelay) {
        if (StringUtils.isBlank(currentSkipReason) || currentSkipReason.startsWith(pendingLoadReasonPrefix)) {
            if (fetchDelay > 0) {
                return pendingLoadReasonPrefix + ", next load in " + (int)Math.ceil(fetchDelay/1000f) + " sec";
            }
            return pendingLoadReasonPrefix + ", loading next ad";
        }
        return currentSkipReason;
    }

    /**
     * The request runs on the update manager rather than on the caller's thread.
     */
    public void hitImpression(ServeAdFetchEntry fetchEntry) {
        getAppContext().getUpdateManager().execute(new ImpressionTask(this, fetchEntry.getImpressionUrl()));
    }
	
	@Override
	public void init(int order) {
		// Guarded so that repeated init calls install the notify handler and initialise children
		// only once.
		if (!isInitialized()) {
			setNotifyUpdateHandler();
			super.init(order);
		}
	}

	@Override
	public void terminate() {
		super.terminate();
		// Stops the scheduled fetch after the children have been terminated.
		scheduledFetch.terminate();
	}

    /**
     * An ad that is already ready is kept and only the error text is cleared; otherwise the ad is
     * cleared and the reason becomes both the skip reason and the error text.
     */
    public void setSkipReason(String skipReason) {
        synchronized (updateSync) {
            if (currentAd.entry != null && currentAd.media != null) {
                setErrorText(null);
            } else {
                updateCurrentAd(null);
                currentAd.skipReason = skipReason;
                setErrorText(skipReason);
            }
        }
    }

	/**
	 * All three fields are cleared first, so a null entry simply empties the ad. When a check
	 * throws, entry is left set with null media. Existing media for the URL is reused when it is
	 * an image or video; otherwise new media is created, replaces the old item and is initialised.
	 */
	public void updateCurrentAd(ServeAdFetchEntry entry) throws IllegalArgumentException {
        synchronized (updateSync) {
            currentAd.entry = entry;
            currentAd.skipReason = null;
            currentAd.media = null;
            if (entry != null) {
                final String mediaUrl = entry.getMediaUrl();
                if (StringUtils.isBlank(mediaUrl)) {
                    throw new IllegalArgumentException("media url is empty");
                }
                final MediaType mediaType = entry.getMediaType();
                if (!mediaType.isImageOrVideo()) {
                    throw new IllegalArgumentException("media type is not supported");
                }
                WebMedia<?> media = (WebMedia<?>) this.media.getItemByUrl(mediaUrl);
                final boolean existing = media != null;
                if (!existing || !media.getMediaType().isImageOrVideo()) {
                    media = WebMedia.createMedia(getDisplayName() + " " + mediaUrl, mediaUrl, mediaType, cachePrefix);
                    this.media.replaceMediaItem(media);
                    initMedia(media);
                    // Media that the prefetch list did not already hold triggers a new prefetch,
                    // but only once the last prefetch has completed.
                    if (!existing && prefetch.isLoadComplete()) {
                        logTrace("fetched ad media is not prefetched, triggering prefetch");
                        prefetch.runUpdate();
                    }
                }
                currentAd.media = media;
                if (isLogTrace()) {
                    logTrace("new ad entry " + media.getDisplayLabel() + " " + ToStringBuilder.reflectionToString(entry));
                } else if (isLogDebug()) {
                    logDebug("new ad entry " + media.getDisplayLabel());
                }
            }
        }
	}

	/**
	 * The label is the vendor label plus the URL's file name, shortened to 22 characters by
	 * ellipsisMiddle.
	 */
	public WebMedia<?> createAdMedia(String mediaUrl, MediaType mediaType) {
		return WebMedia.createMedia(Strings.ellipsisMiddle(providerData.getVendorLabel() + " " + FilenameUtils.getName(mediaUrl), 22), mediaUrl, mediaType, cachePrefix);
	}

    /**
     * Only the first parsed entry is used. If parsing or updateCurrentAd throws, entry may be set
     * while media is null; the catch then clears the ad and stores the message, unless a complete
     * ad is present.
     */
    public void onFetchComplete(String result) {
        synchronized (updateSync) {
            if (fetchProvider != null) {
                try {
                    final List<ServeAdFetchEntry> fetchEntries = fetchProvider.parseFetchResult(result, providerData);
                    if (!fetchEntries.isEmpty()) {
                        updateCurrentAd(fetchEntries.get(0));
                        if (isLogTrace())
                            logTrace("onFetchComplete: got ad " + currentAd.entry.getDuration() + "ms " + currentAd.entry.getMediaUrl());
                    } else {
                        setSkipReason("no ad from provider at this moment");
                        if (isLogTrace()) {
                            logTrace("onFetchComplete: no fetch entries");
                        }
                    }
                } catch (Exception e) {
                    // Exceptions without a message fall back to toString, so the skip reason is
                    // never null here.
                    String msg = e.getMessage();
                    if (msg == null)
                        msg = e.toString();
                    if (currentAd.entry != null && currentAd.media != null) {
                        setErrorText(null);
                    } else {
                        updateCurrentAd(null);
                        currentAd.skipReason = msg;
                    }
                }
            }
        }
    }

	/**
	 * Parse failures are rethrown as UpdateException to the prefetch handler; nothing happens when
	 * no prefetch provider is configured.
	 */
	public void onPrefetchComplete(String result) throws UpdateException {
        synchronized (updateSync) {
            if (prefetchProvider != null) {
                try {
                    updatePrefetchMedia(prefetchProvider.parsePrefetchResult(result, providerData));
                } catch (Exception e) {
                    throw new UpdateException(e);
                }
            }
        }
	}

	/**
	 * An entry whose media cannot be created is skipped while the rest are kept, and only the last
	 * such error is reported. Item downloads start only while the player's update is active and
	 * this loader is not terminated.
	 */
	private void updatePrefetchMedia(List<ServeAdPrefetchEntry> prefetchEntries) {
        List<WebMedia<?>> mediaItems = new ArrayList<>();
		Exception error = null;
        for (final ServeAdPrefetchEntry entry : prefetchEntries) {
            try {
                mediaItems.add(createAdMedia(entry.getMediaUrl(), entry.getMediaType()));
            } catch (Exception e) {
                error = e;
            }
		}
        if (error != null) {
            dispatchWarning("prefetch error", error);
        }
		media.updateMediaItems(mediaItems, true);
        if (player.isUpdateActive() && !isTerminated())
            media.runItemsUpdate();
	}

	/**
	 * Media is always marked accessed, but it is initialised and updated only once this loader
	 * itself is initialised.
	 */
	private void initMedia(WebMedia<?> media) {
		media.markAccessed();
		if (isInitialized()) {
			media.init(getOrder());
			media.runUpdate();
		}
	}

	/**
	 * True only when fetch, prefetch and the current ad media have all finished loading.
	 */
	@Override
	public boolean isLoadingElementsFinished() {
        synchronized (updateSync) {
            return fetch.isLoadingElementsFinished()
                    && prefetch.isLoadingElementsFinished()
                    && currentAd.isLoadingElementsFinished();
        }
    }

	@Override
	public void resetFailedDownloads() {
        if (media != null) {
            media.resetFailedDownloads();
        }
	}

	/**
	 * Returns false when there is no media collection to retry.
	 */
	@Override
	public boolean retryFailedDownloads() {
        return media != null && media.retryFailedDownloads();
	}

	/**
	 * Combines the fetch, prefetch and current ad states under the lock, like
	 * isLoadingElementsFinished.
	 */
	@Override
	public boolean isCompletelyLoaded() {
        synchronized (updateSync) {
            return fetch.isCompletelyLoaded() && prefetch.isCompletelyLoaded() && currentAd.isCompletelyLoaded();
        }
	}
	
	/**
	 * Marks the media collection and prefetch element, but not fetch.
	 */
	@Override
	public void markAccessed() {
		media.markAccessed();
		prefetch.markAccessed();
	}

	@Override
	public void getLoadingElements(List<ModelLoadInfo> loadingElements) {
		super.getLoadingElements(loadingElements);
	}

	/**
	 * Any status other than 200, including other 2xx codes, is sent as a warning. Exceptions also
	 * become warnings, so run never throws.
	 */
	public static class ImpressionTask implements Runnable {
		final CharSequence impressionUrl;
		final ServeAdLoader adLoader;

		public ImpressionTask(ServeAdLoader adLoader, String impressionUrl) {
			this.impressionUrl = impressionUrl;
			this.adLoader = adLoader;
		}

		@Override
		public void run() {
			try {
				final CharSequence url = impressionUrl;
				adLoader.getAppContext().getLogger().debug(this, "hitting impression " + url);
				final Http.HttpResponse response = Http.hit(adLoader.player.getAppContext(), url);
				if (response.responseCode != HttpURLConnection.HTTP_OK)
					adLoader.player.dispatchWarning(String.format(Locale.getDefault(), "Impression submit responded with HTTP %d %s", response.responseCode, response.responseMessage), new Exception("impression skipped"));
			} catch (Exception e) {
				adLoader.player.dispatchWarning("Impression submit error " + (e.getMessage() != null ? e.getMessage() : e), e);
			}
		}
	}

	/**
	 * Returns the ms left until 10 seconds after the last fetch: 3000 ms elapsed gives 7000.
	 * Elapsed values above 10000 or negative give 0.
	 */
	private static int getFetchDelay(long fetchElapsed) {
		if (fetchElapsed > 10000L || fetchElapsed < 0) {
			return 0;
		}
		return (int)(10000L - fetchElapsed);
	}
}
