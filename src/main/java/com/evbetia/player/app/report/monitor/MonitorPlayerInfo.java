/*
 * Keeps the last player description and the last lighter status update that reached the monitor,
 * saving each as a file under the app storage directory so both survive restarts. init must run
 * first: it creates the directory and reloads both saved entries. Callers ask for a fresh
 * snapshot, which comes back as null when it matches the stored one and no force flag is set.
 * After a successful upload they hand the snapshot back, which saves it and clears the force
 * flags. Forcing info always clears the update force, so both flags are never set together.
 */
package com.evbetia.player.app.report.monitor;

import com.evbetia.collector.data.IMonitorPlayerInfo;
import com.evbetia.collector.data.IMonitorPlayerUpdate;
import com.evbetia.collector.data.IReportEntry;
import com.evbetia.collector.data.impl.MonitorEntryParser;
import com.evbetia.collector.data.impl.MonitorPlayerUpdate;
import com.evbetia.collector.data.impl.ReportEntryReader;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.EnvProfileConf;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IDependenciesProvider;
import com.evbetia.player.app.conf.IEnvConf;
import com.evbetia.player.app.conf.IPlayerInfo;

import java.io.File;
import java.io.PrintWriter;

public class MonitorPlayerInfo {
    public final static String MONITOR_INFO_DIR = "monitor/info";

    /**
     * Force flags make the next change check return a snapshot even when nothing differs;
     * infoForce wins over updateForce.
     */
    boolean infoForce = false;
    boolean updateForce = false;

    IMonitorPlayerInfo lastInfo;
    IMonitorPlayerUpdate lastUpdate;
    /**
     * Profile captured when info is handed out; it is written to the env config only after that
     * info is reported as uploaded.
     */
    EnvProfileConf pendingProfileConf;

    /**
     * Each id is both the file name inside reportStorage and the lock key passed to the cache
     * manager.
     */
    final String lastInfoCacheId = "monitpr.lastInfo";
    final String lastUpdateCacheId = "monitor.lastUpdate";

    File reportStorage;

    public void init(){
        reportStorage = new File(AppContext.getInstance().getStorageDirectory(), MONITOR_INFO_DIR);
        reportStorage.mkdirs();

        lastInfo = loadLastInfo();
        lastUpdate = loadLastUpdate();
    }

    public boolean hasUploadedPlayerInfo(){
        return lastInfo != null;
    }

    public boolean getInfoForced(){
        return infoForce;
    }

    public void setInfoForced(boolean forced){
        infoForce = forced;
        if (infoForce)
            updateForce = false;
    }

    public boolean getUpdateForced(){
        return updateForce;
    }

    public void setUpdateForced(boolean forced){
        // While info is forced, the update flag stays false whatever is passed in.
        if (!infoForce)
            updateForce = forced;
        else
            updateForce = false;
    }

    public IMonitorPlayerInfo getLastPlayerInfoIfChanged() {
        IMonitorPlayerInfo nowInfo = getPlayerInfo();

        IEnvConf envConf = AppContext.getInstance().getEnvConf();
        EnvProfileConf currEnvProfileConf = envConf.getProfileConf();
        EnvProfileConf prevEnvProfileConf = envConf.getLastProfileConf();
        // A missing previous profile counts as changed, so on a first run with no recorded
        // profile, info is always returned.
        boolean envProfileChanged = !(prevEnvProfileConf != null && prevEnvProfileConf.equals(currEnvProfileConf));

        // Info is compared with nonUpdateEquals, while updates below use full equals.
        if (lastInfo == null ||
                !nowInfo.nonUpdateEquals(lastInfo) || getInfoForced() || envProfileChanged){

            // The profile is recorded only once the handed out info is reported as uploaded.
            // Until then later calls still treat the profile as changed.
            pendingProfileConf = currEnvProfileConf;
            return nowInfo;
        } else
            return null;
    }

    public IMonitorPlayerUpdate getLastPlayerUpdateIfChanged(){
        IMonitorPlayerUpdate nowUpdate = getPlayerUpdate();
        // A null lastUpdate, for example when no saved file was loaded, makes the current update
        // count as changed.
        if (lastUpdate == null ||
                !nowUpdate.equals(lastUpdate) || getUpdateForced())
            return nowUpdate;
        else
            return null;
    }

    /**
     * A null argument clears lastInfo without saving and without recording the profile, but still
     * resets both force flags.
     */
    public void setLastUploadedPlayerInfo(IMonitorPlayerInfo playerInfo){
        lastInfo = playerInfo;
        if (lastInfo != null) {
            saveEntity(lastInfo, lastInfoCacheId);
            if (pendingProfileConf != null)
                AppContext.getInstance().getEnvConf().setLastProfileConf(pendingProfileConf);
        } else
            lastInfo = null;

        // Clearing info force first keeps setUpdateForced from being blocked, so both flags end up
        // false.
        setInfoForced(false);
        setUpdateForced(false);
    }

    public void setLastUploadedPlayerUpdate(IMonitorPlayerUpdate playerUpdate){
        lastUpdate = playerUpdate;
        saveEntity(lastUpdate, lastUpdateCacheId);

        setUpdateForced(false);
    }

    /**
     * Built anew on each call from the live context, so each comparison uses the current values.
     */
    public IMonitorPlayerInfo getPlayerInfo() {
        IAppContext context = AppContext.getInstance();
        IPlayerInfo playerInfo = context.getPlayerInfo();

        return new com.evbetia.collector.data.impl.MonitorPlayerInfo(playerInfo.getPlayerId(),
                playerInfo.getPlayerName(), context.getSharedStore().getScreenKey(),
                playerInfo.getDeviceName(),
                playerInfo.getOsName(), playerInfo.getOsVersion(),
                playerInfo.getPlayerVersion(),playerInfo.getPlayerBrand(),playerInfo.getPlayerType(),
                playerInfo.getAddressInfo(),
                context.getPlayerStatus().getPlayerStatusJson(),
                context.getSharedStore().getCustomExtraInfo());
    }

    public IMonitorPlayerUpdate getPlayerUpdate(){
        IAppContext context  = AppContext.getInstance();
        IPlayerInfo playerInfo = context.getPlayerInfo();

        return new MonitorPlayerUpdate(playerInfo.getPlayerId(), playerInfo.getPlayerName(),
                context.getSharedStore().getScreenKey(),
                playerInfo.getAddressInfo(),
                context.getPlayerStatus().getPlayerStatusJson());
    }

    public String getPlayerState(){
        return AppContext.getInstance().getPlayerStatus().getPlayState().toString();
    }

    /**
     * Also used for player info, which this call accepts as an IMonitorPlayerUpdate. The cache
     * write lock on cacheId is held around the write and released in finally. Any exception is
     * logged and gives false instead of being thrown.
     */
    public boolean saveEntity(IMonitorPlayerUpdate playerInfo, String cacheId){
        IDependenciesProvider dependenciesProvider = AppContext.getInstance();
        dependenciesProvider.getCacheManager().lockWrite(cacheId);
        try {

            File entityFile = new File(reportStorage, cacheId);
            try {
                // PrintWriter(File) creates the file or truncates it, so each save replaces the
                // previous entry.
                PrintWriter pw = new PrintWriter(entityFile);
                try {
                    playerInfo.writeReportEntry(pw);
                } finally {
                    pw.close();
                }
                return true;
            } catch (Exception ex) {
                AppContext.logger().wtf(this, "error serializing entity", ex);
                return false;
            }
        } finally {
            dependenciesProvider.getCacheManager().unlockWrite(cacheId);
        }
    }

    /**
     * Returns null when the file is missing, unreadable or holds another type; the caller then
     * treats info as never uploaded.
     */
    public IMonitorPlayerInfo loadLastInfo(){

        IReportEntry result = loadEntity(lastInfoCacheId);
        if (result == null){
            AppContext.logger().warn(this, "no last entry for monitor player info");
            return null;
        }
        if (!(result instanceof IMonitorPlayerInfo)){
            AppContext.logger().wtf(this, "unexpected type " + result);
            return null;
        }
        return (IMonitorPlayerInfo)result;
    }

    public IMonitorPlayerUpdate loadLastUpdate(){

        IReportEntry result = loadEntity(lastUpdateCacheId);
        if (result == null){
            AppContext.logger().warn(this, "no last entry for monitor player update");
            return null;
        }

        if (!(result instanceof IMonitorPlayerUpdate)){
            AppContext.logger().wtf(this, "unexpected type " + result);
            return null;
        }
        return (IMonitorPlayerUpdate)result;
    }

    /**
     * Reads only the first entry, using a MonitorEntryParser. A missing file returns null at once.
     * Any Throwable while reading is logged and falls through to the final null. The reader is
     * closed in finally, and close errors are dropped.
     */
    public IReportEntry loadEntity(String cacheId){
        IDependenciesProvider dependenciesProvider = AppContext.getInstance();
        dependenciesProvider.getCacheManager().lockWrite(cacheId);
        try {
            File entityFile = new File(reportStorage, cacheId);
            if (entityFile.exists()) {
                ReportEntryReader reportEntryReader = null;
                try {
                    MonitorEntryParser monitorEntryParser = new MonitorEntryParser();
                    reportEntryReader = new ReportEntryReader(entityFile, monitorEntryParser, false);

                    return reportEntryReader.readEntry();

                } catch (Throwable err) {
                    AppContext.logger().wtf(this, "error deserializing entity", err);
                } finally {
                    if (reportEntryReader != null) {
                        try {
                            reportEntryReader.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            } else
                return null;
        }finally {
            dependenciesProvider.getCacheManager().unlockWrite(cacheId);
        }

        // Reached only when reading the entry failed.
        return null;
    }


}
