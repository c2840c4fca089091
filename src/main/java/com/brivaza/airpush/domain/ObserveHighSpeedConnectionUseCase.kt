/*
 * Returns the connection repository's highSpeedConnectionState StateFlow directly, so collectors
 * read its current value and then its later changes.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.HighSpeedConnectionState
import kotlinx.coroutines.flow.StateFlow

class ObserveHighSpeedConnectionUseCase(private val connectionRepository: ConnectionRepository) {
    operator fun invoke(): StateFlow<HighSpeedConnectionState> = connectionRepository.highSpeedConnectionState
}
