/*
 * Submits app feedback by forwarding every argument by name to the feedback repository and
 * returning its OperationResult.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.FeedbackAttachment
import com.brivaza.airpush.core.model.OperationResult
import kotlin.Unit

class SubmitAppFeedbackUseCase(
    private val feedbackRepository: FeedbackRepository,
) {
    /**
     * Takes separate idempotency keys for the upload-grant step and the submit step; named
     * arguments keep the two same-typed keys from being swapped.
     */
    suspend operator fun invoke(
        description: String,
        attachments: List<FeedbackAttachment>,
        language: String,
        uploadGrantsIdempotencyKey: String,
        submitIdempotencyKey: String,
        traceId: String,
    ): OperationResult<Unit> = feedbackRepository.submitFeedback(
        description = description,
        attachments = attachments,
        language = language,
        uploadGrantsIdempotencyKey = uploadGrantsIdempotencyKey,
        submitIdempotencyKey = submitIdempotencyKey,
        traceId = traceId,
    )
}
