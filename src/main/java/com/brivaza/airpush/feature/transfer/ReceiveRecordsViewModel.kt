/*
 * Holds the list of received files as UI state by collecting the load use case's flow, and runs
 * deletions that report their outcome through state tokens and one-shot effects. Observation
 * starts in init and is restarted by refreshRecords, which cancels the previous collection first.
 * Loading and deleting coroutines both write mutableUiState by copying its current value, so each
 * update keeps the other's fields.
 */
package com.brivaza.airpush.feature.transfer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivaza.airpush.core.model.ReceivedFile
import com.brivaza.airpush.domain.DeleteReceivedFilesUseCase
import com.brivaza.airpush.domain.LoadReceivedFilesUseCase
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

internal class ReceiveRecordsViewModel(
    private val loadReceivedFilesUseCase: LoadReceivedFilesUseCase,
    private val deleteReceivedFilesUseCase: DeleteReceivedFilesUseCase,
) : ViewModel() {
    private val mutableUiState = MutableStateFlow(ReceiveRecordsUiState())
    /**
     * There is no replay, so effects emitted while nothing collects are lost; tryEmit in share
     * fails and returns false once all four buffer slots are full.
     */
    private val mutableUiEffect = MutableSharedFlow<ReceiveRecordsUiEffect>(extraBufferCapacity = 4)

    val uiState: StateFlow<ReceiveRecordsUiState> = mutableUiState.asStateFlow()
    val uiEffect: SharedFlow<ReceiveRecordsUiEffect> = mutableUiEffect.asSharedFlow()
    /**
     * Lets observeRecords cancel the previous collection so at most one coroutine writes records
     * at a time.
     */
    private var observeJob: Job? = null

    init {
        observeRecords()
    }

    /**
     * Starts observing again, which also recovers from a load error that ended the last
     * observation.
     */
    fun refreshRecords() {
        observeRecords()
    }

    fun share(records: List<ReceivedFile>) {
        if (records.isEmpty()) return
        mutableUiEffect.tryEmit(ReceiveRecordsUiEffect.Share(records))
    }

    fun delete(records: List<ReceivedFile>, shouldDeleteLocalFiles: Boolean) {
        if (records.isEmpty() || mutableUiState.value.isDeleting) return
        viewModelScope.launch {
            // Clears any earlier load error before showing deletion progress.
            mutableUiState.value = mutableUiState.value.copy(errorCode = null, isDeleting = true)
            val result = deleteReceivedFilesUseCase(records, shouldDeleteLocalFiles)
            if (result.isSuccess) {
                // The timestamp gives each success a new token, so StateFlow, which skips equal
                // values, still emits after a repeated delete.
                mutableUiState.value = mutableUiState.value.copy(
                    isDeleting = false,
                    deleteSuccessToken = System.currentTimeMillis(),
                )
                // Unlike tryEmit in share, emit suspends while the buffer is full instead of
                // dropping the effect.
                mutableUiEffect.emit(ReceiveRecordsUiEffect.Deleted)
            }
            // A failed delete leaves errorCode null and only changes the failure token.
            if (result.isFailure) {
                mutableUiState.value = mutableUiState.value.copy(
                    isDeleting = false,
                    deleteFailureToken = System.currentTimeMillis(),
                )
            }
        }
    }

    private fun observeRecords() {
        observeJob?.cancel()
        observeJob = viewModelScope.launch {
            mutableUiState.value = mutableUiState.value.copy(isLoading = true, errorCode = null)
            // catch handles only upstream errors and then ends the flow, so records stop updating
            // until refreshRecords. A null or blank message becomes ERROR_LOAD_FAILED, e.g. null →
            // "" → blank → the constant.
            loadReceivedFilesUseCase()
                .catch { error ->
                    mutableUiState.value = mutableUiState.value.copy(
                        isLoading = false,
                        errorCode = error.message.orEmpty().ifBlank { ERROR_LOAD_FAILED },
                    )
                }
                .collect { records ->
                    mutableUiState.value = mutableUiState.value.copy(
                        records = records,
                        isLoading = false,
                        errorCode = null,
                    )
                }
        }
    }

    private companion object {
        const val ERROR_LOAD_FAILED = "receive_records_load_failed"
    }
}
