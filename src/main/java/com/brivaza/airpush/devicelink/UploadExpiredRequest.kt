/*
 * Releases an expired upload request's resources through closeResources.
 */
package com.brivaza.airpush.devicelink

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.closeUploadExpiredRequest(request: CarHotspotClient.TransferRequest) {
        request.closeResources()
    }
