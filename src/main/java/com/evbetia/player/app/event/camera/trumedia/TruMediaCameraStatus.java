/*
 * Holds twelve audience counts: presence and viewers for children, adults and seniors of each sex.
 * TruMediaParser fills them through the constructor that takes its Result, and
 * TruMediaAudienceProvider reads them to choose events. equals and hashCode cover exactly the same
 * twelve fields, so two statuses with identical counts compare and hash alike. hasAudience reports
 * whether any count adds up above zero.
 */
package com.evbetia.player.app.event.camera.trumedia;

import com.evbetia.player.app.event.camera.ICameraStatus;

public class TruMediaCameraStatus implements ICameraStatus {
    /**
     * Every count starts at 0, so an instance from the no-argument constructor has no audience.
     */
    public int presenceChildMales = 0;
    public int presenceChildFemales = 0;
    public int presenceAdultMales = 0;
    public int presenceAdultFemales = 0;
    public int presenceSeniorMales = 0;
    public int presenceSeniorFemales = 0;
    public int viewersChildMales = 0;
    public int viewersChildFemales = 0;
    public int viewersAdultMales = 0;
    public int viewersAdultFemales = 0;
    public int viewersSeniorMales = 0;
    public int viewersSeniorFemales = 0;

    public TruMediaCameraStatus() {
    }

    /**
     * Copies the ints out of the Result, so later changes to that Result do not reach this status.
     * Result's own constructor creates the Presence and Viewers objects and their Males and
     * Females objects, so none of these chains meets a null when the Result comes from it.
     */
    public TruMediaCameraStatus(TruMediaParser.Result result) {
        presenceChildMales = result.presense.males.children;
        presenceChildFemales = result.presense.females.children;
        presenceAdultMales = result.presense.males.adults;
        presenceAdultFemales = result.presense.females.adults;
        presenceSeniorMales = result.presense.males.seniors;
        presenceSeniorFemales = result.presense.females.seniors;

        viewersChildMales = result.viewers.males.children;
        viewersChildFemales = result.viewers.females.children;
        viewersAdultMales = result.viewers.males.adults;
        viewersAdultFemales = result.viewers.females.adults;
        viewersSeniorMales = result.viewers.males.seniors;
        viewersSeniorFemales = result.viewers.females.seniors;
    }

    /**
     * Lists all twelve counts by name, presence fields before viewer fields.
     */
    @Override
    public String toString() {
        return "TruMediaCameraStatus [" +
                "presenceChildMales=" + presenceChildMales +
                ", presenceChildFemales=" + presenceChildFemales +
                ", presenceAdultMales=" + presenceAdultMales +
                ", presenceAdultFemales=" + presenceAdultFemales +
                ", presenceSeniorMales=" + presenceSeniorMales +
                ", presenceSeniorFemales=" + presenceSeniorFemales +
                ", viewersChildMales=" + viewersChildMales +
                ", viewersChildFemales=" + viewersChildFemales +
                ", viewersAdultMales=" + viewersAdultMales +
                ", viewersAdultFemales=" + viewersAdultFemales +
                ", viewersSeniorMales=" + viewersSeniorMales +
                ", viewersSeniorFemales=" + viewersSeniorFemales +
                "]";
    }

    /**
     * Folds the twelve counts into one int with the usual multiply-by-31 step; overflow wraps
     * silently per Java int arithmetic, which is harmless for hashing.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + presenceAdultFemales;
        result = prime * result + presenceAdultMales;
        result = prime * result + presenceChildFemales;
        result = prime * result + presenceChildMales;
        result = prime * result + presenceSeniorFemales;
        result = prime * result + presenceSeniorMales;
        result = prime * result + viewersAdultFemales;
        result = prime * result + viewersAdultMales;
        result = prime * result + viewersChildFemales;
        result = prime * result + viewersChildMales;
        result = prime * result + viewersSeniorFemales;
        result = prime * result + viewersSeniorMales;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so an instance of a subclass is never equal to a plain
        // TruMediaCameraStatus even with the same counts.
        if (getClass() != obj.getClass())
            return false;
        TruMediaCameraStatus other = (TruMediaCameraStatus) obj;
        if (presenceAdultFemales != other.presenceAdultFemales)
            return false;
        if (presenceAdultMales != other.presenceAdultMales)
            return false;
        if (presenceChildFemales != other.presenceChildFemales)
            return false;
        if (presenceChildMales != other.presenceChildMales)
            return false;
        if (presenceSeniorFemales != other.presenceSeniorFemales)
            return false;
        if (presenceSeniorMales != other.presenceSeniorMales)
            return false;
        if (viewersAdultFemales != other.viewersAdultFemales)
            return false;
        if (viewersAdultMales != other.viewersAdultMales)
            return false;
        if (viewersChildFemales != other.viewersChildFemales)
            return false;
        if (viewersChildMales != other.viewersChildMales)
            return false;
        if (viewersSeniorFemales != other.viewersSeniorFemales)
            return false;
        if (viewersSeniorMales != other.viewersSeniorMales)
            return false;
        return true;
    }

    /**
     * True when the sum of all twelve counts is positive, for example a single adult female viewer
     * gives 1 and so true; all zeros give false.
     */
    @Override
    public boolean hasAudience() {
        return 0 < presenceAdultFemales + presenceAdultMales
                + presenceChildFemales + presenceChildMales
                + presenceSeniorFemales + presenceSeniorMales
                + viewersAdultFemales + viewersAdultMales
                + viewersChildFemales + viewersChildMales
                + viewersSeniorFemales + viewersSeniorMales;
    }

}
