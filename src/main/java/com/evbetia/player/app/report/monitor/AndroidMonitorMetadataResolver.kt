/*
 * Works out monitor metadata: the app's install channel, whether auto upgrade is on, and a
 * Base64-encoded JSON block of device identifiers. The public resolveInstallSource wraps the
 * PackageManager calls in lambdas and hands them to the internal overload. That overload picks a
 * lookup by SDK level and maps the installer package name to "play", "amazon", "local" or "other".
 * Any Throwable in either overload yields "local".
 */
package com.evbetia.player.app.report.monitor

import android.content.Context
import android.content.pm.PackageInstaller
import android.os.Build
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.store.SharedStore
import java.nio.charset.StandardCharsets
import java.util.Base64
import org.apache.commons.lang3.StringUtils
import org.json.JSONObject

object AndroidMonitorMetadataResolver {
    private const val INSTALLER_ADB = "adb"
    private const val INSTALLER_PACKAGE_INSTALLER_NOUGAT = "com.google.android.packageinstaller"
    private const val INSTALLER_PACKAGE_INSTALLER_NOUGAT2 = "com.android.packageinstaller"
    private const val INSTALLER_PLAY = "com.android.vending"
    private const val INSTALLER_AMAZON = "com.amazon.venezia"
    data class InstallSourceDetails(
        val packageSource: Int? = null,
        val installingPackageName: String? = null,
    )

    /**
     * Only the branch choice reads this provider. The packageSource guard inside the lookup lambda
     * still reads Build.VERSION.SDK_INT directly.
     */
    internal var sdkIntProvider: () -> Int = { Build.VERSION.SDK_INT }

    @JvmStatic
    fun resolveInstallSource(context: Context): String {
        return try {
            val packageName = context.packageName
            val packageManager = context.packageManager
            // Passing the lookups as lambdas means only the one that suits the SDK level is
            // invoked, so getInstallSourceInfo runs only on R or later.
            resolveInstallSource(
                appPackage = packageName,
                sdkInt = sdkIntProvider(),
                installSourceInfoLookup = {
                    val info = packageManager.getInstallSourceInfo(packageName)
                    InstallSourceDetails(
                        packageSource = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) info.packageSource else null,
                        installingPackageName = info.installingPackageName,
                    )
                },
                installerPackageLookup = {
                    @Suppress("DEPRECATION")
                    packageManager.getInstallerPackageName(packageName)
                }
            )
        } catch (ignored: Throwable) {
            "local"
        }
    }

    /**
     * On TIRAMISU or later, packageSource is checked before the installer name. A local-file or
     * downloaded-file source returns "local" even when the installer is the Play package.
     */
    internal fun resolveInstallSource(
        appPackage: String,
        sdkInt: Int,
        installSourceInfoLookup: () -> InstallSourceDetails,
        installerPackageLookup: () -> String?
    ): String {
        return try {
            if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                val info = installSourceInfoLookup()
                val packageSource = info.packageSource
                if (packageSource == PackageInstaller.PACKAGE_SOURCE_LOCAL_FILE ||
                    packageSource == PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE
                ) {
                    return "local"
                }
                return classifyInstallerPackage(info.installingPackageName, appPackage)
            }

            // From R up to but not including TIRAMISU, only installingPackageName from the install
            // source info is used.
            if (sdkInt >= Build.VERSION_CODES.R) {
                @Suppress("DEPRECATION")
                return classifyInstallerPackage(installSourceInfoLookup().installingPackageName, appPackage)
            }

            // Before R, the name comes from the legacy getInstallerPackageName lookup.
            @Suppress("DEPRECATION")
            classifyInstallerPackage(installerPackageLookup(), appPackage)
        } catch (ignored: Throwable) {
            "local"
        }
    }

    /**
     * 简化逻辑：
     * play <- Play 商店
     * amazon <- Amazon Appstore
     * other <- 其他 installerPackage
     * local <- adb、packageinstaller、应用自身升级、空 installer 都按本地处理
     */
    private fun classifyInstallerPackage(installerPackageName: String?, appPackage: String): String {
        // The exact store names are checked first. The isNullOrBlank test comes before startsWith,
        // so startsWith only runs on a non-null name. An installer that starts with the app's own
        // package, such as "a.b.updater" for app "a.b", counts as "local".
        return when {
            installerPackageName == INSTALLER_PLAY -> "play"
            installerPackageName == INSTALLER_AMAZON -> "amazon"
            installerPackageName.isNullOrBlank()
                    || installerPackageName == INSTALLER_ADB
                    || installerPackageName == INSTALLER_PACKAGE_INSTALLER_NOUGAT
                    || installerPackageName == INSTALLER_PACKAGE_INSTALLER_NOUGAT2
                    || installerPackageName.startsWith(appPackage) -> "local"
            else -> "other"
        }
    }

    @JvmStatic
     fun resolveAutoUpgradeOn(sharedStore: SharedStore): Int {
        val upgradeVersion = sharedStore.upgradeVersion
        return if (StringUtils.isBlank(upgradeVersion) || "off".equals(
                upgradeVersion,
                ignoreCase = true
            )
        ) {
            0
        } else {
            1
        }
    }

    @JvmStatic
     fun buildAdditInfo(appContext: IAppContext, sharedStore: SharedStore): String {
        val additInfo = JSONObject()
        val androidId = appContext.androidId?.trim().takeUnless { it.isNullOrEmpty() }
        val macAddress = sharedStore.macAddress?.trim().takeUnless { it.isNullOrEmpty() }

        if (androidId != null) {
            additInfo.put("androidId", androidId)
        }
        if (macAddress != null) {
            additInfo.put("macAddress", macAddress)
        }
        return Base64.getEncoder().encodeToString(additInfo.toString().toByteArray(StandardCharsets.UTF_8))
    }
}
