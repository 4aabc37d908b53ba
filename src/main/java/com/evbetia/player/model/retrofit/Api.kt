/*
 * Declares the Retrofit HTTP endpoints used for device reporting, registration, login, playback,
 * token requests, generic JSON calls and file uploads. Every method takes its target as an @Url
 * argument, so callers pass the address for each call. The suspend methods are for coroutine
 * callers. The methods returning Call let the caller choose between synchronous execute and
 * asynchronous enqueue.
 */
package com.evbetia.player.model.retrofit

import com.google.gson.JsonObject
import com.evbetia.player.app.service.events.tokenrequest.TokenRequest
import com.evbetia.player.app.service.events.tokenrequest.TokenResponse
import com.evbetia.player.model.device.ActionResultDto
import com.evbetia.player.model.device.Device
import com.evbetia.player.model.device.DeviceInfo
import com.evbetia.player.model.device.DeviceInfoDto
import com.evbetia.player.model.device.DeviceStatus
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.http.Url

interface Api {

    /**
     * Sent as a form-encoded POST body. Retrofit omits any field whose value is null, so null
     * arguments are left out rather than sent as empty values.
     */
    @POST
    @FormUrlEncoded
    suspend fun sendActionResult(
        @Url url: String,
        @Field("action") action: String?,
        @Field("actionId") actionId: String?,
        @Field("result") result: String?,
        @Field("deviceId") deviceId: String?
    ): ActionResultDto?

    @POST
    suspend fun sendDeviceStatus(
        @Url url: String,
        @Body deviceStatus: DeviceStatus
    ): DeviceStatus?

    @POST
    suspend fun updateDevice(
        @Url url: String,
        @Body deviceInfo: DeviceInfo
    ): DeviceInfoDto

    /**
     * Returns Response<Unit> so the caller can read the HTTP status and headers without a body. A
     * null deviceId or accountKey is dropped from the query string.
     */
    @POST
    suspend fun sendDeviceLogin(
        @Url url: String,
        @Query("deviceId") deviceId: String?,
        @Query("accountKey") accountKey: String?
    ): Response<Unit>

    @POST
    suspend fun playOnDevice(
        @Url url: String,
        @Query("deviceId") deviceId: String?,
        @Query("screenKey") screenKey: String?
    ): DeviceInfoDto

    @POST
    suspend fun registerDevice(
        @Url url: String,
        @Body deviceInfo: DeviceInfo
    ): DeviceInfoDto

    @GET
    suspend fun getDevice(
        @Url url: String,
        @Query("deviceId") deviceId: String?
    ): Device

    /**
     * Returns a Call rather than suspending, so this works from non-coroutine code and must be
     * executed or enqueued by the caller.
     */
    @POST
    fun ablyRequestToken(
        @Url url: String,
        @Body tokenRequest: TokenRequest
    ): Call<TokenResponse>

    /**
     * The header map defaults to empty, so a plain GET needs only the URL.
     */
    @GET
    fun genericGetRequest(
        @Url url: String,
        @HeaderMap headers: Map<String, String> = mapOf()
    ): Call<JsonObject>

    /**
     * The body is typed Any?, so its serialization depends entirely on the converter configured on
     * the Retrofit instance.
     */
    @POST
    fun genericPostRequest(
        @Url url: String,
        @Body body: Any?,
        @HeaderMap headers: Map<String, String>
    ): Call<JsonObject>

    /**
     * The Content-Type is passed explicitly because a raw RequestBody is sent as-is without a
     * converter.
     */
    @PUT
    suspend fun uploadDebugLogZip(
        @Url url: String,
        @Header("Content-Type") contentType: String,
        @Body body: RequestBody
    ): Response<ResponseBody>

    @PUT
    suspend fun uploadToPresignedUrl(
        @Url url: String,
        @Header("Content-Type") contentType: String,
        @Body body: RequestBody
    ): Response<ResponseBody>

}
