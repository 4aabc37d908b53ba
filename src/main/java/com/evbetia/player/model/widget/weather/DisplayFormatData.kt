/*
 * Gson-mapped display format made of three required strings, each marked @Expose for exposed-only
 * serialization.
 */
package com.evbetia.player.model.widget.weather

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DisplayFormatData(
    @Expose
    @SerializedName("orientation")
    val orientation: String,

    @Expose
    @SerializedName("size")
    val size: String,

    @Expose
    @SerializedName("key")
    val key: String,
)
