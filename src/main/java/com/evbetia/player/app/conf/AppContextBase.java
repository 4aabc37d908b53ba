/*
 * Holds the shared state of the player: configuration stores, service objects, background
 * executors for optional integrations, and the logic that builds server URLs. Setup runs in steps
 * the caller drives. initConf stores the configuration and resolves the base URLs, initInfo
 * records the process role, initStorage creates the cache manager, initServices creates the user
 * service and play clock, and initScreenServices starts the thread and report managers and then
 * each integration. The camera, TV-control, custom-event, pricer and remote-event integrations
 * each get their own executor from the update manager, so that manager must exist before they
 * start. destroyScreenServices and shutdownAllServices stop them again.
 */
package com.evbetia.player.app.conf;

import android.graphics.Color;

import com.evbetia.app.player.tv.TvSettings;
import com.evbetia.app.player.tv.TvSettingsSupervisor;
import com.evbetia.player.app.event.camera.HTTPAudienceProvider;
import com.evbetia.player.app.event.camera.seemetrix.SeemetrixAudienceProvider;
import com.evbetia.player.app.event.camera.sony.ISonyCameraManager;
import com.evbetia.player.app.event.camera.sony.SonyAudienceProvider;
import com.evbetia.player.app.event.custom.CustomEventsProvider;
import com.evbetia.player.app.event.pricer.PricerProvider;
import com.evbetia.player.app.log.FileLogger;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.report.AppReportManager;
import com.evbetia.player.app.report.IReportManager;
import com.evbetia.player.app.service.content.AppContentService;
import com.evbetia.player.app.service.device.IDevicePullingService;
import com.evbetia.player.app.service.device.IScreenChangeCallback;
import com.evbetia.player.app.service.events.AblyClient;
import com.evbetia.player.app.service.events.IServerEventsService;
import com.evbetia.player.app.service.events.ServerEventService;
import com.evbetia.player.app.service.user.AccessService;
import com.evbetia.player.app.service.user.IAccessService;
import com.evbetia.player.app.service.user.UserService;
import com.evbetia.player.app.status.PlayerStatus;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.propstore.RemoteEventPropertiesStore;
import com.evbetia.player.model.update.IThreadManager;
import com.evbetia.player.model.update.UpdateThreadManager;
import com.evbetia.player.offline.OfflineSupport;
import com.evbetia.player.platform.IOfflineSupport;
import com.evbetia.player.ui.IImageProcessor;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.util.Objects;
import com.evbetia.player.util.Strings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.koin.java.KoinJavaComponent;

/**
 * Abstract base: subclasses finish the IAppContext contract, and createThreadManager,
 * createCacheManager and createOfflineSupport are public factories a subclass can override to swap
 * implementations.
 */
public abstract class AppContextBase extends Loggable implements IAppContext, IScreenChangeCallback {

    /**
     * Resolved relative to a parent directory: the storage directory in reportUnexpectedError, or
     * the directory passed to createFileLogger.
     */
    public static final String FILE_LOGGER_DIRECTORY = "log/app";

    public static final String LOGS_DIRECTORY = "log";

    public static final String HTTPS_PROTOCOL_PREFIX = "https://";

    public static final String HTTP_PROTOCOL_PREFIX = "http://";

    /**
     * Starts as the working directory "." until initStorage replaces it; the cache directory and
     * the unexpected-error log are both resolved under whatever value it holds at call time.
     */
    protected File storageDirectory;
    protected UserService userService;

    private final IAccessService accessService;
    /**
     * Assigned once in the constructor and null when createOfflineSupport fails; getOfflineSupport
     * reports that case.
     */
    final IOfflineSupport offlineSupport;

    private IContentCacheManager cacheManager;
    protected UpdateThreadManager updateManager;
    private PlaySyncClock playClock;
    /**
     * Kotlin Lazy from Koin: the dependency is resolved on the first getValue call, not when this
     * object is built.
     */
    private final Lazy<IDevicePullingService> deviceService = KoinJavaComponent.inject(IDevicePullingService.class);
    private final Lazy<ISonyCameraManager> sonyCameraManager = KoinJavaComponent.inject(ISonyCameraManager.class);

    /**
     * Each executor stays null until its integration first starts; an executor that has been shut
     * down counts the same as null, and the next init call replaces it.
     */
    private ScheduledExecutorService cameraExecutorService;
    private ScheduledExecutorService controlTvExecutorService;
    private ScheduledExecutorService customExternalEventTransmitterExecutorService;
    private ScheduledExecutorService pricerExecutorService;
    private ScheduledExecutorService remoteEventsExecutorService;
    private RemoteEventPropertiesStore remoteEventPropertiesStore;
    protected AppReportManager reportManager;

    /**
     * Held weakly, so registering a load context does not keep it alive; once it is collected,
     * getLoadContext returns null.
     */
    private volatile WeakReference<LoadContext> loadContextRef = null;

    private IPropertyStore runtimeStore;

    protected IEnvConf appEnvConf;
    protected boolean isMainProcess;


    /**
     * Cache for getFetchKey, filled on its first call.
     */
    private String fkey;

    protected SharedStore sharedStore;

    private IServerEventsService serverEventsService;

    /**
     * App system status object
     */
    protected final PlayerStatus playerStatus;
    /**
     * Set by initInfo; getUserAgentString reads it once and caches the result.
     */
    private IPlayerInfo playerInfo;
    protected String processLabel = "undefined";
    /**
     * Vendor seen by the last getAudienceProvider call; initExternalCamera compares it with the
     * stored vendor to notice a change of camera.
     */
    private String currentCameraVendor = null;

    /**
     * Lets whatever is loading content ask for offline playback from cache; see
     * isOfflineIfCacheAvailable.
     */
    public interface LoadContext {
        boolean isOfflineIfCacheAvailable();
    }


    /**
     * createOfflineSupport runs during construction, so an override of it runs before any subclass
     * field initialisers.
     */
    public AppContextBase() {
        playerStatus = new PlayerStatus();
        storageDirectory = new File(".");
        accessService = new AccessService(this);

        offlineSupport = createOfflineSupport();
    }

    /**
     * Must run before the URL getters: the closing serverUrl() call needs appEnvConf, and it fills
     * serverUrl, appServerUrl and envProfileConf, which the onboarding getters read without
     * refreshing.
     */
    public void initConf(final SharedStore sharedStore, final IPropertyStore runtimeStore,
                         final IEnvConf appEnvConf)  {
        this.sharedStore = sharedStore;
        this.appEnvConf = appEnvConf;
        this.runtimeStore = runtimeStore;
        //detect inferred server urls
        serverUrl();
    }

    @Override
    public void updatePreferences() {
        // Needs initServices to have run first, because playClock is only created there.
        playClock.enable(sharedStore.isClockSyncMode());
    }

    @Override
    public PlaySyncClock getPlayClock() {
        return playClock;
    }

    /**
     * isMainProcess is set by initInfo, so initInfo must come first for the clock to be enabled
     * here; initScreenServices enables it again in every process.
     */
    public void initServices() {
        logDebug("initServices");
        userService = new UserService(this);
        this.playClock = new PlaySyncClock(this);
        if (isMainProcess)
            playClock.enable(sharedStore.isClockSyncMode());
    }

    public void initStorage(File storageDirectory) {
        this.storageDirectory = storageDirectory;
        // The cache manager is created and initialised once; later calls only change the storage
        // directory.
        if (cacheManager == null) {
            cacheManager = createCacheManager();
            cacheManager.init(this);
        }
    }

    public void initInfo(IPlayerInfo playerInfo, boolean isMainProcess, String processLabel) {
        this.playerInfo = playerInfo;
        this.isMainProcess = isMainProcess;
        this.processLabel = processLabel;

        // Download and HDMI status tracking are initialised only in the main process.
        if (isMainProcess) {
            this.getPlayerStatus().getDownloadStatus().init(this);
            this.getPlayerStatus().getHdmiStatus().init(this);
        }
    }

    @Override
    public synchronized void initScreenServices() {
        logDebug("initScreenServices");
        this.playClock.enable(sharedStore.isClockSyncMode());
        if (updateManager == null) {
            this.updateManager = createThreadManager();
            this.updateManager.init(this);
        }
        if (reportManager == null) {
            this.reportManager = new AppReportManager(this);
            this.reportManager.init(this);
        }
        initExternalCamera();
        initControlTv();
        initExternalCustomEventTransmitter();
        initPricerService();
        initRemoteEventsTransmitter();
        initPlayerEventsService();
    }

    @Override
    public synchronized void startDevicePullingService() {
        // Screen key polling is started only from the main process.
        if (isMainProcess) {
            this.deviceService.getValue().startScreenKeyPulling(this);
        }
    }

    @Override
    public synchronized void destroyScreenServices() {
        if (updateManager != null) {
            this.updateManager.shutdown(this);
            updateManager = null;
            getLogger().info(this,"update manager is stopped");
        }
        shutdownExternalCamera();
        shutdownControlTv();
        shutdownExternalCustomEventTransmitter();
        shutdownPlayerEventService();
    }

    @Override
    public synchronized void shutdownAllServices() {
        // Screen services stop first, then the report manager and device polling; the logger is
        // closed last so the messages written before it still go through.
        destroyScreenServices();

        if (reportManager != null) {
            this.reportManager.shutdown();
            reportManager = null;
        }
        this.deviceService.getValue().stopScreenKeyPulling();
        getLogger().info(this,"report manager is stopped");
        getLogger().close();
    }


    private void initExternalCamera() {
        // Reads the preference and vendor on each call, so enabling, disabling or switching vendor
        // takes effect the next time initScreenServices runs.
        final boolean enabled = sharedStore.isUseExternalCamera();
        final String vendor = sharedStore.getCameraVendor();
        getLogger().info(this, "initExternalCamera: useExternalCamera="+enabled+", vendor="+vendor);
        if (enabled) {
            // The vendor differs from the one whose provider was last chosen, for example after a
            // switch to another vendor, so the running executor is shut down and the block below
            // builds a new one with the matching provider.
            if (!Objects.equal(currentCameraVendor,sharedStore.getCameraVendor())) {
                if (this.cameraExecutorService != null && !this.cameraExecutorService.isShutdown()) {
                    updateManager.shutdownExecutor(this.cameraExecutorService, 0);
                }
            }
            // Only when no executor is running; an unchanged vendor with a live executor leaves
            // the current schedule in place.
            if (this.cameraExecutorService == null || this.cameraExecutorService.isShutdown()) {
                HTTPAudienceProvider provider = getAudienceProvider();
                if (provider != null) {
                    this.cameraExecutorService = 
                            updateManager.createSingleThreadExecutor("camera",
                                    Thread.MIN_PRIORITY);

                    // Fixed delay: first run after 1000 ms, then each run starts 500 ms after the
                    // previous one finishes, so a slow run never overlaps the next.
                    this.cameraExecutorService.scheduleWithFixedDelay(provider, 1000, 500, TimeUnit.MILLISECONDS);
                    getLogger().info(this, "initExternalCamera: scheduled provider=" + provider.getClass().getSimpleName());

                    // For this vendor, and only when inference is wanted, the camera manager's
                    // start is queued once on the camera executor; any error from submitting or
                    // starting it is swallowed.
                    if ("Sony".equalsIgnoreCase(vendor)) {
                        if (sharedStore.isSonyInferenceDesired()) {
                            try {
                                this.cameraExecutorService.execute(() -> {
                                      try { sonyCameraManager.getValue().start(); } catch (Throwable ignore) {}
                                });
                            } catch (Throwable ignore) {}
                        }
                    }
                } else {
                    getLogger().warn(this, "initExternalCamera: no provider for vendor=" + vendor);
                }
            }
        } else {
            // Preference off: a running camera executor is shut down and the field keeps the
            // shut-down instance.
            if (this.cameraExecutorService != null && !this.cameraExecutorService.isShutdown()) {
                updateManager.shutdownExecutor(this.cameraExecutorService, 0);
            }
        }
    }

    private void initControlTv() {
        // Any running TV-control executor is always shut down first and rebuilt below, so a
        // changed check frequency is picked up on every call.
        if (this.controlTvExecutorService != null && !this.controlTvExecutorService.isShutdown()) {
            updateManager.shutdownExecutor(this.controlTvExecutorService, 0);
        }
        if (sharedStore.isControlTv()) {
            TvSettingsSupervisor supervisor = TvSettings.createTvSupervisor(this);

            // No supervisor: nothing is scheduled, and the previous executor has already been shut
            // down.
            if (supervisor == null)
                return;

            this.controlTvExecutorService = updateManager
                    .createSingleThreadExecutor("controlTv", Thread.MIN_PRIORITY);
            // Fixed rate in seconds: with a frequency of 30, runs start at about 1 s, 31 s, 61 s,
            // and so on, whatever each run takes.
            this.controlTvExecutorService.scheduleAtFixedRate(supervisor, 1, sharedStore.getControlTvCheckFrequency(), TimeUnit.SECONDS);
        }
    }

    private void initExternalCustomEventTransmitter() {
        // Same start-or-stop pattern as the camera: a provider is scheduled only when no live
        // executor exists.
        if (sharedStore.isUseCustomExternalEventsTransmitter()) {
            if (this.customExternalEventTransmitterExecutorService == null || this.customExternalEventTransmitterExecutorService.isShutdown()) {
                final CustomEventsProvider provider = new CustomEventsProvider();

                this.customExternalEventTransmitterExecutorService =
                        updateManager.createSingleThreadExecutor("customExternalEvents",
                                Thread.MIN_PRIORITY);

                this.customExternalEventTransmitterExecutorService.
                        scheduleWithFixedDelay(provider, 1000, 500, TimeUnit.MILLISECONDS);
            }
        } else {
            if (this.customExternalEventTransmitterExecutorService != null && !this.customExternalEventTransmitterExecutorService.isShutdown()) {
                updateManager.shutdownExecutor(this.customExternalEventTransmitterExecutorService, 0);
            }
        }
    }

    private void initPricerService() {
        // A pricer provider is scheduled with a 1000 ms initial delay and 500 ms between runs; it
        // is shut down when the preference is off.
        if (sharedStore.isUsePricerIntegration()) {
            if(this.pricerExecutorService == null || this.pricerExecutorService.isShutdown()) {
                logInfo("AppContextBase - initPricerService - scheduleWithFixedDelay");
                final PricerProvider pricerProvider = new PricerProvider(this);
                this.pricerExecutorService =
                        updateManager.createSingleThreadExecutor("pricerIntegration", Thread.MIN_PRIORITY);
                this.pricerExecutorService.
                        scheduleWithFixedDelay(pricerProvider, 1000, 500, TimeUnit.MILLISECONDS);
            }
        } else {
            if (this.pricerExecutorService != null && !this.pricerExecutorService.isShutdown()) {
                logInfo("AppContextBase - initPricerService - shutdownExecutor");
                updateManager.shutdownExecutor(this.pricerExecutorService, 0);
            }
        }

    }

    /**
     * Only creates the executor; no task is scheduled here, because callers submit work through
     * getRemoteEventsExecutor.
     */
    private void initRemoteEventsTransmitter() {
        getLogger().info(this,"AppContextBase - initRemoteEventsTransmitter - start");
        if (sharedStore.isPrefUseRemoteEventsIntegration()) {
            if (this.remoteEventsExecutorService == null || this.remoteEventsExecutorService.isShutdown()) {

                // getRemoteEventsExecutor can reach this before initScreenServices, so the update
                // manager is created here if it is still missing.
                if (updateManager == null) {
                    updateManager = createThreadManager();
                    updateManager.init(this);
                }

                getLogger().info(this,"AppContextBase - initRemoteEventsTransmitter - init");
                this.remoteEventsExecutorService =
                        updateManager.createSingleThreadExecutor("remoteEventsExecutor",
                                Thread.MIN_PRIORITY);
            }
        } else {
            if (this.remoteEventsExecutorService != null && !this.remoteEventsExecutorService.isShutdown()) {
                getLogger().info(this,"AppContextBase - initRemoteEventsTransmitter - shutdown");
                updateManager.shutdownExecutor(this.remoteEventsExecutorService, 0);
            }
        }
    }

    /**
     * Records the vendor even when no provider matches, so initExternalCamera does not see a
     * change again until the vendor differs. The match is exact and case-sensitive, unlike the
     * case-insensitive check in initExternalCamera; a null or unknown vendor yields null.
     */
    private HTTPAudienceProvider getAudienceProvider() {
        this.currentCameraVendor = sharedStore.getCameraVendor();
        getLogger().info(this, "getAudienceProvider: vendor=" + this.currentCameraVendor);
        HTTPAudienceProvider provider  = null;
        if (currentCameraVendor != null) {
            switch (currentCameraVendor) {
                case "Seemetrix":
                    provider = new SeemetrixAudienceProvider();
                        break;
                case "Sony":
                    provider = new SonyAudienceProvider();
                    break;
                default:
                    provider = null;
            }
        }
        getLogger().info(this, "getAudienceProvider: selected=" + ((provider != null) ? provider.getClass().getSimpleName() : "null"));
        return provider;
    }

    private void initPlayerEventsService(){
        // A blank channel id only logs a warning. Otherwise one service instance is created on
        // first use and reused, and each call starts it again and subscribes to the channel.
        if (sharedStore.isUseServerEvents()) {
            final String channelId = sharedStore.getServerEventsChannelId();

            if(StringUtils.isEmpty(channelId)) {
                logWarning("Please set channel id for server events");
            }
            else {
                if(serverEventsService == null) {
                    serverEventsService = new ServerEventService(new AblyClient(this));
                }

                serverEventsService.start();
                serverEventsService.subscribeEvents(channelId);
            }
        }
    }

    private void shutdownExternalCamera() {
        // Acts only while the preference is on; the executor field is kept so the init method can
        // tell it is shut down.
        if (sharedStore.isUseExternalCamera()) {
            if (this.cameraExecutorService != null) {
                if (!this.cameraExecutorService.isShutdown()) {
                    updateManager.shutdownExecutor(this.cameraExecutorService, 0);
                }
                getLogger().info(this,"camera service is stopped");
            }
        }
    }

    private void shutdownControlTv() {
        if (sharedStore.isControlTv()) {
            if (this.controlTvExecutorService != null) {
                if (!this.controlTvExecutorService.isShutdown()) {
                    updateManager.shutdownExecutor(this.controlTvExecutorService, 0);
                }
                getLogger().info(this,"control TV service is stopped");
            }
        }
    }

    private void shutdownExternalCustomEventTransmitter() {
        if (sharedStore.isUseCustomExternalEventsTransmitter()) {
            if (this.customExternalEventTransmitterExecutorService != null) {
                if (!this.customExternalEventTransmitterExecutorService.isShutdown()) {
                    updateManager.shutdownExecutor(this.customExternalEventTransmitterExecutorService, 0);
                }
                getLogger().info(this,"custom external event transmitter service is stopped");
            }
        }
    }

    private void shutdownPlayerEventService(){
        // The service is stopped but not dropped, so the next initPlayerEventsService restarts the
        // same instance.
        if(serverEventsService != null) {
            serverEventsService.stop();
        }
    }

    public UpdateThreadManager createThreadManager() {
        return new UpdateThreadManager();
    }

    public IContentCacheManager createCacheManager() {
        return new ContentCacheManager();
    }

    @Override
    public IContentCacheManager getCacheManager() {
        return cacheManager;
    }

    @Override
    public IThreadManager getUpdateManager() {
        return updateManager;
    }

    @Override
    public ScheduledExecutorService getRemoteEventsExecutor() {
        // Recreated on demand when missing or shut down. With the integration preference off, the
        // result can be null or an executor that has been shut down.
        if (remoteEventsExecutorService == null || remoteEventsExecutorService.isShutdown()) initRemoteEventsTransmitter();
        return remoteEventsExecutorService;
    }

    @Override
    public RemoteEventPropertiesStore getRemoteEventPropertiesStore() {
        // Built lazily on first request from the cache manager, so initStorage should have run by
        // then.
        if (remoteEventPropertiesStore == null)
            remoteEventPropertiesStore = new RemoteEventPropertiesStore(getCacheManager(), getLogger(),
                                                                        getSharedStore());
        return remoteEventPropertiesStore;
    }

    @Override
    public IReportManager getReportManager() {
        return reportManager;
    }


    @Override
    public boolean isReportingEnabled() {
        return appEnvConf.getBool("reporting.enabled", false);
    }

    @Override
    public int getReportInteval() {
        // Default 10 * 60 * 1000 = 600000 ms (ten minutes); the long value is narrowed to int.
        return appEnvConf.getLong("reporting.interval", 10 * 60 * 1000L).intValue();
    }

    @Override
    public SharedStore getSharedStore() {
        return sharedStore;
    }

    public LoadContext getLoadContext() {
        // Null when no context was set or the referenced one has been collected.
        return loadContextRef != null ? loadContextRef.get() : null;
    }

    public void setLoadContext(LoadContext context) {
        this.loadContextRef = new WeakReference<>(context);
    }

    @Override
    public boolean isOfflineIfCacheAvailable() {
        final LoadContext context = getLoadContext();
        // True when the live load context asks for offline use, or when the current time falls
        // outside the allowed connectivity window.
        return (context != null && context.isOfflineIfCacheAvailable()) || !isUpdateConnectivityEnabled();
    }

    @Override
    public boolean isUpdateConnectivityEnabled() {
        return getSharedStore().getConnectivityTimeSpan().matchesCurrentTime();
    }


    /* URLs */

    private EnvProfileConf envProfileConf;
    /**
     * Cached base URLs, valid for the profile stored in envProfileConf; serverUrl() rebuilds both
     * when the profile changes.
     */
    String serverUrl = null;
    String appServerUrl = null;

    private String ensureHttpsProtocol(String url) {
        return url.contains(HTTPS_PROTOCOL_PREFIX) ? url : url.replace(HTTP_PROTOCOL_PREFIX, HTTPS_PROTOCOL_PREFIX);
    }

    public String serverUrl() {
        final EnvProfileConf profileConf = appEnvConf.getProfileConf();
        // On the first call serverUrl is null, so the condition short-circuits before
        // envProfileConf, still null, is dereferenced.
        if (serverUrl == null || !envProfileConf.equals(profileConf)) {
            envProfileConf = profileConf;

            // A custom profile takes its content URL from the profile itself; the other profiles
            // read a per-profile key, and any profile not named here falls back to the app key.
            if (envProfileConf.envProfile == EnvProfileConf.EnvProfile.CUSTOM) {
                serverUrl = profileConf.customContentUrl;
            } else {
                String key;
                switch (envProfileConf.envProfile) {
                    case DEV:
                        key = "signage.backend.dev";
                        break;
                    case TEST:
                        key = "signage.backend.test";
                        break;
                    default:
                        key = "signage.backend.app";
                        break;
                }
                serverUrl = appEnvConf.getString(key,"http://brandplay.example");
            }

            String appServerKey;
            switch (envProfileConf.envProfile) {
                case DEV:
                    appServerKey = "signage.backend.dev.ssl";
                    break;
                case TEST:
                    appServerKey = "signage.backend.test.ssl";
                    break;
                default:
                    appServerKey= "signage.backend.app.ssl";
                    break;
            }

            appServerUrl = appEnvConf.getString(appServerKey,"https://brandplay.example");

            // A blank app server URL falls back to the content server URL, which is then
            // normalised the same way.
            if (StringUtils.isBlank(appServerUrl)) {
                appServerUrl = serverUrl;
            }

            // HTTPS is enforced before the trailing slash is added, so both cached URLs end with
            // "/" and path segments can be appended directly.
            serverUrl = ensureHttpsProtocol(serverUrl);
            appServerUrl = ensureHttpsProtocol(appServerUrl);

            serverUrl = addSlash(serverUrl);
            appServerUrl = addSlash(appServerUrl);
        }
        return serverUrl;
    }


    @Override
    public String getOnboardingServerUrl() {
        StringBuilder builder = new StringBuilder();
        if (envProfileConf.envProfile == EnvProfileConf.EnvProfile.DEV) {
            builder.append(appEnvConf.getString("dev.signage.backend.onboarding", ""));
        }
        else if (envProfileConf.envProfile == EnvProfileConf.EnvProfile.TEST) {
            builder.append(appEnvConf.getString("test.signage.backend.onboarding", ""));
        } else {
            builder.append(appEnvConf.getString("signage.backend.onboarding", ""));
        }
        return builder.toString();

    }

    @Override
    public String getOnboardingWebSocketServerUrl() {
        StringBuilder builder = new StringBuilder();
        if (envProfileConf.envProfile == EnvProfileConf.EnvProfile.DEV) {
            builder.append(appEnvConf.getString("dev.signage.backend.websocket.onboarding", ""));
        }
        else if (envProfileConf.envProfile == EnvProfileConf.EnvProfile.TEST) {
            builder.append(appEnvConf.getString("test.signage.backend.websocket.onboarding", ""));
        } else {
            builder.append(appEnvConf.getString("signage.backend.websocket.onboarding", ""));
        }
        return builder.toString();

    }
    /**
     * Only stored and returned here.
     */
    private boolean remoteConfigUpdated;

    @Override
    public void setRemoteConfigUpdated(boolean remoteConfigUpdated) {
        this.remoteConfigUpdated = remoteConfigUpdated;
    }

    @Override
    public boolean isRemoteConfigUpdated() {
        return remoteConfigUpdated;
    }

    private String addSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }

    @Override
    public String staticMediaUrl() {
        // The SSL key wins, then the plain key, then the built-in default; the result is forced to
        // HTTPS and ends with a slash.
        return addSlash(ensureHttpsProtocol(appEnvConf.getString("static.media.server.ssl",
                                                                 appEnvConf.getString("static.media.server",
                                                                                      "http://static.brandplay.example/"))));
    }

    @Override
    public String getServerUrl(String path) {
        // serverUrl() recomputes the base if the profile changed; a null path returns the bare
        // base with its trailing slash.
        return path != null ? serverUrl() + path : serverUrl();
    }

    @Override
    public String getAppServerUrl(String path) {
        // Called for its side effect of refreshing appServerUrl when the profile has changed.
        serverUrl();
        return path != null ? appServerUrl + path : appServerUrl;
    }

    @Override
    public String getScreenUrl(String screenKey) {
        final String SCREEN_URL = "PlayerBackend/screen/screen/";
        // The screen key is appended as given, with no URL encoding.
        return serverUrl() + SCREEN_URL + screenKey;
    }

    static final String SCREEN_API_VERSION = "v2";

    
    @Override
    public String getScreenPlaylistUrl(String screenKey) {
        final String PLAYLIST_URL = "PlayerBackend/screen/playlistItems/";
        // Appends the query text "?api" directly followed by the version constant.
        return serverUrl() + PLAYLIST_URL + screenKey + "?api" + SCREEN_API_VERSION;
    }
    

    @Override
    public String getCreativeUrl(String playlistKey) {
        final String CREATIVE_URL = "PlayerBackend/creative/get/";
        return serverUrl() + CREATIVE_URL + playlistKey;
    }

    @Override
    public String getContentUrl(String contentKey) {
        final String CONTENT_URL = "PlayerBackend/creative/getcontent/";
        return serverUrl() + CONTENT_URL + contentKey;
    }

    @Override
    public String getPlayerConfUrl(String imei) {
        final String PLAYER_CONF_URL = "PlayerBackend/playerConf/get/";
        return serverUrl() + PLAYER_CONF_URL + imei;
    }

    @Override
    public String getDeviceEndpointUrl(String part) {
        final String DEVICES_URL_PART = "DevicesService/api/player/device";
        // The devices base ends with a slash and part follows "device" directly, so part supplies
        // its own separator: "/status" gives ".../api/player/device/status".
        return getDevicesUrl() + DEVICES_URL_PART + part;
    }

    @Override
    public String getMediaReportUrl() {
        // HTTPS is enforced but no trailing slash is added, unlike the devices and static media
        // URLs.
        return ensureHttpsProtocol(appEnvConf.getString("signage.backend.report",
                "http://collector.brandplay.example"));
    }

    private String getDevicesUrl() {
        return addSlash(ensureHttpsProtocol(appEnvConf.getString("signage.backend.devices.ssl",
                "http://host1.devices.brandplay.example")));
    }

    @Override
    public String getMonitorReportUrl() {
        return ensureHttpsProtocol(appEnvConf.getString("signage.backend.monitor",
                "http://collector.brandplay.example"));
    }

    @Override
    public String getBugReportUrl() {
        return ensureHttpsProtocol(appEnvConf.getString("signage.backend.bugreport",
                "https://reports.brandplay.example"));
    }

    @Override
    public String getAnalyticsServerUrl() {
        final EnvProfileConf profileConf = appEnvConf.getProfileConf();
        // Reads the profile fresh from the configuration rather than the cached one; a custom
        // profile reuses its content URL for analytics.
        return ensureHttpsProtocol(profileConf.envProfile == EnvProfileConf.EnvProfile.CUSTOM
                                           ? profileConf.customContentUrl
                                           : appEnvConf.getString("signage.backend.analytics",
                                                                  "http://brandplay.example"));
    }
    
    @Override
    public String getQueueServerUrl() {
        return ensureHttpsProtocol(appEnvConf.getString("signage.queue.server",
                "https://queue.acmeplay.example"));
    }

    @Override
    public String getSafeMessage(String message) {
        // Applies the regex replacement to the whole message; a null message returns null.
        return message != null
                ? message.replaceAll("(acmeplay)|(203.0.113.10)|(203.0.113.11)", "signage") : null;
    }

    /**
     * @return App system status object
     */
    @Override
    public PlayerStatus getPlayerStatus() {
        return playerStatus;
    }

    /**
     * @return player info
     */
    @Override
    public IPlayerInfo getPlayerInfo() {
        return playerInfo;
    }

    @Override
    public boolean isMainProcess() {
        return isMainProcess;
    }

    @Override
    public String getProcessLabel() {
        return processLabel;
    }

    /* Settings */

    @Override
    public int getScreenUpdateInterval() {
        // The stored frequency is in minutes: 1.5 gives 1.5 * 60 * 1000 = 90000 ms.
        return (int) (getSharedStore().getScreenSyncFrequency() * 60f * 1000f);
    }

    @Override
    public long getQueueUpdateIntervalMs() {
        return getSharedStore().getQueueSyncFrequencyMs();
    }

    @Override
    public File getStorageDirectory() {
        return storageDirectory;
    }

    @Override
    public File getCacheDirectory() {
        // A new File under the current storage directory on each call; nothing is created on disk.
        return new File(storageDirectory, "cache");
    }

    @Override
    public IEnvConf getEnvConf() {
        return appEnvConf;
    }

    @Override
    public String getFetchKey(int[] secretKA) {
        // Decoded on the first call and cached, so secretKA only matters then and later arguments
        // are ignored. Each decoded byte is masked to 0..255 and XORed with secretKA[i % kl], so
        // the key repeats cyclically: with kl = 3, byte 5 uses secretKA[2]. An empty secretKA
        // makes the modulo throw ArithmeticException.
        if (fkey == null) {
            final byte[] dfk = Strings.base64Decode(getEnvConf().getConfString("FKEY", null));
            final char[] fkc = new char[dfk.length];
            final int kl = secretKA.length;
            for (int i = 0; i < fkc.length; i++) {
                fkc[i] = (char)(dfk[i] & 0xFF ^ secretKA[i % kl]);
            }
            fkey = new String(fkc);
        }

        return fkey;
    }

    /* Services */

    @Override
    public IPropertyStore getPlayerStore() {
        return runtimeStore;
    }

    @Override
    public UserService getUserService() {
        return userService;
    }

    @Override
    public IAccessService getAccessService() {
        return accessService;
    }

    @Override
    public AppContentService createAppContentService() {
        return new AppContentService(this);
    }

    @Override
    public void extractResource(String resourceName, File outputFile) throws IOException {
        // A missing resource raises IOException instead of creating an empty output file.
        final InputStream is = this.getResource(resourceName);
        if (is == null)
            throw new IOException("resource " + resourceName + " does not exist");
        try {
            FileUtils.copyInputStreamToFile(is, outputFile);
        } finally {
            // The stream is always closed; a failure while closing is printed and not rethrown, so
            // it cannot hide a copy error.
            try { is.close(); } catch(Exception e) { e.printStackTrace(); }
        }
    }

    public ILogger createFileLogger(File parentDir, SharedStore sharedStore, boolean clipToConsole, String tag) {
        // Log files go under parentDir/log/app, with debug level, total size and file count taken
        // from the shared store.
        return new FileLogger(new File(parentDir, FILE_LOGGER_DIRECTORY),
                sharedStore.isLogDebug(),
                sharedStore.getLogTotalSize(),
                sharedStore.getLogFilesCount(),
                clipToConsole, tag);
    }

    /**
     * No-op hook for subclasses that react to an empty screen.
     */
    @Override
    public void onEmptyScreenReceived() {
    }

    /**
     * No-op hook for subclasses that react to screen changes.
     */
    @Override
    public void onScreenChanged() {}

    @Override
    public void reportUnexpectedError(final IView view, final String message, final Throwable e) {
        try {
            logError(message, e);

            // The on-screen red message is shown only when notifications are enabled; the error is
            // always logged and written to file.
            if (getSharedStore().isNotifyOn()) {
                displaySystemMessage(view,message + " /" + e + "/", Color.RED);
            }

            File dir = new File(storageDirectory, FILE_LOGGER_DIRECTORY);
            dir.mkdirs();

            boolean append = true;
            final File outFile = new File(dir, "unexpected.log");

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            sw.write("[");
            sw.write(FastDateFormat.getInstance("dd/MM/yy hh:mm:ss.SSS").format(new Date()));
            sw.write("] ");
            sw.write(message);
            sw.write('\n');
            e.printStackTrace(pw);

            // Above 128 * 1024 = 131072 bytes the file is overwritten, so it restarts with this
            // entry instead of growing without limit.
            if (outFile.exists() && outFile.length() > 128 * 1024) {
                append = false;
            }
            try (FileWriter fw = new FileWriter(outFile, append)) {
                fw.write(sw.toString());
            }
        }
        catch(Throwable e1) {
            // Any failure while reporting, including file errors, goes to the logger and is never
            // thrown to the caller.
            getLogger().wtf(this,message,e1);
        }
    }

    /* Others */
    String uaString = null;

    @Override
    public String getUserAgentString() {
        // Built once, as "Name/version (os;osVersion) type brand", and then cached, so it needs
        // initInfo to have run first and ignores later changes to player info.
        if (uaString == null) {
            final IPlayerInfo playerInfo = getPlayerInfo();
            final StringBuilder sb = new StringBuilder();
            if (getEnvConf().isBrandless()) {
                sb.append("Brandplay");
            } else {
                sb.append("Acmeplay");
            }
            sb.append("/").append(playerInfo.getPlayerVersion()).append(" (")
                    .append(playerInfo.getOsName()).append(";")
                    .append(playerInfo.getOsVersion()).append(") ")
                    .append(playerInfo.getPlayerType()).append(" ")
                    .append(playerInfo.getPlayerBrand());
            uaString = sb.toString();
        }
        return uaString;
    }

    /**
     * Any Throwable during instantiation, such as a class that cannot be loaded at runtime, yields
     * null rather than failing construction.
     */
    public IOfflineSupport createOfflineSupport() {
        try {
            Class cz = OfflineSupport.class;
            IOfflineSupport os = (IOfflineSupport)cz.newInstance();
            logInfo("offline import: supported");
            return os;
        }catch(Throwable ignore) {
            return null;
        }
    }

    @Override
    public IOfflineSupport getOfflineSupport() {
        // Logs a warning on every call when offline support is unavailable.
        if (offlineSupport != null) {
            return offlineSupport;
        } else {
            logWarning("offline support is not available in this product version");
            return null;
        }
    }

    @Override
    public String getPlaybackScreenKey() {
        // Starts from the stored screen key. It switches to the offline key only when embed mode
        // and offline work are both on, offline support exists and the key is non-blank.
        SharedStore ss = getSharedStore();
        String mainScreenKey = ss.getScreenKey();
        if (ss.isEmbedModeOn()) {
            if (ss.isWorkingOffline()) {
                IOfflineSupport offlineSupport = getOfflineSupport();
                if (offlineSupport != null) {
                    String importPath = IOfflineSupport.OfflineSettings.getImportDirectory(this);
                    String offlineScreenKey = offlineSupport.getOfflineScreenKey(this);

                    if (StringUtils.isNotBlank(offlineScreenKey)) {
                        if (isLogDebug())
                            logDebug(String.format("offline embed mode: import directory %s, offline key %s", importPath, offlineScreenKey));
                        mainScreenKey = offlineScreenKey;
                    } else {
                        logDebug("embed mode offline is disabled");
                    }
                }
            } else {
                // Embed mode without offline work shows a blue system message with no view and
                // keeps the stored key.
                displaySystemMessage(null,
                    "Embed mode is on but work offline is not enabled, playing regular content", Color.BLUE);
            }
        }
        return mainScreenKey;
    }

    @Override
    public int getConnectionTimeout() {
        // 40 * 1000 = 40000 ms, i.e. 40 seconds.
        return 40 * 1000;
    }

    @Override
    public IImageProcessor getImageProcessor() {
        // No image processor by default.
        return null;
    }

    @Override
    public int getReadTimeout() {
        // 60 * 1000 = 60000 ms, i.e. one minute.
        return 60 * 1000;
    }
}
