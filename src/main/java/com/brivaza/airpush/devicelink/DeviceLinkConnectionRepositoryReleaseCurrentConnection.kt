/*
 * Winds down the current device connection by rejecting pending work and preparing the old link
 * before the deadline. A cleanup exception is logged by type only and swallowed, and the
 * transports are closed in the finally block either way.
 */
package com.brivaza.airpush.devicelink

import android.util.Log
import org.json.JSONObject

internal suspend fun DeviceLinkConnectionRepository.releaseCurrentConnection(
    sendToOldConnection: (JSONObject) -> Boolean,
    deadlineElapsedMillis: Long,
    generation: Long,
) {
    try {
        // Pending requests are rejected first, through the same old-connection sender that
        // prepareForConnectionChange uses next.
        AirPushConnectionService.rejectPendingForConnectionChange(sendToOldConnection)
        prepareForConnectionChange(sendToOldConnection, deadlineElapsedMillis)
    } catch (exception: Exception) {
        Log.w(
            "AirPushConnectionRepo",
            "event=connection_cleanup_failed generation=$generation " +
                "error_type=${exception.javaClass.simpleName}",
        )
    } finally {
        // Only tear down the transports if no newer connection owner has taken over.
        if (AirPushConnectionService.isOwnerGenerationCurrent(generation)) {
            highSpeedLink.close()
            AirPushDeviceLink.close()
        }
    }
}
