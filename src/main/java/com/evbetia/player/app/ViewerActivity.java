/*
 * Runs the screen player inside an activity. onStart builds the screen through createScreen and
 * onStop tears it down through destroyScreen, so a screen exists only between those two callbacks.
 * createScreen needs a non-blank playback screen key; without one it opens the entry activity
 * instead. With a key, it builds a ScreenPlayerModel sized to the real display, adds the
 * presenter's view under rootLayout and starts both. The viewerStarted field prevents a second
 * build, and it is copied into the app runtime properties. Touch and key events go to the helper
 * handlers before normal dispatch.
 */
package com.evbetia.player.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.evbetia.player.app.activity.entry.ExitToEntryLauncher;
import com.evbetia.player.app.activity.viewer.ViewerConfUpdateHandler;
import com.evbetia.player.app.activity.viewer.ViewerGuard;
import com.evbetia.player.app.activity.viewer.ViewerRfIdHandler;
import com.evbetia.player.app.activity.viewer.ViewerTouchHandler;
import com.evbetia.player.app.activity.viewer.ViewerWindowSetup;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.launch.AppLaunchParameters;
import com.evbetia.player.app.launch.ViewerIntentParams;
import com.evbetia.player.app.launch.ViewerStartParams;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.serialevents.SerialEventsManager;
import com.evbetia.player.app.services.guard.client.GuardMonitorServiceClient;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.ScreenPlayerModel;
import com.evbetia.player.platform.PlatformImpl;
import com.evbetia.player.platform.impl.ui.bridge.ContainerViewBridge;
import com.evbetia.player.ui.ScreenPlayerPresenter;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.util.permissions.CameraPermissionRequester;

import org.apache.commons.lang3.StringUtils;
import org.koin.java.KoinJavaComponent;

/**
 * Plays the stored screen full screen: creates the screen model and its presenter, and hands touch, keys,
 * window setup, restarts and the exit to Entry to the helpers in activity/viewer.
 */
public class ViewerActivity extends Activity {

    IAndroidAppContext appContext;
    ObjectLogger logger;
    FrameLayout rootLayout;
    ContainerViewBridge rootView;
    /**
     * Platform view converted from the presenter's view. It is null while no screen is built, and
     * it is passed to the touch handler even then.
     */
    View screenView;
    ScreenPlayerModel screenPlayerModel;
    ScreenPlayerPresenter currentPlayerPresenter;
    ViewerWindowSetup windowSetup;
    ViewerTouchHandler touchHandler;
    ViewerRfIdHandler rfIdHandler;
    ViewerGuard viewerGuard;
    ViewerConfUpdateHandler confUpdateHandler;
    ExitToEntryLauncher exitToEntryLauncher;
    AppLaunchParameters launchParameters;
    /**
     * Computed once in onCreate from the creating intent. Its fast-restart flag goes to every
     * model that createScreen builds, including rebuilds triggered by onNewIntent.
     */
    ViewerStartParams startParams;
    /**
     * True from the end of a successful createScreen until the next destroyScreen. onStart and
     * onNewIntent check it so that a screen is never built twice and never rebuilt when none was
     * built.
     */
    boolean viewerStarted;

    /**
     * Delegates to ViewerIntentParams to put the fast-restart marker on the given intent.
     */
    public static void setFastRestart(Intent intent) {
        ViewerIntentParams.Companion.setFastRestart(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = AndroidAppContext.getInstance();
        logger = new ObjectLogger(appContext.getLogger(), this);
        // Registers this activity in the app context. onDestroy sets the registration back to
        // null.
        appContext.setPlayerActivity(this);

        // A bare FrameLayout is the content view. Each screen's view is added to it and removed
        // from it through rootView.
        rootLayout = new FrameLayout(this);
        setContentView(rootLayout);
        rootView = new ContainerViewBridge(rootLayout);

        windowSetup = new ViewerWindowSetup(this);
        touchHandler = new ViewerTouchHandler(this);
        rfIdHandler = new ViewerRfIdHandler(KoinJavaComponent.inject(EventsHandler.class));
        viewerGuard = new ViewerGuard(this, new GuardMonitorServiceClient().createViewMonitor(this));
        confUpdateHandler = new ViewerConfUpdateHandler(this, appContext);
        exitToEntryLauncher = new ExitToEntryLauncher(appContext);
        launchParameters = new AppLaunchParameters(appContext);
        // Only the creating intent sets the start parameters. onNewIntent passes later intents to
        // launchParameters but does not recompute startParams.
        startParams = launchParameters.forStartupIntent(getIntent());
        logDebug("start params: " + startParams.getDescription());

        // Runs in onCreate, before onStart builds the first screen.
        confUpdateHandler.handleRestartedConfiguration();
        // events from a serial USB device with the vendor and product ids of the settings
        SerialEventsManager.getInstance(getApplicationContext()).tryToListenDevice();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        windowSetup.onAttachedToWindow();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent returns the new one from now on.
        setIntent(intent);
        launchParameters.forNewIntent(intent);
        // Rebuilds only when a screen is already running, otherwise the next onStart builds it.
        // The screen services are kept because destroyScreen gets false.
        if (AndroidAppContext.START_PLAY_SCREEN_ACTION.equals(intent.getAction()) && viewerStarted) {
            logger.info("screen changed, restarting play");
            destroyScreen(false, "start_play_screen");
            createScreen();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cancels the restore monitor that onStop started, because the viewer is visible again.
        appContext.getApplicationServices().getViewerRestore().restoreMonitorCancel(getApplicationContext());
        if (!viewerStarted) {
            createScreen();
        }
    }

    @Override
    protected void onStop() {
        // Every stop tears the screen down but keeps the screen services for the next
        // createScreen.
        destroyScreen(false, "onStop");
        // with start on inactivity, the viewer comes back once the user has left it idle
        appContext.getApplicationServices().getViewerRestore().restoreMonitorStart(getApplicationContext());
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops the guard for good, whereas destroyScreen only detaches it.
        viewerGuard.stop();
        SerialEventsManager.getInstance(getApplicationContext()).closeConnections();
        appContext.setPlayerActivity(null);
        super.onDestroy();
    }

    void createScreen() {
        String screenKey = appContext.getPlaybackScreenKey();
        // A blank key covers null, empty and whitespace-only values. In that case the entry
        // activity opens and neither the model, the presenter nor viewerStarted changes.
        if (StringUtils.isBlank(screenKey)) {
            openEntryActivity("no screen key");
            return;
        }
        appContext.initScreenServices();
        // Real size includes areas covered by system bars, so a 1920x1080 panel reports 1920x1080
        // even while a navigation bar is shown.
        Point size = getDisplaySize();
        screenPlayerModel = new ScreenPlayerModel(appContext, screenKey, size.x, size.y, startParams.isFastRestart());
        currentPlayerPresenter = new ScreenPlayerPresenter(appContext);
        // windowSetup receives the presenter's control requests.
        currentPlayerPresenter.setControlHandler(windowSetup);
        IView view = currentPlayerPresenter.createView(rootView, screenPlayerModel);
        rootView.addView(view);
        screenView = PlatformImpl.convertView(view);
        currentPlayerPresenter.setSize(size.x, size.y);

        // The model is initialised, preloaded and set to update, in that order, before the
        // presenter starts. init and preload both get 0.
        screenPlayerModel.init(0);
        screenPlayerModel.preload(0);
        screenPlayerModel.activateUpdate();
        currentPlayerPresenter.start();
        // The flags are set only after the model and presenter have started. The guard starts
        // last, watching the root layout.
        viewerStarted = true;
        appContext.getAppRuntimeProperties().setViewerStarted(true);
        viewerGuard.start(rootLayout);
    }

    /**
     * Stops and drops the presenter and the model; with destroyServices, the screen's services go too.
     */
    public void destroyScreen(boolean destroyServices, String reason) {
        logger.info("destroyScreen: " + reason);
        // Detaches rather than stops the guard, so that a later createScreen can start it again.
        viewerGuard.detach();
        // The null checks let destroyScreen run again when nothing is built. This happens, for
        // example, when onStop follows a createScreen that returned early for lack of a key.
        if (currentPlayerPresenter != null) {
            currentPlayerPresenter.stop();
            currentPlayerPresenter.destroy();
            currentPlayerPresenter = null;
        }
        if (screenPlayerModel != null) {
            screenPlayerModel.terminate();
            screenPlayerModel = null;
        }
        rootView.removeAllViews();
        screenView = null;
        if (destroyServices) {
            appContext.destroyScreenServices();
        }
        // During a configuration change the shared flag stays true, because the recreated activity
        // builds the screen again. Otherwise the flag is cleared only if this activity had started
        // a screen.
        if (viewerStarted && !isChangingConfigurations()) {
            appContext.getAppRuntimeProperties().setViewerStarted(false);
        }
        viewerStarted = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch reaches the touch handler, which keeps the last touch time, and the RFID
        // handler before normal dispatch, whatever they do with it.
        touchHandler.onTouch(screenView, event);
        rfIdHandler.handleTouchEvent(event);
        // Each finger-down re-checks the display size through windowSetup.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            windowSetup.onDisplaySizeChanged();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        rfIdHandler.handleKeyUp(event);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // the camera a video-capture widget asked for
        if (!CameraPermissionRequester.onRequestPermissionsResult(requestCode, grantResults)) {
            // Falls back to the default handling when the camera requester does not claim the
            // request code.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // Back exits to the entry activity instead of the default finish.
        exitToEntryLauncher.exitToEntry(this, "back", true);
    }

    public void openEntryActivity(String reason) {
        exitToEntryLauncher.openEntryActivity(this, reason);
    }

    public IAndroidAppContext getAppContext() {
        return appContext;
    }

    public ScreenPlayerPresenter getCurrentPlayerPresenter() {
        return currentPlayerPresenter;
    }

    public View getScreenView() {
        return screenView;
    }

    public ScreenPlayerModel getScreenPlayerModel() {
        return screenPlayerModel;
    }

    public ViewerGuard getViewerGuard() {
        return viewerGuard;
    }

    public boolean isViewerStarted() {
        return viewerStarted;
    }

    public long getLastTouchTime() {
        return touchHandler.getLastTouchTime();
    }

    public SharedStore getSharedStoreForWindowSetup() {
        return appContext.getSharedStore();
    }

    /**
     * Full physical display size, including areas covered by system bars.
     */
    public Point getDisplaySize() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }

    public boolean isLogDebugEnabled() {
        return logger.isLogDebug();
    }

    public void logDebug(String message) {
        logger.debug(message);
    }

    public void logTrace(String message) {
        logger.trace(message);
    }
}
