/*
 * Passes a disconnect straight to ConnectionRepository. Unlike its neighbours it returns Kotlin's
 * Result rather than OperationResult.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.DisconnectReason

class DisconnectDeviceUseCase(
    private val connectionRepository: ConnectionRepository,
) {
    suspend operator fun invoke(reason: DisconnectReason, traceId: String): Result<Unit> = connectionRepository.disconnect(reason, traceId)
}
