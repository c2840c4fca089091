/*
 * Wraps the device repository for setting changes: invoke applies a command and returns its
 * OperationResult, and cancelLogRequest forwards a cancellation.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.DeviceSettingCommand
import com.brivaza.airpush.core.model.OperationResult
import kotlin.Unit

class UpdateDeviceSettingUseCase(
    private val deviceRepository: DeviceRepository,
) {
    suspend operator fun invoke(command: DeviceSettingCommand, traceId: String): OperationResult<Unit> =
        deviceRepository.updateSetting(command, traceId)

    /** Cancels the device-log request keyed by [requestId]. */
    fun cancelLogRequest(requestId: String) {
        // A plain call with no result, usable outside coroutines.
        deviceRepository.cancelLogRequest(requestId)
    }
}
