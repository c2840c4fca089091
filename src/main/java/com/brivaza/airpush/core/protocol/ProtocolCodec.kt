/*
 * Converts ProtocolMessage to bytes and back; decoding reports failure through Result.
 */
package com.brivaza.airpush.core.protocol

interface ProtocolCodec {
    fun encode(message: ProtocolMessage): ByteArray

    fun decode(payload: ByteArray): Result<ProtocolMessage>
}
