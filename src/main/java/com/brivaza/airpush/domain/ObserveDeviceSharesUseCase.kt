/*
 * Returns the share repository's shares StateFlow of DeviceShare lists without any transformation.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.DeviceShare
import kotlinx.coroutines.flow.StateFlow

class ObserveDeviceSharesUseCase(private val shareRepository: ShareRepository) {
    operator fun invoke(): StateFlow<List<DeviceShare>> = shareRepository.shares
}
