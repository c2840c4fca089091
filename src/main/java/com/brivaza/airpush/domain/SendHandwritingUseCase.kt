/*
 * Sends a HandwritingDocument through TouchRepository.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.HandwritingDocument
import com.brivaza.airpush.core.model.OperationResult

class SendHandwritingUseCase(
    private val touchRepository: TouchRepository,
) {
    /**
     * The document object is handed over as received; this class does not inspect it.
     */
    suspend operator fun invoke(
        document: HandwritingDocument,
        traceId: String,
    ): OperationResult<Unit> = touchRepository.sendHandwriting(document, traceId)
}
