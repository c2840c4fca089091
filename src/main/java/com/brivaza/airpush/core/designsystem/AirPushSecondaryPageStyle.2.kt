package com.brivaza.airpush.core.designsystem

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.LayoutDirection

/**
 * Back control for secondary pages, with the button pinned to the start edge, which follows layout
 * direction.
 */
@Composable
fun AirPushSecondaryBackNavigation(
  onBack: () -> Unit,
  contentDescription: String,
  iconTint: Color,
  modifier: Modifier,
) {
  // Read from the composition, so a layout-direction change recomposes and re-flips the icon.
  val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
  Box(
    modifier = modifier
      .fillMaxWidth()
      .height(AirPushSecondaryPageStyle.TOP_BAR_HEIGHT),
  ) {
    // Padding comes before size so the start inset stays outside the touch target. Clip comes
    // before clickable so the press ripple stays inside the circle.
    Box(
      modifier = Modifier
        .align(Alignment.CenterStart)
        .padding(start = AirPushSecondaryPageStyle.BACK_START_PADDING)
        .size(AirPushSecondaryPageStyle.BACK_TOUCH_SIZE)
        .clip(CircleShape)
        .clickable(onClick = onBack),
      contentAlignment = Alignment.Center,
    ) {
      // Color.Unspecified keeps the drawable's own colors. Any other value recolors the icon.
      Image(
        painter = painterResource(R.drawable.airpush_navigation_back),
        contentDescription = contentDescription,
        // Mirror the back arrow for right-to-left layouts.
        modifier = Modifier
          .size(AirPushSecondaryPageStyle.BACK_ICON_SIZE)
          .scale(scaleX = if (isRtl) -1f else 1f, scaleY = 1f),
        colorFilter = if (iconTint == Color.Unspecified) null else ColorFilter.tint(iconTint),
      )
    }
  }
}
