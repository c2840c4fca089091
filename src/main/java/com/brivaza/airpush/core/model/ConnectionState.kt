package com.brivaza.airpush.core.model

/**
 * Represents the connection status across implemented transports.
 */
sealed interface ConnectionState {

    /**
     * Disconnected.
     */
    data object Disconnected : ConnectionState

    /**
     * Connecting over the active transport.
     */
    data class Connecting(
        val transport: LinkTransport,
        val target: DeviceTarget?,
        val isIdentityConfirming: Boolean
    ) : ConnectionState

    /**
     * Connected to a target over one or more transports.
     */
    data class Connected(
        val transports: Set<LinkTransport>,
        val target: DeviceTarget,
        val isBackgroundSession: Boolean
    ) : ConnectionState

    /**
     * Connection failed. canRetry tells whether the connection may be retried.
     */
    data class Failed(
        val transport: LinkTransport,
        val errorCode: String,
        val canRetry: Boolean
    ) : ConnectionState
}
