package com.brivaza.airpush.core.designsystem

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object AirPushSecondaryPageStyle {
    val TOP_BAR_HEIGHT: Dp = 56.dp
    val BACK_START_PADDING: Dp = 6.dp
    /**
     * Material's 48dp minimum touch target, larger than the 20dp icon.
     */
    val BACK_TOUCH_SIZE: Dp = 48.dp
    val BACK_ICON_SIZE: Dp = 20.dp

    /**
     * Slides in toward Start over 220 ms. The 160 ms fade is done first, so the page is fully
     * opaque before the slide ends.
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
     * Uses the enter fade duration so the outgoing page fades over the same 160 ms as the incoming
     * one.
     */
    fun exitTransition(): ExitTransition = fadeOut(
        animationSpec = tween(
            durationMillis = ENTER_FADE_DURATION_MS,
            easing = LinearEasing,
        ),
        targetAlpha = 0f,
    )

    /**
     * Matches the 140 ms pop-exit fade.
     */
    fun popEnterTransition(): EnterTransition = fadeIn(
        animationSpec = tween(
            durationMillis = EXIT_FADE_DURATION_MS,
            easing = LinearEasing,
        ),
        initialAlpha = 0f,
    )

    /**
     * Slides out toward End over 200 ms. The fade is gone by 140 ms.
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
