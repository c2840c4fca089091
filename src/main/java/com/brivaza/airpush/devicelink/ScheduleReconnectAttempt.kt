/*
 * Makes one delayed background reconnect. After the delay, it holds the shared authority lock and
 * connects to the target only if every precondition still holds.
 */
package com.brivaza.airpush.devicelink

import android.util.Log
import com.brivaza.airpush.core.model.DeviceTarget
import kotlinx.coroutines.delay

internal suspend fun AirPushConnectionService.scheduleReconnectAttempt(
    delayMillis: Long,
    generation: Long,
    target: DeviceTarget,
) {
    delay(delayMillis)
    synchronized(AirPushConnectionService.authorityLock) {
        // The attempt ends silently on any of these: lost ownership, no radio, a blocked
        // permission restore, missing authorization, a link already connected or connecting, or a
        // changed target. In that case reconnectJob stays set.
        if (!isServiceOwner(generation) ||
            !isRadioAvailable ||
            AirPushConnectionService.isBluetoothPermissionRestoreBlocked ||
            !hasBluetoothReconnectAuthorization(target) ||
            AirPushDeviceLink.isConnected() ||
            AirPushDeviceLink.isConnecting() ||
            !AirPushConnectionService.matchesSelectedTarget(target, generation)
        ) {
            return
        }
        reconnectAttemptCount += 1
        Log.i(
            "AirPushConnService",
            "event=background_reconnect attempt=$reconnectAttemptCount generation=$generation",
        )
        AirPushDeviceLink.connect(applicationContext, target)
        // The job reference is cleared once connect is called, so a later schedule can start a new
        // attempt.
        reconnectJob = null
    }
}
