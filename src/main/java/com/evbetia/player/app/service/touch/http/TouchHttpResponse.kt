/*
 * Gson model of the touch HTTP reply; every field is nullable with a null default, so absent JSON
 * keys stay null.
 */
package com.evbetia.player.app.service.touch.http

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class TouchHttpResponse(
    @SerializedName("success")
    var success: Boolean? = null,

    @SerializedName("data")
    var data: Data? = null,

    @SerializedName("version")
    var version: String? = null,

    @SerializedName("error")
    var error: String? = null,
) {
    /**
     * Payload of the reply; TouchHttpRequestService reads only event and eventData from it.
     */
    data class Data(
	@SerializedName("company_key")
        var companyKey: String?=null,

        @SerializedName("barcode")
        var barcode: String? = null,

        @SerializedName("event")
        var event: String? = null,

        @SerializedName("eventData")
        var eventData: JsonObject? = null,
    )
}
