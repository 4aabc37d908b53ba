/*
 * Replaces the socket client's connect, disconnect and isConnected with an AtomicBoolean flag plus
 * one emitted "waiting" status per connect; these overrides never call the superclass versions.
 */
package com.evbetia.player.app.onboarding.repo.mock

import com.google.gson.Gson
import com.evbetia.player.app.onboarding.data.AdditionalProperties
import com.evbetia.player.app.onboarding.data.PairingStatus
import com.evbetia.player.app.onboarding.repo.OnboardingWebSocketClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import java.util.concurrent.atomic.AtomicBoolean

class MockOnboardingWebSocketClient : OnboardingWebSocketClient(
    okHttpClient = OkHttpClient(),
    gson = Gson(),
    externalScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
) {

    private val isConnectedState = AtomicBoolean(false)

    override fun connectWebSocket(deviceId: String) {
        isConnectedState.set(true)
        // When called off the main thread, the status is emitted after connectWebSocket has
        // returned.
        externalScope.launch {
            _pairingStatus.emit(PairingStatus(
                deviceId = deviceId,
                status = "waiting",
                additionalProperties = AdditionalProperties()
            ))
        }
    }

    /**
     * Only clears the flag; no status is emitted on disconnect.
     */
    override fun disconnect() {
        isConnectedState.set(false)
    }

    override fun isConnected(): Boolean {
        return isConnectedState.get()
    }

}
