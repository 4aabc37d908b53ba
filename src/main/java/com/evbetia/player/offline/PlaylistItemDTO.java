/*
 * Mutable record for one playlist item in the offline screen model, with public fields plus
 * accessors, ordered through IOrderedKey by orderKey. Getters for the optional Boolean flags
 * report null as false. adjustForPlayerItem normalises the keys and the event list before the item
 * is serialised.
 */
package com.evbetia.player.offline;

import com.evbetia.player.util.time.TimeProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement
class PlaylistItemDTO implements IOrderedKey {

    public static final int LABEL_MAX_LEN = 40;
    /**
     * Used by getEventTypesAsList; split treats it as a regex, in which ; has no special meaning.
     */
    public static final String EVENT_TYPES_DELIMITER = ";";

    public int slidePriority;

    public String expireDate;

    public String startDate;

    public Integer startReccurenceTime;

    public Integer expireReccurenceTime;

    public Integer selectedReccurenceDays;

    public String creativeLabel;

    public Long duration;

    public Long modified;

    public Boolean collectStatistics;

    public String creativeProperties;

    public String fileKey;

    public String playlistKey;

    public String creativeKey;

    public String creativeRefKey;

    public String eventTypes;

    public Boolean ignoreEventsWhilePlaying;

    /**
     * Starts empty; adjustForPlayerItem fills it from eventTypes.
     */
    public List<String> eventTypesList = new ArrayList<String>();

    public Boolean playOnlyOnEvent;

    /**
     * Stays null until set; the comparator then sorts the item as if its key were
     * Integer.MAX_VALUE / 2.
     */
    public Long orderKey;

    public PlaylistItemDTO() {
        // Every new item is stamped with its creation time as the modified value.
        this.modified = TimeProvider.currentTimeMillis();
    }

    public String getPlaylistKey() {
        return this.playlistKey;
    }

    public void setPlaylistKey(String playlistGUID) {
        this.playlistKey = playlistGUID;
    }

    public String getCreativeKey() {
        return this.creativeKey;
    }

    public void setCreativeKey(String creativeGUID) {
        this.creativeKey = creativeGUID;
    }

    public Long getOrderKey() {
        return this.orderKey;
    }

    public void setOrderKey(Long order) {
        this.orderKey = order;
    }

    public Long getModified() {
        return this.modified;
    }

    public void setModified(Long modified) {
        this.modified = modified;
    }

    public Long getDuration() {
        return this.duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public String getExpireDate() {
        return this.expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public String getStartDate() {
        return this.startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setStartReccurenceTime(Integer startReccurenceTime) {
        this.startReccurenceTime = startReccurenceTime;
    }

    public Integer getStartReccurenceTime() {
        return this.startReccurenceTime;
    }

    public void setExpireReccurenceTime(Integer expireReccurenceTime) {
        this.expireReccurenceTime = expireReccurenceTime;
    }

    public Integer getExpireReccurenceTime() {
        return this.expireReccurenceTime;
    }

    public void setSelectedReccurenceDays(Integer selectedReccurenceDays) {
        this.selectedReccurenceDays = selectedReccurenceDays;
    }

    public Integer getSelectedReccurenceDays() {
        return this.selectedReccurenceDays;
    }

    public Boolean getCollectStatistics() {
        return this.collectStatistics != null ? this.collectStatistics : false;
    }

    public void setCollectStatistics(Boolean collectStatistics) {
        this.collectStatistics = collectStatistics;
    }

    public String getCreativeProperties() {
        return this.creativeProperties;
    }

    public String getCreativeLabel() {
        return creativeLabel;
    }

    public void setCreativeLabel(String creativeLabel) {
        this.creativeLabel = creativeLabel;
    }

    public String getFileKey() {
        return this.fileKey;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    public void setEventTypes(String eventTypes) {
        this.eventTypes = eventTypes;
    }

    /**
     * String.split drops trailing empty strings, so "a;b;" gives [a, b] while "a;;b" gives [a, "",
     * b]. A null or blank value gives a new empty ArrayList; otherwise the list is fixed-size and
     * adding to it throws.
     */
    public List<String> getEventTypesAsList() {
        List<String> result = new ArrayList<String>();
        if (StringUtils.isNotBlank(eventTypes)) {
            result = Arrays.asList(eventTypes.split(EVENT_TYPES_DELIMITER));
        }
        return result;
    }

    public Boolean getIgnoreEventsWhilePlaying() {
        return this.ignoreEventsWhilePlaying == null ? false : this.ignoreEventsWhilePlaying;
    }

    public void setIgnoreEventsWhilePlaying(Boolean ignoreEventsWhilePlaying) {
        this.ignoreEventsWhilePlaying = ignoreEventsWhilePlaying;
    }

    public Boolean getPlayOnlyOnEvent() {
        return this.playOnlyOnEvent == null ? false : this.playOnlyOnEvent;
    }

    public void setPlayOnlyOnEvent(Boolean playOnlyOnEvent) {
        this.playOnlyOnEvent = playOnlyOnEvent;
    }

    public int getSlidePriority() {
        return slidePriority;
    }

    public void setSlidePriority(int slidePriority) {
        this.slidePriority = slidePriority;
    }

    public String getCreativeRefKey() {
        return creativeRefKey;
    }

    public void setCreativeRefKey(String creativeRefKey) {
        this.creativeRefKey = creativeRefKey;
    }

    /**
     * When a file key is set, no ref key exists yet and the two keys differ, the creative key
     * moves to creativeRefKey and the file key takes its place. For example, creativeKey c1 with
     * fileKey f1 becomes creativeKey f1 and creativeRefKey c1. creativeRefKey is then set, so a
     * second call changes nothing. Items with equal keys, as generateItem makes, are left as they
     * are.
     */
    public void adjustForPlayerItem() {
        if (fileKey != null && creativeRefKey == null) {
            if (!StringUtils.equals(creativeKey, fileKey)) {
                creativeRefKey = creativeKey;
                creativeKey = fileKey;
            }
        }

        // Fills the list only while it is still empty, so entries already in eventTypesList are
        // kept and eventTypes is then ignored.
        if (eventTypesList.isEmpty() && !StringUtils.isBlank(eventTypes)) {
            eventTypesList = getEventTypesAsList();
        }
    }
}
