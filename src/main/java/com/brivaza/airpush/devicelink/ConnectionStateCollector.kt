/*
 * Handles each connection state from a flow, but only while the service owns its session
 * generation. A confirmed connection saves the target and resets the reconnect state. A disconnect
 * or a retryable failure schedules a reconnect. A final failure stops reconnecting.
 */
package com.brivaza.airpush.devicelink

import android.util.Log
import com.brivaza.airpush.core.model.ConnectionState
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionStateCollector(
    private val service: AirPushConnectionService,
) : FlowCollector<ConnectionState> {
    override suspend fun emit(state: ConnectionState) {
        if (!service.isServiceOwner(service.sessionGeneration)) return
        when (state) {
            is ConnectionState.Connected -> {
                // Session state changes only for a target that the companion accepts for this
                // generation.
                if (AirPushConnectionService.acceptConfirmedTarget(state.target, service.sessionGeneration)) {
                    service.sessionTarget = state.target
                    service.reconnectJob?.cancel()
                    service.reconnectJob = null
                    service.reconnectAttemptCount = 0
                    service.isRetryExhausted = false
                    service.saveTarget(state.target, service.sessionGeneration)
                }
            }
            ConnectionState.Disconnected -> service.scheduleReconnect()
            is ConnectionState.Failed -> {
                // A stale failure that arrives after retries are exhausted is logged and dropped,
                // and the notification is not updated.
                if (service.shouldIgnoreExhaustedFailure(state)) {
                    Log.i("AirPushConnService", "event=reconnect_result_ignored reason=stale_exhausted")
                    return
                }
                if (state.canRetry) service.scheduleReconnect()
                else {
                    service.reconnectJob?.cancel()
                    service.reconnectJob = null
                    service.isRetryExhausted = true
                }
            }
            is ConnectionState.Connecting -> Unit
        }
        // Ownership is checked again, so a service that lost it while handling the state leaves
        // the notification alone.
        if (service.isServiceOwner(service.sessionGeneration)) service.updateNotification(state)
    }
}
