/*
 * Forwards content to ShareRepository.relayToDevice.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.OperationResult

class RelayToDeviceUseCase(
    private val shareRepository: ShareRepository,
) {
    /**
     * Both arguments pass through in order, and no validation happens here.
     */
    suspend operator fun invoke(
        content: String,
        traceId: String,
    ): OperationResult<Unit> = shareRepository.relayToDevice(content, traceId)
}
