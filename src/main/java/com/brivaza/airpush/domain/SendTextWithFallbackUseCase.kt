/*
 * Sends text as a direct transfer and relays the same text if that Result fails, returning an
 * OperationResult either way.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.core.model.TransferSource

class SendTextWithFallbackUseCase(
    private val sendTransferUseCase: SendTransferUseCase,
    private val relayToDeviceUseCase: RelayToDeviceUseCase,
) {
    suspend operator fun invoke(text: String, traceId: String): OperationResult<Unit> {
        val direct = sendTransferUseCase(TransferSource.Text(text))
        // A successful Kotlin Result maps to OperationResult.Success, and a failure's exception is
        // not passed on.
        return if (direct.isSuccess) {
            OperationResult.Success(Unit)
        } else {
            relayToDeviceUseCase(text, "$traceId-relay")
        }
    }
}
