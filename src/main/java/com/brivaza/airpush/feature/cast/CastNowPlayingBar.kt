/*
 * Draws a one-line cast "now playing" bar from a CastUiState and reports taps as CastUiAction
 * values through onAction, so it never changes playback state itself. The whole bar and the list
 * button both send OpenPlaybackSheet. The play/pause button sends SetPlaying with the opposite of
 * the current isPlaying. The media kind picks a music or video icon, and the cast phase picks the
 * status text.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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

/**
 * Each colour is a fully opaque ARGB value, because its alpha byte is FF.
 */
private val BAR_BACKGROUND = Color(0xFFFFFFFF)
private val TITLE_COLOR = Color(0xFF1A1A1A)
private val STATUS_COLOR = Color(0xFF8A8F9A)
/**
 * Only the top corners are rounded, so the bottom edge stays square.
 */
private val BAR_SHAPE = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)

@Composable
fun CastNowPlayingBar(
    uiState: CastUiState,
    onAction: (CastUiAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // When the bar is hidden, the function returns before any layout is emitted, so the bar takes
    // up no space.
    if (!uiState.isNowPlayingVisible) return

    val snapshot = uiState.snapshot
    // Any kind other than audio or music, including an empty string, gets the video icon.
    val isAudio = isAudioKind(uiState.mediaKind)

    // The clip comes before the background, so the white fill follows the rounded top corners. A
    // null indication means taps show no ripple.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(47.dp)
            .clip(BAR_SHAPE)
            .background(BAR_BACKGROUND)
            .clickable(
                indication = null,
                interactionSource = remember { MutableInteractionSource() },
                onClick = { onAction(CastUiAction.OpenPlaybackSheet) },
            )
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This icon is decorative, so it has a null content description and screen readers skip
        // it.
        Image(
            painterResource(
                if (isAudio) R.drawable.airpush_cast_now_music
                else R.drawable.airpush_cast_now_video,
            ),
            contentDescription = null,
            modifier = Modifier.size(36.dp),
        )

        Spacer(Modifier.width(10.dp))

        // A weight of 1f gives this column whatever width the icons and spacers leave, so a long
        // title is cut off instead of pushing the buttons away.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
        ) {
            // A null, empty or whitespace-only title falls back to the untitled string.
            Text(
                text = snapshot.title?.takeIf { it.isNotBlank() }
                    ?: stringResource(R.string.cast_now_playing_untitled),
                color = TITLE_COLOR,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = statusLabel(snapshot.phase),
                color = STATUS_COLOR,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // The icon shows the action the tap will take: pause while playing and play while paused.
        // The inner clickable takes its own taps, so pressing here toggles playback instead of
        // opening the sheet. For example, isPlaying true sends SetPlaying(false).
        Image(
            painterResource(
                if (uiState.isPlaying) R.drawable.airpush_cast_ctrl_pause
                else R.drawable.airpush_cast_ctrl_play,
            ),
            contentDescription =
                if (uiState.isPlaying) stringResource(R.string.cast_pause)
                else stringResource(R.string.cast_play),
            modifier = Modifier
                .size(32.dp)
                .clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() },
                    onClick = { onAction(CastUiAction.SetPlaying(!uiState.isPlaying)) },
                ),
        )

        Spacer(Modifier.width(8.dp))

        // This button sends the same action as tapping the bar itself.
        Image(
            painterResource(R.drawable.airpush_cast_ctrl_list),
            contentDescription = stringResource(R.string.cast_playback_list),
            modifier = Modifier
                .size(32.dp)
                .clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() },
                    onClick = { onAction(CastUiAction.OpenPlaybackSheet) },
                ),
        )
    }
}

@Composable
private fun statusLabel(phase: CastPhase): String = when (phase) {
    CastPhase.PREPARING -> stringResource(R.string.cast_status_preparing)
    CastPhase.PLAYING -> stringResource(R.string.cast_status_playing)
    CastPhase.PAUSED -> stringResource(R.string.cast_status_paused)
    CastPhase.STOPPING -> stringResource(R.string.cast_status_stopping)
    else -> stringResource(R.string.cast_status_playing)
}

/**
 * The match ignores case, so "Audio" and "MUSIC" return true, while "video" and "" return false.
 */
fun isAudioKind(mediaKind: String): Boolean =
    mediaKind.equals("audio", true) || mediaKind.equals("music", true)
