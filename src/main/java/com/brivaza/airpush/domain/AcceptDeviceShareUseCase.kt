/*
 * Accepts a device share invitation by passing the token and trace id to the share repository and
 * returning its result unchanged.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.OperationResult

class AcceptDeviceShareUseCase(
    private val shareRepository: ShareRepository,
) {
    suspend operator fun invoke(token: String, traceId: String): OperationResult<Unit> {
        return shareRepository.acceptInvitation(token = token, traceId = traceId)
    }
}
