/*
 * Sends clipboard text through TransferRepository.
 */
package com.brivaza.airpush.domain

class SendClipboardUseCase(
    private val transferRepository: TransferRepository,
) {
    /**
     * Empty text is forwarded like any other string.
     */
    suspend operator fun invoke(
        text: String,
        traceId: String,
    ): Result<Unit> = transferRepository.sendClipboard(text, traceId)
}
