/*
 * Loads the devices bound to the account through the account device repository, tagging the
 * request with the caller's trace id.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.AccountBoundDevice
import com.brivaza.airpush.core.model.OperationResult

class LoadAccountBoundDevicesUseCase(
    private val accountDeviceRepository: AccountDeviceRepository,
) {
    suspend operator fun invoke(traceId: String): OperationResult<List<AccountBoundDevice>> =
        accountDeviceRepository.loadBoundDevices(traceId)
}
