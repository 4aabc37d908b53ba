/*
 * Wraps the Gson-bound list of schedules, which stays null until it is set.
 */
package com.evbetia.player.model.item.schedule;

import com.google.gson.annotations.Expose;

import java.util.List;

public class SchedulingConfig {
    @Expose
    public List<Schedule> schedules;
}
