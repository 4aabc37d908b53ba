/*
 * Android application context, kept as a process-wide singleton. initFromApp starts Koin,
 * registers the two notification channels on first registration, and then runs init. init wires
 * the preference stores, env config and shared store, and picks a writable home directory. It then
 * wraps the Android logger with a file logger and initializes storage, player info, video modes,
 * services and the optional web server. Video transition and loop modes come from stored settings;
 * "AUTO" falls back to defaults derived from the device. Static helpers schedule alarms and start
 * services, and ScreenOffPreventer wakes the screen while keepScreenOn is active.
 */
package com.evbetia.player.app.conf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.evbetia.player.R;
import com.evbetia.player.app.App;
import com.evbetia.player.app.EntryActivity;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.api.IPlayerApiServiceClient;
import com.evbetia.player.app.conf.di.BootstrapAndroid;
import com.evbetia.player.app.conf.hdmi.AndroidHdmiStateProvider;
import com.evbetia.player.app.log.AndroidLogger;
import com.evbetia.player.app.log.ComposedLogger;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.service.sound.ISoundService;
import com.evbetia.player.app.services.ApplicationServices;
import com.evbetia.player.app.services.IApplicationServices;
import com.evbetia.player.app.services.PlayerApiService;
import com.evbetia.player.app.services.sound.SoundServiceMediaPlayer;
import com.evbetia.player.app.services.webserver.IEvbetiaWebServerServiceClient;
import com.evbetia.player.app.services.webserver.WebServerParams;
import com.evbetia.player.app.status.hdmi.HdmiState;
import com.evbetia.player.app.status.hdmi.IHdmiStateProvider;
import com.evbetia.player.app.store.AndroidPropertyStore;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.app.upgrade.IUpgradeHelper;
import com.evbetia.player.app.upgrade.UpgradeChecker;
import com.evbetia.player.model.update.IMediaProcessor;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.platform.impl.media.AndroidVideoPreprocessor;
import com.evbetia.player.platform.impl.ui.bridge.PlatformUIImpl;
import com.evbetia.player.platform.impl.ui.view.video.VideoLoopMode;
import com.evbetia.player.platform.impl.ui.view.video.VideoTransitionMode;
import com.evbetia.player.ui.IImageProcessor;
import com.evbetia.player.ui.ModelPresenterBase;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.util.AndroidDebugUtil;
import com.evbetia.player.util.AndroidDeviceUtilsKt;
import com.evbetia.player.util.AndroidImageProcessor;
import com.evbetia.player.util.AndroidUtil;
import com.evbetia.player.util.NotificationUtil;
import com.evbetia.player.util.shell.RootShellHelper;
import com.evbetia.util.OsUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;

import org.apache.commons.lang3.StringUtils;
import org.koin.java.KoinJavaComponent;

public class AndroidAppContext extends AppContextBase implements IAndroidAppContext {

    /**
     * Sentinel values for the cacheLocation setting. getCacheDirectory(String) maps them to the
     * storage directory or the internal files directory and treats any other value as a base path.
     */
    public final static String CACHE_LOCATION_EXTERNAL = "_external_";
    public final static String CACHE_LOCATION_INTERNAL = "_internal_";

    /**
     * Channel ids registered in initFromApp; notifications with forced set go to the warn channel,
     * the rest to the default one.
     */
    public static final String NOTIFY_CHANNEL_DEFAULT = "onsignage.nv.channel.default";
    public static final String NOTIFY_CHANNEL_WARN = "onsignage.nv.channel.warn";

    /**
     * Assigned by initFromApp only after AppContext.setInstance accepts the new context, so it
     * stays null until then.
     */
    protected static IAndroidAppContext instance;
    /**
     * Kept after initFromApp so enableDevice360 can load more Koin modules later.
     */
    private static BootstrapAndroid bootstrap;

    /**
     * Intent action that onScreenChanged puts on the ViewerActivity launch intent.
     */
    public final static String START_PLAY_SCREEN_ACTION = "start_play_screen";

    /**
     * Package-default preferences, created in init; getSharedStore reloads them in non-main
     * processes.
     */
    AndroidPropertyStore appPreferences;
    AndroidPropertyStore userProfileProperties;

    Context context;

    AppRuntimeProperty appRuntimeProperties;

    /**
     * Registered as activity lifecycle callbacks in init and asked for the most recent activity.
     */
    AppActivityState activityState = new AppActivityState();


    /**
     * Both are recomputed by updateVideoTransitionMode; in a non-main process the transition mode
     * becomes OFF.
     */
    VideoTransitionMode videoTransitionMode = VideoTransitionMode.PERFORMANCE;
    VideoTransitionMode videoPresentationMode = VideoTransitionMode.PERFORMANCE;

    private ISoundService soundService = new SoundServiceMediaPlayer();

    private IImageProcessor imageProcessor;

    /**
     * Resolved through Koin on the first getValue, which happens in initWebServerIfNeed.
     */
    private final Lazy<IEvbetiaWebServerServiceClient> webServerServiceClient = KoinJavaComponent.inject(IEvbetiaWebServerServiceClient.class);

    /**
     * Created by initUpgradeService and shut down by shutdownUpgradeService; it is null until the
     * first start.
     */
    ScheduledExecutorService upgradeExecutorService;

    /**
     * Replaced by updateVideoLoopMode during init.
     */
    VideoLoopMode videoLoopMode = VideoLoopMode.REWIND;
    /**
     * Starts as a plain Android logger; init wraps it in a ComposedLogger with a file logger once
     * the home directory is known.
     */
    private ILogger logger = new AndroidLogger();
    /**
     * Non-null exactly while keepScreenOn(true) is in effect, and keepScreenOn uses its nullness
     * as the current state.
     */
    ScreenOffPreventer screenOffPreventer;
    IHdmiStateProvider hdmiStateProvider;
    /**
     * Volatile so the activity stored by setPlayerActivity is visible to readers on other threads,
     * such as getCurrentScreenView.
     */
    volatile ViewerActivity currentPlayer;

    ApplicationServices appServices = new ApplicationServices();

    private int[] envSeed =
            new int[]{0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0};

    IMediaProcessor mediaPreprocessor = new IMediaProcessor.MediaProcessorList(new AndroidVideoPreprocessor());

    /**
     * Bound to the main looper, so runOnUIThread callers on any thread get their runnable executed
     * on the main thread.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper());

    // lazy delegate postpones dependency initialization until first use
    private Lazy<IUpgradeHelper> upgradeHelper = KoinJavaComponent.inject(IUpgradeHelper.class);

    /**
     * Returns null before initFromApp has registered a context, and also while init is still
     * running.
     */
    public static IAndroidAppContext getInstance() {
        return instance;
    }

    /**
     * Synchronized so concurrent calls cannot build two contexts. When setInstance rejects the new
     * context, it is never initialized and the current value of instance is returned.
     */
    public static synchronized IAndroidAppContext initFromApp(Application app) {
        Context appctx = app.getApplicationContext();

        // The static logger flags are read from resources before the context is built, so every
        // log line from init follows them.
        AndroidLogger.isViewTraceEnabled = appctx.getResources().getBoolean(R.bool.logHugeViewTraces);
        AndroidLogger.printTagToMessage = appctx.getResources().getBoolean(R.bool.logPrintTagToMessage);

        AndroidAppContext ctx = new AndroidAppContext();
        // Koin is started before init because init and the services it starts reach Koin-injected
        // lazies such as the web server client.
        bootstrap = new BootstrapAndroid(ctx);
        bootstrap.initKoin();
        if (AppContext.setInstance(ctx, false)) {
            // on first run create notification channels
            NotificationUtil nu = NotificationUtil.instance;
            nu.createNotificationChannel(appctx, NOTIFY_CHANNEL_DEFAULT, "Signage", NotificationUtil.NotificationLevel.IMPORTANCE_DEFAULT);
            nu.createNotificationChannel(appctx, NOTIFY_CHANNEL_WARN, "Signage Warning", NotificationUtil.NotificationLevel.IMPORTANCE_WARN);

            // init runs before instance is assigned, so code reached from init must not rely on
            // getInstance returning this context.
            ctx.init(app, appctx);
            instance = ctx;
        } else {
            AppContext.logger().warn(AndroidAppContext.class, "already initialized, not supposed to be called here", new Exception("call stack trace:"));
        }
        return instance;
    }

    /**
     * API level of Android O, compared in isSdk26Plus.
     */
    private static final int ANDROID_O_SDK_VERSION = 26;
    /**
     * Reflective handle cached by startService on first use and shared by all later calls.
     */
    static Method startForegroundService;

    @Override
    public void enableDevice360() {
        // Uses the bootstrap saved by initFromApp, so it cannot be called before that.
        bootstrap.loadDevice360Modules();
    }

    @SuppressLint("WorldWriteableFiles")
    @SuppressWarnings("UnusedDeclaration")
    public void init(Application app, Context ctx) {
        this.context = ctx;

        app.registerActivityLifecycleCallbacks(activityState);

        // Android names a child process "package:suffix". For example, "com.evbetia.player:svc"
        // gives shortProcName "svc" and isMainProcess false, while "com.evbetia.player" gives
        // "Main" and true. The "unknown" fallback has no colon, so a missing process entry counts
        // as the main process.
        ActivityManager.RunningAppProcessInfo procInfo = getProcessInfo();
        String procName = procInfo != null ? procInfo.processName : "unknown";
        int separatorIndex = procName.lastIndexOf(':');
        String shortProcName = separatorIndex >= 0 ? procName.substring(separatorIndex + 1) : "Main";
        this.isMainProcess = separatorIndex < 0; //the rest are child processes
        this.hdmiStateProvider = new AndroidHdmiStateProvider(ctx);
        this.hdmiStateProvider.register();
        imageProcessor = new AndroidImageProcessor();
        this.appRuntimeProperties = new AppRuntimeProperty(
                new AndroidPropertyStore(ctx, "novi.runtime")
        );
        //prepare player process preferences
        AndroidPropertyStore playerPreferences = createPropertyStore("player_runtime");
        //prepare local user profile properties
        this.userProfileProperties = createPropertyStore(".user.ini");
        //prepare application preferences with defaults from settings.xml
        String spName = getSharedPreferencesName(ctx);
        this.appPreferences = new AndroidPropertyStore(ctx, spName);
        // With readAgain false, the settings.xml defaults are written only if defaults have not
        // been applied before, so user changes are kept.
        PreferenceManager.setDefaultValues(ctx, R.xml.settings, false);

        // envConf reads through appPreferences, and the shared store reads through envConf, so
        // these three must be built in this order.
        AndroidEnvConf envConf = new AndroidEnvConf(this, this.appPreferences);

        this.sharedStore = new SharedStore(envConf);
        serverUrl = null;

        envConf.loadDefault(ctx);

        // Fallback chain: external files dir, then internal files dir, then app-private downloads
        // dir, then the current directory. Only the last candidate is checked for write access,
        // and if it fails init aborts with a RuntimeException.
        File homeDir = ctx.getExternalFilesDir(null);
        if (homeDir == null) {
            logWarning("No external directory, using default");
            homeDir = ctx.getFilesDir();
            if (homeDir == null) {
                logError("No default directory, using downloads dir");
                homeDir = ctx.getDir(Environment.DIRECTORY_DOWNLOADS, Context.MODE_WORLD_READABLE | Context.MODE_WORLD_WRITEABLE);
                if (homeDir == null) {
                    logWarning("no writeable directory in common locations, trying '.'");
                    homeDir = new File(".");
                    if (!homeDir.canWrite()) {
                        throw new RuntimeException("can't create writeable directory");
                    }
                }
            }
        }
        File playerHomeDir = new File(homeDir, "SignagePlayer");
        // The result is ignored, so an already existing directory is fine.
        playerHomeDir.mkdirs();

        //now we can use fileLogger
        logger = new ComposedLogger(
                logger,
                createFileLogger(
                        playerHomeDir,
                        sharedStore,
                        !isMainProcess,
                        isMainProcess ? null : shortProcName.toLowerCase()));

        // Runs after the file logger is in place, so configuration messages also reach the log
        // file.
        initConf(sharedStore, playerPreferences, envConf);

        RootShellHelper.initRootPermissions(this);

        if (isReportingEnabled()) {
            getMonitorReportUrl();
            getMediaReportUrl();
        }

        try {
            // A .nomedia file tells Android's media scanner to skip the folder. Failure is only
            // logged.
            new File(playerHomeDir, ".nomedia").createNewFile();
        } catch (Exception ex) {
            logWarning("can't create .nomedia in storage");
        }

        // Sets storageDirectory, which getCacheDirectory uses for the external cache location.
        initStorage(playerHomeDir);
        AndroidPlayerInfo playerInfo = new AndroidPlayerInfo();
        playerInfo.init(this, ctx);
        initInfo(playerInfo, isMainProcess, shortProcName);
        //video modes depend on player info, so update after initInfo
        updateVideoTransitionMode();
        this.sharedStore.convertRollingTextObsoleteSetting();

        // Services and the web server start last, after configuration, player info and video modes
        // are ready.
        initServices();

        initWebServerIfNeed();
    }

    public AndroidPropertyStore createPropertyStore(String name) {
        // Each name gets its own private preferences file, for example "player_runtime" or
        // ".user.ini" from init.
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return new AndroidPropertyStore(sp);
    }

    @Override
    public File getCacheDirectory() {
        // An unset cacheLocation falls back to the external location under storageDirectory.
        return getCacheDirectory(sharedStore.getEnvConf().getString("cacheLocation", CACHE_LOCATION_EXTERNAL));
    }

    public File getCacheDirectory(String loc) {
        // Example: "_internal_" gives filesDir/cache, "_external_" gives storageDirectory/cache,
        // and "/mnt/usb" gives "/mnt/usb/cache".
        if (CACHE_LOCATION_EXTERNAL.equals(loc)) {
            return new File(this.storageDirectory, "cache");
        } else if (CACHE_LOCATION_INTERNAL.equals(loc)) {
            return new File(this.context.getFilesDir(), "cache");
        }
        return new File(loc + File.separator + "cache");
    }

    public static String getSharedPreferencesName(Context context) {
        // Matches the default name Android's PreferenceManager uses, so appPreferences and
        // setDefaultValues work on the same file.
        return context.getPackageName() + "_preferences";
    }

    @Override
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public void updateVideoTransitionMode() {
        // The presentation mode is first derived from the hardware. A stored value that is empty
        // or "AUTO" uses that derived mode and persists nothing. An unparsable value such as "FOO"
        // logs an error, takes the derived mode and overwrites the setting with it. A valid stored
        // mode also replaces videoPresentationMode.
        if (this.isMainProcess()) { //this is performed by main process only
            initVideoPresentationMode();
            videoTransitionMode = null;
            String storedModeString = null;
            try {
                storedModeString = sharedStore.getEnvConf().getString("videoTransitionsMode", null);
                if (StringUtils.isEmpty(storedModeString)) {
                    storedModeString = "AUTO";
                }
                if (!storedModeString.equals("AUTO")) {
                    videoTransitionMode = VideoTransitionMode.valueOf(storedModeString);
                }
            } catch (Exception e) {
                logError("initTransitionMode: error parsing VideoTransitionMode from " + storedModeString);
                //mode will be reinitialized next
            }
            if (videoTransitionMode == null) {
                videoTransitionMode = videoPresentationMode;
                logDebug("initTransitionMode: initialized to " + videoTransitionMode);
                if (!"AUTO".equals(storedModeString)) {
                    //store initialized transition mode
                    sharedStore.getEnvConf().getPreferences()
                            .putString("videoTransitionsMode", videoTransitionMode.toString());
                }
            } else {
                videoPresentationMode = videoTransitionMode;
                logDebug("initTransitionMode: using stored transition mode " + videoTransitionMode);
            }

            // The loop mode is recomputed whenever the transition mode is, in the main process.
            updateVideoLoopMode();
        } else {
            // Non-main processes get OFF here and never consult the stored setting.
            this.videoTransitionMode = VideoTransitionMode.OFF;
        }
    }

    @Override
    public String getOnboardingServerUrl() {
        String url = super.getOnboardingServerUrl();
        return shouldDowngradeOnboardingTls() ? downgradeHttps(url) : url;
    }

    private boolean shouldDowngradeOnboardingTls() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && (getEnvConf().getProfileConf().envProfile == EnvProfileConf.EnvProfile.TEST
                || getEnvConf().getProfileConf().envProfile == EnvProfileConf.EnvProfile.DEV
                || getEnvConf().getProfileConf().envProfile == EnvProfileConf.EnvProfile.DEV_JP);
    }

    private String downgradeHttps(String url) {
        if (url != null && url.startsWith("https://")) {
            return "http://" + url.substring("https://".length());
        } else {
            return url;
        }
    }

    /**
     * A GL renderer of "unknown" gives OFF. A known renderer on more than one CPU gives
     * PERFORMANCE, unless isPhilips reports true, and every other case gives HIGH_COMPATIBILITY.
     */
    private void initVideoPresentationMode() {
        // first we should check if selected video presentation mode is supported.
        if (this.isMainProcess()) { //this is performed by main process only

            IPlayerInfo playerInfo = this.getPlayerInfo();
            if (this.isMainProcess()) {


                if (!"unknown".equals(playerInfo.getGlInfo().getGlRenderer())) {
                    boolean philips = AndroidDeviceUtilsKt.isPhilips();
                    if (playerInfo.getCpuCount() > 1 && !philips) {
                        logTrace("initVideoMode : pbuffer is suported, multicore, setting performance mode");
                        videoPresentationMode = VideoTransitionMode.PERFORMANCE;
                    } else {
                        logTrace("initVideoMode : single core, setting compatibility mode");
                        videoPresentationMode = VideoTransitionMode.HIGH_COMPATIBILITY;
                    }

                } else {
                    logTrace("initVideoMode : pbuffer is not supported, setting transitions off");
                    videoPresentationMode = VideoTransitionMode.OFF;

                }
            } else {
                videoPresentationMode = VideoTransitionMode.OFF;
            }
        }
    }

    @Override
    public VideoLoopMode getVideoLoopMode() {
        return this.videoLoopMode;
    }

    @Override
    public void updateVideoLoopMode() {
        // Same resolution as the transition mode: empty becomes "AUTO" and nothing is persisted.
        // An unparsable value is replaced by the default, and the default is written back. The
        // default is RELOAD_COMPATIBLE on ChromeOS and REWIND elsewhere.
        videoLoopMode = null;
        String storedModeString = null;
        try {
            storedModeString = sharedStore.getEnvConf().getString("videoLoopMode", null);
            if (StringUtils.isEmpty(storedModeString)) {
                storedModeString = "AUTO";
            }
            if (!storedModeString.equals("AUTO")) {
                videoLoopMode = VideoLoopMode.valueOf(storedModeString);
            }
        } catch (Exception e) {
            logError("updateVideoLoopMode: error parsing VideoLoopMode from " + storedModeString);
            //mode will be reinitialized next
        }
        if (videoLoopMode == null) {
            videoLoopMode = OsUtil.isChromeOS() ? VideoLoopMode.RELOAD_COMPATIBLE : VideoLoopMode.REWIND;
            logDebug("updateVideoLoopMode: initialized to " + videoLoopMode);
            if (!"AUTO".equals(storedModeString)) {
                //store initialized loop mode
                sharedStore.getEnvConf().getPreferences()
                        .putString("videoLoopMode", videoLoopMode.toString());
            }
        } else {
            logDebug("updateVideoLoopMode: using stored loop mode " + videoLoopMode);
        }
    }

    /**
     * Finds this process by matching its pid against the running app processes, and returns null
     * if none matches.
     */
    private ActivityManager.RunningAppProcessInfo getProcessInfo() {
        ActivityManager am = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo aProcess : am.getRunningAppProcesses()) {
            if (aProcess.pid == myPid) {
                return aProcess;
            }
        }
        return null;
    }

    @Override
    public AppRuntimeProperty getAppRuntimeProperties() {
        return this.appRuntimeProperties;
    }

    @Override
    public ILogger getLogger() {
        return logger;
    }

    public static void setExactAlarm(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent pendingIntent) {
        // Passes a null intent, so the log shows "<no-intent>" for the extras.
        setExactAlarm(alarmManager, type, triggerAtMillis, pendingIntent, null);
    }

    @SuppressLint({"ScheduleExactAlarm", "MissingPermission"})
    public static void setExactAlarm(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent pendingIntent, Intent intent) {
        // The delay is measured against the clock the alarm type uses. Example:
        // ELAPSED_REALTIME_WAKEUP with trigger 120000 at elapsed 100000 logs "in 20000ms". Below
        // Android S exact alarms need no permission check. The intent is used only to log its
        // extras.
        boolean useElapsedClock = (type == AlarmManager.ELAPSED_REALTIME || type == AlarmManager.ELAPSED_REALTIME_WAKEUP);
        boolean canScheduleExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms();
        long nowTimeMillis = useElapsedClock ? SystemClock.elapsedRealtime() : System.currentTimeMillis();
        long delayMillis = triggerAtMillis - nowTimeMillis;
        String alarmExtras = extractExtras(intent);

        AppContext.logger().info(AndroidAppContext.class,
                "Scheduling exact alarm at " + triggerAtMillis
                        + " (in " + delayMillis + "ms)"
                        + " with extras=" + alarmExtras
                        + "; canScheduleExact=" + canScheduleExact
        );

        if (canScheduleExact) {
            try {
                scheduleAlarm(alarmManager, type, triggerAtMillis, pendingIntent, true);
                AppContext.logger().debug(AndroidAppContext.class, "Exact alarm scheduled type=" + type + " triggerAtMillis=" + triggerAtMillis);
                return;
            } catch (SecurityException ex) {
                AppContext.logger().warn(AndroidAppContext.class, "Exact alarm rejected, falling back to inexact scheduling", ex);
                // Fall through to inexact path below.
            }
        } else {
            AppContext.logger().info(AndroidAppContext.class,
                    "Exact alarms not permitted on this device/app (API " + Build.VERSION.SDK_INT + "); using inexact alarm");
        }

        scheduleAlarm(alarmManager, type, triggerAtMillis, pendingIntent, false);
        AppContext.logger().debug(AndroidAppContext.class, "Inexact alarm scheduled type=" + type + " triggerAtMillis=" + triggerAtMillis);
    }

    private static void scheduleAlarm(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent pendingIntent, boolean exactMode) {
        if (exactMode) {
            // Both variants use the AllowWhileIdle calls, so the alarm can also fire while the
            // device idles.
            alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, pendingIntent);
        } else {
            alarmManager.setAndAllowWhileIdle(type, triggerAtMillis, pendingIntent);
        }
    }

    private static String extractExtras(Intent intent) {
        if (intent == null) {
            return "<no-intent>";
        }
        // Missing and empty extras both log as "<no-extras>", so a log line never prints an empty
        // bundle.
        if (intent.getExtras() == null || intent.getExtras().isEmpty()) {
            return "<no-extras>";
        }
        return intent.getExtras().toString();
    }

    public static Notification buildNotification(Context context, int imageId,
                                                 String title, String message, boolean forced) {
        // Built without auto-cancel, unlike displayNotification, so tapping it does not dismiss
        // it.
        return NotificationUtil.instance.createNotification(
                context,
                forced ? NOTIFY_CHANNEL_WARN : NOTIFY_CHANNEL_DEFAULT,
                imageId,
                title, message,
                NotificationUtil.AutoCancel.NO_AUTO_CANCEL
        );
    }

    @Override
    public void displayNotification(String tag, int id, int imageId, String title, String message, boolean forced) {
        try {
            // Posting again with the same tag and id replaces the earlier notification. Any
            // Throwable is logged instead of being passed to the caller.
            Notification notification = NotificationUtil.instance.createNotification(
                    context,
                    forced ? NOTIFY_CHANNEL_WARN : NOTIFY_CHANNEL_DEFAULT,
                    imageId,
                    title, message,
                    NotificationUtil.AutoCancel.AUTO_CANCEL
            );

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(tag, id, notification);
        } catch (Throwable t) {
            this.getLogger().error(this, "failed to display notification [" + title + "] " + message, t);
        }
    }

    @Override
    public IApplicationServices getApplicationServices() {
        return this.appServices;
    }

    public WifiManager getWifiManager() {
        // Returns null when the system service lookup throws SecurityException, so callers must
        // check for null.
        try {
            return (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        } catch (SecurityException ex) {
            logger.error(this, "getWifiManager: security exception", ex);
            return null;
        }
    }

    public TelephonyManager getTelephonyManager() {
        return (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
    }


    @Override
    public int[] getEnvSeed() {
        return this.envSeed;
    }

    @Override
    public void keepScreenOn(boolean enable) {
        logger.debug(this, "keepScreenOn: " + enable);
        // Acts only when the requested state differs from the current one. Repeated enable calls
        // therefore never register the receiver twice, and disable without a prior enable does
        // nothing.
        if ((this.screenOffPreventer != null) != enable) {
            if (enable) {
                this.screenOffPreventer = new ScreenOffPreventer();
                this.screenOffPreventer.enable(context);
            } else {
                this.screenOffPreventer.disable(context);
                this.screenOffPreventer = null;
            }
        }
    }

    @Override
    public boolean enableLogRecording(boolean enable, boolean force) {
        // Returns the state before the call, not the new one. force re-persists the flag and
        // restarts or stops recording even when the state is unchanged. Example: recording on,
        // enableLogRecording(true, false) changes nothing and returns true.
        boolean isEnabled = this.sharedStore.isLogRecorderEnabled();
        if (isEnabled != enable || force) {
            sharedStore.getEnvConf().getPreferences().putBoolean("recordLogsEnabled", enable);
            if (enable) {
                this.getApplicationServices().getLogRecorder().startRecord(context, "startlog");
            } else {
                this.getApplicationServices().getLogRecorder().stopRecord(context, true);
            }
        }
        return isEnabled;
    }

    @Override
    public boolean enableRestartKeepAlive(boolean enable, boolean force) {
        // Same pattern as enableLogRecording, applied to the guard monitor service and the
        // restartKeepAlive flag.
        boolean isEnabled = this.sharedStore.isRestartKeepAlive();
        if (isEnabled != enable || force) {
            sharedStore.getEnvConf().getPreferences().putBoolean("restartKeepAlive", enable);
            if (enable) {
                this.getApplicationServices().getGuardMonitor().guardMonitorStartService(context);
            } else {
                this.getApplicationServices().getGuardMonitor().guardMonitorStopService(context);
            }
        }
        return isEnabled;
    }

    @Override
    public boolean enableManageConsole(boolean enable, boolean force) {
        // Same pattern as enableLogRecording, applied to the manage console and the
        // manageConsoleEnable flag.
        boolean isEnabled = this.sharedStore.isManageConsoleEnabled();
        if (isEnabled != enable || force) {
            sharedStore.getEnvConf().getPreferences().putBoolean("manageConsoleEnable", enable);
            if (enable) {
                this.getApplicationServices().getManageConsole().start(context, true, true);
            } else {
                this.getApplicationServices().getManageConsole().stop(context, true);
            }
        }
        return isEnabled;
    }

    @Override
    public VideoTransitionMode getVideoTransitionMode() {
        return videoTransitionMode;
    }

    @Override
    public VideoTransitionMode getVideoPresentationMode() {
        return videoPresentationMode;
    }

    public Context getContext() {
        return this.context;
    }

    @Override
    public Context getUiContext(Context context) {
        // A non-activity context is swapped for the most recent activity when one exists, and
        // otherwise returned unchanged.
        if (!(context instanceof Activity)) {
            Activity act = getRecentActivity();
            return act != null ? act : context;
        }
        return context;
    }

    @Override
    public Activity getRecentActivity() {
        return activityState.getRecentActivity();
    }

    @Override
    public String getConfBin(int index) {
        // The index must be within R.array.confBin; an out-of-range index throws
        // ArrayIndexOutOfBoundsException.
        return getContext().getResources().getStringArray(R.array.confBin)[index];
    }

    @Override
    public long getAvailableSpace(File dir) {
        StatFs stat = new StatFs(dir.getAbsolutePath());
        // The casts make the product a long. Example: 4096-byte blocks times 1,000,000 blocks is
        // 4,096,000,000, which would overflow an int.
        return (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
    }

    @Override
    public void printMemoryInfo(StringBuilder sb) {
        AndroidDebugUtil.printMemoryInfo(sb);
    }

    @Override
    public IPlayerApiServiceClient getPlayerApi() {
        return PlayerApiService.getRuntimeClient(this.context.getApplicationContext());
    }

    @Override
    public IMediaProcessor getMediaPreprocessor() {
        return mediaPreprocessor;
    }

    @Override
    public SharedStore getSharedStore() {
        // Other processes may write these preferences, so non-main processes reload them on every
        // call to see current values.
        if (!isMainProcess) { //reload preferences when this is not a main but an extra process
            appPreferences.reload();
        }
        return super.getSharedStore();
    }

    @Override
    public void runOnUIThread(final Runnable r) {
        uiHandler.post(r);
    }

    @Override
    public void runOnUIThread(final Runnable r, int delay) {
        // The delay is in milliseconds and the runnable runs later on the main thread.
        uiHandler.postDelayed(r, delay);
    }

    @Override
    public IPropertyStore getUserProfileProperties() {
        return this.userProfileProperties;
    }

    @Override
    public InputStream getResource(String s) throws IOException {
        // The path is relative to the assets root, and a missing asset throws IOException.
        return this.context.getAssets().open(s);
    }

    @Override
    public HdmiState getHdmiState() {
        return this.hdmiStateProvider.getCurrentHdmiState();
    }

    public IView getCurrentScreenView() {
        // Reads the volatile field once, so the null checks and the use all see the same activity.
        // Returns null when there is no player activity or no current presenter.
        ViewerActivity currPlayer = this.currentPlayer;
        final ModelPresenterBase mp = currPlayer != null ? currPlayer.getCurrentPlayerPresenter() : null;
        return mp != null ? mp.getView() : null;
    }

    @Override
    public void displaySystemMessage(IView view, String text, int color) {
        // The message is shown when notifications are enabled, or when no player screen is being
        // displayed.
        if (this.sharedStore.isNotifyOn() || getCurrentScreenView() == null) {
            Platform.UI.showScreenNotification(view, text, color);
        }
    }

    @Override
    public void displayMessage(Context context, String text, int color) {
        if (this.sharedStore.isNotifyOn() || getCurrentScreenView() == null) {
            PlatformUIImpl.showScreenNotification(this, context, text, color);
        }
    }

    @Override
    public void setPlayerActivity(ViewerActivity act) {
        this.currentPlayer = act;
    }

    public Activity getCurrentPlayer() {
        return this.currentPlayer;
    }

    private void initUpgradeService() {
        // "off" shuts the checker down. "latest", or any version other than the installed one,
        // reports unsupported devices and schedules the checker 60 s later and then every hour. An
        // executor that is still running is left as it is. A version equal to the installed one
        // neither starts nor stops the checker.
        String updateVersion = this.sharedStore.getUpgradeVersion();
        if (!"off".equals(updateVersion)) {
            if ("latest".equals(updateVersion) || !AndroidUtil.getApplicationVersion(context).equals(updateVersion)) {
                this.upgradeHelper.getValue().notifyIfUnsupported(this);

                if (this.upgradeExecutorService == null || this.upgradeExecutorService.isShutdown()) {
                    UpgradeChecker strictUpdater = new UpgradeChecker(this);
                    this.upgradeExecutorService = updateManager.createSingleThreadExecutor("upgrade-checker", Thread.MIN_PRIORITY);
                    this.upgradeExecutorService.scheduleWithFixedDelay(strictUpdater, 1 * 60, 60 * 60, TimeUnit.SECONDS);
                    this.logger.debug(this, "upgrade checker scheduled");
                }
            } else {
                this.logger.debug(this, "upgrade strict version is the same, skip checker start");
            }
        } else {
            this.shutdownUpgradeService();
        }
    }

    private void shutdownUpgradeService() {
        // Does nothing when no executor was ever created or it is already shut down.
        if (this.upgradeExecutorService != null) {
            if (!this.upgradeExecutorService.isShutdown()) {
                updateManager.shutdownExecutor(this.upgradeExecutorService, 0);
            }
        }
    }

    @Override
    public synchronized void initScreenServices() {
        super.initScreenServices();
        this.initUpgradeService();
    }

    @Override
    public synchronized void destroyScreenServices() {
        super.destroyScreenServices();
        this.shutdownUpgradeService();
    }

    public static boolean isSdk26Plus() {
        if (Build.VERSION.SDK_INT >= ANDROID_O_SDK_VERSION) {
            return true;
        }
        return false;
    }

    public static void startService(Context context, Intent serviceIntent) {
        startService(context, serviceIntent, true);
    }

    public static void startService(Context context, Intent serviceIntent, boolean requiredForegroundService) {
        // On API 26+, when a foreground service is requested, startForegroundService is invoked
        // through the cached reflective Method. A failed lookup logs and returns without starting
        // anything. Otherwise plain startService is used.
        if (AndroidAppContext.isSdk26Plus() && requiredForegroundService) {
            // startForegroundService is looked up by reflection and cached
            if (startForegroundService == null) {
                try {
                    startForegroundService = Context.class
                            .getMethod("startForegroundService", Intent.class);
                } catch (Exception e) {
                    AppContext.logger().error(AndroidAppContext.class,
                            "no startForegroundService to start "
                                    + serviceIntent, e);
                    return;
                }
            }
            try {
                startForegroundService.invoke(context, serviceIntent);
            } catch (Exception e) {
                AppContext.logger().error(AndroidAppContext.class,
                        "startForegroundService has failed for "
                                + serviceIntent, e);
            }
        } else {
            context.startService(serviceIntent);
        }
    }

    public void initWebServerIfNeed() {
        // The web server starts at launch only when webServerDefaultEnabled is set. The port falls
        // back to the shared store's web server port, and the TLS flag and keystore password come
        // from preference keys in resources.
        if (appPreferences.getBoolean("webServerDefaultEnabled", false)) {
            Integer port = appPreferences.getInt("webServerDefaultPort", getSharedStore().getPrefWebServerPort());
            WebServerParams params = new WebServerParams(port);
            params.setUseTls(appPreferences.getBoolean(context.getString(R.string.pref_web_server_use_tls_key), false));
            params.setKeystorePassword(appPreferences.getString(context.getString(R.string.pref_web_server_tls_keystore_password_key)));
            webServerServiceClient.getValue().startWebServerService(context, params);
        }
    }

    @Override
    public ISoundService getSoundService() {
        return soundService;
    }

    @Override
    public IImageProcessor getImageProcessor() {
        return imageProcessor;
    }

    @Override
    public void onScreenChanged() {
        displaySystemMessage(this.getCurrentScreenView(), "Screen was changed remotely", 0xFFFB9101);

        final Intent intent = new Intent(context, ViewerActivity.class);
        intent.setAction(START_PLAY_SCREEN_ACTION);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        );
        context.startActivity(intent);
    }

    @Override
    public void onEmptyScreenReceived() {
        if (this.activityState.getRecentActivity() instanceof ViewerActivity) {
            CharSequence text = "Screen was removed remotely";
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
            this.activityState.getRecentActivity().finish();

            final Intent intent = new Intent(context, EntryActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            );
            context.startActivity(intent);
        }

    }

    @Override
    public String getAndroidId() {
        return  Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
        );
    }

    public static int immutableUpdateCurrentFlags() {
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching pending intent. API 31+ requires
        // either the mutable or the immutable flag, and this sets the immutable one.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    /**
     * While registered, it answers a screen-off broadcast, when keepScreenOn is configured, by
     * acquiring a dim wake lock that wakes the screen. screenOnRequested blocks further requests
     * until SCREEN_ON arrives, which releases the lock.
     */
    public static class ScreenOffPreventer extends BroadcastReceiver {
        PowerManager.WakeLock wakeLock = null;
        /**
         * True from a wake request until the next SCREEN_ON broadcast.
         */
        boolean screenOnRequested = false;

        @Override
        @SuppressLint({"Wakelock", "WakelockTimeout"})
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                AppContext.logger().trace(this, "received ACTION_SCREEN_OFF");
                if (AppContext.getInstance().getSharedStore().keepScreenOn()) { //if keep screen on is disabled - do nothing
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    // Wakes the screen only if it is still off and no request is already pending.
                    if (!this.screenOnRequested && !pm.isScreenOn()) {
                        AppContext.logger().debug(this, "requesting screen on");
                        this.screenOnRequested = true;
                        // Any earlier lock is dropped first, so at most one wake lock is held.
                        releaseLock();
                        this.wakeLock = pm.newWakeLock(
                                PowerManager.SCREEN_DIM_WAKE_LOCK |
                                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                        PowerManager.ON_AFTER_RELEASE, "signage:Player");
                        // Not reference-counted, so a single release in releaseLock frees it.
                        this.wakeLock.setReferenceCounted(false);
                        this.wakeLock.acquire();
                        if (AppContext.getInstance().getSharedStore().isAutoStart()) {
                            AppContext.logger().debug(this, "requesting screen on completed, starting player");
                            // With auto start enabled, the player is also requested to start once
                            // the screen wakes.
                            App.requestFastStart(context, 10);
                        }
                    } else {
                        if (AppContext.logger().isTrace(this)) {
                            if (!pm.isScreenOn()) {
                                AppContext.logger().trace(this, "screen is off, skip wake up");
                            } else {
                                AppContext.logger().trace(this, "screen on already requested");
                            }
                        }
                    }
                } else {
                    if (AppContext.logger().isTrace(this)) {
                        AppContext.logger().trace(this, "ACTION_SCREEN_OFF: keepScreenOn is disabled by configuration");
                    }
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                AppContext.logger().trace(this, "received ACTION_SCREEN_ON");
                // The screen is on, so the lock is no longer needed. ON_AFTER_RELEASE keeps the
                // display lit briefly after the release.
                this.releaseLock();
                if (this.screenOnRequested) {
                    this.screenOnRequested = false;
                    AppContext.logger().debug(this, "screen on request completed");
                }
            }
        }

        /**
         * Safe to call repeatedly: it releases only a held lock and then clears the reference.
         */
        public void releaseLock() {
            if (this.wakeLock != null) {
                if (this.wakeLock.isHeld()) {
                    this.wakeLock.release();
                }
                this.wakeLock = null;
            }
        }

        /**
         * Registers this instance for both screen broadcasts, and must be paired with disable on
         * the same context.
         */
        public void enable(Context context) {
            this.releaseLock();
            IntentFilter screenStateFilter = new IntentFilter();
            screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
            context.registerReceiver(this, screenStateFilter);
        }

        public void disable(Context context) {
            this.releaseLock();
            IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; keepScreenOn pairs every disable with an earlier enable.
            context.unregisterReceiver(this);
        }
    }
}
