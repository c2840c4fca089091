/*
 * Returns the connection repository's gpsShareState StateFlow directly and adds no transformation
 * of its own.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.GpsShareState
import kotlinx.coroutines.flow.StateFlow

class ObserveGpsShareStateUseCase(private val connectionRepository: ConnectionRepository) {
    operator fun invoke(): StateFlow<GpsShareState> = connectionRepository.gpsShareState
}
