/*
 * Forwards a log download to DeviceRepository unchanged, returning the repository's String result
 * and failures as they are.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.OperationResult

class DownloadDeviceLogUseCase(
    private val deviceRepository: DeviceRepository,
) {
    suspend operator fun invoke(
        downloadUrl: String,
        traceId: String,
    ): OperationResult<String> = deviceRepository.downloadLog(downloadUrl, traceId)
}
