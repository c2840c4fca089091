/*
 * Fixed event type strings: start and state names for connection, transfer and cast, plus one
 * transfer fallback name.
 */
package com.brivaza.airpush.core.protocol

object ProtocolEventName {
    const val CONNECTION_START = "connection_start"
    const val CONNECTION_STATE = "connection_state"
    const val TRANSFER_START = "transfer_start"
    const val TRANSFER_STATE = "transfer_state"
    const val TRANSFER_FALLBACK = "transfer_fallback"
    const val CAST_START = "cast_start"
    const val CAST_STATE = "cast_state"
}
