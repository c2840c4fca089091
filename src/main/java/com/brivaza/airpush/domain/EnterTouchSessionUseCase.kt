/*
 * Delegates entering a touch session to TouchRepository and hands back its OperationResult
 * untouched.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.OperationResult

class EnterTouchSessionUseCase(
    private val touchRepository: TouchRepository,
) {
    suspend operator fun invoke(traceId: String): OperationResult<Unit> = touchRepository.enterSession(traceId)
}
