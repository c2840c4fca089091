/*
 * Stops network sharing via the network-share repository, passing only the trace ID and returning
 * its result unchanged.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.OperationResult
import kotlin.Unit

class StopNetworkShareUseCase(
    private val networkShareRepository: NetworkShareRepository,
) {
    suspend operator fun invoke(traceId: String): OperationResult<Unit> =
        networkShareRepository.stop(traceId)
}
