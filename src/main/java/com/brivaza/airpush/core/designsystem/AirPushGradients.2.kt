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

@Composable
fun AirPushAuthenticationHeaderGradient(modifier: Modifier) {
    // The first gradient runs diagonally from the top-left corner to the bottom-right corner, so
    // it stretches with the canvas size.
    Canvas(
        modifier = modifier
            .graphicsLayer {
                // Offscreen compositing keeps the DstIn mask below acting only on this canvas's
                // own pixels; without it the mask would also cut into whatever is drawn beneath.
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

/**
 * The solid page colour is drawn first so the glow blends over it rather than over transparency.
 */
fun Modifier.airPushSecondaryPageBackground(): Modifier = drawBehind {
    drawRect(AirPushColors.PageBackground)
    drawRect(AirPushGradients.secondaryGlow(size.width, size.height))
}
