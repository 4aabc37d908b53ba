/*
 * Models one playable playlist item as received, with its timing, keys, scheduling and creative
 * properties, and decides whether and how it plays. A caller attaches the player and the owning
 * playlist through setup before the player-dependent methods run. Play decisions combine the
 * item's own schedule with the owning playlist's. modified and contentModified compare the item
 * with another copy to detect changes. The comma-separated creative properties are parsed once
 * into a map, from which the touch popup, alignment and impression settings are read and cached.
 */
package com.evbetia.player.model.item;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.report.ImpressionData;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.PlaylistModel;
import com.evbetia.player.model.ScreenPlayerModel;
import com.evbetia.player.model.base.IMediaElement;
import com.evbetia.player.model.base.ImpressionReportConf;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.item.config.PlaylistItemConfig;
import com.evbetia.player.model.item.schedule.PlayScheduleValidator;
import com.evbetia.player.model.item.schedule.models.SchedulingConfig;
import com.evbetia.player.model.item.schedule.models.SchedulingLegacyConverter;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.util.StringDateUtil;
import com.evbetia.player.util.Strings;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kotlin.Lazy;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.jetbrains.annotations.Nullable;
import org.koin.java.KoinJavaComponent;

/**
 * Self-typed generic parameter so ModelElement and the update handler work with the concrete
 * subclass type.
 */
public abstract class PlaylistItem<Model extends PlaylistItem<Model>> extends ModelElement<Model> implements IMediaElement {

    // -- static ---------------------------------------------------------------------

    private static final String POPUP_URL_PROPERTY = "touch.popupUrl";
    /**
     * Creative property keys read by getTouchPopup; the two delay values are parsed as longs
     * through getCreativeLongProperty.
     */
    private static final String DISMISS_DELAY_PROPERTY = "touch.dismissDelay";
    private static final String DISMISS_URL_PROPERTY = "touch.dismissUrlPattern";
    private static final String DISMISS_URL_DELAY_PROPERTY = "touch.dismissUrlDelay";
    /**
     * Creative property keys passed to ScaleAlignment by getScaleTypeX and getScaleTypeY.
     */
    static final String CR_PROPERTY_DISPLAY_ALIGN_H = "displayAlignH";
    static final String CR_PROPERTY_DISPLAY_ALIGN_V = "displayAlignV";

    @Expose public int duration;
    @Expose public String orderKey;
    /**
     * Legacy date and recurrence fields, used by getScheduling only while schedulingConfig is
     * null, and printed by formatItemLog.
     */
    @Expose protected String expireDate;
    @Expose protected String startDate;
    @Expose protected Integer startReccurenceTime;
    @Expose protected Integer expireReccurenceTime;
    @Expose protected Integer selectedReccurenceDays;
    @Expose @Nullable protected SchedulingConfig schedulingConfig;

    /**
     * When creativeRefKey is non-null it wins in getCreativeKey and getItemId, while getMediaKey
     * and getExtension always use creativeKey.
     */
    @Expose private String creativeKey;
    @Expose private String creativeRefKey;
    /**
     * While TRUE, modified and contentModified report a change for any other item.
     */
    @Expose public Boolean contentChanged;
    @Expose public Long modified;
    @Expose public String type;

    @Expose public List<String> eventTypesList;
    @Expose public Boolean playOnlyOnEvent;
    @Expose public Boolean ignoreEventsWhilePlaying;

    @Expose public int slidePriority;
    @Expose public boolean collectStatistics = false;
    @Expose public String creativeProperties = null;
    @Expose public String creativeLabel = null;

    @Expose @Nullable public PlaylistItemConfig config;
    /**
     * playlist, playlistKey and player are set by setup rather than deserialized, since they carry
     * no Expose annotation.
     */
    @Nullable protected PlaylistModel playlist;

    private String playlistKey;
    private ScreenPlayerModel player;
    /**
     * Filled on the first getCreativeProperties call and never rebuilt, so later changes to
     * creativeProperties are not seen.
     */
    private Map<String, String> creativePropertyMap;

    /**
     * Cached popup, kept null when no popup URL is configured.
     */
    WebPopupData touchPopup;
    private ImpressionData impressionData;

    /**
     * Koin resolves these on the first getValue call, not at construction.
     */
    private final Lazy<PlayScheduleValidator> scheduleValidator = KoinJavaComponent.inject(PlayScheduleValidator.class);
    private final Lazy<StringDateUtil> stringDateUtil = KoinJavaComponent.inject(StringDateUtil.class);

    public enum Type {CONTENT, MOVIE, PHOTO, ERROR}

    // -- methods --------------------------------------------

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getOrderKey() {
        return orderKey;
    }

    public void setOrderKey(String orderKey) {
        this.orderKey = orderKey;
    }

    public String getCreativeKey() {
        // Prefers the reference key, e.g. ref "R" and key "K" give "R".
        return creativeRefKey != null ? creativeRefKey : creativeKey;
    }

    public void setCreativeKey(String creativeKey) {
        this.creativeKey = creativeKey;
    }

    public void setCreativeRefKey(String creativeRefKey) {
        this.creativeRefKey = creativeRefKey;
    }

    public String getLogCreativeKey() {
        // Logs both keys only when they differ, e.g. ref "R" and key "K" give "R:K"; an equal or
        // missing ref gives just "K".
        if (creativeRefKey != null && !StringUtils.equals(creativeRefKey, creativeKey)) {
            return creativeRefKey + ":" + creativeKey;
        } else {
            return creativeKey;
        }
    }

    public String getPlaylistKey() {
        return playlistKey;
    }

    public void setPlaylistKey(String playlistKey) {
        this.playlistKey = playlistKey;
    }

    /**
     * Must run before getPlayer, getTouchPopup or onSkipCreative, which use player. A null
     * playlist counts as always allowed to play.
     */
    public void setup(ScreenPlayerModel player, @Nullable PlaylistModel playlist, String playlistKey) {
        this.playlistKey = playlistKey;
        this.player = player;
        this.playlist = playlist;
    }

    public void setContentChanged(Boolean contentChanged) {
        this.contentChanged = contentChanged;
    }

    @Override
    public synchronized boolean isLoadComplete() {
        // No update handler yet means the item is reported as not loaded.
        IUpdateHandler<Model> handler = getUpdateHandler();
        return handler != null && handler.isLoadComplete();
    }

    public boolean modified(PlaylistItem<?> other) {
        // True when other is null, any compared field differs, contentChanged is TRUE, or the test
        // reload flag is set. The same instance is never modified. Calling getScheduling here may
        // build and store schedulingConfig on both items.
        return
                other != this &&
                        (other == null ||
                                !ObjectUtils.equals(duration, other.duration) ||
                                !ObjectUtils.equals(orderKey, other.orderKey) ||
                                !ObjectUtils.equals(creativeKey, other.creativeKey) ||
                                !ObjectUtils.equals(creativeRefKey, other.creativeRefKey) ||
                                isPlaylistKeyDifferent(other) ||
                                !ObjectUtils.equals(getModifiedDate(), other.getModifiedDate()) ||
                                !ObjectUtils.equals(getScheduling(), other.getScheduling()) ||
                                getPlayOnlyOnEvent() != other.getPlayOnlyOnEvent() ||
                                Boolean.TRUE.equals(contentChanged) ||
                                AppContext.TEST_FORCE_CACHED_RELOAD
                        );
    }

    private boolean isPlaylistKeyDifferent(PlaylistItem<?> other) {
        // A change is counted only when both keys are known, so an item that has not had setup
        // called does not look modified.
        return playlistKey != null && other.playlistKey != null && !ObjectUtils.equals(playlistKey, other.playlistKey);
    }

    public String getItemId() {
        // E.g. creative key "R" and order key "3" give "R_3".
        return getCreativeKey() + "_" + orderKey;
    }

    public boolean contentModified(PlaylistItem<?> other) {
        // Narrower than modified: only the modified timestamp (boxed, so null differs from 0) and
        // contentChanged count.
        return
                other != this &&
                        (other == null ||
                                !ObjectUtils.equals(modified, other.modified) ||
                                Boolean.TRUE.equals(contentChanged)
                        );
    }

    /**
     * Copies only duration, keys, the start and expire dates and the scheduling config.
     */
    public void assignPlaylistDataFrom(PlaylistItem<?> data) {
        duration = data.duration;
        orderKey = data.orderKey;
        creativeKey = data.creativeKey;
        creativeRefKey = data.creativeRefKey;
        expireDate = data.expireDate;
        startDate = data.startDate;
        // The recurrence fields are not copied, so if data has no schedulingConfig, this item's
        // next getScheduling rebuilds one from the new dates and its own old recurrence values.
        schedulingConfig = data.schedulingConfig;
    }

    public void setModifiedDate(long modifiedDate) {
        this.modified = modifiedDate;
    }

    public long getModifiedDate() {
        // A missing timestamp reads as 0, so modified treats null and 0 as equal.
        return modified != null ? modified : 0;
    }

    public String getExtension() {
        return FilenameUtils.getExtension(getMediaKey());
    }

    @Override
    public String getMediaKey() {
        return creativeKey;
    }

    @Override
    public IAppContext getAppContext() {
        return AppContext.getInstance();
    }

    @Override
    public String getDisplayName() {
        return creativeLabel != null ? creativeLabel : "Item " + getOrderKey();
    }

    public boolean isLoopedOnSchedule() {
        // Both the item schedule and the owning playlist must allow it.
        return scheduleValidator.getValue().isLoopedOnSchedule(getScheduling()) && isPlaylistAllowedToPlay();
    }

    public boolean isAllowedToPlay() {
        return scheduleValidator.getValue().isAllowedToPlay(getScheduling()) && isPlaylistAllowedToPlay();
    }

    public boolean isPlaylistAllowedToPlay() {
        // Items without a playlist are never blocked by playlist scheduling.
        return playlist == null || playlist.isAllowedToPlay();
    }

    // parses "key=value,key2=value2" into a map, built once on first use
    private Map<String, String> getCreativeProperties() {
        if (creativePropertyMap == null) {
            creativePropertyMap = new HashMap<String, String>();
            if (creativeProperties != null) {
                String[] propPairs = creativeProperties.split(",");
                for (String pair : propPairs) {
                    // Limit 2 keeps later '=' in the value; "a=1,b,c=x=y" maps a to "1", b to null
                    // and c to "x=y".
                    String[] keyValue = pair.split("=", 2);
                    if (keyValue.length > 0) {
                        creativePropertyMap.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : null);
                    }
                }
            }
        }
        return creativePropertyMap;
    }

    public String getCreativeProperty(String prop) {
        // Returns null both for an absent key and for a key given without "=".
        return creativeProperties != null ? getCreativeProperties().get(prop) : null;
    }

    public Long getCreativeLongProperty(String prop) {
        String property = creativeProperties != null ? getCreativeProperties().get(prop) : null;
        Long longPropr = null;
        // Blank or missing values give null without a warning; only unparsable text such as "5s"
        // is logged.
        if (!StringUtils.isBlank(property)) {
            try {
                longPropr = Long.parseLong(property);
            } catch (Exception e) {
                logWarning("can't parse " + prop + " from " + property);
            }
        }
        return longPropr;
    }

    public ScreenPlayerModel getPlayer() {
        return player;
    }

    public List<String> getEventTypesList() {
        return eventTypesList;
    }

    public void setEventTypesList(List<String> eventTypesList) {
        this.eventTypesList = eventTypesList;
    }

    public String getCreativeLabel() {
        return creativeLabel;
    }

    public Boolean getPlayOnlyOnEvent() {
        // A missing flag counts as false.
        return playOnlyOnEvent != null && playOnlyOnEvent;
    }

    public Boolean getIgnoreEventsWhilePlaying() {
        return ignoreEventsWhilePlaying != null && ignoreEventsWhilePlaying;
    }

    public int getSlidePriority() {
        return slidePriority;
    }

    public WebPopupData getTouchPopup() {
        if (touchPopup == null) {
            String popupUrl = getCreativeProperty(POPUP_URL_PROPERTY);
            // Without a popup URL nothing is cached, so each call checks the properties again.
            if (popupUrl == null || popupUrl.isEmpty()) {
                return null;
            }
            // Needs player from setup.
            popupUrl = player.transformText(popupUrl);
            String dismissUrlPattern = getCreativeProperty(DISMISS_URL_PROPERTY);
            Pattern pattern = null;
            try {
                // A missing or invalid dismiss pattern is logged and leaves pattern null, so the
                // popup is still built.
                pattern = Pattern.compile(dismissUrlPattern);
            } catch (Exception e) {
                logWarning("can't parse " + DISMISS_URL_PROPERTY + " from " + dismissUrlPattern, e);
            }
            touchPopup = new WebPopupData(
                    popupUrl,
                    getCreativeLongProperty(DISMISS_DELAY_PROPERTY),
                    pattern,
                    getCreativeLongProperty(DISMISS_URL_DELAY_PROPERTY)
            );
        }
        return touchPopup;
    }

    public ScaleAlignment getScaleTypeX() {
        return ScaleAlignment.getAlignH(getCreativeProperty(CR_PROPERTY_DISPLAY_ALIGN_H));
    }

    public ScaleAlignment getScaleTypeY() {
        return ScaleAlignment.getAlignV(getCreativeProperty(CR_PROPERTY_DISPLAY_ALIGN_V));
    }

    public String formatItemLog() {
        StringBuilder label = new StringBuilder();
        Date now = Calendar.getInstance().getTime();
        // Skips the placeholder start and expire dates, which mean no limit.
        if (!StringUtils.isBlank(startDate) && !"0000-00-00 00:00:00".equals(startDate)) {
            label.append(" start=").append(FastDateFormat.getInstance("dd/MM/yy HH::mm:ss").format(stringDateUtil.getValue().stringToDate(startDate, now, false)));
        }
        if (!StringUtils.isBlank(expireDate) && !"9999-12-30 00:00:00".equals(expireDate)) {
            label.append(" expir=").append(FastDateFormat.getInstance("dd/MM/yy HH::mm:ss").format(stringDateUtil.getValue().stringToDate(expireDate, now, false)));
        }
        // A recurrence time of 0 or null is left out of the log.
        if (startReccurenceTime != null && startReccurenceTime != 0) {
            Date startDateSecToday = stringDateUtil.getValue().secToDayTime(startReccurenceTime);
            label.append(" rec.start=").append(FastDateFormat.getInstance("HH::mm:ss").format(startDateSecToday));
        }
        if (expireReccurenceTime != null && expireReccurenceTime != 0) {
            Date expiryDateSecToday = stringDateUtil.getValue().secToDayTime(expireReccurenceTime);
            label.append(" rec.expir=").append(FastDateFormat.getInstance("HH::mm:ss").format(expiryDateSecToday));
        }
        // selectedReccurenceDays is a bit mask of week days
        String daysLog = "";
        if (selectedReccurenceDays != null) {
            int i = 0;
            while (i < 7) {
                // Bit i set means day index i, e.g. 5 (binary 101) gives "0,2,".
                if ((selectedReccurenceDays & (1 << i)) != 0) {
                    daysLog += i + ",";
                }
                i++;
            }
        }
        if (!StringUtils.isBlank(daysLog)) {
            label.append(" rec.days=(").append(daysLog);
            // Drops the trailing comma from daysLog, so 5 prints " rec.days=(0,2)".
            label.setLength(label.length() - 1);
            label.append(")");
        }
        // The label goes in front of the collected schedule parts.
        label.insert(0, getCreativeLabel());

        return label.toString();
    }

    public void onSkipCreative(String reason) {
        getPlayer().getScreen().onSkipCreative(this, reason);
    }

    public ImpressionData getImpressionData() {
        // Built once and then reused, whatever the outcome.
        if (impressionData == null) {
            String impConf = getCreativeProperty("impressionReportConf");
            if (!StringUtils.isEmpty(impConf)) {
                try {
                    ImpressionReportConf impressionReportConf = Strings.GSON.fromJson(impConf, ImpressionReportConf.class);
                    if (impressionReportConf != null) {
                        // Only an enabled config supplies an impression key.
                        if (impressionReportConf.enabled) {
                            impressionData = new ImpressionData(impressionReportConf.impressionKey);
                        }
                    }

                } catch (Exception ex) {
                    logError("error parsing item impressionConf", ex);
                }
            }
            // A missing, disabled or unparsable config falls back to a default ImpressionData, so
            // the result is never null.
            if (impressionData == null) {
                impressionData = new ImpressionData();
            }
        }
        return impressionData;
    }

    public SchedulingConfig getScheduling() {
        if (schedulingConfig == null) {
            // Converted from the legacy fields once and stored, so later changes to those fields
            // are not picked up unless schedulingConfig is cleared.
            schedulingConfig = SchedulingLegacyConverter.createConfig(startDate, expireDate, startReccurenceTime, expireReccurenceTime, selectedReccurenceDays);
        }
        return schedulingConfig;
    }

    public SchedulingConfig getPlaylistScheduling() {
        // Without a playlist an empty config is returned instead of null.
        return playlist != null ? playlist.getScheduling() : SchedulingConfig.getEMPTY_CONFIG();
    }

    public abstract Type getType();

    @Override
    public void activateUpdate() {
    }

    @Override
    public abstract void getDownloadStatus(DownloadStatusSnapshot status);

    @Override
    public void activateUpdateIfExpired() {
    }

    public void setContentParameters(Map<String, Object> parameters) {
    }

    public String getSkipReason() {
        return null;
    }
}
