/*
 * Declares what a device-specific upgrader provides: checks for whether updates are supported,
 * downloading and installing an APK file, and reading or clearing the flags that decide what
 * happens on boot or restart after an upgrade.
 */
package com.evbetia.player.app.upgrade

import android.content.Context
import com.evbetia.player.app.conf.IAndroidAppContext
import java.io.File

interface IUpgradeHelper {
    fun getUnsupportedReason(context: Context): String
    fun isAutoUpdateSupported(context: Context): Boolean
    fun canInstallUpdates(context: Context): Boolean

    /**
     * Both download and install may throw any exception, so callers must handle failure.
     */
    @Throws(Exception::class)
    fun downloadApk(apkFileName: String?, apkFileUrl: String?, appContext: IAndroidAppContext, lastApkFile: File?): File

    @Throws(Exception::class)
    fun installApk(
        lastApkFile: File,
        appContext: IAndroidAppContext,
    )

    fun notifyIfUnsupported(appContext: IAndroidAppContext): Boolean

    fun clearBootMustStart(appContext: IAndroidAppContext)
    fun upgradeBootMustStart(appContext: IAndroidAppContext): Boolean
    fun clearIsUpgradeRestart(appContext: IAndroidAppContext): Boolean
}
