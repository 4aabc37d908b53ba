/*
 * Immutable record of device id, player and OS versions, company key, login name and device name,
 * each nullable and mapped by Gson to its same-named JSON key.
 */
package com.evbetia.player.model.device

import com.google.gson.annotations.SerializedName

data class StoredDeviceInformation(
    @SerializedName(value = "deviceId")
    val deviceId: String?,
    @SerializedName(value = "playerVersion")
    val playerVersion : String?,
    @SerializedName(value = "osVersion")
    val osVersion : String?,
    @SerializedName(value = "companyKey")
    val companyKey : String?,
    @SerializedName(value = "loginName")
    val loginName: String?,
    @SerializedName(value = "deviceName")
    val deviceName: String?,
)
