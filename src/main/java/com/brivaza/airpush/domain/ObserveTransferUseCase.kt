/*
 * Returns the transfer repository's transferState StateFlow directly and adds no transformation of
 * its own.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.TransferState
import kotlinx.coroutines.flow.StateFlow

class ObserveTransferUseCase(private val transferRepository: TransferRepository) {
    operator fun invoke(): StateFlow<TransferState> = transferRepository.transferState
}
