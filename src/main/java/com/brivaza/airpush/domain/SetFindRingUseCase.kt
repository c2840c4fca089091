/*
 * Turns the find ring on or off through the find repository and returns its result for the trace
 * id.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.OperationResult

class SetFindRingUseCase(
    private val findRepository: FindRepository,
) {
    suspend operator fun invoke(isEnabled: Boolean, traceId: String): OperationResult<Unit> {
        return findRepository.setRing(isEnabled, traceId)
    }
}
