/*
 * After 25 seconds, stops this service if its generation still owns it and no session is active.
 */
package com.brivaza.airpush.devicelink

import kotlinx.coroutines.delay

internal suspend fun AirPushConnectionService.invalidatePreviousSession(generation: Long) {
    delay(25_000L)
    if (!AirPushConnectionService.isOwnerGenerationCurrent(generation)) return
    if (!isSessionActive && AirPushConnectionService.activeService == this) stopSelf()
}
