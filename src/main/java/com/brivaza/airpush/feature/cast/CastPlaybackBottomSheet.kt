/*
 * Renders the cast controls as a modal sheet built entirely from CastUiState. Every user intent
 * goes out through onAction, and the only local state is the slider's drag fraction. The header
 * picks an icon by media kind and shows the title and the phase label. Below it come a seek slider
 * with time labels, play/pause and stop, and the history list. playAction decides between Replay
 * and a play toggle, phaseTitleRes maps each phase to its label, and formatCastTime formats both
 * time labels.
 */
package com.brivaza.airpush.feature.cast

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivaza.airpush.core.model.CastPhase
import java.util.Locale

/**
 * Controls for the current cast: play / pause, seek, stop, and the cast history to replay from.
 * Shown only while the state asks for it; closing it sends ClosePlaybackSheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CastPlaybackBottomSheet(
    state: CastUiState,
    onAction: (CastUiAction) -> Unit,
) {
    // Returning early removes the sheet from composition. A swipe, scrim tap or back press only
    // sends ClosePlaybackSheet, so the sheet stays until the state clears the flag.
    if (!state.isPlaybackSheetVisible) return
    val snapshot = state.snapshot
    // skipPartiallyExpanded opens the sheet fully at once, and dragHandle = null draws no handle.
    ModalBottomSheet(
        onDismissRequest = { onAction(CastUiAction.ClosePlaybackSheet) },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp),
        containerColor = SHEET_BACKGROUND,
        scrimColor = Color.Black.copy(alpha = 0.45f),
        dragHandle = null,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 20.dp),
        ) {
            Text(
                text = stringResource(R.string.cast_playback_sheet_title),
                modifier = Modifier.fillMaxWidth(),
                color = TITLE_COLOR,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The music icon is used only when isAudioKind accepts state.mediaKind; every
                // other kind shows the video icon.
                Image(
                    painterResource(
                        if (isAudioKind(state.mediaKind)) R.drawable.airpush_cast_now_music
                        else R.drawable.airpush_cast_now_video,
                    ),
                    contentDescription = null,
                    modifier = Modifier.size(44.dp),
                )
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // A null or blank title falls back to the untitled string, kept to one
                    // ellipsized line.
                    Text(
                        text = snapshot.title?.takeIf { it.isNotBlank() }
                            ?: stringResource(R.string.cast_now_playing_untitled),
                        color = TITLE_COLOR,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = stringResource(phaseTitleRes(snapshot.phase)),
                        color = STATUS_COLOR,
                        fontSize = 12.sp,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // The thumb follows the cast until it is dragged; the seek goes out when it is let go.
            var dragFraction by remember { mutableStateOf<Float?>(null) }
            // A duration of 0 or less disables the slider and pins the thumb at 0.
            val duration = snapshot.durationMillis
            // For example, position 30_000 of 120_000 gives 0.25. A position past the duration is
            // clamped to 1.
            val fraction = dragFraction
                ?: if (duration > 0) (snapshot.positionMillis.toFloat() / duration).coerceIn(0f, 1f) else 0f
            // Dragging only updates the local fraction. On release the seek is fraction ×
            // duration, for example 0.5 × 120_000 → Seek(60_000). Clearing dragFraction afterwards
            // hands the thumb back to the snapshot.
            Slider(
                value = fraction,
                onValueChange = { dragFraction = it },
                onValueChangeFinished = {
                    dragFraction?.let { onAction(CastUiAction.Seek((it * duration).toLong())) }
                    dragFraction = null
                },
                enabled = duration > 0,
            )
            Row(modifier = Modifier.fillMaxWidth()) {
                // While dragging, the left label shows the drag target instead of the cast
                // position.
                Text(formatCastTime((fraction * duration).toLong()), color = STATUS_COLOR, fontSize = 11.sp)
                Spacer(Modifier.weight(1f))
                Text(formatCastTime(duration), color = STATUS_COLOR, fontSize = 11.sp)
            }
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon and its description follow isPlaying. The click sends whatever
                // playAction chooses, with no ripple indication.
                Image(
                    painterResource(
                        if (state.isPlaying) R.drawable.airpush_cast_ctrl_pause
                        else R.drawable.airpush_cast_ctrl_play,
                    ),
                    contentDescription = stringResource(
                        if (state.isPlaying) R.string.cast_pause else R.string.cast_play,
                    ),
                    modifier = Modifier
                        .size(48.dp)
                        .clickable(
                            indication = null,
                            interactionSource = remember { MutableInteractionSource() },
                            onClick = { onAction(playAction(state)) },
                        ),
                )
                // clip and background come before clickable, and padding after it, so the whole
                // pill reacts to the tap.
                Text(
                    text = stringResource(R.string.cast_stop),
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(STOP_BACKGROUND)
                        .clickable { onAction(CastUiAction.Stop) }
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                    color = STOP_TEXT,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            Spacer(Modifier.height(20.dp))
            Text(
                text = stringResource(R.string.cast_playback_history_title),
                color = TITLE_COLOR,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(8.dp))
            // An empty history shows a message instead of the list.
            if (state.history.isEmpty()) {
                Text(
                    text = stringResource(R.string.cast_playback_list_empty),
                    color = STATUS_COLOR,
                    fontSize = 13.sp,
                )
            } else {
                // The height is capped at 240dp, so a long history scrolls inside the sheet.
                LazyColumn(modifier = Modifier.heightIn(max = 240.dp)) {
                    // Keys come from item ids, which LazyColumn requires to be unique. An item is
                    // marked current by matching contentUri, so several items with the same uri
                    // are all marked.
                    items(state.history, key = { it.id }) { item ->
                        CastHistoryRow(
                            item = item,
                            isCurrent = item.contentUri == state.currentContentUri,
                            onClick = { onAction(CastUiAction.ReplayHistory(item)) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * One history entry; the whole row replays it, and a current tag is appended when isCurrent.
 */
@Composable
private fun CastHistoryRow(item: CastHistoryItem, isCurrent: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painterResource(
                if (isAudioKind(item.mediaKind)) R.drawable.airpush_cast_now_music
                else R.drawable.airpush_cast_now_video,
            ),
            contentDescription = null,
            modifier = Modifier.size(28.dp),
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = item.title,
            modifier = Modifier.weight(1f),
            color = TITLE_COLOR,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (isCurrent) {
            Text(
                text = stringResource(R.string.cast_history_current),
                color = CURRENT_COLOR,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * A finished or failed cast is started again from its request; otherwise the button toggles
 * play and pause.
 */
internal fun playAction(state: CastUiState): CastUiAction = when (state.snapshot.phase) {
    // COMPLETED and FAILED always map to Replay whatever isPlaying says. Every other phase,
    // including IDLE, PREPARING and STOPPING, toggles isPlaying.
    CastPhase.COMPLETED, CastPhase.FAILED -> CastUiAction.Replay
    else -> CastUiAction.SetPlaying(!state.isPlaying)
}

/**
 * The when is exhaustive, so a new CastPhase fails to compile until it gets a label here.
 */
private fun phaseTitleRes(phase: CastPhase): Int = when (phase) {
    CastPhase.IDLE -> R.string.cast_status_idle
    CastPhase.PREPARING -> R.string.cast_status_preparing
    CastPhase.PLAYING -> R.string.cast_status_playing_title
    CastPhase.PAUSED -> R.string.cast_status_paused_title
    CastPhase.STOPPING -> R.string.cast_status_stopping
    CastPhase.COMPLETED -> R.string.cast_status_completed
    CastPhase.FAILED -> R.string.cast_status_failed
}

/**
 * Minutes and seconds, with hours in front once the time reaches one hour: 65_000 gives "01:05".
 */
internal fun formatCastTime(millis: Long): String {
    // Negative input clamps to 0. Integer division drops partial seconds, so 1_999 ms shows
    // "00:01".
    val totalSeconds = (millis / 1000).coerceAtLeast(0)
    // For example, 3_725_000 ms is 3725 s, which gives 1 h, 2 min, 5 s → "1:02:05". Hours are not
    // zero-padded.
    val hours = totalSeconds / 3600
    val minutes = totalSeconds % 3600 / 60
    val seconds = totalSeconds % 60
    // Locale.US keeps the digits ASCII whatever the device locale is.
    return if (hours > 0) String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
    else String.format(Locale.US, "%02d:%02d", minutes, seconds)
}

/**
 * Fixed sheet colours, independent of the app theme.
 */
private val SHEET_BACKGROUND = Color(0xFFF7F8FB)
private val TITLE_COLOR = Color(0xFF1A1A1A)
private val STATUS_COLOR = Color(0xFF8A8F9A)
private val CURRENT_COLOR = Color(0xFF347DFD)
private val STOP_BACKGROUND = Color(0xFFE8EEF8)
private val STOP_TEXT = Color(0xFF1A1A1A)
