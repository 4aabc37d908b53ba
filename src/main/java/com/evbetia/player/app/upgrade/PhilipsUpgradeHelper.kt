/*
 * Performs upgrades by copying the APK to shared storage and broadcasting an update action that
 * the system is expected to handle by replacing and stopping this app. Before the broadcast it
 * records restart state in the runtime store: the previous version, an upgrade-restart flag, a
 * boot-must-start flag and, when needed, fast restart. A 30-second UI-thread timer then undoes
 * that state and shows an error if the app is still running. Support checks always report success.
 */
package com.evbetia.player.app.upgrade

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import com.evbetia.player.app.App
import com.evbetia.player.app.conf.AppPropertyStoreHelper
import com.evbetia.player.app.conf.IAndroidAppContext
import com.evbetia.player.util.AndroidUtil
import java.io.File
import java.io.IOException

class PhilipsUpgradeHelper : UpgradeHelperBase() {
    val FLAG_RECEIVER_INCLUDE_BACKGROUND = 0x01000000

    /**
     * Kept in the runtime store; installApk sets it, upgradeBootMustStart reads it and
     * clearBootMustStart removes it.
     */
    private val upgradeBootMustStart = AppPropertyStoreHelper.AppBoolProperty(
        { IAndroidAppContext.getRuntimeStore(it) },
        "UPGRADE_BOOT_MUST_START",
        "${PhilipsUpgradeHelper::class.java.simpleName}.UPGRADE_BOOT_MUST_START",
    )

    override fun isAutoUpdateSupported(context: Context): Boolean {
        return true
    }

    override fun canInstallUpdates(context: Context): Boolean {
        return true
    }

    override fun getUnsupportedReason(context: Context): String {
        return "Supported"
    }

    @SuppressLint("SdCardPath")
    @Throws(IOException::class, InterruptedException::class)
    override fun installApk(
        lastApkFile: File,
        appContext: IAndroidAppContext,
    ) {
        logger.debug("Installing apk...")

        // The copy keeps the original file name, so app.apk becomes /sdcard/Download/app.apk,
        // overwriting any earlier file there.
        val lastApkFilePh = File("/sdcard/Download/", lastApkFile.name)

        logger.debug("Installing location: ${lastApkFile.path}")

        lastApkFile.copyTo(lastApkFilePh, overwrite = true, bufferSize = 1024 * 64)

        lastApkFilePh.setWritable(true)
        lastApkFilePh.setReadable(true)

        // These flags are written before the broadcast, since a successful install may stop the
        // process before any later code runs.
        setIsFastRestart(appContext)

        UPGRADED_FROM_VERSION.set(appContext, AndroidUtil.getApplicationVersion(appContext.context))
        IS_UPGRADE_RESTART.set(appContext, true)
        upgradeBootMustStart.set(appContext, true)

        // Read from the copied APK; its package name goes into the broadcast and is null when no
        // matching activity is found.
        val startupActivity = getStartupActivity(appContext, lastApkFilePh)

        val intent = Intent()
        intent.action = "php.intent.action.UPDATE_APK"
        intent.putExtra("filePath", lastApkFilePh.path)
        intent.putExtra("keep", false)
        intent.putExtra("packageName", startupActivity?.packageName)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            intent.addFlags(FLAG_RECEIVER_INCLUDE_BACKGROUND)

        logger.info("Extras: ${intent.extras}")

        // Blocks the calling thread for one second, so installApk must not run on the UI thread.
        Thread.sleep(1000)

        appContext.context.sendBroadcast(intent)

        // if the system does not stop the app within 30 s, the upgrade is treated as failed
        appContext.runOnUIThread({ onUpgradeFailed(appContext) }, 30_000)

        logger.info("Installing apk. Broadcast send")
    }

    override fun upgradeBootMustStart(appContext: IAndroidAppContext): Boolean {
        val result = upgradeBootMustStart.get(appContext)

        logger.info("upgradeBootMustStart: $result")
        logger.info("UPGRADED_FROM_VERSION: ${UPGRADED_FROM_VERSION.get(appContext)}")
        logger.info("IS_UPGRADE_RESTART: ${IS_UPGRADE_RESTART.get(appContext)}")

        return result
    }

    override fun clearBootMustStart(appContext: IAndroidAppContext) {
        logger.error("clearBootMustStart")

        upgradeBootMustStart.clear(appContext)
    }

    private fun onUpgradeFailed(appContext: IAndroidAppContext) {
        logger.error("Upgrade failed. The application was not finished by the system")

        appContext.appRuntimeProperties.clearFastRestart()
        clearBootMustStart(appContext)
        IS_UPGRADE_RESTART.clear(appContext)
        UPGRADED_FROM_VERSION.clear(appContext)

        appContext.displayMessage(
            appContext.context,
            "Upgrade failed",
            Color.RED,
        )

        clearIsUpgradeRestart(appContext)
        clearBootMustStart(appContext)
    }

    private fun getStartupActivity(appContext: IAndroidAppContext, apkFile: File): ActivityInfo? {
        val pm = appContext.context.packageManager
        val apkInfo = pm.getPackageArchiveInfo(
            apkFile.absolutePath,
            PackageManager.GET_ACTIVITIES or PackageManager.GET_RECEIVERS
        )
        // Returns the first declared activity whose name ends with the startup activity's simple
        // name, so com.a.StartActivity matches StartActivity; the result is null if the archive
        // cannot be parsed or nothing matches.
        return apkInfo?.activities.orEmpty()
            .toList()
            .filter {
                it.name.endsWith(App.getStartupActivity().simpleName)
            }
            .firstOrNull()
    }

    private fun setIsFastRestart(appContext: IAndroidAppContext) {
        // Fast restart is only set here, never cleared, and only when auto-start is on or a player
        // is currently active.
        val isFastRestart = appContext.sharedStore.isAutoStart
                || appContext.currentPlayer != null

        logger.trace("isFastRestart: $isFastRestart")

        if (isFastRestart) appContext.appRuntimeProperties.setFastRestart()
    }
}
