/*
 * Turns the synchronous FeedbackGateway into suspend calls that return OperationResult, running
 * each gateway call on the IO dispatcher. Both public methods go through executeRequest, which
 * gives the gateway three callbacks: a cancellation check, a hook that records a cancel action
 * when a request starts, and a hook that clears it when the request finishes. If a recorded action
 * is still present when the call ends by success, exception or cancellation, it runs once under
 * NonCancellable. Gateway results are then mapped to success or failure and logged with the trace
 * id.
 */
package com.brivaza.airpush.data

import android.util.Log
import com.brivaza.airpush.core.model.FeedbackAttachment
import com.brivaza.airpush.core.model.OperationFailure
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.domain.FeedbackGateway
import com.brivaza.airpush.domain.FeedbackGatewayResult
import com.brivaza.airpush.domain.FeedbackRepository
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class DefaultFeedbackRepository(
    private val feedbackGateway: FeedbackGateway,
    private val ioDispatcher: CoroutineDispatcher,
) : FeedbackRepository {
    override suspend fun prepareAttachment(
        sourceUri: String,
        traceId: String,
    ): OperationResult<FeedbackAttachment> {
        val attachment = executeRequest { ensureActive, onRequestStarted, onRequestFinished ->
            feedbackGateway.prepareAttachment(
                sourceUri = sourceUri,
                ensureActive = ensureActive,
                onRequestStarted = onRequestStarted,
                onRequestFinished = onRequestFinished,
            )
        }
        // Any null attachment from the gateway becomes a non-retryable "feedback_invalid_image"
        // failure, whatever caused it.
        return attachment?.let { OperationResult.Success(it) } ?: run {
            Log.w(TAG, "event=feedback_attachment_prepare_failed trace_id=$traceId")
            OperationResult.Failure(OperationFailure("feedback_invalid_image", canRetry = false))
        }
    }

    override suspend fun submitFeedback(
        description: String,
        attachments: List<FeedbackAttachment>,
        language: String,
        uploadGrantsIdempotencyKey: String,
        submitIdempotencyKey: String,
        traceId: String,
    ): OperationResult<Unit> {
        return when (
            val result = executeRequest { ensureActive, onRequestStarted, onRequestFinished ->
                feedbackGateway.submitFeedback(
                    description = description,
                    attachments = attachments,
                    language = language,
                    uploadGrantsIdempotencyKey = uploadGrantsIdempotencyKey,
                    submitIdempotencyKey = submitIdempotencyKey,
                    ensureActive = ensureActive,
                    onRequestStarted = onRequestStarted,
                    onRequestFinished = onRequestFinished,
                )
            }
        ) {
            FeedbackGatewayResult.Success -> {
                Log.i(TAG, "event=app_feedback_submitted trace_id=$traceId outcome=success")
                OperationResult.Success(Unit)
            }

            is FeedbackGatewayResult.Failure -> {
                Log.w(TAG, "event=app_feedback_submitted trace_id=$traceId outcome=failure reason=${result.code}")
                // The gateway's code and retry flag are passed through unchanged.
                OperationResult.Failure(OperationFailure(result.code, canRetry = result.canRetry))
            }
        }
    }

    /**
     * The caller waits for the operation's value or exception, and its cancellation reaches the
     * operation through the callbacks and the recorded cancel action.
     */
    private suspend fun <T> executeRequest(
        operation: (
            ensureActive: () -> Unit,
            onRequestStarted: ((() -> Unit) -> Unit),
            onRequestFinished: () -> Unit,
        ) -> T,
    ): T = withContext(ioDispatcher) {
        coroutineScope {
            // Holds the cancel action of the request in flight, or null. It is shared between the
            // request coroutine and the finally block, so it is atomic.
            val activeRequestCancellation = AtomicReference<(() -> Unit)?>()
            // Inside coroutineScope, an exception from the operation is rethrown by await and also
            // cancels the scope.
            val request = async {
                val requestContext = coroutineContext
                operation(
                    { requestContext.ensureActive() },
                    { cancelRequest ->
                        activeRequestCancellation.set(cancelRequest)
                        // Checking after recording means an already cancelled call still leaves
                        // the action stored. For example, if the caller is cancelled just before a
                        // request starts, the action is stored, this throws, await rethrows, and
                        // the finally block invokes the action.
                        requestContext.ensureActive()
                    },
                    { activeRequestCancellation.set(null) },
                )
            }
            try {
                request.await()
            } finally {
                // Cancel a request still in flight, even when this coroutine was cancelled.
                withContext(NonCancellable + ioDispatcher) {
                    try {
                        // getAndSet clears the slot, so an action runs at most once. After
                        // onRequestFinished the slot is null and nothing runs.
                        activeRequestCancellation.getAndSet(null)?.invoke()
                    } catch (error: Exception) {
                        // A failing cancel action is only logged, so it does not replace the
                        // request's own result or exception.
                        Log.w(TAG, "event=feedback_cancel_close_failed type=${error.javaClass.simpleName}")
                    }
                }
            }
        }
    }

    private companion object {
        const val TAG = "AirPushFeedbackRepo"
    }
}
