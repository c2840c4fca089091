/*
 * Sealed outcome of a device gateway call: a value on success, or an error code with a retry flag.
 */
package com.brivaza.airpush.domain

sealed interface AccountDeviceGatewayResult<out T> {
    data class Success<T>(val value: T) : AccountDeviceGatewayResult<T>
    data class Failure(
        val code: String,
        val canRetry: Boolean,
    ) : AccountDeviceGatewayResult<Nothing>
}
