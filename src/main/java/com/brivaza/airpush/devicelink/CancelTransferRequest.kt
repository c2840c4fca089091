/*
 * Lets a suspending caller cancel a transfer request through cancel.
 */
package com.brivaza.airpush.devicelink

internal suspend fun CarHotspotClient.TransferRequest.cancelTransferRequest() {
    cancel()
}
