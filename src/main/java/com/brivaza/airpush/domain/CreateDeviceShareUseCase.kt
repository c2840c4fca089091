/*
 * Forwards a device id and trace id to the share repository's invitation call, returning its
 * OperationResult with the ShareInvitation unchanged.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.core.model.ShareInvitation

class CreateDeviceShareUseCase(
    private val shareRepository: ShareRepository,
) {
    suspend operator fun invoke(
        deviceId: String,
        traceId: String,
    ): OperationResult<ShareInvitation> =
        shareRepository.createInvitation(
            deviceId = deviceId,
            traceId = traceId,
        )
}
