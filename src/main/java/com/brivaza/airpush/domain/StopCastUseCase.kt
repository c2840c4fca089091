/*
 * Stops casting through the cast repository, passing only the trace ID and returning its result.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.OperationResult
import kotlin.Unit

class StopCastUseCase(
    private val castRepository: CastRepository,
) {
    suspend operator fun invoke(traceId: String): OperationResult<Unit> = castRepository.stop(traceId)
}
