/*
 * Sealed outcome of an account gateway call: a value on success, or an error code with a retry
 * flag.
 */
package com.brivaza.airpush.domain

sealed interface AccountGatewayResult<out T> {
    data class Success<T>(val value: T) : AccountGatewayResult<T>
    data class Failure(
        val code: String,
        val canRetry: Boolean,
    ) : AccountGatewayResult<Nothing>
}
