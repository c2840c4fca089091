/*
 * Fetches trajectory location points for a count of days by delegating to the find repository with
 * the trace id.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.LocationPoint
import com.brivaza.airpush.core.model.OperationResult

class QueryTrajectoryUseCase(private val findRepository: FindRepository) {
    suspend operator fun invoke(days: Int, traceId: String): OperationResult<List<LocationPoint>> =
        findRepository.trajectory(days = days, traceId = traceId)
}
