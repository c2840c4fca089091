/*
 * One-off outputs: opening a media picker or reporting an error code.
 */
package com.brivaza.airpush.feature.cast

sealed interface CastUiEffect {
    data class OpenMediaPicker(val mediaKind: String, val mimeType: String) : CastUiEffect
    data class ShowFailure(val errorCode: String) : CastUiEffect
}
