package com.brivaza.airpush.data

import com.brivaza.airpush.core.model.VerifiedDeviceMessage

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.withLock

private class ProtocolMessageCollector(
    private val protocolMessages: Flow<VerifiedDeviceMessage>,
    private val repository: DefaultFindRepository
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        protocolMessages.collect { message ->
            try {
                // Shares syncMutex with connection handling so message and target updates never
                // interleave.
                repository.syncMutex.withLock {
                    repository.updateLocationMessage(message)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                repository.logStorageFailure(error)
            }
        }
    }
}
