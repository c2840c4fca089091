/*
 * Unbinds a device from the account by passing its ID and a trace ID to the account-device
 * repository.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.OperationResult
import kotlin.Unit

class UnbindAccountDeviceUseCase(
    private val accountDeviceRepository: AccountDeviceRepository,
) {
    suspend operator fun invoke(deviceId: String, traceId: String): OperationResult<Unit> =
        accountDeviceRepository.unbindDevice(deviceId, traceId)
}
