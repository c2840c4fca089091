/*
 * Prepares a feedback attachment from a source URI by passing it and the trace id by position to
 * the feedback repository.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.FeedbackAttachment
import com.brivaza.airpush.core.model.OperationResult

class PrepareFeedbackAttachmentUseCase(
    private val feedbackRepository: FeedbackRepository,
) {
    suspend operator fun invoke(
        sourceUri: String,
        traceId: String,
    ): OperationResult<FeedbackAttachment> =
        feedbackRepository.prepareAttachment(sourceUri, traceId)
}
