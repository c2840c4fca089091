/*
 * Screen state wrapping a CastSnapshot, with two flags derived from its phase rather than stored.
 */
package com.brivaza.airpush.feature.cast

import com.brivaza.airpush.core.model.CastPhase
import com.brivaza.airpush.core.model.CastSnapshot

data class CastUiState(
    val snapshot: CastSnapshot,
    val mediaKind: String,
    val currentContentUri: String? = null,
    val history: List<CastHistoryItem> = emptyList(),
    val isPlaybackSheetVisible: Boolean = false,
) {
    /**
     * True for PREPARING, PLAYING, PAUSED or STOPPING; any other phase hides it.
     */
    val isNowPlayingVisible: Boolean
        get() = snapshot.phase in ACTIVE_CAST_PHASES

    /**
     * PREPARING also counts as playing, while PAUSED and STOPPING are active but not playing.
     */
    val isPlaying: Boolean
        get() = snapshot.phase == CastPhase.PLAYING || snapshot.phase == CastPhase.PREPARING

    companion object {
        private val ACTIVE_CAST_PHASES = setOf(
            CastPhase.PREPARING,
            CastPhase.PLAYING,
            CastPhase.PAUSED,
            CastPhase.STOPPING,
        )
    }
}
