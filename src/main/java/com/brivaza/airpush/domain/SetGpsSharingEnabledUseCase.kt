/*
 * Forwards a GPS-sharing on/off choice to the connection repository and returns its Result
 * unchanged.
 */
package com.brivaza.airpush.domain

import kotlin.Result
import kotlin.Unit

class SetGpsSharingEnabledUseCase(
    private val connectionRepository: ConnectionRepository,
) {
    suspend operator fun invoke(isEnabled: Boolean): Result<Unit> =
        connectionRepository.setGpsSharingEnabled(isEnabled)
}
