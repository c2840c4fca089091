/*
 * Builds the Compose UI that checks for app updates and offers to install them.
 * VersionUpdateScreen starts a check once, then lays out a title, a logo and a card. The card's
 * content depends only on the phase in AppUpdateUiState, which the caller owns and updates through
 * the callbacks. NewVersionBottomSheet is a separate modal that shows release notes and routes
 * "update now", "later" and dismissal back to the caller. The only state kept here is the scroll
 * state and the sheet state.
 */
package com.brivaza.airpush.feature.mine

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivaza.airpush.core.designsystem.AirPushColors
import com.brivaza.airpush.core.designsystem.AirPushLayoutFrame
import com.brivaza.airpush.core.designsystem.AirPushLayoutMetrics
import com.brivaza.airpush.core.designsystem.AirPushSecondaryBackNavigation
import com.brivaza.airpush.core.designsystem.airPushSecondaryPageBackground

/**
 * One shape serves both dropShadow and clip, so the shadow outline matches the clipped rounded
 * corners.
 */
private val VERSION_CARD_SHAPE = RoundedCornerShape(10.dp)
/**
 * A soft, low-alpha shadow shifted 4dp down, so the card seems lifted and the shadow shows mostly
 * below it.
 */
private val VERSION_CARD_SHADOW = Shadow(
    radius = 11.2.dp,
    color = Color(0x1AC8CDD8),
    spread = 2.dp,
    offset = DpOffset(x = 0.dp, y = 4.dp),
)

/**
 * Shared by VersionStateButton and SheetActionRow, so every pill button on both surfaces has the
 * same 22dp corner radius.
 */
private val VERSION_BUTTON_SHAPE = RoundedCornerShape(22.dp)
private val VERSION_BUTTON_COLOR = Color(0xFF2E76FE)
private val VERSION_BUTTON_TEXT_COLOR = Color(0xFFFFFFFF)
/**
 * The sheet's title, description and note text use this colour, and the card's version label
 * repeats the same literal value.
 */
private val VERSION_SHEET_TITLE_COLOR = Color(0xF2000000)
private val VERSION_SHEET_LATER_COLOR = Color(0x59000000)

/**
 * Full-page version screen. The caller supplies the state and reacts to back, check and update
 * requests, and this composable only renders them.
 */
@Composable
fun VersionUpdateScreen(
    uiState: AppUpdateUiState,
    onBack: () -> Unit,
    onCheckForUpdate: () -> Unit,
    onUpdateNow: () -> Unit,
    modifier: Modifier,
) {
    // Keyed on Unit, the check runs once when the screen enters composition and is not repeated on
    // recomposition. Leaving the screen and coming back runs it again.
    LaunchedEffect(Unit) {
        onCheckForUpdate()
    }

    // Width fraction for the card: 58% of the column width in landscape, about 79.7% in portrait.
    // For example, a 400dp-wide portrait column gives a card of about 318.9dp.
    AirPushLayoutFrame(modifier = modifier.airPushSecondaryPageBackground()) { metrics ->
        val cardFraction = if (metrics.isLandscape) 0.58f else 0.7973f
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Modifier order matters here. The status-bar inset comes before the top padding, so
            // the 54/22 offset is measured below the status bar. navigationBarsPadding comes after
            // verticalScroll, so the inset belongs to the scrolled content and the card can scroll
            // clear of the navigation bar.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(top = metrics.scaledDp(if (metrics.isLandscape) 22f else 54f))
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(R.string.version_update_title),
                    color = AirPushColors.textPrimary,
                    fontSize = metrics.scaledSp(24f),
                    fontWeight = FontWeight.Bold,
                )
                Spacer(
                    modifier = Modifier.height(
                        metrics.scaledDp(if (metrics.isLandscape) 12f else 22f),
                    ),
                )
                // The app-name string doubles as the logo's content description.
                Image(
                    painter = painterResource(R.drawable.airpush_update_logo),
                    contentDescription = stringResource(R.string.version_update_app_name),
                    modifier = Modifier.size(metrics.scaledDp(58f)),
                    contentScale = ContentScale.Fit,
                )
                Spacer(modifier = Modifier.height(metrics.scaledDp(8f)))
                Text(
                    text = stringResource(R.string.version_update_app_name),
                    color = AirPushColors.textPrimary,
                    fontSize = metrics.scaledSp(16f),
                    fontWeight = FontWeight.Medium,
                )
                Spacer(
                    modifier = Modifier.height(
                        metrics.scaledDp(if (metrics.isLandscape) 12f else 22f),
                    ),
                )
                // Retry reuses onCheckForUpdate, so a FAILED card repeats the same check that the
                // LaunchedEffect started.
                VersionUpdateCard(
                    uiState = uiState,
                    metrics = metrics,
                    onRetry = onCheckForUpdate,
                    onUpdateNow = onUpdateNow,
                    modifier = Modifier.fillMaxWidth(cardFraction),
                )
            }
            // Drawn after the Column inside the Box, so the back control sits on top of the
            // scrolling content at the top start. It sits outside the Column, so it applies its
            // own status-bar inset.
            AirPushSecondaryBackNavigation(
                onBack,
                stringResource(R.string.profile_back),
                Color.Unspecified,
                Modifier.statusBarsPadding(),
            )
        }
    }
}

/**
 * Card that turns the current update phase into one control (spinner, button, progress bar or
 * message), with the version label below it.
 */
@Composable
private fun VersionUpdateCard(
    uiState: AppUpdateUiState,
    metrics: AirPushLayoutMetrics,
    onRetry: () -> Unit,
    onUpdateNow: () -> Unit,
    modifier: Modifier,
) {
    val info = uiState.updateInfo
    // Prefers the version of an available update and falls back to the installed version when
    // updateInfo is null. For example, with no update info the label shows currentVersionName.
    val displayVersion = info?.versionName ?: uiState.currentVersionName
    // dropShadow comes before clip, so the shadow is drawn outside the rounded bounds and is not
    // cut off. background comes before padding, so the white fill covers the padded area too.
    Column(
        modifier = modifier
            .dropShadow(VERSION_CARD_SHAPE, VERSION_CARD_SHADOW)
            .clip(VERSION_CARD_SHAPE)
            .background(Color.White)
            .padding(
                horizontal = metrics.scaledDp(18f),
                vertical = metrics.scaledDp(if (metrics.isLandscape) 12f else 20f),
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.airpush_update_art),
            contentDescription = null,
            modifier = Modifier.size(metrics.scaledDp(if (metrics.isLandscape) 112f else 176f)),
            contentScale = ContentScale.Fit,
        )
        Spacer(modifier = Modifier.height(metrics.scaledDp(14f)))
        // Exactly one view is shown for each phase. Only UPDATE_AVAILABLE and FAILED produce a
        // button that responds to taps.
        when (uiState.phase) {
            AppUpdatePhase.CHECKING -> {
                // A spinner stands in for the button while the check is running.
                CircularProgressIndicator(
                    modifier = Modifier.size(metrics.scaledDp(18f)),
                    color = VERSION_BUTTON_COLOR,
                    strokeWidth = metrics.scaledDp(2f),
                )
            }

            AppUpdatePhase.UPDATE_AVAILABLE -> {
                VersionStateButton(
                    text = stringResource(R.string.version_update_now),
                    metrics = metrics,
                    onClick = onUpdateNow,
                    isEnabled = true,
                )
            }

            // The label stays visible but cannot be tapped, and the bar below it shows progress.
            AppUpdatePhase.DOWNLOADING -> {
                VersionStateButton(
                    text = stringResource(R.string.version_update_downloading),
                    metrics = metrics,
                    onClick = {},
                    isEnabled = false,
                )
                Spacer(modifier = Modifier.height(metrics.scaledDp(8f)))
                LinearProgressIndicator(
                    progress = { uiState.downloadPercent / 100f },
                    modifier = Modifier
                        .fillMaxWidth(0.66f)
                        .height(metrics.scaledDp(3f))
                        .clip(RoundedCornerShape(2.dp)),
                    color = VERSION_BUTTON_COLOR,
                    trackColor = Color(0xFFD9D9D9),
                )
            }

            // Disabled buttons keep the same blue fill, because VersionStateButton does not change
            // its look when isEnabled is false.
            AppUpdatePhase.DOWNLOADED -> {
                VersionStateButton(
                    text = stringResource(R.string.version_update_downloaded),
                    metrics = metrics,
                    onClick = {},
                    isEnabled = false,
                )
            }

            AppUpdatePhase.UP_TO_DATE -> {
                VersionStateButton(
                    text = stringResource(R.string.version_update_latest),
                    metrics = metrics,
                    onClick = {},
                    isEnabled = false,
                )
            }

            // This is the only phase that shows plain text instead of a button.
            AppUpdatePhase.UNAVAILABLE -> {
                Text(
                    text = stringResource(R.string.version_update_unavailable),
                    color = AirPushColors.textSecondary,
                    fontSize = metrics.scaledSp(14f),
                    textAlign = TextAlign.Center,
                )
            }

            AppUpdatePhase.FAILED -> {
                VersionStateButton(
                    text = stringResource(R.string.version_update_retry),
                    metrics = metrics,
                    onClick = onRetry,
                    isEnabled = true,
                )
            }
        }

        Spacer(modifier = Modifier.height(metrics.scaledDp(12f)))
        // The version is inserted into a formatted string resource, so wording and order come from
        // localisation.
        Text(
            text = stringResource(R.string.version_update_version, displayVersion),
            color = Color(0xF2000000),
            fontSize = metrics.scaledSp(16f),
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Pill button 58% as wide as the card content. When isEnabled is false, clickable ignores taps and
 * shows no ripple, but the colours stay the same. maxLines = 1 keeps long labels on one line.
 */
@Composable
private fun VersionStateButton(
    text: String,
    metrics: AirPushLayoutMetrics,
    onClick: () -> Unit,
    isEnabled: Boolean,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth(0.58f)
            .height(metrics.scaledDp(38f))
            .clip(VERSION_BUTTON_SHAPE)
            .background(VERSION_BUTTON_COLOR)
            .clickable(enabled = isEnabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = VERSION_BUTTON_TEXT_COLOR,
            fontSize = metrics.scaledSp(20f),
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

/**
 * Modal prompt for a found update, with numbered release notes, an update button and a "later"
 * button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewVersionBottomSheet(
    updateInfo: AppUpdateInfo,
    onUpdateNow: () -> Unit,
    onLater: () -> Unit,
) {
    // Skipping the partial state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Both fallback strings are resolved on every composition but are used only when the update
    // brings no notes.
    val fallbackNotes = listOf(
        stringResource(R.string.version_update_default_note_performance),
        stringResource(R.string.version_update_default_note_fixes),
    )
    // If releaseNotes is empty, the two default notes are shown, numbered 1 and 2.
    val releaseNotes = updateInfo.releaseNotes.ifEmpty { fallbackNotes }

    // Dismissing by scrim tap or swipe calls onLater, the same as pressing the "later" button.
    // With no drag handle and zero content insets, the fixed 28dp padding alone spaces the content
    // from the edges.
    ModalBottomSheet(
        onDismissRequest = onLater,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
        containerColor = Color.White,
        scrimColor = Color(0x99000000),
        dragHandle = null,
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp, vertical = 28.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.version_update_new_version_title),
                color = VERSION_SHEET_TITLE_COLOR,
                fontSize = 24.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.SansSerif,
            )
            Spacer(modifier = Modifier.height(20.dp))
            Text(
                text = stringResource(
                    R.string.version_update_new_version_description,
                    updateInfo.versionName,
                ),
                color = VERSION_SHEET_TITLE_COLOR,
                fontSize = 16.sp,
                fontFamily = FontFamily.SansSerif,
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Each note is numbered from index + 1 and followed by a separator character, so the
            // first note shows "1" plus that character.
            releaseNotes.forEachIndexed { index, note ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = "${index + 1}、",
                        color = VERSION_SHEET_TITLE_COLOR,
                        fontSize = 16.sp,
                    )
                    Text(
                        text = note,
                        color = VERSION_SHEET_TITLE_COLOR,
                        fontSize = 16.sp,
                    )
                }
                Spacer(modifier = Modifier.height(6.dp))
            }
            Spacer(modifier = Modifier.height(28.dp))
            // Unlike the version screen, the sheet uses fixed dp and sp values rather than metrics
            // scaling. fontSize is a plain Float that SheetActionRow converts with .sp.
            SheetActionRow(
                text = stringResource(R.string.version_update_now),
                textColor = Color(0xF2FFFFFF),
                fontSize = 16f,
                backgroundColor = VERSION_BUTTON_COLOR,
                onClick = onUpdateNow,
            )
            // A transparent background makes this look like a text link, but it keeps the full
            // 52dp-tall tap area.
            SheetActionRow(
                text = stringResource(R.string.version_update_later),
                textColor = VERSION_SHEET_LATER_COLOR,
                fontSize = 14f,
                backgroundColor = Color.Transparent,
                onClick = onLater,
            )
        }
    }
}

/**
 * Full-width, 52dp-high pill action for the sheet. Unlike VersionStateButton, it is always
 * clickable.
 */
@Composable
private fun SheetActionRow(
    text: String,
    textColor: Color,
    fontSize: Float,
    backgroundColor: Color,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(VERSION_BUTTON_SHAPE)
            .background(backgroundColor)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = fontSize.sp,
            fontFamily = FontFamily.SansSerif,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
    }
}
