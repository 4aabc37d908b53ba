/*
 * Starts and supervises the player application process. onCreate publishes the instance in a
 * static field, sets up the platform and app context, and registers itself for activity lifecycle
 * callbacks. It also sends a launch analytics event, starts crash reporting and begins an
 * asynchronous Remote Config fetch, whose completion enables device-360 and the device pulling
 * service. In the main process, further setup is posted to the main looper: screen-on, log
 * recording, the guard monitor, and a 15 second fallback that starts an activity if none has
 * started. A started-activity counter switches status updates on and off, and static helpers build
 * the restart intent and schedule or cancel its alarm.
 */
package com.evbetia.player.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.evbetia.player.BuildConfig;
import com.evbetia.player.R;
import com.evbetia.player.app.analytics.AnalyticsEntryPoint;
import com.evbetia.player.app.analytics.Crashlytics;
import com.evbetia.player.app.analytics.EventParamValue;
import com.evbetia.player.app.analytics.EventType;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.service.device.IDevicePullingService;
import com.evbetia.player.app.service.device.VoidDeviceService;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.platform.PlatformImpl;

import dagger.hilt.android.EntryPointAccessors;
import dagger.hilt.android.HiltAndroidApp;

import de.akquinet.android.androlog.Log;

import java.util.Collections;

import org.koin.java.KoinJavaComponent;

/**
 * With this annotation Hilt's Hilt_App sits between App and LifecycleAwareApp, so the super calls
 * in the lifecycle callbacks below reach LifecycleAwareApp's handlers.
 */
@HiltAndroidApp(LifecycleAwareApp.class)
public class App extends Hilt_App {
    public static final String NAME = "SignagePlayer";
    /**
     * getRestartIntent and requestStartAlarm share this request code; with the same code and the
     * same target activity their PendingIntents match, which lets cancelStartAlarm cancel an alarm
     * set by requestStartAlarm.
     */
    private static final int REQUEST_ID_RESTART = 12;

    /**
     * Set at the start of onCreate and cleared in onTerminate; getContext and requestFastStart
     * dereference it, so calling them outside that window throws NullPointerException.
     */
    private static App app;

    private IAndroidAppContext appContext;
    /**
     * Number of started activities in the main process, never below zero; its 0-to-1 and 1-to-0
     * transitions start and stop status updates, and the fallback start checks it for zero.
     */
    private int startedActivities = 0;

    public static Context getContext() {
        return app.getApplicationContext();
    }

    @Override
    public void onCreate() {
        // Assigned before super.onCreate so the static accessors already work for anything the
        // superclass setup reaches.
        app = this;

        super.onCreate();

        // Platform.init runs before AndroidAppContext.initFromApp builds the app context from this
        // application.
        Platform.init(new PlatformImpl());
        appContext = AndroidAppContext.initFromApp(this);
        // Registering this object routes every activity start and stop in the process to
        // onActivityStarted and onActivityStopped.
        registerActivityLifecycleCallbacks(this);

        final ILogger log = appContext.getLogger();
        final SharedStore settings = AppContext.sharedStore();
        // StrictMode is installed only when the shared store's debug flag is set; the VM policy
        // logs each detected violation instead of ending the process.
        if (settings.isDebug()) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .detectCustomSlowCalls()
                    .penaltyLog()
                    .permitAll()
                    .build()
            );

            StrictMode.setVmPolicy(new StrictMode.VmPolicy .Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
        }

        // app launch analytics event
        EntryPointAccessors
                .fromApplication(this, AnalyticsEntryPoint.class)
                .analyticsManager()
                .sendCustomEvent(EventType.NS_APP_LAUNCH, EventParamValue.NS_NONE.name(), Collections.emptyMap())
        ;

        // crash reports as the settings say
        KoinJavaComponent.<Crashlytics>get(Crashlytics.class).init();

        // download latest remote configuration settings
        initRemoteConfig();

        // One summary line per process start: process label, main-process flag, version with brand
        // and distribution type, application label, and debug or release mode.
        log.info(this, "==== App.onCreate"
                + ": " + appContext.getProcessLabel()
                + ", isMainProcess: " + appContext.isMainProcess()
                + ", '" + String.format("version: %s %s-%s", BuildConfig.VERSION_NAME, BuildConfig.FLAVOR_brand, BuildConfig.FLAVOR_distType)
                + ", '" + this.getPackageManager().getApplicationLabel(this.getApplicationInfo()) + "'"
                + ", " + (settings.isDebug() ? "debug" : "release")
        );

        // Only the main process runs the deferred setup; posting it to the main looper runs it
        // after onCreate returns and the current main-thread message has finished.
        if (appContext.isMainProcess()) {
            // deferred init on main thread
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(this::deferredMainCreate);
        }
    }

    /**
     * Applies stored settings that onCreate leaves for later: keep-screen-on, log recording under
     * the name app, and starting or stopping the guard monitor service.
     */
    private void deferredMainCreate() {
        final ILogger logger = appContext.getLogger();
        logger.debug(this, "onCreate->deferredMainCreate");

        final SharedStore store = appContext.getSharedStore();
        if (store.keepScreenOn()) {
            logger.debug(this, "keepScreenOn is enabled");
            AppContext.getInstance().keepScreenOn(true);
        }

        final Context ctx = getApplicationContext();
        if (store.isLogRecorderEnabled()) {
            logger.debug(this, "log recording is enabled");
            appContext.getApplicationServices().getLogRecorder().startRecord(ctx, "app");
        }
        else {
            logger.debug(this, "log recording is disabled");
        }

        // GuardianMonitor init
        if (store.isRestartKeepAlive()) {
            logger.debug(this, "keep alive is enabled");

            appContext.getApplicationServices().getGuardMonitor().guardMonitorStartService(ctx);

            // request to start even if activity start fails for whatever reason
            if (startedActivities == 0 && appContext.getSharedStore().shouldAutoStart()) {
                appContext.getLogger().trace(this, "scheduling ensureActivityStarted in 15 sec");
                final Handler handler = new Handler(Looper.getMainLooper());
                // 15000 ms is 15 seconds. The check is scheduled only when keep-alive and
                // auto-start are both on and no activity had started when this step ran.
                handler.postDelayed(this::ensureActivityStarted, 15000);
            }
        }
        else {
            logger.debug(this, "keep alive is disabled");

            // With keep-alive off, the guard monitor service is stopped explicitly rather than
            // just left unstarted.
            appContext.getApplicationServices().getGuardMonitor().guardMonitorStopService(ctx);
        }
    }

    /**
     * Re-reads the counter because an activity may have started during the 15 second wait. If
     * startActivity throws, requestFastStart(this, 0) marks a fast restart and requests an alarm
     * for the current elapsed time, so the start is retried through AlarmManager.
     */
    private void ensureActivityStarted() {
        if (startedActivities == 0) {
            appContext.getLogger().warn(this, "enforcing activity start on no activity timeout");
            try {
                startActivity(createRestartIntent(this));
            } catch (Exception ex) {
                appContext.getLogger().error(this, "error enforcing activity start, trying alarm", ex);
                App.requestFastStart(this,0);
            }
        } else {
            appContext.getLogger().trace(this, "ensureActivityStarted: skip");
        }
    }

    @Override
    public void onActivityStarted(final Activity activity) {
        super.onActivityStarted(activity);

        // Only the main process counts; in other processes, starts and stops are ignored.
        if (appContext != null && appContext.isMainProcess()) {
            ++startedActivities;
            // Only the 0-to-1 transition starts updates; when a second activity starts they are
            // left running untouched.
            if (startedActivities == 1) {
                startStatusUpdatesIfReady();
            }
        }
    }

    @Override
    public void onActivityStopped(final Activity activity) {
        super.onActivityStopped(activity);

        if (appContext != null && appContext.isMainProcess()) {
            // Clamped at zero so an unmatched stop cannot make the count negative; a stop at 0
            // leaves 0, enters the branch below and asks the service to stop updates again.
            startedActivities = Math.max(0, startedActivities - 1);
            if (startedActivities == 0) {
                final IDevicePullingService service = KoinJavaComponent.get(IDevicePullingService.class);
                service.stopStatusUpdates();
            }
        }
    }

    /**
     * The completion listener runs on success and on failure, so the remote-config flag is set and
     * device-360 setup runs whether or not the fetch worked; on failure, the
     * remote_config_defaults values apply.
     */
    private void initRemoteConfig() {
        // Initialize Firebase
        FirebaseApp.initializeApp(this);

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);  // Set defaults
        remoteConfig.fetchAndActivate()   // Fetch config data
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // getResult is true when fetched values were activated and false when the
                        // active values stayed as they were.
                        boolean updated = task.getResult();
                        Log.d("RemoteConfig", "Fetch and activate succeeded: " + updated);
                    } else {
                        Log.e("RemoteConfig", "Fetch failed");
                    }

                    // config is fetched
                    appContext.setRemoteConfigUpdated(true);

                    initDevice360();
                });

        // minimum fetch interval of 30 minutes
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(BuildConfig.DEBUG ? 0 : (30 * 60))
            .build();
        // BuildConfig.DEBUG is Boolean.parseBoolean(null), which is false, so the minimum fetch
        // interval resolves to 30 * 60 = 1800 seconds.
        remoteConfig.setConfigSettingsAsync(configSettings);
    }

    /**
     * Runs from the Remote Config completion listener, after fetched values are active or the
     * fetch has failed.
     */
    private void initDevice360() {
        appContext.enableDevice360();

        // load and re-request for reload in case wasn't enabled before
        appContext.startDevicePullingService();

        // An activity may have started before the fetch completed, so the 0-to-1 start in
        // onActivityStarted has already run; this call repeats it now that device-360 is enabled.
        if (appContext.isMainProcess() && startedActivities > 0) {
            // if we got activity(s) started, start device-360 updates
            startStatusUpdatesIfReady();
        }
    }

    /**
     * Both the first activity start and device-360 setup go through here; a VoidDeviceService from
     * Koin means device-360 is not active, so nothing starts.
     */
    private void startStatusUpdatesIfReady() {
        final IDevicePullingService service = KoinJavaComponent.get(IDevicePullingService.class);
        if (!(service instanceof VoidDeviceService)) {
            // Device 360 is enabled
            service.startStatusUpdates();
        }
    }

    /**
     * After this, getContext and requestFastStart throw NullPointerException.
     */
    @Override
    public void onTerminate() {
        AppContext.logger().debug(this, "==== App onTerminate =====");

        app = null;
        super.onTerminate();
    }

    /**
     * Logs an error unless the requester is an IAppContext, ILogger or Service, but returns the
     * static instance in every case; that instance is null before onCreate or after onTerminate.
     */
    @Deprecated
    public static App getInstance(Object reqBy) {
        // expected to be called from interface for service
        if (reqBy instanceof IAppContext || reqBy instanceof ILogger || reqBy instanceof Service) {
            // must use as IAppContext
        }
        else {
            AppContext.logger().error(App.class, "App.getInstance should not be called! Wire settings through AppContext implementation.");
        }
        return app;
    }

    /**
     * Determines activity to be started by decided routing logic
     * @return view class to be displayed initially
     */
    public static Class<? extends Activity> getStartupActivity() {
        // A missing shared store, a dismissed start screen or auto-start each route to
        // ViewerActivity; EntryActivity is chosen only when the store exists and both flags are
        // false.
        final SharedStore store = AppContext.sharedStore();
        if (store == null || store.isDismissStartScreen() || store.shouldAutoStart()) {

            return ViewerActivity.class;
        }

        return EntryActivity.class;
    }

    public static PendingIntent getRestartIntent() {
        final Context ctx = App.getContext();

        // Same request code and same intent as requestStartAlarm, so it resolves to the same
        // PendingIntent and can be used to cancel that alarm.
        return PendingIntent.getActivity(ctx, REQUEST_ID_RESTART, createRestartIntent(ctx), AndroidAppContext.immutableUpdateCurrentFlags());
    }

    private static Intent createRestartIntent(Context ctx) {
        final Intent intent = new Intent(ctx, App.getStartupActivity());
        // FLAG_ACTIVITY_NEW_TASK is required because the intent is started from the application
        // context or through an alarm, not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Targets the ELAPSED_REALTIME_WAKEUP clock, which counts time since boot including sleep;
     * solicitedFromNowMs = 5000 targets 5 seconds after this call, and 0 targets now.
     */
    public static void requestStartAlarm(int solicitedFromNowMs) {
        Log.i("App", "requestStartAlarm(" + solicitedFromNowMs + ")");

        final Context ctx = App.getContext();
        final AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);;

        final Intent intent = createRestartIntent(ctx);
        final PendingIntent pi = PendingIntent.getActivity(ctx, REQUEST_ID_RESTART, intent, AndroidAppContext.immutableUpdateCurrentFlags());

        AndroidAppContext.setExactAlarm(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + solicitedFromNowMs, pi, intent);
    }

    public static void cancelStartAlarm() {
        Log.i("App", "cancelStartAlarm()");

        final Context ctx = App.getContext();
        final AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);;

        // The cancel matches only if getStartupActivity still returns the class used when the
        // alarm was set, since the intent's component is part of the match.
        alarmManager.cancel(getRestartIntent());
    }

    public static void requestFastStart(Context ctx, int solicitedFromNowMs) {
        Log.i("App", "requestFastStart(" + solicitedFromNowMs + ")");

        // The fast-restart flag is set on the runtime properties before the alarm is requested.
        app.appContext.getAppRuntimeProperties().setFastRestart();
        requestStartAlarm(solicitedFromNowMs);
    }
}
