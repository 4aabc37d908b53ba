/*
 * Fetches a device's pairing status and turns the REST response into a PairingStatus, or into null
 * after a single onError call. Coroutine cancellation is passed on instead of being reported.
 * Other exceptions are reported with the code "-1".
 */
package com.evbetia.player.app.onboarding.usecase

import android.util.Log
import com.evbetia.player.app.onboarding.data.AdditionalProperties
import com.evbetia.player.app.onboarding.data.PairingStatus
import com.evbetia.player.app.onboarding.repo.api.OnboardingRestAPI
import kotlinx.coroutines.CancellationException

class GetPairingStatusUseCase {

    suspend fun build(
        onboardingRestAPI: OnboardingRestAPI,
        deviceIdentifier: String,
        onError: suspend (errorMessage: String, errorCode: String) -> Unit
    ): PairingStatus? {
        try {
            val response = onboardingRestAPI.getPairingStatus(deviceIdentifier)

            if (response.isSuccessful) {
                response.body()?.let {
                    Log.d("GetPairingStatusUseCase", "Response: $it")
                }

                // A successful response always gives a status object. A missing deviceId or status
                // becomes an empty string, and the four additional properties stay nullable, so
                // all of them are null when the body is absent.
                return PairingStatus(
                    deviceId = response.body()?.deviceId ?: "",
                    status = response.body()?.status ?: "",
                    additionalProperties = AdditionalProperties(
                        env = response.body()?.additionalProperties?.env,
                        screenKey = response.body()?.additionalProperties?.screenKey,
                        errorCode = response.body()?.additionalProperties?.errorCode,
                        errorMessage = response.body()?.additionalProperties?.errorMessage
                    )
                )
            } else {
                Log.e("GetPairingStatusUseCase", "Error: ${response.errorBody()}")
                onError(getMessageOrUnknown(response.message()), response.code().toString())
                // An HTTP failure calls onError once, with the status code.
                return null
            }
        } catch (e: CancellationException) {
            // The exception is rethrown so a cancelled coroutine stops instead of being reported
            // as a request error. This catch must come before the general Exception catch, which
            // would otherwise swallow it.
            throw e
        } catch (e: Exception) {
            Log.e("GetPairingStatusUseCase", "Error: ${e.message}")
            // The fixed "-1" code keeps thrown exceptions apart from three-digit HTTP status
            // codes.
            onError(getMessageOrUnknown(e.message), "-1")
        }
        return null;
    }


    /**
     * Null or empty text becomes "Unknown error", the same fallback used for pairing data.
     */
    private fun getMessageOrUnknown(message: String?): String {
        return if (message.isNullOrEmpty()) {
            "Unknown error"
        } else {
            message
        }
    }
}
