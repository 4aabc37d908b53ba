/*
 * Installs APK updates by handing the file to a separate installer app through an explicit
 * activity intent. Every support check reduces to whether that installer package is present on the
 * device. installApk exposes the file through a FileProvider URI and grants the installer read
 * access before starting its activity. Boot-start handling is fixed: clearBootMustStart does
 * nothing and upgradeBootMustStart always returns true.
 */
package com.evbetia.player.app.upgrade

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.FileProvider
import com.evbetia.player.app.conf.IAndroidAppContext
import java.io.File

class MinixIntentUpgradeHelper : UpgradeHelperBase() {
    val FLAG_RECEIVER_INCLUDE_BACKGROUND = 0x01000000

    val appInstallerPackageName = "com.evbetia.android.appinstaller"

    override fun isAutoUpdateSupported(context: Context): Boolean {
        return isPackageInstalled(context)
    }

    override fun canInstallUpdates(context: Context): Boolean {
        return isPackageInstalled(context)
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which maps to false.
     */
    private fun isPackageInstalled(context: Context): Boolean {
        try {
            context.packageManager.getPackageInfo(appInstallerPackageName, 0)
            return true
        } catch (ex: PackageManager.NameNotFoundException) {
            return false
        }
    }

    override fun getUnsupportedReason(context: Context): String {
        return if (isPackageInstalled(context)) {
            "Supported"
        } else {
            "Installation app is not installed"
        }
    }

    @SuppressLint("SdCardPath")
    override fun installApk(lastApkFile: File, appContext: IAndroidAppContext) {
        logger.debug("Installing apk...")

        lastApkFile.setWritable(true)

        // The authority is the app's package name plus ".upgradefileprovider" and must match a
        // FileProvider declared in the manifest, or getUriForFile throws.
        val apkUri = FileProvider.getUriForFile(
            appContext.context,
            appContext.context.getPackageName() + ".upgradefileprovider",
            lastApkFile
        )

        val intent = Intent("evbetia.intent.action.UPDATE_APK")
        intent.putExtra(Intent.EXTRA_STREAM, apkUri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Required when startActivity is called with a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

        intent.component = ComponentName(
            appInstallerPackageName, "com.evbetia.android.appinstaller.MainActivity"
        )

        // allow package read file
        appContext.context.grantUriPermission(
            appInstallerPackageName,
            apkUri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        )

        logger.debug("Extras: ${intent.extras}")

        appContext.context.startActivity(intent)

        logger.debug("Installing apk. Broadcast send")
    }

    override fun clearBootMustStart(appContext: IAndroidAppContext) {
    }

    override fun upgradeBootMustStart(appContext: IAndroidAppContext): Boolean {
        return true
    }

    companion object {
        fun isMinix35I(): Boolean {
            // All three Build fields must match exactly, and the string comparison is
            // case-sensitive.
            return (Build.MANUFACTURER == "MINIX") && (Build.PRODUCT == "rk3566_x66i") && (Build.MODEL == "rk3566")
        }

        fun isMinix36Mini(): Boolean {
            return (Build.MANUFACTURER == "rockchip") && (Build.PRODUCT == "rk3566_t") && (Build.MODEL == "X36")
        }
    }
}
