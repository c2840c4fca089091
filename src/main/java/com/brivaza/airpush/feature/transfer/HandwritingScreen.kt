/*
 * Hosts a freehand drawing pad with a colour palette, undo and send. Finished strokes and the
 * stroke in progress live in Compose state lists: the pointer handler fills them, the Canvas
 * redraws from them and Undo pops the last finished one. On send, each stroke's pad-pixel points
 * become 0..1 ratios of the pad, and its colour becomes an unsigned 32-bit ARGB value.
 * handwritingDocument then scales those ratios back to whole pixels of the pad size and drops the
 * alpha byte, building the document passed to onSend. The pad must have been laid out before
 * sending, since its size is the divisor.
 */
package com.brivaza.airpush.feature.transfer

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivaza.airpush.core.designsystem.AirPushColors
import com.brivaza.airpush.core.designsystem.AirPushSecondaryBackNavigation
import com.brivaza.airpush.core.designsystem.AirPushSecondaryPageStyle
import com.brivaza.airpush.core.designsystem.airPushSecondaryPageBackground
import com.brivaza.airpush.core.model.HandwritingDocument
import com.brivaza.airpush.core.model.HandwritingDocumentPoint
import com.brivaza.airpush.core.model.HandwritingDocumentStroke
import com.brivaza.airpush.core.model.HandwritingStroke
import com.brivaza.airpush.core.model.NormalizedPoint
import kotlin.math.roundToInt

/**
 * A drawing pad: each finger stroke is kept as a ComposeInkStroke in pad pixels, and Send hands
 * the strokes on as one HandwritingDocument the size of the pad.
 */
@Composable
fun HandwritingScreen(
    onBackClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onSend: (HandwritingDocument) -> Unit,
    isSending: Boolean,
    modifier: Modifier = Modifier,
) {
    // Finished strokes. Because this is a snapshot state list, adding or undoing a stroke
    // recomposes the Canvas and the enabled state of both buttons.
    val strokes = remember { mutableStateListOf<ComposeInkStroke>() }
    // Points of the stroke still under the finger, in pad pixels; they are drawn on top of the
    // finished strokes.
    val currentPoints = remember { mutableStateListOf<Offset>() }
    // Palette choice, starting at white, the first entry of INK_COLORS.
    val selectedColor = remember { mutableStateOf(INK_COLORS.first()) }
    // Colour used to draw currentPoints; it is kept apart from selectedColor and handed to the
    // gesture handler together with it.
    val currentStrokeColor = remember { mutableStateOf(INK_COLORS.first()) }
    // Zero until the pad's first layout. Send stays disabled while it is zero, which also keeps
    // the width and height divisors in toHandwritingStroke non-zero.
    val padSize = remember { mutableStateOf(IntSize.Zero) }
    // The fixed pen width in pixels for the current density. The same number draws the ink and,
    // divided by the pad width, becomes each stroke's widthRatio, so a sent stroke keeps its
    // thickness relative to the pad.
    val penWidthPixels = with(LocalDensity.current) { PEN_WIDTH.toPx() }

    Box(
        modifier = modifier
            .fillMaxSize()
            .airPushSecondaryPageBackground(),
    ) {
        // The outer Box paints the page background edge to edge, while this Column is inset from
        // the status and navigation bars.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(AirPushSecondaryPageStyle.TOP_BAR_HEIGHT),
            ) {
                AirPushSecondaryBackNavigation(
                    onBackClick,
                    stringResource(R.string.transfer_receive_records_back),
                    Color.Unspecified,
                    Modifier.align(Alignment.CenterStart),
                )
                Text(
                    text = stringResource(R.string.transfer_handwriting_title),
                    modifier = Modifier.align(Alignment.Center),
                    color = AirPushColors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Icon(
                    imageVector = Icons.Outlined.Settings,
                    contentDescription = null,
                    tint = AirPushColors.textPrimary,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = 16.dp)
                        .size(24.dp)
                        .clickable(onClick = onSettingsClick),
                )
            }
            // The pad takes the height left between the top bar and the controls.
            Canvas(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(PAD_BACKGROUND)
                    .onSizeChanged { padSize.value = it }
                    .pointerInput(Unit) {
                        // awaitEachGesture starts over after every finished gesture, so each touch
                        // sequence from down to up runs one handwritingStroke call on the shared
                        // state passed in.
                        awaitEachGesture {
                            handwritingStroke(currentPoints, strokes, selectedColor, currentStrokeColor)
                        }
                    },
            ) {
                // Finished strokes are drawn first, in list order, so later strokes paint over
                // earlier ones and the live stroke lands on top.
                strokes.forEach { drawInk(it.points, it.color, penWidthPixels) }
                // With no stroke in progress, currentPoints is empty and drawInk returns without
                // drawing.
                drawInk(currentPoints, currentStrokeColor.value, penWidthPixels)
            }
            Row(
                modifier = Modifier.padding(vertical = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // One 28 dp swatch per ink colour. The selected one gets a thick blue ring and the
                // rest a thin translucent one; tapping a swatch only changes selectedColor.
                INK_COLORS.forEach { color ->
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(color)
                            .border(
                                width = if (color == selectedColor.value) 3.dp else 1.dp,
                                color = if (color == selectedColor.value) SELECTED_RING else UNSELECTED_RING,
                                shape = CircleShape,
                            )
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                            ) { selectedColor.value = color },
                    )
                }
            }
            // Undo and Send split the row evenly through equal weights.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Undo pops only the newest finished stroke and is disabled when there is none.
                CapsuleAction(
                    label = stringResource(R.string.transfer_handwriting_undo),
                    background = AirPushColors.dialogCancelBackground,
                    contentColor = AirPushColors.dialogCancelText,
                    onClick = { strokes.removeLastOrNull() },
                    enabled = strokes.isNotEmpty(),
                    modifier = Modifier.weight(1f),
                )
                // An empty pad is never sent, and a second send waits for the first to finish.
                CapsuleAction(
                    label = stringResource(R.string.transfer_common_send),
                    background = AirPushColors.dialogConfirmBackground,
                    contentColor = AirPushColors.dialogConfirmText,
                    onClick = {
                        val size = padSize.value
                        onSend(
                            handwritingDocument(
                                strokes.map { it.toHandwritingStroke(size, penWidthPixels) },
                                size.width,
                                size.height,
                            ),
                        )
                    },
                    enabled = strokes.isNotEmpty() && !isSending && padSize.value != IntSize.Zero,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Builds one Path through the points in order and strokes it; an empty list draws nothing.
 */
private fun DrawScope.drawInk(points: List<Offset>, color: Color, widthPixels: Float) {
    if (points.isEmpty()) return
    val path = Path().apply {
        moveTo(points.first().x, points.first().y)
        points.drop(1).forEach { lineTo(it.x, it.y) }
    }
    // Round caps and joins keep the polyline from showing sharp corners where the sampled points
    // change direction.
    drawPath(path, color, style = Stroke(width = widthPixels, cap = StrokeCap.Round, join = StrokeJoin.Round))
}

/**
 * Pad pixels become ratios of the pad, so the stroke no longer depends on the pad's size; points
 * dragged past an edge are held on that edge.
 */
internal fun ComposeInkStroke.toHandwritingStroke(padSize: IntSize, penWidthPixels: Float): HandwritingStroke =
    HandwritingStroke(
        points = points.map {
            // Example on a 1000 x 500 pad: a point at (250, 600) gives xRatio 0.25 and yRatio 1.2,
            // held to 1.0. In the same mapping, the colour's signed ARGB Int is widened to Long
            // and masked to 32 bits, so white's -1 becomes 0xFFFFFFFF, and a 12 px pen gives
            // widthRatio 0.012.
            NormalizedPoint(
                xRatio = (it.x / padSize.width).coerceIn(0f, 1f),
                yRatio = (it.y / padSize.height).coerceIn(0f, 1f),
            )
        },
        colorArgb = color.toArgb().toLong() and 0xFFFFFFFFL,
        widthRatio = penWidthPixels / padSize.width,
    )

/**
 * Scales normalized strokes onto a canvas of the given pixel size; widths are scaled by the canvas
 * width and kept at 1 pixel or more.
 */
internal fun handwritingDocument(
    strokes: List<HandwritingStroke>,
    widthPixels: Int,
    heightPixels: Int,
): HandwritingDocument {
    // Converts a ratio of the canvas width to whole pixels, never below 1: 0.012 on a 1000 px
    // canvas gives 12, while a ratio of 0 still gives 1.
    fun widthOf(ratio: Float): Int = (ratio * widthPixels).roundToInt().coerceAtLeast(1)
    // The base width comes from the first stroke only, or is 1 pixel when there are no strokes.
    // Each stroke's colour loses its alpha byte through the 0xFFFFFF mask, so 0xFFFF4D4F becomes
    // 0xFF4D4F.
    return HandwritingDocument(
        canvasWidthPixels = widthPixels,
        canvasHeightPixels = heightPixels,
        baseWidthPixels = widthOf(strokes.firstOrNull()?.widthRatio ?: 0f),
        strokes = strokes.map { stroke ->
            HandwritingDocumentStroke(
                colorRgb = (stroke.colorArgb and 0xFFFFFFL).toInt(),
                points = stroke.points.map {
                    // Each point repeats its stroke's pixel width. Ratios scale back with
                    // rounding, so xRatio 0.25 on a 1000 px canvas gives xPixel 250.
                    HandwritingDocumentPoint(
                        xPixel = (it.xRatio * widthPixels).roundToInt(),
                        yPixel = (it.yRatio * heightPixels).roundToInt(),
                        widthPixel = widthOf(stroke.widthRatio),
                    )
                },
            )
        },
    )
}

/**
 * Density-independent pen thickness, converted to pixels inside the screen.
 */
private val PEN_WIDTH = 4.dp
private val PAD_BACKGROUND = Color(0xFF1E2430)
private val SELECTED_RING = Color(0xFF347DFD)
private val UNSELECTED_RING = Color(0x33000000)

/**
 * White comes first, the same default colour the relay payload uses when it has no stroke.
 */
private val INK_COLORS = listOf(
    Color.White,
    Color(0xFFFF4D4F),
    Color(0xFFFFC53D),
    Color(0xFF52C41A),
    Color(0xFF347DFD),
)
