/*
 * Holds the latest audience counts, split into presence and viewer groups by gender and age. The
 * update method copies them in from a camera status and stamps the time. Both update and clone
 * lock the instance, so a clone is a consistent snapshot that can be read without racing a
 * background update.
 */
package com.evbetia.player.app.audience;

import com.evbetia.player.app.audience.trumedia.TruMediaCameraStatus;

public class AudienceStatus {

    public int presenceMales = 0;
    public int presenceFemales = 0;
    public int presenceUnknown = 0;
    public int presenceChildren = 0;
    public int presenceAdults = 0;
    public int presenceSeniors = 0;
    public int viewersMales = 0;
    public int viewersFemales = 0;
    public int viewersUnknown = 0;
    public int viewersChildren = 0;
    public int viewersAdults = 0;
    public int viewersSeniors = 0;

    /**
     * Milliseconds since the epoch of the last update call; stays 0 until the first one.
     */
    public long lastUpdated;

    /**
     * Copies all twelve counts and then stamps the time while holding the lock, so no clone sees a
     * mix of old and new values.
     */
    public synchronized void update(TruMediaCameraStatus status) {
        this.presenceMales = status.presenceMales;
        this.presenceFemales = status.presenceFemales;
        this.presenceUnknown = status.presenceUnknown;
        this.presenceChildren = status.presenceChildren;
        this.presenceAdults = status.presenceAdults;
        this.presenceSeniors = status.presenceSeniors;
        this.viewersMales = status.viewersMales;
        this.viewersFemales = status.viewersFemales;
        this.viewersUnknown = status.viewersUnknown;
        this.viewersChildren = status.viewersChildren;
        this.viewersAdults = status.viewersAdults;
        this.viewersSeniors = status.viewersSeniors;

        this.lastUpdated = System.currentTimeMillis();
    }

    @Override
    public synchronized AudienceStatus clone() {
        AudienceStatus clone = new AudienceStatus();

        clone.presenceMales = this.presenceMales;
        clone.presenceFemales = this.presenceFemales;
        clone.presenceUnknown = this.presenceUnknown;
        clone.presenceChildren = this.presenceChildren;
        clone.presenceAdults = this.presenceAdults;
        clone.presenceSeniors = this.presenceSeniors;
        clone.viewersMales = this.viewersMales;
        clone.viewersFemales = this.viewersFemales;
        clone.viewersUnknown = this.viewersUnknown;
        clone.viewersChildren = this.viewersChildren;
        clone.viewersAdults = this.viewersAdults;
        clone.viewersSeniors = this.viewersSeniors;

        clone.lastUpdated = this.lastUpdated;

        return clone;
    }

    /**
     * True when the twelve counts sum above zero; for example, one adult viewer with everything
     * else zero gives 1 and true, while a never-updated instance gives false.
     */
    public boolean hasAudience() {
        return (this.presenceMales + this.presenceFemales + this.presenceUnknown +
                this.presenceChildren + this.presenceAdults + this.presenceSeniors +
                this.viewersMales + this.viewersFemales + this.viewersUnknown +
                this.viewersChildren + this.viewersAdults + this.viewersSeniors) > 0;
    }
}
