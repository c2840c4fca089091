/*
 * Accepts an incoming transfer by id through the transfer repository and returns its Result
 * unchanged.
 */
package com.brivaza.airpush.domain

class AcceptIncomingTransferUseCase(private val transferRepository: TransferRepository) {

    suspend operator fun invoke(transferId: String): Result<Unit> {
        return transferRepository.acceptIncoming(transferId)
    }
}
