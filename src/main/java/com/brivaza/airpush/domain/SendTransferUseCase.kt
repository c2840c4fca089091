/*
 * Sends a transfer source through the transfer repository, with an explicit share target or,
 * through the one-argument overload, with null.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.ShareTarget
import com.brivaza.airpush.core.model.TransferSource

class SendTransferUseCase(
    private val transferRepository: TransferRepository,
) {
    suspend operator fun invoke(
        source: TransferSource,
    ): Result<Unit> = transferRepository.send(source, null)

    suspend operator fun invoke(
        source: TransferSource,
        shareTarget: ShareTarget?,
    ): Result<Unit> = transferRepository.send(source, shareTarget)
}
