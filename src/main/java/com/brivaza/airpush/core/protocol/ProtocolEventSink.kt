/*
 * Suspending receiver that protocol messages are emitted to.
 */
package com.brivaza.airpush.core.protocol

interface ProtocolEventSink {
    suspend fun emit(message: ProtocolMessage)
}
