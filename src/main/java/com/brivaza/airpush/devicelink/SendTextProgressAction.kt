/*
 * Exposes a send-text request's progress recording as a no-argument action.
 */
package com.brivaza.airpush.devicelink

private class SendTextProgressAction(
    private val request: CarHotspotClient.TransferRequest
) : () -> Unit {
    override fun invoke() = request.recordProgress()
}
