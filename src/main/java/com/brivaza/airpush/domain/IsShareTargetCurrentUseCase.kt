/*
 * Forwards the share-target currency check straight to the transfer repository, passing the target
 * and control flag unchanged.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.ShareTarget

class IsShareTargetCurrentUseCase(
    private val transferRepository: TransferRepository,
) {
    operator fun invoke(target: ShareTarget, shouldRequireControl: Boolean): Boolean =
        transferRepository.isShareTargetCurrent(target, shouldRequireControl)
}
