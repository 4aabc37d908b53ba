/*
 * Serves fixed Retrofit responses in place of network calls, starting from successful MockData
 * bodies; the setters replace what every later call returns.
 */
package com.evbetia.player.app.onboarding.repo.mock

import com.evbetia.player.app.onboarding.data.MockData
import com.evbetia.player.app.onboarding.repo.api.OnboardingRestAPI
import com.evbetia.player.app.onboarding.repo.response.PairingDataResponse
import com.evbetia.player.app.onboarding.repo.response.PairingStatusResponse
import retrofit2.Response

class MockOnboardingRestAPI  : OnboardingRestAPI {

    /**
     * Returned as-is for any deviceId and playerBrand; set a Response.error through the setter to
     * simulate an HTTP failure.
     */
    private var pairingDataResponse = Response.success(MockData.pairingDataResponse)
    private var pairingStatusResponse = Response.success(MockData.pairingStatusResponse)

    fun setPairingDataResponse(response: Response<PairingDataResponse>) {
        pairingDataResponse = response
    }

    fun setPairingStatusResponse(response: Response<PairingStatusResponse>) {
        pairingStatusResponse = response
    }

    override suspend fun getPairingData(
        deviceId: String,
        playerBrand: String
    ): Response<PairingDataResponse> {
        return pairingDataResponse
    }

    /**
     * The deviceId argument is ignored.
     */
    override suspend fun getPairingStatus(deviceId: String): Response<PairingStatusResponse> {
        return pairingStatusResponse
    }

}
