/*
 * Passes an incoming offer to notifyIncomingOffer only if this service still owns the given
 * generation and the app is not in the foreground. Otherwise nothing happens.
 */
package com.brivaza.airpush.devicelink

import org.json.JSONObject

internal fun AirPushConnectionService.notifyIncomingOfferIfBackground(
    generation: Long,
    offer: JSONObject,
    receivedAtElapsedMillis: Long,
    sendToOrigin: (JSONObject) -> Boolean,
) {
    if (isServiceOwner(generation) && !AirPushConnectionService.isAppInForeground) {
        notifyIncomingOffer(
            offer,
            generation,
            receivedAtElapsedMillis,
            sendToOrigin,
        )
    }
}
