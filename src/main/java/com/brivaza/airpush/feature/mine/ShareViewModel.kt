/*
 * Keeps the share screen's state and runs share and cloud actions through use cases, one action at
 * a time. Two collectors started in init keep the share list and cloud binding current,
 * independent of any action. Each action goes through onAction, which takes the mutex, sets
 * isLoading and calls one private handler. The handler calls a use case with a fresh trace id. On
 * success or failure it clears isLoading through complete or fail, or by itself, and usually emits
 * a one-shot effect.
 */
package com.brivaza.airpush.feature.mine

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.domain.AcceptDeviceShareUseCase
import com.brivaza.airpush.domain.CreateDeviceShareUseCase
import com.brivaza.airpush.domain.ObserveCloudBindingUseCase
import com.brivaza.airpush.domain.ObserveDeviceSharesUseCase
import com.brivaza.airpush.domain.RefreshDeviceSharesUseCase
import com.brivaza.airpush.domain.RelayToDeviceUseCase
import com.brivaza.airpush.domain.RequestCloudBindingUseCase
import com.brivaza.airpush.domain.RevokeDeviceShareUseCase
import com.brivaza.airpush.domain.UpdateDeviceSharePermissionsUseCase

import java.util.UUID

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ShareViewModel(
    observeDeviceSharesUseCase: ObserveDeviceSharesUseCase,
    observeCloudBindingUseCase: ObserveCloudBindingUseCase,
    private val createDeviceShareUseCase: CreateDeviceShareUseCase,
    private val acceptDeviceShareUseCase: AcceptDeviceShareUseCase,
    private val refreshDeviceSharesUseCase: RefreshDeviceSharesUseCase,
    private val updateDeviceSharePermissionsUseCase: UpdateDeviceSharePermissionsUseCase,
    private val revokeDeviceShareUseCase: RevokeDeviceShareUseCase,
    private val requestCloudBindingUseCase: RequestCloudBindingUseCase,
    private val relayToDeviceUseCase: RelayToDeviceUseCase
) : ViewModel() {

    /**
     * Serializes actions: a second action waits until the first handler's use case has returned,
     * so their isLoading updates and effects never interleave.
     */
    private val actionMutex = Mutex()
    /**
     * The cloud binding is seeded from the observed value right away, so the first state already
     * holds it before the init collector runs.
     */
    private val mutableUiState = MutableStateFlow(
        ShareUiState(
            shares = emptyList(),
            cloudBinding = observeCloudBindingUseCase().value,
            isLoading = false
        )
    )
    /**
     * With no replay, an effect emitted while nobody collects is lost. With slow collectors, up to
     * 8 effects are buffered before emit suspends while still holding the mutex.
     */
    private val mutableUiEffect = MutableSharedFlow<ShareUiEffect>(extraBufferCapacity = 8)

    val uiState: StateFlow<ShareUiState> = mutableUiState.asStateFlow()
    val uiEffect: SharedFlow<ShareUiEffect> = mutableUiEffect.asSharedFlow()

    init {
        viewModelScope.launch {
            // Each collector copies the current state and replaces only its own field, so share
            // updates and binding updates don't overwrite each other.
            observeDeviceSharesUseCase().collect { shares ->
                mutableUiState.value = mutableUiState.value.copy(shares = shares)
            }
        }
        viewModelScope.launch {
            observeCloudBindingUseCase().collect { binding ->
                mutableUiState.value = mutableUiState.value.copy(cloudBinding = binding)
            }
        }
    }

    fun onAction(action: ShareUiAction) {
        viewModelScope.launch {
            // Dismissal skips the mutex and leaves isLoading untouched, so it takes effect at once
            // even while another action is still running.
            if (action is ShareUiAction.DismissInvitation) {
                mutableUiState.value = mutableUiState.value.copy(pendingInvitation = null)
                return@launch
            }
            actionMutex.withLock {
                // Set before dispatch; every branch must clear it again, either in complete, in
                // fail or directly, or the screen stays loading.
                mutableUiState.value = mutableUiState.value.copy(isLoading = true)
                when (action) {
                    is ShareUiAction.CreateInvitation -> createInvitation(action.deviceId)
                    is ShareUiAction.AcceptInvitation -> acceptInvitation(action.token)
                    ShareUiAction.RefreshShares -> refreshShares()
                    is ShareUiAction.UpdatePermissions -> updatePermissions(action)
                    is ShareUiAction.RevokeShare -> revokeShare(action.shareId)
                    // Never reached, because dismissal returned earlier; the branch only keeps the
                    // when exhaustive.
                    ShareUiAction.DismissInvitation -> Unit
                    is ShareUiAction.RequestCloudBinding -> requestCloudBinding(action.phoneName)
                    is ShareUiAction.RelayToDevice -> relayToDevice(action.content)
                }
            }
        }
    }

    private suspend fun createInvitation(deviceId: String) {
        when (val result = createDeviceShareUseCase(deviceId, traceId("create"))) {
            is OperationResult.Success -> {
                // The invitation stays in state until a DismissInvitation clears it, and it is
                // also sent once as an effect.
                mutableUiState.value = mutableUiState.value.copy(
                    pendingInvitation = result.value,
                    isLoading = false
                )
                mutableUiEffect.emit(ShareUiEffect.InvitationCreated(result.value))
            }
            is OperationResult.Failure -> fail(result.failure.code)
        }
    }

    private suspend fun acceptInvitation(token: String) {
        // The success value is not used; the effect always carries null.
        when (val result = acceptDeviceShareUseCase(token, traceId("accept"))) {
            is OperationResult.Success -> complete(ShareUiEffect.InvitationAccepted(null))
            is OperationResult.Failure -> fail(result.failure.code)
        }
    }

    private suspend fun refreshShares() {
        // A successful refresh emits no effect; the updated list reaches the state through the
        // shares collector in init.
        when (val result = refreshDeviceSharesUseCase(traceId("refresh"))) {
            is OperationResult.Success -> mutableUiState.value = mutableUiState.value.copy(isLoading = false)
            is OperationResult.Failure -> fail(result.failure.code)
        }
    }

    private suspend fun revokeShare(shareId: String) {
        when (val result = revokeDeviceShareUseCase(shareId, traceId("revoke"))) {
            is OperationResult.Success -> complete(ShareUiEffect.ShareRevoked(shareId))
            is OperationResult.Failure -> fail(result.failure.code)
        }
    }

    private suspend fun updatePermissions(action: ShareUiAction.UpdatePermissions) {
        when (
            val result = updateDeviceSharePermissionsUseCase(
                shareId = action.shareId,
                canViewLocation = action.canViewLocation,
                canViewTrajectory = action.canViewTrajectory,
                traceId = traceId("permissions")
            )
        ) {
            is OperationResult.Success -> complete(ShareUiEffect.PermissionsUpdated(action.shareId))
            is OperationResult.Failure -> fail(result.failure.code)
        }
    }

    private suspend fun requestCloudBinding(phoneName: String) {
        when (val result = requestCloudBindingUseCase(phoneName, traceId("cloud-bind"))) {
            is OperationResult.Success -> complete(ShareUiEffect.CloudBindingCompleted(result.value))
            is OperationResult.Failure -> fail(result.failure.code)
        }
    }

    private suspend fun relayToDevice(content: String) {
        // Emitted before the use case runs, so the UI hears about the start even if the relay
        // later fails.
        mutableUiEffect.emit(ShareUiEffect.CloudRelayStarted)
        when (val result = relayToDeviceUseCase(content, traceId("cloud-relay"))) {
            is OperationResult.Success -> complete(ShareUiEffect.CloudRelayCompleted)
            is OperationResult.Failure -> fail(result.failure.code)
        }
    }

    /**
     * State is cleared before the effect is emitted, so a collector reacting to the effect already
     * sees isLoading false.
     */
    private suspend fun complete(effect: ShareUiEffect) {
        mutableUiState.value = mutableUiState.value.copy(isLoading = false)
        mutableUiEffect.emit(effect)
    }

    private suspend fun fail(code: String) {
        mutableUiState.value = mutableUiState.value.copy(isLoading = false)
        mutableUiEffect.emit(ShareUiEffect.ShowFailure(code))
    }

    /**
     * Gives each call a new id, for example "share-revoke-" followed by a random UUID, so repeated
     * attempts of the same operation are told apart.
     */
    private fun traceId(operation: String): String =
        "share-$operation-${UUID.randomUUID()}"
}
