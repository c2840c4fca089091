/*
 * Passes a foreground flag to the connection repository and returns no result.
 */
package com.brivaza.airpush.domain

class SetConnectionForegroundUseCase(
    private val connectionRepository: ConnectionRepository,
) {
    suspend operator fun invoke(isForeground: Boolean) {
        connectionRepository.setForeground(isForeground)
    }
}
