/*
 * Drives the network-share screen, publishing state in uiState and one-shot events in uiEffect. A
 * share cancels the running share coroutine and launches a new one; a stop runs stopSharing, which
 * cancels and awaits that coroutine before calling the stop use case. Every share or stop bumps
 * the generation, and a result only changes state while its generation is still current, so the
 * newest request decides the outcome.
 */
package com.brivaza.airpush.feature.networkshare

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brivaza.airpush.core.model.NetworkShareRequest
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.domain.ShareNetworkUseCase
import com.brivaza.airpush.domain.StopNetworkShareUseCase

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class NetworkShareViewModel(
    private val shareNetworkUseCase: ShareNetworkUseCase,
    private val stopNetworkShareUseCase: StopNetworkShareUseCase
) : ViewModel() {

    private val mutableUiState = MutableStateFlow(
        NetworkShareUiState(
            isSubmitting = false,
            isSharing = false,
            statusCode = STATUS_IDLE
        )
    )
    /**
     * tryEmit never suspends; effects beyond 8 waiting on a slow collector are dropped, as are
     * effects emitted with no collector.
     */
    private val mutableUiEffect = MutableSharedFlow<NetworkShareUiEffect>(extraBufferCapacity = 8)
    private var shareJob: Job? = null
    // Bumped on every share/stop so results of superseded operations are ignored.
    private var operationGeneration = 0L

    val uiState: StateFlow<NetworkShareUiState> = mutableUiState.asStateFlow()
    val uiEffect: SharedFlow<NetworkShareUiEffect> = mutableUiEffect.asSharedFlow()

    fun onAction(action: NetworkShareUiAction) {
        when (action) {
            is NetworkShareUiAction.Share -> share(action.request)
            NetworkShareUiAction.Stop -> stop()
            NetworkShareUiAction.OpenSystemSettings -> {
                mutableUiEffect.tryEmit(NetworkShareUiEffect.OpenSystemHotspotSettings)
            }
        }
    }

    private fun share(request: NetworkShareRequest) {
        // Hex of nanoTime, so a nanoTime of 255 gives network-share-ff.
        val traceId = "network-share-${System.nanoTime().toString(16)}"
        operationGeneration += 1
        val generation = operationGeneration
        // Cancel without waiting: if the old call still returns, its generation no longer matches
        // and its result is ignored.
        shareJob?.cancel()
        // Only isSubmitting changes here; isSharing and statusCode keep their last values until a
        // result lands.
        mutableUiState.value = mutableUiState.value.copy(isSubmitting = true)
        shareJob = viewModelScope.launch {
            when (val result = shareNetworkUseCase(request, traceId)) {
                is OperationResult.Success -> {
                    if (generation == operationGeneration) {
                        mutableUiState.value = NetworkShareUiState(
                            isSubmitting = false,
                            isSharing = true,
                            statusCode = STATUS_SHARING
                        )
                    }
                }
                is OperationResult.Failure -> {
                    if (generation == operationGeneration) {
                        handleFailure(result.failure.code)
                    }
                }
            }
        }
    }

    private fun stop() {
        val traceId = "network-stop-${System.nanoTime().toString(16)}"
        viewModelScope.launch {
            stopSharing(traceId)
        }
    }

    /**
     * Returns true only when the stop use case succeeds and no newer share or stop started
     * meanwhile; stop discards this value.
     */
    suspend fun stopSharing(traceId: String): Boolean {
        operationGeneration += 1
        val generation = operationGeneration
        val activeShareJob = shareJob
        // Taken and cleared before suspending, so a share started during the join keeps its own
        // job.
        shareJob = null
        mutableUiState.value = mutableUiState.value.copy(isSubmitting = true)
        // Waits for the share coroutine to end so its success can't mark the state as sharing
        // after the stop.
        activeShareJob?.cancelAndJoin()
        // Rechecked after each suspension: a stop at generation 3 yields if a share during the
        // join made it 4.
        if (generation != operationGeneration) return false
        val result = stopNetworkShareUseCase(traceId)
        if (generation != operationGeneration) return false
        return when (result) {
            is OperationResult.Success -> {
                mutableUiState.value = NetworkShareUiState(
                    isSubmitting = false,
                    isSharing = false,
                    statusCode = STATUS_STOPPED
                )
                true
            }
            is OperationResult.Failure -> {
                handleFailure(result.failure.code)
                false
            }
        }
    }

    /**
     * isSharing is left as it was, so a failed stop leaves it true if sharing had been on.
     */
    private fun handleFailure(errorCode: String) {
        mutableUiState.value = mutableUiState.value.copy(
            isSubmitting = false,
            statusCode = errorCode
        )
        mutableUiEffect.tryEmit(NetworkShareUiEffect.ShowFailure(errorCode))
    }

    private companion object {
        const val STATUS_IDLE = "idle"
        const val STATUS_SHARING = "sharing"
        const val STATUS_STOPPED = "stopped"
    }
}
