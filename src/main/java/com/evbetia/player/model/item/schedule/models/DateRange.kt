/*
 * Gson model holding two nullable date strings and an optional yearly-recurrence flag.
 */
package com.evbetia.player.model.item.schedule.models

import com.google.gson.annotations.Expose

data class DateRange(
    @Expose
    var from: String? = null,
    @Expose
    var to: String? = null,
    @Expose
    var isYearlyRecurring: Boolean? = null
)
