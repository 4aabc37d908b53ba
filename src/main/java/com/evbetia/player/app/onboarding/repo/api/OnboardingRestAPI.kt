/*
 * Declares the Retrofit GET calls for device pairing: one fetches pairing data for a device and
 * player brand, the other polls pairing status by device ID, both returning the raw Response.
 */
package com.evbetia.player.app.onboarding.repo.api

import com.evbetia.player.app.onboarding.repo.response.PairingDataResponse
import com.evbetia.player.app.onboarding.repo.response.PairingStatusResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface OnboardingRestAPI {

    @GET("quickLink/api/connect")
    suspend fun getPairingData(
        @Query("deviceId") deviceId: String,
        @Query("playerBrand") playerBrand: String
    ): Response<PairingDataResponse>

    @GET("quickLink/api/status")
    suspend fun getPairingStatus(@Query("deviceId") deviceId: String): Response<PairingStatusResponse>
}
