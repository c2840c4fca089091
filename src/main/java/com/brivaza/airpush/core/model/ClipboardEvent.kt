/*
 * Sealed, so a when over it needs only the two variants: remote text or a failure code, each with
 * a trace id.
 */
package com.brivaza.airpush.core.model

sealed interface ClipboardEvent {
    data class RemoteText(
        val text: String,
        val traceId: String,
    ) : ClipboardEvent

    data class Failure(
        val errorCode: String,
        val traceId: String,
    ) : ClipboardEvent
}
