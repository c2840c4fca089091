/*
 * Applies pending GPS streaming only on the active, undestroyed service instance.
 */
package com.brivaza.airpush.devicelink

internal suspend fun requestGpsStreaming(service: AirPushConnectionService) {
    if (AirPushConnectionService.activeService !== service || service.isDestroyed) return
    service.applyPendingGpsStreaming()
}
