/*
 * Shows a modal bottom sheet that offers four transfer destinations and reports the chosen one to
 * the caller. All sizes come from AirPushLayoutMetrics, built from the current screen width,
 * height and font scale. The sheet walks the fixed sheetItems list and draws each entry through
 * FileTransferSheetRow. Tapping a row only calls onDestinationSelected with that item's
 * destination and does not close the sheet. Scrim taps and swipes go to onDismiss.
 */
package com.brivaza.airpush.feature.transfer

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
 * ModalBottomSheet and rememberModalBottomSheetState are experimental Material3 APIs, so this
 * opt-in is required for the file to compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FileTransferBottomSheet(
    onDismiss: () -> Unit,
    onDestinationSelected: (FileTransferSheetDestination) -> Unit
) {
    // Skipping the partially expanded state makes the sheet open straight to full height, which
    // suits content whose height is fixed by the metrics below.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // With dragHandle set to null there is no default grab bar, so the first spacer is measured
    // from the sheet's top edge. The scrim is black at 45% alpha.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = AirPushDesignSpec.FeatureSheet.CORNER_DP.dp, topEnd = AirPushDesignSpec.FeatureSheet.CORNER_DP.dp),
        containerColor = SHEET_BACKGROUND,
        scrimColor = Color.Black.copy(alpha = 0.45f),
        dragHandle = null
    ) {
        // Metrics are read inside the sheet content, so a rotation or font-scale change recomposes
        // the sheet with new sizes.
        val configuration = LocalConfiguration.current
        val metrics = AirPushLayoutMetrics.calculate(
            configuration.screenWidthDp.dp,
            configuration.screenHeightDp.dp,
            LocalDensity.current.fontScale
        )
        // Height is a fraction of screen height and padding a fraction of screen width, so the
        // sheet keeps its proportions across devices.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(metrics.height(AirPushDesignSpec.FeatureSheet.HEIGHT_RATIO))
                .padding(horizontal = metrics.width(AirPushDesignSpec.FeatureSheet.HORIZONTAL_PADDING_RATIO)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.height(metrics.height(AirPushDesignSpec.FeatureSheet.TITLE_TOP_RATIO)))
            Text(
                text = stringResource(R.string.transfer_sheet_title),
                modifier = Modifier.fillMaxWidth(),
                color = AirPushColors.textPrimary,
                fontSize = metrics.scaledSp(AirPushDesignSpec.FeatureSheet.TITLE_TEXT_SIZE),
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
            // This title-to-list gap passes a literal ratio to metrics.height rather than a spec
            // constant.
            Spacer(modifier = Modifier.height(metrics.height(0.0246f)))

            // Rows render in list order, and each row's click captures its own item's destination.
            sheetItems.forEachIndexed { index, item ->
                FileTransferSheetRow(
                    item = item,
                    metrics = metrics,
                    itemHeight = metrics.height(AirPushDesignSpec.FeatureSheet.ITEM_HEIGHT_RATIO),
                    iconSize = metrics.width(AirPushDesignSpec.FeatureSheet.ITEM_ICON_RATIO),
                    chevronWidth = metrics.width(AirPushDesignSpec.FeatureSheet.CHEVRON_WIDTH_RATIO),
                    chevronHeight = metrics.height(AirPushDesignSpec.FeatureSheet.CHEVRON_HEIGHT_RATIO),
                    onClick = { onDestinationSelected(item.destination) }
                )
                // Gaps go only between rows: four items give three spacers and none after the last
                // row.
                if (index != sheetItems.lastIndex) {
                    Spacer(modifier = Modifier.height(metrics.height(AirPushDesignSpec.FeatureSheet.ITEM_GAP_RATIO)))
                }
            }
        }
    }
}

@Composable
private fun FileTransferSheetRow(
    item: FileTransferSheetItem,
    metrics: AirPushLayoutMetrics,
    itemHeight: Dp,
    iconSize: Dp,
    chevronWidth: Dp,
    chevronHeight: Dp,
    onClick: () -> Unit
) {
    // Modifier order matters here. Clip comes before background so the fill gets rounded corners,
    // and clickable comes before padding so the padded area is tappable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(itemHeight)
            .clip(RoundedCornerShape(AirPushDesignSpec.FeatureSheet.ITEM_CORNER_DP.dp))
            .background(ITEM_BACKGROUND)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = metrics.width(0.032f)),
        horizontalArrangement = Arrangement.spacedBy(metrics.width(0.032f)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon reuses the row's label string as its content description.
        Image(
            painter = painterResource(item.iconRes),
            contentDescription = stringResource(item.labelRes),
            modifier = Modifier.size(iconSize)
        )
        // Weight 1f gives the label all width left after the icon and spacing, which pushes the
        // chevron to the end edge.
        Text(
            text = stringResource(item.labelRes),
            modifier = Modifier.weight(1f),
            color = AirPushColors.textPrimary,
            fontSize = metrics.scaledSp(AirPushDesignSpec.FeatureSheet.ITEM_TEXT_SIZE),
            fontWeight = FontWeight.Medium
        )
        // The chevron is decorative, so it has no content description and its width and height are
        // set separately.
        Image(
            painter = painterResource(R.drawable.airpush_transfer_chevron),
            contentDescription = null,
            modifier = Modifier.width(chevronWidth).height(chevronHeight)
        )
    }
}

/**
 * List order sets display order. Each entry ties a destination to the icon and label its row
 * shows.
 */
private val sheetItems = listOf(
    FileTransferSheetItem(
        destination = FileTransferSheetDestination.FILES,
        iconRes = R.drawable.airpush_transfer_files,
        labelRes = R.string.transfer_sheet_files
    ),
    FileTransferSheetItem(
        destination = FileTransferSheetDestination.TEXT,
        iconRes = R.drawable.airpush_transfer_text,
        labelRes = R.string.transfer_sheet_text
    ),
    FileTransferSheetItem(
        destination = FileTransferSheetDestination.HANDWRITING,
        iconRes = R.drawable.airpush_transfer_handwriting,
        labelRes = R.string.transfer_sheet_handwriting
    ),
    FileTransferSheetItem(
        destination = FileTransferSheetDestination.RECEIVE_RECORDS,
        iconRes = R.drawable.airpush_transfer_receive,
        labelRes = R.string.transfer_sheet_receive_records
    )
)

/**
 * Sheet container color, kept separate from the row fill below so the rows stand out against the
 * sheet.
 */
private val SHEET_BACKGROUND = Color(0xFFF7F8FB)
private val ITEM_BACKGROUND = Color(0xFFE8EEF8)
