/*
 * Cancels a pending incoming offer because the connection changed. It stops the offer's timeout,
 * clears notification 1084 when no offer is pending, and sends a connection_changed reject through
 * the offer's own origin sender.
 */
package com.brivaza.airpush.devicelink

import android.app.NotificationManager
import android.util.Log

import org.json.JSONObject

internal suspend fun rejectPendingForConnectionChange(
    pending: AirPushConnectionService.PendingIncomingOffer,
    service: AirPushConnectionService,
    sendToOldConnection: ((JSONObject) -> Boolean)?
) {
    pending.timeoutJob?.cancel()
    // The field is cleared only if it still holds this offer's timer, so another offer's timer is
    // kept.
    if (service.incomingOfferTimeoutJob === pending.timeoutJob) {
        service.incomingOfferTimeoutJob = null
    }
    val activePending = synchronized(service.incomingOfferLock) {
        service.pendingIncomingOffer != null
    }
    if (AirPushConnectionService.activeService === service && !activePending) {
        service.getSystemService(NotificationManager::class.java)
            ?.cancel(1084)
    }
    Log.i(
        "AirPushConnService",
        "event=incoming_offer_cancelled old_sender_available=" + (sendToOldConnection != null)
    )
    pending.sendToOrigin(
        service.recvReject(
            pending.message.optString("tid"),
            "connection_changed"
        )
    )
}
