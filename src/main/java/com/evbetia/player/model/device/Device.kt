/*
 * Gson-mapped device record holding the screen identity, the refresh and status intervals, an
 * enabled flag and any pending actions; every field is nullable, so readers must handle missing
 * values.
 */
package com.evbetia.player.model.device

import com.google.gson.annotations.SerializedName

data class Device(
    @SerializedName("screenKey")
    var screenKey: String? = "",

    @SerializedName("screenName")
    var screenName: String? = "",

    @SerializedName("deviceName")
    var deviceName: String?,

    @SerializedName("deviceRefreshInterval")
    var deviceRefreshInterval: Long?,

    @SerializedName("statusUpdateInterval")
    var statusUpdateInterval: Long?,

    @SerializedName("enabled")
    var enabled: Boolean? = null,

    @SerializedName("pendingActions")
    var pendingActions: List<MDMAction>? = null,

)
