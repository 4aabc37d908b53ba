/*
 * Holds a player's id, name, version, type, status, key and state as nullable strings, each mapped
 * by Gson to the JSON key of the same name.
 */
package com.evbetia.player.model.device

import com.google.gson.annotations.SerializedName

data class PlayerInfo(
    @SerializedName(value = "id")
    var id: String? = null,
    @SerializedName(value = "name")
    var name: String? = null,
    @SerializedName(value = "version")
    var version: String? = null,
    @SerializedName(value = "type")
    var type: String? = null,
    @SerializedName(value = "status")
    var status: String? = null,
    @SerializedName(value = "key")
    var key: String? = null,
    @SerializedName(value = "state")
    var state: String? = null,
)
