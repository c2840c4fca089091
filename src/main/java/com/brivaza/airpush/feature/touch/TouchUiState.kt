/*
 * Immutable touch screen snapshot: two status flags plus a status code string.
 */
package com.brivaza.airpush.feature.touch

data class TouchUiState(
    val isConnected: Boolean,
    val isSessionActive: Boolean,
    val statusCode: String,
)
