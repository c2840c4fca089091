/*
 * Adapts a send-text cancellation check into a no-argument predicate that asks the client whether
 * the request, with this endpoint and caller check, is cancelled.
 */
package com.brivaza.airpush.devicelink

private class SendTextCancelCheck(
    private val isCancelled: () -> Boolean,
    private val request: CarHotspotClient.TransferRequest,
    private val endpoint: CarHotspotClient.TransferEndpoint,
    private val client: CarHotspotClient
) : () -> Boolean {
    override fun invoke(): Boolean = client.isRequestCancelled(request, isCancelled, endpoint)
}
