/*
 * One protocol message: a type string, optional request and trace ids, and string fields.
 */
package com.brivaza.airpush.core.protocol

data class ProtocolMessage(
    val type: String,
    val requestId: String?,
    val traceId: String?,
    val fields: Map<String, String>,
)
