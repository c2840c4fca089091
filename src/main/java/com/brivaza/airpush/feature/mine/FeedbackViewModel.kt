/*
 * Turns feedback page actions into coroutine work: it prepares picked images into attachments,
 * then sends a description with those attachments. Results go out through a state flow and
 * one-shot effects. All state belongs to one owner id. An action for a different owner resets the
 * state and cancels both jobs, and closing the page clears everything. Each preparation run
 * carries a generation number so that an older run stops writing state. Submit only goes ahead
 * when the state holds exactly the requested uris, in the same order, with nothing pending or
 * rejected, so callers must prepare first.
 */
package com.brivaza.airpush.feature.mine

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivaza.airpush.core.model.FeedbackAttachment
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.domain.PrepareFeedbackAttachmentUseCase
import com.brivaza.airpush.domain.SubmitAppFeedbackUseCase
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class FeedbackViewModel(
    private val submitAppFeedbackUseCase: SubmitAppFeedbackUseCase,
    private val prepareFeedbackAttachmentUseCase: PrepareFeedbackAttachmentUseCase,
) : ViewModel() {
    private val mutableUiState = MutableStateFlow(FeedbackUiState())
    /**
     * Replay stays at the default of zero, so effects emitted while nothing collects are not kept.
     * The extra buffer lets up to 8 effects be emitted to a slow collector without suspending.
     */
    private val mutableUiEffect = MutableSharedFlow<FeedbackUiEffect>(extraBufferCapacity = 8)

    val uiState: StateFlow<FeedbackUiState> = mutableUiState.asStateFlow()
    val uiEffect: SharedFlow<FeedbackUiEffect> = mutableUiEffect.asSharedFlow()
    private var prepareJob: Job? = null
    private var submitJob: Job? = null

    // Bumped whenever running preparations must stop touching the state.
    private var preparationGeneration = 0L

    fun onAction(action: FeedbackUiAction) {
        // viewModelScope runs on Dispatchers.Main.immediate, so each handler's checks and state
        // writes happen on the main thread.
        viewModelScope.launch {
            when (action) {
                is FeedbackUiAction.PrepareAttachments -> prepareAttachments(action)
                is FeedbackUiAction.Submit -> submit(action)
                is FeedbackUiAction.ClosePage -> closePage(action.ownerId)
            }
        }
    }

    private fun prepareAttachments(action: FeedbackUiAction.PrepareAttachments) {
        // Duplicates are removed before the cap, so [a, b, a, c, d] becomes [a, b, c] and d is
        // dropped.
        val sourceUris = action.sourceUris.distinct().take(MAX_IMAGES)
        val current = mutableUiState.value
        // A new owner gets a fresh state. For the same owner, an in-flight submit locks the
        // attachments and the action is ignored.
        if (current.ownerId != action.ownerId) {
            prepareJob?.cancel()
            submitJob?.cancel()
            mutableUiState.value = FeedbackUiState(ownerId = action.ownerId)
        } else if (current.isSubmitting) {
            return
        }
        // The generation is bumped before the old job is cancelled. The old job's finally block
        // then sees a mismatch and cannot clear the flags of this new run.
        val generation = preparationGeneration + 1L
        preparationGeneration = generation
        prepareJob?.cancel()
        // Attachments already prepared for uris that are still selected are kept, so only newly
        // picked uris go through the use case again.
        val retained = mutableUiState.value.attachments.filter { it.sourceUri in sourceUris }
        mutableUiState.value =
            mutableUiState.value.copy(
                isPreparingImages = true,
                attachments = retained,
                rejectedImageUris = emptyList(),
            )
        prepareJob =
            viewModelScope.launch {
                val prepared = retained.associateBy { it.sourceUri }.toMutableMap()
                val rejected = mutableListOf<String>()
                try {
                    for (sourceUri in sourceUris) {
                        if (prepared.containsKey(sourceUri)) continue
                        val result =
                            prepareFeedbackAttachmentUseCase(
                                sourceUri = sourceUri,
                                traceId = "feedback-prepare-${UUID.randomUUID()}",
                            )
                        // If the job was cancelled during the use case call, this throws, and the
                        // result is discarded.
                        currentCoroutineContext().ensureActive()
                        // Returning still runs the finally block, which makes the same check and
                        // leaves the newer state alone.
                        if (!isCurrentPreparation(action.ownerId, generation)) return@launch
                        when (result) {
                            is OperationResult.Success -> prepared[sourceUri] = result.value
                            is OperationResult.Failure -> rejected += sourceUri
                        }
                        // Rebuilding from sourceUris keeps the picked order and leaves out failed
                        // or pending uris. With [a, b, c], b rejected and c not yet done, this
                        // gives [a].
                        mutableUiState.value =
                            mutableUiState.value.copy(
                                attachments = sourceUris.mapNotNull { prepared[it] },
                            )
                    }
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so it is neither logged nor counted as rejected
                    // uris.
                    throw error
                } catch (error: Exception) {
                    Log.w(TAG, "event=feedback_prepare_failed type=${error::class.java.simpleName}")
                    // Every uri not yet prepared counts as rejected, including ones never tried.
                    rejected += sourceUris.filterNot(prepared::containsKey)
                } finally {
                    // Only the current run clears the busy flag and publishes its rejections.
                    if (isCurrentPreparation(action.ownerId, generation)) {
                        mutableUiState.value =
                            mutableUiState.value.copy(
                                isPreparingImages = false,
                                rejectedImageUris = rejected.distinct(),
                            )
                    }
                }
            }
    }

    /**
     * Becomes false after an owner change or any newer prepare or close, since both of those bump
     * the generation.
     */
    private fun isCurrentPreparation(ownerId: String, generation: Long): Boolean {
        return mutableUiState.value.ownerId == ownerId && preparationGeneration == generation
    }

    private fun submit(action: FeedbackUiAction.Submit) {
        val current = mutableUiState.value
        // A mismatched request is dropped without any effect. Attachments ordered [a, b] against a
        // request for [b, a] also fail this check.
        if (
            current.ownerId != action.ownerId ||
            current.isPreparingImages ||
            current.isSubmitting ||
            current.rejectedImageUris.isNotEmpty() ||
            current.attachments.map(FeedbackAttachment::sourceUri) != action.sourceUris
        ) return
        // The copy fixes exactly what is sent, whatever the state becomes later.
        val attachments = current.attachments.toList()
        mutableUiState.value = current.copy(isSubmitting = true)
        submitJob =
            viewModelScope.launch {
                try {
                    val result =
                        submitAppFeedbackUseCase(
                            description = action.description,
                            attachments = attachments,
                            language = action.language,
                            uploadGrantsIdempotencyKey = UUID.randomUUID().toString(),
                            submitIdempotencyKey = UUID.randomUUID().toString(),
                            traceId = "feedback-submit-${UUID.randomUUID()}",
                        )
                    currentCoroutineContext().ensureActive()
                    // A result arriving after the page was reset for another owner emits nothing.
                    if (mutableUiState.value.ownerId == action.ownerId) {
                        when (result) {
                            is OperationResult.Success ->
                                mutableUiEffect.emit(FeedbackUiEffect.Submitted(action.ownerId))
                            is OperationResult.Failure ->
                                mutableUiEffect.emit(FeedbackUiEffect.ShowFailure(result.failure.code, action.ownerId))
                        }
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    Log.w(TAG, "event=feedback_submit_failed type=${error::class.java.simpleName}")
                    if (mutableUiState.value.ownerId == action.ownerId) {
                        // Unexpected exceptions are reported to the page under a generic failure
                        // code.
                        mutableUiEffect.emit(FeedbackUiEffect.ShowFailure("feedback_operation_failed", action.ownerId))
                    }
                } finally {
                    // After a reset to another owner, the new state already has isSubmitting false
                    // and must not be touched.
                    if (mutableUiState.value.ownerId == action.ownerId) {
                        mutableUiState.value = mutableUiState.value.copy(isSubmitting = false)
                    }
                }
            }
    }

    private fun closePage(ownerId: String) {
        if (mutableUiState.value.ownerId != ownerId) return
        // Bumping the generation makes any preparation that is still finishing skip its writes.
        preparationGeneration += 1L
        prepareJob?.cancel()
        submitJob?.cancel()
        mutableUiState.value = FeedbackUiState()
    }

    private companion object {
        const val TAG = "AirPushFeedback"
        /**
         * Caps how many distinct source uris one prepare action considers.
         */
        const val MAX_IMAGES = 3
    }
}
