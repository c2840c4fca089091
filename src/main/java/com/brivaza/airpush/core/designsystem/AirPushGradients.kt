/*
 * Builds the gradient brushes and header backgrounds drawn behind screens. AirPushGradients holds
 * the color stops and returns a new Brush on each call. The header composables draw onto a Canvas
 * in an offscreen layer. The authentication header masks its fill with a DstIn pass, so it fades
 * to transparent, while the primary header lays an opaque fade over its fill, so it fades to the
 * page color.
 */
package com.brivaza.airpush.core.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer

object AirPushGradients {
    private const val SECONDARY_CENTER_X_RATIO = 0.78f
    private const val SECONDARY_CENTER_Y_RATIO = 0.02f
    private const val SECONDARY_RADIUS_WIDTH_RATIO = 1.00f
    private const val SECONDARY_PEAK_ALPHA = 0.58f

    private val PRIMARY_START = Color(0xFF2365FE)
    private val PRIMARY_END = Color(0xFF6BD7FD)
    /**
     * Alpha climbs from 0 at 0.28 to opaque at 1.00 in the page background color, so the bottom of
     * the header blends into the page.
     */
    private val PRIMARY_FADE_STOPS = arrayOf(
        0.00f to Color(0x00FDFDFD),
        0.28f to Color(0x00FDFDFD),
        0.40f to Color(0x04FDFDFD),
        0.52f to Color(0x12FDFDFD),
        0.64f to Color(0x2BFDFDFD),
        0.74f to Color(0x54FDFDFD),
        0.83f to Color(0x8AFDFDFD),
        0.91f to Color(0xBFFDFDFD),
        1.00f to Color(0xFFFDFDFD),
    )
    private val SECONDARY_GLOW = Color(0xFFDEEBFD)

    /**
     * Offset.Infinite stretches the gradient to the far corner of the area being filled, and the
     * color holds at PRIMARY_END from 0.7788 onward.
     */
    fun primaryFill(): Brush = Brush.linearGradient(
        0.0000f to PRIMARY_START,
        0.7788f to PRIMARY_END,
        1.0000f to PRIMARY_END,
        start = Offset.Zero,
        end = Offset.Infinite,
    )

    fun primaryFade(): Brush = Brush.verticalGradient(
        *PRIMARY_FADE_STOPS,
    )

    /**
     * For a 1000 x 2000 pixel area the glow centers at (780, 40) with radius 1000 and fades from
     * alpha 0.58 to clear at its edge.
     */
    fun secondaryGlow(widthPixels: Float, heightPixels: Float): Brush = Brush.radialGradient(
        colors = listOf(
            SECONDARY_GLOW.copy(alpha = SECONDARY_PEAK_ALPHA),
            SECONDARY_GLOW.copy(alpha = 0f),
        ),
        center = Offset(
            x = widthPixels * SECONDARY_CENTER_X_RATIO,
            y = heightPixels * SECONDARY_CENTER_Y_RATIO,
        ),
        radius = widthPixels * SECONDARY_RADIUS_WIDTH_RATIO,
    )
}

@Composable
fun AirPushAuthenticationHeaderGradient(modifier: Modifier) {
    Canvas(
        modifier = modifier
            .graphicsLayer {
                // The DstIn pass below only masks pixels inside this offscreen layer. Without the
                // layer, the mask would also erase whatever is drawn behind the canvas.
                compositingStrategy = CompositingStrategy.Offscreen
            },
        onDraw = {
            drawRect(
                brush = Brush.linearGradient(
                    colorStops = arrayOf(
                        0f to Color(0xFF2365FE),
                        0.7788f to Color(0xBF6BD7FD),
                        1f to Color(0xBF6BD7FD),
                    ),
                    start = Offset.Zero,
                    end = Offset(size.width, size.height),
                ),
            )
            // Masks the gradient above so it fades out towards the bottom.
            drawRect(
                brush = Brush.verticalGradient(
                    colorStops = arrayOf(
                        0f to Color.Black,
                        0.58f to Color.Black,
                        0.78f to Color.Black.copy(alpha = 0.45f),
                        1f to Color.Transparent,
                    ),
                ),
                blendMode = BlendMode.DstIn,
            )
        },
    )
}

@Composable
fun AirPushPrimaryHeaderGradient(modifier: Modifier) {
    Canvas(
        modifier = modifier
            .graphicsLayer {
                compositingStrategy = CompositingStrategy.Offscreen
            },
        onDraw = {
            drawRect(brush = AirPushGradients.primaryFill())
            drawRect(brush = AirPushGradients.primaryFade())
        },
    )
}

fun Modifier.airPushSecondaryPageBackground(): Modifier = drawBehind {
    // The solid color goes down first so that the translucent glow tints it rather than whatever
    // lies beneath.
    drawRect(AirPushColors.pageBackground)
    drawRect(AirPushGradients.secondaryGlow(size.width, size.height))
}
