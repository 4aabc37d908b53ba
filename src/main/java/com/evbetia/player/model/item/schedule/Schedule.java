/*
 * Describes when an item may play: date windows, a days-of-week value, a recurrence flag, daytime
 * windows in seconds and timing options, all bound through Gson. The first time their getters run,
 * null dates and hoursOfDay lists are replaced with whole-range defaults. Because equals and
 * hashCode go through those getters, a missing list compares equal to a list holding the same
 * single default range.
 */
package com.evbetia.player.model.item.schedule;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class Schedule {
    @Expose
    private List<DateRange> dates;
    @Expose
    public Integer daysOfWeek;
    @Expose
    public Boolean isRecurring;
    @Expose
    private List<DaytimeRange> hoursOfDay;
    @Expose
    public TimingOptions timingOptions;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Schedule schedule = (Schedule) o;

        // Calling the getters here can, as a side effect, replace null lists with defaults on both
        // objects.
        return (Objects.equals(getDates(), schedule.getDates())) &&
                Objects.equals(daysOfWeek, schedule.daysOfWeek) &&
                Objects.equals(isRecurring, schedule.isRecurring) &&
                Objects.equals(getHoursOfDay(), schedule.getHoursOfDay()) &&
                Objects.equals(timingOptions, schedule.timingOptions);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{getDates(), daysOfWeek, isRecurring, getHoursOfDay(), timingOptions});
    }

    public List<DateRange> getDates() {
        //When no dates are set, we construct a default one which defines the whole dates range.
        if (dates == null) {
            dates = new ArrayList<>();
            DateRange dateRange = new DateRange();
            dateRange.from = "0000-00-00 00:00:00";
            dateRange.to = "9999-12-30 00:00:00";
            dates.add(dateRange);
        }
        return dates;
    }

    public List<DaytimeRange> getHoursOfDay() {
        //When no hours are set, we construct a default one which covers the whole day (in seconds).
        if (hoursOfDay == null) {
            hoursOfDay = new ArrayList<>();
            DaytimeRange dayTime = new DaytimeRange();
            dayTime.from = 0;
            // 86,399 is 24 × 3,600 − 1, the last second of a day counted from zero.
            dayTime.to = 86_399;
            hoursOfDay.add(dayTime);
        }
        return hoursOfDay;
    }
}
