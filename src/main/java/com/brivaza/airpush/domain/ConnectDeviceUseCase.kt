/*
 * Forwards a device target to the connection repository's Bluetooth connect call and returns its
 * Result unchanged.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.DeviceTarget

class ConnectDeviceUseCase(private val connectionRepository: ConnectionRepository) {
    suspend operator fun invoke(target: DeviceTarget): Result<Unit> =
        connectionRepository.connectBluetooth(target)
}
