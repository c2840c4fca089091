package com.brivaza.airpush.data

import com.brivaza.airpush.core.model.ConnectionState

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

private class ConnectionStateCollector(
    private val repository: DefaultFindRepository,
    private val connectedIdentity: Ref.ObjectRef<String?>
) : FlowCollector<ConnectionState> {

    override suspend fun emit(value: ConnectionState) {
        // Null unless the state is Connected with a deviceId that validIdentity accepts.
        val nextConnectedIdentity = (value as? ConnectionState.Connected)
            ?.target
            ?.deviceId
            ?.let(repository::validIdentity)

        // A request is made only on a change to a new valid identity, so repeated Connected
        // emissions for one device do not re-request.
        val shouldRequestOnConnect =
            nextConnectedIdentity != null && nextConnectedIdentity !=
                connectedIdentity.element

        connectedIdentity.element = nextConnectedIdentity

        when (value) {
            is ConnectionState.Connecting -> {
                repository.hasUnconfirmedSelection = true
            }
            is ConnectionState.Connected -> {
                repository.confirmedDeviceId =
                    repository.validIdentity(value.target.deviceId).orEmpty()
                repository.hasUnconfirmedSelection = false
            }
            else -> Unit
        }

        repository.syncMutex.withLock {
            try {
                // Leaving Connected drops any in-flight request and clears the Bluetooth status
                // before the target is resolved again.
                if (value !is ConnectionState.Connected) {
                    repository.cancelPendingRequest()
                    repository.bluetoothLocationStatus.set(null)
                }

                repository.resolveTarget()
                repository.publishCache()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                repository.logStorageFailure(error)
            }
        }

        if (shouldRequestOnConnect) {
            repository.repositoryScope.launch {
                val currentConnected =
                    repository.connectionRepository.connectionState.value as? ConnectionState.Connected
                // Runs outside the mutex, so the live state is re-checked to skip the request if
                // the device changed meanwhile.
                if (repository.validIdentity(currentConnected?.target?.deviceId) ==
                    nextConnectedIdentity
                ) {
                    repository.requestLocation("find_connection_confirmed")
                }
            }
        }
    }
}
