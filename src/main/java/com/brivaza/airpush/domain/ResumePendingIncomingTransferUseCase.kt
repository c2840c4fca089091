/*
 * Asks TransferRepository to resume pending incoming transfers.
 */
package com.brivaza.airpush.domain

class ResumePendingIncomingTransferUseCase(
    private val transferRepository: TransferRepository,
) {
    /**
     * Takes no arguments, not even a trace id.
     */
    suspend operator fun invoke(): Result<Unit> = transferRepository.resumePendingIncoming()
}
