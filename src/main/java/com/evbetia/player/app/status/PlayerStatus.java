/*
 * Collects the player's runtime state and renders it as a text report or as a cached JSON summary.
 * That state covers screen and app start times, network check and success times, playlist
 * position, play rounds and play state. Start times are stored as elapsed-realtime values and
 * converted to wall-clock time when read, so uptimes do not depend on wall-clock changes. Other
 * timestamps are wall-clock milliseconds, with -1 meaning not yet set. A play state change sends a
 * device status report through a lazily injected service. getPlayState reports started as hang
 * when no playing time was recorded in the last 70 seconds. The JSON combines the download and
 * HDMI status maps and is rebuilt at most once per minute.
 */
package com.evbetia.player.app.status;

import com.google.gson.Gson;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.service.device.IDevicePullingService;
import com.evbetia.player.app.status.download.DownloadStatus;
import com.evbetia.player.app.status.hdmi.HdmiStatus;
import com.evbetia.player.util.time.TimeProvider;

import java.util.TimeZone;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Lazy;

import org.apache.commons.lang3.ObjectUtils;
import org.koin.java.KoinJavaComponent;

public class PlayerStatus implements IStatus {

    // application start elapsed time
    private final long appElapsedStartTime = TimeProvider.elapsedRealtime();

    // screen start elapsed time
    private volatile long screenStartElapsedTime = -1;

    // screen last update time (any kind of update)
    private volatile long screenLastNetCheckTime = -1;

    // screen last update time (successful)
    private volatile long screenLastNetOkTime = -1;

    // screen last rebuild time (successful)
    private volatile long screenLastChangeTime = -1;

    // last playlist item change time
    private volatile long playitemLastChangeTime = -1;

    // playlist item index
    private volatile int playitemIndex = -1;

    // playlist index
    private volatile int playlistIndex = -1;

    // play round count
    private volatile long playroundCount = -1;

    // rotator status
    private volatile String rotatorStatus = null;

    // cached playing on screen playlist key
    private String playlistKey;

    // cached playing on screen creative key
    private String creativeKey;

    // screen name
    private volatile String screenName;

    /**
     * Cache for getPlayerStatusJson; null forces a rebuild on the next call.
     */
    private String lastStatusJson = null;
    /**
     * Wall-clock milliseconds of the last JSON rebuild.
     */
    private long lastStatusRequest = 0;
    /**
     * Calls within 60 seconds of the last rebuild return the cached string, even if the underlying
     * statuses have changed since.
     */
    private final long STATUS_REQUEST_INTERVAL_MILLIS = 60000L;

    /**
     * Maps the elapsed start onto the wall clock. E.g. now=1,000,000, elapsed=50,000, start=20,000
     * gives 970,000. If never set (-1), the result is -1.
     */
    public long getScreenStartTime() {
        if (screenStartElapsedTime < 0) return -1;
        return TimeProvider.currentTimeMillis() - (TimeProvider.elapsedRealtime() - screenStartElapsedTime);
    }

    public void setScreenStartTime() {
        // Stores elapsed realtime, not wall-clock time; getScreenStartTime converts it when read.
        this.screenStartElapsedTime = TimeProvider.elapsedRealtime();
    }

    public long getScreenLastNetCheckTime() {
        return screenLastNetCheckTime;
    }

    public void setScreenLastNetCheckTime() {
        this.screenLastNetCheckTime = TimeProvider.currentTimeMillis();
    }

    public long getScreenLastNetOkTime() {
        return screenLastNetOkTime;
    }

    public void setScreenLastNetOkTime() {
        this.screenLastNetOkTime = TimeProvider.currentTimeMillis();
    }

    public long getScreenLastChangeTime() {
        return screenLastChangeTime;
    }

    public void setScreenLastChangeTime() {
        this.screenLastChangeTime = TimeProvider.currentTimeMillis();
    }

    public long getPlayItemLastChangeTime() {
        return playitemLastChangeTime;
    }

    public void setPlayItemLastChangeTime() {
        this.playitemLastChangeTime = TimeProvider.currentTimeMillis();
    }

    public int getPlayItemIndex() {
        return playitemIndex;
    }

    public int getPlaylistIndex() {
        return playlistIndex;
    }

    /**
     * Arguments are playlist first, then item; printStatus prints them as playlist.item.
     */
    public void setPlayItemIndex(int playlistIndex, int index) {
        this.playitemIndex = index;
        this.playlistIndex = playlistIndex;
    }

    public void setCreativeKey(String creativeKey) {
        this.creativeKey = creativeKey;
    }

    public String getCreativeKey() {
        return this.creativeKey;
    }

    public void setPlaylistKey(String key) {
        this.playlistKey = key;
    }

    public String getPlaylistKey() {
        return this.playlistKey;
    }

    public long getPlayRoundCount() {
        return playroundCount;
    }

    /**
     * Widened into the long field; passing -1 makes printStatus leave out the round.
     */
    public void setPlayRoundCount(int playroundCount) {
        this.playroundCount = playroundCount;
    }

    /**
     * Starting from the initial -1, the first increment gives 0.
     */
    public void incrementPlayRoundCount() {
        this.playroundCount += 1;
    }

    public long getAppStartTime() {
        // Same elapsed-to-wall-clock mapping as getScreenStartTime. It needs no -1 guard because
        // the app start is captured when the object is built.
        return TimeProvider.currentTimeMillis() - (TimeProvider.elapsedRealtime() - appElapsedStartTime);
    }

    public synchronized String getScreenName() {
        return this.screenName;
    }

    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public String getRotatorStatus() {
        return this.rotatorStatus;
    }

    public void setRotatorStatus(String st) {
        this.rotatorStatus = st;
    }

    /**
     * Appends memory info and then a multi-line report, reading values from the PlayerStatus
     * instance held by AppContext.
     */
    public void printStatus(StringBuilder status) {

        final IAppContext appContext = AppContext.getInstance();
        appContext.printMemoryInfo(status);

        status.append("\n");

        final PlayerStatus playerStatus = AppContext.getInstance().getPlayerStatus();

        status.append("Screen: ").append(playerStatus.getScreenName()).append("\n");
        final long now = TimeProvider.currentTimeMillis();

        status.append("Screen uptime: ")
                .append(formatUptime(playerStatus.getScreenStartTime(), now))
                .append(" ")
                .append("App uptime: ")
                .append(formatUptime(playerStatus.getAppStartTime(), now))
                .append("\n");

        status.append("Connection Attempt: ")
                .append(formatLastTime(playerStatus.getScreenLastNetCheckTime()));

        // A time is flagged as stalled when it is older than twice the screen update interval. For
        // example, with a 30,000 ms interval and a last check 70,000 ms ago, 70,000 > 60,000 gives
        // " (stall!)". An unset -1 time makes the difference huge, so it is shown as stalled.
        if (now - playerStatus.getScreenLastNetCheckTime() > appContext.getScreenUpdateInterval() * 2) {
            status.append(" (stall!)");
        } else {
            status.append(" (ok)");
        }

        status.append("\n");

        status.append("Connection Success: ")
                .append(formatLastTime(playerStatus.getScreenLastNetOkTime()));

        if (now - playerStatus.getScreenLastNetOkTime() > appContext.getScreenUpdateInterval() * 2) {
            status.append(" (stall!)");
        } else {
            status.append(" (ok)");
        }

        status.append("\n");

        status.append("Playlist Change: ")
                .append(formatLastTime(playerStatus.getScreenLastChangeTime()));

        // The switch line appears only after an item change has been recorded.
        if (playerStatus.getPlayItemLastChangeTime() > 0) {
            status.append("\n");
            status.append("Playlist Switch: ")
                    .append(formatLastTime(playerStatus.getPlayItemLastChangeTime()));

            // After a recorded switch, a negative item index prints "switch ERROR" instead of the
            // position. For example, playlist 2 and item 5 print ", item #2.5".
            if (playerStatus.getPlayItemIndex() >= 0)
                status.append(", item #")
                        .append(Long.toString(playerStatus.getPlaylistIndex()))
                        .append(".")
                        .append(Long.toString(playerStatus.getPlayItemIndex()));
            else
                status.append(" switch ERROR");

            if (playerStatus.getPlayRoundCount() >= 0)
                status.append(", round ").append(Long.toString(playerStatus.getPlayRoundCount()));
        }
    }

    /**
     * A start that is zero or negative, such as the unset -1 from getScreenStartTime, gives
     * "NONE".
     */
    public static String formatUptime(long startMillis, long now) {
        if (startMillis > 0) {
            long diff = now - startMillis;
            return formatDurationTime(diff);
        } else return "NONE";
    }

    public static String formatLastTime(long time) {
        if (time > 0) {
            // Builds a new formatter on each call, using the device's time zone and locale. For
            // example, 3 March at 14:05:09 prints "3/3 14:05:09".
            SimpleDateFormat c = new SimpleDateFormat("M/d HH:mm:ss", Locale.getDefault());
            return c.format(new Date(time));
        } else return "NONE";
    }

    /**
     * Splits off whole days, then formats the duration as an instant after the epoch, so HH wraps
     * at 24. For example, 90,061,000 ms is 1 day plus 3,661,000 ms and prints "1d 01:01:01". Zero
     * or negative gives "NONE".
     */
    public static String formatDurationTime(long diff) {
        if (diff > 0) {
            StringBuilder result = new StringBuilder();

            if (diff >= 24 * 3600000L) {
                long days = diff / (24 * 3600000L);
                result.append(days).append("d ");
            }
            SimpleDateFormat c = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            // UTC keeps the local time-zone offset from being added to the duration.
            c.setTimeZone(TimeZone.getTimeZone("UTC"));
            result.append(c.format(new Date(diff)));
            return result.toString();
        } else return "NONE";
    }

    public enum ActivityState {down, starting, started, finishing}
    public enum PlayState {started, stopped, hang};

    public PlayerStatus() {

        this.downloadStatus = new DownloadStatus();
        this.hdmiStatus = new HdmiStatus();
        // Resolved on the first getValue call in setPlayState, so constructing this status does
        // not need the device service yet.
        this.deviceService = KoinJavaComponent.inject(IDevicePullingService.class);
        this.playState = PlayState.stopped;
        // With 0, getPlayState reports a started state as hang until updateLastPlayingTime is
        // first called.
        this.lastPlayTime = 0;
    }

    private DownloadStatus downloadStatus;
    private HdmiStatus hdmiStatus;

    private Lazy<IDevicePullingService> deviceService;
    private volatile PlayState playState;
    volatile long lastPlayTime;

    /**
     * While playing, callers must refresh this within 70 seconds, or getPlayState reports hang.
     */
    public void updateLastPlayingTime() {
        this.lastPlayTime = TimeProvider.currentTimeMillis();
    }

    public void setPlayState(PlayState st) {

        // Null-safe comparison. A device status report is sent only on a real change, so repeated
        // calls with the same state send nothing.
        if (!ObjectUtils.equals(playState,st)) {
            playState = st;
            deviceService.getValue().sendDeviceStatus();
        }
    }

    public PlayState getPlayState() {
        // hanging after 70 seconds
        long timeoutInterval = 70 * 1000;
        long now = TimeProvider.currentTimeMillis();

        // Within the window the stored state is returned unchanged; after it, only started becomes
        // hang. For example, with a last play 80,000 ms ago, started returns hang and stopped
        // stays stopped.
        if (now - lastPlayTime < timeoutInterval)
            return playState;

        if (PlayState.started.equals( playState )) {
            return PlayState.hang;
        } else {
            return playState;
        }
    }

    @Override
    public Map<String, Object> getStatusMap() {

        Map<String, Object> data = new HashMap<>();
        // Only the app start time is exposed in this map.
        data.put("appStartTime", getAppStartTime());
        return data;
    }

    @Override
    public String getStatusName() {
        return "playerStatus";
    }

    public DownloadStatus getDownloadStatus() {
        return downloadStatus;
    }
    public HdmiStatus getHdmiStatus() {return hdmiStatus;}

    public String getPlayerStatusJson() {

        long now = TimeProvider.currentTimeMillis();
        // Rebuilds when there is no cache or more than 60 seconds have passed since the last
        // rebuild. For example, with a last rebuild at 100,000, now = 160,001 rebuilds, while now
        // = 160,000 returns the cached string.
        if (null == lastStatusJson || (lastStatusRequest + STATUS_REQUEST_INTERVAL_MILLIS < now)) {
            lastStatusRequest = now;

            List<IStatus> statuses = new LinkedList<>();
            statuses.add( getDownloadStatus());
            statuses.add( getHdmiStatus());

            Map<String, Map<String,Object>> statusData = new HashMap<>();

            for( IStatus status: statuses) {
                // Statuses with a null or empty map are left out, so the JSON can be an empty
                // object.
                if (null != status.getStatusMap() && !status.getStatusMap().isEmpty() )
                    statusData.put(status.getStatusName(), status.getStatusMap());
            }

            Gson gson = new Gson();

            lastStatusJson = gson.toJson(statusData);
        }
        return lastStatusJson;
    }

}
