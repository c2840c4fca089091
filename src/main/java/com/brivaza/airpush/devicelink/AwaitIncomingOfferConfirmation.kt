/*
 * Waits out an incoming offer's confirmation deadline, then rejects the offer as timed out if it
 * is still the pending one.
 */
package com.brivaza.airpush.devicelink

import android.os.SystemClock
import kotlinx.coroutines.delay

internal suspend fun AirPushConnectionService.awaitIncomingOfferConfirmation(
    deadline: Long,
    pending: AirPushConnectionService.PendingIncomingOffer,
) {
    // A deadline already passed gives zero, so the check runs at once.
    val confirmationWait = (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
    delay(confirmationWait)
    // An identity check under the lock lets only one path claim the offer, so a newer or already
    // consumed offer is left alone.
    val ownedOffer = synchronized(incomingOfferLock) {
        if (pendingIncomingOffer !== pending) return@synchronized null
        pendingIncomingOffer = null
        pending
    }
    ownedOffer?.let { finishRejectedOffer(it, "confirmation_timeout") }
}
