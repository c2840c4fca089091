/*
 * Carries one side's revealed base64 identity key, ephemeral key and nonce.
 */
package com.brivaza.airpush.devicelink

data class ControlAuthReveal(val identity: String, val ephemeral: String, val nonce: String)
