/*
 * Wraps a share call's outcome; Failure is typed with Nothing so it fits any result type.
 */
package com.brivaza.airpush.domain

sealed interface ShareGatewayResult<out T> {
    data class Success<T>(val value: T) : ShareGatewayResult<T>

    data class Failure(
        val code: String,
        val canRetry: Boolean,
    ) : ShareGatewayResult<Nothing>
}
