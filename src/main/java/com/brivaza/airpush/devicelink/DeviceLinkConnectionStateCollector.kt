/*
 * Reacts to each connection state by first passing it to the session coordinator. On Connected, it
 * resumes GPS and, when background consent exists and the user session isn't suppressed, starts
 * the background connection service for the connected target. A failure to start that service is
 * logged and does not stop collection.
 */
package com.brivaza.airpush.devicelink

import android.util.Log
import com.brivaza.airpush.core.model.ConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceLinkConnectionStateCollector(
    private val repository: DeviceLinkConnectionRepository,
    private val scope: CoroutineScope
) : FlowCollector<ConnectionState> {
    /**
     * The session coordinator sees every state, including non-connected ones, before any
     * connected-only work runs.
     */
    override suspend fun emit(value: ConnectionState) {
        repository.sessionCoordinator.onConnectionStateChanged(value)
        if (value is ConnectionState.Connected) {
            repository.gpsController.resumeForConfirmedConnection()
        }
        if (value is ConnectionState.Connected
            && repository.hasBackgroundConnectionConsent()
            && !AirPushConnectionService.isUserSessionSuppressed()
        ) {
            // Any error from start is caught here, so one failed start doesn't end the flow
            // collection that calls emit.
            runCatching {
                AirPushConnectionService.start(repository.applicationContext, value.target)
            }.onSuccess {
                Log.i(
                    "AirPushConnectionRepo",
                    "event=background_connection_started"
                )
            }.onFailure { error ->
                Log.w(
                    "AirPushConnectionRepo",
                    "event=background_connection_start_failed error_type=" +
                        error::class.java.simpleName
                )
            }
        }
    }
}
