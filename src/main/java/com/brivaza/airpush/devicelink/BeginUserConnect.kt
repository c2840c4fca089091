/*
 * Prepares a user-initiated connect by disabling restore and then invalidating the previous
 * session, throwing connection_cancelled whenever this generation has lost ownership.
 */
package com.brivaza.airpush.devicelink

import android.content.Context

internal suspend fun beginUserConnect(generation: Long, context: Context) {
    if (!AirPushConnectionService.isOwnerGenerationCurrent(generation)) throw IllegalStateException("connection_cancelled")
    AirPushConnectionService.disableRestore(context.applicationContext)
    // Checked again so a generation superseded during disableRestore never invalidates a newer
    // owner's session.
    if (!AirPushConnectionService.isOwnerGenerationCurrent(generation)) throw IllegalStateException("connection_cancelled")
    AirPushConnectionService.activeService?.invalidatePreviousSession(generation)
}
