/*
 * Immutable value published by SessionCoordinator, which makes each change by copying it.
 */
package com.brivaza.airpush.devicelink

import com.brivaza.airpush.core.model.ConnectionState

data class SessionSnapshot(
    val generation: Long,
    val connectionState: ConnectionState,
    val activeTransferId: String?,
    val activeCastId: String?,
    val isReconnectScheduled: Boolean,
    val isGpsPausedForTouch: Boolean,
)
