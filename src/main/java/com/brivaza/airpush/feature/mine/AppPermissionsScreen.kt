/*
 * Draws a page that lists app permissions under a fixed top bar with a back control and a title,
 * followed by a note. AppPermissionsScreen lays the page out inside AirPushLayoutFrame and gives
 * each item, the shared canOpenSettings flag and a click lambda for that item to AppPermissionRow.
 * A row responds to taps only when its item has a setting, and canOpenSettings can still disable
 * it; a tap passes that setting to onOpenSystemSettings. Every size and font size goes through
 * metrics.scaledDp or scaledSp, so the layout follows the frame's scaling.
 */
package com.brivaza.airpush.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.DpOffset

import com.brivaza.airpush.core.designsystem.AirPushColors
import com.brivaza.airpush.core.designsystem.AirPushLayoutFrame
import com.brivaza.airpush.core.designsystem.AirPushLayoutMetrics
import com.brivaza.airpush.core.designsystem.AirPushSecondaryBackNavigation
import com.brivaza.airpush.core.designsystem.AirPushSecondaryPageStyle

/**
 * The caller owns items and canOpenSettings, and the screen keeps no state apart from its scroll
 * position, so changed permissions show only when a new list is passed in.
 */
@Composable
fun AppPermissionsScreen(
    items: List<AppPermissionUiItem>,
    canOpenSettings: Boolean,
    onBack: () -> Unit,
    onOpenSystemSettings: (AppPermissionSetting) -> Unit,
    modifier: Modifier = Modifier
) {
    // The page background sits on the frame's own modifier, while the status and navigation bar
    // paddings are applied further in, so the background also fills the inset areas.
    AirPushLayoutFrame(modifier = modifier.background(AirPushColors.pageBackground)) { metrics ->
        // Narrower content column in landscape.
        val contentFraction = if (metrics.isLandscape) {
            // This is a fraction of the scroll column's width. On a 375dp-wide portrait frame it
            // gives 0.8933 × 375 ≈ 335dp of content width.
            0.58f
        } else {
            0.8933f
        }
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // statusBarsPadding comes before height, so TOP_BAR_HEIGHT is added below the status
            // bar inset instead of being taken up by it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .height(AirPushSecondaryPageStyle.TOP_BAR_HEIGHT),
                contentAlignment = Alignment.TopStart
            ) {
                // The arguments are positional, so their order must match the parameter order of
                // AirPushSecondaryBackNavigation.
                AirPushSecondaryBackNavigation(
                    onBack,
                    stringResource(R.string.profile_back),
                    Color.Unspecified,
                    Modifier.align(Alignment.TopStart)
                )
                // The title is centred on the full width of the bar, not on the space beside the
                // back control.
                Text(
                    text = stringResource(R.string.privacy_center_app_permissions),
                    modifier = Modifier.align(Alignment.Center),
                    color = AirPushColors.textPrimary,
                    fontSize = metrics.scaledSp(17f),
                    fontWeight = FontWeight.SemiBold
                )
            }
            HorizontalDivider(
                thickness = 1.dp,
                color = Color(0xFFE8E9EC)
            )
            // weight(1f) gives this column all the height below the bar and the divider, so the
            // header stays put while only this part scrolls. The navigation bar inset is applied
            // outside the scroll, and the top padding inside it, so that gap scrolls away with the
            // rows.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(top = metrics.scaledDp(16f)),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The parent's CenterHorizontally alignment centres this narrower column.
                Column(
                    modifier = Modifier.fillMaxWidth(contentFraction),
                    verticalArrangement = Arrangement.Top
                ) {
                    // Keying remember on item and the callback reuses the same lambda instance
                    // across recompositions until either one changes.
                    items.forEachIndexed { index, item ->
                        val onClick = remember(item, onOpenSystemSettings) {
                            {
                                val setting = item.setting
                                // The setting is read at click time. Rows without a setting get no
                                // clickable, so this check is a second guard.
                                if (setting != null) {
                                    onOpenSystemSettings(setting)
                                }
                            }
                        }
                        AppPermissionRow(
                            metrics = metrics,
                            item = item,
                            canOpenSettings = canOpenSettings,
                            onClick = onClick
                        )
                        // Gaps go only between rows. With three items, indices 0 and 1 are
                        // followed by 8dp and index 2 is not. An empty list draws no rows, only
                        // the spacer and the note.
                        if (index < items.lastIndex) {
                            Spacer(modifier = Modifier.height(metrics.scaledDp(8f)))
                        }
                    }
                    Spacer(modifier = Modifier.height(metrics.scaledDp(16f)))
                    Text(
                        text = stringResource(R.string.privacy_perm_management_note),
                        modifier = Modifier.fillMaxWidth(),
                        color = AirPushColors.textSecondary,
                        fontSize = metrics.scaledSp(12f)
                    )
                }
                // This bottom gap sits outside the content column but still inside the scroll, so
                // it is reachable at the end of the list.
                Spacer(modifier = Modifier.height(metrics.scaledDp(24f)))
            }
        }
    }
}

/**
 * Builds one white rounded card: a title and description block, a status label, and a chevron when
 * the item has a setting.
 */
@Composable
private fun AppPermissionRow(
    metrics: AirPushLayoutMetrics,
    item: AppPermissionUiItem,
    canOpenSettings: Boolean,
    onClick: () -> Unit
) {
    // dropShadow comes before clip, so the shadow is drawn outside the rounded shape. clip comes
    // before background and clickable, so the fill and the ripple follow the corners. padding
    // comes last, so the tap area covers the whole card.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .dropShadow(
                shape = PERMISSION_ROW_SHAPE,
                shadow = PERMISSION_ROW_SHADOW
            )
            .clip(PERMISSION_ROW_SHAPE)
            .background(Color.White)
            .then(
                if (item.setting != null) {
                    Modifier.clickable(
                        enabled = canOpenSettings,
                        onClick = onClick
                    )
                } else {
                    Modifier
                }
            )
            .padding(
                horizontal = metrics.scaledDp(16f),
                vertical = metrics.scaledDp(14f)
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // weight(1f) gives the text all the width left over after the status label and chevron.
        // Long titles then wrap to two lines and end in an ellipsis instead of pushing the status
        // off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.title,
                color = AirPushColors.textPrimary,
                fontSize = metrics.scaledSp(14f),
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(metrics.scaledDp(4f)))
            Text(
                text = item.description,
                color = AirPushColors.textSecondary,
                fontSize = metrics.scaledSp(12f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(modifier = Modifier.width(metrics.scaledDp(10f)))
        Text(
            text = stringResource(
                when (item.status) {
                AppPermissionStatus.ALLOWED -> R.string.privacy_perm_status_granted
                AppPermissionStatus.DENIED -> R.string.privacy_perm_status_denied
                AppPermissionStatus.PARTIAL -> R.string.privacy_perm_status_partial
                AppPermissionStatus.PRECISE -> R.string.privacy_perm_status_precise
                AppPermissionStatus.APPROXIMATE -> R.string.privacy_perm_status_approximate
                AppPermissionStatus.PER_USE -> R.string.privacy_perm_status_per_use
                AppPermissionStatus.ENABLED -> R.string.privacy_perm_status_enabled
                AppPermissionStatus.DISABLED -> R.string.privacy_perm_status_disabled
                AppPermissionStatus.UNAVAILABLE -> R.string.privacy_perm_status_unavailable
            }),
            color = AirPushColors.textSecondary,
            fontSize = metrics.scaledSp(12f)
        )
        // The chevron follows the same setting check as the clickable, so it also shows when
        // canOpenSettings is false and taps are disabled.
        if (item.setting != null) {
            Spacer(modifier = Modifier.width(metrics.scaledDp(8f)))
            Image(
                painter = painterResource(R.drawable.airpush_chevron_right),
                contentDescription = null,
                modifier = Modifier.size(
                    width = metrics.scaledDp(5f),
                    height = metrics.scaledDp(10f)
                )
            )
        }
    }
}

/**
 * The shadow and the clip share this one shape, so their outlines line up.
 */
private val PERMISSION_ROW_SHAPE = RoundedCornerShape(10.dp)

/**
 * The 4dp y offset moves the shadow below the card, and the 2dp spread widens it past the card's
 * edges before the blur radius applies.
 */
private val PERMISSION_ROW_SHADOW = Shadow(
    radius = 11.2.dp,
    color = Color(0x1AC8CDD8),
    spread = 2.dp,
    offset = DpOffset(x = 0.dp, y = 4.dp)
)
