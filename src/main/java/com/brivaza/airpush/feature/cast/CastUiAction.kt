/*
 * Lists the user intents the cast screen can send. Data cases carry their arguments, while the
 * sheet toggles, Stop and Replay take none.
 */
package com.brivaza.airpush.feature.cast

import com.brivaza.airpush.core.model.CastRequest

sealed interface CastUiAction {
    /**
     * Carries the same two fields as CastUiEffect.OpenMediaPicker.
     */
    data class PickMedia(val mediaKind: String, val mimeType: String) : CastUiAction
    data class ReplayHistory(val item: CastHistoryItem) : CastUiAction
    data object OpenPlaybackSheet : CastUiAction
    data object ClosePlaybackSheet : CastUiAction
    data class Start(val request: CastRequest) : CastUiAction
    data class SetPlaying(val isPlaying: Boolean) : CastUiAction
    data class Seek(val positionMillis: Long) : CastUiAction
    data object Stop : CastUiAction
    data object Replay : CastUiAction
}
