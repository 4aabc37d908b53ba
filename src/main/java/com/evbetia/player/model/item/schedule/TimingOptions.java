/*
 * Holds two Gson-bound flags. With no equals of its own, Schedule compares instances by identity.
 */
package com.evbetia.player.model.item.schedule;

import com.google.gson.annotations.Expose;

public class TimingOptions {
    @Expose
    public Boolean forceDuration;
    @Expose
    public Boolean forceStartTime;
}
