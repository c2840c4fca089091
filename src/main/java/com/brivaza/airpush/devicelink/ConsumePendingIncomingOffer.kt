/*
 * Cancels a consumed offer's timeout job. If this is the active service and no offer is pending,
 * it also cancels notification 1084.
 */
package com.brivaza.airpush.devicelink

import android.app.NotificationManager

internal fun AirPushConnectionService.consumePendingIncomingOffer(
    pending: AirPushConnectionService.PendingIncomingOffer,
) {
    pending.timeoutJob?.cancel()
    // The shared field is cleared only if it still holds this offer's job, so a newer offer's
    // timeout stays tracked.
    if (incomingOfferTimeoutJob == pending.timeoutJob) {
        incomingOfferTimeoutJob = null
    }
    val hasPendingOffer = synchronized(incomingOfferLock) { pendingIncomingOffer != null }
    if (AirPushConnectionService.activeService == this && !hasPendingOffer) {
        getSystemService(NotificationManager::class.java)?.cancel(1084)
    }
}
