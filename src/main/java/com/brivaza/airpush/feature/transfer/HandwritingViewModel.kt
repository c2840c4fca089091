/*
 * Sends a handwriting document through the fallback send use case, exposing a busy flag as state
 * and the outcome as one-shot effects. A call to send is ignored while isSending is true;
 * otherwise it launches in viewModelScope, marks the state busy, builds a transfer id and awaits
 * the use case. It clears the busy flag before emitting Sent or ShowFailure, so collectors see the
 * idle state by the time they get the effect.
 */
package com.brivaza.airpush.feature.transfer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivaza.airpush.core.model.HandwritingDocument
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.domain.SendHandwritingWithFallbackUseCase
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HandwritingViewModel(
    private val sendHandwritingWithFallbackUseCase: SendHandwritingWithFallbackUseCase,
) : ViewModel() {
    private val _uiState = MutableStateFlow(HandwritingUiState())
    val uiState: StateFlow<HandwritingUiState> = _uiState.asStateFlow()

    /**
     * Up to four effects can queue for a slow collector before emit suspends; with no replay,
     * effects emitted while nobody collects are dropped.
     */
    private val _uiEffect = MutableSharedFlow<HandwritingUiEffect>(extraBufferCapacity = 4)
    val uiEffect: SharedFlow<HandwritingUiEffect> = _uiEffect.asSharedFlow()

    fun send(document: HandwritingDocument) {
        // Returns early while an earlier send is still marked in progress.
        if (_uiState.value.isSending) {
            return
        }
        viewModelScope.launch {
            _uiState.value = HandwritingUiState(isSending = true)
            // The id is a fixed prefix plus nanoTime in hexadecimal; for example, a nanoTime of
            // 255 gives "handwriting-ff".
            val transferId = "handwriting-${System.nanoTime().toString(16)}"
            when (val result = sendHandwritingWithFallbackUseCase(document, transferId)) {
                is OperationResult.Success -> {
                    _uiState.value = HandwritingUiState(isSending = false)
                    _uiEffect.emit(HandwritingUiEffect.Sent)
                }
                is OperationResult.Failure -> {
                    _uiState.value = HandwritingUiState(isSending = false)
                    // Only the failure code reaches the UI, not the whole failure object.
                    _uiEffect.emit(HandwritingUiEffect.ShowFailure(result.failure.code))
                }
            }
        }
    }
}
