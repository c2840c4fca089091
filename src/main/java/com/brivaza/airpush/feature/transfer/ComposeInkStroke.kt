/*
 * One finished ink stroke: its drawing colour and its points in order.
 */
package com.brivaza.airpush.feature.transfer

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

internal data class ComposeInkStroke(
    val color: Color,
    val points: List<Offset>,
)
