/*
 * Keeps one screen's playlist in step with the server. The inner update handler fetches the screen
 * JSON on a schedule, and each accepted download is parsed into a new ScreenModel and compared
 * with the current one. A changed screen is merged with the old one and set up. It is then either
 * completed at once or watched by a background thread until its elements finish loading. After
 * that, a player configuration may be applied and LOAD_COMPLETE is dispatched, which swaps the
 * current screen. The load state (loadContent, loadingScreen, isLoadingElements,
 * playlistWaitThread) is shared across threads under playlistWaitSync, and isLoadingElements keeps
 * loads and download retries from overlapping.
 */
package com.evbetia.player.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.AppContextBase;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.app.conf.PlayerConfiguration;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.service.device.IDevicePullingService;
import com.evbetia.player.app.service.settings.api.CustomApiService;
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingsRepository;
import com.evbetia.player.app.status.PlayerStatus;
import com.evbetia.player.app.status.download.DownloadState;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.base.InternalElement;
import com.evbetia.player.model.collection.ModelList;
import com.evbetia.player.model.collection.ModelMap;
import com.evbetia.player.model.conf.PlayerConfInfo;
import com.evbetia.player.model.conf.PlayerConfVO;
import com.evbetia.player.model.item.GsonPlaylistItemAdapter;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.item.change.ContentChangeDispatcher;
import com.evbetia.player.model.item.change.impl.ContentChangeScreenDispatcher;
import com.evbetia.player.model.propstore.ClicksPropService;
import com.evbetia.player.model.propstore.ScreenPropService;
import com.evbetia.player.model.screen.ScreenModelPartialLoader;
import com.evbetia.player.model.script.ValueTree;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandlerLoader;
import com.evbetia.player.model.update.IHttpConnHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.evbetia.player.model.update.validators.JsonValueHttpResponseValidator;
import com.evbetia.player.model.widget.base.SocialAudit;
import com.evbetia.player.model.widget.base.font.FontManager;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.CleanableRunnable;
import com.evbetia.player.util.CollectionsUtil;
import com.evbetia.player.util.time.TimeProvider;

import java.util.Optional;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.koin.java.KoinJavaComponent;

public class ScreenPlayerModel extends ModelList<ScreenPlayerModel> {

    /**
     * Bound to this screen's playlist URL and the cache name "screen." plus screenKey. Its
     * validator takes arguments "playlists", "screenKey" and this screen's key. As an inner class
     * it reads and writes the outer model's load state directly.
     */
    public class ScreenUpdateHandler extends HttpUpdateHandler<ScreenPlayerModel> {
        /**
         * Lets the connectivity-skip message be logged once per run of skipped updates; it is
         * cleared again whenever an update actually runs.
         */
        volatile boolean updateSkipLogged = false;
        /**
         * compareAndSet on this flag lets the embedded offline playlist import run at most once
         * for the life of this handler.
         */
        private final AtomicBoolean offlinePlaylistGenerated = new AtomicBoolean(false);
        public ScreenUpdateHandler() {
            super(ScreenPlayerModel.this, ScreenPlayerModel.this.appContext.getScreenPlaylistUrl(ScreenPlayerModel.this.screenKey),
                    CACHE_NAME_PREFIX + ScreenPlayerModel.this.screenKey);
            setResponseValidator(new JsonValueHttpResponseValidator(
                    "playlists", "screenKey", ScreenPlayerModel.this.screenKey));
        }

        @Override
        public void startUpdate(boolean force, boolean delay, int initialDelay) {
            if (isLogDebug()) {
                logDebug("startUpdate");
            }

            // The caller's initialDelay is not used on either path. Non-forced starts compute
            // their own delay, and forced starts go to the two-argument overload.
            if (!force) {
                int interval = getUpdateInterval();
                int startDelay;

                // Without random start, the first scheduled sync waits one interval. With it, the
                // wait is interval*(random+1): interval 60000 and random 0.25 give 75000, and the
                // cast result stays in [interval, 2*interval). An interval of 0 (offline mode)
                // gives 0 either way.
                if (!getAppContext().getSharedStore().isScreenSyncRandomStart()) {
                    startDelay = interval;
                    if (isLogDebug()) {
                        logDebug("using interval " + interval + " next sync delay " + startDelay);
                    }
                }
                else {
                    // random first delay, not less than the interval
                    startDelay = (int) ( interval * (Math.random() + 1));
                    if (isLogDebug()) {
                        logDebug("using random next sync delay " + startDelay + " then interval " + interval);
                    }
                }

                // This forced start with delay 10 is issued in addition to the periodic schedule
                // that follows, so delay=true yields both an almost immediate update and the
                // regular cycle.
                if (delay) {
                    // immediate first update
                    super.startUpdate(true, true, 10);
                }

                // Logs only an estimate of the next five run times. The (long) casts keep the
                // interval multiples from overflowing int.
                if (isLogDebug()) {
                    FastDateFormat sdf = FastDateFormat.getInstance("HH:mm:ss");
                    long startTime = System.currentTimeMillis() + startDelay;
                    logDebug("supposed update times near ~ " +
                            sdf.format(startTime) + ", " +
                            sdf.format(startTime + interval) + ", " +
                            sdf.format(startTime + 2 * (long) interval) + ", " +
                            sdf.format(startTime + 3 * (long) interval) + ", " +
                            sdf.format(startTime + 4 * (long) interval) + "...");
                }

                super.startUpdate(false, false, startDelay);
            }
            else {
                super.startUpdate(true, delay);
            }
        }

        /**
         * Only logs. Loading for this handler goes through performUpdate instead.
         */
        @Override
        public void runUpdate() {
            if (isLogDebug()) {
                logDebug("runUpdate - skipped");
            }
        }

        /**
         * Appends the license key as an lk query parameter, using "&" when the URL already has a
         * query. For example "/s" becomes "/s?lk=K", and "/s?a=1" becomes "/s?a=1&lk=K". Without a
         * key the URL is returned unchanged.
         */
        @Override
        public String getDataUrl() {
            String url = super.getUrl();
            String licenseKey = ScreenPlayerModel.this.appContext.getPlayerInfo().getLicenseKey(screenKey);
            if (licenseKey == null) {
                return url;
            } else {
                return url + (url.contains("?") ? "&lk=" : "?lk=") + licenseKey;
            }
        }

        @Override
        public void performUpdate() {
            // Offline embed import needs both working-offline and embed mode. Failures and a
            // missing offline support become warnings and never stop the normal update path below.
            if (ScreenPlayerModel.this.appContext.getSharedStore().isWorkingOffline() && ScreenPlayerModel.this.appContext.getSharedStore().isEmbedModeOn()) {
                if (!offlinePlaylistGenerated.compareAndSet(false, true)) {
                    return;
                }
                try {
                    if (ScreenPlayerModel.this.appContext.getOfflineSupport() != null) {
                        ScreenPlayerModel.this.appContext.getOfflineSupport().loadOfflinePlaylist(ScreenPlayerModel.this.appContext);
                    } else {
                        dispatchWarning("Embed offline import is disabled", new Exception("offline support is not available in this product version"));
                    }
                } catch (Exception e) {
                    dispatchWarning("Embed offline import error", e);
                }
            }
            // This double negation reduces to isFirstLoad() || isUpdateConnectivityEnabled(), so
            // the first load always runs, even outside the connectivity window.
            if (!(!ScreenPlayerModel.this.isFirstLoad() && !ScreenPlayerModel.this.appContext.isUpdateConnectivityEnabled())) {
                {
                    if (isLogDebug()) {
                        logDebug("performUpdate");
                    }

                    updateSkipLogged = false;
                    IContentCacheManager cacheManager = getCacheManager();
                    // Only on the first load, the cached screen text is kept so that
                    // onScreenDataLoadComplete can tell whether the download merely matches the
                    // cache and download timing should not restart.
                    if (isFirstLoad) {
                        oldLoadContent = cacheManager.getCachedString(getCacheName());
                    } else {
                        oldLoadContent = null;
                    }

                    if (!cacheManager.checkFileSignature(getCacheName())) {
                        // signature check failed - reset modified timestamp to force a reload
                        cacheManager.setModifiedTimestamp(getCacheName(), 0);
                    }

                    super.performUpdate();

                    if (isLogDebug()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("NVPSTATUS ");
                        ScreenPlayerModel.this.appContext.getPlayerStatus().printStatus(sb);
                        logDebug(sb.toString());
                    }
                }
            }
            else {
                // Logs the skip once until the next update actually runs, which resets
                // updateSkipLogged.
                if (!updateSkipLogged && isLogDebug()) {
                    logDebug("performUpdate: skip, update connectivity disabled (connectivity window " + ScreenPlayerModel.this.appContext.getSharedStore().getConnectivityTimeSpan().getStringValue() + ")");
                }
                updateSkipLogged = true;
            }
        }

        @Override
        public String loadData() throws Exception {
            PlayerStatus status = ScreenPlayerModel.this.appContext.getPlayerStatus();
            status.setScreenLastNetCheckTime();
            String content = super.loadData(screenConnectionHandler, getResponseValidator());
            status.setScreenLastNetOkTime();
            return content;
        }

        @Override
        public boolean onDownloadSuccess(String content) {
            screenPropService.update();

            // With the TEST_FORCE_RELOAD_SCREEN flag on, the stored last content is cleared before
            // the base class handles the download.
            if (AppContext.TEST_FORCE_RELOAD_SCREEN) {
                resetLastContent();
            }

            boolean result =  super.onDownloadSuccess(content);

            if (!result) {
                updateUnchangedScreen();
            }

            return  result;
        }

        @Override
        public void onLoadSuccess(String content) throws UpdateException {
            // Drops the result when the model has been terminated or updates are no longer active.
            if (isTerminated() || !isUpdateActive()) {
                return;
            }

            synchronized (playlistWaitSync) {
                // The check and the claim of isLoadingElements happen under one lock, so only one
                // thread at a time can start parsing a screen. The incoming content is dropped
                // while another load runs.
                if (isLoadingElements) {
                    logDebug("loadComplete playlist update in progress, skip");

                    // keep the content of the update in progress as the last content
                    super.setLastContent(loadContent);
                    return;
                }

                loadContent = content;
                isLoadingElements = true;
            }

            // On failure endLoading clears the load flags so later updates are not blocked
            // forever, and the exception still reaches the caller.
            try {
                onScreenDataLoadComplete();
            } catch (Exception e) {
                endLoading();
                throw e;
            }
        }
    }

    /**
     * Carries the offline-if-cache flag read through AppContextBase.LoadContext. Only the outer
     * model sets it, through the private setter. It is volatile because update and wait threads
     * read and write it.
     */
    public static class ScreenLoadContext implements AppContextBase.LoadContext {
        private volatile boolean isOfflineIfCacheAvailable;
        public ScreenLoadContext() {
        }

        @Override
        public boolean isOfflineIfCacheAvailable() {
            return isOfflineIfCacheAvailable;
        }

        private void setOfflineIfCacheAvailable(boolean offlineIfCacheAvailable) {
            this.isOfflineIfCacheAvailable = offlineIfCacheAvailable;
        }
    }

    /**
     * Poll period in milliseconds used by the retry wait, background (non-first) playlist waits
     * and the clock-server wait.
     */
    private static final long BACKGROUND_POLL_INTERVAL = 5000;
    public static final String CACHE_NAME_PREFIX = "screen.";
    private static final String THREAD_NAME_SCR_WAIT = "ScreenModelWait";
    private static final String THREAD_NAME_SCR_RETRY_WAIT = "ScreenModelRetryWait";
    public static Gson SCREEN_GSON;

	private ScreenModel screen = new ScreenModel();
    private ScreenModel loadingScreen = null; //a screen currently being loaded or just loaded while screen model has an older playlist
    private String loadContent = null;
    private String oldLoadContent = null; //cached screen content on first load, compared with the loaded content
    /**
     * True while a screen is being parsed, loaded or retried. Both onLoadSuccess and
     * updateUnchangedScreen check it to avoid starting overlapping work.
     */
    private volatile boolean isLoadingElements = false;
    private volatile boolean isFirstLoad = true;
    private volatile boolean isUpdatingProgress = false;
    private volatile boolean firstRoundFromCache = false;
    private volatile boolean startFromCache = false; //from shared store setting
    /**
     * Stays empty until a partial load settles on true or false. handlePartialLoad only polls
     * while it is empty, and endLoading fixes it to false afterwards.
     */
    private volatile Optional<Boolean> partialPlayReady = Optional.empty();
    /**
     * Starts from the last saved download snapshot's loading start, or -1 when there is none.
     * updateDownloadStatus reports nothing while it is 0 or below.
     */
    private long downloadStart = getDownloadStart(); //time when download started to report status
    private long retryStart = -1; //time when download retries started to report status
    /**
     * Progress entries shown while loading. getLoadingElementList replaces null with an empty
     * list.
     */
    private volatile List<ModelLoadInfo> loadingElementsList;
	private final String screenKey;
    private final int displayWidth;
    private final int displayHeight;
    private final FontManager fontManager = new FontManager();
	private final Map<String, ValueTree> contentParameters = new HashMap<>();
    private final ScreenPropService screenPropService;
    private final CustomApiService customApiService;
    private final ClicksPropService clickService;
    /**
     * Created on first getValue(). The isInitialized() checks elsewhere avoid creating the
     * dispatcher just to test for it.
     */
    private final Lazy<ContentChangeScreenDispatcher> contentChangeScreenDispatcher =
            LazyKt.lazy(() -> new ContentChangeScreenDispatcher(ScreenPlayerModel.this));
    /**
     * Evaluated at most once, telling whether content-change headers were cached earlier for this
     * screen key.
     */
    private final Lazy<Boolean> hasContentChangeCachedHeaders =
            LazyKt.lazy(() -> ContentChangeScreenDispatcher.hasCachedHeaders(appContext, getKey()));
    private IPlayerConfListener confUpdateListener;
    private final ModelMap<String> sharedModels = new ModelMap<>();
    private final Lazy<EventsHandler> eventsHandler = KoinJavaComponent.inject(EventsHandler.class);
    private Lazy<IDevicePullingService> deviceService = KoinJavaComponent.inject(IDevicePullingService.class);
    private final ScreenLoadContext screenLoadContext = new ScreenLoadContext();

    public AppContextBase.LoadContext getLoadContext() {
        return screenLoadContext;
    }

    /**
     * Reads the player status through appContext, so it depends on appContext being set when field
     * initializers run.
     */
    private long getDownloadStart() {
        DownloadStatusSnapshot downloadStatus = appContext.getPlayerStatus().getDownloadStatus().getLastSnapshot();
        if (downloadStatus != null) {
            return downloadStatus.getLoadingStart();
        }
        return -1;
    }

    static {
        // Pretty printing applies only to output. Parsing in onScreenDataLoadComplete relies on
        // the @Expose rule and the PlaylistItem adapter.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setPrettyPrinting();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        gsonBuilder.registerTypeAdapter(PlaylistItem.class, new GsonPlaylistItemAdapter());
        SCREEN_GSON = gsonBuilder.create();
    }
	
	public ScreenPlayerModel(final IAppContext appContext, String screenKey, int displayWidth, int displayHeight, boolean firstRoundFromCache) {
        super(appContext);
	    this.screenKey = screenKey;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.firstRoundFromCache = firstRoundFromCache;
        addModels(sharedModels);
		addScreenProperties(appContext, screenKey);
		final SharedStore sharedStore = appContext.getSharedStore();
		final String contentParamsName = sharedStore.getContentParamsName();
		final String contentParamsKey = sharedStore.getContentParamsKey();
		this.screenPropService = new ScreenPropService(
                appContext, screenKey, contentParamsName, contentParamsKey, contentParameters);
        customApiService = new CustomApiService(
                new CustomApiSettingsRepository(appContext.getEnvConf().getPreferences()),
                displayWidth,
                displayHeight,
                appContext.getCacheManager());
        // The custom API tree is registered before the service starts, so the tree is reachable as
        // soon as it begins filling.
        contentParameters.put("@customapi", customApiService.getValueTree());
        customApiService.start();
		this.clickService = new ClicksPropService(appContext, screenKey, contentParameters);
        startFromCache = appContext.getSharedStore().isStartFromCache();
        // Either the constructor flag or the store's start-from-cache setting puts the first round
        // into offline-if-cache mode. restoreOfflineFirstRound clears both after the first
        // outcome.
        if (firstRoundFromCache || startFromCache) {
			screenLoadContext.setOfflineIfCacheAvailable(true);
			if (isLogDebug()) {
				logDebug("setting offline cache mode for first round");
			}
        }

        setupUpdateHandler(appContext);
    }

    /**
     * Working offline sets the interval to 0. The TEST_FORCE_* flags replace whatever interval
     * results with TEST_FORCE_UPDATE_INTERVAL.
     */
    private void setupUpdateHandler(IAppContext appContext) {
        int interval = appContext.getScreenUpdateInterval();

        if (appContext.getSharedStore().isWorkingOffline()) {
            interval = 0;
        }

        ScreenUpdateHandler screenUpdateHandler = new ScreenUpdateHandler();
        screenUpdateHandler.setUpdateInterval(AppContext.TEST_FORCE_RELOAD_SCREEN || AppContext.TEST_FORCE_UPDATE_SCREEN ? AppContext.TEST_FORCE_UPDATE_INTERVAL : interval);
        setUpdateHandler(screenUpdateHandler);
    }

    private void addScreenProperties(IAppContext appContext, String screenKey) {
        ValueTree screenInfo = new ValueTree();
        screenInfo.createChild("key").setValue(screenKey);
        screenInfo.createChild("screenKey").setValue(screenKey);
        screenInfo.createChild("playerId").setValue(appContext.getPlayerInfo().getPlayerId());
        contentParameters.put("@screen", screenInfo);
    }

    /**
     * True once the dispatcher exists or when cached change headers were found. The cache check is
     * computed only once.
     */
    private boolean isHandlingContentModifiedHeaders() {
        return contentChangeScreenDispatcher.isInitialized() ||
                hasContentChangeCachedHeaders.getValue();
    }

    /**
     * Adds screen headers to each screen request and reads them back from the response.
     * Content-change headers are added or read only when isHandlingContentModifiedHeaders holds.
     * onResponse always returns false.
     */
    IHttpConnHandler screenConnectionHandler = new IHttpConnHandler() {
        @Override
        public void initConnection(HttpURLConnection connection) {
            screenPropService.addScreenHeaders(connection);
            if (isHandlingContentModifiedHeaders()) {
                contentChangeScreenDispatcher.getValue().requestScreenHeaders(connection);
            }
        }

        @Override
        public boolean onResponse(HttpURLConnection connection) {
            screenPropService.processScreenHeaders(connection);
            if (isHandlingContentModifiedHeaders()) {
                contentChangeScreenDispatcher.getValue().processScreenHeaders(connection);
            }
            return false;
        }
    };

    /**
     * Runs under playlistWaitSync, and performDownloadRetries runs while that lock is held. It
     * does nothing when terminating or when a load already owns isLoadingElements.
     */
    private void updateUnchangedScreen() {
        synchronized (playlistWaitSync) {
            if (isTerminating() || isLoadingElements) {
                return;
            }
            if (contentChangeScreenDispatcher.isInitialized()) {
                contentChangeScreenDispatcher.getValue().updateUnchangedScreen(getLoadingScreen());
            }
            performDownloadRetries();
        }
    }

    /**
     * Claims isLoadingElements, cleans the cache and, when enabled, asks the screen and font
     * manager to retry failed downloads. If any retry started, a thread polls every
     * BACKGROUND_POLL_INTERVAL until the screen finishes and then releases the flag. Otherwise the
     * flag is released at once.
     */
    private void performDownloadRetries() {
        boolean hasFailedDownloadRetries = false;
        boolean retrySupported = false;
        isLoadingElements = true;
        try {
            cleanCache(screen);
            if (appContext.getSharedStore().isRetryFailedDownloads()) {
                    retrySupported = screen.retryFailedDownloads();
                    hasFailedDownloadRetries = fontManager.retryFailedDownloads();
                    // The screen result is kept in retrySupported so the exception path below can
                    // still honour a screen retry that started before the font retry threw.
                    hasFailedDownloadRetries |= retrySupported;
            }

        } catch (Exception e) {
            logError("error in onDownloadSuccess", e);
            hasFailedDownloadRetries = retrySupported;
        }
        if (hasFailedDownloadRetries) {
            logTrace("screen retry downloads: starting");

            retryStart = TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime();
            playlistWaitThread = new Thread(() -> {
                try {
                    // wait for update
                    while (!screen.isLoadingElementsFinished()) {
                        try {
                            if (Thread.currentThread().isInterrupted()) {
                                break;
                            }

                            if (isLogTrace()) {
                                logTrace("screen retry downloads: waiting for completion");
                            }
                            updateDownloadStatus(screen, DownloadState.RETRYING);
                            Thread.sleep(BACKGROUND_POLL_INTERVAL);
                        } catch (Exception e) {
                            // Any exception in the sleep re-sets the interrupt flag, and the check
                            // at the top of the next pass ends the loop.
                            Thread.currentThread().interrupt();
                        }
                    }
                } catch (Throwable e) {
                    logError("waiting for screen retry downloads: unexpected error", e);
                } finally {
                    // Clears the flag and the thread reference under the lock even on unexpected
                    // errors, so later loads are not blocked.
                    synchronized (playlistWaitSync) {
                        isLoadingElements = false;
                        playlistWaitThread = null;
                    }
                }
                logTrace("screen retry downloads: finished");
                // COMPLETE is reported even when the wait ended by interruption. retryStart then
                // returns to -1 so later snapshots carry no retry time.
                updateDownloadStatus(screen, DownloadState.COMPLETE);
                retryStart = -1;
            }, THREAD_NAME_SCR_RETRY_WAIT);
            playlistWaitThread.start();
        } else {
            isLoadingElements = false;
        }
    }

    /**
     * Reads downloadStart and retryStart once into locals. With downloadStart 0 or below nothing
     * is saved. Otherwise a snapshot gets the start, a loading end time only for COMPLETE, and a
     * retry start only when positive. The snapshot is passed to the screen, saved in player
     * status, and a device status push follows.
     */
    private void updateDownloadStatus(ScreenModel newScreen, final DownloadState state) {
        long downloadStart = this.downloadStart;
        if (downloadStart <= 0) {
            return;
        }
        DownloadStatusSnapshot snapshot = new DownloadStatusSnapshot(downloadStart, state);
        if (DownloadState.COMPLETE.equals(state)) {
            snapshot.setLoadingEnd(TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime());
        }
        long retryStart = this.retryStart;
        if (retryStart > 0) {
            snapshot.setRetryStart(retryStart);
        }
        newScreen.getDownloadStatus(snapshot);
        appContext.getPlayerStatus().getDownloadStatus().saveDownloadStatus(snapshot);
        deviceService.getValue().sendDeviceStatus();
    }

    /**
     * Parses loadContent into a new ScreenModel. An unparsable text or one without a main playlist
     * marks the screen name with an error, ends offline-first-round mode and throws. Otherwise the
     * new screen becomes loadingScreen and is compared with the current one.
     */
    private void onScreenDataLoadComplete() throws UpdateException {
        PlayerStatus status = appContext.getPlayerStatus();
        status.setScreenLastChangeTime();
        ScreenModel newScreen = SCREEN_GSON.fromJson(loadContent, ScreenModel.class);
        if (newScreen == null) {
            status.setScreenName(screenKey + " (update error)");
            restoreOfflineFirstRound();
            throw new UpdateException("Error updating screen '" + screenKey + "'");
        }

        if (newScreen.getMainPlaylistKey() == null) {
            status.setScreenName(screenKey + " (error: no playlist)");
            restoreOfflineFirstRound();
            throw new UpdateException("No such screen or playlist is empty: '" + screenKey + "'");
        } else {
            status.setScreenName(screenKey);
        }

        boolean isScreenChanged = false;

		// These counts describe the current screen, not the one just parsed.
		if (isLogDebug()) {
			int items = 0;

            StringBuilder sb = new StringBuilder();
			for (PlaylistModel pl : screen.getPlaylists()) {
				items += pl.getPlaylistItems().size();
                sb.append(pl.getPlaylistItems().size());
                sb.append(",");
			}
			logDebug("loadComplete, playlist items: " + items + " (" + sb + ")");
		}
        synchronized (playlistWaitSync) {
            // Both locks are taken because getLoadingScreen reads loadingScreen under
            // playlistWaitSync while terminate and other readers may sync on this.
            synchronized (this) {
                loadingScreen = newScreen;
            }
        }

        // A screen with no playlists is treated as changed too, as is every screen when
        // TEST_FORCE_RELOAD_SCREEN is on.
        if (newScreen.modified(screen) || newScreen.getPlaylists().size() == 0 || AppContext.TEST_FORCE_RELOAD_SCREEN) {
            if (isLogDebug()) {
                logDebug("loadComplete playlist modified, updating");
            }

            isScreenChanged = true;
            // restart download timing unless the first load matches the cached content
            if (!isFirstLoad || ObjectUtils.notEqual(oldLoadContent, loadContent)) {
                // playlist download
                downloadStart = TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime();
            }

            // The old screen stops updating before its state is merged into the new one and the
            // new one is set up against this model.
            screen.deactivateUpdate();

            newScreen.mergeFromOld(screen);
            newScreen.setupPlaylist(this);

            if (contentChangeScreenDispatcher.isInitialized() && !isTerminating()) {
                contentChangeScreenDispatcher.getValue().updateLoadingScreen(newScreen);
            }

            if (!isFirstLoad()) {
                if (appContext.getSharedStore().isRetryFailedDownloads()) {
                    newScreen.resetFailedDownloads();
                }
            }

            // Partial loading is active only on the first load with start-on-slide-ready. When it
            // is inactive the whole screen is preloaded and initialised here.
            ScreenModelPartialLoader partialLoader = new ScreenModelPartialLoader(newScreen,
                    isFirstLoad() && appContext.getSharedStore().isStartOnSlideReady());
            if (!partialLoader.isActive) {
                newScreen.preloadAndInit();
            }

            // A finished screen is completed in this thread; isLoadingElements stays true until
            // dispatchLoadComplete clears it. An unfinished one is handed to a wait thread and
            // this method returns, leaving completion to playlistReadyWait.
            if (newScreen.isLoadingElementsFinished()) {
                updateDownloadStatus(newScreen, DownloadState.DOWNLOADING);
                logDebug("playlist is ready on screen data complete, dispatching complete");
            } else {
                logDebug("playlist is not ready, launching progress polling");

                Thread waitThread;
                synchronized (playlistWaitSync) {
                    waitThread = playlistWaitThread = new Thread(() -> playlistReadyWait(newScreen, partialLoader), THREAD_NAME_SCR_WAIT);
                }
                waitThread.start();

                return;
            }
        } else {
            // Unchanged screen: the configuration is still checked and applied, but its result is
            // ignored and no LOAD_COMPLETE is dispatched.
            restoreOfflineFirstRound();
            if (isLogDebug()) {
                logDebug("loadComplete playlist not modified, skip");
            }

			isScreenChanged = false;

            applyPlayerConfiguration(newScreen);
			
			endLoading();
        }

        if (isScreenChanged) {
            dispatchLoadComplete(newScreen);
        }
    }

    /**
     * resets the internal load state
     */
    private void endLoading() {
		logDebug("endLoading");

        synchronized (playlistWaitSync) {
            this.loadContent = null;
            this.loadingElementsList = null;
            this.loadingScreen = null;
            this.isFirstLoad = false;
            this.isLoadingElements = false;
            this.partialPlayReady = Optional.of(false); // hide loading after first load
            AppContext.TEST_IS_FIRST_LOAD = false;
            playlistWaitThread = null;
        }
    }

    /**
     * Logs only if the mode was on, yet always clears both first-round flags and the load
     * context's offline flag, so it can be called on any outcome.
     */
    private synchronized void restoreOfflineFirstRound() {
        if (screenLoadContext.isOfflineIfCacheAvailable()) {
            if (isLogDebug()) {
                logDebug("restore cache mode online after first round");
            }
        }
        firstRoundFromCache = false;
        startFromCache = false;
        screenLoadContext.setOfflineIfCacheAvailable(false);
    }

	/**
	 * Cleans the cache and fonts, ends offline-first-round mode, captures the current screen as
	 * the old one and clears isLoadingElements. It then applies configuration. When that returns
	 * false, LOAD_COMPLETE is dispatched with a runnable whose run swaps screen under the lock and
	 * whose clean ends loading and notifies the old screen. When it returns true, the screen is
	 * not swapped and loading just ends.
	 */
	private void dispatchLoadComplete(final ScreenModel newPlaylist) throws UpdateException {
	    onPlaylistLoadFinished(newPlaylist);

		restoreOfflineFirstRound();

		final ScreenModel oldPlaylist;
		synchronized (playlistWaitSync) {
			oldPlaylist = screen;
			isLoadingElements = false;
		}

        if (contentChangeScreenDispatcher.isInitialized()) {
            contentChangeScreenDispatcher.getValue().onScreenLoadComplete();
        }

        if (!applyPlayerConfiguration(newPlaylist)) {
            dispatchUpdate(ModelUpdateInfo.LOAD_COMPLETE, new CleanableRunnable() {
                @Override
                public void run() {
                    synchronized (playlistWaitSync) {
                        screen = newPlaylist;
                    }
                }

                @Override
                public void clean() {
                    endLoading();
                    logDebug("dispatchLoadComplete  - update playlist");
                    dispatchPlaylistLoadComplete(oldPlaylist, newPlaylist);
                }
            });
        }
        else {
            logDebug("skip screen load complete, configuration applied");
			endLoading();
        }
    }

    /**
     * The LOAD_COMPLETE update is sent on the old screen with the new one as payload, after the
     * events handler, social audit items and the COMPLETE download status are updated.
     */
    private void dispatchPlaylistLoadComplete(ScreenModel oldPlaylist, ScreenModel newPlaylist) {
        eventsHandler.getValue().setScreenModel(this);
        SocialAudit.setSocialAuditItems(newPlaylist.getSocialAuditItems());
        updateDownloadStatus(newPlaylist, DownloadState.COMPLETE);
        oldPlaylist.dispatchUpdate(new ModelUpdateInfo(ModelUpdateInfo.LOAD_COMPLETE, newPlaylist));
    }

    private void onPlaylistLoadFinished(ScreenModel newPlaylist) {
        cleanCache(newPlaylist);
        fontManager.clean();
    }

    /**
     * Marks the download status, this model and every playlist item of loadedScreen as accessed,
     * with a timestamp taken before the marks. Directory cleanup with that timestamp happens only
     * after the first load and outside the first round from cache.
     */
    private void cleanCache(ScreenModel loadedScreen) {
        if (!appContext.getCacheManager().shouldCleanupCache()) return;

        long accessTimestamp = TimeProvider.currentTimeMillis();
        appContext.getPlayerStatus().getDownloadStatus().markAccessed();
        markAccessed();
        for (PlaylistModel playlistModel : loadedScreen.getPlaylists()) {
            for (PlaylistItem playlistItem : playlistModel.getPlaylistItems()) {
                playlistItem.markAccessed();
            }
        }
        if (!isFirstLoad() && !firstRoundFromCache) {
            // clean after all elements was updated
            appContext.getCacheManager().cleanCacheDir(accessTimestamp);
        }
    }

    public List<ModelLoadInfo> getLoadingElementList() {
        if (loadingElementsList != null) {
            return loadingElementsList;
        } else {
            return Collections.emptyList();
        }
	}

    /**
     * Loading stays visible only on the first load that is not from cache and has not yet reached
     * partial play.
     */
    public boolean isHideLoading() {
        return !isFirstLoad || firstRoundFromCache || partialPlayReady.orElse(false);
    }

    /**
     * Publishes progress only during the first, non-cache load before partial play.
     * isUpdatingProgress blocks a new dispatch until the previous one's clean step runs. Entries
     * come from this model and the loading screen. An unchanged list is not dispatched, and its
     * debug note is limited to once per 60000 ms of elapsed time.
     */
    private void dispatchLoadProgress(ScreenModel loadingPlaylist) {
        if (isUpdatingProgress || !isFirstLoad || firstRoundFromCache || partialPlayReady.orElse(false)) {
            if (isLogDebug()) {
                String reason = "playlist load polling: skip progress update " +
                        String.format("loadSize:=%s, isUpdatingProgress=%s, isFirstLoad=%s, firstRoundFromCache=%s, partialPlayReady=%s",
                                loadingElementsList != null ? loadingElementsList.size() : "none",
                                isUpdatingProgress, isFirstLoad, firstRoundFromCache, partialPlayReady);
                logDebug(reason);
            }
            return;
        }

        isUpdatingProgress = true;
        ArrayList<ModelLoadInfo> loadingElements = CollectionsUtil.newArrayList();
        getLoadingElements(loadingElements);
        loadingPlaylist.getLoadingElements(loadingElements);
        if (loadingElementsList != null && loadingElementsList.equals(loadingElements)) {
            isUpdatingProgress = false;
            if (isLogDebug()) {
                long nowElapsed = Platform.INSTANCE.elapsedRealtime();
                if (nowElapsed - pollingLoggedElapsedTime > 60 * 1000) {
                    logDebug("playlist load polling: not changed");
                    pollingLoggedElapsedTime = nowElapsed;
                }
            }
        }
        else {
                loadingElementsList = loadingElements;
                dispatchUpdate(ModelUpdateInfo.LOAD_PROGRESS, new CleanableRunnable() {
                    @Override
                    public void run() {}
                    @Override
                    public void clean() {
                        isUpdatingProgress = false;
                    }
                });
        }
    }

    /**
     * Elapsed-realtime of the last "not changed" polling log, used for the one-minute throttle.
     */
    long pollingLoggedElapsedTime;

    private void logLoadingQueue(ScreenModel newPlaylist) {
	}

    // poll for playlist load progress (items progress updates)
    private void playlistReadyWait(ScreenModel newPlaylist, ScreenModelPartialLoader partialLoader) {
        if (isLogTrace() && AppContext.logger().isViewTraceEnabled()) {
            logDebug("polling load progress");
        }

        try {
            // First load polls every 100 ms when from cache or partial, else every 500 ms. Later
            // loads use 5000 ms. On a first non-cache load, the tenth poll switches to 1000 ms.
            long pollInterval = isFirstLoad ? firstRoundFromCache || partialLoader.isActive ? 100 : 500 : BACKGROUND_POLL_INTERVAL;
            int pollCount = 0;

		    while (!newPlaylist.isLoadingElementsFinished()) {
		        // Interruption (from terminate) or termination leaves the loop early. The check
		        // after the loop then abandons the load instead of completing it.
		        if (Thread.currentThread().isInterrupted() || isTerminated()) break;

                pollCount++;
		        if (isFirstLoad && !firstRoundFromCache) {
                    if (pollCount == 10) {
                        pollInterval = 1000;
                    }
                    dispatchLoadProgress(newPlaylist);
                }

                // Runs on every poll, but does work only while partialPlayReady is still empty.
                handlePartialLoad(newPlaylist, partialLoader);

                logLoadingQueue(newPlaylist);

    			try {
    			    updateDownloadStatus(newPlaylist, DownloadState.DOWNLOADING);
    				Thread.sleep(pollInterval);
		        } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
		        }
		    }

		    // A cancelled load clears the first-round mode and the load state, so no LOAD_COMPLETE
		    // is sent for it.
		    if (Thread.currentThread().isInterrupted() || isTerminated()) {
                logDebug("WAIT_LOOP: loop canceled");

                // load cancelled
                restoreOfflineFirstRound();
                endLoading();
                return;
            }

            if (isFirstLoad && !firstRoundFromCache) {
                dispatchLoadProgress(newPlaylist);
            }
            // On the first load this may block until the play clock syncs, or throw when no clock
            // exists. That error falls to the outer catch and becomes an update failure.
            updateSyncClock(BACKGROUND_POLL_INTERVAL);
            logDebug("playlist load polling: playlist ready, dispatching complete");
            try {
                // A configuration or dispatch error here is only logged; dispatchLoadComplete has
                // already cleared isLoadingElements by that point.
                dispatchLoadComplete(newPlaylist);
            } catch (UpdateException e) {
                restoreOfflineFirstRound();
                logError("error updating pending content", e);
            }

        } catch (Exception e) {
            // Any other failure is reported through the update handler and the load state is reset
            // so the next update can run.
            restoreOfflineFirstRound();
            getUpdateHandler().dispatchFailure("Error loading screen playlist", e);
            endLoading();
        }
    }

    /**
     * Polls the partial loader until it reports play-ready or load-finished, then fixes
     * partialPlayReady and stops polling it. On ready, LOAD_COMPLETE is sent on the new screen
     * itself so play can start while the rest loads. The notification is shown only for fresh
     * online loads still in progress.
     */
    private void handlePartialLoad(ScreenModel newPlaylist, ScreenModelPartialLoader partialLoader) {
        if (partialLoader.isActive && !partialPlayReady.isPresent()) {

            partialLoader.pollPartialItems();
            if (partialLoader.isPartialPlayReady() || partialLoader.isPartialLoadFinished()) {
                partialPlayReady = Optional.of(partialLoader.isPartialPlayReady());
            }

            if (partialLoader.isPartialPlayReady()) {
                logDebug("playlist load polling: start slide is ready, starting partial play and load rest in background");
                if (!firstRoundFromCache && !startFromCache && !newPlaylist.isLoadingElementsFinished()) {
                    dispatchNotification("Start on slide ready: starting loaded slide and continue load in background");
                }
                newPlaylist.dispatchUpdate(new ModelUpdateInfo(ModelUpdateInfo.LOAD_COMPLETE, newPlaylist));
            }
        }
    }

    /**
     * Applies only on the first load with clock sync mode and clock wait enabled while the clock
     * is not yet updated. A missing clock throws with the last error's message. Otherwise it shows
     * a progress entry and polls, changing the label only when the error text differs from the
     * last one shown.
     */
    private void updateSyncClock(long pollInterval) throws Exception {
        if (isFirstLoad && appContext.getSharedStore().isClockSyncMode() &&
                !appContext.getPlayClock().isClockUpdated() &&
                appContext.getSharedStore().isClockSyncWait()) {
            if (!appContext.getPlayClock().hasClock()) {
                Throwable lastError = appContext.getPlayClock().getLastError();
                String message = lastError != null ?
                        "Clock initialization has failed, " + lastError.getMessage() :
                        "Clock initialization has failed";
                throw new Exception(message);
            }

            String lastWaitMessage = "Waiting for clock server...";
            ModelLoadInfo loadProgress = createLoadInfo(lastWaitMessage);
            dispatchUpdate(ModelUpdateInfo.LOAD_PROGRESS);

            while (!appContext.getPlayClock().isClockUpdated()) {
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }

                Throwable lastError = appContext.getPlayClock().getLastError();
                if (lastError != null) {
                    String waitMessage = "Waiting for clock (" +
                            (lastError.getMessage() != null ? lastError.getMessage() : lastError.getClass().getSimpleName()) +
                            ")";
                    if (!waitMessage.equals(lastWaitMessage)) {
                        lastWaitMessage = waitMessage;
                        loadProgress.label = waitMessage;
                        dispatchUpdate(ModelUpdateInfo.LOAD_PROGRESS);
                    }
                }

                Thread.sleep(pollInterval);

                logDebug("waiting for clock server");
            }
        }
    }

    public boolean isLoadingElements() {
		return isLoadingElements;
	}

	public boolean isFirstLoad() {
		return isFirstLoad;
	}


    /**
     * Guards the load state, screen swaps and playlistWaitThread, which the update, wait and retry
     * threads all touch.
     */
    private final Object playlistWaitSync = new Object();
	private Thread playlistWaitThread = null;

	/**
	 * Interrupts any wait or retry thread under the lock, so it sees the interrupt and leaves its
	 * loop. It then terminates the current and loading screens, the click service and binary
	 * handler references, and clears isLoadingElements.
	 */
	@Override
	public void terminate() {
	    super.terminate();
        customApiService.stop();
        synchronized (playlistWaitSync) {
			if (playlistWaitThread != null) {
                playlistWaitThread.interrupt();
			}
			if (screen != null) {
				screen.terminate();
			}
            if (loadingScreen != null) {
                loadingScreen.terminate();
                loadingScreen = null;
            }
            clickService.terminate();
            HttpBinaryUpdateHandler.terminateReferences();
			isLoadingElements = false;
		}
	}

    public synchronized ScreenModel getScreen() {
        return screen;
    }

    /**
     * Returns the screen being loaded when there is one, else the current screen.
     */
    public ScreenModel getLoadingScreen() {
        synchronized (playlistWaitSync) {
            return loadingScreen != null ? loadingScreen : screen;
        }
    }

    public String getKey() {
        return screenKey;
    }

    @Override
    public String getDisplayName() {
        return "Screen";
    }

    public FontManager getFontManager() {
		return fontManager;
	}
	
	public Map<String, ValueTree> getContentParameters() {
		return contentParameters;
	}

    /**
     * @return the listener's result when an updated configuration was applied, false otherwise
     */
	private boolean applyPlayerConfiguration(ScreenModel newPlaylist) {
        PlayerConfiguration pcfg = new PlayerConfiguration(appContext);
        IContentCacheManager cacheManager = appContext.getCacheManager();

        // With a configuration key, the configuration is reloaded only when it differs from the
        // current one. Without a key, a previously set configuration is replaced by the default.
        if (!StringUtils.isEmpty(newPlaylist.confKey)) {
            PlayerConfInfo conf = new PlayerConfInfo(newPlaylist.confKey, null, newPlaylist.confModified);
            String confCacheName = "playerconf." + newPlaylist.confKey;
            // Downloads into the "playerconf." cache entry, then reads, parses and applies it.
            // Only an apply that reports changes, with a listener set, returns the listener's
            // answer. Other outcomes give a notification or warning and fall through to false.
            if (pcfg.isChanged(conf)) {
                logDebug("configuration " + conf.getInfoData() + " was changed");

                ModelLoadInfo loadProgress = createLoadInfo("Configuration");
                loadProgress.progressLabel = "Downloading";
                dispatchUpdate(ModelUpdateInfo.LOAD_PROGRESS);

                String configUrl = appContext.getPlayerConfUrl(newPlaylist.confKey);

                NotifyUpdateHandler<InternalElement> internalUpdateHandler = new NotifyUpdateHandler<>(new InternalElement("configuration"));
                HttpUpdateHandlerLoader apiHandler =  new HttpUpdateHandlerLoader();
                try {
                    String cfgData;
                    logInfo("loading updated configuration from " + configUrl);
                    apiHandler.loadData(internalUpdateHandler,
                            configUrl,
                            confCacheName,
                            null,
                            new JsonHttpResponseValidator("playerConf"));

                    loadProgress.progressLabel = "Applying";
                    dispatchUpdate(ModelUpdateInfo.LOAD_PROGRESS);

                    cfgData = cacheManager.getCachedString(confCacheName);
                    PlayerConfiguration pcfg2 = new PlayerConfiguration(appContext);
                    PlayerConfVO playerConfVO = pcfg2.parseResponse(cfgData);

                    if (pcfg2.apply(playerConfVO) && confUpdateListener != null) {
                        logDebug("configuration was updated to '" + playerConfVO.getConfInfo().getLabel() + "', changes detected");
                        return confUpdateListener.onUpdate(playerConfVO);
                    }
                    String message = "Configuration '" + playerConfVO.getConfInfo().getLabel() + "' was updated, no actual changes";
                    logDebug(message);
                    dispatchNotification(message);
                } catch (Exception e) {
                    dispatchWarning("Configuration load has failed", e);
                }
            } else {
                if (isLogTrace()) {
                    logTrace("configuration " + conf.getInfoData() + " was not changed");
                }
                // An unchanged configuration has its cache access time refreshed when cached, so
                // access-time based cleanup keeps it.
                if (cacheManager.isCached(confCacheName)) {
                    cacheManager.setAccessTimestamp(confCacheName);
                }
            }
        } else if (pcfg.getCurConfInfo().getKey() != null) {
            // reset to default configuration
            pcfg.setCurConfInfo(new PlayerConfInfo(null));
        }
        return false;
    }

    /**
     * Replaces the whole progress list with this one entry. Callers change label or progressLabel
     * on the returned object and dispatch LOAD_PROGRESS to show it.
     */
    public ModelLoadInfo createLoadInfo(String label) {
        ModelLoadInfo loadProgress = new ModelLoadInfo(this);
        loadProgress.label = label;
        loadProgress.progressLabel = "";
        loadProgress.status = ModelLoadInfo.ModelLoadStatus.LOADING;
        loadingElementsList = Collections.singletonList(loadProgress);
        return loadProgress;
    }

    public void setConfUpdateListener(IPlayerConfListener confUpdateListener) {
        this.confUpdateListener = confUpdateListener;
    }

    /**
     * Replaces every "${runtime.screenKey}" occurrence. For example "a/${runtime.screenKey}/b"
     * with key K becomes "a/K/b". Null stays null.
     */
    public String transformText(String text) {
        if (text == null) {
            return null;
        }
        return text.replace(SCREEN_KEY_TEMPLATE, screenKey);
    }

    /**
     * Creates the dispatcher if needed. From then on isHandlingContentModifiedHeaders is true and
     * the dispatcher sees screen headers and load events.
     */
    public ContentChangeDispatcher getContentChangeDispatcher() {
        return contentChangeScreenDispatcher.getValue();
    }

    @Override
    public IAppContext getAppContext() {
        return appContext;
    }

    public ModelMap<String> getSharedModels() {
        return sharedModels;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    /**
     * A true return from onUpdate makes dispatchLoadComplete skip the screen swap and just end
     * loading.
     */
    public interface IPlayerConfListener {
        boolean onUpdate(PlayerConfVO playerConfVO);
    }

    private static final String SCREEN_KEY_TEMPLATE = "${runtime.screenKey}";
}
