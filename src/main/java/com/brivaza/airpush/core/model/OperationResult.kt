/*
 * Holds either a success value or a failure for one operation.
 */
package com.brivaza.airpush.core.model

sealed interface OperationResult<out T> {
    data class Success<T>(val value: T) : OperationResult<T>

    /**
     * Typed as Nothing, so with covariant T one Failure fits any OperationResult<T>.
     */
    data class Failure(val failure: OperationFailure) : OperationResult<Nothing>
}
