/*
 * Decides whether the app should upgrade and drives the download and install through the injected
 * IUpgradeHelper. Both run and checkInteractively go through invokeUpdate, which uses a
 * process-wide flag so only one check runs at a time and turns any thrown error into a warning.
 * runUpdate reads the configured target ("off", "latest" or an explicit version), resolves
 * "latest" from remote JSON files, compares it with the installed version and builds the APK URL.
 * Per-instance state is a download failure counter that throttles error messages and the last
 * downloaded APK, which is passed back into the helper on the next download.
 */
package com.evbetia.player.app.upgrade;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.log.MessageDisplay;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.app.upgrade.models.OsOverridesResponse;
import com.evbetia.player.model.update.Http;
import com.evbetia.player.util.AndroidUtil;
import com.evbetia.util.OsUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Lazy;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

public class UpgradeChecker implements Runnable
{
    /**
     * Static, so it guards every UpgradeChecker in the process, not only this instance.
     */
    private static final AtomicBoolean            isUpdateRunning = new AtomicBoolean( false );
    private final Lazy<IUpgradeHelper> upgradeHelper   = KoinJavaComponent.inject( IUpgradeHelper.class );
    private final ObjectLogger logger;
    private final IAndroidAppContext appContext;
    private final MessageDisplay<Context>   toast;
    //-------------------------------------------------------------------------
    private int        downloadFailCount;
    /**
     * Result of the previous downloadApk call, handed back to the helper on the next attempt; null
     * until the first download.
     */
    private File lastApkFile = null;

    /**
     * Turns -SNAPSHOT into -0, splits on dots and dashes and compares the parts numerically, then
     * by part count. Example: 3.2.1-SNAPSHOT gives 3, 2, 1, 0 against 3, 2, 1 for 3.2.1; the first
     * three tie, so the snapshot compares greater by 1. A non-numeric part makes parseInt throw,
     * which invokeUpdate reports as an unexpected error.
     */
    static private final Comparator<String> VERSION_COMPARATOR = (lhs, rhs) ->
    {
        String[] p1 = lhs.replace( "-SNAPSHOT", "-0" ).split( "[\\.\\-]+" );
        String[] p2 = rhs.replace( "-SNAPSHOT", "-0" ).split( "[\\.\\-]+" );
        int minLen = Math.min( p1.length, p2.length );
        for ( int i = 0; i < minLen; i++ )
        {
            int r = Integer.parseInt( p1[i] ) - Integer.parseInt( p2[i] );
            if ( r != 0 )
            {
                return r;
            }
        }
        return p1.length - p2.length;
    };

    public UpgradeChecker(IAndroidAppContext appContext)
    {
        downloadFailCount = 0;
        this.appContext = appContext;
        toast = appContext.createMessageDisplay(appContext.getContext(), this );
        logger = new ObjectLogger(appContext.getLogger(),this);
        logger.debug("os support upgrade url " + appContext.getSharedStore().getStaticUpgradeVersionsSupportFile());
        logger.debug("upgrade url " + appContext.getSharedStore().getStaticUpgradeVersionsFile());
    }

    /**
     * Runs the check on its own thread, then posts afterUpdateAction to the UI thread once
     * invokeUpdate returns, whatever the outcome, since invokeUpdate catches every Throwable.
     */
    public void checkInteractively(Runnable afterUpdateAction)
    {
        new Thread( () ->
        {
            invokeUpdate( true );
            appContext.runOnUIThread( () -> afterUpdateAction.run() );
        },
        "InteractiveUpgrade" ).start();
    }

    @Override
    public void run()
    {
        invokeUpdate( false );
    }

    private void invokeUpdate( boolean runInteractively )
    {
        // compareAndSet tests and claims the flag in one atomic step, so a second caller gets the
        // already-running warning; finally releases the flag even after an error.
        if ( isUpdateRunning.compareAndSet( false, true ) )
        {
            try
            {
                runUpdate( runInteractively );
            }
            catch ( Throwable e )
            {
                toast.warn.show( "Unexpected upgrade error", e );
            }
            finally
            {
                isUpdateRunning.set( false );
            }
        }
        else
        {
            toast.warn.show( "An upgrade is already running" );
        }
    }

    private void runUpdate( boolean runInteractively )
    {
        SharedStore sharedStore = appContext.getSharedStore();
        String upgradeVersion = sharedStore.getUpgradeVersion();

        // "latest" is resolved remotely below, and any other non-blank value is used as the target
        // version as it stands.
        if ( "off".equals( upgradeVersion ) || StringUtils.isBlank( upgradeVersion ) )
        {
            final String message = "Upgrade is off";
            toast.debug.showIf( message, runInteractively );
            return;
        }

        // When the helper returns true, the check stops here.
        if ( upgradeHelper.getValue().notifyIfUnsupported(appContext) )
        {
            return;
        }

        final String currentVersion = AndroidUtil.getApplicationVersion(appContext.getContext());
        if ( "latest".equals( upgradeVersion ) )
        {
            try
            {
                upgradeVersion = loadUpgradeVersion(runInteractively);
            }
            catch ( Exception e )
            {
                final String message = "Failed to get the latest version: " + e.getMessage();
                toast.warn.showIf( message, e, runInteractively );
                return;
            }
        }

        int cmp = VERSION_COMPARATOR.compare( currentVersion, upgradeVersion );
        String apkName;

        // Background checks stop when the installed version is equal or newer; interactive checks
        // go on only when both are equal, which reinstalls the same version.
        if ( cmp >= 0 )
        {
            toast.debug.showIf(
                    String.format( "Up to date: %s (remote is %s)", currentVersion, upgradeVersion ),
                    runInteractively );
            if ( !runInteractively || cmp != 0 )
            {
                return;
            }
            //allow to update version to be the same as remote just in interactive mode
            toast.warn.show( String.format( "Updating the same version for interactive check " +
                                                    "(background updates will skip such version" ) );
        }

        // For example, non-brandless release version 3.2.1 gives "evbetia-rel-3.2.1.apk".
        apkName =
                ( appContext.getEnvConf().isBrandless() ? "signage" : "evbetia" )
                        + ( appContext.getEnvConf().isDebug() ? "-dev-" : "-rel-" ) + upgradeVersion +
                        ".apk";
        final String urlPrefix = appContext.getSharedStore().getStaticUpgradeServer();
        // The prefix and the name are joined with no separator added.
        final String url = urlPrefix + apkName;
        downloadAndInstall( apkName, url, runInteractively );
    }

    @NonNull
    private String loadUpgradeVersion( boolean isInteractive ) throws IOException, JSONException
    {
        logger.trace("checking for new version");
        // Interactive checks wait 8 seconds, background checks 20.
        final int timeout = isInteractive ? 8_000 : 20_000;
        final SharedStore sharedStore = appContext.getSharedStore();

        // The OS override is tried first, and the versions file's "latest" field is used only when
        // the override lookup yields null. An IOException while fetching the override file
        // propagates and skips that fallback.
        String loadUpgradeVersion = fetchSupportVersion( timeout, sharedStore.getStaticUpgradeVersionsSupportFile() );
        if ( loadUpgradeVersion == null )
        {
            loadUpgradeVersion = fetchLatestVersion( timeout, sharedStore.getStaticUpgradeVersionsFile() );
        }
        return loadUpgradeVersion;
    }

    private String fetchSupportVersion( int readTimeout, String versionsSupportFile) throws IOException
    {
        final URL versionsSupportFileURL = new URL( versionsSupportFile );
        final String versionsSupportFileContent = Http.fetchString( versionsSupportFileURL, readTimeout );
        final String overrideVersion = parseAndFindOsOverridesVersion(versionsSupportFileContent);
        logger.info("versionsSupportFileContent: " + versionsSupportFileContent);
        logger.info("overrideVersion: " + overrideVersion);
        return overrideVersion;
    }

    private String fetchLatestVersion( int timeout, String versionsFileUrl ) throws IOException, JSONException
    {
        final URL versionsFileURL = new URL( versionsFileUrl );
        final String content = Http.fetchString( versionsFileURL, timeout );
        return readLatestVersion(content);
    }

    @NonNull
    private String readLatestVersion( String newVersionPage ) throws JSONException
    {
        JSONObject jsonObject = new JSONObject( newVersionPage );
        // getString throws JSONException when the key is missing, and runUpdate reports this as a
        // failure to get the latest version.
        return jsonObject.getString( "latest" );
    }

    @Nullable
    private String parseAndFindOsOverridesVersion( String newVersionPage )
    {
        // Any exception while parsing or looking up the override is logged and turned into null,
        // which makes loadUpgradeVersion fall back to the latest version.
        try
        {
            final Gson gson = new Gson();
            final OsOverridesResponse response = gson.fromJson(newVersionPage, OsOverridesResponse.class);
            return response.tryGetOsOverridesVersion(OsUtil.getAndroidSdkInt());
        } catch ( Exception e )
        {
            logger.error("Can not parse osOverrides: " + newVersionPage, e);
            return null;
        }
    }

    private void downloadAndInstall( String apkName, String url, boolean runInteractively )
    {
        try
        {
            toast.info.showIf("Downloading remote version " + apkName, runInteractively);
            downloadAndInstallApk(apkName, url, appContext);
            downloadFailCount = 0;
        }
        catch ( RootUpgradeHelper.DownloadException e )
        {
            final String baseMessage = String.format( "Upgrade download error from %s, %s", url,
                                                      e.getMessage() );
            // Example: in a background release run, failures 1 and 25 onward are shown while 2
            // through 24 are not; a success resets the count.
            downloadFailCount++;
            // show only the first failure, failures after the 24th, in debug or when interactive
            boolean isWarning = downloadFailCount == 1 || downloadFailCount > 24 ||
                                 appContext.getEnvConf().isDebug() || runInteractively;
            toast.error.showIf( baseMessage, e, isWarning );
        }
        catch ( Exception e )
        {
            // Install errors reset the download counter and are always shown.
            downloadFailCount = 0;
            final String baseMessage = String.format( "Upgrade install error %s: %s", apkName, e.getMessage() );
            toast.error.show( baseMessage, e );
        }
    }

    private void downloadAndInstallApk( String apkFileName, String apkFileUrl, IAndroidAppContext appContext) throws Exception
    {
        // The local variable shadows the Lazy field; getValue resolves the Koin injection on first
        // use.
        final IUpgradeHelper upgradeHelper = this.upgradeHelper.getValue();
        if ( !upgradeHelper.isAutoUpdateSupported(appContext.getContext()) )
        {
            throw new RootUpgradeHelper.InstallException( "Upgrade is not supported" );
        }

        // The helper receives the previously downloaded file, and its return value replaces the
        // stored one for the next attempt.
        lastApkFile = upgradeHelper.downloadApk(apkFileName, apkFileUrl, appContext, lastApkFile);

        String message = "Installing upgrade " + apkFileName;
        appContext.getLogger().info( "downloadAndInstallApk", message);

        appContext.displaySystemMessage(null, message, 0xFF_FB_91_01);

        upgradeHelper.installApk(lastApkFile, appContext);
        // Logged only when installApk returns normally; RootUpgradeHelper's installApk throws on
        // every path.
        appContext.getLogger().warn( "installApk", "finished upgrade (unexpected)");
    }
}
