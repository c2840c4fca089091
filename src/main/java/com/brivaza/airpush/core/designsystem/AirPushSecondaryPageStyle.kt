/*
 * Shared top-bar sizes and navigation transitions for secondary pages, plus a back button
 * composable that uses them. A page being opened slides in from the start edge while fading in,
 * and the page beneath it fades out. On back, the returning page fades in while the leaving page
 * slides toward the end edge and fades. The back button is a circular touch target at the start of
 * a fixed-height bar. Its icon is mirrored in right-to-left layouts and tinted only when a tint is
 * given.
 */
package com.brivaza.airpush.core.designsystem

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

object AirPushSecondaryPageStyle {
    val TOP_BAR_HEIGHT: Dp = 56.dp
    val BACK_START_PADDING: Dp = 6.dp
    /**
     * The 48dp tap area surrounds the 20dp icon and fits within the 56dp bar height.
     */
    val BACK_TOUCH_SIZE: Dp = 48.dp
    val BACK_ICON_SIZE: Dp = 20.dp

    /**
     * The fade runs 160 ms against a 220 ms slide, so the page is fully opaque before it stops
     * moving. SlideDirection.Start follows the layout direction.
     */
    fun <S> enterTransition(scope: AnimatedContentTransitionScope<S>): EnterTransition = scope.slideIntoContainer(
        towards = AnimatedContentTransitionScope.SlideDirection.Start,
        animationSpec = tween(
            durationMillis = ENTER_SLIDE_DURATION_MS,
            easing = FastOutSlowInEasing,
        ),
    ) + fadeIn(
        animationSpec = tween(
            durationMillis = ENTER_FADE_DURATION_MS,
            easing = LinearEasing,
        ),
        initialAlpha = 0f,
    )

    /**
     * Fade only, with no slide. It reuses the 160 ms enter fade so the outgoing page fades in step
     * with the incoming one.
     */
    fun exitTransition(): ExitTransition = fadeOut(
        animationSpec = tween(
            durationMillis = ENTER_FADE_DURATION_MS,
            easing = LinearEasing,
        ),
        targetAlpha = 0f,
    )

    /**
     * Uses the 140 ms fade, matching the fade of the page being popped.
     */
    fun popEnterTransition(): EnterTransition = fadeIn(
        animationSpec = tween(
            durationMillis = EXIT_FADE_DURATION_MS,
            easing = LinearEasing,
        ),
        initialAlpha = 0f,
    )

    /**
     * The 140 ms fade ends before the 200 ms slide, so the leaving page is already invisible for
     * the last part of its travel.
     */
    fun <S> popExitTransition(
        scope: AnimatedContentTransitionScope<S>,
    ): ExitTransition = scope.slideOutOfContainer(
        towards = AnimatedContentTransitionScope.SlideDirection.End,
        animationSpec = tween(
            durationMillis = EXIT_SLIDE_DURATION_MS,
            easing = FastOutLinearInEasing,
        ),
    ) + fadeOut(
        animationSpec = tween(
            durationMillis = EXIT_FADE_DURATION_MS,
            easing = LinearEasing,
        ),
        targetAlpha = 0f,
    )

    private const val ENTER_SLIDE_DURATION_MS: Int = 220
    private const val ENTER_FADE_DURATION_MS: Int = 160
    private const val EXIT_SLIDE_DURATION_MS: Int = 200
    private const val EXIT_FADE_DURATION_MS: Int = 140
}

@Composable
fun AirPushSecondaryBackNavigation(
  onBack: () -> Unit,
  contentDescription: String,
  iconTint: Color,
  modifier: Modifier,
) {
  // Read from composition, so the icon flips again if the layout direction changes.
  val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
  Box(
    modifier = modifier
      .fillMaxWidth()
      .height(AirPushSecondaryPageStyle.TOP_BAR_HEIGHT),
  ) {
    // Padding comes before size, so the 48dp box sits 6dp from the start edge. Clipping before
    // clickable confines the press indication to the circle.
    Box(
      modifier = Modifier
        .align(Alignment.CenterStart)
        .padding(start = AirPushSecondaryPageStyle.BACK_START_PADDING)
        .size(AirPushSecondaryPageStyle.BACK_TOUCH_SIZE)
        .clip(CircleShape)
        .clickable(onClick = onBack),
      contentAlignment = Alignment.Center,
    ) {
      // A horizontal scale of -1 mirrors the icon about its centre. Color.Unspecified draws the
      // drawable's own colors with no filter.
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
