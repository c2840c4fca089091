/*
 * Clears the GPS foreground state for shareId, only on the active, undestroyed service.
 */
package com.brivaza.airpush.devicelink

internal suspend fun stopGpsStreaming(service: AirPushConnectionService, shareId: Long) {
    if (AirPushConnectionService.activeService !== service || service.isDestroyed) return
    service.clearGpsForeground(shareId)
}
