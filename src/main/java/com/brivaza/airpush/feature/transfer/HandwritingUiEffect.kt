/*
 * One-shot outcomes of a handwriting send: success, or failure carrying an error code.
 */
package com.brivaza.airpush.feature.transfer

sealed interface HandwritingUiEffect {
    data object Sent : HandwritingUiEffect
    data class ShowFailure(val errorCode: String) : HandwritingUiEffect
}
