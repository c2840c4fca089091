/*
 * Requests a cloud binding from ShareRepository under the given phone name.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.CloudBinding
import com.brivaza.airpush.core.model.OperationResult

class RequestCloudBindingUseCase(
    private val shareRepository: ShareRepository,
) {
    /**
     * Returns the repository's OperationResult carrying a CloudBinding, without mapping it.
     */
    suspend operator fun invoke(
        phoneName: String,
        traceId: String,
    ): OperationResult<CloudBinding> = shareRepository.requestCloudBinding(phoneName, traceId)
}
