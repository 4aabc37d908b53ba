/*
 * Installs a downloaded upgrade APK through a root shell. canInstallUpdates and
 * getUnsupportedReason run the same three checks in the same order: build support, root access and
 * background launch. installApk reads the archive's package info and writes a shell script that
 * logs, runs pm install and then starts the package's startup activity. It runs that script as
 * root, setting upgrade-restart markers in the app context before the run and clearing the restart
 * marker afterwards. Failures surface as InstallException, while UpgradeChecker catches
 * DownloadException separately.
 */
package com.evbetia.player.app.upgrade;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.evbetia.player.app.App;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.util.AndroidUtil;
import com.evbetia.player.util.Pair;
import com.evbetia.player.util.shell.RootShellHelper;
import com.stericson.RootTools.RootTools;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class RootUpgradeHelper extends UpgradeHelperBase
{
    /**
     * Prefix of the install script name written to the cache directory; the pattern below matches
     * any name that starts with it.
     */
    static final String                   NV_INSTALL_PREFIX = "nv-install_";
    static final Pattern                  NV_INSTALL_PATTERN = Pattern.compile( NV_INSTALL_PREFIX + ".*" );
    /**
     * Captures the last whitespace-free token holding INSTALL_ and then FAILED, and matches()
     * needs the surrounding .* to cover the whole output, which DOTALL lets span lines. For output
     * "Failure INSTALL_FAILED_INVALID_APK" followed by a newline, group 1 is
     * INSTALL_FAILED_INVALID_APK.
     */
    private final Pattern INSTALL_FAILED_PATTERN = Pattern.compile( ".*(INSTALL_[\\S]*FAILED[\\S]*).*",
                                                                                Pattern.DOTALL );

    @Override
    public boolean canInstallUpdates(@NonNull Context context)
    {
        return isAutoUpdateSupported( context ) &&
               canInstallAsRoot() &&
               AndroidUtil.canBackgroundLaunch( context );
    }

    @Override
    @NonNull
    public String getUnsupportedReason(@NonNull Context context)
    {
        // The order mirrors canInstallUpdates, so the message names the first check that fails.
        if ( !isAutoUpdateSupported( context ) )
        {
            return "Not supported on this build";
        }
        if ( !canInstallAsRoot() )
        {
            return "Device is not rooted";
        }
        if ( !AndroidUtil.canBackgroundLaunch( context ) )
        {
            return "No background launch permission";
        }
        return "Supported";
    }

    private boolean canInstallAsRoot()
    {
        return RootTools.isAccessGiven();
    }

    @Override
    public void installApk( File apkFile, IAndroidAppContext appContext) throws Exception
    {
        installApkAsRoot(appContext, apkFile);
    }

    private void installApkAsRoot(IAndroidAppContext appContext, File apkFile) throws Exception
    {
        logger.info( "installing as root" );
        final PackageManager pm = appContext.getContext().getPackageManager();
        // GET_ACTIVITIES is needed for the startup-activity lookup below; a null result means the
        // file could not be parsed as a package archive.
        final PackageInfo apkPackageInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(),
                                                                    PackageManager.GET_ACTIVITIES |
                                                                    PackageManager.GET_RECEIVERS );
        if ( apkPackageInfo == null )
        {
            throw new InstallException( "Upgrade package is not a valid archive: " + apkFile.getAbsolutePath() );
        }
        final String pkgName = apkPackageInfo.packageName;
        final File cacheDir = appContext.getContext().getCacheDir();
        final File script = new File( cacheDir, NV_INSTALL_PREFIX + "invoke.sh" );
        // -r replaces the installed app and -d allows a lower version code; -t allows test-only
        // packages and is added only when the environment config enables
        // upgrade.install.allowTest.
        final String allowTestFlag = AppContext.getInstance().getSharedStore().getEnvConf().getBool(
                "upgrade.install.allowTest", Boolean.FALSE ) ? " -t" : "";
        final String commandPackageManager = "pm install -r -d" + allowTestFlag + " " + apkFile.getAbsolutePath();

        // Picks the first declared activity whose class name ends with the startup activity's
        // simple name; CollectionsKt.first throws if none matches, before any script is written.
        final ActivityInfo startupActivity = CollectionsKt.first( CollectionsKt.filter( Arrays.asList( apkPackageInfo.activities ),
                (Function1<ActivityInfo, Boolean>) ai -> ai.name.endsWith( App.getStartupActivity().getSimpleName() ) ) );
        final String commandActivityManager = "am start " + startupActivity.packageName + "/" + startupActivity.name;
        // Steps are chained with &&, so the activity is started only after pm install exits
        // successfully.
        FileUtils.writeStringToFile( script, String.format( "log -t '%s' '%s %s'", pkgName, "upgrade invoke", commandPackageManager) + " && " +
                                             commandPackageManager + " " +
                                             String.format( "&& log -t '%s' '%s %s'", pkgName, "upgrade start", commandActivityManager) + " && " +
                                             commandActivityManager);

        boolean setExecutable = script.setExecutable( true, false );
        if ( !setExecutable )
        {
            logger.warn( "failed to set upgrade script as executable" );
        }

        // The earlier state is kept so that finally clears fast restart only when this call turned
        // it on.
        boolean isFastRestart = appContext.getAppRuntimeProperties().isFastRestart();
        boolean applyFastRestart = appContext.getSharedStore().isAutoStart() || appContext.getCurrentPlayer() != null;
        try
        {
            Thread.sleep( 1000 );
            if ( applyFastRestart )
            {
                appContext.getAppRuntimeProperties().setFastRestart();
            }
            // Both markers are written before the script runs, but only IS_UPGRADE_RESTART is
            // cleared in finally, so the from-version stays stored.
            IS_UPGRADE_RESTART.set( appContext, true);
            UPGRADED_FROM_VERSION.set( appContext, AndroidUtil.getApplicationVersion(appContext.getContext()));

            Pair<Integer, String> result = RootShellHelper.invokeCommand(logger, script.getAbsolutePath() );

            // A matching INSTALL_..FAILED token counts as failure even when the exit code is 0.
            Matcher matcher = INSTALL_FAILED_PATTERN.matcher(result.second);
            boolean isInstallFailedOutput = matcher.matches();

            if ( result.first != 0 || isInstallFailedOutput )
            {
                final String error;
                if ( isInstallFailedOutput && !StringUtils.isEmpty(matcher.group(1)) )
                {
                    error = "error: " + matcher.group(1);    // to have cleaner error message
                }
                else
                {
                    error = result.second;
                }
                throw new InstallException( String.format( "Upgrade install has failed: code %d, %s", result.first, error) );
            }
            else
            {
                // Every path through the try throws, so a script run that gives no failure signal
                // is still reported as an upgrade not applied.
                throw new InstallException( String.format( "Upgrade has failed to apply, code:%s, output: %s", result.first, result.second) );
            }
        }
        finally
        {
            if ( applyFastRestart && !isFastRestart )
            {
                appContext.getAppRuntimeProperties().clearFastRestart();
            }
            IS_UPGRADE_RESTART.clear( appContext );
        }
    }

    @Override
    public boolean upgradeBootMustStart(@NonNull IAndroidAppContext appContext) {
        // Root installs report no pending boot start, so clearBootMustStart has nothing to clear.
        return false;
    }

    @Override
    public void clearBootMustStart(@NonNull IAndroidAppContext appContext) {
    }

    @Override
    public void changeFilePermission(@NonNull File file) throws IOException, InterruptedException
    {
        // Runs chmod through the root shell: owner read, write and execute, read-only for group
        // and others.
        RootShellHelper.chmod( logger, file, "744" );
    }

    public static class DownloadException extends Exception
    {
        public DownloadException( Throwable cause )
        {
            super( cause );
        }

        public DownloadException( String message )
        {
            super( message );
        }
    }

    public static class InstallException extends Exception
    {
        public InstallException( String message )
        {
            super( message );
        }
    }
}
