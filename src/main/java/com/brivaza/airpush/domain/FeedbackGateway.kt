/*
 * Gateway for feedback uploads whose functions do not suspend. Each call takes ensureActive,
 * onRequestStarted, which receives a cancel action, and onRequestFinished. Submission takes
 * separate idempotency keys for upload grants and for the submit itself.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.FeedbackAttachment

interface FeedbackGateway {
    /**
     * Returns a nullable attachment, unlike FeedbackRepository.prepareAttachment, which returns a
     * non-null OperationResult.
     */
    fun prepareAttachment(
        sourceUri: String,
        ensureActive: () -> Unit,
        onRequestStarted: ((() -> Unit) -> Unit),
        onRequestFinished: () -> Unit,
    ): FeedbackAttachment?

    fun submitFeedback(
        description: String,
        attachments: List<FeedbackAttachment>,
        language: String,
        uploadGrantsIdempotencyKey: String,
        submitIdempotencyKey: String,
        ensureActive: () -> Unit,
        onRequestStarted: ((() -> Unit) -> Unit),
        onRequestFinished: () -> Unit,
    ): FeedbackGatewayResult
}
