/*
 * Sends a handwriting document directly and, on any result other than Success, falls back to
 * relaying it as serialized text.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.HandwritingDocument
import com.brivaza.airpush.core.model.OperationResult

class SendHandwritingWithFallbackUseCase(
    private val sendHandwritingUseCase: SendHandwritingUseCase,
    private val relayToDeviceUseCase: RelayToDeviceUseCase,
) {
    suspend operator fun invoke(document: HandwritingDocument, traceId: String): OperationResult<Unit> {
        val direct = sendHandwritingUseCase(document, traceId)
        if (direct is OperationResult.Success) {
            return direct
        }
        // Relay carries only text, so the document is serialized first; the trace id gets a
        // suffix, e.g. t1 becomes t1-relay.
        val relayText = HandwritingPayloadSerializer.serialize(document)
        return relayToDeviceUseCase(relayText, "$traceId-relay")
    }
}
