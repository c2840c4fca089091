package com.brivaza.airpush.phone.ui

import android.app.Activity
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat

private const val NAVIGATION_BAR_HEIGHT_RATIO = 0.1034f

private const val NAVIGATION_ICON_HEIGHT_RATIO = 0.0267f

private const val NAVIGATION_ICON_WIDTH_RATIO = 0.0587f


const val NAVIGATION_TAG = "AirPushNavigation"

val unauthenticatedRoutes = setOf("login", "register", "forgot_password")

private val topRoutes = setOf("home", "device", "mine")

private val NAVIGATION_BAR_SHAPE = RoundedCornerShape(
    topStart = 16.dp,
    topEnd = 16.dp,
    bottomStart = 0.dp,
    bottomEnd = 0.dp
)

private val NAVIGATION_BAR_BACKGROUND = Color(0xFFFEFEFE)


/**
 * Negative y offset casts the shadow upward, above the bar's top edge.
 */
private val NAVIGATION_BAR_SHADOW = Shadow(
    radius = 11.2.dp,
    color = Color(0x26C8CDD8),
    spread = 2.dp,
    offset = DpOffset(0.dp, (-4).dp)
)

private val NAVIGATION_SELECTED_TEXT = Color(0xFF006CF8)

private val NAVIGATION_UNSELECTED_TEXT = Color(0xFFD3D5D9)

// Draws the app edge to edge with transparent system bars.
@Composable
private fun AirPushImmersiveSystemBars(useDarkStatusBarIcons: Boolean) {
    val view = LocalView.current
    // Runs after every successful recomposition, so the window follows the latest flag.
    SideEffect {
        // Without an Activity context there is no window to change, so nothing is done.
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.Transparent.toArgb()
        window.navigationBarColor = Color.Transparent.toArgb()
        // Stops the system adding a scrim behind transparent bars.
        window.isStatusBarContrastEnforced = false
        window.isNavigationBarContrastEnforced = false

        WindowCompat.getInsetsController(window, view).apply {
            // Light appearance means dark icons, so true suits a light background.
            isAppearanceLightStatusBars = useDarkStatusBarIcons
            isAppearanceLightNavigationBars = true
        }
    }
}
