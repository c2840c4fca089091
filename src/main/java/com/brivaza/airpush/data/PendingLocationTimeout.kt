package com.brivaza.airpush.data

import android.os.SystemClock
import android.util.Log

import com.brivaza.airpush.core.model.ConnectionState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

private class PendingLocationTimeout(
    private val request: DefaultFindRepository.PendingLocationRequest,
    private val repository: DefaultFindRepository
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Time left until expiry, clamped at zero so an already expired request fires at once.
        val waitMillis =
            (request.expiresElapsedMillis - SystemClock.elapsedRealtime())
                .coerceAtLeast(0L)
        delay(waitMillis)
        repository.syncMutex.withLock {
            val currentConnected =
                repository.connectionRepository.connectionState.value as? ConnectionState.Connected
            // compareAndSet times out only the request still pending; one already replaced or
            // cleared is left alone.
            if (repository.pendingRequest.compareAndSet(request, null) &&
                repository.targetRevision.get() == request.targetRevision &&
                repository.selectedIdentity() == request.deviceId &&
                repository.validIdentity(currentConnected?.target?.deviceId) ==
                request.deviceId
            ) {
                repository.bluetoothLocationStatus.set(
                    DefaultFindRepository.BluetoothLocationStatus(request.deviceId, "find_bluetooth_timeout")
                )
                repository.mutableLocationState.update { snapshot ->
                    if (repository.isCurrentMessageTarget(snapshot, request.deviceId)) {
                        snapshot.copy(
                            sync = snapshot.sync.copy(
                                errorCode = "find_bluetooth_timeout"
                            )
                        )
                    } else {
                        snapshot
                    }
                }
                Log.w("AirPushFindRepository", "event=find_location_request_timeout")
            }
        }
    }
}
