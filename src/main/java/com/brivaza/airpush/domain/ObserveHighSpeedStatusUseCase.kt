/*
 * Returns the connection repository's highSpeedStatusMessages Flow, which emits status messages as
 * plain strings.
 */
package com.brivaza.airpush.domain

import kotlinx.coroutines.flow.Flow

class ObserveHighSpeedStatusUseCase(private val connectionRepository: ConnectionRepository) {
    operator fun invoke(): Flow<String> = connectionRepository.highSpeedStatusMessages
}
