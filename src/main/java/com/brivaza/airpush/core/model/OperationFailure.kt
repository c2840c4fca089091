/*
 * Describes a failure by a string code and whether retrying is allowed.
 */
package com.brivaza.airpush.core.model

data class OperationFailure(val code: String, val canRetry: Boolean)
