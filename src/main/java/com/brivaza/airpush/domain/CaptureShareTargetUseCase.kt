/*
 * Passes the expected device target and a require-control flag to the transfer repository. Its
 * ShareTarget, which may be null, is returned without any check.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.core.model.ShareTarget

class CaptureShareTargetUseCase(private val transferRepository: TransferRepository) {

    operator fun invoke(expectedTarget: DeviceTarget, shouldRequireControl: Boolean): ShareTarget? {
        return transferRepository.captureShareTarget(expectedTarget, shouldRequireControl)
    }
}
