/*
 * Decides on boot and package-replaced broadcasts whether to start the player. A pending
 * upgrade-boot flag from the injected helper wins and leads straight to a start alarm. Otherwise
 * auto-start, fast-restart and the upgrade-restart flag choose between an immediate fast start and
 * a chain of one-shot timers. The timers re-check for a recent activity and force a start when
 * their trials run out.
 */
package com.evbetia.player.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.app.upgrade.IUpgradeHelper;
import com.evbetia.player.util.AndroidDebugUtil;

import java.util.Timer;
import java.util.TimerTask;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

/**
 * Android boot receiver
 */
public class BootReceiver extends BroadcastReceiver {
    /**
     * Resolved through Koin when getValue is first called in onReceive.
     */
    private Lazy<IUpgradeHelper> upgradeHelperRef = KoinJavaComponent.inject(IUpgradeHelper.class);

    @Override
    public void onReceive(Context context, Intent intent) {

        IAndroidAppContext appContext = AndroidAppContext.getInstance();
        SharedStore sharedStore = appContext.getSharedStore();

        ILogger logger = appContext.getLogger();
        IUpgradeHelper upgradeHelper = upgradeHelperRef.getValue();
        boolean upgradeBootMustStart = upgradeHelper.upgradeBootMustStart(appContext);
        logger.info(this, "upgradeHelper: " + upgradeHelper.getClass().getName() + " upgradeBootMustStart: " + upgradeBootMustStart);
        if (upgradeBootMustStart) {
            // The flag is cleared before the alarm is requested, so a later broadcast does not
            // trigger this path again; nothing else runs in this case.
            upgradeHelper.clearBootMustStart(appContext);
            App.requestStartAlarm(0);
            return;
        }

        boolean postInstall = Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction());
        // Read on every broadcast that gets past the check above. True enables the start branch
        // below even without auto-start, and keeps launchPlayer false.
        boolean packageUpgrade = upgradeHelper.clearIsUpgradeRestart(appContext);
        // A debug configuration on a debuggable build suppresses the launch after reinstall; the
        // log below prints this value as install.
        boolean launchPlayer = postInstall && !packageUpgrade && !(appContext.getEnvConf().isDebug() && AndroidDebugUtil.isDebuggable(context));
        if (logger.isDebug(this))
            logger.debug(this, "boot receiver action " + intent.getAction() + " install=" + launchPlayer + " upgrade: " + packageUpgrade);

        if (sharedStore.isAutoStart() || appContext.getAppRuntimeProperties().isFastRestart() || packageUpgrade) {
            // run the main activity
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || launchPlayer) {
                logger.debug(this, "boot receiver request fast start");
                App.requestFastStart(context.getApplicationContext(), 0);
            } else if (postInstall && packageUpgrade) {
                // verify the activity was start after 6 seconds, 5 trialCount
                scheduleVerifyStart(appContext, 6000l, 5);
            }
        }
    }

    /**
     * Schedule multiple trial to check and fix if activity Start
     * @param appContext - app context to use
     * @param delay - delay to wait
     * @param trialCount - number of trial to fix
     */
    private void scheduleVerifyStart(final IAndroidAppContext appContext, long delay, final int trialCount) {
        // Each call creates its own Timer for a single delayed run.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                verifyStart(appContext, trialCount);
            }
        }, delay);
    }

    /**
     * Add brutal fix when check trialCount times failed
     *
     * @param appContext IAndroidAppContext to use
     * @param trialCount count to do fix
     */
    private void verifyStart(IAndroidAppContext appContext, int trialCount) {
        appContext.getLogger().debug(this, "check start activity: " + appContext.getRecentActivity() + " " + trialCount);
        // A non-null recent activity ends the chain without scheduling anything more.
        if (appContext.getRecentActivity() == null) {
            if (trialCount > 0) {
                appContext.getLogger().debug(this, "no start activity, scheduling check");
                scheduleVerifyStart(appContext, 1000, trialCount - 1);
            } else {
                appContext.getLogger().info(this, "no recent activity, forcing start ");
                App.requestFastStart(appContext.getContext().getApplicationContext(), 0);
            }
        }
    }
}
