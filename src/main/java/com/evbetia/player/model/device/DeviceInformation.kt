/*
 * Holds device details that Gson maps to and from the JSON keys named in each SerializedName, with
 * value equality over all six fields. Only deviceId is readable from outside; the other five are
 * private, so they surface only through equals, hashCode and toString.
 */
package com.evbetia.player.model.device

import com.google.gson.annotations.SerializedName

class DeviceInformation(
    @SerializedName("deviceId") val deviceId: String?,
    @SerializedName("playerVersion") private val playerVersion: String?,
    @SerializedName("osVersion") private val osVersion: String?,
    @SerializedName("companyKey") private val companyKey: String?,
    @SerializedName("loginName") private val loginName: String?,
    @SerializedName("deviceName") private val deviceName: String?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes instead of using an is check means an instance never equals a
        // subclass instance, which keeps equals symmetric.
        if (javaClass != other?.javaClass) return false

        other as DeviceInformation

        if (playerVersion != other.playerVersion) return false
        if (osVersion != other.osVersion) return false
        if (companyKey != other.companyKey) return false
        if (loginName != other.loginName) return false
        if (deviceId != other.deviceId) return false
        if (deviceName != other.deviceName) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses the same six fields as equals, so equal objects hash alike; each null field adds 0,
        // so an all-null instance hashes to 0.
        var result = playerVersion?.hashCode() ?: 0
        result = 31 * result + (osVersion?.hashCode() ?: 0)
        result = 31 * result + (companyKey?.hashCode() ?: 0)
        result = 31 * result + (loginName?.hashCode() ?: 0)
        result = 31 * result + (deviceId?.hashCode() ?: 0)
        result = 31 * result + (deviceName?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "DeviceInformation(deviceId=$deviceId, playerVersion=$playerVersion, osVersion=$osVersion, " +
                "companyKey=$companyKey, loginName=$loginName, deviceName=$deviceName)"
    }
}
