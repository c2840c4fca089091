/*
 * Releases the connection held under a given generation, using the same mutex as the connect path.
 */
package com.brivaza.airpush.devicelink

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal class DeviceLinkReleaseCoroutine(
    private val repository: DeviceLinkConnectionRepository,
    private val generation: Long
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        repository.connectionChangeMutex.withLock {
            // If another generation now owns the connection, this does nothing, leaving the newer
            // link intact.
            if (AirPushConnectionService.isOwnerGenerationCurrent(generation)) {
                repository.releaseCurrentConnection(generation)
            }
        }
    }
}
