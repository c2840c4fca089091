/*
 * Wraps the connection repository's Wi-Fi calls. Plain connect and disconnect sit beside a
 * prepare, resume and cancel trio for a system connection identified by a Long request id.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.SystemWifiPreparation

class ConnectHighSpeedUseCase(private val connectionRepository: ConnectionRepository) {
    suspend operator fun invoke(): Result<Unit> = connectionRepository.connectWifi()

    suspend fun prepareSystemConnection(): Result<SystemWifiPreparation> =
        connectionRepository.prepareSystemWifiConnection()

    suspend fun resumeSystemConnection(requestId: Long): Result<Unit> =
        connectionRepository.resumeSystemWifiConnection(requestId)

    /**
     * Being non-suspending, this can be called from code outside a coroutine; the failure flag is
     * passed through untouched.
     */
    fun cancelSystemConnection(
        requestId: Long,
        hasFailed: Boolean,
    ) {
        connectionRepository.cancelSystemWifiConnection(requestId, hasFailed)
    }

    suspend fun disconnect(): Result<Unit> = connectionRepository.disconnectWifi()
}
