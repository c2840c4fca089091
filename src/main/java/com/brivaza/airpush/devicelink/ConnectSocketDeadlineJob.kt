/*
 * Sleeps until an elapsed-realtime deadline, then closes a Bluetooth socket only if the same
 * connection attempt is still connecting with that socket.
 */
package com.brivaza.airpush.devicelink

import android.bluetooth.BluetoothSocket
import android.os.SystemClock
import android.util.Log

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

// Closes the candidate socket if the same connection attempt is still pending when the deadline passes.
internal suspend fun ClassicCarClient.connectSocketDeadlineJob(
    deadlineElapsedMillis: Long,
    attempt: Int,
    candidate: BluetoothSocket,
    isDeadlinePending: Ref.BooleanRef,
    connectionGeneration: Int,
) {
    // The value is clamped to zero, so a deadline already past closes without waiting; for
    // example, a 5000 ms deadline checked when the clock reads 5200 ms.
    val remainingMillis = (deadlineElapsedMillis - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
    delay(remainingMillis)
    val shouldCloseSocket = synchronized(stateLock) {
        if (!isDeadlinePending.element ||
            generation != connectionGeneration ||
            phase != ClassicCarClient.Phase.CONNECTING ||
            connectingSocket !== candidate
        ) {
            false
        } else {
            // Clearing the flag and connectingSocket under stateLock stops a second run of this
            // check from claiming the socket, and the close itself runs after the lock is
            // released.
            isDeadlinePending.element = false
            connectingSocket = null
            true
        }
    }
    if (!shouldCloseSocket) return
    Log.w("AirPushClassicCar", "event=classic_connect_attempt_timeout attempt=$attempt")
    closeSockets(null, candidate)
}
