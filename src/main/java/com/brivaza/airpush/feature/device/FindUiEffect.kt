package com.brivaza.airpush.feature.device

/**
 * One-off find-page events; failures also stay in FindUiState.failureCode until dismissed.
 */
sealed interface FindUiEffect {
    data class ShowFailure(val code: String) : FindUiEffect
}
