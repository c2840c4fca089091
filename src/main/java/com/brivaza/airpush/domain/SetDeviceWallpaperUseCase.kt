/*
 * Asks the device repository to set the wallpaper from a content URI string and returns its
 * result.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.OperationResult

class SetDeviceWallpaperUseCase(
    private val deviceRepository: DeviceRepository,
) {
    suspend operator fun invoke(contentUri: String, traceId: String): OperationResult<Unit> {
        return deviceRepository.setWallpaper(contentUri, traceId)
    }
}
