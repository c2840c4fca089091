/*
 * Passes a touch gesture and its trace id to the touch repository and returns that repository's
 * result unchanged.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.core.model.TouchGesture

class SendTouchGestureUseCase(
    private val touchRepository: TouchRepository,
) {
    suspend operator fun invoke(gesture: TouchGesture, traceId: String): OperationResult<Unit> {
        return touchRepository.sendGesture(gesture, traceId)
    }
}
