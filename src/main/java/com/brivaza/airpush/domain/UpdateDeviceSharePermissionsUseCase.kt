/*
 * Changes a device share's location and trajectory permissions by forwarding both flags and the
 * trace ID, by name, to the share repository.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.OperationResult
import kotlin.Unit

class UpdateDeviceSharePermissionsUseCase(
    private val shareRepository: ShareRepository,
) {
    suspend operator fun invoke(
        shareId: String,
        canViewLocation: Boolean,
        canViewTrajectory: Boolean,
        traceId: String,
    ): OperationResult<Unit> = shareRepository.updatePermissions(
        shareId = shareId,
        canViewLocation = canViewLocation,
        canViewTrajectory = canViewTrajectory,
        traceId = traceId,
    )
}
