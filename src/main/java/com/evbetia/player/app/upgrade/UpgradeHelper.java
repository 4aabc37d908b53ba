/*
 * Downloads an update package into the app cache directory and installs it with root through a
 * generated shell script that runs pm install and then starts the startup activity. Before that
 * script runs, the runtime store records that an upgrade restart is under way and which version is
 * being replaced, and fast restart may be switched on so the player comes back. canInstallUpdates
 * gates the whole path: the app must count as installed manually, root access must be granted and
 * background launch allowed. Failures surface as DownloadException or InstallException.
 */
package com.evbetia.player.app.upgrade;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.evbetia.player.app.App;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.AppPropertyStoreHelper;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.model.update.Http;
import com.evbetia.player.util.AndroidUtil;
import com.evbetia.player.util.FileUtil;
import com.evbetia.player.util.Pair;
import com.evbetia.player.util.shell.RootShellHelper;
import com.stericson.RootTools.RootTools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class UpgradeHelper {

    static final String NV_INSTALL_PREFIX = "nv-install" + "_";
    /**
     * Tag passed to the message display when warning that upgrades are unsupported.
     */
    private static final Object TAG = UpgradeHelper.class;
    private static final ObjectLogger logger = new ObjectLogger(AppContext.logger(), UpgradeHelper.class);
    private static final String INSTALLER_PACKAGE_INSTALLER_NOUGAT = "com.google.android.packageinstaller";
    private static final String INSTALLER_PACKAGE_INSTALLER_NOUGAT2 = "com.android.packageinstaller";
    private static final String INSTALLER_ADB = "adb";
    /**
     * Matches every cached file whose name starts with the prefix, which includes each downloaded
     * package and the invoke script.
     */
    static final Pattern NV_INSTALL_PATTERN = Pattern.compile(NV_INSTALL_PREFIX + ".*");
    /**
     * Stored in the runtime store; set just before the install script runs and cleared again in
     * its finally block or by clearIsUpgradeRestart.
     */
    public static final AppPropertyStoreHelper.AppBoolProperty IS_UPGRADE_RESTART = new AppPropertyStoreHelper.AppBoolProperty(
            IAndroidAppContext::getRuntimeStore, "isUpgradeRestart", UpgradeHelper.class.getSimpleName() + ".IS_UPGRADE_RESTART");

    /**
     * Empty string by default, so an empty value means no upgrade has recorded a previous version.
     */
    static final AppPropertyStoreHelper.AppProperty<String> UPGRADED_FROM_VERSION = new AppPropertyStoreHelper.AppProperty<>(
            IAndroidAppContext::getRuntimeStore,
            "upgradedFromVersion", String.class, "", UpgradeHelper.class.getSimpleName() + ".UPGRADED_FROM_VERSION");

    /**
     * DOTALL lets the leading and trailing wildcards span multi-line shell output; for "Failure
     * [INSTALL_PARSE_FAILED_NOT_APK]" group 1 is "INSTALL_PARSE_FAILED_NOT_APK]", since the
     * non-whitespace run keeps the bracket.
     */
    private static final Pattern INSTALL_FAILED_PATTERN = Pattern.compile(".*(INSTALL_[\\S]*FAILED[\\S]*).*", Pattern.DOTALL);

    /**
     * Returns true when the installer is unknown, adb, the system package installer or the app itself.
     */
    public static boolean isInstalledManually(Context context) {
        try {
            String packageName = context.getPackageName();
            String installerPackageName = context.getPackageManager().getInstallerPackageName(packageName);
            boolean installedManually;
            // A null installer name counts as blank, and the short-circuit chain below keeps
            // startsWith from ever being called on null.
            installedManually = StringUtils.isBlank(installerPackageName);
            // Matches the app's own package and any installer whose name begins with it.
            installedManually = installedManually || installerPackageName.startsWith(packageName);
            installedManually = installedManually || INSTALLER_ADB.equals(installerPackageName);
            installedManually = installedManually || INSTALLER_PACKAGE_INSTALLER_NOUGAT.equals(installerPackageName);
            installedManually = installedManually || INSTALLER_PACKAGE_INSTALLER_NOUGAT2.equals(installerPackageName);

            return installedManually;
        } catch (Throwable ignored) {

        }
        // Reached only when the package manager lookup throws; any such error reports the app as
        // not installed manually.
        return false;
    }

    public static boolean isAutoUpdateSupported(Context context) {
        return isInstalledManually(context);
    }

    public static boolean canInstallUpdates(Context context) {
        return isAutoUpdateSupported(context) && canInstallAsRoot() && AndroidUtil.canBackgroundLaunch(context);
    }

    /**
     * Checks run in the same order as canInstallUpdates, so the message names the first condition
     * that fails.
     */
    public static String getUnsupportedReason(Context context) {
        if (!isAutoUpdateSupported(context)) {
            return "Not supported on this build";
        }
        if (!canInstallAsRoot()) {
            return "Device is not rooted";
        }
        if (!AndroidUtil.canBackgroundLaunch(context)) {
            return "No background launch permission";
        }
        return "Supported";
    }

    private static boolean canInstallAsRoot() {
        return RootTools.isAccessGiven();
    }

    /**
     * Returns true when a warning was shown, meaning upgrades cannot proceed.
     */
    public static boolean notifyIfUnsupported(IAndroidAppContext appCtx) {
        Context ctx = appCtx.getContext();
        if (!UpgradeHelper.canInstallUpdates(ctx)) {
            appCtx.createMessageDisplay(ctx, TAG).warn
                    .show("upgrade is ON but is not supported (" + getUnsupportedReason(appCtx.getContext()) + ")");
            return true;
        }
        return false;
    }


    public static File downloadApk(String tag, String url, IAndroidAppContext ctx, File lastApkFile) throws
            DownloadException, IOException, InterruptedException {
        File cacheDir = ctx.getContext().getCacheDir();
        File file = new File(cacheDir, NV_INSTALL_PREFIX + tag);
        // Reuses the cached file only when it is the same path as the previous download and is
        // still on disk; otherwise cached packages are cleared and the file is fetched again.
        if (file.equals(lastApkFile) && file.exists()) {
            logger.debug("using existing upgrade " + file);
        } else {
            if (lastApkFile != null) {
                logger.trace("last apk differs " + lastApkFile + " exists: " + lastApkFile.exists());
            } else {
                logger.trace("no last apk");
            }
            FileUtil.deleteFiles(cacheDir, new String[]{"apk", "aab"}, NV_INSTALL_PATTERN);
            logger.debug("downloading upgrade to " + file);

            // Any failure while opening the file or fetching, including I/O errors, is rethrown
            // wrapped in DownloadException.
            try {
                try (OutputStream os = new BufferedOutputStream(new FileOutputStream(file))) {
                    Http.fetch(new URL(url), os, 20000);
                }
            } catch (Exception me) {
                throw new DownloadException(me);
            }
            if (!file.exists()) {
                throw new DownloadException("file does not exist after download");
            }
            // Mode 744 lets other users read the package, as the root pm process needs to open it.
            RootShellHelper.chmod(logger, file, "744");
        }
        return file;
    }

    public static void installApk(File apkFile, IAndroidAppContext appCtx) throws Exception {
        installApkAsRoot(appCtx, apkFile);
    }


    public static boolean clearIsUpgradeRestart(IAndroidAppContext appCtx) {
        // The flag is cleared on every call; when clear reports false, an upgrade is still
        // indicated if fast restart is set and no previous version was recorded.
        return IS_UPGRADE_RESTART.clear(appCtx) || (appCtx.getAppRuntimeProperties().isFastRestart() && StringUtils.isEmpty(UPGRADED_FROM_VERSION.get(appCtx)));
    }

    private static void installApkAsRoot(IAndroidAppContext appCtx, File apkFile) throws Exception {
        logger.info("installing as root");
        PackageManager packageManager = appCtx.getContext().getPackageManager();
        // Returns null for a file that cannot be parsed as a package, which is turned into an
        // InstallException.
        PackageInfo info = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS);
        if (info == null) {
            throw new InstallException("Upgrade package is not a valid archive: " + apkFile.getAbsolutePath());
        }
        String logTag = info.packageName;
        File script = new File(appCtx.getContext().getCacheDir(), NV_INSTALL_PREFIX + "invoke.sh");
        boolean allowTest = AppContext.getInstance().getSharedStore().getEnvConf().getBool("upgrade.install.allowTest", false);
        // pm flags: -r replaces the installed app, -d allows a lower version code, and -t, added
        // only when upgrade.install.allowTest is true, accepts test packages.
        String installCmd = "pm install " + "-r -d" + (allowTest ? " -t" : "") + " "
                + apkFile.getAbsolutePath();
        // Picks the first declared activity whose class name ends with the startup activity's
        // simple name; first throws when none matches.
        ActivityInfo activity = CollectionsKt.first(CollectionsKt.filter(Arrays.asList(info.activities), it -> it.name.endsWith(App.getStartupActivity().getSimpleName())));
        String startCmd = "am start " + activity.packageName + "/" + activity.name;
        // The commands are chained with &&, so the start command runs only if logging and the
        // install succeed.
        FileUtils.writeStringToFile(script,
                //debug logging
                String.format("log -t '%s' 'upgrade invoke %s'", logTag, installCmd) + " && "
                        + installCmd
                        + String.format(" && log -t '%s' 'upgrade start %s'", logTag, startCmd) + " && "
                        + startCmd
        );
        if (!script.setExecutable(true, false)) {
            logger.warn("failed to set upgrade script as executable");
        }
        // The player needs restoring if auto start is on or a player is currently active.
        boolean isPlayerToRestore = appCtx.getSharedStore().isAutoStart() || appCtx.getCurrentPlayer() != null;
        // The earlier fast-restart state is remembered so the finally block only undoes a flag
        // this method set.
        boolean isAppRuntimeFastRestart = appCtx.getAppRuntimeProperties().isFastRestart();
        try {
            Thread.sleep(1000);
            if (isPlayerToRestore) {
                appCtx.getAppRuntimeProperties().setFastRestart();
            }

            //persist indicator of the upgrade and its version
            IS_UPGRADE_RESTART.set(appCtx, true);
            UPGRADED_FROM_VERSION.set(appCtx, AndroidUtil.getApplicationVersion(appCtx.getContext()));
            //execute upgrade script
            Pair<Integer, String> result = RootShellHelper.invokeCommand(logger, script.getAbsolutePath());
            Matcher m = INSTALL_FAILED_PATTERN.matcher(result.second);
            // The output is checked for a failure token because it may report failure even when
            // the exit code is 0.
            boolean isFailed = m.matches();

            // Every branch throws, so this method never returns normally; the else branch covers a
            // script that exited 0 without a failure token while this process kept running.
            if (result.first != 0 || isFailed) {
                // Prefers the captured failure token; otherwise the full shell output is used as
                // the message.
                String msg = isFailed && !StringUtils.isEmpty(m.group(1)) ? "error: " + m.group(1) : result.second;
                throw new InstallException(String.format("Upgrade install has failed: code %d, %s", result.first, msg));
            } else {
                throw new InstallException(String.format("Upgrade has failed to apply, code:%s, output: %s", result.first + "", result.second));
            }
        } finally {
            // Restores fast restart to its state before the call, and clears the upgrade flag,
            // whenever the script returns or anything throws.
            if (isPlayerToRestore && !isAppRuntimeFastRestart) {
                appCtx.getAppRuntimeProperties().clearFastRestart();
            }
            IS_UPGRADE_RESTART.clear(appCtx);
        }
    }


    public static class DownloadException extends Exception {
        public DownloadException(String s) {
            super(s);
        }

        public DownloadException(Throwable t) {
            super(t);
        }
    }

    public static class InstallException extends Exception {
        public InstallException(String message) {
            super(message);
        }

        public InstallException(Throwable t) {
            super(t);
        }
    }
}
