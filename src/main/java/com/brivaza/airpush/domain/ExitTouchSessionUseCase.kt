/*
 * Delegates exiting a touch session, and always returns Unit to its caller.
 */
package com.brivaza.airpush.domain

class ExitTouchSessionUseCase(
    private val touchRepository: TouchRepository,
) {
    suspend operator fun invoke(traceId: String) {
        touchRepository.exitSession(traceId)
    }
}
