/*
 * Enumerates four possible causes of a disconnect, from a user request to a stopped service.
 */
package com.brivaza.airpush.core.model

enum class DisconnectReason {
    USER_REQUEST,
    PERMISSION_REVOKED,
    TRANSPORT_LOST,
    SERVICE_STOPPED,
}
