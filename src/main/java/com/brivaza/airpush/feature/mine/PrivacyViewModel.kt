/*
 * Drives a privacy screen from one state flow and a buffered one-off effect flow, with settings
 * kept current by collecting the observed settings in init. Every user action goes through
 * onAction, which runs handlers one at a time under a mutex, sets isUpdating around each one, and
 * turns any non-cancellation failure into a ShowFailure effect. Revoking all consents takes three
 * steps in order. First RevokeAllConsents opens a numbered request. Then
 * startConsentRevocationCleanup runs the caller's stop and permission callbacks and reports back
 * through CompleteConsentRevocation. Finally claimSystemPermissionRevocationResult hands the
 * result out once.
 */
package com.brivaza.airpush.feature.mine

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivaza.airpush.core.model.AppSettings
import com.brivaza.airpush.core.model.PrivacySettings
import com.brivaza.airpush.core.model.SensitiveCapability
import com.brivaza.airpush.domain.CheckPrivacyGateUseCase
import com.brivaza.airpush.domain.MarkPrivacySummaryShownUseCase
import com.brivaza.airpush.domain.ObservePrivacySettingsUseCase
import com.brivaza.airpush.domain.SetFeatureConsentUseCase
import com.brivaza.airpush.domain.UpdateSystemPermissionStateUseCase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class PrivacyViewModel(
    observePrivacySettingsUseCase: ObservePrivacySettingsUseCase,
    private val checkPrivacyGateUseCase: CheckPrivacyGateUseCase,
    private val setFeatureConsentUseCase: SetFeatureConsentUseCase,
    private val updateSystemPermissionStateUseCase: UpdateSystemPermissionStateUseCase,
    private val markPrivacySummaryShownUseCase: MarkPrivacySummaryShownUseCase
) : ViewModel() {
    /**
     * The initial revocation id is 0, so the first RevokeAllConsents opens request 1. Until the
     * first settings emission arrives, the state has no gates and no consents.
     */
    private val mutableUiState = MutableStateFlow(
        PrivacyUiState(
            settings = AppSettings(
                hasBackgroundConnectionConsent = false,
                isPreciseLocationSharingEnabled = false,
                privacySettings = PrivacySettings(gates = emptyMap(), hasShownPrivacySummary = false)
            ),
            isUpdating = false,
            isRevokingConsents = false,
            consentRevocationId = 0L,
            hasConsentRevocationFailed = false,
            hasSystemPermissionRevocationFailed = false,
            systemPermissionRevocationResult = null
        )
    )
    /**
     * With eight extra slots, emit from onAction does not suspend while up to eight effects wait
     * for a slow collector. There is no replay, so an effect emitted with no collector is lost.
     */
    private val mutableUiEffect = MutableSharedFlow<PrivacyUiEffect>(extraBufferCapacity = 8)
    /**
     * Serializes whole action handlers, so a CompleteConsentRevocation cannot interleave with the
     * RevokeAllConsents that opened its request.
     */
    private val actionMutex = Mutex()

    val uiState = mutableUiState.asStateFlow()
    val uiEffect = mutableUiEffect.asSharedFlow()

    init {
        viewModelScope.launch {
            // Only the settings field is replaced, so the revocation flags and the result survive
            // each emission.
            observePrivacySettingsUseCase().collect { settings ->
                mutableUiState.value = mutableUiState.value.copy(settings = settings)
            }
        }
    }

    /**
     * Starts the cleanup for the revocation identified by [requestId] at most once. Returns false
     * when that request is not the one in progress or its cleanup was already started.
     */
    fun startConsentRevocationCleanup(
        requestId: Long,
        stopActiveFunctions: suspend () -> Boolean,
        revokeSystemPermissions: suspend () -> SystemPermissionRevocationResult
    ): Boolean {
        // The state is read without the mutex, so the three checks see whatever the last finished
        // action wrote.
        val currentUiState = mutableUiState.value
        if (
            !currentUiState.isRevokingConsents ||
            currentUiState.consentRevocationId != requestId ||
            claimedConsentRevocationId == requestId
        ) {
            return false
        }
        // The id is claimed before the launch, so a second call for request 3 returns false even
        // while the first cleanup is still running.
        claimedConsentRevocationId = requestId
        viewModelScope.launch {
            // The cleanup runs under NonCancellable so it finishes even if the scope is cancelled
            // meanwhile. System permissions are revoked only after active functions were stopped.
            val results = withContext(NonCancellable) {
                val stoppedActiveFunctions = runCatching { stopActiveFunctions() }
                // If stopping throws or returns false, permission revocation is never attempted
                // and its result stays null.
                val systemPermissionResult = if (!stoppedActiveFunctions.getOrDefault(false)) {
                    null
                } else {
                    runCatching { revokeSystemPermissions() }
                }
                stoppedActiveFunctions to systemPermissionResult
            }
            val systemPermissionResult = results.second
            // Completion goes back through onAction, so it is serialized and rechecked against the
            // current request id; a newer request makes it a no-op.
            onAction(
                PrivacyUiAction.CompleteConsentRevocation(
                    requestId = requestId,
                    hasStoppedActiveFunctions = results.first.getOrDefault(false),
                    hasSystemPermissionRevocationFailed = systemPermissionResult?.isFailure == true,
                    systemPermissionRevocationResult = systemPermissionResult?.getOrNull()
                )
            )
        }
        return true
    }

    /**
     * Hands out the system permission revocation result of the finished request [requestId] at
     * most once. After a failed revocation only a scheduled result is handed out.
     */
    fun claimSystemPermissionRevocationResult(requestId: Long): SystemPermissionRevocationResult? {
        // A result is given only once the request has finished, only for the latest id, and only
        // once per id.
        val currentUiState = mutableUiState.value
        if (
            currentUiState.isRevokingConsents ||
            currentUiState.consentRevocationId != requestId ||
            consumedSystemPermissionRevocationId == requestId
        ) {
            return null
        }
        val result = currentUiState.systemPermissionRevocationResult ?: return null
        // After a failed revocation only SCHEDULED passes; any other stored result is withheld and
        // stays unconsumed.
        if (
            currentUiState.hasConsentRevocationFailed &&
            result != SystemPermissionRevocationResult.SCHEDULED
        ) {
            return null
        }
        consumedSystemPermissionRevocationId = requestId
        return result
    }

    fun onAction(action: PrivacyUiAction) {
        viewModelScope.launch {
            actionMutex.withLock {
                // A repeated RevokeAllConsents while a request is open is dropped, so the id is
                // not bumped twice.
                if (
                    action == PrivacyUiAction.RevokeAllConsents &&
                    mutableUiState.value.isRevokingConsents
                ) {
                    return@withLock
                }
                // Stale completions are dropped; for example, a completion for request 2 is
                // ignored while request 3 is open.
                if (action is PrivacyUiAction.CompleteConsentRevocation) {
                    val currentUiState = mutableUiState.value
                    if (
                        !currentUiState.isRevokingConsents ||
                        action.requestId != currentUiState.consentRevocationId
                    ) {
                        return@withLock
                    }
                }
                // Each handler clears isUpdating on success, and the failure path clears it
                // otherwise.
                mutableUiState.value = mutableUiState.value.copy(isUpdating = true)
                // Cancellation is rethrown so the coroutine still ends. Other errors clear
                // isUpdating and emit ShowFailure. If RevokeAllConsents fails,
                // hasConsentRevocationFailed is set while isRevokingConsents is left true, so
                // cleanup for that id can still start.
                runCatching {
                    when (action) {
                        is PrivacyUiAction.RefreshGate -> refreshGate(action.capability)
                        is PrivacyUiAction.SyncPermission -> syncPermission(action)
                        PrivacyUiAction.MarkSummaryShown -> markSummaryShown()
                        PrivacyUiAction.RevokeAllConsents -> revokeAllConsents()
                        is PrivacyUiAction.CompleteConsentRevocation -> {
                            val currentUiState = mutableUiState.value
                            // Failures accumulate: an earlier failure, a stop that did not
                            // succeed, or a failed permission call each mark the revocation as
                            // failed.
                            val hasPermissionIssues =
                                currentUiState.hasConsentRevocationFailed ||
                                    !action.hasStoppedActiveFunctions ||
                                    action.hasSystemPermissionRevocationFailed
                            mutableUiState.value = currentUiState.copy(
                                isUpdating = false,
                                isRevokingConsents = false,
                                hasConsentRevocationFailed = hasPermissionIssues,
                                hasSystemPermissionRevocationFailed =
                                    action.hasSystemPermissionRevocationFailed,
                                systemPermissionRevocationResult =
                                    action.systemPermissionRevocationResult
                            )
                        }
                    }
                }.fold(
                    onSuccess = {},
                    onFailure = { error ->
                        if (error is CancellationException) throw error
                        val currentUiState = mutableUiState.value
                        // A failed revocation stays marked as failed.
                        val hasPermissionIssues =
                            currentUiState.hasConsentRevocationFailed ||
                                action == PrivacyUiAction.RevokeAllConsents
                        mutableUiState.value = currentUiState.copy(
                            isUpdating = false,
                            hasConsentRevocationFailed = hasPermissionIssues
                        )
                        mutableUiEffect.emit(PrivacyUiEffect.ShowFailure("privacy_update_failed"))
                    }
                )
            }
        }
    }

    /**
     * The gate decision is delivered only as an effect and is not stored in the state.
     */
    private suspend fun refreshGate(capability: SensitiveCapability) {
        val decision = checkPrivacyGateUseCase(capability)
        mutableUiState.value = mutableUiState.value.copy(isUpdating = false)
        mutableUiEffect.emit(PrivacyUiEffect.GateRefreshed(decision))
    }

    /**
     * The capability, decision and consent flag are passed straight through. Any resulting
     * settings change arrives through the observed flow.
     */
    private suspend fun syncPermission(action: PrivacyUiAction.SyncPermission) {
        updateSystemPermissionStateUseCase(
            action.capability,
            action.decision,
            action.hasFeatureConsent
        )
        mutableUiState.value = mutableUiState.value.copy(isUpdating = false)
    }

    private suspend fun markSummaryShown() {
        markPrivacySummaryShownUseCase()
        mutableUiState.value = mutableUiState.value.copy(isUpdating = false)
    }

    private suspend fun revokeAllConsents() {
        // A new request id is opened and the previous request's failure flags and result are
        // reset, so claims for the old id now return null.
        mutableUiState.value = mutableUiState.value.copy(
            isRevokingConsents = true,
            consentRevocationId = mutableUiState.value.consentRevocationId + 1L,
            hasConsentRevocationFailed = false,
            hasSystemPermissionRevocationFailed = false,
            systemPermissionRevocationResult = null
        )
        // Consent is withdrawn for every capability in declaration order. If one call throws, the
        // rest are skipped and onAction's failure path runs.
        SensitiveCapability.entries.forEach { capability ->
            setFeatureConsentUseCase(capability, false)
        }
        mutableUiState.value = mutableUiState.value.copy(isUpdating = false)
        // ConsentsRevoked is emitted only after every capability was processed, while the request
        // is still marked as in progress.
        mutableUiEffect.emit(PrivacyUiEffect.ConsentsRevoked)
    }

    // Revocation requests whose cleanup was started and whose result was handed out.
    private var claimedConsentRevocationId = 0L
    /**
     * Both trackers start at 0, matching the initial request id, so id 0 can never be started or
     * claimed.
     */
    private var consumedSystemPermissionRevocationId = 0L
}
