/*
 * Waits out the remaining lifetime of a pending GPS write, then reports classic_link_interrupted
 * for the given generation, socket and pending write.
 */
package com.brivaza.airpush.devicelink

import android.bluetooth.BluetoothSocket
import android.os.SystemClock

import kotlinx.coroutines.delay

// Fails the connection once the pending GPS write has outlived its request.
internal suspend fun ClassicCarClient.scheduleGpsWriteDeadlineJob(
    pending: ClassicCarClient.PendingGpsWrite,
    connectionGeneration: Int,
    ownedSocket: BluetoothSocket,
) {
    val remainingMillis = pending.request.remainingLifetimeMillis(SystemClock.elapsedRealtimeNanos())
    // When the lifetime has already run out, failConnection runs at once without suspending.
    if (remainingMillis > 0L) {
        delay(remainingMillis)
    }
    failConnection(
        connectionGeneration,
        R.string.classic_link_interrupted,
        true,
        ownedSocket,
        pending,
    )
}
