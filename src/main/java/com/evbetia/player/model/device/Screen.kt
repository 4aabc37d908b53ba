/*
 * Wraps one nullable key, mapped by Gson to the JSON field "key".
 */
package com.evbetia.player.model.device

import com.google.gson.annotations.SerializedName

data class Screen(@SerializedName(value = "key") var key: String? = null)
