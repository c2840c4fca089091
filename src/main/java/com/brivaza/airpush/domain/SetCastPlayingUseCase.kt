/*
 * Forwards a play or pause flag with its trace id to the cast repository and returns its result.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.OperationResult

class SetCastPlayingUseCase(
    private val castRepository: CastRepository,
) {
    suspend operator fun invoke(isPlaying: Boolean, traceId: String): OperationResult<Unit> {
        return castRepository.setPlaying(isPlaying, traceId)
    }
}
