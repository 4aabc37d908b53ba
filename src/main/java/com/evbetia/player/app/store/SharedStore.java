/*
 * Wraps the environment configuration with one named getter or setter per player setting, each
 * fixing the key and the default used when nothing is stored. Reads go through the configuration's
 * typed getters, while writes and a few direct reads go to the preferences store it exposes, so a
 * value written here shadows the shipped one on the next read. Some getters convert units or parse
 * text, such as seconds to milliseconds, megabytes to bytes or a transition spec to a
 * TransitionConf. A few keep one-shot or migrated state.
 */
package com.evbetia.player.app.store;

import com.evbetia.player.app.conf.AndroidEnvConf;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.util.DailyInterval;
import com.evbetia.player.util.StringDateUtil;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Typed access to the player settings. Keys are those of res/xml/settings.xml; values are read
 * through the environment configuration, so the user's preference wins over the shipped
 * configuration.
 */
public class SharedStore {
    /**
     * Port used by getManageConsolePort when no manageConsolePort setting exists.
     */
    public static final int PREF_MANAGE_CONSOLE_DEFPORT = 8090;

    /**
     * Holds a string set of "vendorId:productId" entries for USB devices whose permission was
     * granted.
     */
    static final String PREF_USB_PERMISSION_DEVICES = "usbPermissionDevices";
    /**
     * Old on/off setting, read only by convertRollingTextObsoleteSetting, which replaces it with
     * rollingTextRenderer.
     */
    static final String PREF_ROLLING_TEXT_ACCELERATED = "rollingTextAccelerated";

    /**
     * Source of every read; its preferences store is also the target of every write.
     */
    final AndroidEnvConf envConf;

    public SharedStore(AndroidEnvConf envConf) {
        this.envConf = envConf;
    }

    public AndroidEnvConf getEnvConf() {
        return envConf;
    }

    /**
     * The user's preferences.
     */
    public IPropertyStore getSettings() {
        // Setters, and the screen color, restart schedule and USB permission reads, use this store
        // directly rather than the configuration getters.
        return envConf.getPreferences();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return envConf.getBool(key, defValue);
    }

    public float getFloat(String key, float defValue) {
        return envConf.getFloat(key, defValue);
    }

    public String getString(String key, String defValue) {
        return envConf.getString(key, defValue);
    }

    /**
     * Package-private and boxed, so callers pass a Long default and unbox the result, narrowing
     * with intValue where an int is wanted.
     */
    Long getLong(String key, Long defValue) {
        return envConf.getLong(key, defValue);
    }

    private void put(String key, String value) {
        // A null value removes the key instead of storing null, so later reads no longer see a
        // user value and get whatever the configuration or the getter's default supplies.
        if (value != null)
            getSettings().putString(key, value);
        else
            getSettings().remove(key);
    }

    public boolean isDebug() {
        // The configuration's own debug flag is only the default; a stored debug setting overrides
        // it either way.
        return getBoolean("debug", envConf.isDebug());
    }

    /**
     * System messages are shown on screen when forced or in debug.
     */
    public boolean isNotifyOn() {
        // With forceNotifications true, messages show even outside debug; with both false, nothing
        // is shown.
        return isForceNotifications() || isDebug();
    }

    public void setForceNotifications(boolean force) {
        // Writes to preferences, so it overrides a shipped value at the next isForceNotifications
        // read.
        getSettings().putBoolean("forceNotifications", force);
    }

    public void setAutoStart(boolean autoStart) {
        getSettings().putBoolean("autoStart", autoStart);
    }

    /**
     * Auto start needs a screen key to play.
     */
    public boolean shouldAutoStart() {
        // With autoStart true but the screen key unset, getScreenKey returns "" and this is false.
        return isAutoStart() && StringUtils.isNotBlank(getScreenKey());
    }

    public void setEntryAutoStartSuppressed(boolean suppressed) {
        getSettings().putBoolean("entryAutoStartSuppressed", suppressed);
    }

    /**
     * The next start of the entry screen doesn't auto start.
     */
    public void suppressNextEntryAutoStart() {
        // Consumed by the next clearEntryAutoStartSuppressed call, which returns true once and
        // resets the flag.
        setEntryAutoStartSuppressed(true);
    }

    /**
     * Returns the suppression and resets it, so it applies once.
     */
    public boolean clearEntryAutoStartSuppressed() {
        // Written back only when set, so a false read costs no write; a second call after
        // suppressNextEntryAutoStart returns false.
        boolean suppressed = isEntryAutoStartSuppressed();
        if (suppressed)
            setEntryAutoStartSuppressed(false);
        return suppressed;
    }

    /**
     * Null removes the key, after which getScreenKey returns "".
     */
    public void setScreenKey(String screenKey) {
        put("screenKey", screenKey);
    }

    public void setContentParamsKey(String key) {
        // Null removes the key, after which getContentParamsKey returns "".
        put("contentParamsKey", key);
    }

    public void setContentParamsName(String name) {
        put("contentParamsName", name);
    }

    public void setPlayerName(String playerName) {
        put("playerName", playerName);
    }

    public void setMacAddress(String macAddress) {
        put("macAddress", macAddress);
    }

    /**
     * Total size of the log files in bytes; the setting is in MB.
     */
    public long getLogTotalSize() {
        // Long arithmetic throughout; the default 10 MB gives 10 * 1024 * 1024 = 10485760 bytes.
        return getLong("logTotalSize", 10L) * 1024 * 1024;
    }

    /**
     * The setting is in seconds.
     */
    public long getQueueSyncFrequencyMs() {
        // Seconds to milliseconds: the default 10 gives 10000.
        return getLong("queueSyncFrequency", 10L) * 1000;
    }

    /**
     * The setting is in seconds.
     */
    public long getStartOnInactivityInterval() {
        // Default 300 s gives 300000 ms; the next getter converts the same way.
        return getLong("startOnInactivityInterval", 300L) * 1000;
    }

    /**
     * The setting is in seconds.
     */
    public long getScheduleRestartForceDelay() {
        return getLong("scheduleRestartForceDelay", 300L) * 1000;
    }

    /**
     * Null when no screen color is set.
     */
    public Integer getScreenColor() {
        // contains is checked first, so an absent key returns null without calling getInt; a
        // stored value that can't be read as an int also yields the null default.
        return getSettings().contains("screenColor") ? getSettings().getInt("screenColor", null) : null;
    }

    /**
     * Window of the day in which updates may use the network, e.g. "22:00..06:00"; unset means
     * always.
     */
    public DailyInterval getConnectivityTimeSpan() {
        String value = getString("connectivityTimeSpan", null);
        // Both blank and "off" take the no-argument DailyInterval, the same as an unset value; any
        // other text, such as "22:00..06:00", is parsed by DailyInterval.
        return StringUtils.isBlank(value) || "off".equals(value) ? new DailyInterval() : new DailyInterval(value);
    }

    Set<String> getRestartSchedule() {
        // An unset key yields an empty set, which isRestartScheduleEnabled treats as disabled.
        return getSettings().getStringSet("restartSchedule", Collections.emptySet());
    }

    public boolean isRestartScheduleEnabled() {
        return !getRestartSchedule().isEmpty();
    }

    /**
     * Next of the scheduled restart times ("HH:mm").
     */
    public Calendar getNextRestartScheduleTime() {
        // The next time is computed relative to the current moment from the stored "HH:mm"
        // entries.
        return StringDateUtil.getNextScheduleHourTime(getRestartSchedule(), Calendar.getInstance());
    }

    /**
     * Transition to the items an event triggers, set as "eventTransition.<event type>" =
     * "TYPE[:duration ms]"; null when unset.
     */
    public TransitionConf getEventTransitionConf(String eventType) {
        // The key is built per event type, e.g. type X reads "eventTransition.X".
        String value = getString("eventTransition." + eventType, null);
        if (StringUtils.isBlank(value))
            return null;
        // For a value "TYPE:500", parts[0] names the TransitionType and parts[1] the duration;
        // with no colon, only the type is set on the builder started from TransitionConf.DEFAULT.
        String[] parts = value.split(":");
        try {
            TransitionConf.Builder builder = TransitionConf.DEFAULT.from()
                    .setDefaultType(TransitionType.valueOf(parts[0].trim()));
            if (parts.length > 1)
                builder.setDuration(Long.parseLong(parts[1].trim()));
            return builder.build();
        } catch (IllegalArgumentException e) {
            AppContext.logger().warn(this, "unknown event transition " + value + " for " + eventType);
            return null;
        }
    }

    public boolean isRollingTextAccelerated() {
        // Any renderer other than "OFF", including the default "AUTO", counts as accelerated.
        return !"OFF".equals(getRollingTextRenderer());
    }

    /**
     * Replaces the old on/off rolling text acceleration setting by the renderer choice.
     */
    public void convertRollingTextObsoleteSetting() {
        IPropertyStore settings = getSettings();
        // Runs only while the old key exists and removes it at the end, so later calls do nothing.
        if (settings.contains(PREF_ROLLING_TEXT_ACCELERATED)) {
            boolean accelerated = settings.getBoolean(PREF_ROLLING_TEXT_ACCELERATED, true);
            // An existing renderer choice is kept; otherwise an old true maps to "AUTO" and an old
            // false to "OFF", the latter making isRollingTextAccelerated false.
            if (!settings.contains("rollingTextRenderer"))
                settings.putString("rollingTextRenderer", accelerated ? "AUTO" : "OFF");
            settings.remove(PREF_ROLLING_TEXT_ACCELERATED);
        }
    }

    public boolean isUsbDevicePermissionGranted(int vendorId, int productId) {
        // Entries are "vendorId:productId", e.g. vendor 1027 and product 24577 match "1027:24577".
        return getSettings().getStringSet(PREF_USB_PERMISSION_DEVICES, Collections.emptySet())
                .contains(vendorId + ":" + productId);
    }

    public void saveUsbDevicePermissionDevice(int vendorId, int productId) {
        // The stored set is copied into a new HashSet before adding, so the set returned by the
        // store is not modified and a fresh set is written back; adding a pair already present
        // leaves the contents unchanged.
        Set<String> devices = new HashSet<>(getSettings().getStringSet(PREF_USB_PERMISSION_DEVICES, Collections.emptySet()));
        devices.add(vendorId + ":" + productId);
        getSettings().putStringSet(PREF_USB_PERMISSION_DEVICES, devices);
    }

    public boolean isAutoCleanCache() {
        // Defaults to true, so cache cleaning runs unless turned off; several other flags below
        // also default to true.
        return getBoolean("autoCleanCache", true);
    }

    public boolean isAutoStart() {
        return getBoolean("autoStart", false);
    }

    public boolean isClockSyncLocalFallback() {
        // The clock sync getters read keys with the playSync prefix rather than their method
        // names.
        return getBoolean("playSyncLocalFallback", true);
    }

    public boolean isClockSyncMode() {
        return getBoolean("playSyncEnable", false);
    }

    public boolean isClockSyncSpreadLoad() {
        return getBoolean("playSyncSpreadLoad", false);
    }

    public boolean isClockSyncTrace() {
        return getBoolean("playSyncTrace", false);
    }

    public boolean isClockSyncWait() {
        return getBoolean("playSyncWait", false);
    }

    public boolean isClockVideoDelayAdaptive() {
        return getBoolean("playSyncVideoDelayAdaptive", false);
    }

    public boolean isContentParamsVisible() {
        return getBoolean("contentParamsVisible", false);
    }

    public boolean isContentResolutionLimitEnabled() {
        return getBoolean("contentResolutionLimit", false);
    }

    public boolean isContentResolutionLimitForce() {
        return getBoolean("contentResolutionLimitForce", false);
    }

    public boolean isControlTv() {
        return getBoolean("controlTv", false);
    }

    public boolean isControlTvEnsureHdmi1() {
        return getBoolean("controlTvEnsureHdmi1", false);
    }

    public boolean isCrashlyticsReportingEnabled() {
        // Defaults to true, so reporting stays on unless disabled.
        return getBoolean("crashlyticsReporting", true);
    }

    public boolean isDisableSignatureVerification() {
        return getBoolean("disableSignatureVerification", false);
    }

    public boolean isDisableWebPageEvents() {
        return getBoolean("disableWebPageEvents", false);
    }

    public boolean isDisableWebViewOverlay() {
        return getBoolean("disableWebViewOverlay", false);
    }

    public boolean isDismissStartScreen() {
        return getBoolean("dismissStartScreen", false);
    }

    public boolean isEmbedModeEnabled() {
        return getBoolean("embedModeEnabled", false);
    }

    public boolean isEmbedModeOn() {
        // Reads "embedMode", while isEmbedModeEnabled above reads the separate "embedModeEnabled"
        // key.
        return getBoolean("embedMode", false);
    }

    public boolean isEntryAutoStartSuppressed() {
        // Set by suppressNextEntryAutoStart and reset by clearEntryAutoStartSuppressed.
        return getBoolean("entryAutoStartSuppressed", false);
    }

    public boolean isForceNotifications() {
        return getBoolean("forceNotifications", false);
    }

    public boolean isFullScreen() {
        return getBoolean("fullScreen", true);
    }

    public boolean isLaunchOnSwipe() {
        return getBoolean("launchOnSwipe", false);
    }

    public boolean isLaunchOnTouch() {
        return getBoolean("launchOnTouch", false);
    }

    public boolean isLogDebug() {
        return getBoolean("logDebug", false);
    }

    public boolean isLogRecorderEnabled() {
        // The key is "recordLogsEnabled", not the method's name.
        return getBoolean("recordLogsEnabled", false);
    }

    public boolean isManageConsoleEnabled() {
        return getBoolean("manageConsoleEnable", false);
    }

    public boolean isNavigateOnTouch() {
        return getBoolean("navigateOnTouch", false);
    }

    public boolean isPlayerViewRotated() {
        return getBoolean("playerViewRotated", false);
    }

    public boolean isPrefUseRemoteEventsIntegration() {
        // The key is "useRemoteEventsIntegration", without the Pref prefix of the method name.
        return getBoolean("useRemoteEventsIntegration", false);
    }

    public boolean isPreventBackExit() {
        return getBoolean("preventBackExit", false);
    }

    public boolean isProtectPlaybackBackExit() {
        return getBoolean("protectPlaybackBackExit", false);
    }

    public boolean isRestartKeepAlive() {
        return getBoolean("restartKeepAlive", false);
    }

    public boolean isResumePlaylist() {
        return getBoolean("resumePlaylist", false);
    }

    public boolean isResumeSlideshow() {
        return getBoolean("resumeSlideshow", false);
    }

    public boolean isRetryFailedDownloads() {
        // Defaults to true, so failed downloads are retried unless disabled.
        return getBoolean("retryFailedDownloads", true);
    }

    public boolean isSchedulePlaylistUpdateOnPlaylistEnd() {
        return getBoolean("schedulePlaylistUpdateOnPlaylistEnd", false);
    }

    public boolean isScheduleRestartOnItem() {
        return getBoolean("scheduleRestartOnItem", false);
    }

    public boolean isScreenSyncRandomStart() {
        // The key is "syncRandomStart"; the other screen sync value, getScreenSyncFrequency, reads
        // "syncFrequency".
        return getBoolean("syncRandomStart", false);
    }

    public boolean isSkipIncompleteSlides() {
        return getBoolean("skipIncompleteSlides", false);
    }

    public boolean isSkipIncompleteSlidesNotify() {
        return getBoolean("skipIncompleteSlidesNotify", false);
    }

    public boolean isSkipSlideshowIncompleteSlides() {
        return getBoolean("skipSlideshowIncompleteSlides", false);
    }

    public boolean isSlideshowTransitionEnabled() {
        return getBoolean("slideshowTransitionEnabled", true);
    }

    public boolean isSonyInferenceDesired() {
        return getBoolean("sonyInferenceDesired", false);
    }

    public boolean isStartFromCache() {
        // Defaults to true, like fullScreen, slideshowTransitionEnabled, keepScreenOn and
        // videoTransitionCompAuto.
        return getBoolean("startFromCache", true);
    }

    public boolean isStartOnInactivity() {
        return getBoolean("startOnInactivity", false);
    }

    public boolean isStartOnSlideReady() {
        return getBoolean("startOnSlideReady", false);
    }

    public boolean isStopOnTouch() {
        return getBoolean("stopOnTouch", false);
    }

    public boolean isUseBasicAuth() {
        // This flag alone supplies no credentials; getBasicAuthLogin and getBasicAuthPassword
        // return "" when unset.
        return getBoolean("useBasicAuth", false);
    }

    public boolean isUseCustomExternalEventsTransmitter() {
        return getBoolean("useCustomExternalEventsTransmitter", false);
    }

    public boolean isUseExternalCamera() {
        return getBoolean("useExternalCamera", false);
    }

    public boolean isUsePricerIntegration() {
        return getBoolean("usePricerIntegration", false);
    }

    public boolean isUseRfIdReader() {
        return getBoolean("useRfIdReader", false);
    }

    public boolean isUseServerEvents() {
        return getBoolean("useServerEvents", false);
    }

    public boolean isVideoTransitionWaitInit() {
        return getBoolean("videoTransitionWaitInit", false);
    }

    public boolean isWebViewDebugEnabled() {
        return getBoolean("webViewDebug", false);
    }

    public boolean isWebViewSyncLoad() {
        return getBoolean("webViewSyncLoad", false);
    }

    public boolean isWorkingOffline() {
        return getBoolean("workingOffline", false);
    }

    public boolean keepScreenOn() {
        return getBoolean("keepScreenOn", true);
    }

    public boolean useExoplayer() {
        // Defaults to false, so ExoPlayer is used only when turned on.
        return getBoolean("useExoplayer", false);
    }

    public boolean useTextureViewForExoPlayer() {
        return getBoolean("useTextureViewForExoPlayer", false);
    }

    public boolean videoTransitionCompAuto() {
        return getBoolean("videoTransitionCompAuto", true);
    }

    public boolean getPrefResetNextItemCountdown() {
        return getBoolean("resetNextItemCountdown", false);
    }

    public boolean getPrefThermometerEventsEnabled() {
        // Reads "thermometerEventsIntegrationDefaultEnabled"; most getPref getters around it read
        // keys that differ from their names.
        return getBoolean("thermometerEventsIntegrationDefaultEnabled", false);
    }

    public boolean getPrefUseLocalProperties() {
        return getBoolean("useLocalProperties", false);
    }

    public boolean getPrefWebServerEnabled() {
        return getBoolean("webServerDefaultEnabled", false);
    }

    public boolean getPrefWebServerUseLocalPropertiesDefaultEnabled() {
        return getBoolean("webServerUseLocalPropertiesDefaultEnabled", false);
    }

    public boolean getPrefWebViewTrustAllSSL() {
        return getBoolean("webviewTrustAllSSL", false);
    }

    public String getBasicAuthLogin() {
        // String getters from here return "" when unset unless a different default is given;
        // callers can test with isEmpty or isBlank.
        return getString("basicAuthLogin", "");
    }

    public String getBasicAuthPassword() {
        return getString("basicAuthPassword", "");
    }

    public String getCameraVendor() {
        // One of the few string getters with a non-empty default.
        return getString("cameraVendor", "Seemetrix");
    }

    public String getClockServer() {
        // Defaults to the public NTP pool host when no server is set.
        return getString("playSyncNtpServer", "pool.ntp.org");
    }

    public String getContentParamsKey() {
        return getString("contentParamsKey", "");
    }

    public String getContentParamsName() {
        return getString("contentParamsName", "");
    }

    public String getControlTvIp() {
        return getString("controlTvIp", "");
    }

    public String getControlTvVendor() {
        return getString("controlTvVendor", "");
    }

    public String getCustomExtraInfo() {
        // Returns null, not "", when unset, like getDefaultScreenKey, getMacAddress and
        // getPlayerName below; callers must check for null.
        return getString("customExtraInfo", null);
    }

    public String getDefaultScreenKey() {
        return getString("defaultScreenKey", null);
    }

    public String getExternalCameraIP() {
        return getString("externalCameraIP", "");
    }

    public String getLocalConfigPath() {
        return getString("localConfigPath", "");
    }

    public String getManageConsolePassword() {
        return getString("manageConsolePassword", "");
    }

    public String getManageConsoleUser() {
        return getString("manageConsoleUser", "");
    }

    public String getPlaylistItemsTransitionType() {
        // The default is the text "Default", not an empty string.
        return getString("playlistItemsTransitionType", "Default");
    }

    public String getPrefRemoteEventScreenPropertyChildName() {
        return getString("remoteEventScreenPropertyChildName", "");
    }

    public String getPrefRemoteEventsApiKey() {
        return getString("remoteEventsApiKey", "");
    }

    public String getPrefRemoteEventsApiUrl() {
        return getString("remoteEventsApiUrl", "");
    }

    public String getPrefThermometerEventsPrefix() {
        return getString("thermometerEventsPrefix", "");
    }

    public String getPrefWebServerCounterGoParam() {
        // The three web server counter parameter names default to "go", "counter" and "stop".
        return getString("webServerCounterGoParam", "go");
    }

    public String getPrefWebServerCounterParam() {
        return getString("webServerCounterParam", "counter");
    }

    public String getPrefWebServerCounterStopParam() {
        return getString("webServerCounterStopParam", "stop");
    }

    public String getPrefWebViewCustomUserAgent() {
        return getString("webviewCustomUserAgent", "");
    }

    public String getPricerIntegrationHost() {
        return getString("pricerIntegrationHost", "");
    }

    public String getScreenKey() {
        // Blank here makes shouldAutoStart false.
        return getString("screenKey", "");
    }

    public String getServerEventsChannelId() {
        return getString("serverEventsChannelId", "");
    }

    public String getSonyClientId() {
        return getString("sonyClientId", "");
    }

    public String getSonyClientSecret() {
        return getString("sonyClientSecret", "");
    }

    public String getSonyConsoleBase() {
        return getString("sonyConsoleBase", "");
    }

    public String getSonyDeviceId() {
        return getString("sonyDeviceId", "");
    }

    public String getSonyHostIp() {
        return getString("sonyHostIp", "");
    }

    public String getStaticUpgradeServer() {
        return getString("staticUpgradeServer", "");
    }

    public String getStaticUpgradeVersionsFile() {
        return getString("staticUpgradeVersionsFile", "");
    }

    public String getStaticUpgradeVersionsSupportFile() {
        return getString("staticUpgradeVersionsSupportFile", "");
    }

    public String getUpgradeVersion() {
        // Defaults to the text "off", not an empty string.
        return getString("upgradeVersion", "off");
    }

    public String getPrefIotRemoteEventPrefix() {
        return getString("iotRemoteEventPrefix", "");
    }

    public String getRollingTextRenderer() {
        // The default "AUTO" makes isRollingTextAccelerated true when nothing is stored.
        return getString("rollingTextRenderer", "AUTO");
    }

    public String getLaunchOnSwipeAppExtra() {
        return getString("launchOnSwipeAppExtra", "");
    }

    public String getLaunchOnSwipeAppPackage() {
        return getString("launchOnSwipeAppPackage", "");
    }

    public String getLaunchOnTouchAppExtra() {
        return getString("launchOnTouchAppExtra", "");
    }

    public String getLaunchOnTouchAppPackage() {
        return getString("launchOnTouchAppPackage", "");
    }

    public String getMacAddress() {
        // Null when unset; setMacAddress(null) removes the key and restores that.
        return getString("macAddress", null);
    }

    public String getPlayerName() {
        return getString("playerName", null);
    }

    public long getClockRefTime() {
        // Integer getters from here read a long, and those returning int narrow it with intValue,
        // while the threshold and sync frequency getters read floats.
        return getLong("playSyncRefTime", 0L);
    }

    public int getClockRefreshInterval() {
        // Default 600000, passed as a boxed long and narrowed to int.
        return getLong("playSyncRefreshInterval", (long) 600000).intValue();
    }

    public long getClockVideoDelay() {
        return getLong("playSyncVideoDelay", 0L);
    }

    public long getControlTvCheckFrequency() {
        // Returned as stored, default 60, with no seconds-to-milliseconds conversion, unlike
        // getQueueSyncFrequencyMs.
        return getLong("controlTvCheckFrequency", 60L);
    }

    public int getControlTvVolumeLevel() {
        // -1 is the value returned when no volume level is stored.
        return getLong("controlTvVolumeLevel", (long) -1).intValue();
    }

    public int getLogFilesCount() {
        return getLong("logFilesCount", (long) 5).intValue();
    }

    public long getMaxFileAge() {
        // Returned in the stored units with no conversion; the defaults here and in the next two
        // getters are 30, 1024 and 200.
        return getLong("maxFileAge", 30L);
    }

    public long getMaxFreeCache() {
        return getLong("maxFreeCache", 1024L);
    }

    public long getMinFreeCache() {
        return getLong("minFreeCache", 200L);
    }

    public int getManageConsolePort() {
        // Falls back to PREF_MANAGE_CONSOLE_DEFPORT, 8090.
        return getLong("manageConsolePort", (long) PREF_MANAGE_CONSOLE_DEFPORT).intValue();
    }

    public int getPrefSerialEventsProductId() {
        return getLong("prefSerialEventsProductId", (long) 0).intValue();
    }

    public int getPrefSerialEventsVendorId() {
        return getLong("prefSerialEventsVendorId", (long) 0).intValue();
    }

    public float getPrefThermometerEventsFeverThreshold() {
        // The key is "feverThermometerThreshold", default 37.5.
        return getFloat("feverThermometerThreshold", 37.5f);
    }

    public float getPrefThermometerEventsReadingThreshold() {
        // The key is "readingThermometerThreshold", default 30.
        return getFloat("readingThermometerThreshold", 30f);
    }

    public int getPrefThermometerEventsPause() {
        return getLong("thermometerEventsPause", (long) 5).intValue();
    }

    public int getPrefWebServerCounter() {
        return getLong("webServerDefaultCounter", (long) 0).intValue();
    }

    public int getPrefWebServerPort() {
        // Default 8088, stored under "webServerDefaultPort".
        return getLong("webServerDefaultPort", (long) 8088).intValue();
    }

    public float getScreenSyncFrequency() {
        // Read as a float, default 1, from "syncFrequency".
        return getFloat("syncFrequency", 1f);
    }

    public int getTotalClicksUpdateInterval() {
        // Default 60000, narrowed to int.
        return getLong("totalClicksUpdateInterval", (long) 60000).intValue();
    }

    public long getWebImageWidgetRefreshPeriodMinutes() {
        // Returned as stored, with no conversion, unlike the seconds-based getters above.
        return getLong("webImageWidgetRefreshPeriod", 5L);
    }

    public int videoTransitionCompCount() {
        // The three video transition values default to 3, 100 and 1000; only the duration stays a
        // long.
        return getLong("videoTransitionCompCount", (long) 3).intValue();
    }

    public int videoTransitionCompDelay() {
        return getLong("videoTransitionCompDelay", (long) 100).intValue();
    }

    public long videoTransitionDuration() {
        return getLong("videoTransitionDuration", 1000L);
    }
}
