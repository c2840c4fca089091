/*
 * Shows a modal bottom sheet that lists four cast destinations and reports which one the user
 * taps. PhoneCastBottomSheet turns the FeatureSheet ratios into Dp sizes through
 * AirPushLayoutMetrics, which it builds from the screen size and font scale. It then passes those
 * sizes to PhoneCastSheetRow, which draws one tappable row for each entry in sheetItems. The sheet
 * keeps no selection state: a tap only calls onDestinationSelected, and dismissal only calls
 * onDismiss, so closing the sheet is left to the caller.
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
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brivaza.airpush.core.designsystem.AirPushColors
import com.brivaza.airpush.core.designsystem.AirPushDesignSpec
import com.brivaza.airpush.core.designsystem.AirPushLayoutMetrics

/**
 * Rows are drawn in this list's order, top to bottom. Each entry's labelRes is used both as the
 * row text and as the icon's content description. The Column holding the rows has a height fixed
 * by HEIGHT_RATIO, so adding entries does not make the sheet taller.
 */
private val sheetItems = listOf(
    PhoneCastSheetItem(
        destination = PhoneCastSheetDestination.VIDEO,
        iconRes = R.drawable.airpush_cast_video,
        labelRes = R.string.cast_sheet_video,
    ),
    PhoneCastSheetItem(
        destination = PhoneCastSheetDestination.MUSIC,
        iconRes = R.drawable.airpush_cast_music,
        labelRes = R.string.cast_sheet_music,
    ),
    PhoneCastSheetItem(
        destination = PhoneCastSheetDestination.IMAGE,
        iconRes = R.drawable.airpush_cast_image,
        labelRes = R.string.cast_sheet_image,
    ),
    PhoneCastSheetItem(
        destination = PhoneCastSheetDestination.ONLINE_LINK,
        iconRes = R.drawable.airpush_cast_online,
        labelRes = R.string.cast_sheet_online,
    ),
)

/**
 * These two fills are private to this file, so the sheet and its rows do not follow the shared
 * AirPushColors palette used for the text.
 */
private val SheetBackground = Color(0xFFF7F8FB)
private val ItemBackground = Color(0xFFE8EEF8)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhoneCastBottomSheet(
    onDismiss: () -> Unit,
    onDestinationSelected: (PhoneCastSheetDestination) -> Unit,
) {
    // skipPartiallyExpanded = true makes the sheet open straight to its expanded state, with no
    // half-height stop in between.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Only the top corners are rounded, and the default drag handle is removed. Tapping the scrim
    // or pressing back still reaches onDismissRequest.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(
            topStart = AirPushDesignSpec.FeatureSheet.CORNER_DP.dp,
            topEnd = AirPushDesignSpec.FeatureSheet.CORNER_DP.dp,
        ),
        containerColor = SheetBackground,
        scrimColor = Color.Black.copy(alpha = 0.45f),
        dragHandle = null,
    ) {
        val configuration = LocalConfiguration.current
        // The metrics come from the configuration's screen width and height, not from the sheet's
        // own measured bounds. Every ratio below is therefore a fraction of the screen size.
        val layoutMetrics = AirPushLayoutMetrics.calculate(
            safeWidth = configuration.screenWidthDp.dp,
            safeHeight = configuration.screenHeightDp.dp,
            fontScale = LocalDensity.current.fontScale,
        )
        val sheetSpec = AirPushDesignSpec.FeatureSheet
        // Width ratios scale with screen width and height ratios with screen height. Icon size
        // follows the width, while row height and gaps follow the height, so their proportions
        // shift between screen shapes.
        val height = layoutMetrics.height(sheetSpec.HEIGHT_RATIO)
        val horizontalPadding = layoutMetrics.width(sheetSpec.HORIZONTAL_PADDING_RATIO)
        val titleSpacing = layoutMetrics.height(sheetSpec.TITLE_TOP_RATIO)
        val itemHeight = layoutMetrics.height(sheetSpec.ITEM_HEIGHT_RATIO)
        val itemSpacing = layoutMetrics.height(sheetSpec.ITEM_GAP_RATIO)
        val iconSize = layoutMetrics.width(sheetSpec.ITEM_ICON_RATIO)
        val chevronWidth = layoutMetrics.width(sheetSpec.CHEVRON_WIDTH_RATIO)
        val chevronHeight = layoutMetrics.height(sheetSpec.CHEVRON_HEIGHT_RATIO)

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .padding(horizontal = horizontalPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The same titleSpacing sits above and below the title, so the title has equal gaps on
            // both sides.
            Spacer(modifier = Modifier.height(titleSpacing))
            Text(
                text = stringResource(R.string.cast_sheet_title),
                modifier = Modifier.fillMaxWidth(),
                color = AirPushColors.textPrimary,
                fontSize = layoutMetrics.scaledSp(sheetSpec.TITLE_TEXT_SIZE),
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(titleSpacing))

            sheetItems.forEachIndexed { index, item ->
                PhoneCastSheetRow(
                    item = item,
                    metrics = layoutMetrics,
                    itemHeight = itemHeight,
                    iconSize = iconSize,
                    chevronWidth = chevronWidth,
                    chevronHeight = chevronHeight,
                    onClick = { onDestinationSelected(item.destination) },
                )
                // A gap goes only between rows, so four items get three gaps and there is no
                // trailing space after the last row.
                if (index != sheetItems.lastIndex) {
                    Spacer(modifier = Modifier.height(itemSpacing))
                }
            }
        }
    }
}

/**
 * Draws one destination row from sizes the parent has already computed. Only the row's own padding
 * and gap are derived here, directly from metrics.
 */
@Composable
private fun PhoneCastSheetRow(
    item: PhoneCastSheetItem,
    metrics: AirPushLayoutMetrics,
    itemHeight: Dp,
    iconSize: Dp,
    chevronWidth: Dp,
    chevronHeight: Dp,
    onClick: () -> Unit,
) {
    val rowSpec = AirPushDesignSpec.FeatureSheet
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(itemHeight)
            .clip(RoundedCornerShape(rowSpec.ITEM_CORNER_DP.dp))
            .background(ItemBackground)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = metrics.width(0.032f)),
        horizontalArrangement = Arrangement.spacedBy(metrics.width(0.032f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(item.iconRes),
            contentDescription = stringResource(item.labelRes),
            modifier = Modifier.size(iconSize),
        )
        Text(
            text = stringResource(item.labelRes),
            modifier = Modifier.weight(1f),
            color = AirPushColors.textPrimary,
            fontSize = metrics.scaledSp(rowSpec.ITEM_TEXT_SIZE),
            fontWeight = FontWeight.Medium,
        )
        Image(
            painter = painterResource(R.drawable.airpush_cast_chevron),
            contentDescription = null,
            modifier = Modifier
                .width(chevronWidth)
                .height(chevronHeight),
        )
    }
}
