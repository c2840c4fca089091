/*
 * Holds the app's shared color palette as Compose ARGB constants, which the design-system code
 * reads directly, for example for the page background.
 */
package com.brivaza.airpush.core.designsystem

import androidx.compose.ui.graphics.Color

object AirPushColors {
    val primary = Color(0xFF167DF6)
    val GradientEnd = Color(0xFF59D7F1)

    val textPrimary = Color(0xFF111318)
    val textSecondary = Color(0xFF8C9098)
    val divider = Color(0xFFF1F2F4)
    val Connected = Color(0xFF11CC55)
    val Disconnected = Color(0xFFFFBB19)
    val pageBackground = Color(0xFFFDFDFD)
    val Inactive = Color(0xFFD3D5D9)

    val dialogConfirmBackground = Color(0xFF2E76FE)
    /**
     * The top byte is alpha, so both dialog text colors are translucent rather than opaque.
     */
    val dialogConfirmText = Color(0xF2FFFFFF)
    val dialogCancelBackground = Color(0xFFF2F4F8)
    val dialogCancelText = Color(0x59000000)
}
