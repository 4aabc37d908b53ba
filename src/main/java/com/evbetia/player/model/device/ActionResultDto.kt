/*
 * Gson-mapped action result holding only the action id, which is null when absent.
 */
package com.evbetia.player.model.device

import com.google.gson.annotations.SerializedName

data class ActionResultDto (
    @SerializedName("actionId")
    var actionId: String? = null
)
