/*
 * Returns the connection repository's connectionState StateFlow directly and adds no
 * transformation of its own.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.ConnectionState
import kotlinx.coroutines.flow.StateFlow

class ObserveConnectionUseCase(private val connectionRepository: ConnectionRepository) {
    operator fun invoke(): StateFlow<ConnectionState> = connectionRepository.connectionState
}
