/*
 * Keeps one immutable SessionSnapshot in a StateFlow and replaces it only under a single lock, so
 * each read-modify-write of connection state, transfer and cast ids, and the reconnect and touch
 * flags starts from the latest value. Callers observe snapshot. The mutators return false or skip
 * the write when the change is already in place or another id holds the slot.
 */
package com.brivaza.airpush.devicelink

import com.brivaza.airpush.core.model.ConnectionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Serializes session state transitions and publishes them as a snapshot. */
class SessionCoordinator {
    /**
     * Guards every copy-and-assign below, because StateFlow alone would not stop two callers
     * copying the same value and one overwriting the other's change.
     */
    private val lock = Any()
    private val mutableSnapshot = MutableStateFlow(
        SessionSnapshot(
            generation = 0L,
            connectionState = ConnectionState.Disconnected,
            activeTransferId = null,
            activeCastId = null,
            isReconnectScheduled = false,
            isGpsPausedForTouch = false,
        ),
    )
    val snapshot: StateFlow<SessionSnapshot> = mutableSnapshot.asStateFlow()

    /**
     * Returns false for a repeated state. generation counts connect attempts: Disconnected to
     * Connecting moves it from 0 to 1, while a change from one Connecting value to another keeps
     * it.
     */
    fun onConnectionStateChanged(connectionState: ConnectionState): Boolean = synchronized(lock) {
        val current = mutableSnapshot.value
        if (current.connectionState == connectionState) return false
        val startsNewConnectAttempt = connectionState is ConnectionState.Connecting &&
            current.connectionState !is ConnectionState.Connecting
        mutableSnapshot.value = current.copy(
            generation = if (startsNewConnectAttempt) current.generation + 1 else current.generation,
            connectionState = connectionState,
        )
        true
    }

    /**
     * A blank id throws IllegalArgumentException before locking. Only one transfer may be active,
     * so a second start returns false until the matching finishTransfer.
     */
    fun tryStartTransfer(transferId: String): Boolean {
        require(transferId.isNotBlank())
        synchronized(lock) {
            val current = mutableSnapshot.value
            if (current.activeTransferId != null) return false
            mutableSnapshot.value = current.copy(activeTransferId = transferId)
            return true
        }
    }

    /**
     * A mismatched id leaves the slot alone, so a late finish for an old transfer cannot clear a
     * newer one.
     */
    fun finishTransfer(transferId: String) = synchronized(lock) {
        val current = mutableSnapshot.value
        if (current.activeTransferId == transferId) {
            mutableSnapshot.value = current.copy(activeTransferId = null)
        }
    }

    /**
     * Uses the same single-slot rule as tryStartTransfer, held in activeCastId independently of
     * transfers.
     */
    fun tryStartCast(castId: String): Boolean {
        require(castId.isNotBlank())
        synchronized(lock) {
            val current = mutableSnapshot.value
            if (current.activeCastId != null) return false
            mutableSnapshot.value = current.copy(activeCastId = castId)
            return true
        }
    }

    fun finishCast(castId: String) = synchronized(lock) {
        val current = mutableSnapshot.value
        if (current.activeCastId == castId) {
            mutableSnapshot.value = current.copy(activeCastId = null)
        }
    }

    fun setReconnectScheduled(isScheduled: Boolean) = synchronized(lock) {
        val current = mutableSnapshot.value
        if (current.isReconnectScheduled != isScheduled) {
            mutableSnapshot.value = current.copy(isReconnectScheduled = isScheduled)
        }
    }

    /**
     * A visible touch sets isGpsPausedForTouch to true and a hidden one clears it.
     */
    fun setTouchVisible(isVisible: Boolean) = synchronized(lock) {
        val current = mutableSnapshot.value
        if (current.isGpsPausedForTouch != isVisible) {
            mutableSnapshot.value = current.copy(isGpsPausedForTouch = isVisible)
        }
    }
}
