/*
 * Holds the cast screen's state and turns user actions into cast use-case calls. A collector on
 * the observed cast snapshot keeps uiState current and backfills history titles once a real title
 * arrives. Starting a cast records the request as lastRequest, moves it to the front of history
 * and launches the start use case under a fresh trace id. Play, seek and stop reuse the trace id
 * of the active snapshot. Replays first check media availability off the main thread, and only the
 * newest check may act, so picking, stopping or starting cancels any pending check.
 */
package com.brivaza.airpush.feature.cast

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivaza.airpush.core.model.CastPhase
import com.brivaza.airpush.core.model.CastRequest
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.domain.ObserveCastUseCase
import com.brivaza.airpush.domain.SeekCastUseCase
import com.brivaza.airpush.domain.SetCastPlayingUseCase
import com.brivaza.airpush.domain.StartCastUseCase
import com.brivaza.airpush.domain.StopCastUseCase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * MVI owner for Cast history and user actions.
 */
internal class CastViewModel(
    observeCastUseCase: ObserveCastUseCase,
    private val startCastUseCase: StartCastUseCase,
    private val setCastPlayingUseCase: SetCastPlayingUseCase,
    private val seekCastUseCase: SeekCastUseCase,
    private val stopCastUseCase: StopCastUseCase,
    private val mediaAvailable: (String) -> Boolean
) : ViewModel() {
    /**
     * Seeded with the current snapshot value so the screen has a snapshot before the collector in
     * init delivers its first one.
     */
    private val mutableUiState = MutableStateFlow(
        CastUiState(snapshot = observeCastUseCase().value, mediaKind = DEFAULT_MEDIA_KIND)
    )
    /**
     * With 8 buffer slots, tryEmit can hand effects to slow collectors without suspending; once
     * the buffer is full the effect is dropped.
     */
    private val mutableUiEffect = MutableSharedFlow<CastUiEffect>(extraBufferCapacity = 8)

    val uiState: StateFlow<CastUiState> = mutableUiState.asStateFlow()
    val uiEffect: SharedFlow<CastUiEffect> = mutableUiEffect.asSharedFlow()

    /**
     * Set only by start and read by Replay; stays null until the first cast starts, and Replay
     * then does nothing.
     */
    private var lastRequest: CastRequest? = null
    /**
     * Compared by identity inside checkReplay, so a finished check acts only if no newer check has
     * replaced it.
     */
    private var replayCheckJob: Job? = null

    init {
        viewModelScope.launch {
            // A nonblank title renames only the history entries for the current content URI whose
            // title is blank or the default. For example, an entry titled "Media" becomes
            // "Trailer" when the snapshot reports that title.
            observeCastUseCase().collect { snapshot ->
                val knownTitle = snapshot.title?.takeIf { it.isNotBlank() }
                val history = if (knownTitle == null) {
                    mutableUiState.value.history
                } else {
                    mutableUiState.value.history.map { item ->
                        if (item.contentUri == mutableUiState.value.currentContentUri &&
                            (item.title.isBlank() || item.title == DEFAULT_HISTORY_TITLE)
                        ) {
                            item.copy(title = knownTitle)
                        } else {
                            item
                        }
                    }
                }
                mutableUiState.value = mutableUiState.value.copy(
                    snapshot = snapshot,
                    history = history
                )
            }
        }
    }

    fun onAction(action: CastUiAction) {
        when (action) {
            is CastUiAction.PickMedia -> {
                // Cancels a pending replay check so that it cannot start a cast after the user
                // picks something new.
                cancelReplayCheck()
                mutableUiEffect.tryEmit(CastUiEffect.OpenMediaPicker(action.mediaKind, action.mimeType))
            }
            is CastUiAction.Start -> start(action.request)
            is CastUiAction.SetPlaying -> withActiveTrace { traceId ->
                setCastPlayingUseCase(action.isPlaying, traceId)
            }
            is CastUiAction.Seek -> withActiveTrace { traceId ->
                seekCastUseCase(action.positionMillis, traceId)
            }
            is CastUiAction.ReplayHistory -> {
                // Replays from history go through the availability check rather than straight to
                // start.
                checkReplay(
                    CastRequest(
                        action.item.contentUri,
                        action.item.mediaKind,
                        action.item.title,
                        null
                    )
                )
            }
            CastUiAction.OpenPlaybackSheet -> {
                mutableUiState.value = mutableUiState.value.copy(isPlaybackSheetVisible = true)
            }
            CastUiAction.ClosePlaybackSheet -> {
                mutableUiState.value = mutableUiState.value.copy(isPlaybackSheetVisible = false)
            }
            // Does nothing before the first cast, because lastRequest is still null.
            CastUiAction.Replay -> { val request = lastRequest ?: return; checkReplay(request) }
            CastUiAction.Stop -> {
                // Cancels a pending replay check first so that it cannot restart a cast the user
                // just stopped.
                cancelReplayCheck()
                mutableUiState.value = mutableUiState.value.copy(isPlaybackSheetVisible = false)
                withActiveTrace { traceId -> stopCastUseCase(traceId) }
            }
        }
    }

    private fun checkReplay(request: CastRequest) {
        cancelReplayCheck()
        lateinit var ownedJob: Job
        // LAZY start lets replayCheckJob be assigned before the body runs, so the identity checks
        // inside always compare against this job.
        ownedJob = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                val available = withContext(Dispatchers.IO) {
                    mediaAvailable(request.contentUri)
                }
                // A newer check has replaced this one; drop the result.
                if (replayCheckJob !== coroutineContext[Job]) return@launch
                replayCheckJob = null
                if (available) start(request) else emitFailure(ERROR_FILE_NOT_FOUND)
            } catch (error: CancellationException) {
                // Rethrown so that a cancelled check ends quietly instead of reporting a missing
                // file.
                throw error
            } catch (error: Exception) {
                Log.w("AirPushCastViewModel", "event=cast_replay_check_failed reason=${error::class.java.simpleName}")
                // A failed availability check is reported as a missing file, but only by the check
                // that still owns replayCheckJob.
                if (replayCheckJob === coroutineContext[Job]) emitFailure(ERROR_FILE_NOT_FOUND)
            } finally {
                if (replayCheckJob === coroutineContext[Job]) replayCheckJob = null
            }
        }
        replayCheckJob = ownedJob
        ownedJob.start()
    }

    private fun cancelReplayCheck() {
        // Clears the field before cancelling, so the finally block of the cancelled job sees that
        // it is no longer the owner.
        replayCheckJob.also { replayCheckJob = null }?.cancel()
    }

    private fun start(request: CastRequest) {
        cancelReplayCheck()
        lastRequest = request
        rememberHistory(request)
        mutableUiState.value = mutableUiState.value.copy(
            mediaKind = request.mediaKind,
            currentContentUri = request.contentUri
        )
        // The nanoTime value is written in hex; 255 would give "cast-ff".
        val traceId = "cast-${System.nanoTime().toString(16)}"
        // Start failures produce no ShowFailure effect here.
        runOperation(showFailureToast = false) { startCastUseCase(request, traceId) }
    }

    private fun rememberHistory(request: CastRequest) {
        val title = request.title.ifBlank {
            request.contentUri.substringAfterLast('/').substringBefore('?').takeIf {
                it.isNotBlank() && it != request.contentUri
            } ?: DEFAULT_HISTORY_TITLE
        }
        val item = CastHistoryItem(
            id = "${request.mediaKind}:${request.contentUri}",
            title = title,
            mediaKind = request.mediaKind,
            contentUri = request.contentUri
        )
        // Removing any entry with the same id and putting the new one first moves a repeat to the
        // top; the list keeps at most 30 entries.
        val next = (listOf(item) + mutableUiState.value.history.filterNot { it.id == item.id })
            .take(MAX_HISTORY)
        mutableUiState.value = mutableUiState.value.copy(history = next)
    }

    private fun withActiveTrace(operation: suspend (String) -> OperationResult<Unit>) {
        val snapshot = mutableUiState.value.snapshot
        // The action is dropped silently when no trace id exists or the phase is IDLE or FAILED.
        val traceId = snapshot.traceId?.takeIf { it.isNotBlank() } ?: return
        if (snapshot.phase !in setOf(CastPhase.IDLE, CastPhase.FAILED)) {
            runOperation(showFailureToast = false) { operation(traceId) }
        }
    }

    private fun runOperation(
        showFailureToast: Boolean,
        operation: suspend () -> OperationResult<Unit>
    ) {
        // Failures emit an effect only when showFailureToast is true; every caller here passes
        // false.
        viewModelScope.launch {
            when (val result = operation()) {
                is OperationResult.Success -> Unit
                is OperationResult.Failure -> if (showFailureToast) {
                    emitFailure(result.failure.code)
                }
            }
        }
    }

    private fun emitFailure(code: String) {
        mutableUiEffect.tryEmit(CastUiEffect.ShowFailure(code))
    }

    private companion object {
        const val DEFAULT_HISTORY_TITLE = "Media"
        const val DEFAULT_MEDIA_KIND = "video"
        const val ERROR_FILE_NOT_FOUND = "file_not_found"
        const val MAX_HISTORY = 30
    }
}
