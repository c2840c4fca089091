/*
 * Fails navigation as stale 30 seconds after a phone fix was captured, unless a newer fix or
 * generation has replaced it.
 */
package com.brivaza.airpush.feature.device

import android.os.SystemClock
import kotlinx.coroutines.delay
import kotlin.ranges.coerceAtLeast

internal class NavigationStaleCheck(
    private val fix: PhoneNavigationFix,
    private val generation: Long,
    private val viewModel: FindViewModel
) {
    suspend fun run() {
        // A phone fix is considered stale 30 seconds after it was captured.
        val remainingNanos =
            30_000_000_000L - (SystemClock.elapsedRealtimeNanos() - fix.capturedElapsedNanos)
        // A fix captured 31 s ago gives a negative remainder, clamped to a 1 ms delay.
        delay(
            (remainingNanos / 1_000_000L)
                .coerceAtLeast(1L)
        )
        if (
            generation == viewModel.navigationGeneration &&
            viewModel.lastPhoneFix === fix
        ) viewModel.failNavigation("navigation_location_stale")
    }
}
