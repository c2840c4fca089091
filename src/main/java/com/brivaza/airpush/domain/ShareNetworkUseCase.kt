/*
 * Starts a network share by passing the request and trace ID straight to the network-share
 * repository, returning its OperationResult as is.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.NetworkShareRequest
import com.brivaza.airpush.core.model.OperationResult
import kotlin.Unit

class ShareNetworkUseCase(
    private val networkShareRepository: NetworkShareRepository,
) {
    suspend operator fun invoke(
        request: NetworkShareRequest,
        traceId: String,
    ): OperationResult<Unit> = networkShareRepository.share(request, traceId)
}
