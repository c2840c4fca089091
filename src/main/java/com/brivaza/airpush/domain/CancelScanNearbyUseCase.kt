/*
 * Stops a nearby device scan through the device repository; the call neither suspends nor returns
 * anything.
 */
package com.brivaza.airpush.domain

class CancelScanNearbyUseCase(private val deviceRepository: DeviceRepository) {

    operator fun invoke() {
        deviceRepository.cancelScanNearby()
    }
}
