/*
 * Sends free-text feedback and a contact string to the device repository with a trace ID,
 * returning its OperationResult.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.OperationResult
import kotlin.Unit

class SubmitDeviceFeedbackUseCase(
    private val deviceRepository: DeviceRepository,
) {
    suspend operator fun invoke(
        feedbackText: String,
        contact: String,
        traceId: String,
    ): OperationResult<Unit> = deviceRepository.submitFeedback(feedbackText, contact, traceId)
}
