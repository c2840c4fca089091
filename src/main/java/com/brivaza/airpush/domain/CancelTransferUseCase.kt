/*
 * Cancels a transfer by id through the transfer repository, returning its Result unchanged.
 */
package com.brivaza.airpush.domain

class CancelTransferUseCase(private val transferRepository: TransferRepository) {

    suspend operator fun invoke(transferId: String): Result<Unit> {
        return transferRepository.cancel(transferId)
    }
}
