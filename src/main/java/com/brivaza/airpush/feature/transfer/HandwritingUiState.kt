/*
 * Handwriting screen state, which only tracks whether a send is in progress.
 */
package com.brivaza.airpush.feature.transfer

data class HandwritingUiState(
    val isSending: Boolean = false,
)
