/*
 * Forwards a share revocation by id to ShareRepository.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.OperationResult

class RevokeDeviceShareUseCase(
    private val shareRepository: ShareRepository,
) {
    /**
     * Returns the repository's OperationResult without mapping it.
     */
    suspend operator fun invoke(
        shareId: String,
        traceId: String,
    ): OperationResult<Unit> = shareRepository.revokeShare(shareId, traceId)
}
