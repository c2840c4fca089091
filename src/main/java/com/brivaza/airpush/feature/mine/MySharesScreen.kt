/*
 * Shows the user's device shares as a screen with a title, then one of three states: a spinner, an
 * empty message or a scrolling list, with a back button layered over the top-left corner. Data
 * only flows in through uiState and intents only flow out through onAction, so the screen keeps no
 * state of its own. On first composition it asks for a refresh. Each row can send a revoke
 * carrying that row's shareId.
 */
package com.brivaza.airpush.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.brivaza.airpush.core.designsystem.AirPushColors
import com.brivaza.airpush.core.designsystem.AirPushLayoutFrame
import com.brivaza.airpush.core.designsystem.AirPushLayoutMetrics
import com.brivaza.airpush.core.designsystem.AirPushSecondaryBackNavigation
import com.brivaza.airpush.core.designsystem.airPushSecondaryPageBackground
import com.brivaza.airpush.core.model.DeviceShare

// ── Shadow specs ──
private val SHARE_ITEM_SHAPE = RoundedCornerShape(10.dp)

/**
 * Drop shadow paired with SHARE_ITEM_SHAPE on every row: a low-alpha tint pushed 4dp downward, so
 * rows appear slightly lifted.
 */
private val SHARE_ITEM_SHADOW = Shadow(
    radius = 11.2.dp,
    color = Color(0x1AC8CDD8),
    spread = 2.dp,
    offset = DpOffset(0.dp, 4.dp),
)

@Composable
fun MySharesScreen(
    uiState: ShareUiState,
    onAction: (ShareUiAction) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    // Keyed on Unit, so the refresh is sent once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        onAction(ShareUiAction.RefreshShares)
    }

    // The frame supplies metrics used for all sizing. The list is capped at 58% of the width in
    // landscape and 89.33% in portrait, so on a 400dp-wide portrait frame it is about 357dp wide.
    AirPushLayoutFrame(
        modifier = modifier.airPushSecondaryPageBackground(),
    ) { metrics ->
        val maxContentFraction = if (metrics.isLandscape) 0.58f else 0.8933f

        // The column and the back button share the same TopStart origin. The back button is
        // declared last, so it draws on top of the content.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Top spacing below the status bar is smaller in landscape (22) than in portrait (54),
            // before scaling.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(top = metrics.scaledDp(if (metrics.isLandscape) 22f else 54f)),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Title
                Text(
                    text = stringResource(R.string.mine_my_shares),
                    color = AirPushColors.textPrimary,
                    fontSize = metrics.scaledSp(24f),
                    fontWeight = FontWeight.Bold,
                )

                // The gap under the title also shrinks in landscape, from 24 to 14.
                Spacer(modifier = Modifier.height(metrics.scaledDp(if (metrics.isLandscape) 14f else 24f)))

                // The spinner shows only while loading with nothing cached. A refresh with
                // existing shares keeps the list visible with revoke disabled. Checking isEmpty
                // first would show the empty message during the first load.
                if (uiState.isLoading && uiState.shares.isEmpty()) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(metrics.scaledDp(28f)),
                        color = AirPushColors.primary,
                        strokeWidth = 2.dp,
                    )
                } else if (uiState.shares.isEmpty()) {
                    // Reached only when loading has finished and the list is still empty.
                    Text(
                        text = stringResource(R.string.share_list_empty),
                        color = AirPushColors.textSecondary,
                        fontSize = metrics.scaledSp(14f),
                    )
                } else {
                    // Rows are spaced 10 scaled units apart, and the list is centered by the
                    // column's horizontal alignment.
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth(maxContentFraction),
                        verticalArrangement = Arrangement.spacedBy(metrics.scaledDp(10f)),
                    ) {
                        // Keying by shareId keeps item identity stable when a revoke removes a
                        // row. Compose lazy lists require unique keys, so duplicate shareIds would
                        // throw.
                        items(
                            items = uiState.shares,
                            key = { share -> share.shareId },
                        ) { share ->
                            ShareListItem(
                                metrics = metrics,
                                share = share,
                                enabled = !uiState.isLoading,
                                onRevoke = {
                                    onAction(ShareUiAction.RevokeShare(share.shareId))
                                },
                            )
                        }
                    }
                }
            }

            // statusBarsPadding keeps the button below the status bar, in line with the content
            // column.
            AirPushSecondaryBackNavigation(
                onBack = onBack,
                contentDescription = stringResource(R.string.profile_back),
                iconTint = Color.Unspecified,
                modifier = Modifier.statusBarsPadding(),
            )
        }
    }
}

/**
 * One share row: the name and role on the left, and an optional revoke action on the right.
 */
@Composable
private fun ShareListItem(
    metrics: AirPushLayoutMetrics,
    share: DeviceShare,
    enabled: Boolean,
    onRevoke: () -> Unit,
) {
    // Modifier order matters here. The shadow is drawn before the clip so it is not cut off, and
    // the clip comes before the white background so the fill gets rounded corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .dropShadow(SHARE_ITEM_SHAPE, SHARE_ITEM_SHADOW)
            .clip(SHARE_ITEM_SHAPE)
            .background(Color(0xFFFFFFFF))
            .padding(
                horizontal = metrics.scaledDp(16f),
                vertical = metrics.scaledDp(14f),
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) lets the text take all the leftover width, so a long name ellipsizes instead
        // of pushing the revoke action off the row.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
        ) {
            // A blank displayName (empty or whitespace only) falls back to deviceId.
            Text(
                text = share.displayName.ifBlank { share.deviceId },
                color = AirPushColors.textPrimary,
                fontSize = metrics.scaledSp(14f),
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(modifier = Modifier.height(metrics.scaledDp(4f)))
            // The role label is owner when the share is the user's own and member otherwise.
            Text(
                text = stringResource(
                    if (share.isSelf) R.string.share_role_owner else R.string.share_role_member,
                ),
                color = AirPushColors.textSecondary,
                fontSize = metrics.scaledSp(12f),
            )
        }

        // The action appears only for shares the user can manage. Clipping before clickable rounds
        // the press ripple, and padding after clickable makes the padded area part of the touch
        // target.
        if (share.canManage) {
            // Clicks are disabled while uiState.isLoading is true, so another revoke cannot be
            // tapped until the current mutation clears.
            Text(
                text = stringResource(R.string.share_revoke),
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(enabled = enabled, onClick = onRevoke)
                    .padding(
                        horizontal = metrics.scaledDp(10f),
                        vertical = metrics.scaledDp(6f),
                    ),
                color = Color(0xFFFF6B70),
                fontSize = metrics.scaledSp(13f),
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
