/*
 * Provides the shared upgrade behaviour for the device-specific helpers: it decides whether
 * self-update is allowed from the installing package, downloads an update file into the app cache
 * directory, and warns when updates cannot be installed. downloadApk clears older install files
 * before fetching, then calls the overridable changeFilePermission hook on the new file.
 * Upgrade-restart state lives in two runtime-store properties, and clearIsUpgradeRestart reads
 * both.
 */
package com.evbetia.player.app.upgrade

import android.annotation.SuppressLint
import android.content.Context
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.conf.AppPropertyStoreHelper
import com.evbetia.player.app.conf.IAndroidAppContext
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.log.ObjectLogger
import com.evbetia.player.app.store.IPropertyStore
import com.evbetia.player.model.update.Http
import com.evbetia.player.util.FileUtil
import com.evbetia.player.util.function.Function
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import org.apache.commons.lang3.StringUtils

abstract class UpgradeHelperBase : IUpgradeHelper {
    /**
     * Taken from the runtime class, so each subclass logs under its own name.
     */
    @JvmField
    val TAG = this::class.simpleName
    @JvmField
    val logger = ObjectLogger(AppContext.logger(), TAG)

    /**
     * Installer names that count as a manual install, alongside a blank installer and the app's
     * own package.
     */
    private val INSTALLER_ADB = "adb"
    private val INSTALLER_PACKAGE_INSTALLER_NOUGAT = "com.google.android.packageinstaller"
    private val INSTALLER_PACKAGE_INSTALLER_NOUGAT2 = "com.android.packageinstaller"

    /**
     * With the fixed literal "signage", the second check always holds, so the result depends only
     * on isInstalledManually.
     */
    override fun isAutoUpdateSupported(context: Context): Boolean {
        // the build target is fixed to "signage"
        return isInstalledManually(context)
                &&
                ("signage".startsWith("evbetia")
                        ||
                        "signage".startsWith("signage"))
    }

    private fun isInstalledManually(context: Context): Boolean {
        return try {
            val self = context.packageName
            // A null installer name passes the isBlank check below, so startsWith is never called
            // on null.
            val installerPackageName = context.packageManager.getInstallerPackageName(self)
            // Consider isInstaledManually = true if
            // - we cannot identify the installer package
            // - OR if it comes from this app
            // - OR if it comes from the system
            StringUtils.isBlank(installerPackageName) ||
                    installerPackageName.startsWith(self) ||
                    INSTALLER_ADB == installerPackageName ||
                    INSTALLER_PACKAGE_INSTALLER_NOUGAT == installerPackageName ||
                    INSTALLER_PACKAGE_INSTALLER_NOUGAT2 == installerPackageName
        } catch (e: Throwable) {
            // Something's wrong, treat it as not installed manually
            false
        }
    }

    /**
     * No-op by default; subclasses override it to adjust the downloaded file before it is
     * installed.
     */
    @Throws(IOException::class, InterruptedException::class)
    open fun changeFilePermission(file: File) {
    }

    @SuppressLint("SetWorldReadable")
    @Throws(RootUpgradeHelper.DownloadException::class, IOException::class, InterruptedException::class)
    override fun downloadApk(apkFileName: String?, apkFileUrl: String?, appContext: IAndroidAppContext, lastApkFile: File?): File {
        val apkCacheDir = appContext.context.cacheDir
        val apkFile = File(apkCacheDir, NV_INSTALL_PREFIX + apkFileName)
        // A name containing a path separator is rejected here: "a/b.apk" resolves to
        // cacheDir/nv-install_a/b.apk, whose parent is not the cache directory.
        if (apkFile.canonicalFile.parentFile != apkCacheDir.canonicalFile) {
            throw RootUpgradeHelper.DownloadException("invalid apk file name: $apkFileName")
        }

        when {
            // The earlier download is reused only when it has the same path and still exists, so
            // nothing is deleted or fetched again.
            apkFile == lastApkFile && lastApkFile.exists() -> logger.debug("using existing upgrade $apkFile")
            else -> {
                logger.trace(if (lastApkFile != null) "last apk differs $lastApkFile exists: ${lastApkFile.exists()}" else "no last apk")
                // Clean install folder: we can consider one install at the time only
                // only .apk and .aab files matching the install pattern are removed
                FileUtil.deleteFiles(apkCacheDir, arrayOf("apk", "aab"), RootUpgradeHelper.NV_INSTALL_PATTERN)
                logger.debug("downloading upgrade to $apkFile")
                try {
                    // Any failure, including a malformed or null URL, is wrapped into
                    // DownloadException below.
                    BufferedOutputStream(FileOutputStream(apkFile)).use { os -> Http.fetch(URL(apkFileUrl), os, 20000) }
                } catch (e: Exception) {
                    throw RootUpgradeHelper.DownloadException(e)
                }
                if (!apkFile.exists()) throw RootUpgradeHelper.DownloadException("file does not exist after download")
                changeFilePermission(apkFile)
            }
        }
        return apkFile
    }

    /**
     * Returns true only when a warning was shown because updates cannot be installed.
     */
    override fun notifyIfUnsupported(appContext: IAndroidAppContext): Boolean {
        return when {
            !canInstallUpdates(appContext.context) -> {
                val msg = appContext.createMessageDisplay(appContext.context, TAG)
                msg.warn.show("upgrade is ON but is not supported (${getUnsupportedReason(appContext.context)})")
                true
            }
            else -> false
        }
    }

    /**
     * True if clearing the flag reports true; otherwise true on a fast restart that has no
     * recorded upgraded-from version.
     */
    override fun clearIsUpgradeRestart(appContext: IAndroidAppContext) =
            IS_UPGRADE_RESTART.clear(appContext) ||
                    (appContext.appRuntimeProperties.isFastRestart && StringUtils.isEmpty(UPGRADED_FROM_VERSION.get(appContext)))


    // Prefix of the downloaded install files
    var NV_INSTALL_PREFIX = "nv-install_"

    /**
     * Stored in the runtime store under a name built from RootUpgradeHelper, so every subclass
     * shares the same entry.
     */
    @JvmField
    val IS_UPGRADE_RESTART: AppPropertyStoreHelper.AppBoolProperty = AppPropertyStoreHelper.AppBoolProperty(
            Function<IAppContext, IPropertyStore> { IAndroidAppContext.getRuntimeStore(it) }, "isUpgradeRestart", RootUpgradeHelper::class.java.simpleName + ".IS_UPGRADE_RESTART")
    /**
     * Defaults to empty, which clearIsUpgradeRestart treats as no recorded version.
     */
    @JvmField
    val UPGRADED_FROM_VERSION: AppPropertyStoreHelper.AppProperty<String> = AppPropertyStoreHelper.AppProperty(
            Function<IAppContext, IPropertyStore> { IAndroidAppContext.getRuntimeStore(it) }, "upgradedFromVersion", String::class.java, "", RootUpgradeHelper::class.java.simpleName + ".UPGRADED_FROM_VERSION")
}
