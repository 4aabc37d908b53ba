/*
 * Downloads one URL into a named cache entry, reports progress and completion to its model, and
 * shares one handler among all models that ask for the same URL and cache name.
 * createSharedHandler looks the URL up in a process-wide weak map of handlers and either wraps a
 * reusable one in a SharedUpdateHandlerDelegate or registers a new one. performUpdate prefers a
 * valid cache entry, downloads otherwise and falls back to the cache on error when a reload is
 * forced. It then finishes in onLoadSuccess, which preprocesses media and fires the callback or
 * the LOAD_COMPLETE event.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.validators.IHttpResponseValidator;
import com.evbetia.player.util.time.TimeProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

public class HttpBinaryUpdateHandler<Model extends ModelElement<?>> extends
		UpdateHandlerBase<Model> {

	public static interface IOnLoadSuccessHandler<Model extends ModelElement<?>> {
		public void onLoadSuccess(HttpBinaryUpdateHandler<Model> updateHandler, boolean fromCacheOnly, boolean onErrorFall) throws UpdateException;
	}

	/**
	 * Keys are held weakly, so a handler that nothing else references leaves the map by itself;
	 * every access synchronizes on the map.
	 */
	private static WeakHashMap<HttpBinaryUpdateHandler, CharSequence> downloadUrlRef = new WeakHashMap<HttpBinaryUpdateHandler, CharSequence>();

	private boolean forceCacheReload = false;

	long lastUpdateElapsedTime = 0;

	/**
	 * Elapsed-realtime mark of the last update that got past the throttle; once a load has
	 * completed, performUpdate uses it to space reloads.
	 */
	long lastLoadElapsedTime = 0;

	
	IOnLoadSuccessHandler<Model> onLoadSuccessHandler = null;

	HttpUpdateHandlerLoader loader = new HttpUpdateHandlerLoader();

	final MediaPreprocessUpdateHandler.MediaPreprocessHandler mediaPreprocess;

	private final String url;

	IHttpConnHandler connHandler;
	IHttpResponseValidator responseValidator;

	public HttpBinaryUpdateHandler(Model model, CharSequence url, String cacheName, boolean forceReload, IHttpResponseValidator responseValidator) {

		super(model, cacheName);

		mediaPreprocess = new MediaPreprocessUpdateHandler.MediaPreprocessHandler(getAppContext());

		this.url = url.toString();
		if (url instanceof HttpSource) 
			connHandler = (HttpSource)url;
		
		this.responseValidator = responseValidator;
		
		this.forceCacheReload = forceReload || AppContext.TEST_FORCE_CACHED_RELOAD;

	}

	public String getUrl() {
		return url;
	}

	@Override
	public String getItemInfo() {
		return url;
	}

	/**
	 * Reports a usable entry only when one is cached and its signature checks out; an entry with a
	 * bad signature has its modified timestamp reset and counts as missing.
	 */
	public boolean loadFromCache() {

		IContentCacheManager cacheManager = getAppContext().getCacheManager();

		if (cacheManager.isCached(getCacheName())) {
			// even if we are in working offline mode check file for correct
			// signature at that point of time
			if (!cacheManager.checkFileSignature(getCacheName())) {
				cacheManager.setModifiedTimestamp(getCacheName(), 0);
				return false;
			}

			return true;

		} else {
			return false;
		}
	}
	
	public void load() {
		// synchronous load
		performUpdate();
	}

	@Override
	public void performUpdate() {
		// Only one update runs at a time; a concurrent call returns at once instead of waiting.
		if (!isInUpdate.compareAndSet(false, true)) {
			// an update is already running, skip
			if (isLogDebug()) {
				logDebug("performUpdate  - an update is already running, skip");
			}
			return;
		}

		try {

			if (isLogDebug()) {
				logDebug("performUpdate starting on " + url);
			}

			// once loaded, download again only once per update interval
			if (isLoadComplete) {
				if (lastLoadElapsedTime != 0) {
					// calculate the delay needed
					long delta = (getUpdateInterval()
							- TimeProvider.elapsedRealtime() + lastLoadElapsedTime);
					// delta is the time left in the update interval. With a 60000 ms interval and
					// a load 50000 ms ago, delta is 10000 and the call is skipped. A load 59500 ms
					// ago gives 500, which falls within the 1000 ms slack, so the reload goes
					// ahead.
					if (delta > 1000) {
						logDebug("performUpdate delta "
								+ (TimeProvider.elapsedRealtime() - lastLoadElapsedTime)
								+ " ms is in reload interval "
								+ getUpdateInterval() + ", skip " + url);
						return;
					}
				}
			}

			// Stamped before the attempt, so a failed download also restarts the interval once a
			// load has completed.
			lastLoadElapsedTime = TimeProvider.elapsedRealtime();

			IAppContext app = getAppContext();
			boolean isWorkingOffline = app.getSharedStore().isWorkingOffline();
			boolean isIfCacheAvailable = app.isOfflineIfCacheAvailable();

			if (isIfCacheAvailable && isLogDebug()) {
				logDebug("using offline cache mode if available (" + url + ")");
			}
			
			setErrorText(null);
			
			// The cache is tried first unless a reload is forced, and even a forced reload uses
			// the cache when working offline or when offline-if-cache-available mode is on.
			if (!forceCacheReload || isWorkingOffline || isIfCacheAvailable) {
				// check if it is exists, and that is fine
				if (loadFromCache()) {
					
					if (isLogDebug()) {
						logDebug("performUpdate  - available locally, no download needed");
					}
					
					onLoadSuccess(true, false);
					return;
				}
			}

			try {
				if (!isWorkingOffline) {
					loadData();
					lastUpdateElapsedTime = TimeProvider
							.elapsedRealtime();

					onLoadSuccess(false, false);
				} else {
					// Offline and without a usable cache: nothing is downloaded, and only a
					// warning is sent.
					dispatchNoOfflineDataWarning(getUrl());
				} 
			} catch (Exception e) {
				String msg = (getModel() != null ? "["
						+ getModel().getDisplayName() + "] " : "");

				msg += "error downloading content '" + url;
				
				// Retrying the cache only helps for a forced reload, because without one the cache
				// was already checked before the download and found unusable.
				if (forceCacheReload && loadFromCache()) {
					dispatchWarning(msg + "', using cache", e);
					
					onLoadSuccess(true, true);
				}
				else{
					dispatchFailure(msg + "' and no cached data found", e);
				}
				return;
			}

		} catch (Exception e) {
			// Errors outside the download block end as a failure, and the finally always clears
			// the in-update flag so the next call can run.
			dispatchFailure("Unexpected error while updating binary content", e);
			return;			
		} finally {
			isInUpdate.set(false);

		}

	}
	
	public void loadData() throws Exception {
		try {
			// A loader failure is passed to onLoadError; when that returns false, as it does here
			// by default, the exception goes up to performUpdate's cache fallback.
			loader.loadData(this, getUrl(), getCacheName(), connHandler, responseValidator);
		} catch (Exception e) {
			
			if (!onLoadError(e))
				throw e;
			
		}
		
	}

	/**
	 * Hook for subclasses: returning true swallows a download error, and performUpdate then goes
	 * on to onLoadSuccess as if the download had worked.
	 */
	public boolean onLoadError(Exception e) {
		return false;
	}

	public void onLoadSuccess(boolean isCacheReload, boolean isErrorFall) {
		
		setErrorText(null);
		
		// When the total size was never known but some progress was counted, that count becomes
		// the size, so the two match.
		if (getLoadSize() <= 0 && getLoadProgress() > 0)
			setLoadSize(getLoadProgress());
		
		setLoadPostProcessLabel("Process");
		dispatchProgress(getLoadProgress());

		try {
			// Preprocessing failures become warnings, with none sent once terminated, so they
			// never stop completion.
			mediaPreprocess.preprocessMedia(getCacheName(), getTerminateSignal());
		}catch (Throwable e) {
			if (!isTerminated())
				dispatchWarning("Media preprocess error", e);
		}
		
		setLoadPostProcessLabel(null);
		
		IOnLoadSuccessHandler<Model> successHandler = getOnLoadSuccesshandler();

		// A custom success handler replaces the LOAD_COMPLETE event, and an exception from either
		// is logged rather than passed up.
		if (successHandler != null) {
			try {
				successHandler.onLoadSuccess(this, isCacheReload, isErrorFall);
			} catch (Exception e) {
				logError("error calling listener " + successHandler + " ", e);
			}
		} else {
			try {
				// load complete event
				dispatchUpdate(ModelUpdateInfo.LOAD_COMPLETE);
			} catch (Exception e) {
				logError("error dispatching LOAD_COMPLETE", e);
			}
		}

		// Marked complete only after notification; from then on, performUpdate applies the reload
		// interval.
		setLoadComplete(true);

	}

	public synchronized IOnLoadSuccessHandler<Model> getOnLoadSuccesshandler() {
		return onLoadSuccessHandler;
	}

	public synchronized void setOnLoadSuccessHandler(
			IOnLoadSuccessHandler<Model> onLoadSuccessHandler) {
		this.onLoadSuccessHandler = onLoadSuccessHandler;
	}

	/**
	 * SHA-1 digest of the URL as 40 lowercase hex characters, which gives a cache name of fixed
	 * length.
	 */
	public static String createCacheName(String url) {
		return new String(Hex.encodeHex(DigestUtils.sha(url)));
	}

	public static String createShortASCIICacheName(String url) {
		StringBuilder cacheName = new StringBuilder();
		for (int i = 0, len = url.length(); i < len; i++) {
			char ch = url.charAt(i);
			if (Character.isLetterOrDigit(ch))
				cacheName.append(ch);
			else
				cacheName.append(Integer.toString(ch, 0x10));
		}
		return cacheName.toString();
	}

	public static <M extends ModelElement<?>> IUpdateHandler<M> createSharedHandler(
			M model, CharSequence url, String cacheName) {
		return createSharedHandler(model, url, cacheName, false, null, null);
	}
	
	public static <M extends ModelElement<?>> IUpdateHandler<M> createSharedHandler(
			M model, CharSequence url, String cacheName, IHttpResponseValidator validator) {
		return createSharedHandler(model, url, cacheName, false, null, validator);
	}
	
	public static <M extends ModelElement<?>> IUpdateHandler<M> createSharedHandler(
			M model, CharSequence url, String cacheName, boolean forceReload) {
		return createSharedHandler(model, url, cacheName, forceReload, null, null);
	}

	public static <M extends ModelElement<?>> IUpdateHandler<M> createSharedHandler(
			M model, CharSequence url, String cacheName, boolean forceReload,
			IOnLoadSuccessHandler<M> onLoadSuccessHandler, IHttpResponseValidator responseValidator) {

		// if model already terminated, we just do notify completed
		if (model.isTerminated()) {
			// A terminated model gets a handler that only notifies, and nothing is registered in
			// the map.
			return new NotifyUpdateHandler<M>(model);
		}

		// total URL's in cache can be big, so logging will be
		// conditional on flag
		boolean debug = AppContext.logger().isDebug(HttpBinaryUpdateHandler.class);
		// Other URLs seen in the scan are collected only when debug logging is on, because the map
		// can hold many entries.
		ArrayList<CharSequence> refUrls = debug ? new ArrayList<CharSequence>() : null;
		int totalRefs = 0;
		HttpBinaryUpdateHandler<?> updateReference = null;
		boolean isExistentHandler = false;
		// synchronized on global
		synchronized (downloadUrlRef) {
			// invalid references to be removed after the iteration
			List<HttpBinaryUpdateHandler> referenceCheck = new ArrayList<HttpBinaryUpdateHandler>();
			
			// The scan stops at the first entry whose URL equals the requested one, whether or not
			// that handler proves reusable.
			for (Map.Entry<HttpBinaryUpdateHandler, CharSequence> e : downloadUrlRef
					.entrySet()) {
				// iteration can potentially check thousands refs, log only if
				// log flag set on true
				if (!url.equals(e.getValue())) {
					if (refUrls != null) {
						refUrls.add(e.getValue());
					}
					continue;
				}
				// found reference for the url
				updateReference = e.getKey();

				
				// Reuse needs the same cache name, no error, and either a load still in progress
				// or a cached file; the check runs under the cache manager's read lock for that
				// name.
				if (updateReference != null && StringUtils.equals(updateReference.getCacheName(), cacheName)) {
					// if update reference exists and no error and update is
					// completed
					IContentCacheManager cacheManager = updateReference.getAppContext().getCacheManager();
					String refCacheName = updateReference.getCacheName();
					cacheManager.lockRead(refCacheName);
					try {
						if (!updateReference.hasError()
								&& (!updateReference.isLoadComplete()
										|| cacheManager.isCached(refCacheName))) {

							updateReference.markAccessed();
							isExistentHandler = true;
							break;
						} else {
							if (debug)
							{
								AppContext.logger()
										.debug(HttpBinaryUpdateHandler.class,
												"HttpBinaryUpdateHandler: handler is in error state or cache cleared, removing from references url "
														+ url);
							}
							// collect matching references, then remove them
							// outside
							referenceCheck.add(updateReference);
						}
					} finally {
						cacheManager.unlockRead(refCacheName);
					}
				}
				// reset reference, if not valid
				updateReference = null;
				// Reached on a URL match with a different cache name or an unusable handler, which
				// leaves updateReference null so that a new handler is built.
				break;
			}// next net link

			// sweep actual references that are not any more valid
			if (!referenceCheck.isEmpty())
			{
				// Removal waits until after the loop, because changing the map while iterating its
				// entrySet would break the iterator.
				for (HttpBinaryUpdateHandler h : referenceCheck) {
					downloadUrlRef.remove(h);
				}
			}

			// create a new handler if no valid reference was found
			if (updateReference == null || AppContext.TEST_FORCE_CACHED_RELOAD) {
				// create a new handler that will hold the shared cache
				updateReference = new HttpBinaryUpdateHandler<M>(model, url,
						cacheName, forceReload, responseValidator);
				// The test flag replaces even a reusable handler with a new one, which is then
				// returned directly rather than through a delegate.
				isExistentHandler = false;

				// set optional callback if exists
				if (onLoadSuccessHandler != null)
					((HttpBinaryUpdateHandler<M>) updateReference)
							.setOnLoadSuccessHandler(onLoadSuccessHandler);

				downloadUrlRef.put(updateReference, url);
			}

			totalRefs = downloadUrlRef.size();

		}// end synchronized

		
		
		if (debug) {
			AppContext.logger().debug(HttpBinaryUpdateHandler.class,
					"HttpBinaryUpdateHandler: holding " + totalRefs
							+ " url handlers: ");
			if (refUrls!=null)
				AppContext.logger().debug(HttpBinaryUpdateHandler.class,
						"HttpBinaryUpdateHandler: holding ref urls " + refUrls);
		}
		
		// Past 1000 entries only a warning is logged; nothing is evicted.
		if (totalRefs > 1000) { // several thousand handlers probably indicate a leak
			AppContext.logger().warn(HttpBinaryUpdateHandler.class,
					"HttpBinaryUpdateHandler: has " + totalRefs + " url handlers"
					+ ", probably there is a leak");
		}

		// A reused handler is returned inside a SharedUpdateHandlerDelegate built for this model,
		// while a new handler is returned as is and is the one held in the map.
		if (isExistentHandler) {
			if (debug) {
				AppContext.logger().debug(HttpBinaryUpdateHandler.class,
						"HttpBinaryUpdateHandler: found existing reference, creating shared delegate for  " + url);
			}
			// return shared dependent handler
			return new SharedUpdateHandlerDelegate<M>(updateReference.getCacheName(),
					model, (IUpdateHandler<M>) updateReference, cacheName);
		} else {
			AppContext.logger().debug(HttpBinaryUpdateHandler.class,
					"HttpBinaryUpdateHandler: no references exists, returning new handler for  " + url);

			// return actual update handler, that's it is main owner
			// responsible for caching the url resource
			return (IUpdateHandler<M>) updateReference;
		}
	}

	/**
	 * Terminates all registered handlers and clears the references.
	 */
	public static void terminateReferences() {
		// createSharedHandler locks the same map, so it waits until this pass ends and then finds
		// no entries.
		synchronized (downloadUrlRef) {
			for (Map.Entry<HttpBinaryUpdateHandler, CharSequence> e : downloadUrlRef
					.entrySet()) {
				e.getKey().terminate();
			}

			downloadUrlRef.clear();
		}

	}

	@Override
	public void markAccessed() {
		// checks cache validity
		getCacheManager().isCached(getCacheName());
		mediaPreprocess.markAccessed();
	}
	
	public IHttpConnHandler getConnInitializer() {
		return connHandler;
	}
	
	public void setConnInitializer(IHttpConnHandler connHandler) {
		this.connHandler = connHandler;
	}

	@Override
	synchronized public void deactivateUpdate() {
		super.deactivateUpdate();
	}

}
