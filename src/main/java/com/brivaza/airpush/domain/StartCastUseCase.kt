/*
 * Starts casting by handing the cast request and trace ID to the cast repository and returning its
 * OperationResult unchanged.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.CastRequest
import com.brivaza.airpush.core.model.OperationResult
import kotlin.Unit

class StartCastUseCase(
    private val castRepository: CastRepository,
) {
    suspend operator fun invoke(request: CastRequest, traceId: String): OperationResult<Unit> =
        castRepository.start(request, traceId)
}
