/*
 * Exposes FindRepository.requestLocation as a callable use case.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.LocationSnapshot
import com.brivaza.airpush.core.model.OperationResult

class RequestDeviceLocationUseCase(
    private val findRepository: FindRepository,
) {
    /**
     * Suspends until the repository returns its LocationSnapshot result, then hands it back
     * unchanged.
     */
    suspend operator fun invoke(traceId: String): OperationResult<LocationSnapshot> =
        findRepository.requestLocation(traceId)
}
