/*
 * Runs a touch session against a remote device and puts every user action through one buffered
 * channel, which a single coroutine drains in order, so enter, gesture, handwriting and exit calls
 * never overlap. onAction screens and queues actions, and processAction sends each one to its
 * handler. activeTraceId is set only after a successful enter and cleared on exit, and it decides
 * whether gestures go out and which trace id they carry. A second coroutine mirrors the connection
 * into isConnected and queues an Exit when the link drops mid-session. Failures set statusCode and
 * emit a one-shot ShowFailure effect.
 */
package com.brivaza.airpush.feature.touch

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivaza.airpush.core.model.ConnectionState
import com.brivaza.airpush.core.model.HandwritingDocument
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.domain.EnterTouchSessionUseCase
import com.brivaza.airpush.domain.ExitTouchSessionUseCase
import com.brivaza.airpush.domain.ObserveConnectionUseCase
import com.brivaza.airpush.domain.SendHandwritingUseCase
import com.brivaza.airpush.domain.SendTouchGestureUseCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TouchViewModel(
    observeConnectionUseCase: ObserveConnectionUseCase,
    private val enterTouchSessionUseCase: EnterTouchSessionUseCase,
    private val sendTouchGestureUseCase: SendTouchGestureUseCase,
    private val sendHandwritingUseCase: SendHandwritingUseCase,
    private val exitTouchSessionUseCase: ExitTouchSessionUseCase,
) : ViewModel() {
    private val mutableUiState = MutableStateFlow(TouchUiState(false, false, STATUS_IDLE))
    /**
     * With subscribers present, up to 8 effects can wait for slow collectors before tryEmit in
     * emitFailure starts dropping them.
     */
    private val mutableUiEffect = MutableSharedFlow<TouchUiEffect>(extraBufferCapacity = 8)
    /**
     * When full, onAction returns false and the observer's queued Exit is dropped.
     */
    private val actionChannel = Channel<TouchUiAction>(ACTION_BUFFER_CAPACITY)
    private var activeTraceId: String? = null
    val uiState: StateFlow<TouchUiState> = mutableUiState.asStateFlow()
    val uiEffect: SharedFlow<TouchUiEffect> = mutableUiEffect.asSharedFlow()

    init {
        viewModelScope.launch {
            observeConnectionUseCase().collect { connectionState ->
                val isConnected = connectionState is ConnectionState.Connected
                mutableUiState.value = mutableUiState.value.copy(isConnected = isConnected)
                // Exit is queued rather than run directly, so it runs after any actions already
                // waiting in the channel.
                if (!isConnected && activeTraceId != null) {
                    actionChannel.trySend(TouchUiAction.Exit)
                }
            }
        }
        viewModelScope.launch {
            // The loop ends once onCleared closes the channel.
            for (action in actionChannel) {
                processAction(action)
            }
        }
    }

    fun onAction(action: TouchUiAction): Boolean {
        // Gestures need a connection and a session here, and withActiveTrace checks the session
        // again because it may end before dispatch. Handwriting needs only a connection, and Enter
        // and Exit are always queued.
        if (action is TouchUiAction.SendGesture && (!mutableUiState.value.isConnected || activeTraceId == null)) {
            return false
        }
        if (action is TouchUiAction.SendHandwriting && !mutableUiState.value.isConnected) {
            return false
        }
        // true means queued, not carried out; false means the channel is full or closed.
        return actionChannel.trySend(action).isSuccess
    }

    private suspend fun processAction(action: TouchUiAction) {
        when (action) {
            TouchUiAction.Enter -> enterSession()
            is TouchUiAction.SendGesture -> withActiveTrace { traceId ->
                sendTouchGestureUseCase(action.gesture, traceId)
            }
            is TouchUiAction.SendHandwriting -> sendHandwriting(action.document)
            TouchUiAction.Exit -> exitSession()
        }
    }

    private suspend fun enterSession() {
        // A repeated Enter while a session is open is ignored.
        if (activeTraceId != null) return
        // For example, a nanoTime of 255 gives "touch-ff".
        val traceId = "touch-${System.nanoTime().toString(16)}"
        when (val result = enterTouchSessionUseCase(traceId)) {
            is OperationResult.Success -> {
                // Set only on success, so a failed enter leaves no session and later gestures are
                // refused.
                activeTraceId = traceId
                mutableUiState.value = mutableUiState.value.copy(isSessionActive = true, statusCode = STATUS_ACTIVE)
            }
            is OperationResult.Failure -> emitFailure(result.failure.code)
        }
    }

    private suspend fun exitSession() {
        val traceId = activeTraceId ?: return
        // Cleared before the suspending call, so onAction refuses gestures and the observer queues
        // no extra Exit while it runs. The exit result is ignored and the state returns to idle
        // either way.
        activeTraceId = null
        exitTouchSessionUseCase(traceId)
        mutableUiState.value = mutableUiState.value.copy(isSessionActive = false, statusCode = STATUS_IDLE)
    }

    private suspend fun withActiveTrace(operation: suspend (String) -> OperationResult<Unit>) {
        // If the session ended before dispatch, the gesture is dropped with no failure shown.
        val traceId = activeTraceId ?: return
        when (val result = operation(traceId)) {
            is OperationResult.Success -> Unit
            is OperationResult.Failure -> emitFailure(result.failure.code)
        }
    }

    private suspend fun sendHandwriting(document: HandwritingDocument) {
        // Handwriting may be sent without an active touch session, so it gets its own trace id then.
        val traceId = activeTraceId ?: "handwriting-${System.nanoTime().toString(16)}"
        when (val result = sendHandwritingUseCase(document, traceId)) {
            is OperationResult.Success -> mutableUiEffect.emit(TouchUiEffect.HandwritingSent)
            is OperationResult.Failure -> emitFailure(result.failure.code)
        }
    }

    /**
     * Non-suspending, so it can be called from any handler, and it drops the effect if the buffer
     * is full.
     */
    private fun emitFailure(errorCode: String) {
        mutableUiState.value = mutableUiState.value.copy(statusCode = errorCode)
        mutableUiEffect.tryEmit(TouchUiEffect.ShowFailure(errorCode))
    }

    override fun onCleared() {
        activeTraceId?.let { traceId ->
            // viewModelScope is already cancelled here, so the exit call runs in its own scope.
            CoroutineScope(Dispatchers.Main.immediate).launch { exitTouchSessionUseCase(traceId) }
        }
        // Actions still queued are never processed.
        actionChannel.close()
        super.onCleared()
    }

    private companion object {
        const val STATUS_IDLE = "idle"
        const val STATUS_ACTIVE = "active"
        const val ACTION_BUFFER_CAPACITY = 128
    }
}
