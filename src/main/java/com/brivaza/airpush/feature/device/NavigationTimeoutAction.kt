/*
 * Fails navigation with a timeout if no phone fix has arrived 15 seconds after run starts, unless
 * the generation changed.
 */
package com.brivaza.airpush.feature.device

import kotlinx.coroutines.delay

internal class NavigationTimeoutAction(
    private val generation: Long,
    private val viewModel: FindViewModel
) {
    suspend fun run() {
        delay(15_000L)
        if (
            generation == viewModel.navigationGeneration &&
            viewModel.lastPhoneFix == null
        ) {
            viewModel.failNavigation("navigation_location_timeout")
        }
    }
}
