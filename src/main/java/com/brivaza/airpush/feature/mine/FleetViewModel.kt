/*
 * Backs a fleet screen by turning user actions into calls to fleet use cases and publishing the
 * outcome as persistent state plus one-shot effects. The constructor starts collecting the
 * observed fleet into the state, so the fleet shown stays current without any action. Each action
 * runs in the view model scope under a mutex, so actions launched together execute one after
 * another in lock order. An action sets the loading flag, calls one use case with a fresh trace
 * id, and then clears the flag and emits either a failure code or a success effect.
 */
package com.brivaza.airpush.feature.mine

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.domain.CreateFleetInvitationUseCase
import com.brivaza.airpush.domain.CreateFleetUseCase
import com.brivaza.airpush.domain.JoinFleetUseCase
import com.brivaza.airpush.domain.LeaveFleetUseCase
import com.brivaza.airpush.domain.LoadFleetMapUseCase
import com.brivaza.airpush.domain.ObserveFleetUseCase
import com.brivaza.airpush.domain.RefreshFleetUseCase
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

class FleetViewModel(
    observeFleetUseCase: ObserveFleetUseCase,
    private val refreshFleetUseCase: RefreshFleetUseCase,
    private val createFleetUseCase: CreateFleetUseCase,
    private val joinFleetUseCase: JoinFleetUseCase,
    private val loadFleetMapUseCase: LoadFleetMapUseCase,
    private val createFleetInvitationUseCase: CreateFleetInvitationUseCase,
    private val leaveFleetUseCase: LeaveFleetUseCase,
) : ViewModel() {
    // Serializes actions so only one fleet operation runs at a time.
    private val actionMutex = Mutex()
    private val mutableUiState = MutableStateFlow(FleetUiState(null, null, false))
    /**
     * No replay is configured, so an effect emitted while nobody collects is dropped rather than
     * kept for a later subscriber. The eight extra slots let emit return without waiting while
     * collectors are slow.
     */
    private val mutableUiEffect = MutableSharedFlow<FleetUiEffect>(extraBufferCapacity = 8)

    val uiState: StateFlow<FleetUiState> = mutableUiState.asStateFlow()
    val uiEffect: SharedFlow<FleetUiEffect> = mutableUiEffect.asSharedFlow()

    init {
        viewModelScope.launch {
            // Copying the current state keeps isLoading and mapSnapshot, so a fleet update
            // arriving mid-action does not clear the loading flag.
            observeFleetUseCase().collect { fleet ->
                mutableUiState.value = mutableUiState.value.copy(fleet = fleet)
            }
        }
    }

    fun onAction(action: FleetUiAction) {
        viewModelScope.launch {
            actionMutex.withLock {
                // The flag is raised only after the lock is taken, so a queued action does not
                // touch state until the previous one has finished.
                mutableUiState.value = mutableUiState.value.copy(isLoading = true)
                when (action) {
                    is FleetUiAction.Refresh -> refresh(action.deviceId)
                    is FleetUiAction.Create -> create(action)
                    is FleetUiAction.Join -> join(action)
                    is FleetUiAction.LoadMap -> loadMap(action.deviceId)
                    is FleetUiAction.CreateInvitation -> createInvitation(action.deviceId)
                    is FleetUiAction.Leave -> leave(action.deviceId)
                }
            }
        }
    }

    private suspend fun refresh(deviceId: String) {
        when (val result = refreshFleetUseCase(deviceId, traceId("refresh"))) {
            is OperationResult.Failure -> fail(result.failure.code)
            is OperationResult.Success ->
                complete(result.value?.let(FleetUiEffect::FleetLoaded) ?: FleetUiEffect.ShowEntry)
        }
    }

    private suspend fun create(action: FleetUiAction.Create) {
        when (val result = createFleetUseCase(
            action.deviceId,
            action.displayName,
            action.memberName,
            traceId("create"),
        )) {
            is OperationResult.Failure -> fail(result.failure.code)
            is OperationResult.Success -> complete(FleetUiEffect.FleetLoaded(result.value))
        }
    }

    private suspend fun join(action: FleetUiAction.Join) {
        when (val result = joinFleetUseCase(
            action.deviceId,
            action.invitationToken,
            action.memberName,
            traceId("join"),
        )) {
            is OperationResult.Failure -> fail(result.failure.code)
            is OperationResult.Success -> complete(FleetUiEffect.FleetLoaded(result.value))
        }
    }

    private suspend fun loadMap(deviceId: String) {
        when (val result = loadFleetMapUseCase(deviceId, traceId("map"))) {
            is OperationResult.Failure -> fail(result.failure.code)
            is OperationResult.Success -> {
                // The map path sets state itself instead of calling complete, because it must also
                // store the snapshot. Both fields change in one assignment, so no collector sees a
                // state with loading cleared but no map yet.
                mutableUiState.value = mutableUiState.value.copy(
                    isLoading = false,
                    mapSnapshot = result.value,
                )
                mutableUiEffect.emit(FleetUiEffect.MapLoaded(result.value))
            }
        }
    }

    private suspend fun createInvitation(deviceId: String) {
        when (val result = createFleetInvitationUseCase(deviceId, traceId("invitation"))) {
            is OperationResult.Failure -> fail(result.failure.code)
            is OperationResult.Success -> complete(FleetUiEffect.InvitationCreated(result.value))
        }
    }

    private suspend fun leave(deviceId: String) {
        when (val result = leaveFleetUseCase(deviceId, traceId("leave"))) {
            is OperationResult.Failure -> fail(result.failure.code)
            is OperationResult.Success -> complete(FleetUiEffect.LeftFleet)
        }
    }

    private suspend fun complete(effect: FleetUiEffect) {
        // State is updated before the effect is emitted, so a collector that reacts to the effect
        // already sees isLoading as false.
        mutableUiState.value = mutableUiState.value.copy(isLoading = false)
        mutableUiEffect.emit(effect)
    }

    private suspend fun fail(code: String) {
        // Only the failure code reaches the UI, and the state keeps its previous fleet and map.
        mutableUiState.value = mutableUiState.value.copy(isLoading = false)
        mutableUiEffect.emit(FleetUiEffect.ShowFailure(code))
    }

    /**
     * Produces values such as fleet-join followed by a random UUID, so each call, including a
     * retry of the same action, gets its own id.
     */
    private fun traceId(operation: String): String = "fleet-$operation-${UUID.randomUUID()}"
}
