/*
 * Generic success-or-failure result for fleet calls. Failure is typed with Nothing under an out
 * parameter, so one Failure fits any FleetGatewayResult<T>.
 */
package com.brivaza.airpush.domain

sealed interface FleetGatewayResult<out T> {
    data class Success<T>(val value: T) : FleetGatewayResult<T>

    data class Failure(
        val code: String,
        val canRetry: Boolean,
    ) : FleetGatewayResult<Nothing>
}
