/*
 * Passes radio state on only while this service is alive and active.
 */
package com.brivaza.airpush.devicelink

internal fun AirPushConnectionService.handleRadioStateIfActive(radioState: Int) {
    if (!isDestroyed && AirPushConnectionService.activeService == this) handleRadioState(radioState)
}
