/*
 * Carries one encrypted control frame's session, sequence and ciphertext.
 */
package com.brivaza.airpush.devicelink

data class ControlAuthFrame(
    val sessionId: String,
    val sequence: Long,
    val ciphertext: ByteArray,
)
