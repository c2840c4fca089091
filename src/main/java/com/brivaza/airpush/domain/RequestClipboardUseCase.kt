/*
 * Asks TransferRepository for the clipboard, tagged with a trace id.
 */
package com.brivaza.airpush.domain

class RequestClipboardUseCase(
    private val transferRepository: TransferRepository,
) {
    /**
     * Returns the repository's Result unchanged.
     */
    suspend operator fun invoke(traceId: String): Result<Unit> =
        transferRepository.requestClipboard(traceId)
}
