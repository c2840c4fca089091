/*
 * Releases an expired send-text request's resources through closeResources.
 */
package com.brivaza.airpush.devicelink

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.closeSendTextExpiredRequest(request: CarHotspotClient.TransferRequest) {
        request.closeResources()
    }
