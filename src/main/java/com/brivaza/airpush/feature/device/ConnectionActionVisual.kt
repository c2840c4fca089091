/*
 * Holds the text resource, colors and enabled flag used to draw a connection action.
 */
package com.brivaza.airpush.feature.device

import androidx.compose.ui.graphics.Color

internal data class ConnectionActionVisual(
    val textRes: Int,
    val background: Color,
    val textColor: Color,
    val enabled: Boolean,
)
