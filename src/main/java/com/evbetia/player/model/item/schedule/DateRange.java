/*
 * Holds one date window bound through Gson: from and to strings plus a yearly-recurrence flag. Two
 * ranges are equal only when all three fields are equal, and any of them may be null.
 */
package com.evbetia.player.model.item.schedule;

import com.google.gson.annotations.Expose;

import java.util.Arrays;
import java.util.Objects;

public class DateRange {
    @Expose
    public String from;
    @Expose
    public String to;
    @Expose
    public Boolean isYearlyRecurring;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DateRange dateRange = (DateRange) o;

        return Objects.equals(from, dateRange.from) &&
                Objects.equals(to, dateRange.to) &&
                Objects.equals(isYearlyRecurring, dateRange.isYearlyRecurring);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal ranges always share a hash
        // code.
        return Arrays.hashCode(new Object[]{from, to, isYearlyRecurring});
    }
}
