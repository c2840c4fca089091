/*
 * One-off touch screen results: handwriting sent, or a failure carrying an error code.
 */
package com.brivaza.airpush.feature.touch

sealed interface TouchUiEffect {
    data object HandwritingSent : TouchUiEffect
    data class ShowFailure(val errorCode: String) : TouchUiEffect
}
