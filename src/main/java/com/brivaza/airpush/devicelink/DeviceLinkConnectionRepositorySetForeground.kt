/*
 * Passes the foreground flag to the connection service, then to the GPS controller.
 */
package com.brivaza.airpush.devicelink

internal suspend fun DeviceLinkConnectionRepository.setForeground(
    isForeground: Boolean,
) {
    AirPushConnectionService.setAppInForeground(isForeground)
    gpsController.setForeground(isForeground)
}
