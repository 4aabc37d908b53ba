/*
 * Runs device onboarding: it fetches pairing data over REST and tracks pairing status through a
 * websocket, falling back to REST polling when the socket is not connected.
 * startPairingStatusUpdates connects the socket and forwards its statuses into _pairingStatus. If
 * the socket is still down after 3 seconds, a polling loop takes over. Network failures start
 * triggerRetryCycle, which publishes a per-second countdown on nextRetryCountdown and then calls
 * startPairingStatusUpdates again. Every job runs in repositoryScope, so after cleanup cancels it,
 * later launches never run. Screen key, environment, auto-start permission and analytics calls are
 * thin pass-throughs to app context, store and managers.
 */
package com.evbetia.player.app.onboarding.repo

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.evbetia.player.app.analytics.AnalyticsManager
import com.evbetia.player.app.analytics.EventType
import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.app.conf.EnvProfileConf
import com.evbetia.player.app.conf.IAndroidAppContext
import com.evbetia.player.app.onboarding.data.AdditionalProperties
import com.evbetia.player.app.onboarding.data.PairingData
import com.evbetia.player.app.onboarding.data.PairingStatus
import com.evbetia.player.app.onboarding.data.StatusType
import com.evbetia.player.app.onboarding.repo.api.OnboardingRestAPI
import com.evbetia.player.app.onboarding.repo.request.PairingDataRequest
import com.evbetia.player.app.onboarding.usecase.CreateQRDrawableUseCase
import com.evbetia.player.app.onboarding.usecase.GetPairingDataUseCase
import com.evbetia.player.app.onboarding.usecase.GetPairingStatusUseCase
import com.evbetia.player.app.store.SharedStore
import com.evbetia.player.util.permissions.AutoStartPermissionManager
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

open class OnboardingRepository @Inject constructor(
    private val restApi: OnboardingRestAPI,
    private val webSocketClient: OnboardingWebSocketClient,
    private val dataStore: DataStore<Preferences>,
    private val analyticsManager: AnalyticsManager,
    private val autoStartPermissionManager: AutoStartPermissionManager
) {
    /**
     * SupervisorJob keeps one failing child (socket collector, monitor, polling, retry) from
     * cancelling its siblings or the scope itself.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var webSocketCollectionJob: Job? = null
    private var connectionMonitorJob: Job? = null
    internal var retryJob: Job? = null
    internal var pollingJob: Job? = null
    /**
     * Chooses the countdown length. Attempts 1 to 30 wait 1 minute and attempt 31 onward waits 30
     * minutes. A successful status or tryNow resets it to 0.
     */
    var retryAttempts = 0

    /**
     * Holds null until the first status arrives. Socket statuses, polling results and error
     * statuses all land in this one flow.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val _pairingStatus = MutableStateFlow<PairingStatus?>(null)
    open val pairingStatus: StateFlow<PairingStatus?> = _pairingStatus.asStateFlow()

    /**
     * Milliseconds waited after each poll, whether it succeeded or not.
     */
    private val pollingInterval = 5000L

    /**
     * Returns the use case's result for this playerId with the "signage" type. Errors are logged
     * and emitted as an ERROR status with code and message, and only NETWORK_ERROR also starts the
     * retry countdown.
     */
    open suspend fun getPairingData(): PairingData? {
        return GetPairingDataUseCase().build(restApi, PairingDataRequest(playerId, "signage")) { msg, code ->
            Log.e("OnboardingRepository", "getPairingData error: $msg, $code")
            if (code == NETWORK_ERROR) {
                triggerRetryCycle()
            }
            _pairingStatus.emit(PairingStatus(deviceId = playerId, "${StatusType.ERROR}", null, AdditionalProperties(null, null, code, msg)))
        }
    }

    /**
     * Resets the banner state to NONE with empty text, then tears down any earlier socket and jobs
     * so only one collector and one monitor exist at a time.
     */
    open fun startPairingStatusUpdates() {
        networkIssueStatus = NONE_NETWORK_ISSUE_MESSAGE
        _nextRetryCountdown.tryEmit(Pair(networkIssueStatus, ""))
        val deviceId = playerId
        stopPairingStatusUpdates()

        try {
            webSocketClient.connectWebSocket(deviceId)
            webSocketCollectionJob = repositoryScope.launch {
                webSocketClient.pairingStatus.collect { status ->
                    if (status != null) {
                        // A status with no error message counts as success: it stops retry and
                        // polling and resets the attempt count. Statuses that carry an error are
                        // still forwarded but leave retry running.
                        if (status.additionalProperties.errorMessage == null) {
                            retryJob?.cancel()
                            retryJob = null
                            pollingJob?.cancel()
                            pollingJob = null
                            retryAttempts = 0
                        }
                        _pairingStatus.emit(status)
                    }
                }
            }

            // Gives the socket 3 seconds to connect. Polling starts only if it is still
            // disconnected, and the socket collector keeps running alongside it.
            connectionMonitorJob = repositoryScope.launch {
                delay(3000)
                if (!webSocketClient.isConnected()) {
                    startPollingWithRetry(deviceId)
                }
            }
        } catch (e: Exception) {
            // If connecting or launching throws, polling starts at once.
            startPollingWithRetry(deviceId)
        }
    }

    private fun startPollingWithRetry(deviceId: String) {
        pollingJob?.cancel()
        // Loops until cancelled. A callback error or an exception cancels the coroutine, and the
        // following delay then throws and ends the loop.
        pollingJob = repositoryScope.launch {
            while (isActive) {
                try {
                    var pollingErrorMessage: String? = null
                    // The error callback emits an ERROR status, records the message and cancels
                    // this polling coroutine. This path does not start a retry cycle.
                    val status = GetPairingStatusUseCase().build(restApi, deviceId) { message, errorCode ->
                        Log.e("OnboardingRepository", "Polling error: $message, $errorCode")
                        emitPollingError(deviceId, message, errorCode)
                        pollingErrorMessage = message
                        cancel()
                    }
                    // pollingErrorMessage is set only by the error callback. A null value means the
                    // call returned a usable status.
                    if (pollingErrorMessage == null) {
                        retryJob?.cancel()
                        retryAttempts = 0
                        _pairingStatus.emit(status)
                    }
                } catch (e: CancellationException) {
                    // Rethrown so the generic catch below cannot swallow cancellation and keep the
                    // loop alive.
                    throw e
                } catch (e: Exception) {
                    // Unexpected exceptions are reported as NETWORK_ERROR, start the retry
                    // countdown, and stop polling.
                    emitPollingError(deviceId, "Polling error: ${e.message}", NETWORK_ERROR)
                    triggerRetryCycle()
                    cancel()
                }
                delay(pollingInterval)
            }
        }
    }

    /**
     * The first element is one of the *_NETWORK_ISSUE_MESSAGE states, and the second is the
     * countdown text, which is empty when nothing is shown.
     */
    private val _nextRetryCountdown = MutableStateFlow(Pair("", ""))
    val nextRetryCountdown: StateFlow<Pair<String, String>> = _nextRetryCountdown.asStateFlow()
    /**
     * Moves from NONE to SHOW on the first tick, UPDATE on later ticks, and HIDE when the
     * countdown ends. startPairingStatusUpdates sets it back to NONE.
     */
    private var networkIssueStatus = NONE_NETWORK_ISSUE_MESSAGE //Default Value

    open fun triggerRetryCycle() {
        retryJob?.cancel()
        // Replaces any running countdown, so repeated triggers restart the timer rather than
        // stacking up.
        retryJob = repositoryScope.launch {
            retryAttempts++
            Log.d("OnboardingRepository", "triggerRetryCycle: $retryAttempts")
            // 1 minute for the first 30 attempts, then 30 minutes
            var remainingTimeMs = (if (retryAttempts <= 30) 1L else 30L)  * 60 * 1000

            while (remainingTimeMs > 0 && isActive) {
                // For example, 90000 ms gives 1 minute and 30 seconds, shown as "1 minute, and 30
                // seconds". 60000 gives "1 minute", and 45000 gives "45 seconds". A 30-minute
                // cycle starts at "30 minutes", then shows "29 minutes, and 59 seconds".
                val totalMinutes = remainingTimeMs / (60 * 1000)
                val seconds = (remainingTimeMs % (60 * 1000)) / 1000
                val displayText = if (totalMinutes > 0) {
                    "$totalMinutes minute${if (totalMinutes > 1) "s" else ""}${
                        if (seconds > 0) ", and $seconds second${if (seconds != 1L) "s" else ""}" else ""
                    }"
                } else {
                    "$seconds second${if (seconds != 1L) "s" else ""}"
                }
                networkIssueStatus =
                    if (networkIssueStatus == NONE_NETWORK_ISSUE_MESSAGE) SHOW_NETWORK_ISSUE_MESSAGE
                    else UPDATE_NETWORK_ISSUE_MESSAGE
                _nextRetryCountdown.emit(Pair(networkIssueStatus,displayText))
                delay(1000)
                remainingTimeMs -= 1000
            }
            // After the countdown, the banner is hidden and the pairing updates restart one second
            // later.
            networkIssueStatus = HIDE_NETWORK_ISSUE_MESSAGE
            _nextRetryCountdown.emit(Pair(networkIssueStatus, ""))
            delay(1000)
            startPairingStatusUpdates()
        }
    }

    /**
     * Resets attempts in every case, but only cuts short a countdown that is still active. The
     * banner is hidden, and updates restart after one second.
     */
    fun tryNow() {
        retryAttempts = 0
        retryJob?.let {
            if (it.isActive) {
                it.cancel()
                repositoryScope.launch {
                    networkIssueStatus = HIDE_NETWORK_ISSUE_MESSAGE
                    _nextRetryCountdown.tryEmit(Pair(networkIssueStatus, ""))
                    delay(1000)
                    startPairingStatusUpdates()
                }
            }
        }
    }

    /**
     * Builds the same ERROR status shape as getPairingData, with the given message and code in the
     * additional properties.
     */
    internal suspend fun emitPollingError(deviceId: String, message: String, errorCode: String){
        _pairingStatus.emit(
                PairingStatus(
                        deviceId = deviceId,
                        "${StatusType.ERROR}",
                        null,
                        AdditionalProperties(errorMessage = message, errorCode = errorCode)
                )
        )
    }

    /**
     * Disconnects the socket and cancels every job. retryJob keeps its now-inactive reference, so
     * tryNow does nothing with it afterward.
     */
    fun stopPairingStatusUpdates() {
        webSocketClient.disconnect()
        webSocketCollectionJob?.cancel()
        webSocketCollectionJob = null
        connectionMonitorJob?.cancel()
        connectionMonitorJob = null
        pollingJob?.cancel()
        pollingJob = null
        retryJob?.cancel()
    }

    /**
     * Meant as the final call, because a cancelled scope cannot launch new coroutines.
     */
    fun cleanup() {
        stopPairingStatusUpdates()
        repositoryScope.cancel()
    }

    /**
     * Only "010" and "1001" return true. Every other code, including NETWORK_ERROR, returns false.
     */
    open  fun shouldShowErrorMessage(errorCode: String): Boolean {
        return when (errorCode) {
            "010" -> true // Set error message to display the message on screen from error code
            "1001" -> true
            else -> false
        }
    }

    /**
     * Covers the same two codes as shouldShowErrorMessage and returns -1 for all others. The two
     * must stay in step when codes are added.
     */
    open  fun getErrorMessage(errorCode: String): Int {
        return when (errorCode) {
            "010" -> com.evbetia.player.R.string.onboarding_error_010
            "1001" -> com.evbetia.player.R.string.onboarding_error_1001
            else -> -1
        }
    }

    open  fun getQrDrawable(context: Context, loginUrl: String): Drawable {
        return CreateQRDrawableUseCase().build(context, loginUrl)
    }

    val sharedStore: SharedStore
        get() = appContext.sharedStore

    /**
     * Resolved from the AndroidAppContext singleton on each access. sharedStore, screenKey and
     * playerId all go through it.
     */
    open  val appContext: IAndroidAppContext
        get() = AndroidAppContext.getInstance()

    open  val screenKey: String
        get() = sharedStore.getScreenKey()

    open  val defaultScreenKey: String?
        get() = sharedStore.getDefaultScreenKey()

    fun setScreenKey(screenKey: String) {
        Log.d("OnboardingRepository", "Selected ScreenKey: $screenKey")
        sharedStore.setScreenKey(screenKey)
    }

    open  fun isUserLoggedIn(): Boolean {
        return appContext.userService.isLoggedIn
    }

    open fun setEnvironment(env: String) {
        // Any name not listed, including an empty one, falls back to PROD.
        val profileId = when (env) {
            "prod" -> EnvProfileConf.EnvProfile.PROD.profileId
            "test" -> EnvProfileConf.EnvProfile.TEST.profileId
            "dev" -> EnvProfileConf.EnvProfile.DEV.profileId
            "eu" -> EnvProfileConf.EnvProfile.PROD_EU.profileId
            "jp" -> EnvProfileConf.EnvProfile.PROD_JP.profileId
            "dev.eu" -> EnvProfileConf.EnvProfile.PROD_EU.profileId
            "dev.jp" -> EnvProfileConf.EnvProfile.DEV_JP.profileId
            else -> EnvProfileConf.EnvProfile.PROD.profileId
        }
        Log.d("OnboardingRepository", "setEnvironment: $profileId")
        // Builds a profile config from the chosen id and installs it as the app's active
        // environment.
        val conf = EnvProfileConf.createFromPreference(profileId)
        appContext.envConf.setProfileConf(conf)
    }

    open val playerId: String
        get() = appContext.playerInfo.playerId

    open fun isAutoPlay(): Boolean {
        // Writes auto start as true when the permission is held. When it is not, the stored value
        // is left unchanged.
        val hasPermission = autoStartPermissionManager.hasAutoStartPermission()
        if(hasPermission) {
            setAutoPlay(true)
        }
        return hasPermission;
    }
    open fun setAutoPlay(value: Boolean) {
        sharedStore.setAutoStart(value)
    }

   open fun requestAutoStartPermission() {
        autoStartPermissionManager.requestSystemAutoStartPermission()
    }

    open fun observeAutoStartPermissionResult(): StateFlow<Boolean?> {
        return autoStartPermissionManager.permissionResult
    }

    open fun resetPermissionResult() {
        autoStartPermissionManager.resetPermissionResult()
    }

    // Analytics Related Methods
    fun sendScreenView(screenName: String) {
        analyticsManager.sendScreenView(screenName)
    }

    fun sendButtonClick(screenName: String, buttonName: String) {
        analyticsManager.sendButtonClick(screenName, buttonName)
    }

    fun sendCustomEvent(
        eventType: EventType,
        screenName: String,
        customParams: Map<String, String>
    ) {
        analyticsManager.sendCustomEvent(eventType, screenName, customParams)
    }

    companion object {
        /**
         * Sent to the retry cycle by getPairingData and used as the code for polling exceptions.
         */
        const val NETWORK_ERROR = "1002"

        //Show help Info on Onboarding Screen
        const val HIDE_NETWORK_ISSUE_MESSAGE = "HIDE_NETWORK_ISSUE_MESSAGE"
        /**
         * The four values below are the possible first elements of nextRetryCountdown.
         */
        const val SHOW_NETWORK_ISSUE_MESSAGE = "SHOW_NETWORK_ISSUE_MESSAGE"
        const val UPDATE_NETWORK_ISSUE_MESSAGE = "UPDATE_NETWORK_ISSUE_MESSAGE"
        const val NONE_NETWORK_ISSUE_MESSAGE = "NONE_NETWORK_ISSUE_MESSAGE"
    }
}
