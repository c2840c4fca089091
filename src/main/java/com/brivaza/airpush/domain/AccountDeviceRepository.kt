/*
 * Offers the device gateway's two operations as suspending calls. Each takes a trace id and
 * reports an OperationResult instead of a gateway result.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.AccountBoundDevice
import com.brivaza.airpush.core.model.OperationResult

interface AccountDeviceRepository {
    suspend fun loadBoundDevices(traceId: String): OperationResult<List<AccountBoundDevice>>

    suspend fun unbindDevice(deviceId: String, traceId: String): OperationResult<Unit>
}
