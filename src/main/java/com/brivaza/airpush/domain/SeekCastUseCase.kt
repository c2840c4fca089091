/*
 * Forwards a cast seek to CastRepository.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.OperationResult

class SeekCastUseCase(
    private val castRepository: CastRepository,
) {
    /**
     * positionMillis is passed through with no range check here.
     */
    suspend operator fun invoke(
        positionMillis: Long,
        traceId: String,
    ): OperationResult<Unit> = castRepository.seek(positionMillis, traceId)
}
