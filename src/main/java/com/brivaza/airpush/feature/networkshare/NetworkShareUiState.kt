/*
 * Screen state; statusCode holds a status name or the latest failure code.
 */
package com.brivaza.airpush.feature.networkshare

data class NetworkShareUiState(
    val isSubmitting: Boolean,
    val isSharing: Boolean,
    val statusCode: String
)
