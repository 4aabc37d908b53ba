/*
 * Drives an onboarding loading screen by merging five mutable flows into one view state and
 * turning repository signals into OnboardingEvent values, most of which end up in _latestEvent.
 * Setting the stage to Splash through setScreenStageData starts onStartup, which waits for remote
 * config and then routes to the entry screen, the viewer or pairing. Setting it to
 * WaitingForContent starts the TTL timer; when that timer fires, status updates stop and a dialog
 * offers a new pairing code. Pairing status, retry countdown and auto-start permission results are
 * collected for the ViewModel's lifetime, and every wait goes through the overridable delay
 * member.
 */
package com.evbetia.player.app.onboarding.viewmodel

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.annotation.VisibleForTesting
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.evbetia.player.app.EntryActivity
import com.evbetia.player.app.ViewerActivity
import com.evbetia.player.app.analytics.EventType
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.onboarding.OnboardingEvent
import com.evbetia.player.app.onboarding.data.types.LoadingScreenStage
import com.evbetia.player.app.onboarding.repo.OnboardingRepository
import com.evbetia.player.app.onboarding.viewstate.LoadingScreenViewState
import com.evbetia.player.app.service.device.IDevicePullingService

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

import org.koin.java.KoinJavaComponent

@HiltViewModel
open class LoadingScreenViewModel
/**
 * The dispatcher is used only by coroutines started with launch(dispatcher); the collectors in
 * init run on viewModelScope's own dispatcher.
 */
@Inject
constructor(
    private val repository: OnboardingRepository,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main
) : ViewModel() {

    // Resolved from Koin on the first read of value. It may be null, and then
    // navigateToPlayerAndStartPlay skips startScreenPlay.
    private val deviceService: Lazy<IDevicePullingService?> = KoinJavaComponent.inject(IDevicePullingService::class.java)

    // Compared with the pairing error code. On a match for an error that is shown, the TTL dialog
    // opens in error mode.
    private val newPinCodeRequiredError = "010"

    // Holds at most one running TTL countdown. startTtlCountdown cancels the previous one, and
    // both a selected content and the new-pin error cancel it, so no dialog opens.
    private var ttlJob: Job? = null

    // Holds only the latest event, and each onEvent write replaces the previous one. As with any
    // MutableStateFlow, writing a value equal to the current one emits nothing.
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    val _latestEvent = MutableStateFlow<OnboardingEvent?>(null)
    // Starts as null. The init collector calls onStartup each time this becomes Splash, so a
    // switch from Splash to WaitingForContent and back runs startup again.
    private val _screenStage = MutableStateFlow<LoadingScreenStage?>(null)
    private val _message = MutableStateFlow<String?>(null)
    // Starts as true, so the loader shows before any message is set.
    private val _loaderVisibility = MutableStateFlow(true)
    private val _selectedScreenKey = MutableStateFlow<String?>(null)

    // This is the MutableStateFlow itself, not a read-only view, so writes through it reach state.
    val loaderVisibility = _loaderVisibility;

    val message = _message;

    // The order is a contract with the combine lambda below, which reads the values by index 0 to
    // 4 and casts each one. Reordering this list without changing the lambda breaks those casts.
    private val flows: List<MutableStateFlow<out Any?>> =
        listOf(_latestEvent, _screenStage, message, loaderVisibility, _selectedScreenKey)

    // Every source is a StateFlow, so combine emits as soon as it is collected. WhileSubscribed()
    // runs the upstream only while there are collectors, and LoadingScreenViewState() is the value
    // until the first combination arrives.
    private val _state: StateFlow<LoadingScreenViewState> = combine(
        flows
    ) { values ->
        val event = values[0] as OnboardingEvent?
        val stage = values[1] as LoadingScreenStage?
        val message = values[2] as String?
        val loaderVisibility = values[3] as Boolean
        val selectedScreenKey = values[4] as String?
        LoadingScreenViewState(event, stage, message, loaderVisibility, selectedScreenKey)
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(),
        LoadingScreenViewState()
    )

    val state: StateFlow<LoadingScreenViewState>
        get() = _state

    // Starts four collectors that live until viewModelScope is cancelled. Each one feeds results
    // into onEvent or into the handler methods.
    init {
        viewModelScope.launch {
            _screenStage.collect { state ->
                if (state == LoadingScreenStage.Splash) {
                    onStartup()
                }
            }
        }
        viewModelScope.launch {
            repository.pairingStatus.collect { status ->
                when (status?.status) {
                    "ERROR" -> {
                        // A null code becomes "NS_UNKNOWN" and is looked up as that string.
                        val errorCode = status.additionalProperties.errorCode ?: "NS_UNKNOWN"
                        // The repository decides whether the user sees the error. The analytics
                        // event below is sent either way, and it records that decision.
                        val isErrorVisible = repository.shouldShowErrorMessage(errorCode)
                        val errorCodeValue = status.additionalProperties.errorCode ?: "NS_UNKNOWN"
                        val errorMessageValue = status.additionalProperties.errorMessage ?: "NS_UNKNOWN";
                        Log.e("LoadingScreenViewModel", "error: $errorMessageValue")
                        repository.sendCustomEvent(
                            eventType = EventType.NS_ERROR,
                            screenName = "NS_LOADING_SCREEN",
                            customParams = mutableMapOf(
                                "NS_IS_ERROR_VISIBLE_TO_USER" to isErrorVisible.toString(),
                                "NS_ERROR_CODE" to errorCodeValue,
                                "NS_ERROR_MESSAGE" to errorMessageValue
                            )
                        )
                        // Only a visible error produces OnError. For "010" the TTL timer is
                        // cancelled, so the timeout cannot open a second dialog, and showTTLDialog
                        // also stops status updates.
                        if (isErrorVisible) {
                            onEvent(OnboardingEvent.OnError(repository.getErrorMessage(errorCodeValue)))
                            if (status.additionalProperties.errorCode == newPinCodeRequiredError) {
                                ttlJob?.cancel()
                                // Pause so the OnError event is collected before ShowTTLDialog
                                // replaces it in `_latestEvent`.
                                delay(500)
                                showTTLDialog(isError = true)
                            }
                        }
                    }

                    "CONTENT_SELECTED" -> {
                        // A null key is stored as "", not null. The later navigation in
                        // handleAutoStartPermissionResult and skipSystemAutoPlayDialog then still
                        // runs, using an empty key.
                        _selectedScreenKey.value = status.additionalProperties.screenKey ?: ""
                        val screenKeyValue = _selectedScreenKey.value;
                        repository.sendCustomEvent(
                            eventType = EventType.NS_CONTENT_SELECTED,
                            screenName = "NS_LOADING_SCREEN",
                            customParams = mutableMapOf(
                                "NS_SELECTED_SCREEN_KEY" to screenKeyValue.orEmpty()
                            )
                        )
                        // With auto-play on, navigation happens at once. Without it, the user
                        // picks between the system permission dialog and skipping, and both paths
                        // are handled below.
                        if (repository.isAutoPlay()) {
                            onEvent(
                                OnboardingEvent.NavigateToViewerActivity(
                                    _selectedScreenKey.value.orEmpty(),
                                    fastRestart = false
                                )
                            )
                        } else {
                            // Content is selected, so the pending TTL timeout no longer applies.
                            ttlJob?.cancel()
                            repository.sendScreenView(
                                screenName = "NS_APP_AUTO_PLAY_DIALOG"
                            )
                            onEvent(
                                OnboardingEvent.ShowAppAutoPlayDialog(
                                    showSystemDialog = { showSystemAutoPlayDialog() },
                                    skipSystemDialog = { skipSystemAutoPlayDialog() }
                                )
                            )
                        }
                    }

                    "WAITING_FOR_LOGIN" -> {
                        // do nothing, wait for login
                    }

                    else -> {
                        // A null status also reaches this branch and logs "null".
                        Log.d("LoadingScreenViewModel", "Unknown pairing status: ${status?.status}")
                    }
                }
            }
        }
        viewModelScope.launch {
            // first names the command and second is passed into the event. Any other command
            // string is ignored.
            repository.nextRetryCountdown.collect { countdown ->
                when (countdown.first) {
                    "SHOW_NETWORK_ISSUE_MESSAGE" -> {
                        onEvent(
                            OnboardingEvent.ShowNetworkIssueMessage(
                                countdown.second,
                                startPairingStatusUpdatesClick = { repository.tryNow() }
                            )
                        )
                    }
                    "UPDATE_NETWORK_ISSUE_MESSAGE" -> {
                        onEvent(OnboardingEvent.UpdateNetworkIssueMessage(countdown.second))
                    }
                    "HIDE_NETWORK_ISSUE_MESSAGE" -> {
                        // Through onEvent this also fetches the pairing data again after one
                        // second.
                        onEvent(OnboardingEvent.HideNetworkIssueMessage)
                    }
                }
            }
        }
        viewModelScope.launch {
            repository.observeAutoStartPermissionResult().collect { autoStartPermissionResult ->
                handleAutoStartPermissionResult(autoStartPermissionResult)
            }
        }
    }

    // A null result means nothing has arrived yet. A granted result turns on auto-play, but
    // granted or denied, a selected key leads to the viewer, and resetPermissionResult is then
    // called.
    private fun handleAutoStartPermissionResult(autoStartPermissionResult: Boolean?) {
        if (autoStartPermissionResult != null) {
            if (autoStartPermissionResult) {
                repository.setAutoPlay(true)
            }
            _selectedScreenKey.value?.let { screenKey ->
                onEvent(OnboardingEvent.NavigateToViewerActivity(screenKey, fastRestart = false))
            }
            repository.resetPermissionResult()
        }
    }

    // Most branches only publish the event in _latestEvent. The exceptions are
    // ShowSystemAutoPlayDialog, which requests the permission and is never stored,
    // HideNetworkIssueMessage, which also refetches, and SetLoadingScreenMessage, which also
    // updates the message and loader fields.
    fun onEvent(event: OnboardingEvent) {
        Log.d("LoadingScreenViewModel", "onEvent: $event")
        when (event) {
            is OnboardingEvent.NavigateToPairing -> {
                _latestEvent.value = event
            }

            is OnboardingEvent.NavigateToLoading -> {

            }

            is OnboardingEvent.ShowTTLDialog -> {
                _latestEvent.value = event
            }

            is OnboardingEvent.HideTTLDialog -> {
                _latestEvent.value = event
            }

            is OnboardingEvent.ShowAppAutoPlayDialog -> {
                _latestEvent.value = event
            }

            is OnboardingEvent.HideAppAutoPlayDialog -> {
                _latestEvent.value = event
            }

            is OnboardingEvent.ShowSystemAutoPlayDialog -> {
                // The outcome comes back through observeAutoStartPermissionResult and is handled
                // in handleAutoStartPermissionResult.
                repository.requestAutoStartPermission()
            }

            is OnboardingEvent.ShowNetworkIssueMessage -> {
                _latestEvent.value = event
            }

            is OnboardingEvent.UpdateNetworkIssueMessage -> {
                _latestEvent.value = event
            }

            is OnboardingEvent.HideNetworkIssueMessage -> {
                _latestEvent.value = event
                viewModelScope.launch {
                    // short pause before requesting pairing data again
                    delay(ONE_SECOND_DELAY_MS)
                    // Passing 0 as the start time means the 5-second floor in
                    // getInitialPairingData is already met, so NavigateToPairing follows the fetch
                    // without padding.
                    getInitialPairingData(0)
                }
            }

            is OnboardingEvent.NavigateToViewerActivity -> {
                _latestEvent.value = event
            }

            is OnboardingEvent.NavigateToEntryActivity -> {
                _latestEvent.value = event
            }

            is OnboardingEvent.SetLoadingScreenMessage -> {
                _latestEvent.value = event
                // The message and loader visibility reach the state's own fields, besides being
                // carried in the event.
                _message.value = event.message
                _loaderVisibility.value = event.loaderVisibility
            }

            is OnboardingEvent.FinishOnboardingActivity -> {
                _latestEvent.value = event
            }

            is OnboardingEvent.OnError -> {
                Log.d("LoadingScreenViewModel", "error string resource: ${event.errorStringRes}")
                _latestEvent.value = event
            }
        }
    }

    // Writes the flows directly without an event, so _latestEvent is left unchanged.
    fun updateLoader(visibility: Boolean, message: String){
        _loaderVisibility.value = visibility
        _message.value = message
    }

    // Hides the in-app dialog, logs the screen view and waits 500 ms before the permission request
    // is made. The answer arrives later through the permission collector.
    private fun showSystemAutoPlayDialog() {
        viewModelScope.launch(dispatcher) {
            onEvent(OnboardingEvent.HideAppAutoPlayDialog)
            repository.sendScreenView(
                screenName = "NS_SYSTEM_AUTO_PLAY_DIALOG"
            )
            delay(SYSTEM_AUTO_PLAY_DIALOG_DELAY_MS)
            onEvent(OnboardingEvent.ShowSystemAutoPlayDialog)
        }
    }

    // After the same 500 ms pause, navigates with the selected key, or with "" when none has been
    // stored.
    private fun skipSystemAutoPlayDialog() {
        viewModelScope.launch(dispatcher) {
            onEvent(OnboardingEvent.HideAppAutoPlayDialog)
            delay(SYSTEM_AUTO_PLAY_DIALOG_DELAY_MS)
            onEvent(
                OnboardingEvent.NavigateToViewerActivity(
                    _selectedScreenKey.value ?: "",
                    fastRestart = false
                )
            )
        }
    }

    fun sendScreenView(screenName: String) {
        repository.sendScreenView(
            screenName = screenName
        )
    }

    // Any unrecognised string maps to Splash. WaitingForContent restarts the TTL timer on every
    // call, but the stage is written only when it changes. For example, two WaitingForContent
    // calls restart the timer twice and emit once.
    fun setScreenStageData(newStageStr: String, ttl: Long) {
        Log.d("LoadingScreenViewModel", "setScreenStage: $newStageStr, ttl: $ttl")
        val newStage = when (newStageStr) {
            "Splash" -> LoadingScreenStage.Splash
            "WaitingForContent" -> {
                startTtlCountdown(ttl)
                LoadingScreenStage.WaitingForContent
            }

            else -> LoadingScreenStage.Splash
        }
        if (newStage != _screenStage.value) {
            _screenStage.value = newStage
        }
    }

    // Once the remote config wait is over, routes as follows. With onboarding on, a non-empty,
    // non-default key goes to the viewer if auto-play is on and to entry if not; a logged-in user
    // goes to entry; anyone else goes to pairing. With onboarding off, the viewer is chosen only
    // for a non-default key with auto-play on, and entry otherwise.
    fun onStartup() {
        viewModelScope.launch(dispatcher) {
            val timestamp = System.currentTimeMillis()

            val screenKey = screenKey
            val defaultScreenKey = repository.defaultScreenKey
            val appContext = repository.appContext
            var secondsWaited = 0
            val maxCounter = 10
            // Polls once a second for up to 10 seconds. `secondsWaited` ends as the number of
            // seconds spent waiting for remote config.
            while (!appContext.isRemoteConfigUpdated && secondsWaited < maxCounter) {
                secondsWaited++
                delay(ONE_SECOND_DELAY_MS)
            }

            // Read after the wait whether or not the config has updated. Like any
            // FirebaseRemoteConfig getBoolean, it yields false when no value is set for the key.
            val onboardingEnabled = FirebaseRemoteConfig.getInstance().getBoolean("onboarding_enabled")
            // Tops the splash up to about 5 seconds in total. For example, secondsWaited=2 gives
            // 3000 ms, secondsWaited=0 gives 5000 ms, and secondsWaited of 5 or more gives 0.
            val delayValue: Long = if (secondsWaited >= 5) 0 else (5 - secondsWaited) * 1000L

            if (onboardingEnabled) {
                if (screenKey.isNotEmpty() && screenKey != defaultScreenKey) {
                    if (!repository.isAutoPlay()) {
                        delay(delayValue)
                        onEvent(OnboardingEvent.NavigateToEntryActivity)
                    } else {
                        delay(delayValue)
                        onEvent(OnboardingEvent.NavigateToViewerActivity(screenKey, fastRestart = false))
                    }
                } else if (isUserLoggedIn) {
                    delay(delayValue)
                     onEvent(OnboardingEvent.NavigateToEntryActivity)
                } else {
                    // The pairing branch skips delayValue. Its own 5-second floor counts from the
                    // timestamp taken before the config wait, so with a 3 s wait and a 1 s fetch
                    // it pads about 1 s more.
                    getInitialPairingData(timestamp)
                }
            } else {
                if (screenKey.isNotEmpty() && screenKey != defaultScreenKey && repository.isAutoPlay()) {
                    delay(delayValue)
                    onEvent(OnboardingEvent.NavigateToViewerActivity(screenKey, fastRestart = false))
                } else {
                    delay(delayValue)
                    onEvent(OnboardingEvent.NavigateToEntryActivity)
                }
            }
        }
    }

    // Read from the repository on every access, not cached.
    private val screenKey: String
        get() = repository.screenKey

    private val isUserLoggedIn: Boolean
        get() = repository.isUserLoggedIn()



    // Stops status updates before leaving and waits 150 ms. It then starts EntryActivity with
    // CLEAR_TOP and publishes FinishOnboardingActivity.
    fun navigateToLegacySignIn(context: Context) {
        viewModelScope.launch(dispatcher) {
            Log.d("LoadingScreenViewModel", "navigateToLegacySignIn")
            repository.stopPairingStatusUpdates()
            delay(150)
            val intent = Intent(context, EntryActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            context.startActivity(intent, null)
            onEvent(OnboardingEvent.FinishOnboardingActivity)
        }
    }

    // When getPairingData returns null, the coroutine ends and no event is sent. The floor is
    // checked in 1-second steps, so it can overshoot. With data ready at 2.3 s, the checks fall at
    // 3.3, 4.3 and 5.3 s, and the event is sent at about 5.3 s.
    private fun getInitialPairingData(startTimestamp: Long) {
        // fetch pairing data
        viewModelScope.launch(dispatcher) {
            val pairingData = repository.getPairingData() ?: return@launch
            var timestamp = System.currentTimeMillis()
            // wait until at least 5 seconds have passed since startTimestamp
            while (timestamp - startTimestamp < 5000) {
                delay(ONE_SECOND_DELAY_MS)
                timestamp = System.currentTimeMillis()
            }
            onEvent(
                OnboardingEvent.NavigateToPairing(
                    pinCode = pairingData.pinCode,
                    loginUrl = pairingData.loginUrl,
                    ttl = pairingData.ttl
                )
            )
        }
    }

    // Used after the TTL dialog, so it restarts the status updates that showTTLDialog stopped. It
    // then hides the dialog and, 500 ms later, publishes the new code.
    private fun getNewPairingData() {
        // fetch new pairing data
        viewModelScope.launch(dispatcher) {
            val pairingData = repository.getPairingData() ?: return@launch
            repository.startPairingStatusUpdates()
            Log.d("LoadingScreenViewModel", "HideTTLDialog (after new data was fetched)")
            onEvent(OnboardingEvent.HideTTLDialog)
            delay(500)
            onEvent(
                OnboardingEvent.NavigateToPairing(
                    pinCode = pairingData.pinCode,
                    loginUrl = pairingData.loginUrl,
                    ttl = pairingData.ttl
                )
            )
        }
    }

    // Stops pairing status updates before showing the dialog. isError is true only on the new-pin
    // error path and false when the TTL timer expires.
    private fun showTTLDialog(isError: Boolean = false) {
        repository.stopPairingStatusUpdates()
        repository.sendScreenView(
            screenName = "NS_PAIRING_TTL_DIALOG"
        )
        onEvent(
            OnboardingEvent.ShowTTLDialog(
                getNewPairingDataClick = { containerContext ->
                    repository.sendButtonClick(
                        screenName = "NS_PAIRING_TTL_DIALOG",
                        buttonName = "Get New Code"
                    )
                    getNewPairingData()
                },
                isError = isError
            )
        )
    }

    // ttl is in milliseconds, as passed to delay. The wait and showTTLDialog both run inside the
    // IO context. Cancelling ttlJob before the time is up means the dialog never appears.
    private fun startTtlCountdown(ttl: Long) {
        ttlJob?.cancel()
        ttlJob = viewModelScope.launch(dispatcher) {
            withContext(Dispatchers.IO) {
                delay(ttl)
                showTTLDialog()
            }
        }
    }

    // Runs in this order: stop updates, store the key, build the intent, apply the fast-restart
    // markers, start device screen play if the service resolved, launch the viewer, then publish
    // FinishOnboardingActivity. CLEAR_TOP is set only when the shared store's isDismissStartScreen
    // is true.
    fun navigateToPlayerAndStartPlay(fastRestart: Boolean, screenKey: String, context: Context) {
        repository.stopPairingStatusUpdates()

        AppContext.logger().info(this, "startPlay")
        repository.setScreenKey(screenKey)

        val intent = Intent(context, ViewerActivity::class.java)
        if (repository.sharedStore.isDismissStartScreen) {
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        if (fastRestart) {
            // mark the viewer start as a fast restart
            if (AppContext.logger().isDebug(this)) {
                AppContext.logger()
                    .debug(this, "OnboardingActivity startPlay: setting fast restart action for viewer")
            }
            // Marks both the intent and the app runtime properties, so the viewer sees the fast
            // restart either way.
            ViewerActivity.setFastRestart(intent)
            repository.appContext.appRuntimeProperties.setFastRestart()
        }
        deviceService.value?.startScreenPlay()
        context.startActivity(intent, null)
        onEvent(OnboardingEvent.FinishOnboardingActivity)
    }

    // No top-level delay is imported, so every delay call in this class, including the one inside
    // withContext, resolves to this open member. A subclass can override it to skip real waiting.
    open suspend fun delay(timeMillis: Long) {
        kotlinx.coroutines.delay(timeMillis)
    }

    companion object {
        /**
         * The poll step shared by the remote config wait, the pairing floor and the network
         * refetch.
         */
        private const val ONE_SECOND_DELAY_MS = 1000L
        private const val SYSTEM_AUTO_PLAY_DIALOG_DELAY_MS = 500L
    }
}
