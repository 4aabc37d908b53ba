/*
 * Declares the application-wide services that player components reach through one context object.
 * These include server and content URL builders, network timeouts and intervals, logging, the play
 * sync clock, property stores and environment configuration, UI-thread posting, screen service
 * lifecycle, notifications, and access to resources and storage directories. The two default
 * createMessageDisplay methods build a MessageDisplay that reports through displaySystemMessage
 * with the shared logger.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.log.MessageDisplay;
import com.evbetia.player.app.service.sound.ISoundService;
import com.evbetia.player.app.status.hdmi.HdmiState;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.platform.IOfflineSupport;
import com.evbetia.player.ui.IImageProcessor;
import com.evbetia.player.ui.view.IView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface IAppContext extends IDependenciesProvider {
    String getMediaReportUrl();
    String staticMediaUrl();
    String getBugReportUrl();

    String getAnalyticsServerUrl();
    String getOnboardingServerUrl();
    String getOnboardingWebSocketServerUrl();

    String getMonitorReportUrl();
    String getAppServerUrl(String command);
    String getDeviceEndpointUrl(String command);
    String getQueueServerUrl();
    long getQueueUpdateIntervalMs();
    long getAvailableSpace(File dir);
    String getUserAgentString();
    String getAndroidId();

    String getCreativeUrl(String creativeId);
    String getPlaybackScreenKey();
    String getPlayerConfUrl(String confId);

    boolean isOfflineIfCacheAvailable();

    String getScreenUrl(String screenId);

    String getContentUrl(String contentId);

    String getScreenPlaylistUrl(String screenId);

    /**
     * Creates a message display reporting through displaySystemMessage
     * @param target view used to display the message
     * @return message display
     */
    default MessageDisplay<IView> createMessageDisplay(IView target) {
        // The target view serves as both the display surface and the object the message is
        // reported for.
        return new MessageDisplay<>(getLogger(), this::displaySystemMessage, target, target);
    }

    /**
     * Creates a message display reporting through displaySystemMessage
     * @param target view used to display the message
     * @param obj object the message is reported for
     * @return message display
     */
    default MessageDisplay<IView> createMessageDisplay(IView target, Object obj) {
        // Unlike the one-argument form, the reported object is supplied separately from the view
        // that shows the message.
        return new MessageDisplay<>(getLogger(), this::displaySystemMessage, target, obj);
    }

    IPlayerInfo getPlayerInfo();
    boolean isReportingEnabled();

    boolean isUpdateConnectivityEnabled();

    ILogger getLogger();

    /**
     * PlaySyncClock.getTime falls back to System.currentTimeMillis while play sync is disabled, so
     * callers can always read time from it.
     */
    PlaySyncClock getPlayClock();

    int getConnectionTimeout();

    int getReadTimeout();

    IImageProcessor getImageProcessor();

    ISoundService getSoundService();

    int getScreenUpdateInterval();

    void printMemoryInfo(StringBuilder sb);

    int getReportInteval();

    IOfflineSupport getOfflineSupport();

    void keepScreenOn(boolean isOn);
    /**
     * The second overload defers the action by delayMs milliseconds.
     */
    void runOnUIThread(Runnable action);
    void runOnUIThread(Runnable action, int delayMs);
    void reportUnexpectedError(IView source, String message, Throwable error);
    String getProcessLabel();
    boolean isMainProcess();
    IPropertyStore createPropertyStore(String name);

    String getServerUrl(String command);

    IEnvConf getEnvConf();

    /**
     * Each toggle takes an enable flag plus a force flag and reports its outcome as a boolean.
     */
    boolean enableLogRecording(boolean enable, boolean force);
    boolean enableManageConsole(boolean enable, boolean force);
    boolean enableRestartKeepAlive(boolean enable, boolean force);

    void shutdownAllServices();
    /**
     * PlaySyncClock calls this with a null target for clock errors.
     */
    void displaySystemMessage(IView target, String message, int color);
    void initScreenServices();

    void destroyScreenServices();

    String getSafeMessage(String text);

    boolean isRemoteConfigUpdated();

    void setRemoteConfigUpdated(boolean isUpdated);

    HdmiState getHdmiState();

    void startDevicePullingService();

    void displayNotification(String tag, int id, int iconId, String title, String message, boolean forced);

    void updatePreferences();

    String getFetchKey(int[] value);

    void extractResource(String assetName, File targetFile)  throws IOException;

    File getCacheDirectory();

    File getStorageDirectory();

    InputStream getResource(String resourceName) throws IOException;

    String getConfBin(int index);

    int[] getEnvSeed();
}
