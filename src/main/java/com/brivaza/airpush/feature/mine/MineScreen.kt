/*
 * Renders the account screen as a header, an account card and titled groups of tappable menu rows,
 * all placed inside AirPushLayoutFrame. Positions and sizes come from ratios passed to the frame's
 * metrics and from the portrait or landscape AirPushDesignSpec.Mine entry. The screen keeps no
 * state of its own: it reads the given MineUiState and reports every tap upward as
 * MineUiAction.Open with a MineDestination. MineScreen places AccountCard and MineMenu. MineMenu
 * picks a one- or two-column arrangement and hands fixed item lists to MineMenuGroup, which draws
 * one MineMenuRow per item.
 */
package com.brivaza.airpush.feature.mine

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.brivaza.airpush.core.designsystem.AirPushColors
import com.brivaza.airpush.core.designsystem.AirPushDesignSpec
import com.brivaza.airpush.core.designsystem.AirPushHeader
import com.brivaza.airpush.core.designsystem.AirPushLayoutFrame
import com.brivaza.airpush.core.designsystem.AirPushLayoutMetrics

private const val SHOW_SHARE_CLOUD_ENTRIES = false
/**
 * Shape, fill and shadow shared by every menu group card, so all groups look alike.
 */
private val MINE_MENU_SHAPE = RoundedCornerShape(16.dp)
private val MINE_MENU_BACKGROUND = Color(0xFFFEFEFE)
private val MINE_MENU_SHADOW = Shadow(
    radius = 11.2.dp,
    color = Color(0x1AC8CDD8),
    spread = 2.dp,
    offset = DpOffset(x = 0.dp, y = 4.dp),
)
/**
 * Row and icon sizes are ratios passed to metrics.width or metrics.height, not fixed dp, so they
 * scale with the frame. A row with a subtitle uses the taller 0.0690 ratio instead of 0.0509.
 */
private const val MINE_ROW_HEIGHT_RATIO = 0.0509f
private const val MINE_SUBTITLE_ROW_HEIGHT_RATIO = 0.0690f
private const val MINE_ROW_HORIZONTAL_PADDING_RATIO = 0.0320f
private const val MINE_ICON_WIDTH_RATIO = 0.0453f
private const val MINE_ICON_HEIGHT_RATIO = 0.0206f
private const val MINE_ICON_TEXT_GAP_RATIO = 0.0320f
private const val MINE_ARROW_WIDTH_RATIO = 0.0133f
private const val MINE_ARROW_HEIGHT_RATIO = 0.0121f
/**
 * Equals row padding 0.0320 plus icon width 0.0453 plus gap 0.0320, which is 0.1093. A divider
 * therefore starts where the title text begins rather than under the icon.
 */
private const val MINE_DIVIDER_START_RATIO = 0.1093f
private val ACCOUNT_CARD_SHAPE = RoundedCornerShape(16.dp)
private val ACCOUNT_CARD_BACKGROUND = Brush.verticalGradient(
    colors = listOf(
        Color(0xFFE8EFFD),
        Color(0xFFFEFDFD),
    ),
)
private val ACCOUNT_CARD_SHADOW = Shadow(
    radius = 11.2.dp,
    color = Color(0x26C8CDD8),
    spread = 2.dp,
    offset = DpOffset(x = 0.dp, y = 4.dp),
)
private val SHARE_MENU_ITEMS = listOf(
    MineMenuItem(R.drawable.airpush_device_share, R.string.mine_device_share, null, MineDestination.DEVICE_SHARE),
    MineMenuItem(R.drawable.airpush_my_shares, R.string.mine_my_shares, null, MineDestination.MY_SHARES),
)
private val CLOUD_MENU_ITEMS = listOf(
    MineMenuItem(R.drawable.airpush_cloud, R.string.mine_cloud, null, MineDestination.CLOUD),
    MineMenuItem(R.drawable.airpush_more, R.string.fleet_title, null, MineDestination.FLEET),
)

/**
 * Each list becomes one rounded card. A null third argument means the row has no subtitle and gets
 * the shorter row height.
 */
private val PRIVACY_MENU_ITEMS = listOf(
    MineMenuItem(R.drawable.airpush_privacy, R.string.mine_privacy, null, MineDestination.PRIVACY),
)

private val VERSION_MENU_ITEMS = listOf(
    MineMenuItem(R.drawable.airpush_version_update, R.string.mine_version_update, null, MineDestination.VERSION_UPDATE),
)

private val FEEDBACK_MENU_ITEMS = listOf(
    MineMenuItem(R.drawable.airpush_feedback, R.string.mine_feedback, null, MineDestination.FEEDBACK),
)

/**
 * Only this item has a subtitle resource, so it is the one row drawn at the taller height with a
 * second text line.
 */
private val MORE_MENU_ITEMS = listOf(
    MineMenuItem(R.drawable.airpush_more, R.string.mine_more, R.string.mine_more_subtitle, MineDestination.MORE),
)

@Composable
fun MineScreen(
    uiState: MineUiState,
    onAction: (MineUiAction) -> Unit,
    modifier: Modifier,
) {
    // The frame supplies the metrics that every ratio below is resolved against. Its background
    // covers the whole page behind the cards.
    AirPushLayoutFrame(
        modifier = modifier.background(AirPushColors.pageBackground),
    ) { metrics ->
        val layoutSpec = if (metrics.isLandscape) {
            // The spec supplies the header height and the vertical start and height ratios for the
            // card and the menu, so both orientations share one layout code path.
            AirPushDesignSpec.Mine.LANDSCAPE
        } else {
            AirPushDesignSpec.Mine.PORTRAIT
        }
        // Children are positioned by explicit offsets, not stacked, so any overlap is decided only
        // by the spec ratios. Later children are drawn above the header.
        Box(modifier = Modifier.fillMaxSize()) {
            AirPushHeader(
                metrics = metrics,
                title = stringResource(R.string.mine_title),
                isCentered = false,
                heightRatio = layoutSpec.headerBottomRatio,
            )
            // The click target depends on isLoggedIn, while the shown name depends on
            // accountDisplayName, so the two are chosen independently.
            AccountCard(
                metrics = metrics,
                uiState = uiState,
                onClick = {
                    onAction(
                        MineUiAction.Open(
                            if (uiState.isLoggedIn) MineDestination.PROFILE else MineDestination.LOGIN,
                        ),
                    )
                },
                modifier = Modifier
                    .offset(metrics.x(0.0533f), metrics.y(layoutSpec.cardStartRatio))
                    .size(metrics.width(0.8933f), metrics.height(layoutSpec.cardHeightRatio)),
            )
            MineMenu(
                metrics = metrics,
                onAction = onAction,
                modifier = Modifier
                    .offset(metrics.x(0.0550f), metrics.y(layoutSpec.contentStartRatio))
                    .size(metrics.width(0.8900f), metrics.height(layoutSpec.contentHeightRatio)),
            )
        }
    }
}

@Composable
private fun AccountCard(
    metrics: AirPushLayoutMetrics,
    uiState: MineUiState,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // Order matters here. The shadow comes before clip so it is drawn outside the rounded bounds.
    // Clip comes before clickable so the ripple follows the corners. Padding comes last so the
    // whole card, including its padding, responds to taps.
    Row(
        modifier = modifier
            .dropShadow(ACCOUNT_CARD_SHAPE, ACCOUNT_CARD_SHADOW)
            .clip(ACCOUNT_CARD_SHAPE)
            .clickable(onClick = onClick)
            .background(ACCOUNT_CARD_BACKGROUND)
            .padding(horizontal = metrics.scaledDp(24f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AccountAvatar(
            avatarUrl = uiState.accountAvatarUrl,
            modifier = Modifier.size(metrics.scaledDp(66f)),
        )
        Spacer(modifier = Modifier.width(metrics.scaledDp(24f)))
        // A null display name falls back to the login prompt string. The weight lets the name take
        // the remaining width, which keeps the chevron at the end.
        Text(
            text = uiState.accountDisplayName ?: stringResource(R.string.mine_login),
            modifier = Modifier.weight(1f),
            color = AirPushColors.textPrimary,
            fontSize = metrics.scaledSp(22f),
            fontWeight = FontWeight.Bold,
        )
        Image(
            painter = painterResource(R.drawable.airpush_chevron_right),
            contentDescription = null,
            modifier = Modifier
                .size(
                    width = metrics.width(MINE_ARROW_WIDTH_RATIO),
                    height = metrics.height(MINE_ARROW_HEIGHT_RATIO),
                ),
        )
    }
}

@Composable
private fun MineMenu(
    metrics: AirPushLayoutMetrics,
    onAction: (MineUiAction) -> Unit,
    modifier: Modifier,
) {
    // Landscape splits the groups into two equal-weight columns, privacy on the left and the other
    // three on the right. Portrait stacks all four in one column in the same order.
    if (metrics.isLandscape) {
        Row(
            modifier = modifier,
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .weight(1f),
            ) {
                MineSectionLabel(metrics, stringResource(R.string.mine_privacy_section))
                MineMenuGroup(metrics, PRIVACY_MENU_ITEMS, onAction, Modifier.fillMaxWidth())
            }
            // Gap between the two landscape columns, as a width ratio.
            Spacer(modifier = Modifier.width(metrics.width(0.035f)))
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .weight(1f),
            ) {
                MineSectionLabel(metrics, stringResource(R.string.mine_version_section))
                MineMenuGroup(metrics, VERSION_MENU_ITEMS, onAction, Modifier.fillMaxWidth())
                MineSectionLabel(metrics, stringResource(R.string.mine_feedback_section))
                MineMenuGroup(metrics, FEEDBACK_MENU_ITEMS, onAction, Modifier.fillMaxWidth())
                MineSectionLabel(metrics, stringResource(R.string.mine_more_section))
                MineMenuGroup(metrics, MORE_MENU_ITEMS, onAction, Modifier.fillMaxWidth())
            }
        }
    } else {
        Column(modifier = modifier) {
            MineSectionLabel(metrics, stringResource(R.string.mine_privacy_section))
            MineMenuGroup(metrics, PRIVACY_MENU_ITEMS, onAction, Modifier.fillMaxWidth())
            MineSectionLabel(metrics, stringResource(R.string.mine_version_section))
            MineMenuGroup(metrics, VERSION_MENU_ITEMS, onAction, Modifier.fillMaxWidth())
            MineSectionLabel(metrics, stringResource(R.string.mine_feedback_section))
            MineMenuGroup(metrics, FEEDBACK_MENU_ITEMS, onAction, Modifier.fillMaxWidth())
            MineSectionLabel(metrics, stringResource(R.string.mine_more_section))
            MineMenuGroup(metrics, MORE_MENU_ITEMS, onAction, Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun MineSectionLabel(
    metrics: AirPushLayoutMetrics,
    label: String,
) {
    // The label height is fixed, 30 scaled in landscape and 34 in portrait, rather than fitted to
    // the text, so the spacing before each card stays the same.
    Text(
        text = label,
        modifier = Modifier.height(metrics.scaledDp(if (metrics.isLandscape) 30f else 34f)),
        color = AirPushColors.textPrimary,
        fontSize = metrics.scaledSp(15f),
        fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun MineMenuGroup(
    metrics: AirPushLayoutMetrics,
    menuItems: List<MineMenuItem>,
    onAction: (MineUiAction) -> Unit,
    modifier: Modifier,
) {
    Column(
        modifier = modifier
            .dropShadow(MINE_MENU_SHAPE, MINE_MENU_SHADOW)
            .clip(MINE_MENU_SHAPE)
            .background(MINE_MENU_BACKGROUND),
    ) {
        // Dividers go only between rows: the last index is skipped, so a one-item list draws none
        // and an empty list draws an empty card.
        menuItems.forEachIndexed { index, item ->
            MineMenuRow(metrics = metrics, menuItem = item, onAction = onAction)
            if (index < menuItems.lastIndex) {
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = metrics.width(MINE_DIVIDER_START_RATIO),
                            end = metrics.width(MINE_ICON_TEXT_GAP_RATIO),
                        )
                        .height(metrics.scaledDp(1f))
                        .background(AirPushColors.divider),
                )
            }
        }
    }
}

@Composable
private fun MineMenuRow(
    metrics: AirPushLayoutMetrics,
    menuItem: MineMenuItem,
    onAction: (MineUiAction) -> Unit,
) {
    // The subtitle is resolved before the Row because its nullness also chooses the row height
    // below.
    val subtitle = menuItem.subtitleRes?.let { stringResource(it) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(metrics.height(if (subtitle == null) MINE_ROW_HEIGHT_RATIO else MINE_SUBTITLE_ROW_HEIGHT_RATIO))
            .clickable { onAction(MineUiAction.Open(menuItem.destination)) }
            .padding(horizontal = metrics.width(MINE_ROW_HORIZONTAL_PADDING_RATIO)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(menuItem.iconRes),
            contentDescription = null,
            modifier = Modifier
                .size(
                    width = metrics.width(MINE_ICON_WIDTH_RATIO),
                    height = metrics.height(MINE_ICON_HEIGHT_RATIO),
                ),
        )
        Spacer(modifier = Modifier.width(metrics.width(MINE_ICON_TEXT_GAP_RATIO)))
        // The weighted column absorbs spare width, so the trailing chevron stays at the end.
        // Single-line ellipsis keeps long text from pushing the row taller than its fixed height.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(menuItem.titleRes),
                color = AirPushColors.textPrimary,
                fontSize = metrics.scaledSp(14f),
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            subtitle?.let {
                Text(
                    text = it,
                    color = AirPushColors.textSecondary,
                    fontSize = metrics.scaledSp(10f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        // Decorative only: the null content description leaves it out of accessibility, so the
        // row's meaning rests on the title text.
        Image(
            painter = painterResource(R.drawable.airpush_chevron_right),
            contentDescription = null,
            modifier = Modifier
                .size(
                    width = metrics.width(MINE_ARROW_WIDTH_RATIO),
                    height = metrics.height(MINE_ARROW_HEIGHT_RATIO),
                ),
        )
    }
}
