/*
 * Forwards an incoming-transfer rejection to TransferRepository.
 */
package com.brivaza.airpush.domain

class RejectIncomingTransferUseCase(
    private val transferRepository: TransferRepository,
) {
    /**
     * Returns Kotlin's Result rather than OperationResult, exactly as rejectIncoming yields it.
     */
    suspend operator fun invoke(
        transferId: String,
        reasonCode: String,
    ): Result<Unit> = transferRepository.rejectIncoming(transferId, reasonCode)
}
