/*
 * Suspend counterpart of FeedbackGateway. It adds a traceId to each call, drops the lifecycle
 * callbacks, and reports results through OperationResult rather than a nullable value or
 * FeedbackGatewayResult.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.FeedbackAttachment
import com.brivaza.airpush.core.model.OperationResult

interface FeedbackRepository {
    suspend fun prepareAttachment(
        sourceUri: String,
        traceId: String,
    ): OperationResult<FeedbackAttachment>

    suspend fun submitFeedback(
        description: String,
        attachments: List<FeedbackAttachment>,
        language: String,
        uploadGrantsIdempotencyKey: String,
        submitIdempotencyKey: String,
        traceId: String,
    ): OperationResult<Unit>
}
