/*
 * Drives the pairing screen. setPairingData stores a PIN, login URL, QR drawable and expiry time,
 * starts a TTL timer and asks the repository for status updates. Five state flows are combined
 * into one PairingScreenViewState, and _latestEvent carries the single pending UI event. Two
 * collectors started in init turn repository pairing statuses and retry-countdown pairs into
 * events or environment changes. When the TTL elapses, or the new-PIN error arrives, status
 * updates stop and a dialog offers a callback that fetches fresh pairing data and restarts the
 * cycle.
 */
package com.evbetia.player.app.onboarding.viewmodel

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evbetia.player.app.EntryActivity
import com.evbetia.player.app.analytics.EventType
import com.evbetia.player.app.onboarding.OnboardingEvent
import com.evbetia.player.app.onboarding.data.types.LoadingScreenStage
import com.evbetia.player.app.onboarding.repo.OnboardingRepository
import com.evbetia.player.app.onboarding.viewstate.PairingScreenViewState
import dagger.hilt.android.lifecycle.HiltViewModel
import java.net.MalformedURLException
import java.net.URL
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
open class PairingScreenViewModel @Inject constructor(
    private val repository: OnboardingRepository,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main,
) : ViewModel() {

    /**
     * Holds the running TTL timer so a new countdown or a new-PIN error can cancel it before it
     * fires.
     */
    private var ttlJob: Job? = null

    /**
     * Compared with the raw error code of an ERROR status to decide whether the expired-code
     * dialog follows the error message.
     */
    private val newPinCodeRequiredError = "010"

    private val _latestEvent = MutableStateFlow<OnboardingEvent?>(null)
    private val _loginUrl = MutableStateFlow<String?>(null)
    private val _pinCode = MutableStateFlow<String?>(null)
    private val _ttl = MutableStateFlow<Long?>(null)
    private val _ttlTimeStamp = MutableStateFlow<Long?>(null)
    private val _qrDrawable = MutableStateFlow<Drawable?>(null)

    /**
     * The order of this list fixes the indices read in the combine block below, so reordering it
     * breaks the casts there.
     */
    private val flows = listOf(
        _latestEvent,
        _loginUrl,
        _pinCode,
        _ttlTimeStamp,
        _qrDrawable
    )

    /**
     * Every MutableStateFlow starts with a value, so combine emits at once; WhileSubscribed keeps
     * it running only while collectors exist, and until then the default state is the value.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    val _state: StateFlow<PairingScreenViewState> = combine(flows) {
        // Index 3 is the absolute expiry time in milliseconds taken from _ttlTimeStamp, not the
        // raw TTL duration.
        PairingScreenViewState(
            latestEvent = it[0] as OnboardingEvent?,
            loginUrl = it[1] as String?,
            pinCode = it[2] as String?,
            ttl = it[3] as Long?,
            qrDrawable = it[4] as Drawable?
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(),
        PairingScreenViewState()
    )

    init {
        // Runs for the life of the view model; a null or unrecognised status is only logged.
        viewModelScope.launch(dispatcher) {
            // Start observing the pairing status updates
            repository.pairingStatus.collect { status ->
                Log.d("PairingScreenViewModel", "pairingStatus: $status")
                when (status?.status) {
                    "ACCOUNT_SELECTED" -> {
                        // ACCOUNT_SELECTED without an environment is ignored, with no analytics
                        // event and no environment change.
                        if (status.additionalProperties.env != null) {
                            repository.sendCustomEvent(
                                EventType.NS_ACCOUNT_SELECTED,
                                "NS_PAIRING_SCREEN",
                                mutableMapOf(
                                    "NS_ACCOUNT_ENVIRONMENT" to status.additionalProperties.env)
                            )
                            repository.setEnvironment(status.additionalProperties.env)
                        }
                    }
                    "ERROR" -> {
                        // A missing error code becomes "NS_UNKNOWN" both for this visibility check
                        // and for the analytics payload below.
                        val shouldShowErrorMessage = repository.shouldShowErrorMessage(
                            status.additionalProperties.errorCode ?: "NS_UNKNOWN"
                        )
                        val errorCode = status.additionalProperties.errorCode ?: "NS_UNKNOWN"
                        val errorMessage = status.additionalProperties.errorMessage ?: "NS_UNKNOWN"
                        Log.e("PairingScreenViewModel", "error: $errorMessage")
                        repository.sendCustomEvent(
                            EventType.NS_ERROR,
                            "NS_PAIRING_SCREEN",
                            mutableMapOf(
                                "NS_IS_ERROR_VISIBLE_TO_USER" to shouldShowErrorMessage.toString(),
                                "NS_ERROR_CODE" to errorCode,
                                "NS_ERROR_MESSAGE" to errorMessage
                            )
                        )
                        // Errors the repository marks as hidden are reported to analytics only,
                        // with no UI event.
                        if (shouldShowErrorMessage) {
                            onEvent(OnboardingEvent.OnError(repository.getErrorMessage(errorCode)))
                            // Uses the raw code, so an ERROR with no code never opens the
                            // expired-code dialog.
                            if (status.additionalProperties.errorCode == newPinCodeRequiredError) {
                                // Stops the pending timer so it cannot open a second TTL dialog
                                // later.
                                ttlJob?.cancel()
                                // Pause so the OnError event is collected before ShowTTLDialog
                                // replaces it in `_latestEvent`.
                                delay(500)
                                showTTLDialog(isError = true)
                            }
                        }
                    }
                    "WAITING_FOR_CONTENT_SELECTION" -> {
                        // Passes the expiry timestamp to the loading screen, or 0 when no pairing
                        // data has been set yet.
                        onEvent(
                            OnboardingEvent.NavigateToLoading(
                                LoadingScreenStage.WaitingForContent,
                                _ttlTimeStamp.value ?: 0
                            )
                        )
                    }
                    else -> {
                        Log.d("PairingScreenViewModel", "Unknown pairing status: ${status?.status}")
                    }
                }
            }
        }
        viewModelScope.launch(dispatcher) {
            // pair.first selects the action and pair.second is the countdown value; any other key
            // is ignored.
            repository.nextRetryCountdown.collect { pair ->
                when (pair.first) {
                    "SHOW_NETWORK_ISSUE_MESSAGE" -> {
                        // The event carries a callback that lets the UI skip the countdown and
                        // retry at once.
                        onEvent(OnboardingEvent.ShowNetworkIssueMessage(pair.second) { repository.tryNow() })
                    }

                    "UPDATE_NETWORK_ISSUE_MESSAGE" -> {
                        onEvent(OnboardingEvent.UpdateNetworkIssueMessage(pair.second))
                    }

                    "HIDE_NETWORK_ISSUE_MESSAGE" -> {
                        onEvent(OnboardingEvent.HideNetworkIssueMessage)
                    }
                }
            }
        }
    }

    val state: StateFlow<PairingScreenViewState>
        get() = _state

    /**
     * Each handled event overwrites _latestEvent, so an event not yet collected is lost when the
     * next arrives. Events in the last branch are ignored here.
     */
    fun onEvent(event: OnboardingEvent) {
        when (event) {
            is OnboardingEvent.OnError -> {
                Log.d("PairingScreenViewModel", "error string resource: ${event.errorStringRes}")
                _latestEvent.value = event
            }

            is OnboardingEvent.ShowTTLDialog,
            is OnboardingEvent.HideTTLDialog,
            is OnboardingEvent.NavigateToLoading,
            is OnboardingEvent.HideNetworkIssueMessage,
            is OnboardingEvent.ShowNetworkIssueMessage,
            is OnboardingEvent.UpdateNetworkIssueMessage,
            is OnboardingEvent.NavigateToEntryActivity,
            is OnboardingEvent.FinishOnboardingActivity -> {
                _latestEvent.value = event
            }

            is OnboardingEvent.NavigateToViewerActivity,
            is OnboardingEvent.SetLoadingScreenMessage,
            is OnboardingEvent.NavigateToPairing,
            is OnboardingEvent.ShowAppAutoPlayDialog,
            is OnboardingEvent.HideAppAutoPlayDialog,
            is OnboardingEvent.ShowSystemAutoPlayDialog -> {
            }
        }
    }

    fun sendScreenView(screenName: String) {
        repository.sendScreenView(screenName)
    }

    fun sendButtonClick(screenName: String, buttonName: String) {
        repository.sendButtonClick(screenName, buttonName)
    }

    /**
     * Polling stops before leaving so status updates do not continue behind EntryActivity.
     * CLEAR_TOP brings an existing EntryActivity forward and removes activities above it. The
     * finish event then closes the onboarding activity.
     */
    fun navigateToLegacySignIn(context: Context) {
        repository.stopPairingStatusUpdates()
        val intent = Intent(context, EntryActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        context.startActivity(intent, null)
        onEvent(OnboardingEvent.FinishOnboardingActivity)
    }

    /**
     * ttl is a duration in milliseconds: with ttl 300000 and a clock of 1000000, the stored expiry
     * is 1300000. State is set before the timer and status updates start, so early statuses see
     * it.
     */
    fun setPairingData(context: Context, pinCode: String, loginUrl: String, ttl: Long) {
        _pinCode.value = pinCode
        _loginUrl.value = loginUrl
        _ttlTimeStamp.value = System.currentTimeMillis() + ttl
        _qrDrawable.value = repository.getQrDrawable(context, loginUrl)
        startTtlCountdown(ttl)
        repository.startPairingStatusUpdates()
    }

    /**
     * Stops status updates so none are handled while the code is expired. The dialog callback logs
     * the click and requests new data with the context the dialog supplies.
     */
    private fun showTTLDialog(isError: Boolean = false) {
        repository.stopPairingStatusUpdates()
        repository.sendScreenView("NS_PAIRING_TTL_DIALOG")
        onEvent(OnboardingEvent.ShowTTLDialog(
            isError = isError,
            getNewPairingDataClick = { containerContext ->
                repository.sendButtonClick(
                    "NS_PAIRING_TTL_DIALOG",
                    "Get New Code"
                )
                getNewPairingData(containerContext)
            }
        ))
    }

    /**
     * Cancelling first keeps only one timer alive. After the delay, the dialog is raised from
     * inside the IO context.
     */
    open fun startTtlCountdown(ttl: Long) {
        ttlJob?.cancel()
        ttlJob = viewModelScope.launch(dispatcher) {
            withContext(Dispatchers.IO) {
                delay(ttl)
                showTTLDialog()
            }
        }
    }

    /**
     * When getPairingData returns null nothing changes, so the TTL dialog stays visible.
     */
    private fun getNewPairingData(context: Context) {
        viewModelScope.launch(dispatcher) {
            val pairingData = repository.getPairingData()
            if (pairingData != null) {
                setPairingData(
                    context,
                    pairingData.pinCode,
                    pairingData.loginUrl,
                    pairingData.ttl
                )
                repository.startPairingStatusUpdates()
                onEvent(OnboardingEvent.HideTTLDialog)
            }
        }

    }

    /**
     * Inserts a hyphen after every second character except the last: "123456" becomes "12-34-56",
     * and "12345" becomes "12-34-5", since the hyphen is skipped only at the final index. Throws
     * for inputs shorter than 2 characters.
     */
    fun formatStringWithHyphens(input: String): String {
        if (input.length < 2) {
            throw IllegalArgumentException("Input string must be at least 2 characters long.")
        }
        return buildString {
            for (i in input.indices) {
                append(input[i])
                if ((i + 1) % 2 == 0 && i != input.length - 1) {
                    append('-')
                }
            }
        }
    }

    /**
     * Returns the host of the stored login URL, or the given fallback when the URL cannot be
     * parsed.
     */
    fun getDomainFromQrURL(default: String): String {
        return try {
            URL(_loginUrl.value).host
        } catch (e: MalformedURLException) {
            default
        }
    }
}
