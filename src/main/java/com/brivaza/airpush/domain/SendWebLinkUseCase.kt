/*
 * Sends a web link with an optional title through the transfer repository; the overload without a
 * share target passes null for it.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.ShareTarget

class SendWebLinkUseCase(
    private val transferRepository: TransferRepository,
) {
    suspend operator fun invoke(
        url: String,
        title: String? = null,
    ): Result<Unit> = transferRepository.sendWebLink(url, title, null)

    suspend operator fun invoke(
        url: String,
        title: String?,
        shareTarget: ShareTarget?,
    ): Result<Unit> = transferRepository.sendWebLink(url, title, shareTarget)
}
