/*
 * Fetches pairing data for a device and turns the REST response into a PairingData value, or into
 * null after a single onError call. A successful response never gives null: missing body fields
 * become empty strings or a zero ttl.
 */
package com.evbetia.player.app.onboarding.usecase

import android.util.Log
import com.evbetia.player.app.onboarding.data.PairingData
import com.evbetia.player.app.onboarding.repo.OnboardingRepository
import com.evbetia.player.app.onboarding.repo.api.OnboardingRestAPI
import com.evbetia.player.app.onboarding.repo.request.PairingDataRequest

class GetPairingDataUseCase {

    suspend fun build(
        onboardingRestAPI: OnboardingRestAPI,
        pairingDataRequest: PairingDataRequest,
        onError: suspend (errorMessage: String, errorCode: String) -> Unit
    ): PairingData? {
        try {
            // Only deviceId and playerBrand from the request are passed to the API call.
            val response = onboardingRestAPI.getPairingData(pairingDataRequest.deviceId, pairingDataRequest.playerBrand)

            if (response.isSuccessful) {
                response.body()?.let {
                    Log.d("GetPairingDataUseCase", "Response: $it")
                }

                // This is built even when the body is null, so a successful response with no body
                // gives an empty pinCode and loginUrl and a ttl of 0.
                return PairingData(
                    pinCode = response.body()?.pinCode ?: "",
                    loginUrl = response.body()?.loginUrl ?: "",
                    ttl = response.body()?.ttl ?: 0L
                )
            } else {
                Log.e("GetPairingDataUseCase", "Error: ${response.errorBody()}")
                onError(getMessageOrUnknown(response.message()), response.code().toString())
                // An HTTP failure calls onError once, with the status code, e.g. "404".
                return null
            }
        } catch (e: Exception) {
            Log.e("GetPairingDataUseCase", "Error: ${e.message}")
            // Any thrown exception is reported with the repository's NETWORK_ERROR code instead of
            // an HTTP status.
            onError(getMessageOrUnknown(e.message), OnboardingRepository.NETWORK_ERROR)
        }
        return null;
    }


    /**
     * Maps a null or empty message to "Unknown error", so onError always gets non-empty text.
     */
    private fun getMessageOrUnknown(message: String?): String {
        return if (message.isNullOrEmpty()) {
            "Unknown error"
        } else {
            message
        }
    }
}
